/*
 * Adapts InMobi banners to the shared banner-adapter lifecycle. The constructor reads the app id,
 * fills a reusable ad request with whatever user details are known, and picks one of five InMobi
 * slot ids plus a pixel size from the available space. The view is created lazily on the first
 * load, with its settings applied once. Each later load asks the same view for a new ad with the
 * same request. The listener callbacks forward success, failure, clicks and modal show/hide events
 * to the base class.
 */
package com.welronix.sauron.ads.adapters;

import android.util.DisplayMetrics;
import android.view.View;
import android.widget.RelativeLayout;

import com.welronix.sauron.Sauron;
import com.welronix.sauron.UserInfoHelper;
import com.welronix.sauron.ads.AdPoint;
import com.welronix.sauron.ads.BannerAdAdapter;
import com.welronix.sauron.ads.BannerAdPoint;
import com.welronix.system.ConcreteApplication;
import com.welronix.util.Dictionary;
import com.welronix.util.Size;
import com.inmobi.androidsdk.IMAdListener;
import com.inmobi.androidsdk.IMAdRequest;
import com.inmobi.androidsdk.IMAdView;

public class InMobiBannerAdapter extends BannerAdAdapter implements IMAdListener {
    /**
     * Null until loadAd creates it and null again after unloadAd, so getView can return null.
     */
    private IMAdView adView;

    private String appID;
    private IMAdRequest request;
    /**
     * InMobi slot id chosen in the constructor and passed to the view when it is created.
     */
    private int adSize;
    /**
     * Pixel sizes: the chosen slot's density-independent size multiplied by display density.
     */
    private int desiredWidth, desiredHeight;

    protected InMobiBannerAdapter(Dictionary args, AdPoint adPoint) {
        super(args, adPoint);

        appID = args.getString("appID");

        request = new IMAdRequest();
        setupRequestWithUserInfo(request);

        DisplayMetrics displayMetrics = new DisplayMetrics();
        ConcreteApplication app = ConcreteApplication.getConcreteApplication();
        app.getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        float scale = displayMetrics.density;

        int width = 0;
        int height = 0;
        // A configured adSize is used unscaled, while the banner point's maximum size is in pixels
        // and is divided by density below.
        Size monSize = args.getSize("adSize", null);

        if (monSize != null) {
            width = (int) monSize.width;
            height = (int) monSize.height;
        } else {
            Size maxSize = ((BannerAdPoint) adPoint).getMaxBannerSize();
            // Example: a 720x100 pixel space at density 2.0 becomes 360x50, which matches none of
            // the four larger slots and falls through to 320x50, giving a desired size of 640x100
            // pixels.
            width = (int) (maxSize.width / scale);
            height = (int) (maxSize.height / scale);
        }

        // InMobi ad unit ids: 10 = 300x250, 11 = 728x90, 13 = 120x600, 12 = 468x60, 15 = 320x50
        if ((width >= 300) && (height >= 250)) {
            // Branches are tried in this order and the first match wins, so an 800x300 space gets
            // the 300x250 slot rather than 728x90.
            adSize = 10;
            desiredWidth = (int) (300.0f * scale);
            desiredHeight = (int) (250.0f * scale);
        } else if ((width >= 728) && (height >= 90)) {
            adSize = 11;
            desiredWidth = (int) (728.0f * scale);
            desiredHeight = (int) (90.0f * scale);
        } else if ((width >= 120) && (height >= 600)) {
            adSize = 13;
            desiredWidth = (int) (120.0f * scale);
            desiredHeight = (int) (600.0f * scale);
        } else if ((width >= 468) && (height >= 60)) {
            adSize = 12;
            desiredWidth = (int) (468.0f * scale);
            desiredHeight = (int) (60.0f * scale);
        } else {
            // Anything smaller than all four checks, including a 0x0 size, still gets 320x50, even
            // though it may not fit.
            adSize = 15;
            desiredWidth = (int) (320.0f * scale);
            desiredHeight = (int) (50.0f * scale);
        }
    }

