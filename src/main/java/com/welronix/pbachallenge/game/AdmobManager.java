package com.welronix.pbachallenge.game;

import android.content.Context;

import com.welronix.ads.adapters.AdMobInterstitialAdapter;
import com.welronix.ads.adapters.AdMobVideoAdapter;
import com.welronix.pbachallenge.MainApplication;
import com.welronix.pbachallenge.ui.dialogs.DebugAlert;
import com.welronix.system.analytics.Analytics;
import com.welronix.ui.Director;
import com.welronix.util.Assert;
import com.welronix.util.ConfigManager;
import com.welronix.util.Log;
import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.ResponseInfo;
import com.google.android.gms.ads.initialization.AdapterStatus;
import com.google.android.gms.ads.interstitial.InterstitialAdPreloader;
import com.google.android.gms.ads.preload.PreloadCallbackV2;
import com.google.android.gms.ads.preload.PreloadConfiguration;
import com.google.android.gms.ads.rewarded.RewardedAdPreloader;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.util.Map;

/**
 * AdmobManager initializes Admob, preloads rewarded and interstitial ads, and can open the Admob ad inspector.
 */
public class AdmobManager {

	private static final String TAG = "AdmobManager";

	public static boolean initializationCompleted;

	public static boolean preloadStarted;

	public static long initializationDurationMillis;

	private static long initializationStartTime;

	private static boolean initializationStarted;

	private static final String PRELOAD_WAIT_SECONDS_KEY = "adPreloadWaitSeconds";

	private static PBAPreloadCallback preloadCallback;

	/**
	 * Runs once per process. A second call throws even if the first has not finished.
	 */
	public static void initialize() {

		if (initializationStarted) {
			throw new IllegalStateException("Admob is already initialized.  It cannot be reinitialized.");
		}

		debugLog("Initializing");

		initializationStarted = true;

		doInitialize();

	}

	private static void doInitialize() {

		AddTestDevices();

		// Recorded before MobileAds.initialize, so initializationDurationMillis covers the whole
		// SDK start-up.
		initializationStartTime = System.currentTimeMillis();

		// Use ConfigManager to look at the cached configuration to check for a key.
		// If the key does not exist, then the default behavior is to wait until
		// the Admob initialization is complete.
		// If the key exists, then it defines the number of seconds until the ad preload
		// is started.
		int waitSeconds = ConfigManager.getCachedConfiguration().getInt(ConfigManager.getRootKey(PRELOAD_WAIT_SECONDS_KEY), -1);

		// Preloading starts only from this callback (value -1) or from the timer below (value >=
		// 0). Any other negative value starts no preload at either point.
		MobileAds.initialize(getDefaultContext(), initializationStatus -> {

			// Log the status of each adapter once initialization completes.
			Map<String, AdapterStatus> statusMap = initializationStatus.getAdapterStatusMap();
			for (String adapterClass : statusMap.keySet()) {
				AdapterStatus status = statusMap.get(adapterClass);

				debugLog(String.format("Adapter name: %s, Description: %s, Latency: %d", adapterClass, status.getDescription(),
									   status.getLatency()));
			}
			initializationDurationMillis = System.currentTimeMillis() - initializationStartTime;
			initializationCompleted = true;

			// If there is no config entry for the wait value, then we preload the ads when
			// we get the result of the initialize call.
			if (waitSeconds == -1) {
				preloadAds();
			}
		});

		// If we have a value for the wait seconds, then we preload the ad after 
		// that many seconds.
		if (waitSeconds >= 0) {
			// This timer does not wait for Admob initialization to complete. A value of 0
			// schedules the preload with no delay.
			Director.runOnBackgroundThread(AdmobManager::preloadAds, waitSeconds);
		}
	}

	private static void preloadAds() {

		// The flag is set before the work is queued, so a repeat call does nothing. Both ad units
		// then start at most once.
		if (!preloadStarted) {

			preloadStarted = true;

			Director.runOnBackgroundThread(() -> {

				// One callback instance serves both ad units, which is why its methods branch on
				// adUnitId.
				preloadCallback = new PBAPreloadCallback();

				debugLog(String.format("Preloading rewarded ad unit: %s", "ca-app-pub-XXXXXXXXXXXXXXXX/REWARDED_AD_UNIT_ID"));

				// Each unit keeps a buffer of up to 5 preloaded ads.
				RewardedAdPreloader.start("ca-app-pub-XXXXXXXXXXXXXXXX/REWARDED_AD_UNIT_ID",
										  new PreloadConfiguration.Builder("ca-app-pub-XXXXXXXXXXXXXXXX/REWARDED_AD_UNIT_ID")
												  .setBufferSize(5)
												  .build(),
										  preloadCallback);

				debugLog(String.format("Preloading interstitial unit: %s", "ca-app-pub-XXXXXXXXXXXXXXXX/INTERSTITIAL_AD_UNIT_ID"));

				InterstitialAdPreloader.start("ca-app-pub-XXXXXXXXXXXXXXXX/INTERSTITIAL_AD_UNIT_ID",
											  new PreloadConfiguration.Builder("ca-app-pub-XXXXXXXXXXXXXXXX/INTERSTITIAL_AD_UNIT_ID")
													  .setBufferSize(5)
													  .build(),
											  preloadCallback);
			});
		}

	}

	/**
	 * Opens the Admob ad inspector for debugging. Errors are shown in a debug alert.
	 */
	public static void showAdInspector() {
		// The inspector is opened on the UI thread. Errors are reported only when the callback
		// receives a non-null error.
		Director.runOnUiThread(() -> MobileAds.openAdInspector(getDefaultContext(), error -> {
			if (error != null) {
				// The alert is shown through Director's main thread.
				Director.runOnMainThread("showAdInspector", () -> DebugAlert.ShowAlert("Error",
																					   "Error showing Admob ad inspector. Code: " + error.getCode()
																							   + ". Message: " + error.getMessage() + ".",
																					   "OK",
																					   null));
			}
		}), false);
	}

