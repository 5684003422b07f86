/*
 * Loads and shows AdMob rewarded ads for the InterstitialAdAdapter base, with the adapter kept in
 * a static field for getInstance. A load first checks connectivity on a background thread by
 * fetching a web page. It then returns to the UI thread to build a RewardedAd, let observers of
 * RequestLoadingNotification change the request builder, and start the load. Showing passes a
 * callback that reports the modal lifecycle, grants the reward through
 * incentivizedActionCompleted, stops the Director while the ad is open and starts it again on
 * close. setForceLoadNextRequestId and the skip flag change what the next load does.
 */
package com.welronix.sauron.ads.adapters;

import android.os.Bundle;
import android.os.SystemClock;

import com.welronix.sauron.Sauron;
import com.welronix.sauron.ads.AdPoint;
import com.welronix.sauron.ads.InterstitialAdAdapter;
import com.welronix.system.ConcreteApplication;
import com.welronix.ui.Director;
import com.welronix.util.Dictionary;
import com.welronix.util.Log;
import com.welronix.util.NotificationCenter;
import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.rewarded.RewardItem;
import com.google.android.gms.ads.rewarded.RewardedAd;
import com.google.android.gms.ads.rewarded.RewardedAdCallback;
import com.google.android.gms.ads.rewarded.RewardedAdLoadCallback;

import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.Collections;
import java.util.Map;

public class AdMobVideoAdapter extends InterstitialAdAdapter {
	/**
	 * Budget in milliseconds for both socket timeouts and for the whole connectivity check.
	 */
	private static final int CONNECTION_CHECK_TIME_MILLIS = 4000;
	//Common Keys/notifications
	public static final String RequestLoadingNotification = "AdMobVideoAdapterRequestLoadingNotification";
	public static final String BuilderKey = "builder";
	
	/**
	 * Set by the constructor, so it holds the most recently built adapter.
	 */
	private static AdMobVideoAdapter instance;
	
	private RewardedAd mAd;
	//The ad unit as referenced in admob
	private final String adUnit;
	/**
	 * Kept so getExtraArgumentsForAnalytics can read the extras of the request sent most recently.
	 */
	private AdRequest lastRequest;
	
	private static final String AD_GENERIC_UNIT_KEY = "key";
	private static final String AD_UNIT_KEY = "keyAndroid";
	private String adUnitID;

	protected AdMobVideoAdapter(Dictionary configuration, AdPoint poster) {
		super(configuration, poster, CreationRule.ONLY_ONE);
		instance = this;
		// adUnit and adUnitID read the same keys; adUnit is used for the null check and logging,
		// and adUnitID for the actual request.
		adUnit = configuration.getString(AD_UNIT_KEY, configuration.getString(AD_GENERIC_UNIT_KEY));
		adUnitID = configuration.getString(AD_UNIT_KEY, configuration.getString(AD_GENERIC_UNIT_KEY));
		Log.d("Initializing admob video adapter with ad unit %s ", adUnit);
	}

	public static AdMobVideoAdapter getInstance()
	{
		return instance;
	}

	/**
	 * The flag is static, so once set it applies to every later load.
	 */
	private static boolean skipLoadVideos = false;
	public static void setSkipLoadVideos(boolean skip) {
		skipLoadVideos = skip;
	}

	/**
	 * Read and cleared by actuallyLoadAd, so it overrides the ad unit for one load only.
	 */
	private String forceLoadNextRequestId;

	/**
	 * Set which AdMob ad unit ID should be used for loading the next ad
	 * instead of the one specified in the configuration.
	 */
	public void setForceLoadNextRequestId(String forceLoadNextRequestId) {
		this.forceLoadNextRequestId = forceLoadNextRequestId;
		Director.runOnUiThread( () -> {
			// if there is an ad loaded, toss it and get expired so that we force load with the new request ID
			loadedAd();
			adExpired();
		}, true);
	}

	@Override
	protected void showInterstitial() {
		if (mAd != null && mAd.isLoaded()) {
			// willShowModalView fires before show(), while didShowModalView waits for the opened
			// callback.
			willShowModalView();
			mAd.show(ConcreteApplication.getConcreteApplication(), new RewardedAdCallback() {
				@Override
				public void onUserEarnedReward(RewardItem item) {
					incentivizedActionCompleted();
				}

				@Override
				public void onRewardedAdOpened() {
					didShowModalView();
					// The Director is stopped while the ad is on screen and started again in
					// onRewardedAdClosed.
					Director.stop();
				}

				@Override
				public void onRewardedAdClosed() {
					willHideModalView();
					didHideModalView();
					Director.start();
				}

				@Override
				public void onRewardedAdFailedToShow(AdError adError) {
					// A failed show still reports the complete show and hide sequence before the
					// failure, so listeners see the modal cycle end first.
					didShowModalView();
					willHideModalView();
					didHideModalView();
					failedToLoadAd("Admob-mediated rewarded ad failed to show: " + adError.getMessage(), false, 2);
				}
			});
		}
		else
		{
			Sauron.logV("CS AdMob Interstitial: showInterstitial called when no interstitial ready!");
			willShowModalView();
			didShowModalView();
			willHideModalView();
			didHideModalView();
		}
	}

