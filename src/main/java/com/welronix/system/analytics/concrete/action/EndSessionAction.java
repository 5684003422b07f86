/*
 * Action queued when SessionManager ends a session, carrying the session's total length in whole
 * seconds as an unsigned int.
 */
package com.welronix.system.analytics.concrete.action;

import com.welronix.util.ExtendedDataInputStream;
import com.welronix.util.ExtendedDataOutputStream;

import java.io.IOException;

public class EndSessionAction extends AnalyticsAction {
	private long timeUserActive;

	public EndSessionAction() {
		super(ACTION_END_SESSION);
	}

	public EndSessionAction(long timeUserActive) {
		this();
		this.timeUserActive = timeUserActive;
	}

	@Override
	protected Object readContent(ExtendedDataInputStream stream) throws IOException {
		timeUserActive = stream.readUnsignedInt();
		return null;
	}

	@Override
	protected Object writeContent(ExtendedDataOutputStream stream, Long baseTimestamp) throws IOException {
		stream.writeUnsignedInt(timeUserActive);
		return null;
	}

	@Override
	public String toString() {
		return "EndSession: timeUserActive=" + timeUserActive;
	}

	@Override
	protected long checkContent(Object checkInfo) {
		// Example: 15 seconds gives 15 % 9 = 6 toward the checksum.
		return timeUserActive % 9;
	}

}
