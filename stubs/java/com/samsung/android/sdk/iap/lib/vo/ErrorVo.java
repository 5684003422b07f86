// Stand-in for the Samsung In-App Purchase SDK's ErrorVo: the outcome of a payment.
package com.samsung.android.sdk.iap.lib.vo;

public class ErrorVo {
	private final int errorCode;

	public ErrorVo(int errorCode, String errorString) {
		this.errorCode = errorCode;
	}

	public int getErrorCode() {
		return errorCode;
	}
}
