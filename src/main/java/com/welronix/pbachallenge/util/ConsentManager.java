package com.welronix.pbachallenge.util;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.appsflyer.AppsFlyerLib;
import com.welronix.pbachallenge.MainApplication;
import com.welronix.util.CollectionUtil;
import com.welronix.util.Log;
import com.google.android.ump.ConsentInformation;
import com.google.android.ump.UserMessagingPlatform;
import com.tapjoy.TJStatus;
import com.tapjoy.Tapjoy;

/**
 * Handle GDPR consent for Google and other consent-based data collectors.
 */
public class ConsentManager {
    // IDs for additional data collection services.
    static final int TapjoyAddtlConsentId = 1985;
    /**
     * Both IDs are compared as decimal strings against the provider list in IABTCF_AddtlConsent.
     */
    static final int AppsFlyerAddtlConsentId = 2577;

    public static ConsentInformation getConsentInformation() {
        return UserMessagingPlatform.getConsentInformation(MainApplication.getMainApplication());
    }

    public static boolean canRequestAds() {
        return getConsentInformation().canRequestAds();
    }

    /**
     * Status OBTAINED or REQUIRED marks the user as EEA. Any other status except NOT_REQUIRED
     * counts as non-EEA yet still gives no additional consent, so Tapjoy consent is false and
     * AppsFlyer anonymizes.
     */
    public static void applyAdditionalConsent() {
        ConsentInformation consentInformation = getConsentInformation();
        int consentStatus = consentInformation.getConsentStatus();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(MainApplication.getMainApplication());
        // A missing key yields "", which counts as no consent.
        String consent = prefs.getString("IABTCF_AddtlConsent", "");

        boolean isEeaUser = consentStatus == ConsentInformation.ConsentStatus.OBTAINED ||
                consentStatus == ConsentInformation.ConsentStatus.REQUIRED;
        Tapjoy.getPrivacyPolicy().setSubjectToGDPR(isEeaUser ? TJStatus.TRUE : TJStatus.FALSE);
        Tapjoy.getPrivacyPolicy().setUserConsent(hasAdditionalConsent(consent, consentStatus, TapjoyAddtlConsentId) ? TJStatus.TRUE : TJStatus.FALSE);
        // AppsFlyer anonymizes exactly when its provider has no consent, so with NOT_REQUIRED it
        // is never anonymized.
        AppsFlyerLib.getInstance().anonymizeUser(!hasAdditionalConsent(consent, consentStatus, AppsFlyerAddtlConsentId));
        MainApplication.getMainApplication().setEeaUser(isEeaUser);
    }

    /**
     * Checks if the user consents to sharing their data with a given ad provider / data collector.
     * @param consent - value of the IABTCF_AddtlConsent field from SharedPreferences
     * @param cstatus - consent status (according to UMP)
     * @param providerId - external ID for the data collection organization
     * @return true if user has given consent; false otherwise
     */
    private static boolean hasAdditionalConsent(String consent, int cstatus, int providerId) {
        // If we don't need consent, then we "have consent"
        if (cstatus == ConsentInformation.ConsentStatus.NOT_REQUIRED) {
            Log.d("Consent not required");
            return true;
        }

        // If consent hasn't been obtained, we don't definitely have consent
        if (cstatus != ConsentInformation.ConsentStatus.OBTAINED) {
            Log.d("Consent not obtained");
            return false;
        }

        // The consent string is split by '~': version 1 has two parts, version 2 has three;
        // the second part is a '.'-separated list of provider IDs that have consent.
        if (consent == null || consent.length() == 0) {
            Log.d("No data for consent determination");
            return false;
        }

        // String.split drops trailing empty parts, so "1~" yields one part and "2~7.9~" yields
        // two, and both are rejected below. For "2~7.9~x" the parts are "2", "7.9" and "x", and
        // the providers are "7" and "9".
        String[] parts = consent.split("~");
        if ((parts.length == 2 && parts[0].equals("1")) || (parts.length == 3 && parts[0].equals("2"))) {
            String[] providers = parts[1].split("\\.");
            // Whole-entry string match, so an entry with leading zeros or extra digits does not
            // count as this provider.
            boolean hasConsent = CollectionUtil.arrayContainsObjectEqualTo(providers, String.valueOf(providerId));
            Log.d("Has consent for " + providerId + ": " + hasConsent);
            return hasConsent;
        } else {
            Log.w( "Unrecognized IABTCF_AddtlConsent format: " + consent);
            return false;
        }
    }
}
