package com.welronix.sauron.ads;

import android.os.Handler;

import com.welronix.sauron.Sauron;
import com.welronix.system.ConcreteApplication;
import com.welronix.ui.Director;
import com.welronix.util.Dictionary;
import com.welronix.util.Log;

import java.lang.reflect.Constructor;
import java.util.HashMap;
import java.util.Map;

/**
 *  An <code>InterstitialAdAdapter</code> has to cause the interstitial ad to pop up onto the screen.
 *  This is done via the {@link #showInterstitial() showInterstitial() } method.
 *
 *  <p>An {@link InterstitialAdAdapter} subclass may create only one instance of its class, multiple
 *  instances based on differing configuration Dictionaries, or one instance per <code>AdPoint</code>.
 *  A class enum is provided in {@link InterstitialAdAdapter.CreationRule CreationRule} that the subclass
 *  should use to specify their preference. They specify this preference through the constructor,
 *  {@link #InterstitialAdAdapter(Dictionary, AdPoint, InterstitialAdAdapter.CreationRule)}.
 *
 *  <p>Subclasses of this should call <code>super()</code>. This uses the constructor with the default
 *  setting of ONLY_ONE instance.
 *
 * @see CreationRule
 */
public abstract class InterstitialAdAdapter extends AdAdapter {
    /**
     * Creation rules are keyed by class and recorded each time an instance is built, so a class
     * has no rule until its first instance exists. Cached instances are grouped by the "type"
     * parameter and keyed by config, or by null for a single instance.
     */
    private static final HashMap<Class<? extends InterstitialAdAdapter>, CreationRule> multipleInstanceRules = new HashMap<Class<? extends InterstitialAdAdapter>, CreationRule>();
    private static final Map<String, HashMap<Dictionary, InterstitialAdAdapter>> interstitialAdapterInstances = new HashMap<String, HashMap<Dictionary, InterstitialAdAdapter>>();
    private Runnable runOnClose;
    private Runnable onResumeRunnable;
    private Handler checkDownloadedHandler;

    public enum CreationRule {
        ONLY_ONE, ONE_PER_UNIQUE_CONFIG, ONE_PER_AD_POINT
    }

    protected InterstitialAdAdapter(Dictionary parameters, AdPoint adPoint) {
        //default constructor calls next constructor with default setting of ONLY_ONE
        this(parameters, adPoint, CreationRule.ONLY_ONE);
    }

    /**
     * This must be called by the subclass to make sure the
     * <code>InterstitialAdAdapter</code> base constructor is used.
     *
     * @param parameters
     *      From the JSON configuration
     * @param adPoint
     *      The AdPoint that was requesting the adapter
     * @param creationRule
     *      The preference for this type of ad adapter
     */
    protected InterstitialAdAdapter(Dictionary parameters,
          AdPoint adPoint, CreationRule creationRule) {
        super(parameters, adPoint);
        //sets the creation type enum to the enum used
        multipleInstanceRules.put(this.getClass(), creationRule );

        // If we still think there's a modal view open at the beginning of the
        // resume process, treat it as closed.
        ConcreteApplication.getConcreteApplication().runBeforeResume(new Runnable() {
            @Override
            public void run() {
                // A pending runOnClose at resume means the close was never reported, so it is
                // handled as closed.
                if (runOnClose != null) {
                    didHideModalView();
                }
            }
        });
    }

    @Override
    protected void didHideModalView() {
        if (runOnClose != null) {
            // runOnClose is cleared after posting so it runs only once.
            Director.runOnMainThread("didHideModalView", runOnClose);
            runOnClose = null;
        }
        super.didHideModalView();
    }

