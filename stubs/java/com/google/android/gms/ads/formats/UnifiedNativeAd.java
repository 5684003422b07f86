// Stand-in for the Google Mobile Ads SDK's UnifiedNativeAd (older formats package). Ads don't
// fill here, so none is made.
package com.google.android.gms.ads.formats;

import android.os.Bundle;

import com.google.android.gms.ads.VideoController;

public abstract class UnifiedNativeAd {
	public abstract void destroy();

	public abstract String getAdvertiser();

	public abstract String getBody();

	public abstract String getCallToAction();

	public abstract Bundle getExtras();

	public abstract String getHeadline();

	public abstract NativeAd.Image getIcon();

	public abstract String getMediationAdapterClassName();

	public abstract VideoController getVideoController();

	public interface OnUnifiedNativeAdLoadedListener {
		void onUnifiedNativeAdLoaded(UnifiedNativeAd ad);
	}
}
