// Stand-in for Firebase Authentication's FirebaseAuthInvalidUserException: the user is missing or
// disabled.
package com.google.firebase.auth;

public class FirebaseAuthInvalidUserException extends Exception {
	private final String errorCode;

	public FirebaseAuthInvalidUserException(String errorCode, String detailMessage) {
		super(detailMessage);
		this.errorCode = errorCode;
	}

	public String getErrorCode() {
		return errorCode;
	}
}
