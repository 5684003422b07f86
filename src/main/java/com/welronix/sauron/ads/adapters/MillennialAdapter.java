/*
 * Shows Millennial Media banner ads through the BannerAdAdapter base. The constructor picks the ad
 * ID, decides from the screen size whether leaderboard banners are allowed, and fixes the banner
 * size from configuration or from the ad point's maximum. loadAd lazily builds one MMAdView, fills
 * its metadata from UserInfoHelper and requests an ad; refreshes reuse that view through
 * loadFreshBannerAd until unloadAd drops it. Listener callbacks report loads, failures and clicks.
 * Overlays are tracked as modal views, and their end is detected by a runnable that runs before
 * the application regains focus. After each returned ad, superseded WebView children are removed
 * from the MMAdView.
 */
package com.welronix.sauron.ads.adapters;

import android.view.View;
import android.webkit.WebView;

import com.welronix.sauron.Sauron;
import com.welronix.sauron.UserInfoHelper;
import com.welronix.sauron.ads.AdPoint;
import com.welronix.sauron.ads.BannerAdAdapter;
import com.welronix.sauron.ads.BannerAdPoint;
import com.welronix.system.ConcreteApplication;
import com.welronix.ui.Director;
import com.welronix.util.Dictionary;
import com.welronix.util.Size;
import com.millennialmedia.android.MMAdView;

import java.util.Hashtable;

public class MillennialAdapter extends BannerAdAdapter implements MMAdView.MMAdListener {
	private MMAdView mmAdView;
	private String apid;
	private Size adSize;
	/**
	 * Static, so every constructor call overwrites it for all instances; it is assigned before
	 * getDefaultAdSize reads it in the same constructor.
	 */
	private static boolean supportsLeaderboardBanners;
	/**
	 * Counter shared with MillennialInterstitialAdapter: each new MMAdView takes the current value
	 * as its view ID and then increments it, so views from either adapter get consecutive IDs.
	 */
	static int MMAdViewID = 1897808289;
	
	/**
	 * True from an overlay launch until the resume runnable handles it; resumeListenerAdded keeps
	 * that runnable from being registered twice while it is pending.
	 */
	private boolean showingModalAd;
	private Runnable onResumeListener;
	private boolean resumeListenerAdded;
	
	protected MillennialAdapter(Dictionary configuration, AdPoint adPoint) {
		super(configuration, adPoint);
		if (Sauron.shouldLoadSampleAds()) {
			apid = "28911";
		} else {
			apid = configuration.getString("key");
		}
		// Either dimension reaching 1024 is enough, e.g. 1280x800 qualifies but 960x640 does not.
		supportsLeaderboardBanners = Director.screenSize.width >= 1024 || Director.screenSize.height >= 1024;
		// getDefaultAdSize is evaluated eagerly as the argument, even when the configuration
		// supplies adSize.
		adSize = configuration.getSize("adSize", getDefaultAdSize((BannerAdPoint)adPoint));
	}

	@Override
	public String getType() {
		return "Millennial";
	}

	@Override
	public View getView() {
		return mmAdView;
	}

	/**
	 * Walks the standard sizes from largest to smallest and returns the first whose width and
	 * height both fit the ad point's maximum. For example, a 600x100 maximum without leaderboard
	 * support skips 728x90 and returns 480x60; a 320x50 maximum returns 320x53; anything narrower
	 * falls through to 300x50.
	 */
	private Size getDefaultAdSize(BannerAdPoint adPoint) {
		com.welronix.util.Size maxSize = adPoint.getMaxBannerSize();
		if (supportsLeaderboardBanners && maxSize.width>=728 && maxSize.height>=90)
			return new Size(728, 90);
		else if (maxSize.width>=480 && maxSize.height>=60)
			return new Size(480, 60);
		else if (maxSize.width>=320 && maxSize.height>=50)
			return new Size(320, 53);
		else
			return new Size(300, 50);
	}

