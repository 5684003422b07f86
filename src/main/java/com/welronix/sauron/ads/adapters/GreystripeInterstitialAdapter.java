/*
 * Wraps a Greystripe fullscreen ad as an interstitial. The constructor builds one ad object if a
 * key exists, loadAd reports it ready or fetches it, and showInterstitial displays it. The showing
 * and fetchLater flags put off a fetch requested while the ad is on screen until it is dismissed
 * or the user returns after a clickthrough.
 */
package com.welronix.sauron.ads.adapters;

import com.welronix.sauron.Sauron;
import com.welronix.sauron.ads.AdPoint;
import com.welronix.sauron.ads.InterstitialAdAdapter;
import com.welronix.system.ConcreteApplication;
import com.welronix.util.Dictionary;
import com.greystripe.sdk.GSAd;
import com.greystripe.sdk.GSAdErrorCode;
import com.greystripe.sdk.GSAdListener;
import com.greystripe.sdk.GSFullscreenAd;

public class GreystripeInterstitialAdapter extends InterstitialAdAdapter
		implements GSAdListener {
	private GSFullscreenAd ad;
	/**
	 * Set when loadAd runs while the ad is showing, and cleared at the start of every loadAd.
	 */
	private boolean fetchLater;
	private boolean showing;

	protected GreystripeInterstitialAdapter(Dictionary parameters,
			AdPoint adPoint) {
		super(parameters, adPoint, CreationRule.ONE_PER_UNIQUE_CONFIG);
		String keyString;
		if (Sauron.shouldLoadSampleAds()) {
			keyString = "44bc9f36-1d06-4344-8d7c-5ea05c34e9be";
		} else {
			keyString = parameters.getString("key");
		}
		if (keyString != null) {
			ad = new GSFullscreenAd(ConcreteApplication.getConcreteApplication(), keyString);
			ad.addListener(this);
		}

	}

	@Override
	public String getType() {
		return "GreystripeInterstitial";
	}

	@Override
	protected void loadAd() {
		if (ad == null) {
			failedToLoadAd(null, true, 1);
			return;
		}
		fetchLater = false;
		// An ad fetched earlier and still ready is reported loaded without a new fetch.
		if (ad.isAdReady()) {
			loadedAd();
		} else if (showing) {
			fetchLater = true;
		} else {
			ad.fetch();
		}
	}

	@Override
	public void onAdClickthrough(GSAd arg0) {
		adClicked();
		willHideModalView();
		final ConcreteApplication application = ConcreteApplication
				.getConcreteApplication();
		// A clickthrough leaves the app, so the hide hook and any deferred fetch wait until the
		// app resumes. The runnable unregisters itself, and its showing check keeps it from
		// repeating a dismissal already handled.
		application.runBeforeResume(new Runnable() {
			@Override
			public void run() {
				application.removeListener(this);
				if (showing) {
					showing = false;
					didHideModalView();
					if (fetchLater) {
						loadAd();
					}
				}
			}
		});
		
	}

	@Override
	public void onAdCollapse(GSAd arg0) {
	}

	@Override
	public void onAdDismissal(GSAd arg0) {
		// Ends the showing state only once, whether dismissal or the resume callback comes first.
		if (showing) {
			willHideModalView();
			showing = false;
			didHideModalView();
			if (fetchLater) {
				loadAd();
			}
		}
	}

	@Override
	public void onAdExpansion(GSAd arg0) {
	}

	@Override
	public void onFailedToFetchAd(GSAd arg0, GSAdErrorCode error) {
		if (error == GSAdErrorCode.NO_AD
				|| error == GSAdErrorCode.SERVER_ERROR) {
			failedToLoadAd(error, false, 2);
		} else {
			failedToLoadAd(error, false, 0);
		}
	}

	@Override
	public void onFetchedAd(GSAd arg0) {
		loadedAd();
	}

	@Override
	protected void showInterstitial() {
		willShowModalView();
		// Set before display so a loadAd arriving meanwhile is deferred rather than fetching.
		this.showing = true;
		ad.display();
		didShowModalView();
	}

}
