/*
 * Action marking a session resume; it has no payload, so its checksum rests only on the type ID
 * and the timestamp added in AnalyticsAction.check.
 */
package com.welronix.system.analytics.concrete.action;

import com.welronix.util.ExtendedDataInputStream;
import com.welronix.util.ExtendedDataOutputStream;

import java.io.IOException;

public class ResumeSessionAction extends AnalyticsAction {

	public ResumeSessionAction() {
		super(ACTION_RESUME_SESSION);
	}

	@Override
	protected Object readContent(ExtendedDataInputStream stream) throws IOException {
		return null;
	}

	@Override
	protected Object writeContent(ExtendedDataOutputStream stream, Long baseTimestamp) throws IOException {
		return null;
	}

	@Override
	public String toString() {
		return "ResumeSession";
	}

	@Override
	protected long checkContent(Object checkInfo) {
		return 0L;
	}

}
