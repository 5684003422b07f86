// Stand-in for the Google Mobile Ads SDK's AdInspectorError: why the ad inspector closed.
package com.google.android.gms.ads;

public final class AdInspectorError extends AdError {
	public AdInspectorError(int code, String message) {
		super(code, message, MOBILE_ADS_DOMAIN);
	}
}
