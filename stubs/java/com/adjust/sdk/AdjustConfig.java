// Stand-in for the Adjust SDK's AdjustConfig. Nothing reaches the Adjust servers here, so the
// settings and tracking listeners are only taken: no tracking outcome ever comes.
package com.adjust.sdk;

import android.content.Context;

public class AdjustConfig {
	public static final String ENVIRONMENT_SANDBOX = "sandbox";
	public static final String ENVIRONMENT_PRODUCTION = "production";

	public AdjustConfig(Context context, String appToken, String environment) {
	}

	public void setLogLevel(LogLevel logLevel) {
	}

	public void setEventBufferingEnabled(Boolean eventBufferingEnabled) {
	}

	public void setSendInBackground(boolean sendInBackground) {
	}

	public void setOnEventTrackingSucceededListener(OnEventTrackingSucceededListener listener) {
	}

	public void setOnEventTrackingFailedListener(OnEventTrackingFailedListener listener) {
	}

	public void setOnSessionTrackingSucceededListener(OnSessionTrackingSucceededListener listener) {
	}

	public void setOnSessionTrackingFailedListener(OnSessionTrackingFailedListener listener) {
	}
}
