/*
 * Adapts Tapjoy placements to the InterstitialAdAdapter lifecycle, with one adapter per placement
 * name kept in a static table. initializeTapjoy must run once before any load. It connects on the
 * UI thread, installs the video listener on success and forwards activity start and stop to
 * Tapjoy. One static TJPlacementListener receives every placement event. Events whose name equals
 * the offer wall placement drive the offer wall, and all others are looked up by name and
 * forwarded to that adapter. loadAd requests content unless a ready placement is already held, and
 * showInterstitial shows the held placement once and then drops it.
 */
package com.welronix.sauron.ads.adapters;

import com.welronix.sauron.Sauron;
import com.welronix.sauron.ads.AdPoint;
import com.welronix.sauron.ads.InterstitialAdAdapter;
import com.welronix.system.ConcreteApplication;
import com.welronix.ui.Director;
import com.welronix.util.Dictionary;
import com.welronix.util.Log;
import com.welronix.util.Notification;
import com.welronix.util.NotificationCenter;
import com.tapjoy.TJActionRequest;
import com.tapjoy.TJConnectListener;
import com.tapjoy.TJError;
import com.tapjoy.TJPlacement;
import com.tapjoy.TJPlacementListener;
import com.tapjoy.TJVideoListener;
import com.tapjoy.Tapjoy;

import java.util.Hashtable;

public class TapjoyInterstitialAdapter extends InterstitialAdAdapter
{
    /**
     * Per-adapter guard that lets start and end run once each: showInterstitial and onContentShow
     * both start the video, and onVideoComplete and onContentDismiss both end it.
     */
    private boolean isPlayingVideo = false;

    /**
     * Notification names posted through the default NotificationCenter; the queue adapter posts
     * the video and dismissal names as well.
     */
    public static final String VIDEO_AD_BEGAN_NOTIFICATION = "CSTapjoyVideoAdBegan";

    public static final String VIDEO_AD_COMPLETED_NOTIFICATION = "CSTapjoyVideoAdCompleted";

    public static final String VIDEO_AD_ERROR_NOTIFICATION = "CSTapjoyVideoAdError";

    public static final String TAPJOY_CONNECTED_NOTIFICATION = "TapjoyConnected";

    public static final String OFFERWALL_CLOSED_NOTIFICATION = "CSTapjoyOfferwallClosed";

    public static final String OFFERWALL_FAILED_NOTIFICATION = "CSTapjoyOfferwallFailed";

    public static final String TAPJOY_CONTENT_DISMISSED = "TapjoyDismissed";

    /**
     * Maps a placement name to its adapter. The constructor fills it, and the listeners look
     * adapters up by placement.getName(); a second adapter with the same name replaces the first.
     */
    private static Hashtable<String, TapjoyInterstitialAdapter> instances = new Hashtable<String, TapjoyInterstitialAdapter>();

    /**
     * Set before connecting, so a second initializeTapjoy call throws even if the first connect
     * failed or has not finished.
     */
    private static boolean initialized = false;

    private static String savedAppID;

    /**
     * Placement whose content became ready. It is set by onContentReady and cleared once shown;
     * while it is non-null, loadAd reports loaded without a new request.
     */
    private TJPlacement loadedPlacement;

    /**
     * Set only by onConnectFailure and never cleared here; callers read it after the connect
     * callback to learn the outcome.
     */
    public static boolean failedToConnect;

    /**
     * Name of the last placement shown by either adapter; it stays "Unknown" until content is
     * first shown.
     */
    private static String lastSeenPlacement = "Unknown";

    /**
     * Every listener event compares its placement name with this to tell offer wall events from
     * interstitial ones.
     */
    private static String offerwallPlacement;

    private static TapjoyInterstitialAdapter instance;

    private String placementName;

