package com.welronix.ads;

import android.os.Handler;
import android.os.Looper;

import com.welronix.system.ConcreteApplication;
import com.welronix.system.analytics.Analytics;
import com.welronix.ui.Director;
import com.welronix.util.Log;
import com.welronix.util.NotificationCenter;
import com.welronix.util.ReflectionUtils;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.util.HashMap;
import java.util.Map;

public abstract class AdAdapter {
	private Handler timeoutHandler;
	private Runnable timeoutCallback;

	private static final int TIMEOUT = 30; // Seconds

	public static final int AD_ERROR_MISC = 0;
	public static final int AD_ERROR_ADDITIONAL = 1;
	public static final int AD_ERROR_NETWORK = 2;

	boolean adReady;
	boolean adLoading;

	static final String LOADED_NOTIFICATION = "CSAdLoadedNotification";
	static final String FAILED_NOTIFICATION = "CSAdFailedNotification";
	static final String CLICKED_NOTIFICATION = "CSAdClickedNotification";
	static final String EXPIRED_NOTIFICATION = "CSAdExpiredNotification";
	static final String WILL_SHOW_MODAL_VIEW_NOTIFICATION = "CSAdWillShowModalViewNotification";
	static final String DID_SHOW_MODAL_VIEW_NOTIFICATION = "CSAdDidShowModalViewNotification";
	static final String WILL_HIDE_MODAL_VIEW_NOTIFICATION = "CSAdWillHideModalViewNotification";
	static final String DID_HIDE_MODAL_VIEW_NOTIFICATION = "CSAdDidHideModalViewNotification";
	static final String INCENTIVIZED_ACTION_COMPLETED_NOTIFICATION = "CSAdIncentivizedActionCompletedNotification";

	static final String FAILURE_REASON = "CSAdFailureReason";
	static final String DONT_RETRY = "CSAdFailureDontRetry";

	protected AdAdapter(AdPoint adPoint) {
	}

	public void loadAllAds() {

	}

	void timeoutAdapterLoad() {
		Log.v("CSAdAdapter: timeoutTimer fired for %s", this);
		// A timer firing after the ad became ready does nothing.
		if (!adReady) {
			Log.v("CSAdAdapter: %s couldn't load an ad within %d seconds. Giving the next adapter a turn.", this, TIMEOUT);
			timeoutLoad();

			// A timeout counts as canceled, so adReady is cleared and a retry is allowed.
			failedToLoadAd("Ad Adapter Timeout", false, AD_ERROR_ADDITIONAL, true);
		}
	}

	// Called when the ad load has timed out
	protected void timeoutLoad() {

	}

	public String getMediatedNetwork()
	{
		return getNetwork();
	}

	protected void loadedAd() {

		// State changes and the loaded notification run on the UI thread, but the "Ad Filled"
		// event below is logged on the calling thread and may come first.
		ConcreteApplication.getConcreteApplication().runOnUiThread(new Runnable() {
			public void run() {
				unscheduleTimeout();
				adReady = true;
				adLoading = false;
				NotificationCenter.getDefaultCenter().postNotification(LOADED_NOTIFICATION, AdAdapter.this);
			}
		});
		logEvent("Ad Filled", null);
	}

	protected void failedToLoadAd(Object failureReason, boolean dontRetry, int errorCode, boolean canceled) {
		unscheduleTimeout();
		adLoading = false;
		// Without cancel, an ad already loaded stays ready after a failed request.
		if (canceled)
		{
			adReady = false;
		}

		Map<String, Object> error = new HashMap<String, Object>();
		error.put(FAILURE_REASON, failureReason);
		error.put(DONT_RETRY, dontRetry);
		NotificationCenter.getDefaultCenter().postNotification(FAILED_NOTIFICATION, AdAdapter.this, error);

		if (getLogEvents())
		{
			String failureMsg = "No error message";
			// Only network errors go to Crashlytics; codes other than the three constants log no
			// event.
			if (errorCode == AD_ERROR_NETWORK)
			{
				logEvent("Ad Not Filled", failureReason != null ? failureReason.toString() : failureMsg);
				FirebaseCrashlytics.getInstance().setCustomKey("Ad network", getMediatedNetwork());
				FirebaseCrashlytics.getInstance().setCustomKey("Ad type", getType());
				FirebaseCrashlytics.getInstance().setCustomKey("Error message", failureReason != null ? failureReason.toString() : failureMsg);
				FirebaseCrashlytics.getInstance().recordException(new Exception("Ad playback failure"));
			}
			else if (errorCode == AD_ERROR_MISC)
			{
				logEvent("Ad Misc Request Failure", failureReason != null ? failureReason.toString() : failureMsg);
			}
			else if (errorCode == AD_ERROR_ADDITIONAL)
			{
				logEvent("Ad Additional Request Failure", failureReason != null ? failureReason.toString() : failureMsg);
			}
		}
	}

