// Stand-in for Firebase Authentication's AuthResult: the result of a sign-in.
package com.google.firebase.auth;

public interface AuthResult {
	FirebaseUser getUser();
}
