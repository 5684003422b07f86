/*
 * Sends the Analytics backend's calls to Flurry. The constructor builds and starts the Flurry
 * agent with this object as its listener. Flurry's session-started callback then sets the
 * initialized flag that getStateI reads. Variable, user-instance and app-config updates are each
 * logged as a named event carrying one string value, and purchases are not logged.
 */
package com.welronix.system.analytics;

import com.welronix.system.ConcreteApplication;
import com.flurry.android.FlurryAgent;
import com.flurry.android.FlurryAgentListener;

import java.util.Map;

/**
 * Analytics backend that logs events with Flurry.
 */
public class FlurryAnalytics extends Analytics implements FlurryAgentListener {

    private final String flurryID;

    private boolean initialized;

    /**
     * Instantiate the Analytics backend and start the Flurry session.
     * 
     * @param flurryID
     *            Flurry API key of the application, telling the backend
     *            which application the analytics should be logged to
     */
    public FlurryAnalytics(String flurryID) {
        super();
        // Uncaught exceptions are captured, and a session continues if the app returns within 5000
        // ms.
        new FlurryAgent.Builder().withLogEnabled(true)
                .withCaptureUncaughtExceptions(true)
                .withContinueSessionMillis(5000L).withLogEnabled(true)
                .withListener(this)
                .build(ConcreteApplication.getConcreteApplication(), flurryID);
        this.flurryID = flurryID;
    }

    @Override
    public void logEventI(String name, Map<String, Object> parameters) {
        // A null or empty map uses the plain overload; otherwise values are converted by
        // stringValues, since Flurry takes string parameters.
        if (parameters == null || parameters.isEmpty()) {
            FlurryAgent.logEvent(name);
        } else {
            FlurryAgent.logEvent(name, stringValues(parameters));
        }
    }

    @Override
    public void setVariableI(String name, int value) {
        // For example, setVariableI("coins", 5) logs the event "Set Variable - coins", passing "5"
        // and the label "value".
        logEventI("Set Variable - " + name, Integer.toString(value), "value");
    }

    @Override
    public void changeVariableI(String name, int value) {
        logEventI("Change Variable - " + name, Integer.toString(value), "change amount");
    }

    @Override
    public void setUserAppInstanceValueI(String name, String value) {
        logEventI("Set User App Instance - " + name, value, "value");
    }

    @Override
    public void setAppConfigI(long appConfigID) {
        logEventI("App Config Downloaded", Long.toString(appConfigID), "App Config ID");
    }

    @Override
    public State getStateI() {
        // Until Flurry calls onSessionStarted this reports Stopped; afterwards an active session
        // is Running, otherwise Paused.
        if (!initialized)
            return State.Stopped;
        else if (FlurryAgent.isSessionActive()) {
            return State.Running;
        } else {
            return State.Paused;
        }
    }

    @Override
    public void logPurchaseI(String productID, double price, String currency,
            String orderID, String signedData) {
        // This is a no-op.
    }

    @Override
    public void onSessionStarted() {
        // Never reset, so once set the state is only ever Running or Paused.
        initialized = true;
    }
}
