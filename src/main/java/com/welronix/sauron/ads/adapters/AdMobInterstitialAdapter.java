/*
 * Shows AdMob full-screen interstitials through the InterstitialAdAdapter base and maps the
 * InterstitialAd listener onto the base's loaded, failed, modal-view and clicked notifications.
 * Each adapter registers itself in a static map under its ad point name, and getAdapter returns it
 * from there. loadAd builds a fresh InterstitialAd for each load, posts the request builder
 * through the notification center, adds location through AdMobAdapter and then starts the load;
 * showInterstitial shows the ad only once it has loaded. setAdKey swaps the ad unit on the UI
 * thread and expires the current ad, so the next load uses the new unit.
 */
package com.welronix.sauron.ads.adapters;

import com.welronix.sauron.Sauron;
import com.welronix.sauron.ads.AdPoint;
import com.welronix.sauron.ads.InterstitialAdAdapter;
import com.welronix.system.ConcreteApplication;
import com.welronix.ui.Director;
import com.welronix.util.Dictionary;
import com.welronix.util.NotificationCenter;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;

import java.util.Collections;
import java.util.HashMap;

public class AdMobInterstitialAdapter extends InterstitialAdAdapter
{
	private static final String AD_GENERIC_UNIT_KEY = "key";
	private static final String AD_UNIT_KEY = "keyAndroid";
	private String adUnitID;
	private InterstitialAd adMobAd;
	// Adapters cached by ad point name
	private static final HashMap<String, AdMobInterstitialAdapter> instances = new HashMap<>();

	public static AdMobInterstitialAdapter getAdapter(String adPointName) {
		return instances.get(adPointName);
	}

	protected AdMobInterstitialAdapter(Dictionary configuration, AdPoint poster)
	{
		super(configuration, poster, CreationRule.ONE_PER_UNIQUE_CONFIG);
		// Prefers the keyAndroid value and passes the plain key value as the fallback.
		adUnitID = configuration.getString(AD_UNIT_KEY, configuration.getString(AD_GENERIC_UNIT_KEY));
		// A later adapter for the same ad point name replaces the earlier one in the map, and
		// nothing in this class removes entries.
		instances.put(poster.getAdPointName(), this);
	}

	/**
	 * The flag is static, so it affects every instance of this class, including ones already
	 * built.
	 */
	public static void setSkipLoadAds(boolean skip) {
		skipLoadAds = skip;
	}

	@Override
	protected void showInterstitial()
	{
		if(adMobAd != null && adMobAd.isLoaded())
		{
			Sauron.logV("Displaying AdMob-mediated ad from adapter: %s", adMobAd.getMediationAdapterClassName());
			adMobAd.show();
		}
		else
		{
			Sauron.logV("CS AdMob Interstitial: showInterstitial called when no interstitial ready!");
			// With nothing loaded, the full show-then-hide sequence is still reported, so callers
			// waiting on the modal callbacks see it finish.
			willShowModalView();
			didShowModalView();
			willHideModalView();
			didHideModalView();
		}
	}

	private static boolean skipLoadAds = false;
	@Override
	protected void loadAd()
	{
		if (skipLoadAds) {
			// Report the ad as loaded without actually loading anything.
			loadedAd();
			return;
		}
		Sauron.logV("CS AdMob Interstitial: Load Ad");
		if (adUnitID == null)
		{
			// A missing ad unit is reported with null as the error, true as the second argument
			// and 1 as the last.
			super.failedToLoadAd(null, true, 1);
			return;
		}

		if (adMobAd != null) {
			// Detaching the old ad's listener keeps late callbacks from the replaced
			// InterstitialAd from reaching this adapter.
			adMobAd.setAdListener(null);
		}

		adMobAd = new InterstitialAd(ConcreteApplication.getConcreteApplication());
		adMobAd.setAdUnitId(adUnitID);
		adMobAd.setAdListener(new AdListener() {
			@Override
			public void onAdLoaded() {
				Sauron.logV("CS AdMob Interstitial: Receive ad");
				loadedAd();
			}

            @Override
            public void onAdFailedToLoad(int errorCode) {
				Sauron.logV("CS AdMob Interstitial: Failed to recieve ad");
				// Same split as the banner: internal error and no fill pass 2, and any other code
				// passes 0.
				if(errorCode == AdRequest.ERROR_CODE_INTERNAL_ERROR || errorCode == AdRequest.ERROR_CODE_NO_FILL)
				{
					failedToLoadAd(errorCode, false, 2);
				}
				else
				{
					failedToLoadAd(errorCode, false, 0);
				}
            }

			@Override
			public void onAdOpened() {
				Sauron.logV("CS AdMob Interstitial: Ad Opened");
				willShowModalView();
				didShowModalView();
			}

			@Override
			public void onAdClosed() {
				Sauron.logV("CS AdMob Interstitial: Ad Closed");
				willHideModalView();
				didHideModalView();
			}

			@Override
			public void onAdLeftApplication() {
				Sauron.logV("CS AdMob Interstitial: Leave application");
				// Leaving the app is the only event here that counts as a click; onAdOpened does
				// not count one.
				adClicked();
			}
		});

		AdRequest.Builder theRequest = new AdRequest.Builder();
		// Observers get the mutable builder before location is added and before build(), so
		// anything they set becomes part of this request.
		NotificationCenter.getDefaultCenter().postNotification(AdMobVideoAdapter.RequestLoadingNotification, null, Collections.singletonMap(AdMobVideoAdapter.BuilderKey, theRequest));
		AdMobAdapter.setupRequestWithUserInfo(theRequest);
		adMobAd.loadAd(theRequest.build());
	}

	public void setAdKey(String key) {
		Director.runOnUiThread(() -> {
			// Returns early only when the current ad already uses that unit; with no ad yet, the
			// key is stored and the ad is expired anyway.
			if (adMobAd != null && adMobAd.getAdUnitId() != null && adMobAd.getAdUnitId().equals(key))
				return;

			adUnitID = key;
			// drop any loaded ad so that the next load uses the new ad unit id
			loadedAd();
			adExpired();
		}, true);
	}

	@Override
	public String getNetwork()
	{
		// Prefers the mediation adapter class name reported by the ad and falls back to "AdMob"
		// when there is no ad or no name.
		if (adMobAd != null) {
			String network = adMobAd.getMediationAdapterClassName();
			if (network != null)
				return network;
		}
		return "AdMob";
	}

	@Override
	public String getType()
	{
		return "AdMobInterstitial";
	}

}