	/**
	 * Convenience method for getting the context used for Admob operations.
	 */
	private static Context getDefaultContext() {
		return MainApplication.getDefaultContext();
	}


	/**
	 * Hook for registering devices that receive test ads.
	 */
	private static void AddTestDevices() {
		// No test devices are registered.
	}

	private static void debugLog(String message) {
		Log.tagI(TAG, message);
		android.util.Log.d(TAG, message);
	}

	private static void debugLogWarning(String message) {
		Log.tagW(TAG, message);
		android.util.Log.w(TAG, message);
	}

	private static void debugLogError(String message) {
		// Assert.fail runs first. The message goes only to Log.tagW, not to android.util.Log.
		Assert.fail(message);
		Log.tagW(TAG, message);
	}

	/**
	 * Routes preload events by comparing adUnitId with the two unit IDs. An unmatched ID goes to
	 * debugLogError.
	 */
	private static class PBAPreloadCallback extends PreloadCallbackV2 {

		@Override
		public void onAdPreloaded(String adUnitId, ResponseInfo responseInfo) {
			// responseInfo may be null; in that case the log shows "null" for the ad network.
			boolean interstitialLoaded = adUnitId.equals("ca-app-pub-XXXXXXXXXXXXXXXX/INTERSTITIAL_AD_UNIT_ID");
			if (interstitialLoaded) {
				debugLog(String.format("Preload ad for id (%s) type (interstitial) ad network (%s) is available", adUnitId,
									   responseInfo != null ? responseInfo.getMediationAdapterClassName() : "null"));
				AdMobInterstitialAdapter adapter = AdMobInterstitialAdapter.getAdapter();
				// If no adapter exists yet, the event is dropped rather than queued.
				if (adapter != null) {
					adapter.adLoaded();
				}
			} else if (adUnitId.equals("ca-app-pub-XXXXXXXXXXXXXXXX/REWARDED_AD_UNIT_ID")) {
				debugLog(String.format("Preload ad for id (%s) type (rewarded) ad network (%s) is available", adUnitId,
									   responseInfo != null ? responseInfo.getMediationAdapterClassName() : "null"));
				AdMobVideoAdapter adapter = AdMobVideoAdapter.getAdapter();
				if (adapter != null) {
					adapter.adLoaded();
				}
			} else {
				debugLogError("Ad loaded with unrecognized id: " + adUnitId);
			}
		}

		@Override
		public void onAdsExhausted(String adUnitId) {
			// An exhausted buffer reaches the adapter as adFailedToLoad.
			if (adUnitId.equals("ca-app-pub-XXXXXXXXXXXXXXXX/INTERSTITIAL_AD_UNIT_ID")) {
				debugLog(String.format("Preload ad for id (%s) type (interstitial) is exhausted", adUnitId));
				AdMobInterstitialAdapter adapter = AdMobInterstitialAdapter.getAdapter();
				if (adapter != null) {
					adapter.adFailedToLoad();
				}
			} else if (adUnitId.equals("ca-app-pub-XXXXXXXXXXXXXXXX/REWARDED_AD_UNIT_ID")) {
				debugLog(String.format("Preload ad for id (%s) type (rewarded) is exhausted", adUnitId));
				AdMobVideoAdapter adapter = AdMobVideoAdapter.getAdapter();
				if (adapter != null) {
					adapter.adFailedToLoad();
				}
			} else {
				debugLogError("Ad exhausted with unrecognized id: " + adUnitId);
			}
		}

		@Override
		public void onAdFailedToPreload(String adUnitId, AdError adError) {

			// Crashlytics report when an ad fails to preload.

			int code = adError.getCode();
			String message = adError.getMessage();
			String adType;

			if (adUnitId.equals("ca-app-pub-XXXXXXXXXXXXXXXX/INTERSTITIAL_AD_UNIT_ID")) {
				adType = "interstitial";
			} else if (adUnitId.equals("ca-app-pub-XXXXXXXXXXXXXXXX/REWARDED_AD_UNIT_ID")) {
				adType = "rewarded";
			} else {
				// Unknown units are still reported to Crashlytics, but they get no Analytics
				// event.
				adType = "unknown";
			}

			String errorMessage = String.format("Failed to preload ad for ad type (%s) code (%d) message: (%s)",
												adType,
												code,
												message);
			debugLogWarning(errorMessage);

			// Log event as a standard phrase, and report the error detail through one parameter.
			if (adUnitId.equals("ca-app-pub-XXXXXXXXXXXXXXXX/INTERSTITIAL_AD_UNIT_ID")) {
				Analytics.logEvent("Interstitial Ad Failed To Preload", code, "errorCode",	message, "errorMessage");
			} else if (adUnitId.equals("ca-app-pub-XXXXXXXXXXXXXXXX/REWARDED_AD_UNIT_ID")) {
				Analytics.logEvent("Rewarded Ad Failed To Preload", code, "errorCode",	message, "errorMessage");
			}

			// Capture the custom data about the failure.
			FirebaseCrashlytics.getInstance().setCustomKey("Ad error message", message);
			// Crashlytics keeps one value per key, so these keys always describe the latest
			// failure.
			FirebaseCrashlytics.getInstance().setCustomKey("Ad error code", code);
			FirebaseCrashlytics.getInstance().setCustomKey("Ad type", adType);
			// The exception triggers a Crashlytics report, which carries the custom keys set above.
			FirebaseCrashlytics.getInstance().recordException(new Exception("Ad failed to preload"));

		}
	}
}
