/*
 * Shows PlayHaven placements as interstitials. The constructor configures the SDK and sends an
 * open request. loadAd preloads a Placement, and listenForLoad has the base class poll
 * shouldContinueChecking until a listener callback sets notified or twenty polls pass. The
 * notified flag makes each load report once, whichever of callback, poll timeout or
 * shouldNotifyAdLoaded gets there first. showInterstitial launches a full-screen activity and
 * reports the modal shown and hidden at once.
 */
package com.welronix.sauron.ads.adapters;

import android.content.Context;
import android.os.Build;
import android.os.Bundle;

import com.welronix.sauron.Sauron;
import com.welronix.sauron.ads.AdPoint;
import com.welronix.sauron.ads.InterstitialAdAdapter;
import com.welronix.sauron.ads.LoadAdListener;
import com.welronix.system.ConcreteApplication;
import com.welronix.util.Dictionary;
import com.playhaven.android.Placement;
import com.playhaven.android.PlacementListener;
import com.playhaven.android.PlayHaven;
import com.playhaven.android.PlayHavenException;
import com.playhaven.android.req.OpenRequest;
import com.playhaven.android.view.FullScreen;
import com.playhaven.android.view.PlayHavenView;

public class PlayHavenAdapter extends InterstitialAdAdapter implements
		LoadAdListener, PlacementListener {
	private boolean notified;
	private String token;
	private String secret;
	private String placementStr;
	private Placement placement;
	private int timeout;

	protected PlayHavenAdapter(Dictionary parameters, AdPoint adPoint) {
		super(parameters, adPoint);
		
		// Below API level 10 the constructor reports permanent failure and returns with
		// placementStr null, so every later loadAd fails as well.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.GINGERBREAD_MR1) {
			// Interstitials are disabled below API level 10.
			Sauron.logV("PlayhavenInterstitial API Level < 10, disabling interstitials");
			failedToLoadAd(null, true, 1);
			return;
		}
		token = parameters.getString("token");
		secret = parameters.getString("secret");
		placementStr = parameters.getString("placement");
		try {
			// A configuration error is logged and reported, but the fields are already set, so
			// loadAd will still try.
			PlayHaven.configure(getContext(), token, secret);
			new OpenRequest().send(getContext());
		} catch (Exception e) {
			failedToLoadAd(null, true, 1);
			Sauron.logV("PlayhavenInterstitial failed to initialize " + e);
			e.printStackTrace();
		}

	}

	private Context getContext() {
		return ConcreteApplication.getConcreteApplication()
				.getApplicationContext();
	}

	public void contentDismissed(Placement placement, PlayHavenView.DismissType dismiss,
			Bundle dataSent) {

	}

	public void contentFailed(Placement placement, PlayHavenException err) {

		Sauron.logV("PlayhavenInterstitial failed " + err);
		notified = true;
		timeout = 0;
		failedToLoadAd(err, false, 2);
	}

	public void contentLoaded(Placement placement) {
		Sauron.logV("PlayhavenInterstitial loaded");
		notified = true;
		timeout = 0;
		this.loadedAd();
	}

	@Override
	public String getType() {
		return "PlayHaven";
	}

	@Override
	public boolean isAdLoaded() {
		// Loaded state is read from the placement itself rather than the base class.
		return this.placement != null && this.placement.isLoaded();
	}

	@Override
	protected void loadAd() {
		Sauron.logV("PlayhavenInterstitial load ad");
		if (placementStr == null) {
			failedToLoadAd(null, true, 1);
			return;
		}

		notified = false;
		timeout = 0;
		// A placement already preloaded is reused; notified is set first so shouldNotifyAdLoaded
		// will not report it again.
		if (placement != null && placement.isLoaded()) {
			notified = true;
			loadedAd();
		} else {
			// Otherwise polling starts and a new placement replaces the old one, with this object
			// as its listener.
			listenForLoad(this, 1000);
			placement = new Placement(placementStr);
			placement.setListener(this);
			placement.preload(getContext());
		}
	}

	/**
	 * Left empty because the poll count in shouldContinueChecking takes the place of the
	 * base-class timeout.
	 */
	@Override
	protected void scheduleTimeout() {

	}

	@Override
	public boolean shouldContinueChecking() {
		// Each poll without notice adds one to timeout. The first nineteen return true, and the
		// twentieth reports failure through the base class and stops.
		if (!notified) {
			timeout++;
			if (timeout >= 20) {
				notified = true;
				timeout = 0;
				super.failedToLoadAd(null, false, 1);
			} else {
				return true;
			}
		}
		return false;
	}

	@Override
	public boolean shouldNotifyAdLoaded() {
		// Returns true only to the first caller, which marks the load as handled.
		if (notified) {
			return false;
		}
		notified = true;
		return true;
	}

	@Override
	protected void showInterstitial() {
		Sauron.logV("PlayhavenInterstitial show");
		willShowModalView();
		didShowModalView();
		// Launched from the application context; the modal hooks around it fire at once and do not
		// wait for the user to close it.
		ConcreteApplication.getConcreteApplication().startActivity(
				FullScreen.createIntent(getContext(), placement));
		willHideModalView();
		didHideModalView();
	}
}
