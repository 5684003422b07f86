// Stand-in for the ironSource SDK's ImpressionDataListener.
package com.ironsource.mediationsdk.impressionData;

public interface ImpressionDataListener {
	void onImpressionSuccess(ImpressionData impressionData);
}