    public static void initializeTapjoy(final String appID, final Runnable connectedCallback)
    {

        // Rejecting a second call keeps the connect listener and the start/stop hooks from being
        // registered twice.
        if (initialized)
        {
            throw new IllegalStateException(
                    "Tapjoy is already initialized.  It cannot be reinitialized.");
        }

        // A null appID returns before initialized is set, so a later call with a real ID can still
        // connect.
        if (null == appID)
        {
            return;
        }

        initialized = true;
        savedAppID = appID;
        Director.runOnUiThread(new Runnable() {

            @Override
            public void run()
            {
                final ConcreteApplication application = ConcreteApplication
                        .getConcreteApplication();

                Hashtable<String, Boolean> flags = new Hashtable<String, Boolean>();

                Tapjoy.connect(application, savedAppID, flags, new TJConnectListener() {

                    @Override
                    public void onConnectSuccess()
                    {
                        Sauron.logV("Tapjoy connection successful.");
                        // The callback runs on both success and failure, so it signals that the
                        // attempt finished, not that it worked.
                        if (connectedCallback != null)
                        {
                            connectedCallback.run();
                        }
                        // The video listener is installed only after a successful connect.
                        Tapjoy.setVideoListener(tapjoyVideoDelegate);

                        NotificationCenter.getDefaultCenter().postNotification(
                                TAPJOY_CONNECTED_NOTIFICATION, null);
                    }

                    @Override
                    public void onConnectFailure()
                    {
                        failedToConnect = true;
                        Sauron.logV("Tapjoy connection failed.");
                        if (connectedCallback != null)
                        {
                            connectedCallback.run();
                        }
                    }

                });

                // These hooks pass the application's start and stop to Tapjoy, keeping its session
                // in step with the app.
                application.runBeforeStart(new Runnable() {
                    @Override
                    public void run()
                    {
                        Tapjoy.onActivityStart(application);
                    }
                });

                application.runBeforeStop(new Runnable() {
                    @Override
                    public void run()
                    {
                        Tapjoy.onActivityStop(application);
                    }
                });
            }
        }, false);
    }

    /**
     * Reads the "placement" key from the config and registers this adapter under it, so that
     * name's listener events reach this instance.
     */
    protected TapjoyInterstitialAdapter(Dictionary config, AdPoint adPoint)
    {
        super(config, adPoint, CreationRule.ONE_PER_UNIQUE_CONFIG);
        placementName = config.getString("placement");
        TapjoyInterstitialAdapter.instances.put(placementName, this);
        Log.d("Initializing tapjoy interstitial adapter with placement name: " + placementName);
    }

    /**
     * The flag is cleared first, so the second of onVideoComplete and onContentDismiss does
     * nothing. The rest restarts the Director, reports the incentivized action, posts dismissal
     * and completion, and then runs the hide hooks in will-then-did order.
     */
    void EndVideoIfNotEnded()
    {
        if (isPlayingVideo)
        {
            isPlayingVideo = false;
            Director.start();
            incentivizedActionCompleted();
            NotificationCenter.getDefaultCenter().postNotificationOnMainThread(
                    TAPJOY_CONTENT_DISMISSED, null);
            NotificationCenter.getDefaultCenter().postNotificationOnMainThread(
                    VIDEO_AD_COMPLETED_NOTIFICATION, null);
            willHideModalView();
            didHideModalView();
        }
    }

    /**
     * Runs the did-show hook, announces the video and stops the Director; the caller is expected
     * to have run willShowModalView first.
     */
    void StartVideoIfNotStarted()
    {
        if (!isPlayingVideo)
        {
            isPlayingVideo = true;
            didShowModalView();
            NotificationCenter.getDefaultCenter().postNotification(VIDEO_AD_BEGAN_NOTIFICATION,
                    null);
            Director.stop();
        }
    }

