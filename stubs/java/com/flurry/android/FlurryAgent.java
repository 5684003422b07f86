// Stand-in for the Flurry Analytics SDK's FlurryAgent. Flurry is not reachable here: no session
// starts, and events are taken but never sent.
package com.flurry.android;

import android.content.Context;

import java.util.Map;

public final class FlurryAgent {
	private FlurryAgent() {
	}

	/** Always false: no session ever starts. */
	public static boolean isSessionActive() {
		return false;
	}

	public static void logEvent(String eventId) {
	}

	public static void logEvent(String eventId, Map<String, String> parameters) {
	}

	/** Sets Flurry up; the session listener is never called, as no session starts. */
	public static class Builder {
		public Builder withLogEnabled(boolean logEnabled) {
			return this;
		}

		public Builder withCaptureUncaughtExceptions(boolean captureExceptions) {
			return this;
		}

		public Builder withContinueSessionMillis(long sessionMillis) {
			return this;
		}

		public Builder withListener(FlurryAgentListener listener) {
			return this;
		}

		public void build(Context context, String apiKey) {
		}
	}
}