	@Override
	protected void loadAd() {
		Sauron.logV("CS Millennial: Loading ad!");
		
		// With no ad ID, failure is reported with the true flag and no view is created.
		if (apid == null) {
			super.failedToLoadAd(null, true, 1);
			return;
		}

		// Once a view exists this method does nothing; refreshes go through loadFreshBannerAd,
		// which calls back here only after unloadAd has cleared the view.
		if (mmAdView == null) {
			mmAdView = new MMAdView(ConcreteApplication.getConcreteApplication(), apid, "MMBannerAdTop", -1);
			mmAdView.setId(MMAdViewID++);
			mmAdView.setIgnoresDensityScaling(true);

            Hashtable<String,String> metaHash = new Hashtable<String,String>();
            // User info is written first; width and height then join it, so every value travels in
            // the one metadata table set below.
            setupRequestWithUserInfo(metaHash, mmAdView);
			
			metaHash.put("width", String.valueOf(adSize.width));
			metaHash.put("height", String.valueOf(adSize.height));
			int minHeight = (int)adSize.height;

			mmAdView.setMinimumWidth((int)adSize.width);
	
			mmAdView.setMinimumHeight(minHeight);
			mmAdView.setMetaValues(metaHash);
			mmAdView.setListener(this);            
			// mmAdView is non-null at this point, so loadFreshBannerAd goes straight to callForAd
			// rather than recursing into loadAd.
			loadFreshBannerAd();
		}
	}

    /**
     * Maps free-form UserInfoHelper values onto a fixed vocabulary in metaHash; each key is
     * written only when its source is set (non-null, or a nonzero age). Location goes to the view
     * directly when one is given. MillennialInterstitialAdapter calls this too.
     */
    public static void setupRequestWithUserInfo(Hashtable<String,String> metaHash, MMAdView adView) {
        if (UserInfoHelper.getGender() != null) {
        	// Any value other than "male", compared case-insensitively, is sent as female.
        	if (UserInfoHelper.getGender().toLowerCase().equals("male"))
        		metaHash.put("gender", "male");
        	else
                metaHash.put("gender", "female");
        }

        if (UserInfoHelper.getAge() != 0) {
        	metaHash.put("age", Integer.toString(UserInfoHelper.getAge()));
        }

        if (UserInfoHelper.getPolitical() != null) {
        	String politics = UserInfoHelper.getPolitical().toLowerCase();
        	// Substrings are tested in the listed order and the first match wins, so "liberal
        	// democrat" maps to democrat; text matching none becomes other.
        	if (politics.contains("republican"))
        		metaHash.put("politics", "republican");
               else if (politics.contains("democrat"))
                metaHash.put("politics", "democrat");
            else if (politics.contains("conservative"))
                metaHash.put("politics", "conservative");
            else if (politics.contains("moderate"))
                metaHash.put("politics", "moderate");
            else if (politics.contains("liberal"))
                metaHash.put("politics", "liberal");
            else if(politics.contains("independent"))
                metaHash.put("politics", "independent");
            else
                metaHash.put("politics", "other");
           }

        if (UserInfoHelper.getMaritalStatus() != null) {
        	String status = UserInfoHelper.getMaritalStatus().toLowerCase();
        	// Unlike politics, an unmatched status writes no marital key at all; "widowed", for
        	// example, leaves it unset.
        	if (status.equals("single"))
        		metaHash.put("marital", "single");
        	else if (status.equals("in a relationship") || status.equals("married") || status.equals("in an open relationship") || 
        			status.equals("in a civil union") || status.equals("in a domestic partnership"))
        		metaHash.put("marital", "relationship");
        	else if (status.equals("engaged"))
        		metaHash.put("marital","engaged");
            else if (status.equals("divorced"))
                metaHash.put("marital", "divorced");
        }

        if (UserInfoHelper.getEducation() != null) {
        	// Entries are split on commas and compared whole after lowercasing, without trimming,
        	// so "high school, college" matches high school but not " college". College outranks
        	// high school, and a set value matching neither gives unknown.
        	String []education = UserInfoHelper.getEducation().split(",");
        	boolean college = false;
        	boolean highschool = false;
        	for (String value : education) {
        		if (value.toLowerCase().equals("college"))
        			college = true;
        		if (value.toLowerCase().equals("high school"))
        			highschool=true;
        	}
        	if (college)
        		metaHash.put("education", "somecollege");
        	else if (highschool)
        		metaHash.put("education", "highschool");
        	else
        		metaHash.put("education", "unknown");
        }
    	
    	// Location is skipped when adView is null, even if a location is known.
    	if (adView != null && UserInfoHelper.getLocation() != null)
    		adView.updateUserLocation(UserInfoHelper.getLocation());
    }
	@Override
	protected void unloadAd() {

		// Requires a view from an earlier loadAd, since mmAdView is dereferenced unchecked;
		// afterwards loadFreshBannerAd rebuilds the view through loadAd.
		mmAdView.setListener(null);
		mmAdView = null;
	}

