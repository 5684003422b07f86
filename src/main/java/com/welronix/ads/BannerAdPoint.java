/*
 * Manages a banner ad slot: a container view that holds whichever banner the current adapter
 * delivers, sized and placed by an anchor alignment, plus an automatic refresh timer. Whether the
 * banner is effectively on screen combines two flags: one set when the container enters or leaves
 * a window, and one cleared while an interstitial is showing. updateViewOnScreen merges them,
 * fades and disables the container, and reschedules the timer. The timer runs on an Android
 * Handler and calls requestFreshAd every refreshInterval seconds while the banner is on screen.
 * adReady takes the loaded adapter's native or UI-layer view, swaps it into the container on the
 * main thread and restarts the refresh countdown.
 */
package com.welronix.ads;

import android.os.Handler;

import com.welronix.system.ConcreteApplication;
import com.welronix.ui.Director;
import com.welronix.ui.View;
import com.welronix.ui.Window;
import com.welronix.ui.view.NativeViewWrapper;
import com.welronix.util.AnchorAlignment;
import com.welronix.util.Log;
import com.welronix.util.Notification;
import com.welronix.util.NotificationCenter;
import com.welronix.util.Size;

import java.util.List;

public class BannerAdPoint extends AdPoint
{
    /**
     * Holds at most one ad view as its first subview, starts at zero size, and reports its own
     * window moves into setViewOnScreen.
     */
    View adContainer;
    AnchorAlignment adAlignment = AnchorAlignment.TOP_LEFT;
    /**
     * visible is the requested state, allowViewOnScreen is cleared while an interstitial shows,
     * and viewOnScreen caches their combination as last applied by updateViewOnScreen.
     */
    boolean visible, viewOnScreen, allowViewOnScreen;
    /**
     * Seconds between automatic refreshes; zero or less disables the timer.
     */
    float refreshInterval;
    /**
     * Set whenever a refresh is posted and cleared only by cancelTimers, so it can stay true after
     * the post has run.
     */
    private boolean refreshScheduled;

    /**
     * Builds the container, publishes the size limit under this object's monitor so a thread
     * blocked in getMaxBannerSize wakes, and subscribes to interstitial show and hide
     * notifications so the banner steps aside while one is up.
     */
    public BannerAdPoint(String name, String adUnitID, int width, int height)
    {
        super(name, adUnitID);
        adType = AdPointType.Banner;
        allowViewOnScreen = true;
        adContainer = new View() {
            @Override
            public void willMoveToWindow(Window newWindow)
            {
                // Leaving every window hides the banner before the base class handles the move.
                if(newWindow == null) {
                    setViewOnScreen(false);
                }
                super.willMoveToWindow(newWindow);
            }

            @Override
            public void didMoveFromWindow(Window oldWindow)
            {
                // Counts as on screen only if the view ended up in a window after the move.
                if(getWindow() != null) {
                    setViewOnScreen(true);
                }
                super.didMoveFromWindow(oldWindow);
            }
        };
        adContainer.setSize(0, 0);
        synchronized (this) {
            maxBannerSize = new Size(width, height);
            notify();
        }
        NotificationCenter.getDefaultCenter().addObserver(this, "interstitialAdWillShowNotification", "CSInterstitialAdWillShow", null);
        NotificationCenter.getDefaultCenter().addObserver(this, "interstitialAdDidHideNotification", "CSInterstitialAdDidHide", null);
    }

    @Override
    void doInitWithType(String typeName)
    {
        // The 60-second default is set before the base initialisation runs.
        refreshInterval = 60;
        super.doInitWithType(typeName);
    }

    public AnchorAlignment getAdAlignment()
    {
        return adAlignment;
    }

    public void setAdAlignment(AnchorAlignment alignment)
    {
        adAlignment = alignment;
    }

    Size maxBannerSize;

    /**
     * Returns the limit at once if it is set. Otherwise it waits on this object's monitor until
     * the constructor's notify, rechecking in a loop so a wakeup before the value exists just
     * waits again. Returns null if the waiting thread is interrupted.
     */
    public Size getMaxBannerSize()
    {
        while (true) {
            Size size = maxBannerSize;
            if(size != null) return size;
            synchronized (this) {
                if(maxBannerSize == null) {
                    try {
                        Log.v("Waiting for banner size to be initialized");
                        wait();
                    } catch(InterruptedException e) {
                        return null;
                    }
                }
            }
        }
    }

    public View getView()
    {
        return adContainer;
    }

    /**
     * Stores only the requested visibility; the effective state also depends on allowViewOnScreen.
     */
    public void setViewOnScreen(boolean visible)
    {
        this.visible = visible;
        updateViewOnScreen();
    }

