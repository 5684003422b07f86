// Stand-in for Firebase core's FirebaseApp: the default app, with options read from the app's
// resources as the google-services plugin leaves them.
package com.google.firebase;

import android.app.ActivityThread;
import android.content.Context;

public class FirebaseApp {
	private static FirebaseApp defaultApp;
	private final Context applicationContext;
	private final FirebaseOptions options;

	private FirebaseApp(Context applicationContext, FirebaseOptions options) {
		this.applicationContext = applicationContext;
		this.options = options;
	}

	/**
	 * The default app. Like the real one it is set up from the running application (where the
	 * real SDK's init provider does it) and fails when the resources name no Firebase project.
	 */
	public static synchronized FirebaseApp getInstance() {
		if (defaultApp == null) {
			Context context = ActivityThread.currentApplication();
			FirebaseOptions options = context == null ? null : FirebaseOptions.fromResource(context);
			if (options == null) {
				throw new IllegalStateException("Default FirebaseApp is not initialized in this process.");
			}
			defaultApp = new FirebaseApp(context, options);
		}
		return defaultApp;
	}

	public Context getApplicationContext() {
		return applicationContext;
	}

	public FirebaseOptions getOptions() {
		return options;
	}
}
