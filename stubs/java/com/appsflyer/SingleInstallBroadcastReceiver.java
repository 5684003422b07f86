// Stand-in for the AppsFlyer SDK's SingleInstallBroadcastReceiver, which reads the install
// referrer for AppsFlyer. Nothing is sent to AppsFlyer here, so the referrer is not kept.
package com.appsflyer;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class SingleInstallBroadcastReceiver extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
	}
}
