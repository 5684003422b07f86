// Stand-in for Firebase Analytics. No analytics collection runs here: events and properties are
// taken and dropped (user properties are logged), and there is no app instance id.
package com.google.firebase.analytics;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public final class FirebaseAnalytics {
	private static FirebaseAnalytics instance;

	private FirebaseAnalytics() {
	}

	public static synchronized FirebaseAnalytics getInstance(Context context) {
		if (instance == null) {
			instance = new FirebaseAnalytics();
		}
		return instance;
	}

	public void logEvent(String name, Bundle params) {
	}

	public void setCurrentScreen(Activity activity, String screenName, String screenClassOverride) {
	}

	/** Logs the property, which is not sent. */
	public void setUserProperty(String name, String value) {
		android.util.Log.i("FirebaseAnalytics", "User property not sent: " + name + " = " + value);
	}

	public void setUserId(String id) {
	}

	/** Succeeds with null, the real answer when analytics collects nothing. */
	public Task<String> getAppInstanceId() {
		return Tasks.forResult(null);
	}
}
