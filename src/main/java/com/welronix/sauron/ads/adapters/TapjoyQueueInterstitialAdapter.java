/*
 * Serves interstitials from a static ring of Tapjoy placements named "Queue0", "Queue1" and so on,
 * shared by all adapters, with queueLock guarding the queue, the pending list and the index.
 * loadAd reports loaded at once if any slot has ready content. Otherwise it adds the adapter to
 * PendingAdapters and requests content on every slot, and the first slot to become ready, fail or
 * return empty answers all pending adapters together. showInterstitial shows the first ready slot
 * from QueueIndex onward and advances the index. Each wrapper listens to its own placement and
 * routes show and dismiss to currentAdapter.
 */
package com.welronix.sauron.ads.adapters;

import android.os.SystemClock;

import com.welronix.sauron.ads.AdPoint;
import com.welronix.sauron.ads.InterstitialAdAdapter;
import com.welronix.system.ConcreteApplication;
import com.welronix.ui.Director;
import com.welronix.util.Dictionary;
import com.welronix.util.Log;
import com.welronix.util.NotificationCenter;
import com.tapjoy.TJActionRequest;
import com.tapjoy.TJError;
import com.tapjoy.TJPlacement;
import com.tapjoy.TJPlacementListener;

import java.util.ArrayList;

public class TapjoyQueueInterstitialAdapter extends InterstitialAdAdapter
{
    /**
     * Pairs one queue slot's placement with its request time and acts as that placement's
     * listener.
     */
    private static class TapjoyPlacementWrapper implements TJPlacementListener
    {
        public TJPlacement placement;

        /**
         * Uses elapsedRealtime, so wall-clock changes do not affect the timeout; loadAd resets it
         * before each request.
         */
        private long requestTime;

        /**
         * 1000 * 60 * 3 = 180000 ms, which is three minutes.
         */
        private static final long TAPJOY_LOAD_TIMEOUT = 1000 * 60 * 3;

        private boolean failed;

        public TapjoyPlacementWrapper()
        {
            requestTime = SystemClock.elapsedRealtime();
        }

        /**
         * A slot counts as live while it has content, or while it has not failed and is under
         * three minutes old. The age is measured from when the slot was last requested, or from
         * when the wrapper was created if it has not been requested yet.
         */
        public boolean hasAdOrIsLoadingAd()
        {
            return placement.isContentAvailable() || !getFailedOrTimedOut();
        }

        private boolean getFailedOrTimedOut()
        {
            // Example: a slot requested at t=0 is timed out from t=180001 ms on, since the
            // difference then exceeds 180000.
            return failed || SystemClock.elapsedRealtime() - requestTime > TAPJOY_LOAD_TIMEOUT;
        }

        /**
         * Ends the video of the adapter that last showed, and puts a fresh placement under the
         * same name in the slot, so shown content is not served again.
         */
        @Override
        public void onContentDismiss(TJPlacement placement)
        {
            currentAdapter.EndVideoIfNotEnded();
            replacePlacement(placement);

        }

        @Override
        public void onContentShow(TJPlacement placement)
        {
            // Show events go to currentAdapter, which showInterstitial sets before calling
            // showContent.
            currentAdapter.StartVideoIfNotStarted();
            TapjoyInterstitialAdapter.setLastSeenPlacement(placement.getName());
        }

        /**
         * Purchase and reward requests are declined by cancelling them.
         */
        @Override
        public void onPurchaseRequest(TJPlacement placement, TJActionRequest request,
                String productId)
        {
            Log.w("Purchase request %s (%s) , but this is not supported", request.getRequestId(),
                    productId);
            request.cancelled();
        }

        @Override
        public void onRewardRequest(TJPlacement placement, TJActionRequest request,
                String itemId, int quantity)
        {
            Log.w("Reward request %s (%s x %d) , but this is not supported", request.getRequestId(),
                    itemId, quantity);
            request.cancelled();
        }

        @Override
        public void onRequestSuccess(TJPlacement placement)
        {
            Log.d("SendEvent completed for %s. Content Available: %s", placement.getName(),
                    String.valueOf(placement.isContentAvailable()));

            // An empty answer from any one slot fails all pending adapters, even while other slots
            // may still be loading. The snapshot and the clear happen under the lock, and
            // failedToLoadAd is called after it is released.
            if (!placement.isContentAvailable())
            {
                ArrayList<TapjoyQueueInterstitialAdapter> adapters;
                synchronized (queueLock)
                {
                    adapters = new ArrayList<TapjoyQueueInterstitialAdapter>(PendingAdapters);
                    PendingAdapters.clear();

                    // replace this placement in the queue
                    replacePlacement(placement);
                }

                for (TapjoyQueueInterstitialAdapter adapter : adapters)
                {
                    adapter.failedToLoadAd(null, false, 2);
                }
            }
        }