	protected void adClicked() {
		NotificationCenter.getDefaultCenter().postNotification(CLICKED_NOTIFICATION, AdAdapter.this);
	}

	protected void adExpired() {
		adReady = false;
		NotificationCenter.getDefaultCenter().postNotification(EXPIRED_NOTIFICATION, AdAdapter.this);
	}

	protected void willShowModalView() {
		NotificationCenter.getDefaultCenter().postNotification(WILL_SHOW_MODAL_VIEW_NOTIFICATION, AdAdapter.this);
	}

	protected void didShowModalView() {
		NotificationCenter.getDefaultCenter().postNotification(DID_SHOW_MODAL_VIEW_NOTIFICATION, AdAdapter.this);
	}

	protected void willHideModalView() {
		NotificationCenter.getDefaultCenter().postNotification(WILL_HIDE_MODAL_VIEW_NOTIFICATION, AdAdapter.this);
	}

	protected void didHideModalView() {
		// Gives focus back to the game view once the modal closes.
		ConcreteApplication.getConcreteApplication().runOnUiThread(()-> Director.getView().requestFocus());
		NotificationCenter.getDefaultCenter().postNotification(DID_HIDE_MODAL_VIEW_NOTIFICATION, AdAdapter.this);
	}

	protected void incentivizedActionCompleted() {
		NotificationCenter.getDefaultCenter().postNotification(INCENTIVIZED_ACTION_COMPLETED_NOTIFICATION, AdAdapter.this);
	}

	static AdAdapter getAdapter(Class<? extends AdAdapter> adapterClass, String type, AdPoint adPoint) {
		// Any class that is not a banner adapter is taken as interstitial; asSubclass throws if it
		// is neither.
		if (BannerAdAdapter.class.isAssignableFrom(adapterClass)) {
			return BannerAdAdapter.getBannerAdapter(adapterClass.asSubclass(BannerAdAdapter.class), adPoint);
		}
		return InterstitialAdAdapter.getInterstitialAdapter(adapterClass.asSubclass(InterstitialAdAdapter.class), type, adPoint);
	}

	boolean getAdReady() {
		return adReady;
	}

	/**
	 * adLoading is set before loadAd, so repeated calls during a load start nothing new; a ready
	 * ad is never reloaded here.
	 */
	void ensureAdLoading() {
		if (!adLoading && !adReady) {
			adLoading = true;
			logEvent("Ad Requested", null);
			try
			{
				// The timer is armed before loadAd so that a failure reported from inside loadAd
				// can cancel it.
				scheduleTimeout();
				loadAd();
			}
			catch(Exception e)
			{
				Log.v("Exception thrown while trying to load ad " + getType());
				e.printStackTrace();
				// An exception from loadAd goes through the normal failure path, which clears
				// adLoading so a later call can retry.
				failedToLoadAd(e, false, AD_ERROR_ADDITIONAL, true);
			}
		}
	}

	public abstract String getType();

	public abstract String getNetwork();

	protected abstract void loadAd();

	protected void unscheduleTimeout()
	{
		if(timeoutHandler != null)
		{
			timeoutHandler.removeCallbacks(timeoutCallback);
		}
	}

	protected void scheduleTimeout()
	{
		// Clears any pending timeout first, so at most one timer is pending per adapter.
		unscheduleTimeout();

		if(timeoutHandler == null) {
			timeoutHandler = new Handler(Looper.getMainLooper());
			// The handler and callback are made once and reused. The method is named by string
			// here, so renaming timeoutAdapterLoad needs this string changed too.
			timeoutCallback = new ReflectionUtils.MethodRunner(this, "timeoutAdapterLoad");
		}
		// TIMEOUT is in seconds, so 30 becomes 30000 ms; the callback runs on the main looper.
		timeoutHandler.postDelayed(timeoutCallback, TIMEOUT * 1000L);
	}

	private void logEvent(String eventName, String error)
	{
		if (getLogEvents())
		{
			String adDisplayType = "Custom";
			if (this instanceof BannerAdAdapter)
			{
				adDisplayType = "Banner";
			}
			else if (this instanceof InterstitialAdAdapter)
			{
				adDisplayType = "Interstitial";
			}
			Map<String, String> eventParams = new HashMap<String, String>();
			eventParams.put("adTypeName", this.getType());
			eventParams.put("adDisplayType", adDisplayType);
			eventParams.put("adNetwork", getMediatedNetwork());
			if(error != null && !error.equals(""))
			{
				eventParams.put("error", error);
			}

			// Adapter-supplied entries are added last and replace standard keys of the same name.
			Map<String, String> adapterParams = getExtraArgumentsForAnalytics(eventName);
			if (adapterParams != null)
			{
				eventParams.putAll(adapterParams);
			}
			Analytics.logEvent(eventName, new Object[]{eventParams});
		}
	}

	public Map<String, String> getExtraArgumentsForAnalytics(String event)
	{
		return null;
	}

	public boolean getLogEvents() {
		return true;
	}
}
