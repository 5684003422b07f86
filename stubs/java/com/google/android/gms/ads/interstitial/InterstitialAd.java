// Stand-in for the Google Mobile Ads SDK's InterstitialAd. Ads don't fill here, so none is made;
// the class exists so the code can find and use the type.
package com.google.android.gms.ads.interstitial;

import android.app.Activity;

import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.OnPaidEventListener;
import com.google.android.gms.ads.ResponseInfo;

public abstract class InterstitialAd {
	public abstract String getAdUnitId();

	public abstract ResponseInfo getResponseInfo();

	public abstract void setFullScreenContentCallback(FullScreenContentCallback callback);

	public abstract void setOnPaidEventListener(OnPaidEventListener listener);

	public abstract void show(Activity activity);
}
