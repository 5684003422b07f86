/*
 * Shows the in-house AdView full screen as an interstitial, with one adapter per ad point. loadAd
 * and loadAllAds create the view lazily at screen size and reuse it after that, refreshing only
 * its custom properties from ConcreteAdAdapter's shared map. The showing flag ties display to the
 * delegate callbacks. showInterstitial sets it, and didFinishShowingInterstitial or a
 * didNotReceiveAd while showing clears it and closes the modal cycle.
 */
package com.welronix.sauron.ads.adapters;

import com.welronix.sauron.Sauron;
import com.welronix.sauron.ads.AdPoint;
import com.welronix.sauron.ads.InterstitialAdAdapter;
import com.welronix.sauron.concreteads.AdView;
import com.welronix.system.analytics.Analytics;
import com.welronix.ui.Director;
import com.welronix.util.Dictionary;

import java.util.HashMap;
import java.util.Map;

public class ConcreteInterstitialAdAdapter extends InterstitialAdAdapter implements AdView.Delegate {
	private String adPointName;
	private AdView adView;
	private boolean showing;
    private String lastActionName;

    protected ConcreteInterstitialAdAdapter(Dictionary config, AdPoint adPoint) {
		super(config, adPoint, InterstitialAdAdapter.CreationRule.ONE_PER_AD_POINT);
		// Without an "adPoint" entry in the config, the ad point's own name is used.
		adPointName = config.getString("adPoint");
		if(adPointName == null) {
			adPointName = adPoint.getAdPointName();
		}
	}

	@Override
	protected void showInterstitial() {
		// adView must already exist from loadAd or loadAllAds. showing is set before
		// displayAdAsInterstitial, so a didNotReceiveAd arriving during display is handled as a
		// hide rather than as a load failure.
		willShowModalView();
		showing = true;

		
		adView.displayAdAsInterstitial();
		didShowModalView();
	
		//Logging the interstitial display
        Analytics.logEventWithTarget("Promo Displayed", 2, adView.getAdName(), "promo");

	}

	@Override
	protected void loadAd() {
		// The view is built only once; later loads refresh its properties and request again.
		if(adView == null) {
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
		if(adView == null) {
			adView = new AdView(adPointName);
			adView.setSize(Director.screenSize);
			adView.setAdContentSize(Director.screenSize);
			adView.setDelegate(this);
		}
		adView.setProperties(ConcreteAdAdapter.getCustomPropertiesForAdPoint(adPointName));
		adView.loadAllAds();
	}

	@Override
	public void didReceiveAd(AdView adView) {
		Sauron.logV("ConcreteAdInterstitial: didReceiveAd");
		loadedAd();
	}

	@Override
	public void didNotReceiveAd(AdView adView) {
		// A failure while the ad is on screen ends the modal cycle, so the base class sees a
		// normal hide instead of a load failure.
		if(showing) {
			willHideModalView();
			didHideModalView();
			showing = false;
		}
		else {
			Sauron.logV("ConcreteAdInterstitial: didNotReceiveAd");
			failedToLoadAd(null, false, 2);
		}
	}
	
	public boolean shouldOpenAd(AdView adView) {
		adClicked();
		return true;
	}

	@Override
	public void didFinishShowingInterstitial(AdView adView) {
		// showing is cleared before the hide calls, so a later didNotReceiveAd is reported as a
		// load failure.
		showing = false;
		willHideModalView();
		didHideModalView();
	}
    
    @Override
    public void adClicked(AdView adView, String actionName){
    
        // Kept for the Ad Clicked extras built in getExtraArgumentsForAnalytics.
        this.lastActionName = actionName;
        adClicked();
    }
    

	
	/**
	 * Called when an event is being reported, so that extra arguments can be added.
	 * @param eventBeingLogged The event being logged, for example Ad Clicked.
	 * @return A map of variables, or null if there is no ad view.
	 */
	@Override
	public Map<String, String> getExtraArgumentsForAnalytics(String eventBeingLogged) {
	   
        if (adView != null) {
            //An associative array with agreed Concrete Ad Client analytics
            Map<String, String> map = new HashMap<String, String>();
            map.put("adContentName", adView.getAdName());

           
            // actionName is added only for Ad Clicked, and it is null before any click.
            if ("Ad Clicked".equals(eventBeingLogged)) {


                map.put("actionName", this.lastActionName);

            }

            return map;

            } else {
                return null;
            }
	}

	@Override
	public boolean getLogEvents() {
		return false;
	}

	@Override
	public String getNetwork() {
		return "Concrete";
	}

	@Override
	public String getType() {
		return "ConcreteAdInterstitial";
	}

}
