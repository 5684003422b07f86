// Stand-in for the ironSource SDK's ImpressionData: what one ad impression earned. No impression
// happens here, so none is made.
package com.ironsource.mediationsdk.impressionData;

public abstract class ImpressionData {
	public abstract String getAdNetwork();

	public abstract String getAdUnit();

	public abstract String getInstanceName();

	public abstract Double getRevenue();
}
