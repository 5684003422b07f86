/*
 * Captures the install referrer broadcast, records it as analytics user values when analytics is
 * running, and otherwise keeps it in shared preferences so initStatics can submit it on a later
 * start. onReceive turns a missing extra into an empty string, tries
 * submitReferrerEventIfNecessary, and stores the raw string only when that returns false.
 * initStatics reads the stored value back, submits it, and clears it once submission succeeds. The
 * referrer is split on '&' and '=' into a map whose utm_source and utm_medium are joined into a
 * 'source / medium' label. The same intent is then handed to the Google Analytics and AppsFlyer
 * receivers and to two receivers loaded by class name, each in its own try block, so a missing
 * library only produces a log line.
 */
package com.welronix.system;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.appsflyer.SingleInstallBroadcastReceiver;
import com.welronix.system.analytics.Analytics;
import com.welronix.util.Log;
import com.welronix.util.ReflectionUtils;
import com.crashlytics.android.Crashlytics;
import com.google.android.gms.analytics.CampaignTrackingReceiver;

import java.lang.reflect.Method;
import java.util.HashMap;

/**
 * The suppression covers the synchronous commit() calls, which write before returning, so a stored
 * referrer is saved before onReceive goes on to the forwarding steps.
 */
@SuppressLint("ApplySharedPref")
public class InstallSourceBroadcastReceiver extends BroadcastReceiver {

    /**
     * One preferences file name is shared by the store in onReceive, the read and the clear; all
     * three must use the same name and key.
     */
    private static final String MY_PREFS = "InstallSource_prefs";
    private static final String REFERRER_KEY = "referrer";
    private static final String SOURCE_KEY = "utm_source";
    private static final String MEDIUM_KEY = "utm_medium";
    private static final String INSTALL_SOURCE_REFERRER = "InstallSourceReferrer";

    private static Object analyticsNotificationObject;

    /**
     * Runs at startup; a stored empty string still counts as pending, because only a missing key
     * (null) skips the submit.
     */
    static void initStatics() {
        // See if there is a referrer saved but which wasn't sent to analytics yet
        String installSourceReferrer = getInstallSourceReferrer();
        if (installSourceReferrer != null) {
            // Analytics.getAnalytics() is called before the submit, whose first check reads
            // Analytics.getState().
            Analytics.getAnalytics();
            // When analytics is not running this returns false and the stored value is left for
            // the next start.
            if (submitReferrerEventIfNecessary(installSourceReferrer)) {
                // It has been sent to analytics so we can forget about it now
                clearInstallSourceReferrer();
            }
        }
    }

    /**
     * Used only as a carrier for the Crashlytics report below; it is never thrown.
     */
    private static class InvalidReferrerStringException extends RuntimeException {

        InvalidReferrerStringException(String message) {
            super(message);
        }
    }

    /**
     * Returns true once the referrer label is recorded, and false when analytics is not running or
     * the input is null, which tells callers to keep the value stored.
     */
    private static boolean submitReferrerEventIfNecessary(String installSourceReferrer) {

        if (Analytics.getState() != Analytics.State.Running || installSourceReferrer == null) {
            return false;
        }
        // Send event to analytics
        HashMap<String, String> referrerProperties = parseReferrerArguments(installSourceReferrer);
        // Examples: "utm_source=google&utm_medium=cpc" gives "google / cpc"; "abc" parses to
        // {abc=""} and gives "(no source) / (no medium)"; "" parses to null and gives "(direct) /
        // (none)".
        String referrerText = (referrerProperties != null) ? formatPropertiesForEvent(referrerProperties) : ((installSourceReferrer.length() == 0) ? "(direct) / (none)" : installSourceReferrer);
        Analytics.setUserAppInstanceValue(REFERRER_KEY, referrerText);
        // An empty referrer records only the label, never fullReferrer.
        if (installSourceReferrer.length() > 0) {
            // Referrers longer than 36 characters are reported to Crashlytics instead of being stored as a user value
            if (installSourceReferrer.length() > 36) {
                Crashlytics.logException(new InvalidReferrerStringException("Full referrer string is too long (> 36 characters): " + installSourceReferrer));
            } else {
                Analytics.setUserAppInstanceValue("fullReferrer", installSourceReferrer);
            }
        }
        // True even when the full string was too long, since the label was already set.
        return true;
    }

    /**
     * Putting null makes SharedPreferences remove the key, so a later getInstallSourceReferrer
     * returns null and initStatics stops resubmitting.
     */
    private static void clearInstallSourceReferrer() {
        Context globalContext = ConcreteApplication.getConcreteApplication();
        SharedPreferences settings = globalContext.getSharedPreferences(MY_PREFS, 0);
        if (settings != null) {
            SharedPreferences.Editor prefsEditor = settings.edit();
            prefsEditor.putString(INSTALL_SOURCE_REFERRER, null);
            prefsEditor.commit();
        }
    }