	@Override
	protected void loadFreshBannerAd() {
		if (mmAdView == null)
			loadAd();
		else {
			Sauron.logV("CS Millennial: Requesting Ad");

			mmAdView.callForAd();
		}
	}
	
	/**
	 * Sends both show notifications on every call, but registers the resume runnable at most once
	 * until it fires; the runnable is created lazily and reused across overlays.
	 */
	private void beganShowingModalAd() {
		willShowModalView();
		didShowModalView();

		showingModalAd = true;
		if (!resumeListenerAdded) {
			Sauron.logV("CS Millennial: Adding resume listener");
			resumeListenerAdded = true;
			if (onResumeListener == null) {
				onResumeListener = new Runnable() {
					public void run() {
						// Acts only while an overlay is marked showing: it emits the hide pair,
						// unregisters itself and clears the flag so the next overlay registers it
						// again.
						if (showingModalAd) {
							Sauron.logV("CS Millennial: Resumed from overlay");
							showingModalAd = false;
							willHideModalView();
							didHideModalView();
							
							ConcreteApplication.getConcreteApplication().removeRunnableListener(this);
							resumeListenerAdded = false;
						}
					}
				};
			}
			ConcreteApplication.getConcreteApplication().runBeforeFocusGained(onResumeListener);
		}	
	}

	public void MMAdClickedToOverlay(MMAdView adView) {
		Sauron.logV("CS Millennial: Clicked to overlay");
		// The click is reported before the modal begins.
		adClicked();
		beganShowingModalAd();
	}

	public void MMAdFailed(MMAdView adView) {
		Sauron.logV("CS Millennial: Ad failed");
		// No exception is passed, and the last argument is 1, unlike the 0 and 2 used elsewhere.
		failedToLoadAd(null, false, 1);
	}

	public void MMAdOverlayLaunched(MMAdView adView) {
		Sauron.logV("CS Millennial: Overlay launched");
		beganShowingModalAd();
	}

	public void MMAdRequestIsCaching(MMAdView adView) {
		Sauron.logV("CS Millennial: Request is caching");
	}

	public void MMAdCachingCompleted(MMAdView adView, boolean success) {
		Sauron.logV("CS Millennial: Caching completed");
	}

	public void MMAdReturned(MMAdView adView) {
		Sauron.logV("CS Millennial: Ad returned");
		// Pruning runs before loadedAd so the base class sees the view with only the newest ad
		// page visible.
		cleanUpExtraMMViews();
		super.loadedAd();
	}
	
	/**
	 * The visible WebView left by the previous returned ad.
	 */
	private WebView oldView;
	
	/**
	 * The first call only records the first visible WebView child. Later calls look for a visible
	 * WebView other than oldView, remove oldView and remember the new one. Example: children [A]
	 * sets oldView to A; the next return with [A, B] removes A and sets oldView to B.
	 */
	private void cleanUpExtraMMViews() {
		int count = mmAdView.getChildCount();
		
		if (oldView == null) {
			for (int i=0; i<count; i++) {
				View v = mmAdView.getChildAt(i);
				if (v instanceof WebView && v.getVisibility() == View.VISIBLE) {
					oldView = (WebView) v;
					break;
				}
			}
		} else {
			WebView newView = null;
			for (int i=0; i<count; i++) {
				View v = mmAdView.getChildAt(i);
				if (v instanceof WebView && v.getVisibility() == View.VISIBLE && oldView != v) {
					newView = (WebView) v;
					break;
				}
			}
			if (newView != null) { // Keep the old view if no new one was found.
				Sauron.logV("CS Millennial: Cleaning up after Millennial; Removing old WebViews");
				mmAdView.removeView(oldView);
				oldView = newView;
			}
		}
	}

	@Override
	public String getNetwork() {
		return "Millennial";
	}
}
