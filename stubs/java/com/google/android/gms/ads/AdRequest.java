// Stand-in for the Google Mobile Ads SDK's AdRequest: a request for an ad.
package com.google.android.gms.ads;

public class AdRequest {
	/** The ad request succeeded, but no ad was returned for lack of ad inventory. */
	public static final int ERROR_CODE_NO_FILL = 3;

	private AdRequest() {
	}

	public static final class Builder {
		public AdRequest build() {
			return new AdRequest();
		}
	}
}
