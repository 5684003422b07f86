package com.welronix.ads;

import android.os.Handler;

import com.welronix.system.ConcreteApplication;
import com.welronix.ui.Director;
import com.welronix.util.Log;

import java.lang.reflect.Constructor;
import java.util.HashMap;
import java.util.Map;

/**
 * Base for full-screen ads. Instances are shared per class according to each class's CreationRule,
 * and the callback passed to doShowInterstitial runs once the ad closes or the app resumes.
 */
public abstract class InterstitialAdAdapter extends AdAdapter
{

    public static enum CreationRule
    {
        /**
         * A single cached adapter is reused instead of creating a new one.
         */
        ONLY_ONE, // Default

        /**
         * One adapter will be created per unique config ID for this adapter. AdPoints which pass the same
         * config ID will point to the same adapter.
         */
        ONE_PER_UNIQUE_CONFIG,

        /**
         * An adapter will be created for every AdPoint this adapter is used under. This adapter will NOT be cached.
         */
        ONE_PER_AD_POINT;
    }

    private static final HashMap<Class<? extends InterstitialAdAdapter>, CreationRule> multipleInstanceRules = new HashMap<Class<? extends InterstitialAdAdapter>, CreationRule>();

    /**
     * Cached adapters, keyed first by the adapter class name and then by the unique config ID (or null for a shared adapter).
     */
    private static final Map<String, HashMap<String, InterstitialAdAdapter>> interstitialAdapterInstances = new HashMap<String, HashMap<String, InterstitialAdAdapter>>();

    protected InterstitialAdAdapter(AdPoint point)
    {
        this(point, CreationRule.ONLY_ONE);
    }

    protected InterstitialAdAdapter(AdPoint point, CreationRule creationRule)
    {
        super(point);

        // The rule is recorded only when an instance is built, so getInterstitialAdapter sees null
        // for a class until then.
        multipleInstanceRules.put(getClass(), creationRule);

        // If the app resumes while runOnClose is still set, the ad never reported closing, so
        // closing is simulated to run the callback.
        ConcreteApplication.getConcreteApplication().runBeforeResume(new Runnable()
        {
            public void run()
            {
                // We have resumed, but the interstitial has not reported close.
                if(runOnClose != null)
                {
                    didHideModalView();
                }

            }
        });
    }

    @Override
    protected void didHideModalView()
    {
        // runOnClose is cleared so the callback runs only once, even if both the resume hook and
        // the adapter report closing.
        if(runOnClose != null)
        {
            Director.runOnMainThread("didHideModalView", runOnClose);
            runOnClose = null;
        }
        super.didHideModalView();
    }

    /**
     * ONE_PER_AD_POINT always builds a new, uncached adapter. A null rule or ONE_PER_UNIQUE_CONFIG
     * builds and caches on a miss; ONLY_ONE only reads the cache and may return null. Returns null
     * if construction fails.
     */
    protected static InterstitialAdAdapter getInterstitialAdapter(Class<? extends InterstitialAdAdapter> adapterClazz, String uniqueID, AdPoint point)
    {
        CreationRule creationRule = multipleInstanceRules.containsKey(adapterClazz) ? multipleInstanceRules.get(adapterClazz) : null;

        // Always create a new one, regardless of state.
        if (creationRule == CreationRule.ONE_PER_AD_POINT)
        {
            return makeNewAdapter(adapterClazz, point);
        }

        Map<String, HashMap<String, InterstitialAdAdapter>> instancesOfAdapters = interstitialAdapterInstances;

        HashMap<String, InterstitialAdAdapter> adaptersForPoint = instancesOfAdapters.get(adapterClazz.getName());

        if(adaptersForPoint == null)
        {
            adaptersForPoint = new HashMap<String, InterstitialAdAdapter>();
            instancesOfAdapters.put(adapterClazz.getName(), adaptersForPoint);
        }

        // If the creation rule is null or ONE_PER_UNIQUE_CONFIG - use the ID given to pull the ad
        if(creationRule == null || creationRule == CreationRule.ONE_PER_UNIQUE_CONFIG)
        {
            InterstitialAdAdapter instance = adaptersForPoint.get(uniqueID);

            if (instance == null)
            {
                instance = makeNewAdapter(adapterClazz, point);

                if(instance != null)
                {
                    // Reread because constructing the adapter may have just recorded its rule;
                    // classes that are not per-config are cached under the null key, where
                    // ONLY_ONE lookups find them.
                    if (multipleInstanceRules.get(adapterClazz) == CreationRule.ONE_PER_UNIQUE_CONFIG)
                    {
                        adaptersForPoint.put(uniqueID, instance);

                    }
                    else
                    {
                        adaptersForPoint.put(null, instance);
                    }
                }
            }
            return instance;
        }

        // At this point, the creation rule is ONLY_ONE due to elimination to this point
        // We will store that value as null, so we don't need to re-instantiate the variable.

        return adaptersForPoint.get(null);
    }

