/*
 * Shows AppFlood full-screen ads, with only one instance allowed. An ad counts as ready whenever
 * AppFlood.isConnected() is true. Showing installs this object as the SDK's event delegate and
 * listens for app resume; onClose undoes both and sends the hide events.
 */
package com.welronix.sauron.ads.adapters;

import com.appflood.AppFlood;
import com.welronix.sauron.Sauron;
import com.welronix.sauron.ads.AdPoint;
import com.welronix.sauron.ads.InterstitialAdAdapter;
import com.welronix.system.ConcreteApplication;
import com.welronix.util.Dictionary;

import org.json.JSONObject;

public class AppFloodIntersitialAdapter extends InterstitialAdAdapter implements AppFlood.AFEventDelegate {

	/**
	 * The delegate in place before a show, restored in onClose so the banner adapter gets events
	 * again; if there was none, this object stays the delegate.
	 */
	private AppFlood.AFEventDelegate previousEventDelegate = null;

	protected AppFloodIntersitialAdapter(final Dictionary configuration, AdPoint point) {
		super(configuration, point, CreationRule.ONLY_ONE);
		AppFlood.initialize(ConcreteApplication.getConcreteApplication(), configuration.getString("appKey"), configuration.getString("secretKey"),
				255);
	}

	@Override
	protected void resumedBeforeClose() {
		if (AppFlood.isConnected()) {
			AppFlood.showFullScreen(ConcreteApplication.getConcreteApplication());
		} else
			onClose(null);
	}

	@Override
	protected void showInterstitial() {
		if (!AppFlood.isConnected()) {
			// no ad is ready, so report it as shown and closed right away
			Sauron.logV("CS AppFloodInterstitial: showInterstitial called when no interstitial ready!");
			willShowModalView();
			didShowModalView();
			willHideModalView();
			didHideModalView();
		} else {
			previousEventDelegate = AppFlood.getEventDelegate();
			AppFlood.setEventDelegate(this);
			willShowModalView();
			AppFlood.showFullScreen(ConcreteApplication.getConcreteApplication());
			didShowModalView();
			listenForAppResume();
		}
	}

	@Override
	protected void loadAd() {
		if (!AppFlood.isConnected()) {
			failedToLoadAd(null, false, 1);
		} else {
			// Reports a load at once; no ad is fetched ahead of the show.
			loadedAd();
		}
	}

	@Override
	public String getType() {
		return "AppFloodInterstitial";
	}

	@Override
	public String getNetwork() {
		return "AppFlood";
	}




	public void onClick(JSONObject jsonData) {
		adClicked();
	}

	public void onClose(JSONObject jsonData) {
		stopListeningForAppResume();
		willHideModalView();
		didHideModalView();
		if (previousEventDelegate != null) {
			AppFlood.setEventDelegate(previousEventDelegate);
		}
	}

	public void onFinish(boolean param1, int param2) {
	}
}
