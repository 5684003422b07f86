/*
 * Serves AdColony interstitials and reports load, show and hide events to the
 * InterstitialAdAdapter base. The SDK is configured once per process through a static flag shared
 * by every instance, and that first configuration gathers every AdColony zone id in the whole
 * Sauron config. loadAd requests an ad for this zone and keeps it in loadedAd when filled.
 * showInterstitial shows it; onOpened sets showingAd and stops the Director, and onClosed or
 * onReward undo that through adClosed.
 */
package com.welronix.sauron.ads.adapters;

import com.adcolony.sdk.AdColony;
import com.adcolony.sdk.AdColonyAdOptions;
import com.adcolony.sdk.AdColonyInterstitial;
import com.adcolony.sdk.AdColonyInterstitialListener;
import com.adcolony.sdk.AdColonyReward;
import com.adcolony.sdk.AdColonyRewardListener;
import com.adcolony.sdk.AdColonyZone;
import com.welronix.sauron.Sauron;
import com.welronix.sauron.ads.AdPoint;
import com.welronix.sauron.ads.InterstitialAdAdapter;
import com.welronix.system.ConcreteApplication;
import com.welronix.ui.Director;
import com.welronix.util.Dictionary;

import java.util.ArrayList;
import java.util.List;

public class AdColonyAdapter extends InterstitialAdAdapter
{
	/**
	 * Set only when both appID and the Sauron config are present, so a skipped attempt is retried
	 * by the next constructor or loadAd.
	 */
	private static boolean adColonyConfigured = false;
	private String appID;
	private String zoneID;
	private boolean showingAd;
	private AdColonyInterstitial loadedAd;

	public String getType()
	{
		return "adcolony";
	}

	protected AdColonyAdapter(Dictionary configuration, AdPoint point)
	{
		super(configuration, point, CreationRule.ONE_PER_UNIQUE_CONFIG);

		// Reads these keys from the configuration:

		// adcolony": {
		//	appIDAndroid = "app_xxx",
		//  zoneIDAndroid = "vz_xxx"
		// }

		appID = configuration.getString("appIDAndroid");
		zoneID = configuration.getString("zoneIDAndroid");
		if (!adColonyConfigured) {
			configureAdColony();
		}
		DebugLog("init with zoneId: " + zoneID);
	}

	private void configureAdColony() {
		if (!adColonyConfigured) {
			DebugLog("configuring ad colony");
			if (appID != null) {
				Dictionary configDic = Sauron.getConfig();
				if (configDic != null) {
					adColonyConfigured = true;
					Dictionary adPoints = configDic.getDictionary("adPoints", true);
					List<String> zoneIds = new ArrayList<String>();
					// Walks adPoints, then each point's "configs" list, then each network
					// dictionary, collecting zoneIDAndroid from entries whose type equals
					// getType() and skipping repeats.
					for (String point : adPoints.keySet()) {
						Dictionary adPoint = adPoints.getDictionary(point, false);
						if (adPoint != null) {
							List<?> configs = adPoint.getList("configs");
							if (configs != null) {
								for (Object config : configs) {
									if (config instanceof Dictionary) {
										Dictionary configD = (Dictionary) config;
										for (String network : configD.keySet()) {
											Dictionary networkDic = configD.getDictionary(network);
											String type = networkDic.getString("type", "");
											if (type.equals(getType())) {
												String zone = networkDic.getString("zoneIDAndroid", null);
												if (zone != null && !zoneIds.contains(zone)) {
													zoneIds.add(zone);
												}
											}
										}
									}
								}
							}
						}
					}
					DebugLog("Zone ids: " + zoneIds.size() + "  with app id: " + appID);
					AdColony.configure(ConcreteApplication.getConcreteApplication(), appID,
									   zoneIds.toArray(new String[zoneIds.size()]));
				}
			}
		}
	}

	/**
	 * showingAd lets only the first of the reward and close callbacks finish the ad. The reward
	 * call reports completion, even after the close; either call hides the modal view, restarts
	 * the Director and drops the ad; any later call does nothing more.
	 */
	void AdFinished() {
		incentivizedActionCompleted();
		adClosed();
	}

	private void adClosed() {
		if(showingAd) {
			showingAd = false;
			willHideModalView();
			didHideModalView();
			Director.start();
			loadedAd = null;
		}
	}

	@Override
	protected void showInterstitial()
	{
		DebugLog("showing ad");
		willShowModalView();
		// An expired ad is not shown: the caller still gets a full show/hide cycle, and loadedAd
		// is cleared so the next load starts fresh.
		if(loadedAd != null){
			if (loadedAd.isExpired()) {
				didShowModalView();
				willHideModalView();
				didHideModalView();
				loadedAd = null;
			} else {
				AdColonyRewardListener adColonyRewardListener = new AdColonyRewardListener() {
					@Override
					public void onReward(AdColonyReward adColonyReward) {
						DebugLog("incentivised callback");
						AdFinished();
					}
				};
				// The reward listener is set through a static AdColony call, so each show installs
				// one bound to this adapter.
				AdColony.setRewardListener(adColonyRewardListener);
				// didShowModalView is not sent here; it comes from onOpened.
				loadedAd.show();
			}
		} else {
			// With no ad loaded the same empty show/hide cycle is sent, so the caller is never
			// left waiting for a hide.
			didShowModalView();
			willHideModalView();
			didHideModalView();
		}
	}

	@Override
	protected void loadAd()
	{
		if (!adColonyConfigured) {
			configureAdColony();
		}
		DebugLog("loading ad");
		// A missing zone fails at once with true as the second argument, unlike an unfilled
		// request, which passes false and 2.
		if (zoneID == null) {
			failedToLoadAd(new RuntimeException("Zone ID or App ID not supplied."), true, 1);
		}
		else {
			AdColonyInterstitialListener listener = new AdColonyInterstitialListener() {
				@Override
				public void onClosed(AdColonyInterstitial ad) {
					DebugLog("Ad closed");
					adClosed();
				}

				@Override
				public void onExpiring(AdColonyInterstitial ad) {
					DebugLog("Ad expired");
					adExpired();
				}

				@Override
				public void onOpened(AdColonyInterstitial ad) {
					DebugLog("Ad opened");
					// showingAd must be set here, because adClosed ignores close and reward calls
					// while it is false.
					showingAd = true;
					didShowModalView();
					Director.stop();
				}

				@Override
				public void onRequestFilled(final AdColonyInterstitial ad) {
					DebugLog("Ad loaded");
					// Held for showInterstitial until adClosed clears it, or until it is dropped
					// as expired at show time.
					loadedAd = ad;
					loadedAd();

				}

				@Override
				public void onRequestNotFilled(AdColonyZone zone) {
					DebugLog("Ad failed to load");
					failedToLoadAd(null, false, 2);
				}
			};
			AdColonyAdOptions ad_options = new AdColonyAdOptions();
			// Both SDK dialogs are turned off, so the ad opens and closes without extra prompts.
			ad_options.enableConfirmationDialog(false);
			ad_options.enableResultsDialog(false);
			AdColony.requestInterstitial(zoneID,listener, ad_options);
		}
	}

	@Override
	public String getNetwork()
	{
		return "AdColony";
	}

	private void DebugLog(String logMessage) {
	}
}
