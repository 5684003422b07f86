// Stand-in for the Samsung In-App Purchase SDK's OnPaymentListener.
package com.samsung.android.sdk.iap.lib.listener;

import com.samsung.android.sdk.iap.lib.vo.ErrorVo;
import com.samsung.android.sdk.iap.lib.vo.PurchaseVo;

public interface OnPaymentListener {
	void onPayment(ErrorVo errorVo, PurchaseVo purchaseVo);
}
