// Stand-in for the Google Mobile Ads SDK's AdError.
package com.google.android.gms.ads;

public class AdError {
	static final String MOBILE_ADS_DOMAIN = "com.google.android.gms.ads";

	private final int code;
	private final String message;

	/**
	 * The domain is dropped, unlike in the SDK, which keeps it.
	 */
	public AdError(int code, String message, String domain) {
		this.code = code;
		this.message = message;
	}

	public int getCode() {
		return code;
	}

	public String getMessage() {
		return message;
	}
}
