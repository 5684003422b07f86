/*
 * Loads ads for one named placement. It picks the adapter class registered under its type string,
 * listens to that adapter's load notifications, and makes it the current adapter once it reports
 * ready. The static block registers an adapter only when its backing SDK class can be loaded, and
 * it turns app pause and resume into notifications that cancel and reschedule each instance's
 * retry timer. rolloverAds is the central step: it either obtains a loading adapter or schedules a
 * delayed retry. Network recovery, new configuration, load failures and expiry all lead back to
 * it. Separate loading and current adapters keep a shown ad in use while the next one loads.
 */
package com.welronix.ads;

import android.os.Handler;
import android.os.Looper;

import com.welronix.system.ConcreteApplication;
import com.welronix.system.Reachability;
import com.welronix.system.analytics.Analytics;
import com.welronix.ui.Director;
import com.welronix.util.Log;
import com.welronix.util.NotificationCenter;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.util.HashMap;
import java.util.Map;

/**
 * Subclasses other than InterstitialAdPoint must be BannerAdPoint, because adapterAdExpired casts
 * to one of those two.
 */
public abstract class AdPoint {
	public enum AdPointType {
		Banner, StaticInterstitial, VideoInterstitial, Custom
	}

	/**
	 * Posted by the static block's pause and resume runnables, and observed by every instance
	 * through the subscriptions made in its constructor.
	 */
	static final String APPLICATION_PAUSED_NOTIFICATION = "CSMarketingAppPaused";
	static final String APPLICATION_RESUMED_NOTIFICATION = "CSMarketingAppResumed";

	/**
	 * Maps a type string such as "AdMobVideo" to its adapter class; rolloverAds and loadAllAds
	 * look up typeString here, and an unregistered type gives null.
	 */
	static final Map<String, Class<? extends AdAdapter>> adapters = new HashMap<String, Class<? extends AdAdapter>>();

	static {
		// Load all of the 3rd-party ad adapters.
		registerAdapter("com.welronix.ads.concreteads.AdView",
				"ConcreteAd",
				"com.welronix.ads.adapters.ConcreteAdAdapter");
		// Both ConcreteAd names depend on the same root class, so they are registered together or
		// not at all.
		registerAdapter("com.welronix.ads.concreteads.AdView",
				"ConcreteAdInterstitial",
				"com.welronix.ads.adapters.ConcreteInterstitialAdAdapter");

		// The root class is the adapter itself, so this check only confirms that the adapter class
		// can be loaded.
		registerAdapter("com.welronix.ads.adapters.RateMePromptAdapter",
				"SystemRatePrompt",
				"com.welronix.ads.adapters.RateMePromptAdapter");

		registerAdapter("com.google.android.gms.ads.interstitial.InterstitialAd", "AdMobInterstitial", "com.welronix.ads.adapters.AdMobInterstitialAdapter");
		registerAdapter("com.google.android.gms.ads.rewarded.RewardedAd", "AdMobVideo", "com.welronix.ads.adapters.AdMobVideoAdapter");

		// Runs once, when the class is first initialized, before any instance subscribes to
		// reachability changes.
		Reachability.startNotifier();

		// We need to stop timers and re-start them when paused / resumed.
		ConcreteApplication application = ConcreteApplication.getConcreteApplication();
		// The runnables only broadcast; each live AdPoint reacts through cancelTimers and
		// restartTimers.
		application.runBeforePause(new Runnable() {
			@Override
			public void run() {
				NotificationCenter.getDefaultCenter().postNotification(APPLICATION_PAUSED_NOTIFICATION, null);
			}
		});
		application.runBeforeResume(new Runnable() {
			@Override
			public void run() {
				NotificationCenter.getDefaultCenter().postNotification(APPLICATION_RESUMED_NOTIFICATION, null);
			}
		});
	}

	public String getAdUnitID() {
		return adUnitID;
	}

	String adPointName, typeString;
	protected String adUnitID;
	AdPointDelegate delegate;
	AdAdapter loadingAdAdapter, currentAdAdapter;
	AdPointType adType = AdPointType.Custom;

