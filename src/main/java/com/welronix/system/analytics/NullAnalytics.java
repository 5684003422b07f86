/*
 * Writes each analytics call to the log under the tag "NullAnalytics" instead of sending it
 * anywhere; purchases produce nothing.
 */
package com.welronix.system.analytics;

import com.welronix.util.Log;

import java.util.Map;

public class NullAnalytics extends Analytics
{
    @Override
    public void logEventI(String eventName, Map<String, Object> parameters)
    {
        // Parameters are printed with String.valueOf, so a null map is logged as "null".
        Log.tagI("NullAnalytics", "%s(%s)", eventName, String.valueOf(parameters));
    }

    @Override
    public void logPurchaseI(String skuID, double amount, String currency, String token, String updateToken, String purchaseData, String dataSignature)
    {

    }

    @Override
    public State getStateI()
    {
        return State.Running;
    }

    @Override
    public void setVariableI(String name, String value)
    {
        Log.tagI("NullAnalytics", "%s = %s", name, value);
    }

    @Override
    public void changeVariableI(String name, int byValue)
    {
        // Logged as "name += n", for example "coins += 5".
        Log.tagI("NullAnalytics", "%s += %d", name, byValue);
    }

    @Override
    public void setUserAppInstanceValueI(String name, String value)
    {
        Log.tagI("NullAnalytics", "%s = %s", name, value);
    }

    @Override
    public void setAppConfigI(long appConfig)
    {
        Log.tagI("NullAnalytics", "appConfig = %d", appConfig);
    }

    @Override
    protected boolean includedIn(int target)
    {
        // Accepts every target, so it logs calls meant for any back end.
        return true;
    }

}
