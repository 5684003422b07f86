// Stand-in for the Google Mobile Ads SDK's RewardedAdPreloader. Ads don't fill here: a preload
// fails with no fill, and no ad is ever available.
package com.google.android.gms.ads.rewarded;

import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.preload.PreloadCallbackV2;
import com.google.android.gms.ads.preload.PreloadConfiguration;

public final class RewardedAdPreloader {
	private RewardedAdPreloader() {
	}

	/** Starts preloading; the callback hears on the main thread that no ad filled. */
	public static void start(String preloadId, PreloadConfiguration configuration, PreloadCallbackV2 callback) {
		new Handler(Looper.getMainLooper()).post(() -> callback.onAdFailedToPreload(preloadId,
				new AdError(AdRequest.ERROR_CODE_NO_FILL, "No fill.", "com.google.android.gms.ads")));
	}

	public static boolean isAdAvailable(String preloadId) {
		return false;
	}

	public static RewardedAd pollAd(String preloadId) {
		return null;
	}
}