    /**
     * Returns the requested state, not the effective one held in viewOnScreen.
     */
    public boolean getViewOnScreen()
    {
        return visible;
    }

    /**
     * Drops any pending refresh first, so repeated calls never stack posts. A new one is posted
     * only while the banner is effectively on screen and the interval is positive; an interval of
     * 60 gives a 60000 ms delay. The Handler is created lazily and binds to the looper of the
     * thread that first schedules.
     */
    void rescheduleRefreshTimer()
    {
        if(refreshScheduled && timerScheduler!=null) timerScheduler.removeCallbacks(refreshRunnable);
        if (refreshInterval > 0 && viewOnScreen && allowViewOnScreen) {
            Log.v("CSAdPoint: (%s) Scheduling autorefresh in "+refreshInterval+" seconds", adPointName);
            refreshScheduled = true;
            if(timerScheduler == null) timerScheduler = new Handler();
            timerScheduler.postDelayed(refreshRunnable, (long)(refreshInterval*1000));
        }
    }

    void updateViewOnScreen()
    {
        // Acts only when the combined state changes, so repeated calls with the same flags do
        // nothing.
        boolean shouldBeOnScreen = visible && allowViewOnScreen;
        if (viewOnScreen != shouldBeOnScreen) {
            viewOnScreen = shouldBeOnScreen;
            adContainer.setOpacity(shouldBeOnScreen ? 1 : 0);
            adContainer.setInteractionEnabled(shouldBeOnScreen);
            // Coming back on screen with an adapter already set fetches a new ad rather than
            // showing the old one.
            if (viewOnScreen && currentAdAdapter != null) {
                requestFreshAd();
            }
            // Rescheduling starts the timer when the banner is shown and, through its removal of
            // the pending post, stops it when hidden.
            ConcreteApplication.getConcreteApplication().runOnUiThread(new Runnable()
            {
                public void run()
                {
                    rescheduleRefreshTimer();
                }
            });
        }
    }

    void setViewAllowedOnScreen(boolean allowed)
    {
        // The flag changes at once, but the visible effect is applied on the main thread.
        allowViewOnScreen = allowed;
        Director.runOnMainThread("setViewAllowedOnScreen", this::updateViewOnScreen);
    }

    void interstitialAdWillShowNotification(Notification notification)
    {
        setViewAllowedOnScreen(false);
    }

    void interstitialAdDidHideNotification(Notification notification)
    {
        setViewAllowedOnScreen(true);
    }

    /**
     * Kept as one instance so removeCallbacks matches what postDelayed queued.
     */
    private Runnable refreshRunnable = new Runnable()
    {
        public void run() { refreshTimerFired(); }
    };

    void refreshTimerFired()
    {
        Log.v("CSAdPoint: (%s) Refresh timer fired", adPointName);
        requestFreshAd();
    }

    public float getRefreshInterval()
    {
        return refreshInterval;
    }

    public void setRefreshInterval(float interval)
    {
        refreshInterval = interval;
        ConcreteApplication.getConcreteApplication().runOnUiThread(new Runnable()
        {
            public void run()
            {
                rescheduleRefreshTimer();
            }
        });
    }

    @Override
    void cancelTimers(Notification notification)
    {
        // timerScheduler is non-null here because it is created in the same call that first sets
        // refreshScheduled.
        if(refreshScheduled) {
            Log.v("CSAdPoint: (%s) Canceling refresh timer.", adPointName);
            refreshScheduled = false;
            timerScheduler.removeCallbacks(refreshRunnable);
        }
        super.cancelTimers(notification);
    }

    @Override
    void restartTimers(Notification notification)
    {
        rescheduleRefreshTimer();
        super.restartTimers(notification);
    }


