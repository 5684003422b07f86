/*
 * Runs the app's own banner ads through the BannerAdAdapter lifecycle by driving an AdView and
 * acting as its delegate. A static, synchronized map holds custom properties per ad point name,
 * with the null key holding properties shared by all points. Each load builds a fresh AdView from
 * those properties and the point's maximum banner size, and the delegate callbacks turn the view's
 * results into loaded, failed and clicked events. Clicked promotion names and the current ad's
 * name are added to analytics events.
 */
package com.welronix.ads.adapters;

import com.welronix.ads.AdPoint;
import com.welronix.ads.BannerAdAdapter;
import com.welronix.ads.BannerAdPoint;
import com.welronix.ads.concreteads.AdView;
import com.welronix.ui.Director;
import com.welronix.ui.View;
import com.welronix.util.Assert;
import com.welronix.util.Log;
import com.welronix.util.Size;

import java.util.HashMap;
import java.util.Map;

public class ConcreteAdAdapter extends BannerAdAdapter implements AdView.Delegate {
    /**
     * Keyed by ad point name; the null key stores general properties that are merged under every
     * point's own entries.
     */
    private static HashMap<String, Map<String,String>> customProperties = new HashMap<String, Map<String, String>>();

    public static void setCustomPropertiesForAdPoint(Map<String, String> properties, String appPoint) {
        synchronized (customProperties) {
            // A null or empty map removes the entry instead of storing it, so clearing a point
            // goes back to the general properties alone.
            if (properties == null || properties.size() == 0)
                customProperties.remove(appPoint);
            else
                customProperties.put(appPoint, properties);
        }
    }

    /**
     * Specific entries override general ones. For example, general {a=1, b=2} with specific {b=3}
     * gives {a=1, b=3}, in a new map so neither stored map changes.
     */
    static Map<String, String> getCustomPropertiesForAdPoint(String appPoint) {
        synchronized (customProperties) {
            Map<String,String> specific = customProperties.get(appPoint);
            Map<String, String> general = customProperties.get(null);
            if (general == null)
                return specific;
            if (specific == null)
                return general;
            Assert.isTrue(specific != null && general != null, "specific or general are null: %s, %s", specific, general);
            Map<String, String> result = new HashMap<String, String>();
            result.putAll(general);
            result.putAll(specific);
            return result;
        }
    }

    private String adPointName;
    private AdView adView;
    /**
     * Stays null when the ad point is not a BannerAdPoint, in which case only a warning is logged.
     */
    private Size adSize;

    private String lastActionName; // For analytics

    /**
     * Create an adapter for the given ad point.
     * @param adPoint
     */
    public ConcreteAdAdapter(AdPoint adPoint) {
        super(adPoint);
        adPointName = adPoint.getAdPointName();
        if (adPointName == null) {
            adPointName = adPoint.getAdPointName();
        }

        if (adPoint instanceof BannerAdPoint) {
            adSize = ((BannerAdPoint) adPoint).getMaxBannerSize();
        } else {
            Log.w("ConcreteAdAdapter created for non-banner ad point: %s", adPoint);
        }
    }

    /**
     * Creates a new ad view for this ad point and requests an ad into it.
     */
    @Override
    protected void loadAd() {
        // The old view's delegate is detached first so that its late callbacks cannot report into
        // this adapter after it is replaced.
        if (adView != null) {
            adView.setDelegate(null);
        }
        adView = new AdView(adPointName);
        adView.setDelegate(this);
        // Properties are read on every load, so changes made through setCustomPropertiesForAdPoint
        // apply from the next load.
        adView.setProperties(getCustomPropertiesForAdPoint(adPointName));
        adView.setAdContentSize(adSize);
        adView.setSize(adSize);
        adView.requestAd();
    }

    /**
     * Detaches and drops the current ad view, if there is one.
     */
    @Override
    protected void unloadAd() {
        if (adView != null) {
            adView.setDelegate(null);
            adView = null;
        }
    }

    @Override
    public String getType() {
        return "ConcreteAd";
    }

    @Override
    protected void loadFreshBannerAd() {
        Log.v("CS ConcreteAd: refreshing ad");
        if (adView != null) {
            AdView refreshedView = adView;
            refreshedView.requestAd();
            // recordAdKey runs half a second later on a background thread, after the refresh
            // request, on the view that was refreshed (an unload may have dropped it meanwhile).
            Director.runOnBackgroundThread(() -> refreshedView.recordAdKey(), 0.5f);
        } else {
            Assert.fail("ConcreteAdAdapter adView is null");
        }
    }

    /**
     * Builds a fresh view configured like loadAd, but asks it to load all ads instead of
     * requesting a single one.
     */
    @Override
    public void loadAllAds() {
        adView = new AdView(adPointName);
        adView.setDelegate(this);
        adView.setProperties(getCustomPropertiesForAdPoint(adPointName));
        adView.setAdContentSize(adSize);
        adView.setSize(adSize);
        adView.loadAllAds();
    }

    @Override
    public void didReceiveAd(AdView adView) {
        Log.v("ConcreteAd: didReceiveAd");
        loadedAd();

    }

    @Override
    public void didNotReceiveAd(AdView adView) {
        Log.v("ConcreteAd: didNotReceiveAd");
        // Uses the view that reported the failure: if it was never added to a superview it is
        // dropped before the failure is reported.
        if (adView.getSuperview() == null) {
            unloadAd();
        }
        failedToLoadAd(null, false, AD_ERROR_NETWORK, true);
    }

    @Override
    protected View getConcreteView() {
        return adView;
    }

    /**
     * Counts the click and always lets the view open the ad.
     */
    public boolean shouldOpenAd(AdView adView) {
        Log.v("ConcreteAd: shouldOpenAd");
        adClicked();

        return true;
    }

    @Override
    public void didFinishShowingInterstitial(AdView adView) {
    }

    @Override
    public boolean getLogEvents() {
        return false;
    }

    @Override
    public void adClicked(AdView adView, String promotionName) {
        // Stores the promotion name so that a later "Ad Clicked" event can report it as
        // actionName.
        this.lastActionName = promotionName;
        adClicked();
    }

    @Override
    public Map<String, String> getExtraArgumentsForAnalytics(String eventName) {
        // With no current view, no extra arguments are returned; otherwise the ad's name is always
        // included.
        if (adView != null) {
            Map<String, String> args = new HashMap<String, String>();
            args.put("adContentName", adView.getAdName());

            if ("Ad Clicked".equals(eventName)) {
                args.put("actionName", lastActionName);
            }

            return args;
        }

        return null;
    }

    @Override
    public String getNetwork() {
        return "Concrete";
    }
}
