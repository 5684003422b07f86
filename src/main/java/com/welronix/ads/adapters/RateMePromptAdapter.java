/*
 * Gates and shows an in-app rating prompt through the interstitial ad pipeline. The constructor
 * records the start time and reads the required session length and prompt type from the
 * "ratePrompt" configuration. loadAd reports a load when forced, or when the version check, the
 * disabled flag and the elapsed time all allow it. showInterstitial builds an implementation from
 * the factory for that type around the private delegate, then either shows it or plays the modal
 * callbacks with no UI. The delegate forwards those callbacks, logs the outcome held in result,
 * and stores the user's opt-outs in preferences.
 */
package com.welronix.ads.adapters;

import android.os.SystemClock;

import com.welronix.ads.AdPoint;
import com.welronix.ads.InterstitialAdAdapter;
import com.welronix.ads.concreteads.DefaultRateMePromptImplementation;
import com.welronix.system.ConcreteApplication;
import com.welronix.system.Preferences;
import com.welronix.system.analytics.Analytics;
import com.welronix.util.ConfigManager;
import com.welronix.util.Dictionary;

import java.util.HashMap;
import java.util.Map;

public class RateMePromptAdapter extends InterstitialAdAdapter {
    public static final String DONT_SHOW_AGAIN_KEY = "CSMarketing:CSRatemePopup:dontShowAgain";
    public static final String LAST_RATED_VERSION_KEY = "CSMarketing:CSRatemePopup:lastRatedVersion";
    public static boolean forceShow = false;
    private boolean popupCanBeShown;

    public static long requiredSessionTime = 0;
    public static long startTime = 0;
    public static long lastSessionTime = 0;
    private String rateURL;

    private static boolean disabled = false;

    private static final String DEFAULT_FACTORY_KEY = "default";
    /**
     * Shared by every instance; setImplementationFactory replaces any factory already stored under
     * the same type key.
     */
    private static Map<String, ImplementationFactory> factories;

    private AdPoint adPoint;
    private String type;

    private String result;

    public static void setImplementationFactory(String type, ImplementationFactory factory) {
        factories.put(type, factory);
    }

    static {
        factories = new HashMap<String, RateMePromptAdapter.ImplementationFactory>();
        factories.put(DEFAULT_FACTORY_KEY, new DefaultRateMePromptImplementation.Factory());
    }

    protected RateMePromptAdapter(AdPoint adPoint) {
        super(adPoint, InterstitialAdAdapter.CreationRule.ONE_PER_AD_POINT);
        Dictionary configuration = ConfigManager.getCachedConfiguration().getDictionary("ratePrompt", false);
        // Only the first adapter in the process sets the start time, so later instances keep
        // measuring from that same moment.
        if (startTime == 0) {
        	startTime = SystemClock.elapsedRealtime();
        }
        lastSessionTime = 0;
        if (requiredSessionTime == 0) {
            // The configured value is in seconds; the default of 1200 becomes 1,200,000 ms.
            requiredSessionTime = configuration.getLong("sessionTime", 60 * 20) * 1000;
        }
        // Evaluated once here; a later change to forceShow or disabled still counts because loadAd
        // checks both flags again.
        popupCanBeShown = canShowPopupForThisVersion();

        this.rateURL = "http://play.google.com/store/apps/details?id=com.welronix.pbachallenge_androidmarket";
        this.adPoint = adPoint;
        type = configuration.getString("promptType", DEFAULT_FACTORY_KEY);
    }

    public static void setDisabled(boolean disabled) {
        RateMePromptAdapter.disabled = disabled;
    }

    @Override
    public String getType() {
        return "SystemRatePrompt";
    }

    @Override
    public String getNetwork() {
        return "Concrete";
    }

    @Override
    public boolean getLogEvents() {
        return false;
    }

    @Override
    protected void loadAd() {
    	if (forceShow || (popupCanBeShown && !disabled && sufficientSessionTimeElapsed())) {
    		loadedAd();
    	} else {
            // The second argument is true exactly when the version or opt-out check blocked the
            // prompt, as opposed to the time or disabled check.
            failedToLoadAd(null, !popupCanBeShown, AD_ERROR_ADDITIONAL, true);
    	}
    }
    
