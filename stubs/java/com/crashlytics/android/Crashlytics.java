// Stand-in for Fabric Crashlytics: breadcrumbs and exceptions go to android.util.Log instead of a
// crash report.
package com.crashlytics.android;

import android.util.Log;

public class Crashlytics {
	private static final String TAG = "Crashlytics";

	private Crashlytics() {
	}

	public static void log(String message) {
		Log.i(TAG, message);
	}

	/** Logs a non-fatal exception with its stack trace. */
	public static void logException(Throwable throwable) {
		Log.w(TAG, "Non-fatal exception", throwable);
	}
}
