/*
 * Serves Jumptap banner ads through the shared banner adapter. The constructor builds widget
 * settings only when the publisher, site and spot aliases are all present. It sizes the banner
 * from screen density and width, and adds language, gender and age from the user info helper.
 * loadAd creates the ad view from those settings, drawing it at half scale when needed. A fresh
 * load refreshes the existing view, or creates a new one after unloadAd has cleared it. Jumptap
 * callbacks become loaded, failed, clicked and modal show and hide reports; the remaining
 * callbacks only log.
 */
package com.welronix.sauron.ads.adapters;

import android.graphics.Canvas;
import android.view.View;
import android.widget.RelativeLayout;

import com.welronix.sauron.Sauron;
import com.welronix.sauron.UserInfoHelper;
import com.welronix.sauron.ads.AdPoint;
import com.welronix.sauron.ads.BannerAdAdapter;
import com.welronix.sauron.ads.BannerAdPoint;
import com.welronix.system.ConcreteApplication;
import com.welronix.ui.Director;
import com.welronix.util.Dictionary;
import com.welronix.util.Size;
import com.jumptap.adtag.JtAdView;
import com.jumptap.adtag.JtAdViewListener;
import com.jumptap.adtag.JtAdWidgetSettings;
import com.jumptap.adtag.JtAdWidgetSettingsFactory;
import com.jumptap.adtag.utils.JtException;

public class JumptapAdapter extends BannerAdAdapter implements JtAdViewListener
{

	/**
	 * Null unless all three aliases are set; loadAd then reports failure instead of creating a
	 * view.
	 */
	private JtAdWidgetSettings settings;
	JtAdView adView;

	/**
	 * When true, the view is measured at the settings size while its contents are drawn at half
	 * scale.
	 */
	boolean scaleDown;

	protected JumptapAdapter(Dictionary settings, AdPoint adPoint)
	{
		super(settings, adPoint);
		String siteId = settings.getString("publisherAlias");
		String siteAlias = settings.getString("siteAlias");
		String siteKey = settings.getString("spotAlias");
		if (siteId != null && siteAlias != null && siteKey != null)
		{
			// The variable 'settings' is already taken :-(
			this.settings = JtAdWidgetSettingsFactory.createWidgetSettings();
			this.settings.setPublisherId(siteId);
			this.settings.setSpotId(siteKey);
			this.settings.setSiteId(siteAlias);
			this.settings.setRefreshPeriod(0);
			this.settings.setApplicationId(ConcreteApplication.getConcreteApplication().getClass().getPackage()
					.getName());
			this.settings.setApplicationVersion(ConcreteApplication.getConcreteApplication().getVersionName());
			// An "adSize" setting overrides the ad point's maximum banner size; the cast requires
			// the ad point to be a BannerAdPoint.
			Size maxBannerSize = settings.getSize("adSize", ((BannerAdPoint)adPoint).getMaxBannerSize());
			// With no size from either source the width is 100000, which keeps scaleDown false.
			float width = maxBannerSize != null ? maxBannerSize.width : 100000;
			float density = ConcreteApplication.getConcreteApplication().getResources().getDisplayMetrics().density;
			// Example: density 2 with width 640 sets scaleDown; width 960 or density 1.5 leaves it
			// false.
			scaleDown = (density == 2) && (width < 960);

			// The request is 480x75 on density-2 screens or on screens 1280 wide, and 320x50
			// everywhere else.
			if (density == 2 || Director.screenSize.width == 1280)
			{
				this.settings.setWidth(480);
				this.settings.setHeight(75);
			}
			else
			{
				this.settings.setWidth(320);
				this.settings.setHeight(50);
			}

			if (UserInfoHelper.getLanguageCode() != null)
			{
				String code = UserInfoHelper.getLanguageCode();
				// Example: "en_US" becomes "en"; codes of two characters or fewer are sent
				// unchanged.
				if (code.length() > 2)
					code = code.substring(0, 2);
				this.settings.setLanguage(code);
			}
			if (UserInfoHelper.getGender() != null)
			{
				// Any gender other than "male", in any letter case, is sent as "f".
				if (UserInfoHelper.getGender().toLowerCase().equals("male"))
					this.settings.setGender("m");
				else
					this.settings.setGender("f");
			}
			// An age of 0 is not sent at all.
			if (UserInfoHelper.getAge() != 0)
			{
				this.settings.setAge(Integer.toString(UserInfoHelper.getAge()));
			}
		}
	}

	// ************************************************************************
	// *****************************AD MANAGER*********************************
	// ************************************************************************

	@Override
	protected void unloadAd()
	{
		// Clearing the view makes the next loadFreshBannerAd build a new one instead of
		// refreshing.
		adView = null;
	}

