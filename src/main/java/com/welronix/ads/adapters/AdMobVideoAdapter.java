/*
 * Shows AdMob rewarded ads from the SDK's RewardedAdPreloader as interstitials, and reports a
 * completed incentivized action when the user earns the reward. Loading only checks preloader
 * availability, and adLoaded or adFailedToLoad carry later results from outside code found through
 * getAdapter. showInterstitial sends willShowModalView before showing. The SDK callbacks then
 * complete the cycle, stopping the Director while the ad is on screen and starting it again on
 * dismissal. Ad metadata from the last shown ad feeds the analytics extras, and paid events send
 * revenue to AppsFlyer and Analytics.
 */
package com.welronix.ads.adapters;

import android.app.Activity;
import android.os.Bundle;

import com.appsflyer.MediationNetwork;
import com.welronix.ads.AdPoint;
import com.welronix.ads.InterstitialAdAdapter;
import com.welronix.system.ConcreteApplication;
import com.welronix.system.analytics.Analytics;
import com.welronix.system.analytics.AppsFlyerAdAttribution;
import com.welronix.ui.Director;
import com.welronix.util.Log;
import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdValue;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.OnPaidEventListener;
import com.google.android.gms.ads.rewarded.RewardItem;
import com.google.android.gms.ads.rewarded.RewardedAd;
import com.google.android.gms.ads.rewarded.RewardedAdPreloader;

import java.util.Collections;
import java.util.Locale;
import java.util.Map;

public class AdMobVideoAdapter extends InterstitialAdAdapter {

    /**
     * Replaced by each new adapter; getAdapter returns the latest one, or null before any is
     * created.
     */
    private static AdMobVideoAdapter instance;

    private final String adUnitID;

    private RewardedAd adMobAd;
    /**
     * Metadata of the most recently shown ad, read by getExtraArgumentsForAnalytics; loading does
     * not reset it.
     */
    private Bundle lastBundle;
    private String lastAdNetwork; // For analytics

    public static AdMobVideoAdapter getAdapter() {
        return instance;
    }

    protected AdMobVideoAdapter(AdPoint adPoint) {
        super(adPoint, CreationRule.ONE_PER_UNIQUE_CONFIG);
        adUnitID = adPoint.getAdUnitID();
        instance = this;

        debugLog(String.format("Initializing admob video adapter with ad unit ID %s ", adUnitID));
    }

    @Override
    protected void showInterstitial(final String adPointName) {
        // With nothing preloaded, or with a null poll below, an empty show/hide sequence ends the
        // request without displaying anything.
        if (!RewardedAdPreloader.isAdAvailable(adUnitID)) {
            debugLog("CS AdMob Rewarded: showInterstitial called when no interstitial ready!");

            willShowModalView();
            didShowModalView();
            willHideModalView();
            didHideModalView();

            return;
        }

        adMobAd = RewardedAdPreloader.pollAd(adUnitID);
        if (adMobAd == null) {
            debugLog("CS AdMob Rewarded: failed to poll ad!");

            willShowModalView();
            didShowModalView();
            willHideModalView();
            didHideModalView();

            return;
        }

        // Listeners must be attached before show so that the opening and dismissal callbacks are
        // caught.
        setUpAdListeners(adPointName);

        lastAdNetwork = adMobAd.getResponseInfo().getMediationAdapterClassName();
        lastBundle = adMobAd.getAdMetadata();

        debugLog(String.format("Displaying AdMob-mediated rewarded ad from adapter: %s", adMobAd.getResponseInfo().getMediationAdapterClassName()));

        // Only the "will show" event is sent here; didShowModalView follows in
        // onAdShowedFullScreenContent, or in the failure callback.
        willShowModalView();

        // The reward callback is the only path to incentivizedActionCompleted, so closing the ad
        // early never grants the reward.
        adMobAd.show(getMainActivity(), (RewardItem rewardItem) -> {
            debugLog("User earned reward");
            incentivizedActionCompleted();
        });
    }

    @Override
    protected void loadAd() {
        debugLog("CS AdMob Rewarded: Load Ad");
        lastAdNetwork = null;

        if (adUnitID == null) {
            super.failedToLoadAd(null, true, AD_ERROR_ADDITIONAL, true);
            return;
        }
        // If nothing is ready, the result is left to adLoaded or adFailedToLoad.
        if (!RewardedAdPreloader.isAdAvailable(adUnitID)) {
            return;
        }
        debugLog("CS AdMob Rewarded: ad available");
        loadedAd();
    }

    public void adLoaded() {
        loadedAd();
    }

