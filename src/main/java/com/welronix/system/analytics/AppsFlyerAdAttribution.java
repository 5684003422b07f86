package com.welronix.system.analytics;

import com.appsflyer.AFAdRevenueData;
import com.appsflyer.AdRevenueScheme;
import com.appsflyer.AppsFlyerLib;
import com.appsflyer.MediationNetwork;
import com.welronix.ads.AdAdapter;

import java.util.HashMap;
import java.util.Map;

/**
 * Reports ad impressions to AppsFlyer, which attributes their revenue to the install source.
 */
public class AppsFlyerAdAttribution
{
    /**
     * Reports the revenue of one ad impression.
     *
     * @param adSourceName the network that served the ad
     * @param revenue the impression's revenue in currency
     */
    public static void SendAdRevenueEvent(MediationNetwork mediationNetwork, String adType, String adUnitID, String placementID,
                                          String adSourceName, String countryCode, double revenue, String currency)
    {
        Map<String, Object> parameters = new HashMap<>();
        parameters.put(AdRevenueScheme.COUNTRY, countryCode);
        parameters.put(AdRevenueScheme.AD_UNIT, adUnitID);
        parameters.put(AdRevenueScheme.AD_TYPE, adType);
        parameters.put(AdRevenueScheme.PLACEMENT, placementID);
        AppsFlyerLib.getInstance().logAdRevenue(new AFAdRevenueData(adSourceName, mediationNetwork, currency, revenue), parameters);
    }

    /**
     * Reports that a full-screen ad was watched to its end.
     */
    public static void SendAdWatchedEvent(AdAdapter adapter)
    {
        Analytics.logEventWithTarget("af_ad_watched", 4, adapter.getType(), "af_adrev_ad_type", adapter.getNetwork(), "af_adrev_network_name");
    }
}
