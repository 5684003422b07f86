// Stand-in for the Google Mobile Ads SDK's MobileAds. No mediation adapter is present here, and
// the ad inspector can't open.
package com.google.android.gms.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.ads.initialization.AdapterStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;

import java.util.Collections;
import java.util.Map;

public class MobileAds {
	/** The real SDK's AdInspectorError code for a device that is not a test device. */
	private static final int ERROR_CODE_NOT_IN_TEST_MODE = 2;

	private MobileAds() {
	}

	/** Completes on the main thread, with no adapters in the status map. */
	public static void initialize(Context context, OnInitializationCompleteListener listener) {
		Map<String, AdapterStatus> adapters = Collections.emptyMap();
		new Handler(Looper.getMainLooper()).post(() -> listener.onInitializationComplete(() -> adapters));
	}

	/** Closes at once with an error, as on a device that is not registered as a test device. */
	public static void openAdInspector(Context context, OnAdInspectorClosedListener listener) {
		new Handler(Looper.getMainLooper()).post(() -> listener.onAdInspectorClosed(
				new AdInspectorError(ERROR_CODE_NOT_IN_TEST_MODE, "Ad inspector cannot be opened because the device is not in test mode.")));
	}
}
