/*
 * Wraps a RevMob banner as a banner ad adapter. The constructor starts RevMob with the configured
 * app ID and fits the ad point's maximum banner size into a 6:1 box. loadAd then creates the
 * banner view at that size, with this adapter as its listener, and RevMob's callbacks are passed
 * on to the base class's click, modal, loaded and failed hooks. unloadAd drops the view, so
 * getView returns null until the next load.
 */
package com.welronix.sauron.ads.adapters;

import android.annotation.SuppressLint;
import android.view.View;
import android.widget.LinearLayout;

import com.welronix.sauron.Sauron;
import com.welronix.sauron.ads.AdPoint;
import com.welronix.sauron.ads.BannerAdAdapter;
import com.welronix.sauron.ads.BannerAdPoint;
import com.welronix.system.ConcreteApplication;
import com.welronix.util.Dictionary;
import com.welronix.util.Size;
import com.revmob.RevMob;
import com.revmob.RevMobAdsListener;
import com.revmob.RevMobTestingMode;
import com.revmob.ads.banner.RevMobBanner;

@SuppressWarnings("JavadocReference")
public class RevMobBannerAdapter extends BannerAdAdapter implements RevMobAdsListener {

	private RevMob revmob;
	private RevMobBanner bannerView;

	private Size size;

	private Runnable invalidateOnFocus;

	protected RevMobBannerAdapter(Dictionary params, AdPoint adPoint) {
		super(params, adPoint);

		revmob = RevMob.start(ConcreteApplication.getConcreteApplication(),
				params.getString("appID"));

		size = ((BannerAdPoint) adPoint).getMaxBannerSize();

		// ad sizes must be 6:1
		if(size.width/size.height > 6) {
			// A box that is too wide has its width cut to six times the height, so 480x50 becomes
			// 300x50. Otherwise the height is cut to a sixth of the width, so 300x100 becomes
			// 300x50. One side only ever shrinks, and the box is never enlarged.
			size.width = size.height * 6;
		} else {
			size.height = size.width / 6;
		}

		if(Sauron.shouldLoadSampleAds()){
			revmob.setTestingMode(RevMobTestingMode.WITH_ADS);
		}
	}

	@Override
	public String getType() {

		return "RevMobBanner";
	}

	@Override
	protected View getView() {
		return bannerView;
	}

	@SuppressLint("NewApi")
	@Override
	protected void loadAd() {

		bannerView = revmob.createBanner(ConcreteApplication.getConcreteApplication(), this);
		
		bannerView.setLayoutParams(new LinearLayout.LayoutParams(
				(int) size.width, (int) size.height));
	}

	@Override
	protected void loadFreshBannerAd() {

		loadAd();
	}

	@Override
	public void onRevMobAdClicked() {

		adClicked();
	}

	@Override
	public void onRevMobAdDismiss() {

		// RevMob gives one callback per event, so dismiss and display each report their will/did
		// pair back to back.
		willHideModalView();
		didHideModalView();
	}

	@Override
	public void onRevMobAdDisplayed() {

		willShowModalView();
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
	protected void unloadAd() {

		if(invalidateOnFocus!=null){
			ConcreteApplication.getConcreteApplication().removeRunnableListener(invalidateOnFocus);
			invalidateOnFocus = null;
		}
		
		bannerView = null;
	}

}
