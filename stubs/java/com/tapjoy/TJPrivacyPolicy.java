// Stand-in for the Tapjoy SDK's TJPrivacyPolicy: the user's privacy choices for Tapjoy. Nothing is
// sent to Tapjoy here, so the choices are only taken.
package com.tapjoy;

public class TJPrivacyPolicy {
	TJPrivacyPolicy() {
	}

	public void setSubjectToGDPR(TJStatus status) {
	}

	public void setUserConsent(TJStatus status) {
	}
}
