// Stand-in for Firebase Authentication's FirebaseUser. No user signs in here, so none is made.
package com.google.firebase.auth;

import com.google.android.gms.tasks.Task;

public abstract class FirebaseUser {
	public abstract String getUid();

	public abstract Task<GetTokenResult> getIdToken(boolean forceRefresh);
}