	@Override
	protected void loadFreshBannerAd()
	{
		if (adView == null)
			loadAd();
		else
			adView.refreshAd();
	}

	@Override
	protected View getView()
	{
		return adView;
	}

	@Override
	protected void loadAd()
	{
		if (settings == null)
			failedToLoadAd(new RuntimeException("Publisher, site, or spot not defined"));
		else
		{
			try
			{
				adView = new JtAdView(ConcreteApplication.getConcreteApplication(), settings)
				{
					boolean measured;

					@Override
					public void dispatchDraw(Canvas canvas)
					{
						// Saving and restoring the canvas limits the half scale to this one draw
						// pass.
						canvas.save();
						if (scaleDown)
							canvas.scale(0.5f, 0.5f);
						super.dispatchDraw(canvas);
						canvas.restore();
					}

					@Override
					protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
					{
						if (scaleDown)
						{
							// The real measure runs only on the first pass for this view; every
							// pass then forces the size to the settings width and height, for
							// example 480x75.
							if (!measured)
								super.onMeasure(widthMeasureSpec, heightMeasureSpec);
							measured = true;
							setMeasuredDimension(JumptapAdapter.this.settings.getWidth(), JumptapAdapter.this.settings.getHeight());
						}
						else
							super.onMeasure(widthMeasureSpec, heightMeasureSpec);
					}

				};
				adView.setLayoutParams(new RelativeLayout.LayoutParams(0, 0));
				// If construction or this first refresh throws, failure is reported and the method
				// returns before a listener is attached.
				adView.refreshAd();
			}
			catch (JtException e)
			{
				failedToLoadAd(e);
				return;
			}
			// The listener is attached only after the view was built and its first refresh
			// returned without an exception.
			adView.setAdViewListener(this);
		}
	}

	@Override
	protected String getType()
	{
		return "JumpTap";
	}

	// ************************************************************************
	// ****************************AD LISTENER*********************************
	// ************************************************************************

	public void onBannerClicked(JtAdView view, int id)
	{
		adClicked();
	}

	public void onBeginAdInteraction(JtAdView view, int id)
	{
		// Starting an interaction counts as a click and is reported as a modal view that has
		// already appeared, so the will and did events fire together.
		adClicked();
		willShowModalView();
		didShowModalView();
	}

	public void onEndAdInteraction(JtAdView view, int id)
	{
		// Ending the interaction closes the modal view opened in onBeginAdInteraction, with both
		// hide events fired together.
		willHideModalView();
		didHideModalView();
	}

	public void onNewAd(JtAdView view, int id, String info)
	{
		loadedAd();
	}

	public void onNoAdFound(JtAdView view, int id)
	{
		// No fill and network errors both go through failedToLoadAd, only with different messages.
		failedToLoadAd("No ads are available");
	}

	public void onAdError(JtAdView view, int id, int errorCode)
	{
		failedToLoadAd("Network error while trying to load ad");
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * com.jumptap.adtag.JtAdViewListener#onExpand(com.jumptap.adtag.JtAdView,
	 * int)
	 */
	public void onExpand(JtAdView view, int id)
	{
		// This and the callbacks below it change no adapter state; they only write a log line.
		Sauron.logV("Jumptap expanded");
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.jumptap.adtag.JtAdViewListener#onContract(com.jumptap.adtag.JtAdView,
	 * int)
	 */
	public void onContract(JtAdView view, int id)
	{
		Sauron.logV("Jumptap contracted");
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * com.jumptap.adtag.JtAdViewListener#onFocusChange(com.jumptap.adtag.JtAdView
	 * , int, boolean)
	 */
	public void onFocusChange(JtAdView view, int id, boolean hasFocus)
	{
		Sauron.logV("Jumptap focus changed");
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.jumptap.adtag.JtAdViewListener#onHide(com.jumptap.adtag.JtAdView,
	 * int)
	 */
	public void onHide(JtAdView view, int id)
	{
		Sauron.logV("Jumptap hidden");
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * com.jumptap.adtag.JtAdViewListener#onInterstitialDismissed(com.jumptap
	 * .adtag.JtAdView, int)
	 */
	public void onInterstitialDismissed(JtAdView view, int id)
	{
		Sauron.logV("Jumptap interstitial dismissed");
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * com.jumptap.adtag.JtAdViewListener#onLaunchActivity(com.jumptap.adtag
	 * .JtAdView, int)
	 */
	public void onLaunchActivity(JtAdView view, int id)
	{
		Sauron.logV("Jumptap launched activity");
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * com.jumptap.adtag.JtAdViewListener#onReturnFromActivity(com.jumptap.adtag
	 * .JtAdView, int)
	 */
	public void onReturnFromActivity(JtAdView view, int id)
	{
		Sauron.logV("Jumptap returned from activity");
	}

}
