/*
 * Presents an AdMob medium-rectangle ad as an interstitial. The constructor creates the ad view
 * only when the settings hold a key. loadAd sends a request, and the AdMob listener callbacks
 * report load success, failure and clicks back to the base adapter. Showing pushes a
 * SquareInterstitialScene that wraps the ad view, and that scene's appear and disappear callbacks
 * are forwarded as modal show and hide events.
 */
package com.welronix.sauron.ads.adapters;

import android.widget.RelativeLayout;

import com.welronix.sauron.Sauron;
import com.welronix.sauron.ads.AdPoint;
import com.welronix.sauron.ads.InterstitialAdAdapter;
import com.welronix.system.ConcreteApplication;
import com.welronix.ui.Director;
import com.welronix.util.Dictionary;
import com.google.ads.Ad;
import com.google.ads.AdListener;
import com.google.ads.AdRequest;
import com.google.ads.AdSize;
import com.google.ads.AdView;

public class AdMobSquareInterstitialAdapter extends InterstitialAdAdapter
		implements AdListener, SquareInterstitialScene.Delegate
{

	/**
	 * Null when the settings have no "key"; every load then fails at once.
	 */
	private final AdView adMobAd;
	private SquareInterstitialScene scene;
	private long lastClick;

	protected AdMobSquareInterstitialAdapter(Dictionary settings, AdPoint adPoint)
	{
		super(settings, adPoint);
		String key = settings.getString("key");
		if (key != null)
		{
			adMobAd = new AdView(ConcreteApplication.getConcreteApplication(), AdSize.IAB_MRECT, key);
			adMobAd.setLayoutParams(new RelativeLayout.LayoutParams(0, 0));
			adMobAd.setAdListener(this);
		}
		else
			adMobAd = null;
	}

	@Override
	protected void showInterstitial()
	{
		// The scene is created on first show and reused afterwards, so later shows push the same
		// scene around the same ad view.
		if (scene == null)
			scene = new SquareInterstitialScene(adMobAd, this);
		Director.pushScene(scene);
	}

	@Override
	protected void loadAd()
	{
		Sauron.logV("CS AdMob Square: Load ad");
		if (adMobAd == null)
			failedToLoadAd(null);
		else
		{
			Sauron.logV("CS AdMob: Sending a request");
			AdRequest request = new AdRequest();
			AdMobAdapter.setupRequestWithUserInfo(request);
			adMobAd.loadAd(request);
		}
	}

	@Override
	protected String getType()
	{
		return "AdMobSquareInterstitial";
	}

	// ************************************************************************
	// ******************************AD LISTENER*******************************
	// ************************************************************************

	public void onReceiveAd(Ad ad)
	{
		loadedAd();
	}

	public void onFailedToReceiveAd(Ad ad, AdRequest.ErrorCode code)
	{
		failedToLoadAd(code);
	}

	private void doAdClick()
	{
		// Sometimes multiple callbacks are called when the user clicks just
		// once. This makes sure we don't report clicks multiple times.
		long now = System.currentTimeMillis();
		// lastClick starts at 0, so the first click always counts. Example: callbacks at 5000 and
		// 5400 ms report one click, because 400 is not over 1000; a callback at 6100 ms counts
		// again, because 1100 is.
		if (now - lastClick > 1000)
		{
			adClicked();
			lastClick = now;
		}
	}

	public void onLeaveApplication(Ad ad)
	{
		doAdClick();
	}

	public void onPresentScreen(Ad ad)
	{
		doAdClick();
	}

	public void onDismissScreen(Ad ad)
	{
		// we are already handling this when our scene disappears
	}

	// ************************************************************************
	// ****************************VIEW MANAGER********************************
	// ************************************************************************

	public void squareInterstitialSceneWillAppear()
	{
		// The scene's lifecycle callbacks are passed through one to one as the base adapter's
		// modal view events.
		willShowModalView();
	}

	public void squareInterstitialSceneDidAppear()
	{
		didShowModalView();
	}

	public void squareInterstitialSceneWillDisappear()
	{
		willHideModalView();
	}

	public void squareInterstitialSceneDidDisappear()
	{
		didHideModalView();
	}

}