    @Override
    protected void showInterstitial(String screenID) {
    	RateMePromptImplementation implementation;
    	if (factories.containsKey(this.type)) {
    		implementation = factories.get(this.type).createImplementation(this.delegate);
    	} else {
    		implementation = factories.get(DEFAULT_FACTORY_KEY).createImplementation(this.delegate);
    	}
    	result = null;
    	// When the prompt is skipped, all four modal callbacks fire back to back, so the caller
    	// still sees a complete show and hide. result stays null, so nothing is logged on hide.
    	if (!forceShow && (!implementation.canShow(this.adPoint) || ConcreteApplication.getConcreteApplication().hasRatedThisVersion())) {
    		willShowModalView();
			didShowModalView();
			willHideModalView();
			didHideModalView();
    	} else {
			// Moves the session baseline forward. For example, with a start of 0, a requirement of
			// 1,200,000 and a show at 1,500,000, the next load needs elapsed time above 2,700,000.
			lastSessionTime = SystemClock.elapsedRealtime() - startTime;
    		willShowModalView();
    		implementation.showPrompt();
    		// Stays "OK" unless the delegate overwrites it with "Later" or "No" before
    		// willHideModalView logs it.
    		result = "OK";
    		Analytics.logEventWithTarget("Ratings Prompt Shown", 2);
    	}
    }
    
    private boolean canShowPopupForThisVersion() {
    	boolean result;
        if (forceShow)
        {
        	return true;
        }
        if (disabled) {
        	return false;
        }
        // The permanent opt-out wins over the version comparison.
        if (Preferences.getSharedPreferences().getBoolean(DONT_SHOW_AGAIN_KEY))
            result = false;
        else {
            String lastRatedVersion = Preferences.getSharedPreferences().getString(LAST_RATED_VERSION_KEY);
            if (lastRatedVersion == null)
                result = true;
            else {
                // Blocks only the stored version, so a new version name allows the prompt again.
                result = !lastRatedVersion.equals(ConcreteApplication.getConcreteApplication().getVersionName());
            }
        }
        return result;
    }
    
    private boolean sufficientSessionTimeElapsed() {
    	// The comparison is strict, so elapsed time exactly equal to the requirement does not
    	// qualify.
    	return (SystemClock.elapsedRealtime() - startTime - lastSessionTime) > requiredSessionTime;
    }
    
    public interface RateMePromptDelegate {
    	public String getRateURL();
    	public void didShowModalView();
    	public void willHideModalView();
    	public void didHideModalView();
    	public void disallowPopupInThisVersion();
    	public void disallowPopupForever();
    }
    
    public interface RateMePromptImplementation {
    	public boolean canShow(AdPoint point);
    	public void showPrompt();
    }
    
    public interface ImplementationFactory {
    	public RateMePromptImplementation createImplementation(RateMePromptDelegate delegate);
    }
    
    /**
     * Created per adapter, so its callbacks read and write this instance's rateURL, result and
     * popupCanBeShown.
     */
    private RateMePromptDelegate delegate = new RateMePromptDelegate() {
		@Override
		public String getRateURL() {
			return rateURL;
		}
		
		@Override
		public void didShowModalView() {
			RateMePromptAdapter.this.didShowModalView();
		}
		
		@Override
		public void willHideModalView() {
			RateMePromptAdapter.this.willHideModalView();
			if (result != null) {
				Analytics.logEventWithTarget("Ratings Prompt Result", 2, result, "rate");
			}
		}
		
		@Override
		public void didHideModalView() {
			RateMePromptAdapter.this.didHideModalView();
		}

		@Override
		public void disallowPopupInThisVersion() {
            popupCanBeShown = false;
            String version = ConcreteApplication.getConcreteApplication().getVersionName();
            Preferences.getSharedPreferences().set(LAST_RATED_VERSION_KEY, version);
            result = "Later";
		}
		
		@Override
		public void disallowPopupForever() {
			// Stores the version key first and then the permanent flag; the "Later" result it sets
			// is then replaced with "No".
			disallowPopupInThisVersion();
            Preferences.getSharedPreferences().set(DONT_SHOW_AGAIN_KEY, true);
            result = "No";
		}
    };
}
