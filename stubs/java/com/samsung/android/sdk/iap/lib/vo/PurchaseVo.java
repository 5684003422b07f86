// Stand-in for the Samsung In-App Purchase SDK's PurchaseVo: a completed purchase. No payment
// completes here, so none is made.
package com.samsung.android.sdk.iap.lib.vo;

public abstract class PurchaseVo {
	public abstract String getItemId();

	public abstract String getPurchaseId();
}