    /**
     * onVideoComplete does not say which placement finished, so every registered adapter is told
     * to end. Only adapters whose isPlayingVideo is set react.
     */
    private static TJVideoListener tapjoyVideoDelegate = new TJVideoListener() {

        @Override
        public void onVideoError(int errorCode)
        {
            // Do nothing.
        }

        @Override
        public void onVideoStart()
        {
            // Do nothing.

        }

        @Override
        public void onVideoComplete()
        {
            for (String key : instances.keySet())
            {
                instances.get(key).EndVideoIfNotEnded();
            }
        }
    };

    /**
     * Shared listener for every placement that load() requests, both the offer wall and the
     * interstitials.
     */
    private static TJPlacementListener tapjoyEventDelegate = new TJPlacementListener() {

        @Override
        public void onContentDismiss(TJPlacement placement)
        {
            String placementName = placement.getName();

            // An offer wall dismissal restarts the Director and posts the closed notification with
            // this listener as sender. An interstitial dismissal ends its adapter's video.
            if (offerwallPlacement.equals(placementName))
            {
                Director.start();
                NotificationCenter.getDefaultCenter().postNotificationOnMainThread(
                        OFFERWALL_CLOSED_NOTIFICATION, this);
            }
            else
            {

                instances.get(placementName).EndVideoIfNotEnded();
            }
        }

        @Override
        public void onContentShow(TJPlacement placement)
        {
            String placementName = placement.getName();
            if (offerwallPlacement.equals(placementName))
            {
                Director.stop();
            }
            else
            {
                instances.get(placementName).StartVideoIfNotStarted();
            }
            // Recorded for both kinds of placement, so getLastSeenPlacement also reports the offer
            // wall.
            setLastSeenPlacement(placementName);
        }

        @Override
        public void onPurchaseRequest(TJPlacement placement, TJActionRequest request, String productId)
        {
            // Purchase and reward requests are declined by cancelling them.
            Log.w("Purchase request %s (%s) , but this is not supported", request.getRequestId(),
                    productId);
            request.cancelled();
        }

        @Override
        public void onRewardRequest(TJPlacement placement, TJActionRequest request, String itemId, int quantity)
        {
            Log.w("Reward request %s (%s x %d) , but this is not supported", request.getRequestId(),
                    itemId, quantity);
            request.cancelled();
        }

        @Override
        public void onRequestSuccess(TJPlacement placement)
        {
            Log.d("RequestContent completed for %s. Content Available: %s", placement.getName(),
                    String.valueOf(placement.isContentAvailable()));

            // A request that succeeds with no content is handled the same as a failed request.
            if (!placement.isContentAvailable())
            {
                failedToLoadPlacement(placement.getName());
            }
        }

        @Override
        public void onRequestFailure(TJPlacement placement, TJError error)
        {
            Log.d("RequestContent failed for %s. %s", placement.getName(), error.message);
            failedToLoadPlacement(placement.getName());
        }

        @Override
        public void onContentReady(TJPlacement placement)
        {
            String placementName = placement.getName();
            Log.d("Content preloaded for %s", placementName);
            // The offer wall is shown as soon as its content is ready, unless the user interacted
            // with the UI after showOfferWall. handleShouldCancelDisplay also drops that observer.
            if (placementName.equals(offerwallPlacement))
            {
                if (handleShouldCancelDisplay())
                    return;

                placement.showContent();
            }
            else
            {
                // The placement is stored for showInterstitial before loadedAd is reported, so a
                // show that follows at once finds it.
                TapjoyInterstitialAdapter placementAdapter = instances.get(placementName);
                placementAdapter.loadedPlacement = placement;
                placementAdapter.loadedAd();
            }
        }

    };

    @Override
    protected void showInterstitial()
    {
        // Nothing happens, not even the modal hooks, unless a stored placement still has ready
        // content. Clearing the field makes the next loadAd request fresh content.
        if (loadedPlacement != null)
        {

            if (loadedPlacement.isContentReady())
            {
                loadedPlacement.showContent();
                loadedPlacement = null;
                willShowModalView();
                StartVideoIfNotStarted();
            }
        }
    }

