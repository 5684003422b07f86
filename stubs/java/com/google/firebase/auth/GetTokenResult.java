// Stand-in for Firebase Authentication's GetTokenResult: a user's id token.
package com.google.firebase.auth;

public abstract class GetTokenResult {
	public abstract String getToken();
}
