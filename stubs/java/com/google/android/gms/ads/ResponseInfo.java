// Stand-in for the Google Mobile Ads SDK's ResponseInfo: where a loaded ad came from. Ads don't
// fill here, so none is made.
package com.google.android.gms.ads;

public abstract class ResponseInfo {
	public abstract String getMediationAdapterClassName();

	public abstract AdapterResponseInfo getLoadedAdapterResponseInfo();
}
