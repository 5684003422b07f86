/*
 * Keeps one shared native ad loaded from the Google Mobile Ads SDK and hands it to every
 * registered view. getSharedManager creates the singleton lazily, and its constructor starts a
 * load. loadNewAd moves to the UI thread, then skips the request if a fresh ad exists or a load is
 * pending. The SDK answers through onUnifiedNativeAdLoaded or the listener's onAdFailedToLoad,
 * which update currentAd, failedLoad and errorCode and notify all views. A view added later gets
 * the current ad or the last error at once, and each addition triggers another load attempt.
 */
package com.welronix.pbachallenge.util;

import com.welronix.pbachallenge.MainApplication;
import com.welronix.system.analytics.Analytics;
import com.welronix.ui.Director;
import com.welronix.util.Log;
import com.welronix.util.ReflectionUtils;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdLoader;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.formats.NativeAdOptions;
import com.google.android.gms.ads.formats.UnifiedNativeAd;

import java.util.ArrayList;
import java.util.List;

public class PBANativeAdsManager implements UnifiedNativeAd.OnUnifiedNativeAdLoadedListener
{
    private static final String NATIVE_AD_VIEW_PLACEMENT_ID = "ca-app-pub-0000000000000000/0000000000";
    private static PBANativeAdsManager instance;

    /**
     * Shared by all views; destroyed and replaced each time a new ad is accepted.
     */
    private UnifiedNativeAd currentAd = null;
    /**
     * Lets a view added after a failure still learn of the error; cleared by the next accepted ad
     * or by the first view that receives it.
     */
    private boolean failedLoad;
    private int errorCode;
    /**
     * Time of the last accepted ad, and zeroed on click so the next load is not held back by the
     * freshness window.
     */
    private long lastLoadTime;

    private List<PBANativeAdView> adViews = new ArrayList<PBANativeAdView>();
    /**
     * Prevents a second request while one is in flight.
     */
    private boolean isLoading;

    /**
     * Field initialisers run before the constructor body, so the loader exists when the
     * constructor calls loadNewAd; the application context must be available by then.
     */
    private AdLoader adLoader = new AdLoader.Builder(MainApplication.getDefaultContext(), NATIVE_AD_VIEW_PLACEMENT_ID)
            .forUnifiedNativeAd(this).withAdListener(new AdListener()
            {
                @Override
                public void onAdFailedToLoad(int i)
                {
                    Log.tagD("Native Ads", "Failed to load native ads. %s", i);
                    failedLoad = true;
                    isLoading = false;
                    errorCode = i;
                    for (PBANativeAdView view : adViews)
                    {
                        view.onError(i);
                    }
                }

                @Override
                public void onAdClicked()
                {
                    Analytics.logEvent("Native Ad Clicked", "Admob Native", "adTypeName",
                            currentAd.getMediationAdapterClassName(), "adNetwork", "Inbox Native", "adDisplayType"
                    );

                    // Zeroing the timestamp lets the next load request go through at once.
                    lastLoadTime = 0;
                }

                @Override
                public void onAdClosed()
                {
                }

                @Override
                public void onAdLeftApplication()
                {
                }
            }).withNativeAdOptions(
                    new NativeAdOptions.Builder().setImageOrientation(2).build())
            .build();

    private PBANativeAdsManager()
    {
        loadNewAd();
    }

    public static PBANativeAdsManager getSharedManager()
    {
        if (instance == null)
        {
            instance = new PBANativeAdsManager();
        }

        return instance;
    }

    private void loadNewAd()
    {
        // Ad loading is dispatched from the main thread to the UI thread
        if (Director.isMainThread())
        {
            // Re-enters loadNewAd on the UI thread and returns, so the checks and request below
            // are not run on the main thread.
            Director.runOnUiThread(new ReflectionUtils.MethodRunner(this, "loadNewAd"), false);
            return;
        }

        // Example: with lastLoadTime 10000 and the time now 12000, 12000 < 13000, so no request is
        // made; from 13000 on it proceeds.
        if (currentAd != null && TimeUtils.currentTime() < lastLoadTime + 3000)
            return;

        if (isLoading)
            return;

        Log.tagD("Native Ads", "Loading new native ad");
        isLoading = true;

        adLoader.loadAd(new AdRequest.Builder().build());
    }

    @Override
    public void onUnifiedNativeAdLoaded(UnifiedNativeAd nativeAd)
    {
        Log.tagD("Native Ads", "New native ad loaded from %s: %s", nativeAd.getMediationAdapterClassName(),
                nativeAd.getHeadline());
        onAdsLoaded(nativeAd);
    }

    private void onAdsLoaded(UnifiedNativeAd newAd)
    {
        isLoading = false;

        // A result that arrives while the current ad is still fresh is dropped without being
        // destroyed; isLoading was cleared first so later loads are not blocked.
        if (currentAd != null && TimeUtils.currentTime() < lastLoadTime + 3000)
            return;

        lastLoadTime = TimeUtils.currentTime();
        failedLoad = false;

        // The old ad is destroyed before it is replaced, so views must switch to the ad delivered
        // below.
        if (currentAd != null)
        {
            currentAd.destroy();
        }

        currentAd = newAd;
        if (adViews.size() > 0)
        {
            for (PBANativeAdView view : adViews)
            {
                view.onAdLoaded(currentAd);
            }
        }
    }

    public void addNativeAdView(PBANativeAdView view)
    {
        adViews.add(view);

        if (currentAd != null)
        {
            view.onAdLoaded(currentAd);
        }
        else if (failedLoad)
        {
            // The stored error reaches only one late view, since failedLoad is cleared right
            // after.
            view.onError(errorCode);
            failedLoad = false;
        }

        // Each new view triggers a load attempt, subject to the freshness and in-flight checks.
        loadNewAd();
    }

    public void removeNativeAdView(PBANativeAdView view)
    {
        adViews.remove(view);
    }

    /**
     * Callback contract for views showing the shared ad; onAdLoaded may arrive repeatedly as ads
     * are replaced.
     */
    public interface PBANativeAdView
    {
        public void onAdLoaded(UnifiedNativeAd nativeAd);

        public void onError(int errorCode);
    }
}
