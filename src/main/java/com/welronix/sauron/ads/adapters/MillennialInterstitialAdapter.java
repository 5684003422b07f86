/*
 * Adapts Millennial Media full-screen interstitials to InterstitialAdAdapter. The constructor
 * builds a single MMAdView when an ad ID exists, sharing the banner adapter's view-ID counter and
 * user-info metadata. A load either succeeds at once when the view already holds an ad, or calls
 * fetch and polls through the LoadAdListener methods. The caching callback and the poll race to
 * report, and the notified flag lets only the first through. Consecutive cache failures are
 * counted in shared preferences, and the SDK cache is reset on reaching the limit. Showing
 * registers a runnable, run before focus returns, that emits the hide notifications.
 */
package com.welronix.sauron.ads.adapters;

import com.welronix.sauron.Sauron;
import com.welronix.sauron.ads.AdPoint;
import com.welronix.sauron.ads.InterstitialAdAdapter;
import com.welronix.sauron.ads.LoadAdListener;
import com.welronix.system.ConcreteApplication;
import com.welronix.system.Preferences;
import com.welronix.util.Dictionary;
import com.millennialmedia.android.MMAdView;
import com.millennialmedia.android.MMAdViewSDK;

import java.util.Hashtable;

public class MillennialInterstitialAdapter extends InterstitialAdAdapter implements MMAdView.MMAdListener, LoadAdListener {
	/**
	 * Once the consecutive failure count reaches this value, it restarts at 0 and
	 * MMAdViewSDK.resetCache is called.
	 */
	private static final int MAX_FAILURES_BEFORE_RESET = 2;
	private static final String MM_FAILURES_KEY = "MillennialMediaFailuresCountKey";
	
    private final MMAdView mmAdView;
    private boolean showingAd;
    private Runnable onResumeListener;
    private boolean resumeListenerAdded;
    /**
     * Set once a load outcome has been reported for the current loadAd; timeout counts poll ticks
     * for the same load.
     */
    private boolean notified;
    private int timeout;
	
    public MillennialInterstitialAdapter(Dictionary configuration, AdPoint adPoint) {
        super(configuration, adPoint);
    	
        String apid;
    	if (Sauron.shouldLoadSampleAds()) {
    	    apid = "28911";
    	} else {
    	    apid = configuration.getString("key");
    	}

    	// A null mmAdView marks a missing key: loadAd reports failure, and showInterstitial takes
    	// its fallback path.
    	if (apid != null) {
    		mmAdView = new MMAdView(ConcreteApplication.getConcreteApplication(), apid, "MMFullScreenAdTransition", true, null);
    		mmAdView.setId(MillennialAdapter.MMAdViewID++);
    		mmAdView.setListener(this);

            Hashtable<String,String> metaHash = new Hashtable<String,String>();
            MillennialAdapter.setupRequestWithUserInfo(metaHash, mmAdView);    		
            mmAdView.setMetaValues(metaHash);
    	} else {
    	    mmAdView = null;
    	}
    }
    
    @Override
    protected void showInterstitial() {
        if (mmAdView != null && mmAdView.check()) {
            showingAd = true;
            // Registers the resume runnable at most once; it clears showingAd, emits the hide pair
            // and unregisters itself when focus returns.
            if (!resumeListenerAdded) {
                Sauron.logV("CS Millennial Interstitial: Adding resume listener");
                resumeListenerAdded = true;
                if (onResumeListener == null) {
                    onResumeListener = new Runnable() {
                        public void run() {
                            if (showingAd) {
                                Sauron.logV("CS Millennial Interstitial: Resumed from interstitial ad");
                                showingAd = false;
                                willHideModalView();
                                didHideModalView();
                                
                                ConcreteApplication.getConcreteApplication().removeRunnableListener(this);
                                resumeListenerAdded = false;
                            }
                        }
                    };
                }
                ConcreteApplication.getConcreteApplication().runBeforeFocusGained(onResumeListener);
            }
            
            // willShowModalView comes before display and didShowModalView after it, whatever the
            // outcome; if check or display fails, the hide pair follows at once and showingAd is
            // cleared, so the resume runnable does nothing.
            willShowModalView();
            boolean success = mmAdView.check();
            if (success) {
                success = mmAdView.display();
            }
            didShowModalView();
            if (!success) {
                showingAd = false;
                willHideModalView();
                didHideModalView();
            }
        } else {
            // Fallback: the full show-then-hide sequence is emitted so the base class still sees
            // the modal close.
            Sauron.logV("CS Millennial Interstitial: showInterstitial called when no interstitial ready!");
            willShowModalView();
            didShowModalView();
            willHideModalView();
            didHideModalView();
        }
    }

