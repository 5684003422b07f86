// Stand-in for the Samsung In-App Purchase SDK's SamsungIapHelper. The Samsung store is not present
// here, so no payment can start: each fails, on the main thread, with the SDK's initialization
// error.
package com.samsung.android.sdk.iap.lib.helper;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.samsung.android.sdk.iap.lib.listener.OnPaymentListener;
import com.samsung.android.sdk.iap.lib.vo.ErrorVo;

public class SamsungIapHelper {
	/** The SDK's IAP_ERROR_INITIALIZATION. */
	private static final int IAP_ERROR_INITIALIZATION = -1000;

	private SamsungIapHelper() {
	}

	public static SamsungIapHelper getInstance(Context context, int mode) {
		return new SamsungIapHelper();
	}

	public void startPayment(String itemId, boolean showSuccessDialog, OnPaymentListener listener) {
		new Handler(Looper.getMainLooper()).post(() -> listener.onPayment(
				new ErrorVo(IAP_ERROR_INITIALIZATION, "The Samsung in-app purchase service is not available."), null));
	}
}