        @Override
        public void onRequestFailure(TJPlacement placement, TJError error)
        {
            Log.d("SendEvent failed for %s. %s", placement.getName(), error.message);
            ArrayList<TapjoyQueueInterstitialAdapter> adapters;
            synchronized (queueLock)
            {
                adapters = new ArrayList<TapjoyQueueInterstitialAdapter>(PendingAdapters);
                PendingAdapters.clear();
                // replace this placement in the queue
                replacePlacement(placement);
            }
            for (TapjoyQueueInterstitialAdapter adapter : adapters)
            {
                // Unlike the no-content case, this passes the TJError itself to failedToLoadAd.
                adapter.failedToLoadAd(error, false, 0);
            }
        }

        /**
         * The ready slot stays in the queue for getReadyPlacement, and every pending adapter is
         * told it loaded, whichever slot got the content.
         */
        @Override
        public void onContentReady(TJPlacement placement)
        {
            Log.d("Content preloaded for %s", placement.getName());
            ArrayList<TapjoyQueueInterstitialAdapter> adapters;
            synchronized (queueLock)
            {
                adapters = new ArrayList<TapjoyQueueInterstitialAdapter>(PendingAdapters);
                PendingAdapters.clear();
            }
            for (TapjoyQueueInterstitialAdapter adapter : adapters)
            {
                adapter.loadedAd();
            }
        }

    }
    /**
     * Placement names are this prefix plus the slot index, for example "Queue2".
     */
    private static final String TAPJOY_QUEUE_PREFIX = "Queue";

    /**
     * Guards AdQueue, PendingAdapters, QueueIndex and adQueueLength across adapters and listener
     * callbacks.
     */
    private static Object queueLock = new Object();

    private static int adQueueLength = 3;

    /**
     * Only ever grows; getReadyPlacement reduces it modulo the queue length, so it serves as a
     * rotating start point.
     */
    private static int QueueIndex = 0;

    private boolean isPlayingVideo = false;

    /**
     * The adapter that most recently called showInterstitial; every slot's show and dismiss events
     * go to it.
     */
    private static TapjoyQueueInterstitialAdapter currentAdapter;

    private static ArrayList<TapjoyPlacementWrapper> AdQueue = new ArrayList<TapjoyPlacementWrapper>();

    private static ArrayList<TapjoyQueueInterstitialAdapter> PendingAdapters = new ArrayList<TapjoyQueueInterstitialAdapter>();

    /**
     * Growing appends slots for the new indices, and shrinking removes slots from the end. For
     * example, 3 to 5 adds "Queue3" and "Queue4", and 5 to 2 removes indices 4, 3 and 2.
     */
    private static void resizeQueue(int newSize)
    {
        synchronized (queueLock)
        {
            if (adQueueLength == newSize)
            {
                return;
            }

            if (adQueueLength < newSize)
            {
                for (int iii = adQueueLength; iii < newSize; ++iii)
                {
                    AdQueue.add(makePlacement(iii));
                }
            }

            if (adQueueLength > newSize)
            {
                for (int iii = adQueueLength - 1; iii >= newSize; --iii)
                {
                    AdQueue.remove(iii);
                }
            }

            adQueueLength = newSize;
        }
    }

    /**
     * Scans every slot once, starting at QueueIndex. For example, with QueueIndex 4 and a length
     * of 3 it checks slots 1, 2 and 0; if none is ready it returns null.
     */
    private static TJPlacement getReadyPlacement()
    {
        synchronized (queueLock)
        {
            for (int iii = 0; iii < adQueueLength; ++iii)
            {
                int queueIndex = ((QueueIndex + iii) % adQueueLength);
                TapjoyPlacementWrapper wrapper = AdQueue.get(queueIndex);

                if (wrapper.placement.isContentReady())
                {
                    return wrapper.placement;
                }
            }
        }

        return null;
    }

    /**
     * Finds the first slot whose placement equals sender and puts a new wrapper in the same
     * position with the same index name, so the order and the names stay fixed. An unmatched
     * sender changes nothing. The new placement has not requested content.
     */
    private static void replacePlacement(Object sender)
    {
        synchronized (queueLock)
        {
            for (int iii = 0; iii < AdQueue.size(); ++iii)
            {
                if (AdQueue.get(iii).placement.equals(sender))
                {
                    AdQueue.remove(iii);
                    if (iii == AdQueue.size())
                    {
                        AdQueue.add(makePlacement(iii));
                    }
                    else
                    {
                        AdQueue.add(iii, makePlacement(iii));
                    }
                    return;
                }
            }
        }
    }

