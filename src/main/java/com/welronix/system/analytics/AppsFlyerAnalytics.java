package com.welronix.system.analytics;

import android.app.Application;
import android.content.Context;

import com.appsflyer.AppsFlyerLib;
import com.appsflyer.attribution.AppsFlyerRequestListener;
import com.welronix.util.Log;
import com.welronix.util.NotificationCenter;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Sends events with target bit 4 to AppsFlyer. The SDK is started once for the process by
 * {@link #Init(Application)}; events logged before it has started are kept by the SDK.
 */
public class AppsFlyerAnalytics extends Analytics
{
    /**
     * Posted once AppsFlyer has started.
     */
    public static final String STARTED_NOTIFICATION = "AppsFlyerAnalyticsStarted";

    /**
     * Marks purchases as test purchases, which are then not reported to AppsFlyer as revenue. Set
     * from a cheat.
     */
    public static boolean Sandbox;

    /**
     * The application's AppsFlyer dev key is not part of this source; a blank placeholder stands
     * in for it.
     */
    private static final String DEV_KEY = "";

    private static volatile boolean started;
    private static Context context;

    /**
     * Starts AppsFlyer for the application; call once, from Application.onCreate.
     */
    public static void Init(Application application)
    {
        context = application;
        AppsFlyerLib.getInstance().init(DEV_KEY, null, application);
        AppsFlyerLib.getInstance().start(application, DEV_KEY, new AppsFlyerRequestListener() {
            @Override
            public void onSuccess()
            {
                started = true;
                NotificationCenter.getDefaultCenter().postNotification(STARTED_NOTIFICATION, null);
            }

            @Override
            public void onError(int code, String error)
            {
                Log.w("AppsFlyer did not start: %d %s", code, error);
            }
        });
    }

    /**
     * Whether AppsFlyer has started, so its ID can be used.
     */
    public static boolean isStarted()
    {
        return started;
    }

    @Override
    public void logEventI(String eventName, Map<String, Object> parameters)
    {
        AppsFlyerLib.getInstance().logEvent(context, eventName, parameters);
    }

    /**
     * Reported as AppsFlyer's purchase event, unless {@link #Sandbox} is set.
     */
    @Override
    public void logPurchaseI(String skuID, double amount, String currency, String token, String updateToken,
                             String purchaseData, String dataSignature)
    {
        if (Sandbox) {
            Log.d("AppsFlyer sandbox: not reporting purchase of %s", skuID);
            return;
        }
        Map<String, Object> values = new LinkedHashMap<>();
        values.put("af_revenue", amount);
        values.put("af_currency", currency);
        values.put("af_content_id", skuID);
        logEventI("af_purchase", values);
    }

    @Override
    public State getStateI()
    {
        return State.Running;
    }

    @Override
    public void setVariableI(String name, String value)
    {
    }

    @Override
    public void changeVariableI(String name, int byValue)
    {
    }

    @Override
    public void setUserAppInstanceValueI(String name, String value)
    {
    }

    @Override
    public void setAppConfigI(long appConfigID)
    {
    }

    @Override
    protected boolean includedIn(int target)
    {
        return (target & 4) != 0;
    }
}
