// Stand-in for the UMP SDK's ConsentInformation: the user's consent state.
package com.google.android.ump;

public interface ConsentInformation {
	int getConsentStatus();

	boolean canRequestAds();

	PrivacyOptionsRequirementStatus getPrivacyOptionsRequirementStatus();

	/** The consent status values. */
	@interface ConsentStatus {
		int UNKNOWN = 0;
		int NOT_REQUIRED = 1;
		int REQUIRED = 2;
		int OBTAINED = 3;
	}

	/** Whether the user must be offered a way to change their choices. */
	enum PrivacyOptionsRequirementStatus {
		UNKNOWN, NOT_REQUIRED, REQUIRED
	}
}