	/**
	 * True while a delayed rollover is pending; cancelTimers leaves it true across a pause so that
	 * restartTimers knows to reschedule.
	 */
	boolean waitingForRollover;
	/**
	 * Created lazily in retryRolloverAdsAfterDelay; a no-argument Handler binds to the looper of
	 * the thread that creates it.
	 */
	Handler timerScheduler;
	Runnable doRolloverAdsDelayTimerFire = new Runnable() {
		@Override
		public void run() {
			rolloverAdsDelayTimer();
		}
	};

	/**
	 * Pause and resume observers are added before doInitWithType, so a rollover started there can
	 * already be paused.
	 */
	protected AdPoint(String ad_point_name, String type) {
		this.adPointName = ad_point_name;
		NotificationCenter.getDefaultCenter().addObserver(this, "cancelTimers", APPLICATION_PAUSED_NOTIFICATION, null);
		NotificationCenter.getDefaultCenter().addObserver(this, "restartTimers", APPLICATION_RESUMED_NOTIFICATION, null);
		doInitWithType(type);
	}

	/**
	 * Returns true only if Class.forName loads the class without throwing an Exception.
	 */
	private static boolean classExists(String className) {
		try {
			Class.forName(className);
			return true;
		}
		catch (Exception e) {
			return false;
		}
	}

	/**
	 * The adapter class is loaded only after the root class check passes, so a missing SDK
	 * produces a verbose log instead of an error.
	 */
	private static void registerAdapter(String rootClassName, String name, String className) {
		try {
			if (classExists(rootClassName)) {
				Class<?> adapter = Class.forName(className);
				adapters.put(name, (Class<? extends AdAdapter>) adapter);
			}
			else {
				Log.v(name + " disabled because " + rootClassName + " is missing");
			}
		}
		catch (Exception e) {
			Log.tagE("AdPoint", "Built-in adapter not found or error initializing built in adapter.", e);
			e.printStackTrace();
		}
	}

	/**
	 * Can run again with a new configuration; typeString is replaced, and a pending retry is run
	 * at once with the new type.
	 */
	void doInitWithType(String type) {
		if (currentAdAdapter != null)
			Log.v(
					"Reinitializing ad point " + adPointName + " with freshly-loaded configuration.");

		NotificationCenter.getDefaultCenter().addObserver(this, "reachabilityChanged", "kNetworkReachabilityChangedNotification", null);

		// Save the type so that when we need to reload the ad, we'll reload
		// using this type
		typeString = type;

		// If we ran out of ads and were waiting to reload them, reload them now
		// that we're all set up.
		if (waitingForRollover) {
			Log.v("CSAdPoint: (%s) Rolling over ads because a new configuration was loaded.", adPointName);
			// Cancelling first removes the queued timer so that it does not fire a second
			// rollover.
			cancelWaitingForRollover();
			rolloverAds();
		}
	}

	private void unsubscribeFromLoadingNotifications(AdAdapter adapter) {
		// Both subscriptions filter on this adapter as sender, so notifications from other
		// adapters are not affected.
		NotificationCenter.getDefaultCenter().removeObserver(this, "CSAdLoadedNotification", adapter);
		NotificationCenter.getDefaultCenter().removeObserver(this, "CSAdFailedNotification", adapter);
	}

	private void subscribeToLoadingNotifications(AdAdapter adapter) {
		NotificationCenter.getDefaultCenter().addObserver(this, "adapterLoadedAd", "CSAdLoadedNotification", adapter);
		NotificationCenter.getDefaultCenter().addObserver(this, "adapterFailedToLoadAd", "CSAdFailedNotification", adapter);
	}

	/**
	 * Called in adReady with the previous current adapter, which is null for the first ad.
	 */
	private void unsubscribeFromAllNotifications(AdAdapter adapter) {
		NotificationCenter.getDefaultCenter().removeObserver(this, "CSAdLoadedNotification", adapter);
		NotificationCenter.getDefaultCenter().removeObserver(this, "CSAdFailedNotification", adapter);
		NotificationCenter.getDefaultCenter().removeObserver(this, "CSAdWillShowModalViewNotification", adapter);
		NotificationCenter.getDefaultCenter().removeObserver(this, "CSAdDidShowModalViewNotification", adapter);
		NotificationCenter.getDefaultCenter().removeObserver(this, "CSAdWillHideModalViewNotification", adapter);
		NotificationCenter.getDefaultCenter().removeObserver(this, "CSAdDidHideModalViewNotification", adapter);
		NotificationCenter.getDefaultCenter().removeObserver(this, "CSAdClickedNotification", adapter);
		NotificationCenter.getDefaultCenter().removeObserver(this, "CSAdExpiredNotification", adapter);
		NotificationCenter.getDefaultCenter().removeObserver(this, "CSAdIncentivizedActionCompletedNotification", adapter);
	}

