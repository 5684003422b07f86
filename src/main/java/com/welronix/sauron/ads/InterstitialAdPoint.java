package com.welronix.sauron.ads;

import com.welronix.sauron.Sauron;
import com.welronix.system.analytics.AppsFlyerAdAttribution;
import com.welronix.util.Dictionary;
import com.welronix.util.Notification;
import com.welronix.util.NotificationCenter;

import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

public class InterstitialAdPoint extends AdPoint
{
    /**
     * Only these types count as video when alternating interstitial kinds.
     */
    private static List<String> videoTypes = Arrays.asList("AdMobInterstitial");
    private boolean isShowingInterstitial;
    private InterstitialAdAdapter overrideAdapter;
    private boolean alternateInterstitials;
    private boolean previousInterstitialWasVideo;
    private boolean otherTypeFailed;

    private static boolean isVideoInterstitial(String adType) {
        return videoTypes.contains(adType);
    }

    public InterstitialAdPoint(String adPointName, boolean videoAd){
        super(adPointName);

        if (videoAd) {
            adType = AdPointType.VideoInterstitial;
        } else {
            adType = AdPointType.StaticInterstitial;
        }
    }

	@Override
	protected void doInitWithConfigurationData(Dictionary parameters)
	{
		super.doInitWithConfigurationData(parameters);

        Dictionary globalParameters = Sauron.getAppConfig() == null ? Dictionary.EMPTY_DICTIONARY : Sauron.getAppConfig();
		Dictionary adPointParameters = parameters.getDictionary("settings");
		if (adPointParameters == null) adPointParameters = globalParameters;
		// The ad point's settings win, then the app config, then false. Without a settings
		// dictionary, both lookups read the app config.
		alternateInterstitials = adPointParameters.getBoolean("alternateInterstitials", globalParameters.getBoolean("alternateInterstitials", false));
        if (alternateInterstitials) {
            int videoCount = numberOfVideoAds();
            // Alternation needs at least one config of each kind.
            if (videoCount == 0 || videoCount == configurations.size()) {
                // If all are video or all are not, don't alternate.
                alternateInterstitials = false;
            } else if (!configurations.isEmpty()) {
                // Mark the previous type as the opposite of the first configuration, so the first one's type is used first.
                previousInterstitialWasVideo = !isVideoInterstitial(configurations.get(0).getString("type"));
            }
        }
	}

	private int numberOfVideoAds()
    {
        int count = 0;
        for (Dictionary configuration : configurations) {
            if (isVideoInterstitial(configuration.getString("type"))) {
                count++;
            }
        }
        return count;
    }

    @Override
    protected void resetValidConfigurations(boolean reset)
    {
        // With alternation on, a reset switches to the other kind. A second reset in a row, with
        // no load in between, returns without resetting.
        if (!alternateInterstitials) {
            super.resetValidConfigurations(reset);
        } else {
            if (reset) {
                if (otherTypeFailed) {
                    // Neither type was able to load, so don't reset this time.
                    otherTypeFailed = false;
                    return;
                } else {
                    // Try the other kind this time.
                    otherTypeFailed = true;
                    previousInterstitialWasVideo = !previousInterstitialWasVideo;
                }
            } else {
                otherTypeFailed = false;
            }

            // The list is rebuilt without a reset, then the configs of the kind shown last are
            // dropped.
            super.resetValidConfigurations(false);

            Iterator<Dictionary> it = validConfigurations.iterator();
            while (it.hasNext()) {
                Dictionary configuration = it.next();
                if (isVideoInterstitial(configuration.getString("type")) == previousInterstitialWasVideo) {
                    it.remove();
                }
            }
            // If no config of the wanted kind is left, alternation is turned off for good and a
            // normal reset is done.
            if (validConfigurations.isEmpty()) {
                alternateInterstitials = false;
                super.resetValidConfigurations(reset);
            }
        }
    }


    private boolean isOverrideAdAvailable(boolean isDisplayingNow) {
        return overrideAdapter != null && overrideAdapter.isAvailableForOverride(isDisplayingNow);
    }

	public void requestInterstitialAd()
	{
		// No request is made while an ad is showing or one is already ready.
		if (!isShowingInterstitial && !isInterstitialAdReady()) {
			requestFreshAd();
		}
	}

