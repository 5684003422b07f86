// Stand-in for the UMP SDK's FormError: why a consent form could not be shown.
package com.google.android.ump;

public class FormError {
	private final String message;

	public FormError(int errorCode, String message) {
		this.message = message;
	}

	public String getMessage() {
		return message;
	}

	/** The error code values. */
	public @interface ErrorCode {
		int INVALID_OPERATION = 3;
	}
}