    /**
     * Subclasses do not call this.
     *
     * @param adapterClass
     *      The concrete subclass that was passed into AdPoint
     *      (which already checked for an instance)
     * @param parameters
     *      From the JSON configuration
     * @param adPoint
     *      The AdPoint that was requesting the adapter
     * @return
     *      The InterstitialAdAdapter instance
     */
    protected static InterstitialAdAdapter getInterstitialAdapter(
            Class<? extends InterstitialAdAdapter> adapterClass, Dictionary parameters, AdPoint adPoint) {
        //does the type of ad have an associated creation rule?
        CreationRule creationRule =
                multipleInstanceRules.containsKey(adapterClass) ?
                        multipleInstanceRules.get(adapterClass) : null;
        //creation rule was set to one per AdPoint then we just
        //return an uncached instance
        if (creationRule == CreationRule.ONE_PER_AD_POINT) {
            // ONE_PER_AD_POINT instances are never cached.
            return makeNewAdapter(adapterClass, parameters, adPoint);
        }

        //get the ID for this instance
        String id = parameters.getString("type");

        //get cached instances for this id
        HashMap<Dictionary, InterstitialAdAdapter> instances =
                interstitialAdapterInstances.get(id);
        // if the map is null, then no instances of this class
        if (instances == null) {
            //creates an instances map and puts it into into our cached instance
            //map using our id as the key
            instances = new HashMap<Dictionary, InterstitialAdAdapter>();
            interstitialAdapterInstances.put(id, instances);
        }

        //a known rule of ONLY_ONE returns the single cached instance
        if (creationRule != null && creationRule !=
                CreationRule.ONE_PER_UNIQUE_CONFIG) {
            // ONLY_ONE returns whatever is cached under the null key for this type, and creates
            // nothing here.
            return instances.get(null);
        }

        //create a copy of the parameters
        Dictionary uniqueConfig = new Dictionary(parameters);

        //remove all of the parameters that aren't necessary for making it a unique config
        uniqueConfig.remove("CSDatabaseID");
        // These keys do not count toward identity. Configs that differ only in them share one
        // instance.
        uniqueConfig.remove("frequency");
        uniqueConfig.remove("type");

        //try to get an instance from our cache that has the same config
        //if the paramters are equal then we should get back correct
        //instance.
	    InterstitialAdAdapter adapter = instances.get(uniqueConfig);

	    if (adapter == null) {
		    adapter = makeNewAdapter(adapterClass, parameters, adPoint);
		    if (adapter != null) {
			    // The rule is read again because the constructor has just recorded it; on a first
			    // call, creationRule above was still null.
			    if (multipleInstanceRules.get(adapterClass) == CreationRule.ONE_PER_UNIQUE_CONFIG) {
				    instances.put(uniqueConfig, adapter);
			    }
			    else {
				    instances.put(null, adapter);
			    }
		    }
	    }
	    // Null if the reflective construction failed.
	    return adapter;
    }

    /**
     * Creates a new instance of the adapter class through reflection.
     *
     * @param adapterClass
     *      The concrete subclass that was passed into AdPoint
     *      (which already checked for an instance)
     * @param parameters
     *      From the JSON configuration
     * @param adPoint
     *      The AdPoint that was requesting the adapter
     * @return
     *      The InterstitialAdAdapter instance
     */
    private static InterstitialAdAdapter makeNewAdapter(
            Class<? extends InterstitialAdAdapter> adapterClass, Dictionary parameters, AdPoint adPoint) {
        try {
            // The class needs a (Dictionary, AdPoint) constructor of any visibility. Any failure
            // is logged and null is returned.
            Constructor<? extends InterstitialAdAdapter> constructor =
                    adapterClass.getDeclaredConstructor(Dictionary.class,
                            AdPoint.class);
            constructor.setAccessible(true);
            return constructor.newInstance(parameters, adPoint);
        } catch (Exception e) {
            Log.tagE("InterstitialAdAdapter",
                    "Failed to instantiate class of type %s",
                    e, adapterClass.getCanonicalName());
            e.printStackTrace();
        }
        return null;
    }

