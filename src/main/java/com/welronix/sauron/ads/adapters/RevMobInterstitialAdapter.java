/*
 * Wraps a RevMob fullscreen ad as an interstitial adapter, started with the configured app ID and
 * created once per unique configuration. showInterstitial raises willShowModalView, shows the ad
 * and starts listening for app resume, and RevMob's displayed callback completes the show. A
 * dismiss, a counted click, or a resume before close each go through dismissed, which stops resume
 * listening and reports the hide.
 */
package com.welronix.sauron.ads.adapters;

import com.welronix.sauron.ads.AdPoint;
import com.welronix.sauron.ads.InterstitialAdAdapter;
import com.welronix.system.ConcreteApplication;
import com.welronix.util.Dictionary;
import com.revmob.RevMob;
import com.revmob.RevMobAdsListener;
import com.revmob.ads.fullscreen.RevMobFullscreen;

@SuppressWarnings("JavadocReference")
public class RevMobInterstitialAdapter extends InterstitialAdAdapter implements RevMobAdsListener {

	private static final long CLICK_WAIT_MILLIS = 100;

	private RevMob revmob;
	private RevMobFullscreen fullscreen;

	private long lastClickedTime;

	/**
	 * Custom network adapter constructor.
	 * @param params Dictionary of adapter parameters
	 * @param adPoint The ad point instantiating this network adapter
	 */
	protected RevMobInterstitialAdapter(Dictionary params, AdPoint adPoint) {
		super(params, adPoint, InterstitialAdAdapter.CreationRule.ONE_PER_UNIQUE_CONFIG);

		revmob = RevMob.start(ConcreteApplication.getConcreteApplication(),
				params.getString("appID"));
	}

	private void dismissed(){
		stopListeningForAppResume();
		willHideModalView();
		didHideModalView();
	}
	
	@Override
	public String getType() {

		return "RevMobInterstitial";
	}

	@Override
	protected void loadAd() {

		fullscreen = revmob.createFullscreen(ConcreteApplication.getConcreteApplication(), this);
	}

	@Override
	public void onRevMobAdClicked() {
		
		// ignore repeated clicks arriving within the wait window
		if(System.currentTimeMillis() > lastClickedTime + CLICK_WAIT_MILLIS) {
			adClicked();
			
			lastClickedTime = System.currentTimeMillis();
			
			dismissed();
		}
	}

	@Override
	public void onRevMobAdDismiss() {
		
		dismissed();
	}

	@Override
	public void onRevMobAdDisplayed() {
		
		didShowModalView();
	}

	@Override
	public void onRevMobAdNotReceived(String arg0) {

		failedToLoadAd(arg0, false, 2);
	}

	@Override
	public void onRevMobAdReceived() {

		loadedAd();
	}

	@Override
	protected void resumedBeforeClose() {
		dismissed();
	}
	
	@Override
	protected void showInterstitial() {

		willShowModalView();
		fullscreen.show();
		
		listenForAppResume();
	}

}
