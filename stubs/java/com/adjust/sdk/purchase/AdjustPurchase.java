// Stand-in for the Adjust purchase verification SDK. The Adjust servers are not reachable here, so
// no purchase is verified: each verification ends, on the main thread, as not verified.
package com.adjust.sdk.purchase;

import android.os.Handler;
import android.os.Looper;

public final class AdjustPurchase {
	private AdjustPurchase() {
	}

	public static void init(ADJPConfig config) {
	}

	public static void verifyPurchase(String itemSku, String itemToken, String developerPayload, OnADJPVerificationFinished callback) {
		new Handler(Looper.getMainLooper()).post(() -> callback.onVerificationFinished(new ADJPVerificationInfo(
				ADJPVerificationState.ADJPVerificationStateNotVerified, "The Adjust verification server is not reachable.")));
	}
}
