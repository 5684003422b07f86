/*
 * Runs a banner ad slot: one container view holds the current ad's view, sized and aligned inside
 * its parent, and a refresh timer asks for a new ad at an interval. Two inputs decide whether the
 * banner shows: the container's window moves set visible, and interstitial show and hide
 * notifications set allowViewOnScreen. Both feed updateViewOnScreen, which fades the container,
 * asks for a fresh ad when it becomes shown, and resets the timer on the UI thread. adReady swaps
 * the loaded view into the container on the main thread, unloads the adapter it replaces, then
 * restarts the timer.
 */
package com.welronix.sauron.ads;

import android.os.Handler;

import com.welronix.sauron.Sauron;
import com.welronix.system.ConcreteApplication;
import com.welronix.ui.Director;
import com.welronix.ui.View;
import com.welronix.ui.Window;
import com.welronix.ui.view.NativeViewWrapper;
import com.welronix.util.AnchorAlignment;
import com.welronix.util.Dictionary;
import com.welronix.util.Log;
import com.welronix.util.Notification;
import com.welronix.util.NotificationCenter;
import com.welronix.util.Size;

import java.util.List;

public class BannerAdPoint extends AdPoint {
    /**
     * Used by adReady to place the container inside its parent, or inside the screen when it has
     * no parent.
     */
    AnchorAlignment adAlignment = AnchorAlignment.TOP_LEFT;
    View adContainer;
    Size maxBannerSize;
    float refreshInterval;
    /**
     * The requested state from setViewOnScreen; getViewOnScreen returns this, not the combined
     * state.
     */
    boolean visible;
    /**
     * Last applied value of visible && allowViewOnScreen; updateViewOnScreen acts only when this
     * changes.
     */
    boolean viewOnScreen;
    /**
     * Set true when a refresh is posted; cancelTimers checks it before removing the callback.
     */
    private boolean refreshScheduled;
    boolean allowViewOnScreen;

    public BannerAdPoint(String id) {
        // Uses 100000 for both maximum banner dimensions.
        this(id, 100000, 100000);
    }

    public BannerAdPoint(String id, int maxBannerWidth, int maxBannerHeight) {
        super(id);
        adType = AdPointType.Banner;
        allowViewOnScreen = true;

        adContainer = new View() {

            @Override
            public void willMoveToWindow(Window viewWindow) {
                // A null window means the container is leaving its window, so it is marked off
                // screen before the superclass handles the move.
                if (viewWindow == null) {
                    BannerAdPoint.this.setViewOnScreen(false);
                }
                super.willMoveToWindow(viewWindow);
            }

            @Override
            public void didMoveFromWindow(Window oldWindow) {
                // Marks the banner on screen only if the container is now in a window.
                if (getWindow() != null) {
                    BannerAdPoint.this.setViewOnScreen(true);
                }
                super.didMoveFromWindow(oldWindow);
            }
        };
        // Starts at zero size; adReady sizes it once an ad arrives.
        adContainer.setSize(0, 0);

        // The write and notify share the object's monitor with the wait in getMaxBannerSize;
        // notify wakes a single waiter.
        synchronized (this) {
            this.maxBannerSize = new Size(maxBannerWidth, maxBannerHeight);
            notify();
        }

        // When an interstitial shows, the banner is disallowed, and it is allowed again when the
        // interstitial hides; these names match the notifications that InterstitialAdPoint posts.
        NotificationCenter.getDefaultCenter().addObserver(this, "interstitialAdWillShowNotification", "CSInterstitialAdWillShow", null);
        NotificationCenter.getDefaultCenter().addObserver(this, "interstitialAdDidHideNotification", "CSInterstitialAdDidHide", null);
    }

    @Override
    void doInitWithConfigurationData(Dictionary parameters) {
        // Null configuration is treated as empty, so refreshInterval falls back to 60 seconds.
        if (parameters == null) {
            parameters = Dictionary.EMPTY_DICTIONARY;
        }

        Dictionary settings = parameters.getDictionary("settings", true);
        refreshInterval = settings.getFloat("refreshInterval", 60);

        // refreshInterval is set before the superclass initialization runs.
        super.doInitWithConfigurationData(parameters);
    }

    public AnchorAlignment getAdAlignment() {
        return adAlignment;
    }

    public void setAdAlignment(AnchorAlignment alignment) {
        adAlignment = alignment;
    }

