/*
 * Shows AdMob interstitial ads taken from the SDK's InterstitialAdPreloader and reports their
 * lifecycle through the modal view callbacks of InterstitialAdAdapter. loadAd only checks whether
 * the preloader already holds an ad for the unit. Outside code forwards later preload outcomes
 * through adLoaded and adFailedToLoad, reaching the adapter via the static getAdapter.
 * showInterstitial polls one ad, attaches content and paid-event listeners, and shows it on the
 * application activity. When nothing can be shown, an empty show/hide sequence still ends the
 * request, and paid events send revenue to both AppsFlyer and Analytics.
 */
package com.welronix.ads.adapters;

import android.app.Activity;

import com.appsflyer.MediationNetwork;
import com.welronix.ads.AdPoint;
import com.welronix.ads.InterstitialAdAdapter;
import com.welronix.system.ConcreteApplication;
import com.welronix.system.analytics.Analytics;
import com.welronix.system.analytics.AppsFlyerAdAttribution;
import com.welronix.util.Log;
import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdValue;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.OnPaidEventListener;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdPreloader;

import java.util.Locale;

public class AdMobInterstitialAdapter extends InterstitialAdAdapter {
    /**
     * Overwritten by every constructor call, so getAdapter returns the most recently created
     * adapter, or null before any exists.
     */
    private static AdMobInterstitialAdapter instance;

    private final String adUnitID;

    /**
     * The ad polled for the current show; the callbacks clear it when the ad is dismissed or fails
     * to show.
     */
    private InterstitialAd adMobAd;
    private String lastAdNetwork; // For analytics

    public static AdMobInterstitialAdapter getAdapter() {
        return instance;
    }

    protected AdMobInterstitialAdapter(AdPoint adPoint) {
        super(adPoint, CreationRule.ONE_PER_UNIQUE_CONFIG);
        adUnitID = adPoint.getAdUnitID();
        instance = this;

        debugLog(String.format("Initializing admob interstitial adapter with ad unit ID %s ", adUnitID));
    }

    @Override
    protected void showInterstitial(final String adPointName) {
        // With no preloaded ad, the full will/did show and hide sequence runs without displaying
        // anything, so the base class still sees the show request finish.
        if (!InterstitialAdPreloader.isAdAvailable(adUnitID)) {
            debugLog("CS AdMob Rewarded: showInterstitial called when no interstitial ready!");

            willShowModalView();
            didShowModalView();
            willHideModalView();
            didHideModalView();

            return;
        }

        // The poll can still come back null after the availability check, and that case is handled
        // the same way as having no ad.
        adMobAd = InterstitialAdPreloader.pollAd(adUnitID);
        if (adMobAd == null) {
            debugLog("CS AdMob Interstitial: failed to poll ad!");

            willShowModalView();
            didShowModalView();
            willHideModalView();
            didHideModalView();

            return;
        }

        // Listeners are attached before show is called so that no callback from the display is
        // missed.
        setUpAdListeners(adPointName);

        // Records the mediation adapter class of the ad being shown, so that getNetwork reports
        // who actually served it.
        lastAdNetwork = adMobAd.getResponseInfo().getMediationAdapterClassName();

        debugLog(String.format("Displaying AdMob-mediated interstitial ad from adapter: %s", adMobAd.getResponseInfo().getMediationAdapterClassName()));

        // The show events themselves are sent by the FullScreenContentCallback once the SDK
        // confirms display, not here.
        adMobAd.show(getMainActivity());
    }

    @Override
    protected void loadAd() {
        debugLog("CS AdMob Interstitial: Load Ad");
        // Cleared so that getNetwork falls back to "AdMob" until the next ad is shown.
        lastAdNetwork = null;

        // Without an ad unit ID nothing can ever be preloaded, so failure is reported at once with
        // AD_ERROR_ADDITIONAL.
        if (adUnitID == null) {
            super.failedToLoadAd(null, true, AD_ERROR_ADDITIONAL, true);
            return;
        }
        // If nothing is preloaded yet, it returns without reporting success or failure; the
        // outcome has to arrive later through adLoaded or adFailedToLoad.
        if (!InterstitialAdPreloader.isAdAvailable(adUnitID)) {
            return;
        }
        debugLog("CS AdMob Interstitial: ad available");
        loadedAd();
    }

    public void adLoaded() {
        loadedAd();
    }

