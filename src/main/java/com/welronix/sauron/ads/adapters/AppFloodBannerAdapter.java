/*
 * Shows AppFlood banners. The constructor initializes the AppFlood SDK and registers this object
 * as its event delegate, which only forwards clicks. The banner size and the desired width and
 * height reported to the BannerAdAdapter base are fixed once from the ad point's largest allowed
 * banner. Each load, fresh or not, builds a new AFBannerView and reports success right away if
 * AppFlood is connected, without waiting for an ad.
 */
package com.welronix.sauron.ads.adapters;

import android.view.View;

import com.appflood.AFBannerView;
import com.appflood.AppFlood;
import com.welronix.sauron.Sauron;
import com.welronix.sauron.ads.AdPoint;
import com.welronix.sauron.ads.BannerAdAdapter;
import com.welronix.sauron.ads.BannerAdPoint;
import com.welronix.system.ConcreteApplication;
import com.welronix.util.Dictionary;
import com.welronix.util.Size;

import org.json.JSONObject;

public class AppFloodBannerAdapter extends BannerAdAdapter implements AppFlood.AFEventDelegate {
	private AFBannerView bannerView;
	private int bannerSize;
	private int desiredWidth;
	private int desiredHeight;

	protected AppFloodBannerAdapter(Dictionary configuration, AdPoint point) {
		super(configuration, point);

		AppFlood.initialize(ConcreteApplication.getConcreteApplication(), configuration.getString("appKey"), configuration.getString("secretKey"),
				255);
		// The delegate is one SDK-wide setting; the interstitial adapter swaps it out while its ad
		// is showing.
		AppFlood.setEventDelegate(this);

		BannerAdPoint bannerPoint = (BannerAdPoint) point;
		Size bestBannerFormat = bannerPoint.getMaxBannerSize();

		// Unlike the Amazon banner, these thresholds are not scaled by density. A 790x132 maximum
		// or larger selects 16 with a desired 790x132; anything smaller selects 17 with 470x73.
		if ((bestBannerFormat.width >= 790) && (bestBannerFormat.height >= 132)) {
			bannerSize = 16;
			desiredWidth = 790;
			desiredHeight = 132;
		} else {
			bannerSize = 17;
			desiredWidth = 470;
			desiredHeight = 73;
		}
	}

	@Override
	protected void unloadAd() {
		bannerView = null;
	}

	@Override
	protected void loadFreshBannerAd() {
		loadAd();
	}

	@Override
	protected void loadAd() {
		if (!AppFlood.isConnected()) {
			failedToLoadAd(null, false, 1);
		} else {
			// The view is replaced on every load, so getView returns the newest one.
			bannerView = new AFBannerView(ConcreteApplication.getConcreteApplication(), bannerSize);
			loadedAd();
		}
	}

	@Override
	public String getType() {
		return "AppFloodBanner";
	}

	@Override
	public String getNetwork() {
		return "AppFlood";
	}

	@Override
	protected View getView() {
		return bannerView;
	}

	/**
	 * Reports the dimensions picked together with bannerSize in the constructor.
	 */
	@Override
	public int getDesiredAdWidth() {
		return desiredWidth;
	}

	@Override
	public int getDesiredAdHeight() {
		return desiredHeight;
	}

	public void onClick(JSONObject jsonData) {
		adClicked();
	}

	public void onClose(JSONObject jsonData) {
		Sauron.logV("AppFlood Banner onClose");
	}

	public void onFinish(boolean param1, int param2) {
	}
}
