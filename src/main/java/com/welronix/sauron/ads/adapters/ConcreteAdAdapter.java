/*
 * Adapts the in-house AdView to the banner adapter base class. Each load builds a fresh AdView for
 * the configured ad point name, sized to the ad point's maximum banner size. It gives the view
 * custom properties from a static map, which ConcreteInterstitialAdAdapter also reads. AdView
 * reports back through its Delegate callbacks, and these become the base class's loadedAd,
 * failedToLoadAd and adClicked calls. A refresh reuses the current view, so loadAd or loadAllAds
 * must have run first.
 */
package com.welronix.sauron.ads.adapters;

import com.welronix.sauron.Sauron;
import com.welronix.sauron.ads.AdPoint;
import com.welronix.sauron.ads.BannerAdAdapter;
import com.welronix.sauron.ads.BannerAdPoint;
import com.welronix.sauron.concreteads.AdView;
import com.welronix.ui.View;
import com.welronix.util.Assert;
import com.welronix.util.Dictionary;
import com.welronix.util.Log;
import com.welronix.util.Size;

import java.util.HashMap;
import java.util.Map;

public class ConcreteAdAdapter extends BannerAdAdapter implements AdView.Delegate {
	private AdView adView;
	private String adPointName;
	private Size adSize;
    private String lastActionName;
	
	/**
	 * Keyed by ad point name, with the null key holding properties that apply to every ad point.
	 * Every access synchronizes on the map itself.
	 */
	private static HashMap<String, Map<String, String>> customProperties = new HashMap<String, Map<String, String>>();
	
	public ConcreteAdAdapter(Dictionary config, AdPoint myAdPoint) {
		super(config, myAdPoint);
		// An "adPoint" entry in the config overrides the ad point's own name. Without it, the
		// AdPoint's name is used.
		adPointName = config.getString("adPoint", null);
		if(adPointName == null) {
			adPointName = myAdPoint.getAdPointName();
		}
		
		// Only banner ad points supply a size; for any other ad point adSize stays null and is
		// passed to the AdView unchanged.
		if(myAdPoint instanceof BannerAdPoint) {
			adSize = ((BannerAdPoint)myAdPoint).getMaxBannerSize();
		}
		else {
			Log.w("ConcreteAdAdapter created for non-banner ad point: %s", myAdPoint);
		}
	}
	
	public static void setCustomPropertiesForAdPoint(Map<String, String> properties, String adPointNameOrNullForAllAdPoints) {
		synchronized (customProperties) {
			// A null or empty map removes the entry instead of storing it, so lookups fall back to
			// the general set. A null name targets that general set.
			if(properties == null || properties.size() == 0) {
				customProperties.remove(adPointNameOrNullForAllAdPoints);
			}
			else {
				customProperties.put(adPointNameOrNullForAllAdPoints, properties);
			}
		}
	}
	
	/**
	 * Merges the general (null-key) properties with the ad point's own, and the specific values
	 * win on shared keys: general {a=1,b=2} with specific {b=3} gives {a=1,b=3}. If only one set
	 * exists, it is returned directly rather than copied, and if neither exists the result is
	 * null.
	 */
	static Map<String, String> getCustomPropertiesForAdPoint(String adPointName) {
		synchronized (customProperties) {
			Map<String, String> specific = customProperties.get(adPointName);
			Map<String, String> general = customProperties.get(null);
			
			Map<String, String> result;
			
			if(general == null) {
				return specific;
			}
			else if(specific == null) {
				return general;
			}
			else {
				Assert.isTrue(specific != null && general != null, "specific or general are null: %s, %s", specific, general);
				
				result = new HashMap<String, String>();
				result.putAll(general);
				result.putAll(specific);
				return result;
			}
		}
	}

	@Override
	protected void loadAd() {
		// Detaches the old view's delegate first, so later callbacks from that view no longer
		// reach this adapter.
		if(adView != null) {
			adView.setDelegate(null);
		}
		adView = new AdView(adPointName);
		adView.setDelegate(this);
		
		adView.setProperties(getCustomPropertiesForAdPoint(adPointName));
		adView.setAdContentSize(adSize);
		adView.setSize(adSize);
		adView.requestAd();
	}

	@Override
	protected void unloadAd() {
		if(adView != null) {
			adView.setDelegate(null);
			adView = null;
		}
	}

	@Override
	protected void loadFreshBannerAd() {
		Sauron.logV("CS ConcreteAd: refreshing ad");
        // Refreshing reuses the existing view; with no view built yet, Assert.fail is raised
        // instead.
        if(adView != null) {
            adView.requestAd();
            adView.recordAdKey();
        }else {
            Assert.fail("ConcreteAdAdapter adView is null");
        }
	}

	@Override
	public void loadAllAds() {
		adView = new AdView(adPointName);
		adView.setDelegate(this);
		
		adView.setProperties(getCustomPropertiesForAdPoint(adPointName));
		adView.setAdContentSize(adSize);
		adView.setSize(adSize);
		adView.loadAllAds();
	}
	
	@Override
	public void didFinishShowingInterstitial(AdView adView) {
	}

	@Override
	public void didReceiveAd(AdView adView) {
		Sauron.logV("ConcreteAd: didReceiveAd");
		loadedAd();
	}

	@Override
	public void didNotReceiveAd(AdView adView) {
		Sauron.logV("ConcreteAd: didNotReceiveAd");
		// A view that was never attached to a superview is dropped through unloadAd, while an
		// attached one is kept. Either way the failure is reported.
		if(adView.getSuperview() == null) {
			unloadAd();
		}
		failedToLoadAd(null, false, 2);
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
		return "ConcreteAd";
	}

	@Override
	protected View getConcreteView() {
		return adView;
	}

	/**
	 * Each open request counts as a click and is always allowed.
	 */
	public boolean shouldOpenAd(AdView adView) {
		Sauron.logV("ConcreteAd: shouldOpenAd");
		adClicked();
		return true;
	}

    @Override
    public void adClicked(AdView adView, String actionName) {

        // Stored so getExtraArgumentsForAnalytics can attach it to Ad Clicked events, and kept
        // until the next click overwrites it.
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
        Map<String, String> map = new java.util.HashMap<String, String>();
        map.put("adContentName", adView.getAdName());

       
        // Only Ad Clicked events get actionName, which is null until an adClicked callback has
        // arrived.
        if ("Ad Clicked".equals(eventBeingLogged)) {


            map.put("actionName", this.lastActionName);

        }

        return map;

        } else {
            return null;
        }
	}

}