    public Size getMaxBannerSize() {
        // The null check is repeated under the lock so a value set between the two checks is not
        // missed; an interrupt while waiting returns null.
        while (maxBannerSize == null) {
            synchronized(this) {
                if (maxBannerSize == null) {
                    try {
                        Sauron.logV("Waiting for banner size to be initialized");
                        wait();
                    } catch (InterruptedException e) {
                        return null;
                    }
                }
            }
        }

        return maxBannerSize;
    }

    public View getView() {
        return adContainer;
    }

    public void setViewOnScreen(boolean onScreen) {
        visible = onScreen;
        updateViewOnScreen();
    }

    public boolean getViewOnScreen() {
        return visible;
    }

    /**
     * Any pending refresh is removed first, so at most one is queued; when the banner is hidden or
     * the interval is zero or less, nothing is reposted, which stops refreshing.
     */
    void rescheduleRefreshTimer() {
        if (refreshScheduled && timerScheduler != null) {
            timerScheduler.removeCallbacks(refreshRunnable);
        }

        if (refreshInterval > 0 && viewOnScreen && allowViewOnScreen) {
            Sauron.logV("CSAdPoint: (%s) Scheduling autorefresh in " + refreshInterval + " seconds", adPointName);
            refreshScheduled = true;

            // The Handler is created on the calling thread; each caller in this class reaches here
            // through runOnUiThread, so it binds to the UI thread.
            if (timerScheduler == null) {
                timerScheduler = new Handler();
            }
            // Seconds are turned into milliseconds, e.g. an interval of 30 posts the refresh 30000
            // ms ahead.
            timerScheduler.postDelayed(refreshRunnable, (long)(refreshInterval * 1000));
        }
    }

