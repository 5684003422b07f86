/*
 * Shows the app's own full-screen promotions as interstitials, using one AdView sized to the
 * screen and created on the first load. Load requests reuse that view with the custom properties
 * kept by ConcreteAdAdapter. The showing flag decides what a didNotReceiveAd means: during display
 * it closes the modal cycle, otherwise it reports a load failure. showInterstitial needs the view,
 * so loadAd or loadAllAds has to run first.
 */
package com.welronix.ads.adapters;

import com.welronix.ads.AdPoint;
import com.welronix.ads.InterstitialAdAdapter;
import com.welronix.ads.concreteads.AdView;
import com.welronix.system.analytics.Analytics;
import com.welronix.ui.Director;
import com.welronix.util.Log;

import java.util.HashMap;
import java.util.Map;

public class ConcreteInterstitialAdAdapter extends InterstitialAdAdapter implements
		AdView.Delegate {

	private String adPointName;
	private String lastActionName;

	private AdView adView;
	/**
	 * True from showInterstitial until the view finishes or fails, and it decides how
	 * didNotReceiveAd is handled.
	 */
	private boolean showing;

	protected ConcreteInterstitialAdAdapter(AdPoint adPoint) {
		super(adPoint, InterstitialAdAdapter.CreationRule.ONE_PER_AD_POINT);
		adPointName = adPoint.getAdPointName();
        if (adPointName == null) {
			adPointName = adPoint.getAdPointName();
		}
	}

	@Override
	protected void loadAd() {
		// The view is created once and reused; only its properties are refreshed on each load.
		if (adView == null) {
			adView = new AdView(adPointName);
			adView.setSize(Director.screenSize);
			adView.setAdContentSize(Director.screenSize);
			adView.setDelegate(this);
		}
		adView.setProperties(ConcreteAdAdapter.getCustomPropertiesForAdPoint(adPointName));
		adView.requestAd();
	}

    @Override
    public void loadAllAds() {
        if (adView == null) {
            adView = new AdView(adPointName);
            adView.setSize(Director.screenSize);
            adView.setAdContentSize(Director.screenSize);
            adView.setDelegate(this);
        }
        adView.setProperties(ConcreteAdAdapter.getCustomPropertiesForAdPoint(adPointName));
        adView.loadAllAds();
    }

	@Override
	public String getType() {
		return "ConcreteAdInterstitial";
	}

	@Override
	protected void showInterstitial(String adPointName) {
		willShowModalView();

		// The flag is set before the ad is displayed so that a failure reported during display
		// closes the modal cycle.
		showing = true;
		adView.displayAdAsInterstitial();
		didShowModalView();
        // Logs the promotion display with the name of the ad that was shown.
        Analytics.logEventWithTarget("Promo Displayed", 2, adView.getAdName(), "promo");
	}

	@Override
	public void didReceiveAd(AdView adView) {
		Log.v("ConcreteAdInterstitial: didReceiveAd");
		loadedAd();
	}

	@Override
	public void didNotReceiveAd(AdView adView) {
		// A failure while showing only ends the modal cycle and does not report a load failure.
		if (showing) {
			willHideModalView();
			didHideModalView();
			showing = false;
		} else {
			Log.v("ConcreteAdInterstitial: didNotReceiveAd");
			failedToLoadAd(null, false, AD_ERROR_NETWORK, true);
		}
	}

	/**
	 * Each open request counts as a click and is always allowed.
	 */
	public boolean shouldOpenAd(AdView adView) {
		adClicked();
		return true;
	}

	@Override
	public void didFinishShowingInterstitial(AdView adView) {
		// The flag is cleared first so that any later didNotReceiveAd is treated as a load
		// failure.
		showing = false;
		willHideModalView();
		didHideModalView();
	}

	@Override
	public boolean getLogEvents() {
		return false;
	}

    @Override
    public void adClicked(AdView adView, String promotionName) {
        this.lastActionName = promotionName;
        adClicked();
    }

    @Override
    public Map<String, String> getExtraArgumentsForAnalytics(String eventName) {
        // The ad name is always included, and actionName is added only for "Ad Clicked" events,
        // from the last promotion clicked.
        if (adView != null) {
            Map<String, String> args = new HashMap<String, String>();
            args.put("adContentName", adView.getAdName());

            if ("Ad Clicked".equals(eventName)) {
                args.put("actionName", lastActionName);
            }

            return args;
        }

        return null;
    }

    @Override
    public String getNetwork() {
        return "Concrete";
    }

}
