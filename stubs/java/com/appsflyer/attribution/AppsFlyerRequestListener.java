// Stand-in for the AppsFlyer SDK's AppsFlyerRequestListener: the outcome of a request.
package com.appsflyer.attribution;

public interface AppsFlyerRequestListener {
	void onSuccess();

	void onError(int code, String error);
}
