/*
 * Adapts a Flurry interstitial to the InterstitialAdAdapter lifecycle. loadAd lazily creates a
 * single Flurry ad for the configured ad space, registers this adapter as its listener, and then
 * either reports it loaded or fetches it. Flurry's callbacks then turn fetch, display, close,
 * click and fetch-error events into the base class's load and modal-view notifications.
 */
package com.welronix.sauron.ads.adapters;

import com.welronix.sauron.ads.AdPoint;
import com.welronix.sauron.ads.InterstitialAdAdapter;
import com.welronix.system.ConcreteApplication;
import com.welronix.util.Dictionary;
import com.flurry.android.ads.FlurryAdErrorType;
import com.flurry.android.ads.FlurryAdInterstitial;
import com.flurry.android.ads.FlurryAdInterstitialListener;

public class FlurryInterstitialAdapter extends InterstitialAdAdapter implements FlurryAdInterstitialListener {

	private FlurryAdInterstitial ad;
	private String adSpaceName;
	
	protected FlurryInterstitialAdapter(Dictionary configuration,AdPoint parent) {
		super(configuration, parent, InterstitialAdAdapter.CreationRule.ONE_PER_AD_POINT);
		adSpaceName = configuration.getString("adSpace");
	}

	@Override
	protected void showInterstitial() {
		ad.displayAd();
	}

	@Override
	protected void loadAd() {
		// The ad is created once and reused on later loads, and its destroy is queued for
		// application shutdown.
		if (ad == null) {
			ad = new FlurryAdInterstitial(ConcreteApplication.getConcreteApplication(), adSpaceName);
			ad.setListener(this);
			ConcreteApplication.getConcreteApplication().runBeforeShutdown(new Runnable() {

				@Override
				public void run() {
					ad.destroy();
				}
				
			});
		}
		// An ad that is still ready from an earlier fetch is reported loaded without fetching
		// again.
		if (ad.isReady())
			loadedAd();
		else {
			ad.fetchAd();
		}
	}
	
	@Override
	public String getNetwork() {
		return "Flurry";
	}

	@Override
	public String getType() {
		return "FlurryInterstitial";
	}

	@Override
	public void onFetched(FlurryAdInterstitial interstitial) {
		loadedAd();
	}

	@Override
	public void onRendered(FlurryAdInterstitial interstitial) {
	}

	@Override
	public void onDisplay(FlurryAdInterstitial interstitial) {
		// Flurry gives one display callback, so will-show and did-show are reported back to back.
		willShowModalView();
		didShowModalView();
		listenForAppResume();
	}

	@Override
	public void onClose(FlurryAdInterstitial interstitial) {
		stopListeningForAppResume();
		willHideModalView();
		didHideModalView();
	}

	@Override
	public void onAppExit(FlurryAdInterstitial interstitial) {
	}

	@Override
	public void onClicked(FlurryAdInterstitial interstitial) {
		adClicked();		
	}

	@Override
	public void onVideoCompleted(FlurryAdInterstitial interstitial) {
	}

	@Override
	public void onError(FlurryAdInterstitial interstitial, FlurryAdErrorType errorType,
			int errorCode) {
		// Only fetch errors report a failed load; other error types are ignored here.
		if (errorType == FlurryAdErrorType.FETCH)
			failedToLoadAd(null, false, 1);
	}

}