    @Override
    protected void loadAd() {
		Sauron.logV("CS Millennial Interstitial: Load ad");
        // Resetting both before branching starts a fresh race between the caching callback and the
        // poll.
        notified = false;
        timeout = 0;
    	if (mmAdView == null)
    	{
    	    notified = true;
            super.failedToLoadAd(new RuntimeException("Configuration did not include a key."), true, 1);
    	}
    	else if (mmAdView.check()) {
    	    notified = true;
    		markPreferencesForLoadedAd();
			super.loadedAd();
    	}
        else {
            // Poll for the load every second until notified or timed out
            listenForLoad(this, 1000L);
        	    	    
    	    // fetch is issued only after polling is set up.
    	    mmAdView.fetch();
        }
    }
    
    @Override
    protected void scheduleTimeout() {
        // do nothing
    }
    
    @Override
    public boolean isAdLoaded() {
        return mmAdView.check();
    }
    
    @Override
    public boolean shouldNotifyAdLoaded() {
        // Returns true at most once per load; the first caller claims the report by setting
        // notified.
        if (notified) {
            return false;
        } else {
            notified = true;
            return true;
        }
    }
    @Override
    public boolean shouldContinueChecking() {
        // Each call counts one tick; polling stops once anything has reported, and the 20th
        // unanswered tick reports failure itself.
        if (notified) {
            return false;
        } else if (++timeout >= 20) {
            notified = true;
            timeout = 0;
            super.failedToLoadAd(null, false, 1);
            return false;
        } else {
            return true;
        }        
    }
    
    @Override
    public String getType() {
        return "MillennialInterstitial";
    }

	@Override
	public String getNetwork() {
		return "Millennial";
	}

    public void MMAdRequestIsCaching(MMAdView adview) {
		Sauron.logV("CS Millennial Interstitial: Request is Caching Ad");    	
    }

    public void MMAdCachingCompleted(MMAdView adview, boolean success) {
		Sauron.logV("CS Millennial Interstitial: Caching complete");
		// Reports only if nothing else did: success clears the failure count, while failure
		// increments it and passes 2 as the last argument.
		if (!notified) {
		    notified = true;
            if (success) {
                markPreferencesForLoadedAd();
                super.loadedAd();
            } else {
                markPreferencesForFailedAd();
                super.failedToLoadAd("Unable to load cached ad.", false, 2);
            }
		}
    }
    
    /**
     * Example: a stored 0 becomes 1; the next failure reaches 2, which triggers resetCache and
     * stores 0.
     */
    private void markPreferencesForFailedAd() {
        int failuresCount = Preferences.getSharedPreferences().getInt(MM_FAILURES_KEY);
        failuresCount++;
        if (failuresCount >= MAX_FAILURES_BEFORE_RESET) {
            failuresCount = 0;
            MMAdViewSDK.resetCache(ConcreteApplication.getConcreteApplication());
        }
        Preferences.getSharedPreferences().set(MM_FAILURES_KEY, failuresCount);
    }

    private void markPreferencesForLoadedAd() {
        Preferences.getSharedPreferences().set(MM_FAILURES_KEY, 0);
    }

	public void MMAdClickedToOverlay(MMAdView adview) {
        super.adClicked();
	}

	/**
	 * These three callbacks do nothing; load outcomes come only from the check in loadAd, the
	 * caching callback and the poll.
	 */
	public void MMAdFailed(MMAdView adView) {}

	public void MMAdOverlayLaunched(MMAdView adview) {}

	public void MMAdReturned(MMAdView adView) {}	
}
