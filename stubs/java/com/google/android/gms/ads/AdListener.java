// Stand-in for the Google Mobile Ads SDK's AdListener, in the form this code uses (error codes as
// ints, as in older SDKs).
package com.google.android.gms.ads;

public abstract class AdListener {
	public void onAdFailedToLoad(int errorCode) {
	}

	public void onAdClosed() {
	}

	public void onAdClicked() {
	}

	public void onAdLeftApplication() {
	}
}
