/*
 * Relays Presage interstitial callbacks to a mediation CustomEventInterstitialListener, forwarding
 * load, open and close. All three failure paths (not available, not loaded, error) report
 * onAdFailedToLoad(3), whatever Presage's own code was. A null listener turns every callback into
 * a no-op.
 */
package com.welronix.pbachallenge.util;

import com.google.android.gms.ads.mediation.customevent.CustomEventInterstitialListener;

import io.presage.interstitial.PresageInterstitialCallback;

public class PresageInterstitialEventForwarder implements PresageInterstitialCallback
{
	private CustomEventInterstitialListener mInterstitialListener;

	/**
	 * Constructor for PresageInterstitialEventForwarder.
	 * @param interstitialListener An object that implements the
	 * CustomEventInterstitialListener interface.
	 */
	public PresageInterstitialEventForwarder(CustomEventInterstitialListener interstitialListener)
	{
		this.mInterstitialListener = interstitialListener;
	}

	/**
	 * Availability alone is not reported as a load; only onAdLoaded reports success.
	 */
	@Override
	public void onAdAvailable() {
		// Do nothing.
	}

	@Override
	public void onAdNotAvailable() {
		if(mInterstitialListener != null)
		{
			mInterstitialListener
					.onAdFailedToLoad(3);
		}
	}

	@Override
	public void onAdLoaded() {
		if(mInterstitialListener != null)
		{
			mInterstitialListener.onAdLoaded();
		}
	}

	@Override
	public void onAdNotLoaded() {
		if(mInterstitialListener != null)
		{
			mInterstitialListener
					.onAdFailedToLoad(3);
		}
	}

	@Override
	public void onAdClosed() {
		if(mInterstitialListener != null)
		{
			mInterstitialListener.onAdClosed();
		}
	}

	@Override
	public void onAdError(int i) {
		if(mInterstitialListener != null)
		{
			mInterstitialListener
					.onAdFailedToLoad(3);
		}
	}

	@Override
	public void onAdDisplayed() {
		if(mInterstitialListener != null)
		{
			mInterstitialListener.onAdOpened();
		}
	}
}
