/*
 * Analytics action queued when the app is backgrounded, carrying one number that SessionManager
 * fills with the session's length in whole seconds, stored as an unsigned int with no check info.
 */
package com.welronix.system.analytics.concrete.action;

import com.welronix.util.ExtendedDataInputStream;
import com.welronix.util.ExtendedDataOutputStream;

import java.io.IOException;

public class BackgroundSessionAction extends AnalyticsAction {
	private long timeUserActive;

	public BackgroundSessionAction() {
		super(ACTION_BACKGROUND_SESSION);
	}

	public BackgroundSessionAction(long timeUserActive) {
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
		return "BackgroundSession: timeUserActive=" + timeUserActive;
	}

	@Override
	protected long checkContent(Object checkInfo) {
		// Example: 60 gives 60 % 19 = 3 toward the action's checksum.
		return timeUserActive % 19;
	}

}
