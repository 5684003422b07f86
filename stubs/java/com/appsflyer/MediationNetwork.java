// Stand-in for the AppsFlyer SDK's MediationNetwork: the ad mediation that served an ad.
package com.appsflyer;

public enum MediationNetwork {
	GOOGLE_ADMOB
}
