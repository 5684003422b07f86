// Stand-in for the Tapjoy SDK's Tapjoy entry point. The Tapjoy servers are not reachable here:
// connecting fails, and so does every request that needs a connection.
package com.tapjoy;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.Hashtable;

public final class Tapjoy {
	private static final String NOT_CONNECTED = "Tapjoy is not connected: the Tapjoy servers are not reachable";
	private static final TJPrivacyPolicy privacyPolicy = new TJPrivacyPolicy();

	private Tapjoy() {
	}

	/** Reports on the main thread that the connection failed. */
	public static void connect(Context context, String sdkKey, Hashtable<String, ?> connectFlags, TJConnectListener listener) {
		post(() -> listener.onConnectFailure(TJError.NETWORK_ERROR, NOT_CONNECTED));
	}

	/** Always false: no connection is ever made. */
	public static boolean isConnected() {
		return false;
	}

	public static void setActivity(Activity activity) {
	}

	public static void setDebugEnabled(boolean enable) {
	}

	public static void onActivityStart(Activity activity) {
	}

	public static void onActivityStop(Activity activity) {
	}

	/** No currency is ever earned here, so the listener is never called. */
	public static void setEarnedCurrencyListener(TJEarnedCurrencyListener listener) {
	}

	public static void getCurrencyBalance(TJGetCurrencyBalanceListener listener) {
		post(() -> listener.onGetCurrencyBalanceResponseFailure(NOT_CONNECTED));
	}

	public static void setUserID(String userId, TJSetUserIDListener listener) {
		post(() -> listener.onSetUserIDFailure(NOT_CONNECTED));
	}

	public static TJPlacement getPlacement(String placementName, TJPlacementListener listener) {
		return new TJPlacement(placementName, listener);
	}

	public static TJPrivacyPolicy getPrivacyPolicy() {
		return privacyPolicy;
	}

	static void post(Runnable runnable) {
		new Handler(Looper.getMainLooper()).post(runnable);
	}
}