	private void  subscribeToUseNotifications(AdAdapter adapter) {
		NotificationCenter.getDefaultCenter().addObserver(this, "adapterWillShowModalView", "CSAdWillShowModalViewNotification", adapter);
		NotificationCenter.getDefaultCenter().addObserver(this, "adapterDidShowModalView", "CSAdDidShowModalViewNotification", adapter);
		NotificationCenter.getDefaultCenter().addObserver(this, "adapterWillHideModalView", "CSAdWillHideModalViewNotification", adapter);
		NotificationCenter.getDefaultCenter().addObserver(this, "adapterDidHideModalView", "CSAdDidHideModalViewNotification", adapter);

		// This is the notification through which we'll be notified if the
		// active (already-loaded) ad expires.
		// Note: *only* subscribe to this in the context of use.
		NotificationCenter.getDefaultCenter().addObserver(this, "adapterAdClicked", "CSAdClickedNotification", adapter);
		NotificationCenter.getDefaultCenter().addObserver(this, "adapterAdExpired", "CSAdExpiredNotification", adapter);
		NotificationCenter.getDefaultCenter().addObserver(this, "adapterAdIncentivizedActionCompleted", "CSAdIncentivizedActionCompletedNotification", adapter);
	}

	/**
	 * Banner adapters return right after starting a load, and become current only through their
	 * loaded notification. Other adapters become current immediately if already ready, or
	 * otherwise start loading. While the loading adapter is unresolved, later calls just
	 * reschedule themselves.
	 */
	void rolloverAds() {
		if (loadingAdAdapter != null) {
			// We're already loading an ad; try again later.
			Log.v("CSAdPoint: (%s) Ad adapter not ready, will try again later ", adPointName);
			retryRolloverAdsAfterDelay();
			return;
		}

		Log.v("Rollover ads for ad point " + adPointName + ". Trying adapter of type: " + typeString);
		// An unknown typeString passes a null class here; a null result is handled by the retry
		// below.
		loadingAdAdapter = AdAdapter.getAdapter(adapters.get(typeString), typeString, this);
		if (loadingAdAdapter == null) {
			// Couldn't get an ad adapter for this ad point.
			Log.v("CSAdPoint: (%s) Failed to get loading ad adapter, will try again later ", adPointName);
			retryRolloverAdsAfterDelay();
			return;
		}

		// doLoadFreshBannerAd may skip the network load and report loaded directly, so the
		// subscription has to exist before it runs.
		if (loadingAdAdapter instanceof BannerAdAdapter) {
			subscribeToLoadingNotifications(loadingAdAdapter);
			if (!loadingAdAdapter.adReady) {
				loadingAdAdapter.ensureAdLoading();
			}
			((BannerAdAdapter) loadingAdAdapter).doLoadFreshBannerAd();
			return;
		}

		if (loadingAdAdapter.adReady) {
			adReady(loadingAdAdapter);
		}
		else {
			subscribeToLoadingNotifications(loadingAdAdapter);
			loadingAdAdapter.ensureAdLoading();
		}

		// An unknown connection counts as offline here, so a retry is scheduled even though an
		// adapter was just set loading.
		if (Reachability.getCurrentConnectionType() == Reachability.TYPE_NONE || Reachability.getCurrentConnectionType() == Reachability.TYPE_UNKNOWN) {
			// No network connection; retry after a delay
			Log.v("CSAdPoint: (%s) Refreshing ad after delay because there is no network connection", adPointName);
			retryRolloverAdsAfterDelay();
		}
	}

