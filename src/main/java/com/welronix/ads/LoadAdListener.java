package com.welronix.ads;

/**
 * Polled by InterstitialAdAdapter.listenForLoad; returning false from shouldContinueChecking ends
 * polling.
 */
public interface LoadAdListener
{
    public boolean shouldContinueChecking();
    public boolean isAdLoaded();
    /** shouldNotifyAdLoaded can be used to stop loadedAd from being called in certain circumstances. */
    public boolean shouldNotifyAdLoaded();
}
