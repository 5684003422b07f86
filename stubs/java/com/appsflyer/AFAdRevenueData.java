// Stand-in for the AppsFlyer SDK's AFAdRevenueData: the revenue of one ad impression.
package com.appsflyer;

public class AFAdRevenueData {
	public AFAdRevenueData(String monetizationNetwork, MediationNetwork mediationNetwork, String currencyIso4217Code, double revenue) {
	}
}
