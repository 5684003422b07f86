// Stand-in for the AppsFlyer SDK's AppsFlyerLib. The AppsFlyer servers are not reachable here:
// starting fails with a network error, and nothing logged is sent.
package com.appsflyer;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.appsflyer.attribution.AppsFlyerRequestListener;

import java.util.Map;

public class AppsFlyerLib {
	/** AppsFlyer's RequestError.NETWORK_FAILURE. */
	private static final int NETWORK_FAILURE = 40;
	private static final AppsFlyerLib instance = new AppsFlyerLib();

	private AppsFlyerLib() {
	}

	public static AppsFlyerLib getInstance() {
		return instance;
	}

	public AppsFlyerLib init(String devKey, AppsFlyerConversionListener conversionListener, Context context) {
		return this;
	}

	/** Reports, on the main thread, that the start request could not reach the servers. */
	public void start(Context context, String devKey, AppsFlyerRequestListener listener) {
		new Handler(Looper.getMainLooper()).post(() -> listener.onError(NETWORK_FAILURE, "No network: the AppsFlyer servers are not reachable"));
	}

	public void logEvent(Context context, String eventName, Map<String, Object> eventValues) {
	}

	public void logAdRevenue(AFAdRevenueData adRevenueData, Map<String, Object> additionalParameters) {
	}

	public void anonymizeUser(boolean shouldAnonymize) {
	}

	/** The AppsFlyer id of this install: null, as the SDK never started. */
	public String getAppsFlyerUID(Context context) {
		return null;
	}

	public void setCustomerUserId(String id) {
	}

	/** Logs the token, which is not sent. */
	public void updateServerUninstallToken(Context context, String token) {
		android.util.Log.i("AppsFlyer", "Uninstall token not sent: " + token);
	}
}
