/*
 * Wraps an AdMob AdView as a banner for the BannerAdAdapter base and turns the view's listener
 * callbacks into the base class's loaded, failed, clicked and modal-view notifications. loadAd
 * builds the view once and then calls loadFreshBannerAd, which sends a new AdRequest on that view.
 * unloadAd drops the view, so the next refresh builds another. Two static helpers are used beyond
 * the banner: getAdMobDeviceID caches an uppercase MD5 hex of the device's Android ID, and
 * setupRequestWithUserInfo adds the known location to a request builder, which
 * AdMobInterstitialAdapter also calls.
 */
package com.welronix.sauron.ads.adapters;

import android.provider.Settings;
import android.view.View;
import android.widget.RelativeLayout;

import com.welronix.sauron.Sauron;
import com.welronix.sauron.UserInfoHelper;
import com.welronix.sauron.ads.AdPoint;
import com.welronix.sauron.ads.BannerAdAdapter;
import com.welronix.system.ConcreteApplication;
import com.welronix.util.Dictionary;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;

import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Locale;

public class AdMobAdapter extends BannerAdAdapter
{
	private String publisherID;
	private AdView adMobAd;
	/**
	 * Time in milliseconds of the last counted click; it starts at 0, so the first click is always
	 * counted.
	 */
	private long lastClick;
	private AdSize adSize;

	
	/**
	 * Cached result of getAdMobDeviceID; it stays null until a hash succeeds, so a failed attempt
	 * is retried on the next call.
	 */
	private static String deviceHash;
	public static String getAdMobDeviceID()
	{		
		if(deviceHash == null)
		{
			//use Android ID to identify the device
			String deviceName =  Settings.Secure.getString(
					ConcreteApplication.getConcreteApplication().getContentResolver(),
					Settings.Secure.ANDROID_ID);
			// A null Android ID falls back to the fixed string "emulator", so every such device
			// gets the same hash.
			deviceName = deviceName != null ? deviceName : "emulator";
			String hashedUID = md5Hash(deviceName);
			// md5Hash returns null only for empty input, such as an empty Android ID; null is then
			// returned and nothing is cached.
			if(hashedUID == null)
			{
				return null;
			}
			deviceHash = hashedUID.toUpperCase(Locale.US);
		}
		return deviceHash;
	}

	/**
	 * Returns the MD5 digest of the string as 32 uppercase hex digits, or null when the string is
	 * null or empty.
	 */
	private static String md5Hash(String string)
	{
		String result = null;
		if(string != null && string.length() > 0)
		{
			try
			{
				MessageDigest d = MessageDigest.getInstance("MD5");
				d.update(string.getBytes(), 0, string.length());
				// Signum 1 makes the digest read as a positive number, so its hex form has no
				// minus sign.
				BigInteger integer = new BigInteger(1, d.digest());
				// %032X left-pads with zeros: a digest whose first byte is 0x0A gives a BigInteger
				// with only 31 hex digits, and the padding restores the leading 0 so the result is
				// always 32 characters.
				result = String.format("%032X", integer);
			}
			catch (NoSuchAlgorithmException e)
			{
				result = string.substring(0, 32);
			}
		}
		return result;
	}

	protected AdMobAdapter(Dictionary configuration, AdPoint poster)
	{
		super(configuration, poster);
		throw new UnsupportedOperationException("AdMob ads use the AndroidID. Update before using");
	}

	@Override
	protected void unloadAd()
	{
		// Only the reference is cleared; loadFreshBannerAd then sees null and goes through loadAd
		// to build a new view.
		adMobAd = null;
	}

	/**
	 * With no view yet, loadAd builds one and calls back here, so the request branch runs once the
	 * view exists.
	 */
	protected void loadFreshBannerAd()
	{
		if(adMobAd == null)
		{
			loadAd();
		}
		else
		{
			Sauron.logV("CS AdMob: Sending a request");
			AdRequest.Builder theRequest = new AdRequest.Builder();
			setupRequestWithUserInfo(theRequest);
			adMobAd.loadAd(theRequest.build());
		}

	}
	
	/**
	 * Adds the location from UserInfoHelper when it has one, and leaves the builder unchanged on
	 * null; callers must do this before build() so the location is part of the request.
	 */
	public static void setupRequestWithUserInfo(AdRequest.Builder theRequest)
	{
		if(UserInfoHelper.getLocation() != null)
		{
			theRequest.setLocation(UserInfoHelper.getLocation());
		}
	}

	protected void loadAd()
	{
		if(adMobAd == null)
		{
			// Built only when no view exists, so repeated calls reuse one AdView and its listener.
			adMobAd = new AdView(ConcreteApplication.getConcreteApplication());
			adMobAd.setAdSize(adSize);
			adMobAd.setAdUnitId(publisherID);
			adMobAd.setLayoutParams(new RelativeLayout.LayoutParams(0, 0));
			adMobAd.setAdListener(new AdListener() {
                @Override
                public void onAdLoaded() {
                    Sauron.logV("CS AdMob: Did receive ad");
					loadedAd();
                }

                @Override
                public void onAdFailedToLoad(int errorCode) {
                    Sauron.logV("CS AdMob: Did fail to receive ad");
					// Internal-error and no-fill codes are reported with 2 as the last argument
					// and every other code with 0; the second argument is false in both cases.
					if(errorCode == AdRequest.ERROR_CODE_INTERNAL_ERROR || errorCode == AdRequest.ERROR_CODE_NO_FILL)
					{
						failedToLoadAd(errorCode, false, 2);
					}
					else
					{
						failedToLoadAd(errorCode, false, 0);
					}
                }

                @Override
                public void onAdOpened() {
					Sauron.logV("CS AdMob: onAdOpened");
					// Counts a click, then reports the will-show and did-show steps back to back,
					// in that order.
					doAdClick();
					willShowModalView();
					didShowModalView();
                }

				@Override
				public void onAdClosed() {
					Sauron.logV("CS AdMob: onAdClosed");
					willHideModalView();
					didHideModalView();
				}

                @Override
                public void onAdLeftApplication() {
					doAdClick();
				}
					});
			loadFreshBannerAd();
		}
	}

	public View getView()
	{
		// Null until loadAd has run, and null again after unloadAd.
		return adMobAd;
	}

	private void doAdClick()
	{
		// Called from both onAdOpened and onAdLeftApplication; ignore repeats within a second
		// so that one click isn't counted twice.
		long curTime = System.currentTimeMillis();
		// Example: a click counted at 5000 ms and a second call at 5400 ms give a difference of
		// 400, which is not over 1000, so only one click is reported.
		if(curTime - lastClick > 1000)
		{
			adClicked();
			lastClick = curTime;
		}
	}

	@Override
	public String getNetwork()
	{
		return "AdMob";
	}

	@Override
	public String getType()
	{
		return "AdMob";
	}

}
