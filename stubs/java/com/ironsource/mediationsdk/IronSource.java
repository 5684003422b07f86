// Stand-in for the ironSource (LevelPlay) SDK's IronSource entry point. No ad is shown through
// ironSource here, so no impression is ever reported.
package com.ironsource.mediationsdk;

import android.app.Activity;

import com.ironsource.mediationsdk.impressionData.ImpressionDataListener;

public final class IronSource {
	private IronSource() {
	}

	/** Impressions are reported to the listener; none happen here. */
	public static void addImpressionDataListener(ImpressionDataListener listener) {
	}

	public static void setMetaData(String key, String value) {
	}

	public static void setUserId(String userId) {
	}

	public static void onResume(Activity activity) {
	}
}