    public void adFailedToLoad() {
        debugLog("CS AdMob Interstitial: Failed to load ad");
        super.failedToLoadAd("Unable to poll ad", false, AD_ERROR_NETWORK, false);
    }

    @Override
    public String getType() {
        return "AdMobInterstitial";
    }

    @Override
    public String getNetwork() {
        // Network may be different each time because of mediation, so return the one of the
        // last shown ad, or AdMob if there is none (lastAdNetwork is reset on each load,
        // but we have to return something)
        if (lastAdNetwork != null) {
            return lastAdNetwork;
        }
        return "AdMob";
    }

    private Activity getMainActivity() {
        // The application object is used as the Activity the ad is presented on.
        return ConcreteApplication.getConcreteApplication();
    }

    private void debugLog(String msg) {
        Log.v(msg);
    }

    private void setUpAdListeners(String adPointName) {
        adMobAd.setFullScreenContentCallback(new FullScreenContentCallback() {
            @Override
            public void onAdClicked() {
                debugLog("CS AdMob Interstitial: Ad clicked");
                AdMobInterstitialAdapter.this.adClicked();
            }

            @Override
            public void onAdDismissedFullScreenContent() {
                debugLog("CS AdMob Interstitial: Ad Closed");

                willHideModalView();
                didHideModalView();
                // Cleared only after the hide events, so the callbacks see the ad for the whole
                // display.
                adMobAd = null;
            }

            @Override
            public void onAdFailedToShowFullScreenContent(AdError adError) {
                debugLog("CS AdMob Interstitial: Ad failed to show fullscreen content. Code: " + adError.getCode() + ". Message: " + adError.getMessage());
                // Nothing was shown, so the empty show/hide cycle lets the caller's show finish.
                adMobAd = null;
                willShowModalView();
                didShowModalView();
                willHideModalView();
                didHideModalView();
                // After the empty cycle finishes the show request, the failure is also reported as
                // a network error.
                AdMobInterstitialAdapter.this.failedToLoadAd("Admob-mediated interstitial ad failed to show: " + adError.getMessage(), false, AD_ERROR_NETWORK, true);
            }

            @Override
            public void onAdImpression() {
                debugLog("CS AdMob Interstitial: Ad impression");
            }

            @Override
            public void onAdShowedFullScreenContent() {
                // A cleared reference means the ad was already dismissed or failed, so a failure
                // with AD_ERROR_MISC is reported instead of show events.
                if (adMobAd != null) {
                    debugLog("CS AdMob Interstitial: Ad Opened");

                    willShowModalView();
                    didShowModalView();
                } else {
                    debugLog("CS AdMob Interstitial: Ad Opened, but no ad");
                    AdMobInterstitialAdapter.this.failedToLoadAd("Ad is null when onAdShowedFullScreenContent called", false, AD_ERROR_MISC, true);
                }
            }
        });

        // Captured in a final local so that a late paid event still reads this ad after adMobAd is
        // cleared or replaced.
        final InterstitialAd adInstance = adMobAd;
        adMobAd.setOnPaidEventListener(new OnPaidEventListener() {
            @Override
            public void onPaidEvent(AdValue adValue) {
                // Converts micros to currency units; for example, 1,500,000 micros becomes 1.5.
                float adRevenue = adValue.getValueMicros() / 1000000.f;
                String adCurrency = adValue.getCurrencyCode();

                adValue.getPrecisionType();
                String adUnitID = adInstance.getAdUnitId();
                String adSourceName = adInstance.getResponseInfo().getLoadedAdapterResponseInfo().getAdSourceName();

                String countryCode = Locale.getDefault().getCountry();
                // A locale with no country falls back to the fixed code "A2".
                if (countryCode.isEmpty()) { countryCode = "A2"; }

                // Sends the revenue to AppsFlyer with the ad type "interstitial", the unit, the
                // placement name and the source that filled the ad.
                AppsFlyerAdAttribution.SendAdRevenueEvent(MediationNetwork.GOOGLE_ADMOB, "interstitial", adUnitID, adPointName, adSourceName, countryCode, adRevenue, adCurrency);

                // Arguments are passed as value, key pairs
                Analytics.logEvent("Ad Revenue", "admob", "mediationNetwork", "interstitial", "adType", adUnitID, "adUnitID", adPointName, "placementID", adSourceName, "adSourceName", countryCode, "countryCode", adRevenue, "valueDollars", adCurrency, "currencyCode");
            }
        });
    }
}