    /**
     * Returns null when no referrer is waiting to be sent.
     */
    private static String getInstallSourceReferrer() {
        Context globalContext = ConcreteApplication.getConcreteApplication();
        SharedPreferences settings = globalContext.getSharedPreferences(MY_PREFS, 0);
        if (settings != null) {
            return settings.getString(INSTALL_SOURCE_REFERRER, null);
        } else {
            return null;
        }
    }

    public void onReceive(Context context, Intent intent) {
        String installSourceReferrer = intent.getStringExtra(REFERRER_KEY);
        if (installSourceReferrer == null) {
            // An empty string lets a referrer-less install still record "(direct) / (none)" and be
            // stored; storing null would instead remove the key.
            installSourceReferrer = "";
        }


        // The referrer is saved only when it could not be recorded now, to be retried by
        // initStatics.
        if (!submitReferrerEventIfNecessary(installSourceReferrer)) {
            SharedPreferences.Editor prefsEditor = context.getSharedPreferences(MY_PREFS, 0).edit();
            prefsEditor.putString(INSTALL_SOURCE_REFERRER, installSourceReferrer);
            prefsEditor.commit();
        }

        // Forward the broadcast to Google Analytics' own receiver.
        try {

            CampaignTrackingReceiver ctr = new CampaignTrackingReceiver();

            ctr.onReceive(context, intent);
        } catch (Throwable e) {
            Log.tagI("InstallSourceBroadcastReceiver", "Problem forwarding call to Google Analytics, ensure you have included the .jar file. " + e);
        }

        // Forward the broadcast to AppsFlyer's receiver.
        try {

            SingleInstallBroadcastReceiver af = new SingleInstallBroadcastReceiver();

            af.onReceive(context, intent);
        } catch (Throwable e) {
            Log.tagI("InstallSourceBroadcastReceiver", "Problem forwarding call to AppsFlyer sdk, ensure you have included the .aar file. " + e);
        }

        // Forward to w3i through reflection, if its receiver class is present.
        try {
            // Loading by name avoids a compile-time dependency; when the class is absent,
            // ClassNotFoundException lands in the catch below and is only logged.
            Object w3i = Class.forName("com.w3i.advertiser.ReferralReceiver").newInstance();
            Method m = ReflectionUtils.findMethod(w3i, "onReceive", Context.class, Intent.class);
            // When findMethod yields null the forward is skipped quietly.
            if (m != null) {
                ReflectionUtils.executeMethod(m, w3i, context, intent);
            }

        } catch (Exception e) {
            Log.tagI("InstallSourceBroadcastReceiver", "Problem forwarding call to w3i. If you want w3i, ensure you have included the .jar file. " + e);
        }
        // Forward to NativeX through reflection, if its receiver class is present.
        try {
            // Same optional, reflection-based forwarding as the block above, for a second receiver
            // class.
            Object nativex = Class.forName("com.nativex.advertiser.ReferralReceiver").newInstance();
            Method m = ReflectionUtils.findMethod(nativex, "onReceive", Context.class, Intent.class);
            if (m != null) {
                ReflectionUtils.executeMethod(m, nativex, context, intent);
            }

        } catch (Exception e) {
            Log.tagI("InstallSourceBroadcastReceiver", "Problem forwarding call to NativeX. If you want NativeX, ensure you have included the .jar file. " + e);
        }
    }

    /**
     * Missing keys get placeholders, so the label always has the form "source / medium".
     */
    private static String formatPropertiesForEvent(HashMap<String, String> referrerProperties) {
        String utmSource = referrerProperties.get(SOURCE_KEY);
        String utmMedium = referrerProperties.get(MEDIUM_KEY);
        return ((utmSource == null) ? "(no source)" : utmSource) + " / " + ((utmMedium == null) ? "(no medium)" : utmMedium);
    }

    /**
     * No URL decoding is done, and a repeated key keeps its last value; "a=1&a=2" gives {a="2"},
     * and "a=1=2" keeps only "1" because parts after the second '=' are dropped.
     */
    private static HashMap<String, String> parseReferrerArguments(String installSourceReferrer) {
        if (installSourceReferrer == null || installSourceReferrer.length() <= 0) {
            return null;
        }
        String[] argumentPairs = installSourceReferrer.split("&");
        HashMap<String, String> stringMap = new HashMap<>();
        for (String pair : argumentPairs) {
            String[] keyValuePair = pair.split("=");
            // If one or both of key and value are blank you can end up with a 1-length array
            if (keyValuePair.length < 2) {
                // For example "b" or "b=" both become {b=""}, and an empty pair from "&&" becomes
                // the key "".
                stringMap.put(keyValuePair[0], "");
            } else {
                stringMap.put(keyValuePair[0], keyValuePair[1]);
            }
        }
        return stringMap;
    }
}
