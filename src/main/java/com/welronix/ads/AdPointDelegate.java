/*
 * Callbacks an AdPoint makes to its owner; retryTimeoutRef holds the proposed delay in seconds,
 * and writing a non-negative value replaces it.
 */
package com.welronix.ads;

public interface AdPointDelegate {
	public void adDidReceiveAd(AdPoint adPoint);
	public boolean adShouldKeepTryingToGetAdAfterDelay(AdPoint adPoint, float[] retryTimeoutRef);
	public void adClicked(AdPoint adPoint);
	
	public void adWillShowModalView(AdPoint adPoint);
	public void adDidShowModalView(AdPoint adPoint);
	public void adWillHideModalView(AdPoint adPoint);
	public void adDidHideModalView(AdPoint adPoint);

	public void incentivizedActionCompleted(AdPoint adPoint);
}
