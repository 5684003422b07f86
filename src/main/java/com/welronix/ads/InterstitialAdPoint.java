/*
 * Drives a full-screen interstitial slot: it requests ads when none is ready, shows the current
 * adapter's ad, and rebroadcasts the adapter's show and hide events under the interstitial
 * notification names that banner slots listen for. A flag tracks whether an ad is on screen; it
 * blocks new requests and filters clicks until the hide event clears it and triggers the next
 * request. An adapter that failed to load but asks to override is set aside and, once it reports
 * itself available, shown in place of the regular adapter.
 */
package com.welronix.ads;

import com.welronix.system.analytics.AppsFlyerAdAttribution;
import com.welronix.util.Log;
import com.welronix.util.Notification;
import com.welronix.util.NotificationCenter;

import java.util.List;

public class InterstitialAdPoint extends AdPoint {
    public static final String AD_DID_SHOW_NOTIFICATION = "CSInterstitialAdDidShow";
    public static final String AD_WILL_SHOW_NOTIFICATION = "CSInterstitialAdWillShow";
    public static final String AD_DID_HIDE_NOTIFICATION = "CSInterstitialAdDidHide";
    public static final String AD_WILL_HIDE_NOTIFICATION = "CSInterstitialAdWillHide";

    private static final List<String> videoTypes = List.of("AdMobInterstitial");

    private static boolean isVideoInterstitial(String adapterType) {
        return videoTypes.contains(adapterType);
    }

    /**
     * isShowingInterstitial is true from a successful show call until the hide event.
     */
    private boolean isShowingInterstitial, otherTypeFailed;
    /**
     * The first failed adapter that asked to override; cleared whenever an ad is shown.
     */
    private InterstitialAdAdapter overrideAdapter;

    public InterstitialAdPoint(final String pointName, final String pointId, final boolean doesVideoInterstitialLoad, String adUnitId) {
        super(pointName, pointId);
        this.adType = doesVideoInterstitialLoad ? AdPointType.VideoInterstitial : AdPointType.StaticInterstitial;
        this.adUnitID = adUnitId;
    }

    private boolean isOverrideAdAvailable(boolean isWillShow) {
        return overrideAdapter != null && overrideAdapter.isAvailableForOverride(isWillShow);
    }

    public void requestInterstitialAd() {
        // Skips the request while an ad is on screen or one is already ready, so a ready ad is not
        // replaced.
        if(!isShowingInterstitial && !isInterstitialAdReady()) requestFreshAd();
    }

    public boolean isInterstitialAdReady() {
        if(isOverrideAdAvailable(false)) {
            return true;
        }
        return currentAdAdapter != null && currentAdAdapter.getAdReady();
    }

    /**
     * Returns false and logs a miss when nothing is ready. Otherwise an available override adapter
     * is first routed through adReady with loadingAdAdapter set to it, as if it had just loaded,
     * and then the current adapter shows its ad.
     */
    public boolean showInterstitialAd(final Runnable runWhenDone) {
        if (isInterstitialAdReady()) {
            isShowingInterstitial = true;
            if(isOverrideAdAvailable(true)) {
                loadingAdAdapter = overrideAdapter;
                adReady(overrideAdapter);
            }
            overrideAdapter = null;
            logEvent("Ad Displayed", currentAdAdapter.getType(), currentAdAdapter.getMediatedNetwork());
            Log.v("Displaying interstitial ad of type " + currentAdAdapter.getType());
            // Captured locally so the completion callback reports the adapter that was shown even
            // if the field later changes; the attribution event is sent before the caller's
            // callback.
            final InterstitialAdAdapter currentAdAdapter = (InterstitialAdAdapter) this.currentAdAdapter;
            currentAdAdapter.doShowInterstitial(adPointName, () -> {
                AppsFlyerAdAttribution.SendAdWatchedEvent(currentAdAdapter);
                if (runWhenDone != null) {
                    runWhenDone.run();
                }
            });
            return true;
        } else {
            logEvent("Ad Not Displayed", (currentAdAdapter == null) ? "(none)" : currentAdAdapter.getType(), (currentAdAdapter != null) ? currentAdAdapter.getNetwork() : "(none)");
            return false;
        }
    }

    @Override
    void adapterWillShowModalView(Notification notification) {
        NotificationCenter.getDefaultCenter().postNotification(InterstitialAdPoint.AD_WILL_SHOW_NOTIFICATION, this);
        super.adapterWillShowModalView(notification);
    }

    @Override
    void adapterDidShowModalView(Notification notification) {
        NotificationCenter.getDefaultCenter().postNotification(InterstitialAdPoint.AD_DID_SHOW_NOTIFICATION, this);
        super.adapterDidShowModalView(notification);
    }

    @Override
    void adapterWillHideModalView(Notification notification) {
        NotificationCenter.getDefaultCenter().postNotification(InterstitialAdPoint.AD_WILL_HIDE_NOTIFICATION, this);
        super.adapterWillHideModalView(notification);
    }

    @Override
    void adapterDidHideModalView(Notification notification) {
        NotificationCenter.getDefaultCenter().postNotification(InterstitialAdPoint.AD_DID_HIDE_NOTIFICATION, this);
        super.adapterDidHideModalView(notification);
        // Cleared after posting and the base handling but before the request, because
        // requestInterstitialAd does nothing while the flag is set.
        isShowingInterstitial = false;
        requestInterstitialAd();
    }

    @Override
    void adapterAdClicked(Notification notification) {
        // Clicks reported while no interstitial is showing are dropped.
        if (isShowingInterstitial) {
            super.adapterAdClicked(notification);
        }
    }

    @Override
    void adapterFailedToLoadAd(Notification notification) {
        super.adapterFailedToLoadAd(notification);
        Object value = notification.getObject();
        // Only the first failed adapter that asks to override is kept, and it stays until a show
        // clears it.
        if(overrideAdapter == null && value instanceof InterstitialAdAdapter) {
            InterstitialAdAdapter adapter = (InterstitialAdAdapter) value;
            if(adapter.shouldOverrideCurrentAdIfAvailable()) {
                overrideAdapter = adapter;
            }
        }
    }
}
