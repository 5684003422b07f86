/*
 * Wraps the IronSource ad SDK in static methods. initialize runs once per process: it registers an
 * impression listener that turns each ad impression into a Firebase ad_impression event, enables
 * the SDK test suite on test devices, and passes the app's user ID to the SDK. onResume forwards
 * the activity lifecycle call. The only shared state is the static initialized flag, which makes a
 * second initialize call throw.
 */
package com.welronix.pbachallenge.game;

import android.app.Activity;

import com.welronix.pbachallenge.util.TestDevice;
import com.welronix.system.analytics.FirebaseAnalytics;
import com.welronix.system.analytics.concrete.AppInstanceInfo;
import com.welronix.util.Dictionary;
import com.welronix.util.Log;
import com.ironsource.mediationsdk.IronSource;
import com.ironsource.mediationsdk.impressionData.ImpressionData;
import com.ironsource.mediationsdk.impressionData.ImpressionDataListener;

import java.math.BigInteger;

/**
 * A wrapper class for anything using IronSource.
 *
 */
public class IronSourceManager
{
    private static boolean initialized;

    public static final String OFFERWALL_FAILED_NOTIFICATION = "IronSourceOfferwallFailed";
    public static final String OFFERWALL_CLOSED_NOTIFICATION = "IronSourceOfferwallClosed";

    /**
     * Call this method once.
     * If it has already been called then this throws an IllegalStateException.
     */
    public static void initialize()
    {
        if (initialized)
        {
            throw new IllegalStateException("IronSource is already initialized.  It cannot be reinitialized.");
        }

        debugLog("Initializing");

        // The flag is set before any SDK call, so if a later step throws, a retry is still
        // refused.
        initialized = true;

        IronSource.addImpressionDataListener(new ImpressionDataListener()
        {
            @Override
            public void onImpressionSuccess(ImpressionData impressionData)
            {
                // A null impression produces no analytics event.
                if (impressionData != null)
                {
                    Dictionary parameters = new Dictionary();
                    parameters.put("ad_platform", "ironSource");
                    parameters.put("ad_source", impressionData.getAdNetwork());
                    parameters.put("ad_format", impressionData.getAdUnit());
                    parameters.put("ad_unit_name", impressionData.getInstanceName());
                    // Currency is always USD; the SDK's revenue figure is logged unchanged under
                    // that currency.
                    parameters.put("currency", "USD");
                    parameters.put("value", impressionData.getRevenue());
                    FirebaseAnalytics.logEvent("ad_impression", parameters);
                }
            }
        });

        // Test-suite metadata is set only when TestDevice reports a test device.
        if (TestDevice.isTestDevice() == true)
        {
            IronSource.setMetaData("is_test_suite", "enable");
        }
        BigInteger userID = AppInstanceInfo.getCurrentAppInstanceInfo().getUserID();
        // When the app instance has no user ID, setUserId is not called.
        if (userID != null)
        {
            IronSource.setUserId(userID.toString());
        }
    }

    /**
     * Must be called in activity onResume
     * @param activity The current activity
     */
    public static void onResume(Activity activity)
    {
        IronSource.onResume(activity);
    }

    private static void debugLog(String str)
    {
        Log.tagD("IronSourceManager", str);
        // Each message goes to both the app logger and Android logcat under the same tag.
        android.util.Log.d("IronSourceManager", str);
    }
}