    /**
     * Example: visible is true and an interstitial shows, so allowViewOnScreen is false and the
     * new value is false; the container goes transparent and stops taking touches, and the
     * reschedule removes the pending refresh without posting another.
     */
    void updateViewOnScreen() {
        boolean newViewOnScreen = visible && allowViewOnScreen;

        if (this.viewOnScreen != newViewOnScreen) {
            viewOnScreen = newViewOnScreen;

            // Make the ad visible by making it opaque or transparent
            adContainer.setOpacity(viewOnScreen ? 1.0f : 0.0f);
            adContainer.setInteractionEnabled(viewOnScreen);

            // A fresh ad is asked for only when the banner becomes shown and an adapter is already
            // current.
            if (viewOnScreen && currentAdAdapter != null) {
                requestFreshAd();
            }
            ConcreteApplication.getConcreteApplication().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    rescheduleRefreshTimer();
                }
            });
        }
    }

    void setViewAllowedOnScreen(boolean viewAllowedOnScreen) {
        allowViewOnScreen = viewAllowedOnScreen;
        // The flag changes at once, but the visibility update runs on the main thread.
        Director.runOnMainThread("setViewAllowedOnScreen", this::updateViewOnScreen);
    }

    void interstitialAdWillShowNotification(Notification notif) {
        setViewAllowedOnScreen(false);
    }

    void interstitialAdDidHideNotification(Notification notif) {
        setViewAllowedOnScreen(true);
    }

    void refreshTimerFired() {
        Sauron.logV("CSAdPoint: (%s) Refresh timer fired", adPointName);
        requestFreshAd();
    }

    public float getRefreshInterval() {
        return refreshInterval;
    }

    public void setRefreshInterval(float refreshInterval) {
        // Rescheduling at once makes the new interval count from this call.
        this.refreshInterval = refreshInterval;
        ConcreteApplication.getConcreteApplication().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                rescheduleRefreshTimer();
            }
        });
    }

    @Override
    void cancelTimers(Notification notification) {
        if (refreshScheduled) {
            Sauron.logV("CSAdPoint: (%s) Canceling refresh timer.", adPointName);
            refreshScheduled = false;
            // timerScheduler is non-null here, because refreshScheduled is only set after the
            // Handler exists.
            timerScheduler.removeCallbacks(refreshRunnable);
        }
        super.cancelTimers(notification);
    }

    @Override
    void restartTimers(Notification notification) {
        rescheduleRefreshTimer();
        super.restartTimers(notification);
    }

    /**
     * A single Runnable instance, so removeCallbacks matches every earlier post.
     */
    private Runnable refreshRunnable = new Runnable() {
        @Override
        public void run() {
            refreshTimerFired();
        }
    };

    @Override
    void adReady(final AdAdapter genericAdapter)
    {
        final BannerAdAdapter adapter = (BannerAdAdapter)genericAdapter;
        Sauron.logV("CSAdPoint: (%s) Adapter reports banner ad ready: " + adapter, adPointName);

        // Callbacks from any adapter other than the one loading are ignored, such as a current ad
        // that refreshed itself.
        if (adapter != loadingAdAdapter) {
            Sauron.logV("CSAdPoint: (%s) Current ad refreshed itself while trying to load a different ad. Refreshed ad = " + adapter,
                    adPointName);
            return;
        }

        final android.view.View nativeView = adapter.getView();
        // The concrete view is used only when the adapter gives no native view.
        final com.welronix.ui.View concreteView = nativeView == null ? adapter.getConcreteView() : null;
        if (nativeView == null && concreteView == null) {
            // The adapter provided no view, so move on to the next ad.
            Log.tagW("BannerAdPoint", "Adapter (%s) reported that an ad was loaded, but didn't actually provide an ad. Moving on to next adapter...", adapter);
            ConcreteApplication.getConcreteApplication().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    rolloverAds();
                }
            });
            return;
        }

        int adWidth = 0;
        int adHeight = 0;

        if (nativeView != null) {
            try {
                // A measuring failure is only logged; the sizes below still read whatever was
                // measured.
                nativeView.measure((int) Director.screenSize.width, (int) Director.screenSize.height);
            } catch (Exception e) {
                Sauron.logV("Exception while trying to measure native ui view. Exception is:\n" + e);
            }

            // Some ad types don't report a measured size, so fall back to other size sources.
            if (nativeView.getMeasuredWidth() == 0 && (adapter.getType().equals("InMobiBanner") || adapter.getType().equals("AppFloodBanner"))) {
                adWidth = adapter.getDesiredAdWidth();
                adHeight = adapter.getDesiredAdHeight();
            } else if (nativeView.getMeasuredWidth() == 0 && (adapter.getType().equals("Tapjoy") || adapter.getType().equals("Amazon"))) {
                adWidth = nativeView.getLayoutParams().width;
                adHeight = nativeView.getLayoutParams().height;
            } else {
                adWidth = nativeView.getMeasuredWidth();
                adHeight = nativeView.getMeasuredHeight();
            }
        }

        final int finalAdWidth = adWidth;
        final int finalAdHeight = adHeight;

        Director.runOnMainThread("adReady", () -> {
            boolean foundNativeView = false;
            List<View> views = adContainer.getSubviews();

            // The first subview stays when it is the same concrete view or wraps the same native
            // view; otherwise it is removed.
            if (views.size() > 0) {
                View currentAd = views.get(0);
                if (currentAd != concreteView &&
                        (!(currentAd instanceof NativeViewWrapper) || ((NativeViewWrapper) currentAd).getNativeView() != nativeView)) {
                    // Remove the ad from our view hierarchy if it's not the one we want.
                    currentAd.removeFromParent();
                } else {
                    foundNativeView = true;
                }
            }

            // For a new ad, a concrete view sizes the container to fit, while a native view
            // applies the measured size; the container is then aligned.
            if (!foundNativeView) {
                if (concreteView != null) {
                    adContainer.addSubview(concreteView);
                    adContainer.sizeToFit();
                    foundNativeView = true;
                } else {
                    adContainer.setSize(finalAdWidth, finalAdHeight);
                }

                View parentView = adContainer.getSuperview();
                Size parentSize = parentView != null ? parentView.getSize() : Director.screenSize;

                adContainer.setPosition(AnchorAlignment.align(adAlignment, adContainer.getSize(), parentSize));
            }

            // The adapter being replaced is unloaded before super.adReady runs.
            if (adapter != currentAdAdapter && currentAdAdapter != null) {
                BannerAdAdapter bannerAdapter = (BannerAdAdapter) currentAdAdapter;
                bannerAdapter.doUnloadAd();
            }

            super.adReady(adapter);

            // The native view is wrapped and added after super.adReady, at the container's size.
            if (!foundNativeView && nativeView != null) {
                NativeViewWrapper eventView = new NativeViewWrapper(nativeView);
                eventView.setSize(this.adContainer.getWidth(), adContainer.getHeight());

                adContainer.addSubview(eventView);
            }

            logEvent("Ad Displayed", adapter.getType(), adapter.getNetwork());
        });

        // The timer restarts after each new ad, so the next refresh counts from this load.
        ConcreteApplication.getConcreteApplication().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                rescheduleRefreshTimer();
            }
        });
    }
}
