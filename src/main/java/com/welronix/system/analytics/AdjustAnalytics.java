/*
 * Wires the app's analytics calls to the Adjust SDK and its purchase-verification add-on. A single
 * lazily built instance sets up both SDKs from one app token, and the environment chosen
 * beforehand applies to both. Named events are turned into Adjust events through a token map
 * supplied from outside, and events without a token are dropped. Purchases are first checked
 * asynchronously by AdjustPurchase. Only verified ones are passed on to the traceback SDK and the
 * base class, while failures are reported as their own Adjust event. Session pause and resume are
 * forwarded either through activity lifecycle callbacks or through the application's own hooks.
 */
package com.welronix.system.analytics;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;

import com.adjust.sdk.Adjust;
import com.adjust.sdk.AdjustConfig;
import com.adjust.sdk.AdjustEvent;
import com.adjust.sdk.AdjustEventFailure;
import com.adjust.sdk.AdjustEventSuccess;
import com.adjust.sdk.AdjustSessionFailure;
import com.adjust.sdk.AdjustSessionSuccess;
import com.adjust.sdk.LogLevel;
import com.adjust.sdk.OnEventTrackingFailedListener;
import com.adjust.sdk.OnEventTrackingSucceededListener;
import com.adjust.sdk.OnSessionTrackingFailedListener;
import com.adjust.sdk.OnSessionTrackingSucceededListener;
import com.adjust.sdk.purchase.ADJPConfig;
import com.adjust.sdk.purchase.ADJPLogLevel;
import com.adjust.sdk.purchase.ADJPVerificationInfo;
import com.adjust.sdk.purchase.ADJPVerificationState;
import com.adjust.sdk.purchase.AdjustPurchase;
import com.adjust.sdk.purchase.OnADJPVerificationFinished;
import com.welronix.system.ConcreteApplication;
import com.welronix.util.Log;
import com.dralatec.traceback.DralatecTraceback;

import java.util.Map;

/**
 * Adjust Analytics
 * Analytics for Adjust
 */

public class AdjustAnalytics extends Analytics{
    private static AdjustAnalytics instance = null;
    /**
     * Read only inside the constructor, so setupForSandbox has to run before the first getInstance
     * call to have any effect.
     */
    private static String environment = AdjustConfig.ENVIRONMENT_PRODUCTION;
    /**
     * Kept in step with environment, because the purchase SDK takes its environment as a plain
     * string rather than an AdjustConfig constant.
     */
    private static String purchaseEnvironment = "production";
    /**
     * Maps event names to Adjust event tokens. It must be set through setEventTokens before any
     * event or failed purchase is logged, because it is dereferenced without a null check.
     */
    private static Map<String, String> tokenMap;

    private static boolean listenersRegistered = false;


    public static void setupForSandbox() {
        environment = AdjustConfig.ENVIRONMENT_SANDBOX;
        purchaseEnvironment = "sandbox";
    }


    public static void setEventTokens(Map<String, String> tm) {
        tokenMap = tm;
    }

    /**
     * appToken is used only by the first call, which builds the instance; later calls return that
     * instance and ignore their argument.
     */
    public static AdjustAnalytics getInstance(String appToken) {
        if (instance != null) {
            return instance;
        }
        instance = new AdjustAnalytics(appToken);
        return instance;
    }

    private AdjustAnalytics(String appToken) {
        super();

        DebugLog("Initializing Adjust Analytics with app token: " + appToken);

        AdjustConfig adjustConfig = new AdjustConfig(ConcreteApplication.getDefaultContext(), appToken, environment);
        adjustConfig.setLogLevel(LogLevel.VERBOSE);
        adjustConfig.setSendInBackground(true);

        // Disable buffering so events are sent out as soon as they are logged.
        adjustConfig.setEventBufferingEnabled(false);

        // Listeners are attached to the config before it is handed to Adjust.onCreate, so they are
        // in place from the first tracked session or event.
        SetupListeners(adjustConfig);

        Adjust.onCreate(adjustConfig);

        ADJPConfig purchaseConfig = new ADJPConfig(appToken, purchaseEnvironment);
        purchaseConfig.setLogLevel(ADJPLogLevel.VERBOSE);
        AdjustPurchase.init(purchaseConfig);


        Context context = ConcreteApplication.getDefaultContext();
        // With an Application context, every activity's resume and pause reaches Adjust. Otherwise
        // the ConcreteApplication hooks run the appPaused and appResumed runnables, which already
        // exist here because field initializers run before the constructor body.
        if (context instanceof Application) {
            // We can let the Activity Lifecycle Callbacks handle pausing and resuming.
            ((Application)context).registerActivityLifecycleCallbacks(new AdjustLifecycleCallbacks());
        } else {
            // The context isn't an application, so hook into the app's pause and resume instead.
            ConcreteApplication.getConcreteApplication().runBeforePause(appPaused);
            ConcreteApplication.getConcreteApplication().runBeforeResume(appResumed);
        }
    }


    /**
     * Only resume and pause matter for Adjust session tracking; the other callbacks are left empty
     * on purpose.
     */
    private static final class AdjustLifecycleCallbacks implements Application.ActivityLifecycleCallbacks {

        @Override
        public void onActivityCreated(Activity activity, Bundle savedInstanceState) {

        }

        @Override
        public void onActivityStarted(Activity activity) {

        }

        @Override
        public void onActivityResumed(Activity activity) {
            Adjust.onResume();
        }

        @Override
        public void onActivityPaused(Activity activity) {
            Adjust.onPause();
        }

        @Override
        public void onActivityStopped(Activity activity) {

        }

