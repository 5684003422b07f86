/*
 * Forwards analytics calls to the Firebase Analytics SDK. Event names and parameter keys are cut
 * down to letters, digits and underscores of at most 40 characters, and values are sent as ints,
 * doubles or strings of at most 100 characters. "Scene Shown" and "View Shown" events naming a
 * screen become setCurrentScreen calls posted to the UI thread. While any of those is still
 * queued, ordinary events are posted there too so they keep their order. Variables become user
 * properties, changeVariable is ignored, and only verified purchases are logged.
 */
package com.welronix.system.analytics;

import android.os.Bundle;

import com.welronix.system.ConcreteApplication;
import com.welronix.system.purchasing.googleV3.PurchaseInfo;
import com.welronix.ui.Director;
import com.welronix.util.Log;

import java.math.BigInteger;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Map;

public class FirebaseAnalytics extends Analytics
{
    private BigInteger lastUserID;
    /**
     * SDK instance obtained once for the application context and used for every call.
     */
    private com.google.firebase.analytics.FirebaseAnalytics mFirebaseAnalytics;

    public FirebaseAnalytics()
    {
        mFirebaseAnalytics = com.google.firebase.analytics.FirebaseAnalytics.getInstance(
                ConcreteApplication.getConcreteApplication());
        logEventI("App_Launch_Started");
        Log.i("Initialized Firebase analytics. User ID is " + (lastUserID == null ? "NOT " : "") + "available.");
    }

    @Override
    public void logEventI(String eventName, Map<String, Object> parameters)
    {
        // Screen-change events are turned into setCurrentScreen calls and are not logged as
        // events.
        if (setFirebaseScreenName(eventName, parameters)) {
            return;
        }
        Bundle bundle = new Bundle();
        if (parameters != null) {
            for (Map.Entry<String, Object> entry : parameters.entrySet()) {
                Object value = entry.getValue();
                // Integers and doubles keep their numeric type; any other value, including null,
                // is sent as its String.valueOf text.
                if (value instanceof Integer) {
                    bundle.putInt(scrubString(entry.getKey()), (Integer) value);
                } else if (value instanceof Double) {
                    bundle.putDouble(scrubString(entry.getKey()), (Double) value);
                } else {
                    String str = String.valueOf(value);
                    // Long strings are cut to 97 characters plus "...", so a 150-character value
                    // is sent as exactly 100 characters.
                    if (str.length() > 100) {
                        str = str.substring(0, 97) + "...";
                    }
                    bundle.putString(scrubString(entry.getKey()), str);
                }
            }
        }
        String scrubbedEventName = scrubString(eventName);

        /*
         * While a screen change is still pending on the UI thread, the event is logged
         * on the UI thread as well so it follows the screen change.
         */
        if (pendingSetCurrentScreen) {
            Director.runOnUiThread(() -> mFirebaseAnalytics.logEvent(scrubbedEventName, bundle), false);
        } else {
            mFirebaseAnalytics.logEvent(scrubbedEventName, bundle);
        }
    }

    /**
     * Drops every character other than ASCII letters, digits, space and underscore, replaces each
     * pair of spaces with one, turns spaces into underscores and keeps at most 40 characters; for
     * example "Scene Shown!" becomes "Scene_Shown".
     */
    private String scrubString(String str)
    {
        String result = str.replaceAll("[^A-Za-z0-9 _]", "").replace("  ", " ").replace(" ", "_");
        if (result.length() > 40) {
            result = result.substring(0, 40);
        }
        return result;
    }

    /**
     * Returns true when the event was consumed as a screen change, which needs a non-null
     * parameter map, the exact event name and a non-null "sceneName" or "view" value.
     */
    private boolean setFirebaseScreenName(String eventName, Map<String, Object> parameters)
    {
        if (parameters == null) {
            return false;
        }
        String screenName = null;
        if (eventName.equals("Scene Shown") && parameters.get("sceneName") != null) {
            screenName = String.valueOf(parameters.get("sceneName"));
        } else if (eventName.equals("View Shown") && parameters.get("view") != null) {
            screenName = String.valueOf(parameters.get("view"));
        }

        if (screenName == null) {
            return false;
        }

        // The count rises before the task is posted, so the flag stays set until the last queued
        // setCurrentScreen has run, even when several screen changes overlap.
        synchronized (this) {
            pendingScreenChanges++;
            pendingSetCurrentScreen = true;
        }
        String finalScreenName = screenName;
        Director.runOnUiThread(() -> {
            mFirebaseAnalytics.setCurrentScreen(ConcreteApplication.getConcreteApplication(), finalScreenName, null);
            synchronized (this) {
                if (--pendingScreenChanges == 0) {
                    pendingSetCurrentScreen = false;
                }
            }
        }, false);
        return true;
    }

    /**
     * Set on the calling thread and cleared on the UI thread once every pending setCurrentScreen
     * has run.
     */
    private volatile boolean pendingSetCurrentScreen;

    /** Number of setCurrentScreen calls posted to the UI thread that have not yet run. */
    private int pendingScreenChanges;

    @Override
    public void setVariableI(String name, String value)
    {
        mFirebaseAnalytics.setUserProperty(name, value);
    }

    @Override
    public void changeVariableI(String name, int byValue)
    {
        // Relative changes are not forwarded; the call only writes a warning to the Android log.
        android.util.Log.w("LeftFirebaseAnalytics", "ChangeVariable called, this is not recommended, use SetVariable instead. This event has been ignored in the FirebaseAnalytics Adapter");
    }

    @Override
    public void setUserAppInstanceValueI(String name, String value)
    {
        mFirebaseAnalytics.setUserProperty(name, value);
    }

    @Override
    public void setAppConfigI(long configID)
    {
        logEventI("App Config Downloaded", Long.toString(configID), "App Config ID");
    }

    /**
     * Unverified purchases send nothing; purchases reach Firebase only through
     * logVerifiedPurchaseI.
     */
    @Override
    public void logPurchaseI(String skuID, double amount, String currency, String token, String updateToken,
                             String purchaseData, String dataSignature)
    {

    }

    @Override
    public State getStateI()
    {
        return State.Running;
    }

    @Override
    public void logVerifiedPurchaseI(String productID, double price, String currencyCode,
                                        String billingProductID, String billingPurchaseToken, String purchaseDetails, String purchaseSignature)
    {
        PurchaseInfo purchaseInfo = new PurchaseInfo(purchaseDetails, purchaseSignature);
        // Formats the purchase time as ISO 8601 with milliseconds and a zone offset; Locale.US
        // keeps the digits ASCII whatever the device language.
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSXXX", Locale.US);
        String date = dateFormat.format(new Date(purchaseInfo.getPurchaseTime()));
        logEventI("Verified In App Purchase",
                productID, "productID",
                price, "price",
                currencyCode, "currency",
                purchaseInfo.getOrderId(), "transactionID",
                date, "purchaseDate");
    }

    @Override
    protected boolean includedIn(int target)
    {
        // Only calls whose target has bit 2 set reach Firebase; for example target 3 does and
        // target 1 does not.
        return (target & 2) != 0;
    }

}