	/**
	 * Only a connection type of NONE is ignored here; UNKNOWN counts as reachable. The rollover
	 * runs only if a retry was pending.
	 */
	void reachabilityChanged(com.welronix.util.Notification notification) {
		if (Reachability.getCurrentConnectionType() != Reachability.TYPE_NONE) {
			// Roll over on the UI thread.
			ConcreteApplication.getConcreteApplication().runOnUiThread(new Runnable() {
				@Override
				public void run() {
					if (waitingForRollover) {
						Log.v("CSAdPoint: (%s) Cancelling roll over waiting timer and refreshing immediately because network is now reachable.", adPointName);
						cancelWaitingForRollover();
						rolloverAds();
					}
				}
			});
		}
	}

	/**
	 * Removing the callback before clearing the flag keeps a stale timer from firing after the
	 * state says nothing is pending.
	 */
	private void cancelWaitingForRollover() {
		if (timerScheduler != null) {
			timerScheduler.removeCallbacks(doRolloverAdsDelayTimerFire);
		}
		waitingForRollover = false;
	}

	/**
	 * The default delay is 30 seconds, and the delegate may change it through the array slot. For
	 * example, writing 2.5 posts after 2500 ms, while writing -1 keeps 30 seconds (30000 ms). Any
	 * pending timer is cancelled first, so at most one callback is queued.
	 */
	void retryRolloverAdsAfterDelay() {
		float duration = 30;
		if (delegate != null) {
			float[] durationRef = new float[] { duration };
			delegate.adShouldKeepTryingToGetAdAfterDelay(this, durationRef);
			if (durationRef[0] >= 0) {
				duration = durationRef[0];
			}
		}
		if (waitingForRollover) {
			cancelWaitingForRollover();
		}
		if (timerScheduler == null) {
			timerScheduler = new Handler();
		}
		timerScheduler.postDelayed(doRolloverAdsDelayTimerFire, (long)(duration * 1000));
		waitingForRollover = true;
		Log.v("CSAdPoint: (%s) Waiting " + duration + " seconds before retrying ads.", adPointName);
	}

	private void rolloverAdsDelayTimer() {
		// We just came out of a wait and are now ready to call rolloverAds
		// again. If it fails, we'll have to wait again.
		Log.v("CSAdPoint: (%s) Rollover delay timer fired", adPointName);
		// Cleared before rolling over so that a failed attempt can set it again through a new
		// retry.
		waitingForRollover = false;
		rolloverAds();
	}

	/**
	 * The flag is restored after cancelling so that resume reschedules the retry; the delay then
	 * restarts from its full length.
	 */
	void cancelTimers(com.welronix.util.Notification notification) {
		if (waitingForRollover) {
			Log.v("CSAdPoint: (%s) Cancelling roll over waiting timer", adPointName);
			cancelWaitingForRollover();
			waitingForRollover = true;
		}
	}

	void restartTimers(com.welronix.util.Notification notification) {
		if (waitingForRollover)
			retryRolloverAdsAfterDelay();
	}

	/**
	 * Notifications from adapters other than the loading one are ignored. The old current adapter
	 * loses every subscription, and the new one gains use notifications only. Clearing
	 * loadingAdAdapter lets the next rollover start.
	 */
	void adReady(AdAdapter adapter) {
		if (adapter == loadingAdAdapter) {
			unsubscribeFromAllNotifications(currentAdAdapter);
			unsubscribeFromLoadingNotifications(loadingAdAdapter);
			currentAdAdapter = adapter;
			subscribeToUseNotifications(adapter);
			loadingAdAdapter = null;
			Log.v("Ad ready for ad point " + adPointName + ". Current adapter type: " + currentAdAdapter.getType());
			if (delegate != null) {
				delegate.adDidReceiveAd(this);
			}
		}
	}

