/*
 * Plays IronSource LevelPlay rewarded videos through the interstitial adapter interface, as a
 * single adapter instance reachable through getInstance. Availability comes from the SDK's
 * onAdAvailable callback, not from loadAd. A show is split across callbacks. showInterstitial
 * starts it with willShowModalView, onAdOpened completes it and stops the Director, and onAdClosed
 * hides it and restarts the Director. onAdRewarded reports the completed incentivized action.
 */
package com.welronix.sauron.ads.adapters;

import com.welronix.sauron.ads.AdPoint;
import com.welronix.sauron.ads.InterstitialAdAdapter;
import com.welronix.system.ConcreteApplication;
import com.welronix.ui.Director;
import com.welronix.util.Dictionary;
import com.welronix.util.Log;
import com.ironsource.mediationsdk.IronSource;
import com.ironsource.mediationsdk.adunit.adapter.utility.AdInfo;
import com.ironsource.mediationsdk.logger.IronSourceError;
import com.ironsource.mediationsdk.model.Placement;
import com.ironsource.mediationsdk.sdk.LevelPlayRewardedVideoListener;

public class IronSourceVideoAdapter
	extends InterstitialAdAdapter
	implements LevelPlayRewardedVideoListener
{
	private static IronSourceVideoAdapter instance;

	@Override
	protected void loadAd()
	{

	}

	private static final String AD_GENERIC_UNIT_KEY = "key";
	private static final String AD_UNIT_KEY = "keyAndroid";
	private final String adUnit;
	private final String adUnitID;

	/**
	 * Creates the {@link IronSourceVideoAdapter}
	 *
	 * @param configuration adapter configuration
	 * @param adPoint       required parameter to call parent constructor
	 */
	protected IronSourceVideoAdapter(Dictionary configuration, AdPoint adPoint)
	{
		super(configuration, adPoint, InterstitialAdAdapter.CreationRule.ONLY_ONE);

		instance = this;

		// Both fields read the same entry: "keyAndroid" first, then "key".
		adUnit = configuration.getString(AD_UNIT_KEY, configuration.getString(AD_GENERIC_UNIT_KEY));
		adUnitID = configuration.getString(AD_UNIT_KEY, configuration.getString(AD_GENERIC_UNIT_KEY));

		debugLog("Initializing IronSource video adapter");

		IronSource.setLevelPlayRewardedVideoListener(this);
		// Reuses the app key held by IronSourceInterstitialAdapter, initializing the SDK only for
		// the rewarded-video unit.
		IronSource
			.init(
				ConcreteApplication.getConcreteApplication(),
				IronSourceInterstitialAdapter.ironSourceAppKey,
				() -> debugLog("ironSource SDK is initialized for rewarded video"),
				IronSource.AD_UNIT.REWARDED_VIDEO);
	}

	private static void debugLog(String message)
	{
		Log.tagD("IronSourceVideoAdapter", message);
		android.util.Log.d("IronSourceVideoAdapter", message);
	}

	public static IronSourceVideoAdapter getInstance()
	{
		return instance;
	}

	@Override
	public void onAdAvailable(AdInfo adInfo)
	{
		loadedAd();
	}

	/**
	 * Losing availability is not reported; loadedAd is called only from onAdAvailable.
	 */
	@Override
	public void onAdUnavailable()
	{
		/* ignore */
	}

	@Override
	protected void showInterstitial()
	{
		// With no video available, the full show and hide sequence runs at once, so callers still
		// see a completed modal cycle.
		if(!IronSource.isRewardedVideoAvailable())
		{
			debugLog("showInterstitial called when no interstitial ready!");
			willShowModalView();
			didShowModalView();
			willHideModalView();
			didHideModalView();
			return;
		}

		willShowModalView();
		// didShowModalView is left to onAdOpened, or to onAdShowFailed if the video never opens.
		IronSource.showRewardedVideo();
	}

	@Override
	public void onAdOpened(AdInfo adInfo)
	{
		didShowModalView();
		// The Director stays stopped while the video is open and is restarted in onAdClosed.
		Director.stop();
	}

	@Override
	public void onAdRewarded(Placement placement, AdInfo adInfo)
	{
		// Reports the reward to the base class; this is the only place the incentivized action is
		// completed.
		incentivizedActionCompleted();
	}

	@Override
	public void onAdClosed(AdInfo adInfo)
	{
		willHideModalView();
		didHideModalView();
		Director.start();
	}

	@Override
	public void onAdShowFailed(IronSourceError ironSourceError, AdInfo adInfo)
	{
		// The failure is reported with the SDK error's text before the modal cycle is closed.
		failedToLoadAd(
			"IronSource-mediated rewarded ad failed to show: " + ironSourceError.toString(),
			false,
			2);
		// onAdOpened never ran, so complete the show/hide cycle started in showInterstitial.
		didShowModalView();
		willHideModalView();
		didHideModalView();
	}

	@Override
	public void onAdClicked(Placement placement, AdInfo adInfo)
	{
		adClicked();
	}

	@Override
	public String getMediatedNetwork()
	{
		return "IronSourceVideo";
	}

	@Override
	public String getNetwork()
	{
		return "IronSourceVideo";
	}

	@Override
	public String getType()
	{
		return "IronSourceVideo";
	}
}