    private static InterstitialAdAdapter makeNewAdapter(Class<? extends InterstitialAdAdapter> adapterClass, AdPoint parent)
    {
        try
        {
            // Subclasses need a constructor taking only an AdPoint; it may be non-public.
            Constructor<? extends InterstitialAdAdapter> constructor = adapterClass.getDeclaredConstructor(AdPoint.class);
            constructor.setAccessible(true);
            return constructor.newInstance(parent);
        }
        catch (Exception e)
        {
            Log.tagE("InterstitialAdAdapter", "Failed to instantiate class of type %s", e, adapterClass.getCanonicalName());
            e.printStackTrace();
        }
        return null;
    }

    private Runnable runOnClose, onResumeRunnable;

    /**
     * The first check runs at once, then every msTimeCheck ms (500 gives two checks a second)
     * until the ad loads or shouldContinueChecking returns false.
     */
    protected void listenForLoad(final LoadAdListener listener, final long msTimeCheck)
    {
        // Created on the first caller's thread, whose Looper then runs every check.
        if(checkDownloadedHandler == null)
        {
            checkDownloadedHandler = new Handler();
        }

        Runnable checkDownloaded = new Runnable()
        {
            public void run()
            {
                if(listener.isAdLoaded())
                {
                    if(listener.shouldNotifyAdLoaded())
                    {
                        loadedAd();
                    }
                    checkDownloadedHandler.removeCallbacks(this);
                    return;
                }
                else if(listener.shouldContinueChecking())
                    checkDownloadedHandler.postDelayed(this, msTimeCheck);
            }
        };

        checkDownloadedHandler.post(checkDownloaded);
    }

    /**
     * Both default to false; subclasses opt in to being used as an override ad.
     */
    protected boolean isAvailableForOverride(boolean currentlyShowing)
    {
        return false;
    }

    protected boolean shouldOverrideCurrentAdIfAvailable()
    {
        return false;
    }

    private Handler checkDownloadedHandler;

    /**
     * showInterstitial will be called once the ad is marked as ready.
     */
    protected abstract void showInterstitial(String viewName);

    /**
     * Checks adReady once to decide and again on the UI thread, where clearing it lets an ad be
     * shown only once. If nothing is shown, runWhenDone still runs: at once on the calling thread,
     * or on the main thread if readiness was lost meanwhile.
     */
    void doShowInterstitial(final String viewName, final Runnable runWhenDone)
    {
        // Only show the ad if it was previously marked as ready
        if (adReady)
        {
            ConcreteApplication.getConcreteApplication().runOnUiThread(new Runnable()
            {
                public void run()
                {
                    if (adReady)
                    {
                        adReady = false;
                        runOnClose = runWhenDone;
                        showInterstitial(viewName);
                    }
                    else if (runWhenDone != null)
                    {
                        Director.runOnMainThread("doShowInterstitial", runWhenDone);
                    }
                }
            });
        }
        else
        {
            if (runWhenDone != null)
            {
                runWhenDone.run();
            }
        }
    }

    protected void listenForAppResume()
    {
        // Registers one resume hook at a time; stopListeningForAppResume removes it so it can be
        // registered again.
        if(onResumeRunnable == null)
        {
            onResumeRunnable = new Runnable()
            {
                public void run()
                {
                    Log.v(getType() + ": app resumed before interstitial reported close");
                    resumedBeforeClose();
                }
            };
            ConcreteApplication.getConcreteApplication().runBeforeResume(onResumeRunnable);
        }
    }

    protected void resumedBeforeClose()
    {
        // Override in child class if desired. Add special handling for app resume during an ad
    }

    protected void stopListeningForAppResume()
    {
        if(onResumeRunnable != null)
        {
            ConcreteApplication.getConcreteApplication().removeRunnableResumeListener(onResumeRunnable);
            onResumeRunnable = null;
        }
    }

}
