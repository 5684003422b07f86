/*
 * Turns an alarm broadcast into a status-bar notification. onReceive reads the alarm type name
 * from the intent extra and falls back to the energy type when it cannot be parsed. It builds an
 * intent that opens the main application and posts a notification whose title, text and ID come
 * from that type. From Jelly Bean on, the tap intent is built with a back stack by
 * makeStackedIntent; older versions use a plain new-task intent.
 */
package com.welronix.pbachallenge.util;

import android.annotation.TargetApi;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.TaskStackBuilder;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Build;

import com.welronix.pbachallenge.MainApplication;
import com.welronix.pbachallenge.R;

@TargetApi(11)
public class LocalAlarmReceiver extends BroadcastReceiver {

    static final String EXTRA_TYPE_KEY = "com.welronix.pbachallenge.type";

	@Override
	public void onReceive(Context context, Intent intent) {

        // Notification.Builder needs API 11, so below Honeycomb the broadcast is ignored and
        // nothing is posted.
        if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            LocalNotificationsManager.AlarmType type = LocalNotificationsManager.AlarmType.ENERGY;
            String stringType = intent.getExtras().getString(EXTRA_TYPE_KEY);
            try {
                // Enum.valueOf throws on a null or unknown name; the exception is caught and the
                // type stays ENERGY.
                type = LocalNotificationsManager.AlarmType.valueOf(stringType);
            } catch (Exception e) {
                e.printStackTrace();
            }

            Intent intent1 = new Intent(context, MainApplication.class);
            PendingIntent pIntent;

            if(Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                // A receiver context is not an activity, so starting an activity from it requires
                // a new task.
                intent1.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                pIntent = PendingIntent.getActivity(context, 0, intent1, 0);
            } else {
                pIntent = makeStackedIntent(context, intent1);
            }

            Notification n = new Notification.Builder(context)
                    .setAutoCancel(true)
                    .setSmallIcon(R.drawable.icon)
                    .setContentTitle(type.getTitle())
                    .setContentText(type.getInfo())
                    .setLargeIcon(BitmapFactory.decodeResource(context.getResources(),
                            R.drawable.icon))
                    .setContentIntent(pIntent).getNotification();

            NotificationManager notificationManager = (NotificationManager) context
                    .getSystemService(Context.NOTIFICATION_SERVICE);
            // Posting under the type's ID means a later alarm of the same type replaces the
            // earlier notification instead of adding a second one.
            notificationManager.notify(type.getNotificationID(), n);
        }
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    private PendingIntent makeStackedIntent(Context context, Intent intent1) {
        TaskStackBuilder stackBuilder = TaskStackBuilder.create(context);
        stackBuilder.addParentStack(MainApplication.class);
        stackBuilder.addNextIntent(intent1);

        // With FLAG_UPDATE_CURRENT an existing matching pending intent is kept and its extras are
        // replaced by this one's.
        PendingIntent pIntent = stackBuilder.getPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT);
        return pIntent;
    }
}