    public void adFailedToLoad() {
        debugLog("CS AdMob Rewarded: Failed to load ad");
        super.failedToLoadAd("Unable to poll ad", false, AD_ERROR_NETWORK, false);
    }

    @Override
    public Map<String, String> getExtraArgumentsForAnalytics(String eventName) {
        // Only "Ad Not Filled" events after at least one shown ad get the "npa" entry, and a
        // missing key in the metadata yields "0"; every other case returns null.
        if (lastBundle != null && eventName.equals("Ad Not Filled")) {
            return Collections.singletonMap("npa", lastBundle.getString("npa", "0"));
        }
        return null;
    }

    @Override
    public String getType() {
        return "AdMobVideo";
    }
    @Override
    public String getNetwork() {
        // Always "AdMob" here; the mediated source is reported separately by getMediatedNetwork.
        return "AdMob";
    }

    @Override
    public String getMediatedNetwork() {
        // Network may be different each time because of mediation, so return the one of the
        // last shown ad, or AdMob if there is none (lastAdNetwork is reset on each load,
        // but we have to return something)
        if (lastAdNetwork != null) {
            return lastAdNetwork;
        }
        return "AdMob";
    }

    private Activity getMainActivity() {
        return ConcreteApplication.getConcreteApplication();
    }

    private void debugLog(String msg) {
        Log.v(msg);
    }

    private void setUpAdListeners(String adPointName) {
        adMobAd.setFullScreenContentCallback(new FullScreenContentCallback() {
            @Override
            public void onAdClicked() {
                debugLog("CS AdMob Rewarded: Ad clicked");
                adClicked();
            }

            @Override
            public void onAdDismissedFullScreenContent() {
                debugLog("CS AdMob Rewarded: Ad Closed");

                // The ad is cleared before the hide events, and the Director stopped when the ad
                // opened is started again.
                adMobAd = null;
                willHideModalView();
                didHideModalView();
                Director.start();
            }

            @Override
            public void onAdFailedToShowFullScreenContent(AdError adError) {
                debugLog("CS AdMob Rewarded: Ad failed to show fullscreen content. Code: " + adError.getCode() + ". Message: " + adError.getMessage());
                adMobAd = null;
                // willShowModalView was already sent in showInterstitial, so the cycle is completed here.
                didShowModalView();
                willHideModalView();
                didHideModalView();
                // The failure is reported after the show cycle closes, as a network error.
                failedToLoadAd("Admob-mediated rewarded ad failed to show: " + adError.getMessage(), false, AD_ERROR_NETWORK, true);
            }

            @Override
            public void onAdImpression() {
                debugLog("CS AdMob Rewarded: Ad impression");
            }

            @Override
            public void onAdShowedFullScreenContent() {
                // Once the ad is confirmed on screen, the show event completes and the Director is
                // stopped until dismissal.
                if (adMobAd != null) {
                    debugLog("CS AdMob Rewarded: Ad Opened");

                    didShowModalView();
                    Director.stop();
                } else {
                    debugLog("CS AdMob Rewarded: Ad Opened, but no ad");
                    // If the reference was already cleared, this opening is reported as a failure
                    // rather than a show.
                    failedToLoadAd("Ad is null when onAdShowedFullScreenContent called", false, AD_ERROR_MISC, true);
                }
            }
        });

        // Held separately so revenue is still attributed to this ad after adMobAd has been
        // cleared.
        final RewardedAd adInstance = adMobAd;
        adMobAd.setOnPaidEventListener(new OnPaidEventListener() {

            @Override
            public void onPaidEvent(AdValue adValue) {
                // Micros to units: 250,000 micros gives 0.25.
                float adRevenue = adValue.getValueMicros() / 1000000.f;
                String adCurrency = adValue.getCurrencyCode();

                adValue.getPrecisionType();
                String adUnitID = adInstance.getAdUnitId();
                String adSourceName = adInstance.getResponseInfo().getLoadedAdapterResponseInfo().getAdSourceName();

                String countryCode = Locale.getDefault().getCountry();
                // An empty locale country is replaced with "A2" for both revenue reports.
                if (countryCode.isEmpty()) { countryCode = "A2"; }

                AppsFlyerAdAttribution.SendAdRevenueEvent(MediationNetwork.GOOGLE_ADMOB, "rewarded", adUnitID, adPointName, adSourceName, countryCode, adRevenue, adCurrency);

                // Arguments are passed as value, key pairs
                Analytics.logEvent("Ad Revenue", "admob", "mediationNetwork", "rewarded", "adType", adUnitID, "adUnitID", adPointName, "placementID", adSourceName, "adSourceName", countryCode, "countryCode", adRevenue, "valueDollars", adCurrency, "currencyCode");
            }
        });
    }
}
