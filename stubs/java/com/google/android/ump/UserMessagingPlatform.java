// Stand-in for Google's User Messaging Platform (UMP) SDK. No consent information is ever
// requested here, so the status stays unknown and there is no privacy options form to show.
package com.google.android.ump;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public final class UserMessagingPlatform {
	private static ConsentInformation consentInformation;

	private UserMessagingPlatform() {
	}

	/** The consent information, never updated from the consent server here. */
	public static synchronized ConsentInformation getConsentInformation(Context context) {
		if (consentInformation == null) {
			consentInformation = new ConsentInformation() {
				@Override
				public int getConsentStatus() {
					return ConsentStatus.UNKNOWN;
				}

				@Override
				public boolean canRequestAds() {
					int status = getConsentStatus();
					return status == ConsentStatus.NOT_REQUIRED || status == ConsentStatus.OBTAINED;
				}

				@Override
				public PrivacyOptionsRequirementStatus getPrivacyOptionsRequirementStatus() {
					return PrivacyOptionsRequirementStatus.UNKNOWN;
				}
			};
		}
		return consentInformation;
	}

	/** Dismisses at once, on the main thread, with an error: no form is available to show. */
	public static void showPrivacyOptionsForm(Activity activity, ConsentForm.OnConsentFormDismissedListener listener) {
		new Handler(Looper.getMainLooper()).post(() -> listener.onConsentFormDismissed(
				new FormError(FormError.ErrorCode.INVALID_OPERATION, "Privacy options form is not available: consent information was never updated.")));
	}
}