    /**
     * Slots with no content that have failed or timed out get fresh placements. replacePlacement
     * keeps the size unchanged, so the index loop stays valid, but the new slots are not requested
     * here.
     */
    private static void replaceUnavailablePlacements()
    {
        synchronized (queueLock)
        {
            for (int iii = 0; iii < adQueueLength; ++iii)
            {
                TapjoyPlacementWrapper wrapper = AdQueue.get(iii);
                if (!wrapper.hasAdOrIsLoadingAd())
                {
                    replacePlacement(wrapper.placement);
                }

            }
        }
    }
    /**
     * The wrapper is both the holder and the listener of its placement, which is built with the
     * application context.
     */
    private static TapjoyPlacementWrapper makePlacement(int queueIndex)
    {
        TapjoyPlacementWrapper wrapper = new TapjoyPlacementWrapper();
        wrapper.placement = new TJPlacement(ConcreteApplication.getConcreteApplication()
                .getApplicationContext(), TAPJOY_QUEUE_PREFIX + queueIndex, wrapper);

        return wrapper;
    }

    /**
     * The first adapter builds the queue from "queueSize", which defaults to 3, and later adapters
     * resize it to their own value, so the last one built decides. resizeQueue takes queueLock
     * again; Java monitors are reentrant.
     */
    protected TapjoyQueueInterstitialAdapter(Dictionary config, AdPoint adPoint)
    {
        super(config, adPoint, CreationRule.ONE_PER_UNIQUE_CONFIG);
        synchronized (queueLock)
        {
            if (AdQueue.isEmpty())
            {
                adQueueLength = config.getInt("queueSize", 3);
                for (int iii = 0; iii < adQueueLength; ++iii)
                {
                    AdQueue.add(makePlacement(iii));
                }
            }
            else
            {
                resizeQueue(config.getInt("queueSize", 3));
            }
        }
        Log.d("Initializing tapjoy interstitial adapter with queue length: " + adQueueLength);
    }

    @Override
    protected void showInterstitial()
    {
        currentAdapter = this;
        TJPlacement placementForShowing;
        synchronized (queueLock)
        {
            placementForShowing = getReadyPlacement();
            if (placementForShowing != null)
            {
                // increment the Queue Index
                QueueIndex++;
            }

        }

        // showContent runs after the lock is released, and willShowModalView precedes
        // StartVideoIfNotStarted, which runs the did-show hook.
        if (placementForShowing != null)
        {
            placementForShowing.showContent();
            willShowModalView();
            StartVideoIfNotStarted();
        }
        else
        {
            // No ad is ready: report the modal view as shown and hidden right away
            willShowModalView();
            didShowModalView();

            willHideModalView();
            didHideModalView();
        }
    }

    @Override
    protected void loadAd()
    {
        // getReadyPlacement takes queueLock itself. The request loop works on a copy of AdQueue
        // made under the lock, so it runs without holding it.
        if (getReadyPlacement() == null)
        {
            ArrayList<TapjoyPlacementWrapper> wrappers;
            synchronized (queueLock)
            {
                PendingAdapters.add(this);
                wrappers = new ArrayList<TapjoyPlacementWrapper>(AdQueue);
            }
            for (TapjoyPlacementWrapper wrapper : wrappers)
            {
                // Resetting the time makes the three-minute timeout count from this request rather
                // than from the slot's creation.
                wrapper.requestTime = SystemClock.elapsedRealtime();
                wrapper.placement.requestContent();
            }
        }
        else
        {
            loadedAd();
        }
        // Runs on both branches after any requests. Slots that were just requested have a fresh
        // requestTime, so they count as loading and are kept.
        replaceUnavailablePlacements();

    }

    /**
     * Same sequence as in TapjoyInterstitialAdapter, but the flag is kept per instance of this
     * class.
     */
    void EndVideoIfNotEnded()
    {
        if (isPlayingVideo)
        {
            isPlayingVideo = false;
            Director.start();
            incentivizedActionCompleted();
            NotificationCenter.getDefaultCenter().postNotificationOnMainThread(
                    TapjoyInterstitialAdapter.TAPJOY_CONTENT_DISMISSED, null);
            NotificationCenter.getDefaultCenter().postNotificationOnMainThread(
                    TapjoyInterstitialAdapter.VIDEO_AD_COMPLETED_NOTIFICATION, null);
            willHideModalView();
            didHideModalView();
        }
    }

    void StartVideoIfNotStarted()
    {
        if (!isPlayingVideo)
        {
            isPlayingVideo = true;
            didShowModalView();
            NotificationCenter.getDefaultCenter().postNotification(
                    TapjoyInterstitialAdapter.VIDEO_AD_BEGAN_NOTIFICATION, null);
            Director.stop();
        }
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
        return "TapjoyInterstitialQueue";
    }
}
