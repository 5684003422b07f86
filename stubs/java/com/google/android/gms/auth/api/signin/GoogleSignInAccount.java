// Stand-in for Google Sign-In's GoogleSignInAccount (play-services-auth). No account is ever
// signed in here, so none is made.
package com.google.android.gms.auth.api.signin;

public abstract class GoogleSignInAccount {
	public abstract String getDisplayName();

	public abstract String getServerAuthCode();
}