	@Override
	protected void loadAd() {
		if(skipLoadVideos)
		{
			// Report the ad as loaded without actually loading anything.
			loadedAd();
			return;
		}
		// An absent ad unit fails at once with an empty message, true as the second argument and 0
		// as the last, and no network check runs.
		if (adUnit == null) {
			failedToLoadAd("", true, 0);
			return;
		}
		// The connectivity check does blocking network I/O, so it runs off the UI thread; the load
		// itself is posted back to the UI thread.
		Director.runOnBackgroundThread( () -> verifyInternetReachabilityThenLoadAd() );
	}

	private void verifyInternetReachabilityThenLoadAd() {
		boolean connected = checkInternetConnection();
		if (connected) {
			Director.runOnUiThread( () -> actuallyLoadAd(), false);
		}
		else {
			// This failure is reported from the background thread, not the UI thread.
			failedToLoadAd("No Internet", false, 0);
		}
	}

	private void actuallyLoadAd() {
		// Copying and then clearing means a forced ID applies to this load only: with a forced ID
		// set, this load uses it and the next load uses adUnitID again.
		String forceLoadNextRequestId = this.forceLoadNextRequestId;
		this.forceLoadNextRequestId = null;
		String requestId = forceLoadNextRequestId != null ? forceLoadNextRequestId : adUnitID;
		mAd = new RewardedAd(ConcreteApplication.getConcreteApplication(), requestId);
		AdRequest.Builder theRequest = new AdRequest.Builder();

		NotificationCenter.getDefaultCenter().postNotification(RequestLoadingNotification, null, Collections.singletonMap(BuilderKey, theRequest));
		// Built after observers have edited the builder, and stored before the load starts.
		lastRequest = theRequest.build();
		mAd.loadAd(lastRequest, new RewardedAdLoadCallback() {

			@Override
			public void onRewardedAdLoaded() {
				// mAd is read when the callback fires, so the check applies to whichever
				// RewardedAd was created last.
				if (mAd == null || !mAd.isLoaded()) {
					failedToLoadAd("Rewarded ad (" + mAd + ") is null or is not loaded!", true, 0);
					return;
				}
				loadedAd();
			}

			@Override
			public void onRewardedAdFailedToLoad(LoadAdError loadAdError) {
				// Every load error passes 2 as the last argument, whatever the error code.
				failedToLoadAd(loadAdError, false, 2);
			}
		});
	}
	@Override
	public Map<String, String> getExtraArgumentsForAnalytics(String event) {
		// Report the npa extra of the last request with fill failures
		if (lastRequest != null && event.equals("Ad Not Filled")) {
			// This AdMobAdapter is the library class in com.google.ads.mediation.admob, not the
			// banner adapter in this package; an absent npa value is reported as "0".
			Bundle networkExtras = lastRequest.getNetworkExtrasBundle(com.google.ads.mediation.admob.AdMobAdapter.class);
			if (networkExtras != null) {
				return Collections.singletonMap("npa", networkExtras.getString("npa", "0"));
			}
		}
		return null;
	}

	private boolean checkInternetConnection() {
		long requestStartTime = SystemClock.elapsedRealtime();
		try {
			URL url = new URL("http://www.google.com/");
			URLConnection connection = url.openConnection();
			connection.setConnectTimeout(CONNECTION_CHECK_TIME_MILLIS);
			connection.setReadTimeout(CONNECTION_CHECK_TIME_MILLIS);
			// Reads the body to its end; success means the stream ended within the time budget.
			try (InputStream is = connection.getInputStream()) {
				byte[] buffer = new byte[4096];
				while (true) {
					int bytesRead = is.read(buffer);
					long now = SystemClock.elapsedRealtime();
					// The total deadline is checked after each read, so a slow page fails even
					// when every read stays under the socket timeout: bytes arriving steadily
					// until 4500 ms give false.
					if (now - requestStartTime > CONNECTION_CHECK_TIME_MILLIS)
						return false;
					else if (bytesRead < 0)
						return true;
				}
			}
		}
		catch (Exception e) {
			// Any exception, including a timeout, counts as not connected.
			return false;
		}
	}

	@Override
	public String getMediatedNetwork() {
		// getNetwork always reports "AdMob", while this method prefers the mediation adapter class
		// name of the current ad.
		if (mAd != null) {
			String network = mAd.getMediationAdapterClassName();
			if (network != null)
				return network;
		}
		return "AdMob";
	}

	@Override
	public String getNetwork() {
		return "AdMob";
	}

	@Override
	public String getType()
	{
		return "AdMobVideo";
	}
}