	public boolean isInterstitialAdReady()
	{
		if (isOverrideAdAvailable(false)) {
			return true;
		}
		return currentAdAdapter == null ? false : currentAdAdapter.getAdReady();
	}

	/**
	 *
	 * @param afterAdDisplayed
	 * 		--  Optional.  This Runnable
	 * 			will be run after the ad has closed, or right away if the
	 * 			adapter turns out not to be ready.
	 *
	 * @return
	 *		-- Returns true only if the interstitial ad was displayed
	 */
	public boolean showInterstitialAd(Runnable afterAdDisplayed)
	{
		if (isInterstitialAdReady()) {
			isShowingInterstitial = true;
			if (isOverrideAdAvailable(true)) {
				// loadingAdAdapter is set first so adReady accepts the override adapter as the
				// expected one.
				loadingAdAdapter = overrideAdapter;
				adReady(overrideAdapter);
			}
			overrideAdapter = null;
            // Records the kind just shown, which picks the kind for the next alternating load.
            previousInterstitialWasVideo = isVideoInterstitial(currentAdAdapter.getType());
			logEvent("Ad Displayed", currentAdAdapter.getType(), currentAdAdapter.getMediatedNetwork());
			Sauron.logV("Displaying interstitial ad of type " + currentAdAdapter.getType());
			AppsFlyerAdAttribution.SendAdWatchedEvent(currentAdAdapter);
			((InterstitialAdAdapter)currentAdAdapter).doShowInterstitial(afterAdDisplayed);
			return true;
		} else {
			logEvent("Ad Not Displayed", currentAdAdapter == null ? "(none)" : currentAdAdapter.getType(), currentAdAdapter == null ? "(none)" : currentAdAdapter.getNetwork());
			return false;
		}
	}

	public static final String AD_WILL_SHOW_NOTIFICATION = "CSInterstitialAdWillShow";
	public static final String AD_DID_SHOW_NOTIFICATION = "CSInterstitialAdDidShow";
	public static final String AD_WILL_HIDE_NOTIFICATION = "CSInterstitialAdWillHide";
	public static final String AD_DID_HIDE_NOTIFICATION = "CSInterstitialAdDidHide";

	@Override
	void adapterWillShowModalView(Notification notification)
	{
		NotificationCenter.getDefaultCenter().postNotification(AD_WILL_SHOW_NOTIFICATION, this);
		super.adapterWillShowModalView(notification);
	}

	@Override
	void adapterDidShowModalView(Notification notification)
	{
		NotificationCenter.getDefaultCenter().postNotification(AD_DID_SHOW_NOTIFICATION, this);
		super.adapterDidShowModalView(notification);
	}

	@Override
	void adapterWillHideModalView(Notification notification)
	{
		NotificationCenter.getDefaultCenter().postNotification(AD_WILL_HIDE_NOTIFICATION, this);
		super.adapterWillHideModalView(notification);
	}

	@Override
	void adapterDidHideModalView(Notification notification)
	{
		NotificationCenter.getDefaultCenter().postNotification(AD_DID_HIDE_NOTIFICATION, this);
		super.adapterDidHideModalView(notification);
		// Cleared before requesting again, because requestInterstitialAd does nothing while this
		// flag is set.
		isShowingInterstitial = false;

		/*
		 *  After an interstitial ad has closed, we should immediately request another instance so it can be
		 *  easily loaded for the next time an interstitial should appear.
		 */
		requestInterstitialAd();
	}

	/*
	 * Interstitial ads should only send click events to analytics when they were actually launched.
	 */
	@Override
	void adapterAdClicked(Notification notification)
	{
		if (isShowingInterstitial) {
			super.adapterAdClicked(notification);
		}
	}

	/*
	 * If an adapter that failed to load asks to override the current ad, remember it
	 * so it can be shown when it becomes available.
	 */
	@Override
	void adapterFailedToLoadAd(Notification notification)
	{
		super.adapterFailedToLoadAd(notification);
		Object object = notification.getObject();
		// Only the first failed adapter that asks to override is kept. It stays until an ad is
		// shown.
		if (overrideAdapter == null && object instanceof InterstitialAdAdapter) {
			InterstitialAdAdapter interstitialAdapter = (InterstitialAdAdapter)object;
			if (interstitialAdapter.shouldOverrideCurrentAdIfAvailable()) {
				overrideAdapter = interstitialAdapter;
			}
		}
	}
}
