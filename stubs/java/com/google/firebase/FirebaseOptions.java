// Stand-in for Firebase core's FirebaseOptions: the Firebase project the app belongs to.
package com.google.firebase;

import android.content.Context;

public final class FirebaseOptions {
	private final String projectId;

	private FirebaseOptions(String projectId) {
		this.projectId = projectId;
	}

	/** Reads the string resource "project_id"; null when the app has none. */
	public static FirebaseOptions fromResource(Context context) {
		int id = context.getResources().getIdentifier("project_id", "string", context.getPackageName());
		return id == 0 ? null : new FirebaseOptions(context.getString(id));
	}

	public String getProjectId() {
		return projectId;
	}
}