    public static void setupRequestWithUserInfo(IMAdRequest request) {
        if (UserInfoHelper.getGender() != null) {
            // Any gender string other than male, ignoring case, is sent as FEMALE.
            if (UserInfoHelper.getGender().toLowerCase().equals("male")) {
                request.setGender(IMAdRequest.GenderType.MALE);
            } else {
                request.setGender(IMAdRequest.GenderType.FEMALE);
            }
        }

        if (UserInfoHelper.getBirthdayAsCalendar() != null) {
            request.setDateOfBirth(UserInfoHelper.getBirthdayAsCalendar());
        }

        if (UserInfoHelper.getEducation() != null) {
            boolean hasCollege = false;
            boolean hasHighSchool = false;

            // Entries are not trimmed, so in "college, high school" the second item has a leading
            // space and does not match.
            String[] education = UserInfoHelper.getEducation().split(",");
            for (String e : education) {
                if (e.toLowerCase().equals("college"))
                    hasCollege = true;
                if (e.toLowerCase().equals("high school"))
                    hasHighSchool = true;
            }

            // College beats high school: "High School,College" yields Edu_SomeCollege; no match at
            // all yields Edu_None.
            request.setEducation(hasCollege ? IMAdRequest.EducationType.Edu_SomeCollege : hasHighSchool ? IMAdRequest.EducationType.Edu_HighSchool : IMAdRequest.EducationType.Edu_None);
        }

        if (UserInfoHelper.getInterests() != null) {
            request.setInterests(UserInfoHelper.getInterests());
        }

        if (UserInfoHelper.getLocation() != null) {
            request.setCurrentLocation(UserInfoHelper.getLocation());
        }
    }

    @Override
    public int getDesiredAdWidth() {
        return desiredWidth;
    }

    @Override
    public int getDesiredAdHeight() {
        return desiredHeight;
    }

    @Override
    protected void unloadAd() {
        // Dropping the reference makes the next loadFreshBannerAd build a new view through loadAd.
        adView = null;
    }

    @Override
    protected void loadFreshBannerAd() {
        // loadAd and this method call each other; loadAd creates the view before calling back, so
        // the second call takes the loadNewAd branch and the pair does not loop.
        if (adView == null)
            loadAd();
        else
            adView.loadNewAd(request);
    }

    @Override
    protected void loadAd() {
        Sauron.logV("CS InMobi Banner: loadAd");
        if (adView == null) {
            // The slot id is fixed when the view is built; a new size takes effect only after
            // unloadAd and a reload.
            adView = new IMAdView(ConcreteApplication.getConcreteApplication(), adSize, appID);
            adView.setIMAdListener(this);
            adView.setRefreshInterval(-1);
            adView.setAnimationType(IMAdView.AnimationType.ANIMATION_OFF);
            adView.setLayoutParams(new RelativeLayout.LayoutParams(0, 0));
        }

        loadFreshBannerAd();
    }

    @Override
    public View getView() {
        return adView;
    }

    @Override
    public String getType() {
        return "InMobiBanner";
    }

    // IMAdListener methods

    public void onAdRequestCompleted(IMAdView adView) {
        Sauron.logV("CS InMobi Banner: onadRequestCompleted ad size id = " + adView.getSlotId());
        // Reports success to the base class; the view itself is already held in adView.
        loadedAd();
    }

    public void onAdRequestFailed(IMAdView adView, IMAdRequest.ErrorCode errorCode) {
        Sauron.logV("CS InMobi Banner: Did fail to receive ad error = " + errorCode);
        // The flag is true only for INVALID_APP_ID, which keeps a configuration error apart from
        // other failures.
        failedToLoadAd(errorCode, errorCode == IMAdRequest.ErrorCode.INVALID_APP_ID);
    }

    public void onDismissAdScreen(IMAdView adView) {
        Sauron.logV("CS InMobi Banner: on dismiss ad screen");
        // Both hide events are sent back to back because InMobi gives a single dismissal callback.
        willHideModalView();
        didHideModalView();
    }

    public void onLeaveApplication(IMAdView adView) {
        Sauron.logV("CS InMobi Banner: on leave app");
        // Leaving the application is counted as a click.
        adClicked();
    }

    public void onShowAdScreen(IMAdView adView) {
        Sauron.logV("CS InMobi Banner: on show ad screen");
        // The click is reported before the modal events, and both show events are sent at once.
        adClicked();
        willShowModalView();
        didShowModalView();
    }
}