	public void requestFreshAd() {
		if (loadingAdAdapter == null) { // protect against double-calling if
			// client gets in a bad state
			Log.v("CSAdPoint: (%s) Scheduling rollover because fresh ad was requested", adPointName);
			// requestFreshAd may be called from a background thread, so run
			// this code on the UI thread to avoid synchronization problems
			if (Thread.currentThread() != Looper.getMainLooper().getThread()) {
				// loadingAdAdapter is checked again on the UI thread because another rollover may
				// have started between the post and the run.
				Director.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						if (loadingAdAdapter == null) {
							rolloverAds();
						}
						else {
							Log.v("CSAdPoint: (%s) Cancelling previously scheduled rollover because somebody beat us to it. Currently loading adapter = " + loadingAdAdapter, adPointName);
						}

					}
				}, false);
			}
			else {
				rolloverAds();
			}
		}
		else {
			Log.v("CSAdPoint: (%s) Already refreshing ad! Currently loading adapter = " + loadingAdAdapter, adPointName);
		}
	}
	
	/**
	 * Uses a separate adapter instance that is not stored as the loading or current adapter.
	 */
	public void loadAllAds() {
		Class<? extends AdAdapter> adapterClass = adapters.get(typeString);
		if (adapterClass != null) {
			AdAdapter adapter = AdAdapter.getAdapter(adapterClass, typeString, this);
			if (adapter != null) {
				adapter.loadAllAds();
			}
		}
	}

	public String getCurrentAdType() {
		return currentAdAdapter == null ? null : currentAdAdapter.getType();
	}

	public String getCurrentAdNetwork() {
		return currentAdAdapter == null ? null : currentAdAdapter.getNetwork();
	}

	public String getCurrentMediatedAdNetwork() {
		return currentAdAdapter == null ? null : (currentAdAdapter.getMediatedNetwork());
	}

	public String getAdPointName() {
		return adPointName;
	}

	public void setDelegate(AdPointDelegate delegate) {
		this.delegate = delegate;
	}

	public AdPointDelegate getDelegate() {
		return delegate;
	}

	void adapterLoadedAd(com.welronix.util.Notification notification) {
		Log.v("CSAdPoint: (%s) Adapter loaded ad: %s", adPointName, ((AdAdapter)notification.getObject()).getType());
		adReady((AdAdapter) notification.getObject());
	}

	/**
	 * The reason defaults to "unknown" when the key is absent and becomes "null" when the key is
	 * present with a null value.
	 */
	void adapterFailedToLoadAd(com.welronix.util.Notification notification) {
		final AdAdapter adapter = (AdAdapter) notification.getObject();
		String reason = "unknown";
		Map<String, Object> userInfo = notification.getUserInfo();
		if (userInfo != null && userInfo.containsKey("CSAdFailureReason")) {
			Object reasonObject = userInfo.get("CSAdFailureReason");
			reason = reasonObject == null ? "null" : reasonObject.toString();
		}
		Log.v("CSAdPoint: (%s) Scheduling rollover because %s failed to load an ad. Reason: (%s)", adPointName, adapter, reason);
		// No-retry applies only to the loading adapter, and only when the flag is the Boolean.TRUE
		// instance, compared by reference.
		final AdAdapter failedAdapter = (adapter == loadingAdAdapter && userInfo != null && Boolean.TRUE == userInfo.get("CSAdFailureDontRetry") ? adapter : null);
		// On the UI thread there are three cases: a no-retry failure stops loading and drops any
		// pending retry; a loading adapter's failure is dropped and retried after the delay; a
		// failure from any other adapter triggers an immediate rollover.
		Director.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (failedAdapter != null) {
					// The adapter asked not to be retried; stop loading.
					unsubscribeFromLoadingNotifications(failedAdapter);
					loadingAdAdapter = null;
					cancelWaitingForRollover();
				}
				else if (adapter == loadingAdAdapter) {
					// The failed adapter loads no more; a fresh one is tried after the retry delay.
					unsubscribeFromLoadingNotifications(adapter);
					loadingAdAdapter = null;
					retryRolloverAdsAfterDelay();
				}
				else {
					rolloverAds();
				}
			}
		}, false);
	}

	void adapterAdClicked(com.welronix.util.Notification notification) {
		// currentAdAdapter is used without a null check, since click notifications are subscribed
		// only for the current adapter in subscribeToUseNotifications.
		logEvent("Ad Clicked", currentAdAdapter.getType(), currentAdAdapter.getNetwork());
		if (delegate != null) {
			delegate.adClicked(this);
		}
	}

	void adapterAdExpired(com.welronix.util.Notification notification) {
		Log.v("CSAdPoint: (%s) Requesting a fresh ad because " + notification.getObject() + " expired.", adPointName);
		// Run requestFreshAd on the UI thread to avoid synchronization problems
		Director.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// Interstitial points re-request an interstitial, and all other points are cast to
				// BannerAdPoint to request a fresh ad.
				if (AdPoint.this instanceof InterstitialAdPoint) {
					((InterstitialAdPoint)AdPoint.this).requestInterstitialAd();
				}
				else {
					((BannerAdPoint)AdPoint.this).requestFreshAd();
				}
			}
		}, 0.0f);
	}

	void adapterWillShowModalView(com.welronix.util.Notification notification) {
		Log.v("CSAdPoint: (%s) Adapter (%s) will show modal view", adPointName, notification.getObject());
		if (delegate != null)
			delegate.adWillShowModalView(this);
	}

	void adapterDidShowModalView(com.welronix.util.Notification notification) {
		Log.v("CSAdPoint: (%s) Adapter (%s) did show modal view", adPointName, notification.getObject());
		if (delegate != null)
			delegate.adDidShowModalView(this);
	}

	void adapterWillHideModalView(com.welronix.util.Notification notification) {
		Log.v("CSAdPoint: (%s) Adapter (%s) will hide modal view", adPointName, notification.getObject());
		if (delegate != null)
			delegate.adWillHideModalView(this);
	}

	void adapterDidHideModalView(com.welronix.util.Notification notification) {
		Log.v("CSAdPoint: (%s) Adapter (%s) did hide modal view", adPointName, notification.getObject());
		if (delegate != null)
			delegate.adDidHideModalView(this);
	}

	void adapterAdIncentivizedActionCompleted(com.welronix.util.Notification notification) {
		Log.v("CSAdPoint: (%s) Adapter (%s) Ad Incentivized Action Completed", adPointName, notification.getObject());
		if (delegate != null) {
			delegate.incentivizedActionCompleted(this);
		}
	}

	@Override
	public String toString() {
		// Builds the default Object string, then the name and the classes of the loading and
		// current adapters when present.
		StringBuilder ret = new StringBuilder(super.toString());
		ret.append(' ');
		ret.append(adPointName);
		if (loadingAdAdapter != null) {
			ret.append("; Loading ");
			ret.append(loadingAdAdapter.getClass());
		}
		if (currentAdAdapter != null) {
			ret.append("; Current ");
			ret.append(currentAdAdapter.getClass());
		}
		return ret.toString();
	}

	/**
	 * Adapter extra arguments are added last, so they override base keys with the same name.
	 * Clicked and Displayed events also send a revenue event and read currentAdAdapter without a
	 * null check. A missing name is recorded to Crashlytics as a non-fatal exception after
	 * logging.
	 */
	void logEvent(String name, String adTypeName, String adNetwork) {
		Log.d(name + " " + adTypeName + " " + adNetwork);

		Map<String, String> args = new HashMap<String, String>();
		args.put("adTypeName", adTypeName);
		args.put("adDisplayType", adType.toString());
		args.put("adPointName", adPointName);
		args.put("adNetwork", adNetwork);

		Map<String, String> extraArgs = (currentAdAdapter != null) ? currentAdAdapter.getExtraArgumentsForAnalytics(name) : null;
		if (extraArgs != null) {
			args.putAll(extraArgs);
		}

		Analytics.logEventWithTarget(name, -5, new Object[]{args});

		// track Ad revenue calculations from AppsFlyer
		if (name.equals("Ad Clicked") || name.equals("Ad Displayed")) {
			Map<String, String> afArgs = new HashMap<String, String>();
			afArgs.put("af_adrev_network_name", adNetwork);
			afArgs.put("af_adrev_ad_type", adType.toString());
			afArgs.put("af_adrev_mediated_network_name", currentAdAdapter.getMediatedNetwork());
			afArgs.put("af_adrev_placement_id", adPointName);
			Analytics.logEventWithTarget(name.equals("Ad Clicked") ? "af_ad_click" : "af_ad_view", 4, new Object[]{afArgs});
		}

		// This is to help track down bugs where the ad name is not set in time
		if (adPointName == null || adPointName.isEmpty()) {
			FirebaseCrashlytics.getInstance().recordException(new IllegalArgumentException("adPointName not set while logging ad event"));
		}
	}
}
