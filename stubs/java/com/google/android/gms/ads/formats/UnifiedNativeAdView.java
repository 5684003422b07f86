// Stand-in for the Google Mobile Ads SDK's UnifiedNativeAdView: the view that holds a native ad's
// asset views.
package com.google.android.gms.ads.formats;

import android.content.Context;
import android.view.View;
import android.widget.FrameLayout;

public final class UnifiedNativeAdView extends FrameLayout {
	private View callToActionView;
	private View iconView;
	private MediaView mediaView;

	public UnifiedNativeAdView(Context context) {
		super(context);
	}

	public View getCallToActionView() {
		return callToActionView;
	}

	public void setCallToActionView(View view) {
		callToActionView = view;
	}

	public View getIconView() {
		return iconView;
	}

	public void setIconView(View view) {
		iconView = view;
	}

	public MediaView getMediaView() {
		return mediaView;
	}

	public void setMediaView(MediaView view) {
		mediaView = view;
	}

	/** Registers the ad's views for clicks and impressions; with no ad server there is nothing to report. */
	public void setNativeAd(UnifiedNativeAd ad) {
	}
}
