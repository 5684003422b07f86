/*
 * Handles the alarm broadcast set by LocalNotification.schedule: off the receiving thread, it
 * makes sure the application has a default context, looks up the pending notification by the
 * identifier carried in the intent and shows it. An identifier with no pending entry is only
 * logged.
 */
package com.welronix.system.notifications;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.welronix.system.ConcreteApplication;
import com.welronix.ui.Director;
import com.welronix.util.Log;

public class LocalAlarmReceiver extends BroadcastReceiver {

    final static String EXTRA_IDENTIFIER_KEY = "com.welronix.LocalNotification.identifier";

    @Override
    public void onReceive(final Context context, final Intent intent) {
        Director.runOnBackgroundThread(() -> {
            try {
                // The broadcast can arrive when no activity has set up the application, so the
                // receiver's own context fills in the default.
                if (ConcreteApplication.getDefaultContext() == null) {
                    ConcreteApplication.setDefaultContext(context);
                }

                Bundle extras = intent.getExtras();
                // Bundle.getInt yields 0 when the key is absent, so a malformed intent looks up
                // identifier 0.
                int identifier = extras.getInt(EXTRA_IDENTIFIER_KEY);
                LocalNotification notification = LocalNotification.getPendingNotification(identifier);
                if (notification == null) {
                    Log.tagW("LocalAlarmReceiver", "Received alarm for notification with ID %d, but no pending notification with that identifier.", identifier);
                    return;
                }

                notification.presentNow(context);
            } catch (Throwable e) {
                Log.tagE("LocalAlarmReceiver", "Exception handling alarm (for notification)", e);
            }
        });
    }

}
