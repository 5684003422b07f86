/*
 * Shows Amazon interstitials and copes with an ad left open while the app was in the background.
 * Each load makes a new InterstitialAd, and its listener callbacks become load results and modal
 * show/hide events. adMightBreak and adDidBreak carry state between the resume hook,
 * showInterstitial and loadAd: once a show fails after a resume-time dismissal, every later load
 * fails at once.
 */
package com.welronix.sauron.ads.adapters;

import com.amazon.device.ads.Ad;
import com.amazon.device.ads.AdError;
import com.amazon.device.ads.AdListener;
import com.amazon.device.ads.AdProperties;
import com.amazon.device.ads.AdRegistration;
import com.amazon.device.ads.InterstitialAd;
import com.welronix.sauron.Sauron;
import com.welronix.sauron.ads.AdPoint;
import com.welronix.sauron.ads.InterstitialAdAdapter;
import com.welronix.system.ConcreteApplication;
import com.welronix.util.Dictionary;

public class AmazonInterstitialAdapter extends InterstitialAdAdapter implements AdListener {
	private InterstitialAd interstitialAd;
	private boolean adMightBreak;
	private boolean adDidBreak;

	protected AmazonInterstitialAdapter(Dictionary configuration, AdPoint point) {
		super(configuration, point);
		Sauron.logV("Amazon Interstitial initializing");
		AdRegistration.setAppKey(configuration.getString("appID"));
		// Runs before each resume. An ad still showing is reported as dismissed so the caller gets
		// its hide events, and adMightBreak is raised so the next show can test whether the SDK
		// still works.
		ConcreteApplication.getConcreteApplication().runBeforeResume(new Runnable() {
			
			public void run() {
				if (interstitialAd != null && interstitialAd.isShowing()) {
					Sauron.logV("Amazon Interstitial dismiss ad if coming back from background");
					onAdDismissed(interstitialAd);
					adMightBreak = true;
				}
			}
		});
	}

	@Override
	protected void showInterstitial() {
		Sauron.logV("Amazon Interstitial show ad");
		if (interstitialAd != null && interstitialAd.showAd()) {
			Sauron.logV("Amazon Interstitial ad showing");
			// A successful show clears the flag, so adDidBreak is set only if the first show after
			// such a resume fails.
			adMightBreak = false;
		} else {
			willHideModalView();
			didHideModalView();
			Sauron.logV("Amazon Interstitial failed to show ad");
			// adDidBreak is never reset, so every later loadAd on this adapter fails.
			if (adMightBreak) {
				adDidBreak = true;
			}
		}
	}

	@Override
	protected void loadAd() {
		Sauron.logV("Amazon Interstitial loading ad");
		if (adDidBreak) {
			Sauron.logV("Amazon Interstitial ads are broken because it got backgrounded while showing, then improperly dismissed when resuming the app");
			failedToLoadAd(null, true, 1);
		} else {
			interstitialAd = new InterstitialAd(ConcreteApplication.getConcreteApplication());
			interstitialAd.setListener(this);
			// A false return from the SDK is reported through failedToLoadAd with 1.
			if (!interstitialAd.loadAd())
			{
				failedToLoadAd(null,false,1);
				Sauron.logV("Already loading/showing an ad");
			}
		}
	}

	@Override
	public String getType() {
		return "AmazonInterstitial";
	}

	@Override
	public String getNetwork() {
		return "Amazon";
	}



	public void onAdFailedToLoad(Ad intersitial, AdError error) {
		Sauron.logV("Amazon Interstitial Ad failed to load: " + error);
		// No fill and internal errors pass 2; every other error code passes 0.
		if (error.getCode() == AdError.ErrorCode.INTERNAL_ERROR || error.getCode() == AdError.ErrorCode.NO_FILL) {
			failedToLoadAd(error, false, 2);
		} else {
			failedToLoadAd(error, false, 0);
		}
	}

	public void onAdLoaded(Ad intersitial, AdProperties arg1) {
		Sauron.logV("Amazon Interstitial Ad loaded");
		loadedAd();		
	}

	public void onAdDismissed(Ad ad) {
		Sauron.logV("Amazon Interstitial Ad dismissed");
		willHideModalView();
		didHideModalView();
	}

	public void onAdCollapsed(Ad arg0) {
		
	}

	public void onAdExpanded(Ad arg0) {
		willShowModalView();
		didShowModalView();
	}
}
