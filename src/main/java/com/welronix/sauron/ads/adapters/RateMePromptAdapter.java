package com.welronix.sauron.ads.adapters;

import android.os.SystemClock;

import com.welronix.sauron.Sauron;
import com.welronix.sauron.ads.AdPoint;
import com.welronix.sauron.ads.InterstitialAdAdapter;
import com.welronix.sauron.concreteads.DefaultRateMePromptImplementation;
import com.welronix.system.ConcreteApplication;
import com.welronix.system.Preferences;
import com.welronix.system.analytics.Analytics;
import com.welronix.util.Dictionary;
import com.welronix.util.PropertyListFetcher;

import java.util.HashMap;
import java.util.Map;

/**
 * Shows a prompt asking a user to rate this product. This can be disabled via
 * {@link #setDisabled(boolean)}, and it is disabled when a user declines it, either for
 * the current version or forever. The prompt is only loaded once the required session
 * time has elapsed. The default implementation is used if no factory is registered for
 * the configured prompt type. You can set your own implementation factory with
 * {@link #setImplementationFactory(String, ImplementationFactory)}.
 */
public class RateMePromptAdapter extends InterstitialAdAdapter {
	public static final String LAST_RATED_VERSION_KEY = "CSMarketing:CSRatemePopup:lastRatedVersion";
	public static final String DONT_SHOW_AGAIN_KEY = "CSMarketing:CSRatemePopup:dontShowAgain";
	
	private static boolean disabled;
	private boolean popupCanBeShown;

	/**
	 * startTime is set once per process by the first adapter created. lastSessionTime is reset to
	 * 0 by every constructor.
	 */
	public static long startTime;
	public static long lastSessionTime;
	public static long requiredSessionTime;
	
	/**
	 * When true, the pop up will show, ignoring disabled, and any previous responses
	 */
	public static boolean forceShow;
	
	/**
	 * Lets a prompt implementation drive this adapter's modal callbacks and record the user's
	 * decline.
	 */
	public static interface RateMePromptDelegate {
		public String getRateURL();
		public void didShowModalView();
		public void willHideModalView();
		public void didHideModalView();
		public void disallowPopupInThisVersion();
		public void disallowPopupForever();
	}
	
	public static interface RateMePromptImplementation {
		public void showPrompt();
		public boolean canShow(AdPoint adPoint);
	}
	
	public static interface ImplementationFactory {
		public RateMePromptImplementation createImplementation(RateMePromptDelegate delegate);
	}
	
	private static final String DEFAULT_FACTORY_KEY = "default";
	
	static private Map<String, ImplementationFactory> factories = new HashMap<String, ImplementationFactory>();
	
	static {
		factories.put(DEFAULT_FACTORY_KEY, new DefaultRateMePromptImplementation.Factory());
	}
	
	public static void setImplementationFactory(String type, ImplementationFactory factory) {
		// Replaces any factory already registered under this type, including "default".
		factories.put(type, factory);
	}
	
