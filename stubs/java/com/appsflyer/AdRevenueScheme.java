// Stand-in for the AppsFlyer SDK's AdRevenueScheme: parameter names of an ad revenue event.
package com.appsflyer;

public final class AdRevenueScheme {
	public static final String COUNTRY = "country";
	public static final String AD_UNIT = "ad_unit";
	public static final String AD_TYPE = "ad_type";
	public static final String PLACEMENT = "placement";

	private AdRevenueScheme() {
	}
}