        @Override
        public void onActivitySaveInstanceState(Activity activity, Bundle outState) {

        }

        @Override
        public void onActivityDestroyed(Activity activity) {

        }
    }

    /**
     * Each of the four listeners only forwards the SDK's result message to DebugLog, so tracking
     * outcomes never change control flow.
     */
    private void SetupListeners(AdjustConfig config) {
        config.setOnEventTrackingSucceededListener(new OnEventTrackingSucceededListener() {
            @Override
            public void onFinishedEventTrackingSucceeded(AdjustEventSuccess adjustEventSuccess) {
                DebugLog("Event Tracking Success: " + adjustEventSuccess.message);
            }
        });

        config.setOnEventTrackingFailedListener(new OnEventTrackingFailedListener() {
            @Override
            public void onFinishedEventTrackingFailed(AdjustEventFailure adjustEventFailure) {
                DebugLog("Event Tracking Failed: " + adjustEventFailure.message);
            }
        });

        config.setOnSessionTrackingSucceededListener(new OnSessionTrackingSucceededListener() {
            @Override
            public void onFinishedSessionTrackingSucceeded(AdjustSessionSuccess adjustSessionSuccess) {
                DebugLog("Session Success: " + adjustSessionSuccess.message);
            }
        });

        config.setOnSessionTrackingFailedListener(new OnSessionTrackingFailedListener() {
            @Override
            public void onFinishedSessionTrackingFailed(AdjustSessionFailure adjustSessionFailure) {
                DebugLog("Session Failed: " + adjustSessionFailure.message);
            }
        });
    }

    @Override
	public void logEventI(String eventName, Map<String, Object> params) {
        // A name with no token yields null, and then nothing is tracked at all, not even the extra
        // revenue event.
        String eventToken = tokenMap.get(eventName);

        if (eventToken != null) {
            AdjustEvent event = new AdjustEvent(eventToken);
            if (params != null) {
                for (String key : params.keySet()) {
                    // Each value is stringified with String.valueOf, so a null value becomes
                    // "null" and 3 becomes "3".
                    String value = String.valueOf(params.get(key));

                    // Revenue is tracked as its own event when a token for it is configured
                    if (key.equals("revenue") && tokenMap.containsKey("CustomExtraRevenue")) {
                        AdjustEvent revenueEvent = new AdjustEvent(tokenMap.get("CustomExtraRevenue"));
                        revenueEvent.addCallbackParameter("cs_revenue_amount", value);
                        revenueEvent.addCallbackParameter("cs_revenue_currency", "USD");
                        Adjust.trackEvent(revenueEvent);
                    } else {
                        event.addCallbackParameter(key, value);
                    }
                }
            }
            Adjust.trackEvent(event);
        }
    }

    @Override
    protected boolean includedIn(int setting) {
        // Bit 4 selects Adjust
        return (setting & 4) != 0;
    }


    @Override
    public void logPurchaseI(String productID, double revenueAmount, String currency, final String receiptData, final String receiptSignature) {
        // These final copies let the anonymous callback use the arguments after logPurchaseI has
        // already returned.
        final String sku = productID;
        final double amount = revenueAmount;
        final String iso12Code = currency;

        // Verification finishes asynchronously, so nothing is logged until the callback runs.
        AdjustPurchase.verifyPurchase(productID, receiptData, receiptSignature, new OnADJPVerificationFinished() {
            @Override
            public void onVerificationFinished(ADJPVerificationInfo adjustPurchaseInfo) {
                // Only the Passed state counts as verified; every other state takes the failure
                // branch.
                boolean verified = (adjustPurchaseInfo.getVerificationState() == ADJPVerificationState.ADJPVerificationStatePassed);
                if (verified) {
                    Log.i("Adjust Purchase Verification Succeeded.");
                    DralatecTraceback.getInstance().onInAppPurchaseCompleted(sku, amount, iso12Code);
                    Analytics.logVerifiedPurchase(sku, amount, iso12Code, receiptData, receiptSignature);
                }
                else {
                    Log.i("Adjust Purchase Verification Failed.");
                    // The failure event reports the amount, currency and the SDK's verification
                    // message, so rejected receipts can be told apart on the server.
                    AdjustEvent event = new AdjustEvent(tokenMap.get("Purchase Verification Failed"));
                    event.addCallbackParameter("cs_revenue_amount", Double.toString(amount));
                    event.addCallbackParameter("cs_revenue_currency", iso12Code);
                    event.addCallbackParameter("cs_verification_message", adjustPurchaseInfo.getMessage());
                    Adjust.trackEvent(event);
                }
            }
        });
    }

    @Override
    public void setUserAppInstanceValueI(String valueKey, String value) {
        // Passes the value to the base class's three-argument logEventI, with the event name
        // prefixed so that each key gets its own token-map entry.
        logEventI("Set User App Instance - " + valueKey, value, "value");
    }

    @Override
    public void setAppConfigI(long appConfigTime) {
        // The config time is sent as a decimal string under the key "App Config ID".
        logEventI("App Config Downloaded", Long.toString(appConfigTime), "App Config ID");

    }

    private Runnable appPaused = new Runnable() {
        @Override
        public void run() {
            Adjust.onPause();
        }
    };

    private Runnable appResumed = new Runnable() {
        @Override
        public void run() {
            Adjust.onResume();
        }
    };

    // #mark - Unused Methods
    @Override
	public void setVariableI(String eventName, int variableValue) {

    }

    @Override
	public void changeVariableI(String eventName, int variableOffset) {

    }

    @Override
    public Analytics.State getStateI() {
        return null;
    }

    private void DebugLog(String message) {
    }
}
