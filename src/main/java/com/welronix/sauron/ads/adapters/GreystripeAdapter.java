/*
 * Wraps the Greystripe SDK as a banner ad adapter. The constructor picks the key and fixes the
 * banner's pixel size. The first loadAd builds a mobile or leaderboard view, registers this object
 * as its listener, and every loadAd asks that view for a refresh. SDK callbacks are passed back to
 * the base class through loadedAd, failedToLoadAd, adClicked and the modal-view hooks, and getView
 * returns null until the first successful loadAd has built the view.
 */
package com.welronix.sauron.ads.adapters;

import android.view.View;
import android.widget.FrameLayout;

import com.welronix.sauron.Sauron;
import com.welronix.sauron.ads.AdPoint;
import com.welronix.sauron.ads.BannerAdAdapter;
import com.welronix.sauron.ads.BannerAdPoint;
import com.welronix.system.ConcreteApplication;
import com.welronix.ui.Director;
import com.welronix.util.Dictionary;
import com.welronix.util.PropertyListFetcher;
import com.welronix.util.Size;
import com.greystripe.sdk.GSAd;
import com.greystripe.sdk.GSAdErrorCode;
import com.greystripe.sdk.GSAdListener;
import com.greystripe.sdk.GSLeaderboardAdView;
import com.greystripe.sdk.GSMobileBannerAdView;
import com.greystripe.sdk.GSSdkInfo;

public class GreystripeAdapter extends BannerAdAdapter implements GSAdListener {
	private String key;
	private GSAd ad;
	private boolean supportsLeaderboardBanners;
	private View adView;

	private int w;
	private int h;

	protected GreystripeAdapter(Dictionary parameters, AdPoint adPoint) {
		super(parameters, adPoint);
		// When sample ads are requested, a fixed test key replaces the configured one and the
		// hashed device ID is logged.
		if (Sauron.shouldLoadSampleAds()) {
			key = "44bc9f36-1d06-4344-8d7c-5ea05c34e9be";
			Sauron.logV("Greystripe test ID for this device is: "
					+ GSSdkInfo.getHashedDeviceId(ConcreteApplication
							.getConcreteApplication()));
		} else {
			// A missing "key" leaves this null, so every loadAd then reports failure instead of
			// building a view.
			key = parameters.getString("key");
		}
		// We assume tablets support leaderboard banners.
		supportsLeaderboardBanners = Director.screenSize.width >= 1024
				|| Director.screenSize.height >= 1024;

		// A configured "adSize" wins; otherwise the default comes from the ad point's maximum
		// size, which needs supportsLeaderboardBanners set just above. The cast assumes a
		// BannerAdPoint.
		Size requestedSize = new Size(PropertyListFetcher.convertToSize(
				parameters.get("adSize"),
				getDefaultAdSize((BannerAdPoint) adPoint)));
		w = (int) requestedSize.width;
		h = (int) requestedSize.height;

	}

	/**
	 * Tries standard sizes from largest down and returns the first that fits the maximum. For
	 * example, a 700x120 maximum skips 728x90 and returns 640x100. A 300x40 maximum fits none and
	 * still gets 320x50.
	 */
	private Size getDefaultAdSize(BannerAdPoint adPoint) {
		Size maxSize = adPoint.getMaxBannerSize();
		if (supportsLeaderboardBanners && maxSize.width >= 728
				&& maxSize.height >= 90) {
			return new Size(728, 90);
		}
		if (maxSize.width >= 640 && maxSize.height >= 100) {
			return new Size(640, 100);
		}
		if (maxSize.width >= 480 && maxSize.height >= 75) {
			return new Size(480, 75);
		}
		return new Size(320, 50);
	}

	@Override
	public String getType() {
		return "Greystripe";
	}

	@Override
	public View getView() {
		return adView;
	}

	@Override
	protected void unloadAd() {
	}

	@Override
	protected void loadAd() {
		if (ad == null) {
			if (key == null) {
				failedToLoadAd(null, true, 1);
				return;
			}
			// The mobile view is used when either dimension is below leaderboard size;
			// 640x100 gets the mobile view because 640 is below 728.
			if (w < 728 || h < 90) {
				GSMobileBannerAdView view = new GSMobileBannerAdView(
						ConcreteApplication.getConcreteApplication(), key);
				ad = view;
				adView = view;
			} else {
				GSLeaderboardAdView view = new GSLeaderboardAdView(
						ConcreteApplication.getConcreteApplication(), key);
				ad = view;
				adView = view;
			}
			adView.setLayoutParams(new FrameLayout.LayoutParams(w, h));
			ad.addListener(this);
		}
		// Each call, the first included, asks the existing view for a new ad; the outcome arrives
		// through onFetchedAd or onFailedToFetchAd.
		if (ad instanceof GSLeaderboardAdView) {
			((GSLeaderboardAdView) ad).refresh();
		} else {
			((GSMobileBannerAdView) ad).refresh();
		}
	}

	@Override
	protected void loadFreshBannerAd() {
		loadAd();
	}

	@Override
	public void onAdClickthrough(GSAd arg0) {
		adClicked();
	}

	@Override
	public void onAdCollapse(GSAd arg0) {
		// Collapsing closes the expanded ad, so both hide hooks fire back to back.
		willHideModalView();
		didHideModalView();
	}

	@Override
	public void onAdDismissal(GSAd arg0) {
	}

	@Override
	public void onAdExpansion(GSAd arg0) {
		// Expansion counts as a click and opens a modal, reported as already shown.
		adClicked();
		willShowModalView();
		didShowModalView();

	}

	@Override
	public void onFailedToFetchAd(GSAd arg0, GSAdErrorCode error) {
		Sauron.logV("CSGreystripeAdapter: Failed to load: " + error.toString());

		// No-ad and server errors are reported with a different code from all other errors.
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
	};
}