	private String rateURL;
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
			// Logs the result value that was set last, if any.
			if (result != null) {
				Analytics.logEventWithTarget("Ratings Prompt Result", 2, result, "rate");
			}
		}
		
		@Override
		public void didHideModalView() {
			RateMePromptAdapter.this.didHideModalView();;
		}
		
		@Override
		public void disallowPopupInThisVersion() {
			popupCanBeShown = false;
			String versionName = ConcreteApplication.getConcreteApplication().getVersionName();
			Preferences.getSharedPreferences().set(LAST_RATED_VERSION_KEY, versionName);
			result = "Later";
		}
		
		@Override
		public void disallowPopupForever() {
			// Declining forever also stores the version, so both preference checks block the
			// prompt.
			disallowPopupInThisVersion();
			Preferences.getSharedPreferences().set(DONT_SHOW_AGAIN_KEY, true);
			result = "No";
		}
	};
	private String result;
	private AdPoint adPoint;
	private String type;
	
	protected RateMePromptAdapter(Dictionary configuration, AdPoint adPoint) {
		super(configuration, adPoint, InterstitialAdAdapter.CreationRule.ONE_PER_AD_POINT);

		if (startTime == 0) {
			// Session timing starts when the first adapter is created.
			startTime = SystemClock.elapsedRealtime();
		}
		
		lastSessionTime = 0;
		if (requiredSessionTime == 0) {
			// "sessionTime" is in seconds and defaults to 20 * 60 = 1200 s, which is 1,200,000 ms.
			// Only the first nonzero value is kept across adapters; a configured 0 is read again
			// each time.
			requiredSessionTime = (long)(PropertyListFetcher.convertToDouble(configuration.get("sessionTime"), 20 * 60.0) * 1000.0);
		}
		// Computed once at construction. loadAd still checks disabled itself, so later setDisabled
		// calls still apply.
		popupCanBeShown = canShowPopupForThisVersion();
		rateURL = PropertyListFetcher.convertToString(configuration.get("rateURL"), null);
		this.adPoint = adPoint;
		Dictionary appConfig = adPoint.getAppConfig();
		if (appConfig != null) {
			type = appConfig.getString("promptType", DEFAULT_FACTORY_KEY);
		}
	}
	
	/**
	 * Disables the popup for as long as the app keeps running.
	 * @param disableRateMePrompt true to disable the popup
	 */
	public static void setDisabled(boolean disableRateMePrompt) {
		disabled = disableRateMePrompt;
	}

	@Override
	protected void loadAd() {
		if (forceShow || (popupCanBeShown && !disabled && sufficientSessionTimeElapsed())) {
			loadedAd();
		}
		else {
			// The second argument is true only when the user declined for this version or forever.
			failedToLoadAd(null, !popupCanBeShown, 1);
		}
	}

	@Override
	protected void showInterstitial() {
		RateMePromptImplementation implementation;
		// A null type (no app config) or an unregistered type falls back to the default factory.
		if (factories.containsKey(type)) {
			implementation = factories.get(type).createImplementation(delegate);
		}
		else  {
			implementation = factories.get(DEFAULT_FACTORY_KEY).createImplementation(delegate);
		}
		// result is reset so a skipped prompt logs nothing. After showPrompt it is "OK" unless the
		// delegate's disallow methods replace it with "Later" or "No".
		result = null;
		// forceShow skips both the implementation's canShow and the already-rated check. Otherwise
		// a skipped prompt still runs a balanced show/hide cycle.
		if (!forceShow && (!implementation.canShow(adPoint) || Sauron.hasRatedThisVersion())) {
			willShowModalView();
			didShowModalView();
			willHideModalView();
			didHideModalView();
		} else {
			// Stores the session time at this show, so sufficientSessionTimeElapsed counts from it.
			lastSessionTime = SystemClock.elapsedRealtime() - startTime;
			willShowModalView();
			implementation.showPrompt();
			result = "OK";
			
	        Analytics.logEventWithTarget("Ratings Prompt Shown", 2);
		}
	}

	/**
	 * Checks and returns whether the popup is enabled for this version or not
	 * @return true if the popup can be shown
	 */
	private boolean canShowPopupForThisVersion(){
		// forceShow takes priority over disabled and over stored preferences.
		if (forceShow) {
			return true;
		}
		if (disabled) {
			return false;
		}
		if (Preferences.getSharedPreferences().getBoolean(DONT_SHOW_AGAIN_KEY)) {
			return false;
		}
		
		String lastRatedVersion = Preferences.getSharedPreferences().getString(LAST_RATED_VERSION_KEY);
		if(lastRatedVersion == null)
			return true;
		
		return !lastRatedVersion.equals(ConcreteApplication.getConcreteApplication().getVersionName());
	}
	
	private boolean sufficientSessionTimeElapsed()
	{
		// Example: startTime 1,000 and lastSessionTime 0 need elapsedRealtime above 1,201,000.
		// After a show at 1,300,000, the check needs elapsedRealtime above 2,500,000.
		return SystemClock.elapsedRealtime() - startTime - lastSessionTime > requiredSessionTime;
	}

	@Override
	public boolean getLogEvents() {
		return false;
	}

	@Override
	public String getNetwork() {
		return "Concrete";
	}

	@Override
	public String getType() {
		return "SystemRatePrompt";
	}

}
