// Stand-in for the Google Mobile Ads SDK's NativeAdOptions. Ads don't fill here, so the options
// are only carried.
package com.google.android.gms.ads.formats;

public final class NativeAdOptions {
	private NativeAdOptions() {
	}

	public static final class Builder {
		public Builder setImageOrientation(int imageOrientation) {
			return this;
		}

		public NativeAdOptions build() {
			return new NativeAdOptions();
		}
	}
}
