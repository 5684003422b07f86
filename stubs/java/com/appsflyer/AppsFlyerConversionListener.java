// Stand-in for the AppsFlyer SDK's AppsFlyerConversionListener. No conversion data arrives here.
package com.appsflyer;

public interface AppsFlyerConversionListener {
}
