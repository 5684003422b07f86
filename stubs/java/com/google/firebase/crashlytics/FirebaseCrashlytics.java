// Stand-in for Firebase Crashlytics: breadcrumbs, exceptions, keys and the user id go to
// android.util.Log instead of a crash report.
package com.google.firebase.crashlytics;

import android.util.Log;

public class FirebaseCrashlytics {
	private static final String TAG = "Crashlytics";
	private static final FirebaseCrashlytics instance = new FirebaseCrashlytics();

	private FirebaseCrashlytics() {
	}

	public static FirebaseCrashlytics getInstance() {
		return instance;
	}

	public void log(String message) {
		Log.i(TAG, message);
	}

	/** Logs a non-fatal exception with its stack trace. */
	public void recordException(Throwable throwable) {
		Log.w(TAG, "Non-fatal exception", throwable);
	}

	public void setUserId(String identifier) {
		Log.i(TAG, "User id: " + identifier);
	}

	public void setCustomKey(String key, String value) {
		Log.i(TAG, key + " = " + value);
	}

	public void setCustomKey(String key, int value) {
		setCustomKey(key, Integer.toString(value));
	}

	public void setCustomKey(String key, double value) {
		setCustomKey(key, Double.toString(value));
	}
}
