// Stand-in for the Adjust purchase SDK's ADJPVerificationInfo: the outcome of a verification and
// its message.
package com.adjust.sdk.purchase;

public class ADJPVerificationInfo {
	private final ADJPVerificationState verificationState;
	private final String message;

	ADJPVerificationInfo(ADJPVerificationState verificationState, String message) {
		this.verificationState = verificationState;
		this.message = message;
	}

	public ADJPVerificationState getVerificationState() {
		return verificationState;
	}

	public String getMessage() {
		return message;
	}
}
