// Stand-in for the Google Mobile Ads SDK's RewardedAd. Ads don't fill here, so none is made; the
// class exists so the code can find and use the type.
package com.google.android.gms.ads.rewarded;

import android.app.Activity;
import android.os.Bundle;

import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.OnPaidEventListener;
import com.google.android.gms.ads.OnUserEarnedRewardListener;
import com.google.android.gms.ads.ResponseInfo;

public abstract class RewardedAd {
	public abstract String getAdUnitId();

	public abstract ResponseInfo getResponseInfo();

	public abstract Bundle getAdMetadata();

	public abstract void setFullScreenContentCallback(FullScreenContentCallback callback);

	public abstract void setOnPaidEventListener(OnPaidEventListener listener);

	public abstract void show(Activity activity, OnUserEarnedRewardListener listener);
}