    @Override
    void adReady(AdAdapter generic)
    {
        // Reports from any adapter other than the one being loaded are ignored, such as a
        // displayed banner refreshing itself.
        final BannerAdAdapter adapter = (BannerAdAdapter)generic;
        Log.v("CSAdPoint: (%s) Adapter reports banner ad ready: " + adapter, this.adPointName);
        if(adapter != loadingAdAdapter) {
            Log.v("CSAdPoint: (%s) Current ad refreshed itself while trying to load a different ad. Refreshed ad = " + adapter, this.adPointName);
            return;
        }

        final android.view.View nativeView = adapter.getView();
        // The adapter's UI-layer view is consulted only when it offers no native Android view.
        final View concreteView = (nativeView == null) ? adapter.getConcreteView() : null;

        if (nativeView != null || concreteView != null)
        {
            // Size of a native ad: measured size, or the adapter's size for types that measure as zero.
            int adHeight = 0, adWidth = 0;


            if (nativeView != null)
            {
                try
                {
                    // Measures against the screen size so the measured size can serve as the ad
                    // size; a failure here is only logged.
                    nativeView.measure((int) Director.screenSize.width, (int) Director.screenSize.height);
                } catch (Exception e)
                {
                    Log.v("Exception while trying to measure native ui view. Exception is:\n" + e);
                }
                // For these two types a zero measured width falls back to the adapter's desired
                // size, and for the next two to the view's layout params; all other cases use the
                // measured size. A UI-layer view leaves both at zero because the container sizes
                // itself to that view instead.
                if (nativeView.getMeasuredWidth() == 0 && (adapter.getType().equals("InMobiBanner") || adapter.getType().equals("AppFloodBanner")))
                {
                    adWidth = adapter.getDesiredAdWidth();
                    adHeight = adapter.getDesiredAdHeight();
                } else if (nativeView.getMeasuredWidth() == 0 && (adapter.getType().equals("Tapjoy") || adapter.getType().equals("Amazon")))
                {
                    adWidth = nativeView.getLayoutParams().width;
                    adHeight = nativeView.getLayoutParams().height;
                } else
                {
                    adWidth = nativeView.getMeasuredWidth();
                    adHeight = nativeView.getMeasuredHeight();
                }

            }
            // Copied into finals so the main-thread lambda can capture them.
            final int newWidth = adWidth;
            final int newHeight = adHeight;
            // Every change to the view tree happens on the main thread.
            Director.runOnMainThread("adReady", () -> {
                List<View> subviews = adContainer.getSubviews();
                boolean alreadyAdded = false;
                // Keep the existing subview if it is this ad, otherwise remove it.
                if (!subviews.isEmpty())
                {
                    // Only the first subview is checked, since the container holds one ad view at
                    // a time.
                    View oldView = subviews.get(0);

                    if(oldView == concreteView)
                    {
                        alreadyAdded = true;
                    }
                    else if( (oldView instanceof NativeViewWrapper) && (((NativeViewWrapper) oldView).getNativeView() == nativeView) )
                    {
                        alreadyAdded = true;
                    }
                    else {
                        oldView.removeFromParent();
                    }
                }
                // Add the new view to the reference frame.
                if (!alreadyAdded)
                {
                    if (concreteView != null) {
                        adContainer.addSubview(concreteView);
                        // The container fits itself to the UI-layer view; for a native view its
                        // size comes from the measurement above.
                        adContainer.sizeToFit();
                        alreadyAdded = true;
                    }
                    else {
                        adContainer.setSize(newWidth, newHeight);
                    }
                    Size parentSize = Director.screenSize;
                    View parent = adContainer.getSuperview();
                    if(parent != null) parentSize = parent.getSize();
                    // Aligns within the superview if attached, otherwise within the screen size.
                    adContainer.setPosition(AnchorAlignment.align(adAlignment, adContainer.getSize(), parentSize));
                }

                // A different adapter is replacing the current one, so the old one unloads its ad
                // before the base adReady runs.
                if (adapter != currentAdAdapter && currentAdAdapter != null)
                {
                    ((BannerAdAdapter) currentAdAdapter).doUnloadAd();
                }
                super.adReady(adapter);
                // A new native view is wrapped and added only after the base adReady, sized to the
                // container set above.
                if (!alreadyAdded && nativeView != null)
                {
                    NativeViewWrapper wrapper = new NativeViewWrapper(nativeView);
                    wrapper.setSize(adContainer.getWidth(), adContainer.getHeight());
                    adContainer.addSubview(wrapper);
                }
                logEvent("Ad Displayed", adapter.getType(), adapter.getNetwork());
            });
        }
        else
        {
            // An adapter that reports ready without any view is skipped by rolling over to the
            // next adapter, and this path schedules no refresh.
            Log.tagW("BannerAdPoint", "Adapter (%s) reported that an ad was loaded, but didn't actually provide an ad. Moving on to next adapter...", adapter);
            ConcreteApplication.getConcreteApplication().runOnUiThread(new Runnable()
            {
                public void run()
                {
                    rolloverAds();
                }
            });
            return;
        }
        // Once a view has been handed off, the refresh countdown restarts so the new ad gets a
        // full interval.
        ConcreteApplication.getConcreteApplication().runOnUiThread(new Runnable()
        {
            public void run()
            {
                rescheduleRefreshTimer();
            }
        });

    }

}
