// Stand-in for Google Sign-In's GoogleSignInClient (play-services-auth). Signed out: a silent
// sign-in fails, and signing out succeeds.
package com.google.android.gms.auth.api.signin;

import android.content.Intent;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class GoogleSignInClient {
	GoogleSignInClient() {
	}

	public Task<GoogleSignInAccount> silentSignIn() {
		return GoogleSignIn.signedOut();
	}

	/** The intent of the sign-in screen, which Google Play services would show. */
	public Intent getSignInIntent() {
		return new Intent("com.google.android.gms.auth.GOOGLE_SIGN_IN");
	}

	public Task<Void> signOut() {
		return Tasks.forResult(null);
	}
}
