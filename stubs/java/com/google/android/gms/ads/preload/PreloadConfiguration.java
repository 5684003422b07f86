// Stand-in for the Google Mobile Ads SDK's PreloadConfiguration: what to preload for an ad unit.
package com.google.android.gms.ads.preload;

public final class PreloadConfiguration {
	private PreloadConfiguration() {
	}

	public static final class Builder {
		public Builder(String adUnitId) {
		}

		public Builder setBufferSize(int bufferSize) {
			return this;
		}

		public PreloadConfiguration build() {
			return new PreloadConfiguration();
		}
	}
}