    /**
     * If the ad does not report the load callback to the CS AdAdapter
     * parent, this can be called to check to see if the ad has loaded.
     * If it has, it will automatically call loadedAd()
     *
     * @param listener
     *      A <code>LoadAdListener</code> that should not be null.
     * @param msTimeCheck
     *      The number of milliseconds to wait between loop checks
     */
    protected void listenForLoad(final LoadAdListener listener,
           final long msTimeCheck) {
        //listenForLoad() will post a repeating Runnable to
        //this instance of the handler.
        if (checkDownloadedHandler == null) {
            // The Handler binds to the thread of the first call, and every check runs there.
            checkDownloadedHandler = new Handler();
        }

        final Runnable loadCheck = new Runnable() {
            @Override
            public void run() {
                // Polling stops once the ad is loaded or the listener stops asking for more
                // checks.
                if (listener.isAdLoaded()) {
                    if (listener.shouldNotifyAdLoaded()) {
                        loadedAd();
                    }
                    //remove Runnable from Handler's queue so it isn't
                    //posted again.
                    checkDownloadedHandler.removeCallbacks(this);
                } else if (listener.shouldContinueChecking()) {
                    //if the listener should continue checking,
                    //re-run the Runnable after waiting
                    //a specified amount of time
                    checkDownloadedHandler.postDelayed(this, msTimeCheck);
                }
            }
        };
        //Move the Runnable to the Handler's message queue
        //so it can be executed asap
        checkDownloadedHandler.post(loadCheck);
    }

	/*
	 *  Shows the ad on the UI thread if it is ready; otherwise runs runWhenDone.
	 */
    void doShowInterstitial(final Runnable runWhenDone) {
        // This first check is a fast path; adReady is checked again on the UI thread before
        // showing.
        if (adReady) {
            ConcreteApplication.getConcreteApplication().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Make sure no one changed adReady in the meantime.
                    if (adReady) {
                        // Cleared before showing so a second call cannot show the same ad.
                        // runOnClose is kept until didHideModalView.
                        adReady = false;
                    	runOnClose = runWhenDone;
                        showInterstitial();
                    }
                    else if (runWhenDone != null) {
                    	// The caller may be waiting on this, so run it anyway.
                        Director.runOnMainThread("doShowInterstitial", runWhenDone);
                    }
                }
            });
        } else if (runWhenDone != null) {
        	// When not ready, runWhenDone runs at once on the caller's thread.
        	runWhenDone.run();
        }
    }

	/**
	 * Subclasses should implement this method.
     *
	 * <p> This must cause a modal view popup to occur.  When the modal view
	 * has been visible on the screen and then has been dismissed,
	 * notify the AdAdapter by calling the
     * <code>didHideModalView()</code> method.
	 */
	protected abstract void showInterstitial();

    protected void listenForAppResume() {
        // Registered at most once until stopListeningForAppResume clears it.
        if (onResumeRunnable == null) {
            onResumeRunnable = new Runnable() {
                @Override
                public void run() {
		            Sauron.logV(getType() + ": app resumed before interstitial reported close");
		            resumedBeforeClose();
	            }
            };
            ConcreteApplication.getConcreteApplication().runBeforeResume(onResumeRunnable);
        }
    }

    protected void stopListeningForAppResume(){
        if (onResumeRunnable != null) {
        	ConcreteApplication.getConcreteApplication().removeRunnableResumeListener(onResumeRunnable);
	        onResumeRunnable = null;
        }
    }

	/**
	 * Called if the app resumes while listening for it, before the
	 * ad reported that it closed.
	 */
	protected void resumedBeforeClose() {
	}

	/**
	 * @param isDisplayingNow
	 *      Whether the ad would be shown right away.
	 * @return
	 *      Return true here if there is an ad loaded that
	 *      should override another ad.
	 */
	protected boolean isAvailableForOverride(boolean isDisplayingNow) {
		return false;
	}

	/**
	 * Return true if this particular instance of the ad adapter
	 * should override the currently loaded or loading ad
	 * after it failed to load.
	 *
	 * @return
	 *          Returns false by default.
	 */
	protected boolean shouldOverrideCurrentAdIfAvailable() {
		return false;
	}

}
