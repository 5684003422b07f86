// Stand-in for the Google Mobile Ads SDK's AdapterResponseInfo: the ad source of a loaded ad.
package com.google.android.gms.ads;

public abstract class AdapterResponseInfo {
	public abstract String getAdSourceName();
}