    @Override
    protected void loadAd()
    {
        // With no stored placement, a request is issued and the answer arrives through
        // tapjoyEventDelegate; otherwise the stored one is reported as loaded again.
        if (loadedPlacement == null)
        {
            load(placementName);
        }
        else
        {
            loadedAd();
        }
    }

    public static String getLastSeenPlacement()
    {
        return lastSeenPlacement;
    }

    public static void setLastSeenPlacement(String newPlacementName)
    {
        lastSeenPlacement = newPlacementName;
    }

    /**
     * Set when the user interacts with the UI between showOfferWall and the offer wall's content
     * arriving.
     */
    private static boolean shouldCancelDisplay = false;

    /**
     * Called by name through the "userInteractedWithView" observer that showOfferWall adds;
     * removing the observer makes only the first interaction count.
     */
    private static void setShouldCancelDisplay(Notification notification)
    {
        shouldCancelDisplay = true;
        NotificationCenter.getDefaultCenter().removeObserver(TapjoyInterstitialAdapter.class,
                "userInteractedWithView", null);
    }

    /**
     * Consumes the flag and resets it to false. The observer is removed in every case, so a later
     * interaction cannot cancel an offer wall that is already decided.
     */
    private static boolean handleShouldCancelDisplay()
    {
        NotificationCenter.getDefaultCenter().removeObserver(TapjoyInterstitialAdapter.class,
                "userInteractedWithView", null);
        if (shouldCancelDisplay)
        {
            shouldCancelDisplay = false;
            return true;
        }
        return false;
    }

    /**
     * Content is requested on the UI thread through Tapjoy.getPlacement with the shared listener,
     * so every result comes back through tapjoyEventDelegate.
     */
    private static void load(final String placementName)
    {
        if (null == tapjoyEventDelegate)
        {
            return;
        }
        Director.runOnUiThread(new Runnable() {

            @Override
            public void run()
            {
                TJPlacement placement = Tapjoy.getPlacement(placementName, tapjoyEventDelegate);
                placement.requestContent();
            }
        }, false);
    }

    /**
     * An offer wall failure discards any pending cancel and posts the failure notification. An
     * interstitial failure posts the error notification and reports a no-fill load failure to that
     * placement's adapter.
     */
    private static void failedToLoadPlacement(String placementName)
    {
        String errorMessage;
        if (offerwallPlacement.equals(placementName))
        {
            handleShouldCancelDisplay();
            NotificationCenter.getDefaultCenter().postNotificationOnMainThread(OFFERWALL_FAILED_NOTIFICATION,
                    null);
            errorMessage = "Failed to retrieve offers";
        }
        else
        {
            NotificationCenter.getDefaultCenter().postNotificationOnMainThread(VIDEO_AD_ERROR_NOTIFICATION,
                    null);
            instances.get(placementName).failedToLoadAd("no fill", false, 2);

            errorMessage = "Failed to retrieve video";
        }

        Log.w(errorMessage);

    }

    /**
     * Must be called before any placement event arrives, because each listener event compares
     * names against this value.
     */
    public static void setOfferWallPlacement(String placementName)
    {
        offerwallPlacement = placementName;
    }

    /**
     * Showing takes two steps: this requests content, and onContentReady displays it unless the
     * observer added here has fired meanwhile.
     */
    public static void showOfferWall()
    {
        // Cancel showing the offer wall if the user interacts with the UI before it loads
        NotificationCenter.getDefaultCenter().addObserver(TapjoyInterstitialAdapter.class,
                "setShouldCancelDisplay", "userInteractedWithView", null);
        load(offerwallPlacement);
    }

    /**
     * Both labels are constants that identify this adapter to the InterstitialAdAdapter base.
     */
    @Override
    public String getNetwork()
    {
        return "Tapjoy";
    }

    @Override
    public String getType()
    {
        return "TapjoyInterstitial";
    }
}
