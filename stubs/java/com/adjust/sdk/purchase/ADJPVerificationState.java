// Stand-in for the Adjust purchase SDK's ADJPVerificationState: the outcome of a verification.
package com.adjust.sdk.purchase;

public enum ADJPVerificationState {
	ADJPVerificationStatePassed, ADJPVerificationStateNotVerified
}
