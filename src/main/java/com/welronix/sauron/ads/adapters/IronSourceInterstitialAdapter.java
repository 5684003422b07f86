/*
 * Routes interstitial ads through the IronSource LevelPlay SDK as a single adapter instance,
 * exposed through the static getInstance. The constructor registers this object as the SDK's
 * interstitial listener and initializes the SDK for the interstitial unit. Loads and shows then go
 * through static IronSource calls. The SDK's listener callbacks map onto the base class's
 * loadedAd, failedToLoadAd, adClicked and modal show/hide calls.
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
import com.ironsource.mediationsdk.sdk.LevelPlayInterstitialListener;

public class IronSourceInterstitialAdapter
	extends InterstitialAdAdapter
	implements LevelPlayInterstitialListener
{
	private static final String AD_GENERIC_UNIT_KEY = "key";
	private static final String AD_UNIT_KEY = "keyAndroid";
	private static IronSourceInterstitialAdapter instance;
	private String adUnitID;

	public static IronSourceInterstitialAdapter getInstance()
	{
		return instance;
	}

	public static final String ironSourceAppKey = "YOUR_IRONSOURCE_APP_KEY";

	protected IronSourceInterstitialAdapter(Dictionary configuration, AdPoint adPoint)
	{
		super(configuration, adPoint, InterstitialAdAdapter.CreationRule.ONLY_ONE);
		// The platform-specific "keyAndroid" entry wins, and the generic "key" entry is the
		// fallback.
		adUnitID = configuration.getString(AD_UNIT_KEY, configuration.getString(AD_GENERIC_UNIT_KEY));

		// The most recently constructed adapter becomes the static instance.
		instance = this;
		debugLog("Initializing IronSource interstitial adapter");

		IronSource.setLevelPlayInterstitialListener(this);
		IronSource
			.init(
				ConcreteApplication.getConcreteApplication(),
				ironSourceAppKey,
				() -> debugLog("ironSource SDK is initialized for interstitial ad"),
				IronSource.AD_UNIT.INTERSTITIAL);

	}

	@Override
	protected void showInterstitial()
	{
		// With no ad ready, the full show and hide sequence still runs back to back, so the base
		// class's modal cycle completes without any ad appearing.
		if(!IronSource.isInterstitialReady())
		{
			debugLog("showInterstitial called when no interstitial ready!");
			willShowModalView();
			didShowModalView();
			willHideModalView();
			didHideModalView();
			return;
		}

		debugLog("Displaying IronSource-mediated interstitial ad");

		willShowModalView();
		IronSource.showInterstitial();
		// The hide pair that ends this cycle comes later, from onAdClosed or onAdShowFailed.
		didShowModalView();
	}

	@Override
	protected void loadAd()
	{
		debugLog("Load Ad");
		IronSource.loadInterstitial();
	}

	public void setAdKey(String adKey)
	{
		// On the UI thread, a changed key replaces adUnitID and then calls loadedAd followed by
		// adExpired. An unchanged key does nothing.
		Director
			.runOnUiThread(
				() ->
				{
					if(this.adUnitID.equals(adKey)) return;

					this.adUnitID = adKey;
					loadedAd();
					adExpired();
				},
				true);
	}

	@Override
	public void onAdReady(AdInfo adInfo)
	{
		debugLog("Receive ad " + adInfo);
		loadedAd();
	}

	@Override
	public void onAdLoadFailed(IronSourceError ironSourceError)
	{
		debugLog("Failed to receive ad. Error: " + ironSourceError);
		failedToLoadAd(ironSourceError, false, 2);
	}

	@Override
	public void onAdOpened(AdInfo adInfo)
	{
		debugLog("Ad Opened " + adInfo);
	}

	@Override
	public void onAdClosed(AdInfo adInfo)
	{
		debugLog("Ad Closed " + adInfo);
		willHideModalView();
		didHideModalView();
	}

	@Override
	public void onAdShowSucceeded(AdInfo adInfo)
	{

	}

	@Override
	public void onAdShowFailed(IronSourceError ironSourceError, AdInfo adInfo)
	{
		debugLog("Failed to show ad. Error: " + ironSourceError);
		willHideModalView();
		didHideModalView();
		// A show failure closes the modal cycle opened in showInterstitial. It is then reported
		// through failedToLoadAd with 0 as the last argument, where onAdLoadFailed passes 2.
		failedToLoadAd(ironSourceError, false, 0);
	}

	@Override
	public void onAdClicked(AdInfo adInfo)
	{
		debugLog("Leave application");
		adClicked();
	}

	/**
	 * Writes each message both to the app log and to Android's logcat under the same tag.
	 */
	private void debugLog(String message)
	{
		Log.tagI("IronSourceInterstitial", message);
		android.util.Log.d("IronSourceInterstitial", message);
	}

	@Override
	public String getNetwork()
	{
		return "IronSourceInterstitial";
	}

	@Override
	public String getType()
	{
		return "IronSourceInterstitial";
	}
}
