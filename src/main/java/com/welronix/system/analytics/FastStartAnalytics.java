/*
 * Collects analytics calls made before the real back ends are ready and replays them later. Each
 * logging method packs its arguments into a Dictionary tagged with one of the type constants and
 * hands it to submit. submit either queues it or, once resendQueuedEvents has run, replays it at
 * once. resubmit unpacks a Dictionary by its type and calls the matching static Analytics method.
 * The queue and the replaced flag are shared by every logging thread and are only touched under
 * this object's monitor.
 */
package com.welronix.system.analytics;

import com.welronix.util.Dictionary;

import java.util.ArrayList;
import java.util.Map;

class FastStartAnalytics extends Analytics
{
    private static final String EVENT_TYPE = "FAST_START_TYPE_EVENT";
    private static final String SET_VARIABLE_TYPE = "FAST_START_TYPE_SET_VARIABLE";
    private static final String CHANGE_VARIABLE_TYPE = "FAST_START_TYPE_CHANGE_VARIABLE";
    private static final String USER_APP_INSTANCE_TYPE = "FAST_START_TYPE_USER_APP_INSTANCE";
    /**
     * Calls recorded before resendQueuedEvents, in arrival order; emptied once they have been
     * replayed.
     */
    private ArrayList<Dictionary> eventsToResubmit = new ArrayList<>();
    /**
     * False until resendQueuedEvents runs; from then on submit forwards each call immediately and
     * never queues again.
     */
    private boolean replaced;
    private static final String APP_CONFIG_TYPE = "FAST_START_TYPE_APP_CONFIG";
    private static final String PURCHASE_TYPE = "FAST_START_PURCHASE_TYPE";

    @Override
    public State getStateI()
    {
        return State.Running;
    }

    @Override
    public void logPurchaseI(String skuID, double amount, String currency, String token, String updateToken,
                                String purchaseData, String dataSignature)
    {
        submit(Dictionary.dictionaryWithObjectsAndKeys(PURCHASE_TYPE, "type",
                skuID, "sku",
                amount, "amount",
                currency, "currency",
                purchaseData, "purchaseData",
                dataSignature, "dataSignature"));
    }

    @Override
    public void logEventI(String eventName, Map<String, Object> parameters)
    {
        // Without a target no "to" entry is stored, so resubmit replays the event with
        // ALL_TARGETS.
        submit(parameters == null ? Dictionary.dictionaryWithObjectsAndKeys(EVENT_TYPE, "type",
                eventName, "eventName")
                : Dictionary.dictionaryWithObjectsAndKeys(EVENT_TYPE, "type",
                eventName, "eventName",
                parameters, "paramters"));
    }

    @Override
    public void logEventWithTargetI(String eventName, int target, Map<String, Object> parameters)
    {
        submit(parameters == null ? Dictionary.dictionaryWithObjectsAndKeys(EVENT_TYPE, "type",
                eventName, "eventName",
                target, "to")
                : Dictionary.dictionaryWithObjectsAndKeys(EVENT_TYPE, "type",
                eventName, "eventName",
                target, "to",
                parameters, "paramters"));
    }

    /**
     * Reports membership in every target, whatever bits are set.
     */
    @Override
    protected boolean includedIn(int target)
    {
        return true;
    }

    @Override
    public void setVariableI(String name, String value)
    {
        submit(Dictionary.dictionaryWithObjectsAndKeys(SET_VARIABLE_TYPE, "type",
                name, "variableName",
                value, "toValue"));
    }

    @Override
    public void changeVariableI(String name, int byValue)
    {
        submit(Dictionary.dictionaryWithObjectsAndKeys(CHANGE_VARIABLE_TYPE, "type",
                name, "variableName",
                byValue, "byValue"));
    }

    @Override
    public void setUserAppInstanceValueI(String name, String value)
    {
        submit(Dictionary.dictionaryWithObjectsAndKeys(USER_APP_INSTANCE_TYPE, "type",
                name, "name",
                value, "value"));
    }

    @Override
    public void setAppConfigI(long appConfig)
    {
        submit(Dictionary.dictionaryWithObjectsAndKeys(APP_CONFIG_TYPE, "type",
                appConfig, "appConfigID"));
    }

    /**
     * Synchronized with resendQueuedEvents so that no call is appended while the queue is being
     * replayed and cleared.
     */
    private synchronized void submit(Dictionary dic)
    {
        if (replaced) {
            resubmit(dic);
        } else {
            eventsToResubmit.add(dic);
        }
    }

    synchronized void resendQueuedEvents()
    {
        // The flag is set before the loop, so a submit reached on this same thread while replaying
        // (the monitor is reentrant) forwards directly instead of appending to the list being
        // iterated.
        replaced = true;
        for (Dictionary dic : eventsToResubmit) {
            resubmit(dic);
        }
        // Clearing after the loop drops the replayed entries; later calls never reach the list
        // because replaced stays true.
        eventsToResubmit.clear();
    }

    /**
     * Dispatches on the stored type string and passes the stored values to the static Analytics
     * method of the same kind; a type matching none of the constants is ignored.
     */
    private void resubmit(Dictionary dic)
    {
        String type = dic.getString("type");
        // Only events logged through logEventWithTargetI carry a target under "to"; every other
        // entry falls back to ALL_TARGETS.
        int to = dic.getInt("to", ALL_TARGETS);
        if (EVENT_TYPE.equals(type)) {
            if (dic.get("parameters") != null) {
                Analytics.logEventWithTarget(dic.getString("eventName"), to, dic.getDictionary("parameters", false).getStorage());
            } else {
                Analytics.logEventWithTarget(dic.getString("eventName"), to);
            }
        } else if (SET_VARIABLE_TYPE.equals(type)) {
            Analytics.setVariable(dic.getString("variableName"), dic.getString("toValue"));
        } else if (CHANGE_VARIABLE_TYPE.equals(type)) {
            Analytics.changeVariable(dic.getString("variableName"), dic.getInt("byValue"));
        } else if (USER_APP_INSTANCE_TYPE.equals(type)) {
            Analytics.setUserAppInstanceValue(dic.getString("name"), dic.getString("value"));
        } else if (APP_CONFIG_TYPE.equals(type)) {
            Analytics.setAppConfig(dic.getLong("appConfigID"));
        } else if (PURCHASE_TYPE.equals(type)) {
            Analytics.logPurchase(dic.getString("sku"),
                    dic.getDouble("amount"),
                    dic.getString("currency"),
                    dic.getString("token"),
                    dic.getString("payload"),
                    dic.getString("purchaseData"),
                    dic.getString("dataSignature"));
        }
    }
}
