// Stand-in for the Adjust SDK's OnEventTrackingSucceededListener.
package com.adjust.sdk;

public interface OnEventTrackingSucceededListener {
	void onFinishedEventTrackingSucceeded(AdjustEventSuccess eventSuccess);
}
