/*
 * Shows Amazon banners at the bottom center of the screen, using one fixed AdSize chosen in the
 * constructor from the ad point's largest allowed banner. loadAd builds one AdLayout with this
 * object as its listener, and loadFreshBannerAd requests ads into it. unloadAd drops the view so
 * the next load builds a new one. Listener events become load results, clicks and modal show/hide
 * events for the BannerAdAdapter base.
 */
package com.welronix.sauron.ads.adapters;

import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;

import com.amazon.device.ads.Ad;
import com.amazon.device.ads.AdError;
import com.amazon.device.ads.AdLayout;
import com.amazon.device.ads.AdListener;
import com.amazon.device.ads.AdProperties;
import com.amazon.device.ads.AdRegistration;
import com.amazon.device.ads.AdSize;
import com.amazon.device.ads.AdTargetingOptions;
import com.welronix.sauron.ads.AdPoint;
import com.welronix.sauron.ads.BannerAdAdapter;
import com.welronix.sauron.ads.BannerAdPoint;
import com.welronix.system.ConcreteApplication;
import com.welronix.util.Dictionary;
import com.welronix.util.Size;

public class AmazonBannerAdapter extends BannerAdAdapter implements AdListener {
	AdSize bannerSize;
	AdLayout bannerView;

	protected AmazonBannerAdapter(Dictionary configuration, AdPoint point)
	{
		super(configuration, point);

		AdRegistration.setAppKey(configuration.getString("appID"));

		BannerAdPoint bannerPoint = (BannerAdPoint) point;
		Size bestBannerFormat = bannerPoint.getMaxBannerSize();

		// AdSize values are in dp and the limit is in px, so each threshold is multiplied by
		// density. Example at density 2 with a 1500x120 px limit: the 180 px height fails 728x90
		// and 600x90, 2048 is too wide for 1024x50, so 320x50 is chosen.
		float scale = ConcreteApplication.getConcreteApplication().getResources().getDisplayMetrics().density;

		if ((bestBannerFormat.width >= 728 * scale) && (bestBannerFormat.height >= 90 * scale))
		{
			bannerSize = AdSize.SIZE_728x90;
		}
		else if ((bestBannerFormat.width >= 600 * scale) && (bestBannerFormat.height >= 90 * scale))
		{
			bannerSize = AdSize.SIZE_600x90;
		}
		else if (bestBannerFormat.width >= 1024 * scale)
		{
			bannerSize = AdSize.SIZE_1024x50;
		}
		else if (bestBannerFormat.width >= 320 * scale)
		{
			bannerSize = AdSize.SIZE_320x50;
		}
		else
		{
			bannerSize = AdSize.SIZE_320x50;
		}
	}

	@Override
	public String getType()
	{
		return "Amazon";
	}

	@Override
	public String getNetwork()
	{
		return "Amazon";
	}

	@Override
	protected void unloadAd()
	{
		bannerView=null;
	}
	
	@Override
	protected void loadFreshBannerAd() {
		if(bannerView==null)
		{
			loadAd();
		}
		else
		{
			bannerView.loadAd(new AdTargetingOptions());
		}
		
	}
	
	@Override
	protected void loadAd()
	{
		if (bannerView == null) {
			bannerView = new AdLayout(ConcreteApplication.getConcreteApplication(), bannerSize);

			// Convert size to px.

			float scale = ConcreteApplication.getConcreteApplication().getResources().getDisplayMetrics().density;

			// Layout params are in px: the chosen dp size times density.
			FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
					(int)(bannerSize.getWidth()*scale),
					(int)(bannerSize.getHeight()*scale),
					Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);

			bannerView.setLayoutParams(params);
			bannerView.setListener(this);
			
			// bannerView is set by now, so this call requests an ad into it instead of coming back
			// here.
			loadFreshBannerAd();
		}
	}

	@Override
	protected View getView()
	{
		return bannerView;
	}

	@Override
	public void onAdCollapsed(Ad arg0) {
		willHideModalView();
		didHideModalView();
	}

	@Override
	public void onAdDismissed(Ad arg0) {
	}

	@Override
	public void onAdExpanded(Ad arg0) {
		adClicked();
		willShowModalView();
		didShowModalView();
	}

	@Override
	public void onAdFailedToLoad(Ad arg0, AdError arg1) {
		failedToLoadAd(arg1, false, 1);
	}

	@Override
	public void onAdLoaded(Ad arg0, AdProperties arg1) {
		loadedAd();
		
	}
}
