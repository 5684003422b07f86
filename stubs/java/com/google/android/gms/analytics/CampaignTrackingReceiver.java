// Stand-in for Google Analytics v4's CampaignTrackingReceiver, which keeps the install referrer
// for Google Analytics. The service is retired, so the referrer is not kept.
package com.google.android.gms.analytics;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class CampaignTrackingReceiver extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
	}
}
