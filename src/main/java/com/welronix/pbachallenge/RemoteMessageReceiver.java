package com.welronix.pbachallenge;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.welronix.system.ConcreteApplication;
import com.welronix.system.notifications.LocalNotification;
import com.welronix.util.Log;
import com.welronix.util.PropertyListFetcher;
import com.welronix.util.Random;

import java.text.DateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * {@link BroadcastReceiver} that gets messages from GCM or Parse, and schedules
 * a local notification with them.
 */
public class RemoteMessageReceiver extends BroadcastReceiver {

    /** Extra name for the earliest time of day. */
    private static final String MIN_TIME_OF_DAY = "mintimeofday";
    /** Extra name for the latest time of day. */
    private static final String MAX_TIME_OF_DAY = "maxtimeofday";
    /** Extra name for the maximum amount of extra time to wait after the schedule time. */
    private static final String MAX_EXTRA_DELAY = "maxextradelay";

    /** Default minimum time of day at which to schedule the notification. */
    private static final String DEFAULT_MIN_TIME_OF_DAY = "7:00 am";
    /** Default maximum time of day at which to schedule the notification. */
    private static final String DEFAULT_MAX_TIME_OF_DAY = "9:00 pm";

    /**
     * Potential names of the title in the Intent .
     */
    private static final String TITLE = "title";
    private static final String SUBJECT = "subject";
    private static final String NAME = "name";
    /**
     * Potential names of the message in the Intent .
     */
    private static final String ALERT="alert";
    private static final String MESSAGE="message";
    private static final String TEXT="text";
    private static final String BODY = "body";

    /**
     * Schedules a local notification from either a Parse payload or plain GCM extras; the message
     * is scheduled only when it has a title or body.
     */
    @Override
    public void onReceive(Context context, Intent intent) {
        // Any exception, including a missing extras bundle, is swallowed so the message is
        // silently dropped.
        try {
            // The default context may not be set yet, so set it up here.
            if (ConcreteApplication.getDefaultContext() == null) {
                ConcreteApplication.setDefaultContext(context);
                LocalNotification.setMainContext(context);
            }

            Log.tagI("RemoteMessageReceiver","onReceive");

            // Random id in 6,000,000..6,999,999; two messages can occasionally share an id.
            LocalNotification message = new LocalNotification(6000000 + new Random().nextInt(1000000));

            message.setSmallIcon("ic_stat_notify_app");
            message.setLargeIconName("ic_stat_notify_app");

            boolean send;
            // Both branches leave a "com.parse.Data" JSON extra on the notification. Parse passes
            // its raw payload; GCM builds one from title, body, msgID and award.
            if (intent.hasExtra("com.parse.Data")) {
                String json = intent.getStringExtra("com.parse.Data");
                send=setupNotificationFromParse(message,json);
                message.setStringExtra("com.parse.Data",json);
                message.setStringExtra("com.parse.Channel",intent.getStringExtra("com.parse.Channel"));
            } else {
                send=setupNotificationFromGCM(message,intent);
                try {
                    JSONObject obj = new JSONObject();
                    // putOpt skips null values, so absent extras are simply left out of the JSON.
                    obj.putOpt("title", message.getTitle());
                    obj.putOpt("body", message.getBody());
                    obj.putOpt("msgID", intent.getStringExtra("msgID"));
                    obj.putOpt("award", intent.getStringExtra("award"));
                    message.setStringExtra("com.parse.Data", obj.toString());
                } catch (JSONException _e) {
                    // Just don't add it
                }
            }
            if (send) {
                message.schedule();
            }
        } catch (Exception _e) {
            // The receiver should be completely exception safe.
        }
    }

    /**
     * Get a valid fire date for a notification with the given time windows.
     * The current date is used for the day, or the next day if the time has already passed.
     * @param maxExtraDelay The maximum amount of time to add to the time.
     * @param minTime The earliest time to get the date for in the format "h:mm a".
     * @param maxTime The latest time to get the date for in the format "h:mm a".
     * @return A Date based off of the given time within the given amount of time, or
     *         null if the computed fire date would be in the past.
     */
    private Date fireDate(long maxExtraDelay, String minTime, String maxTime) {
        // First, find the time we want to start at for scheduling
        final long millisInMinute = 60 * 1000;
        long fireTime = System.currentTimeMillis();
        long extraDelay = 0;
        if (maxExtraDelay > 0) {
            // Random extra delay from 0 up to, but not including, maxExtraDelay milliseconds.
            extraDelay = Random.sharedRandom.nextLong(Math.max(maxExtraDelay, 0));
        }
        fireTime += extraDelay;

        try {
            // Parsing in UTC makes each Date's epoch millis equal to the time since midnight, e.g.
            // "7:00 am" gives 25,200,000. Locale.US keeps "am"/"pm" parseable on any device
            // locale.
            DateFormat timeFormat = DateFormat.getTimeInstance(DateFormat.SHORT,Locale.US);
            timeFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
            Date afterDate = timeFormat.parse(minTime);
            Date beforeDate = timeFormat.parse(maxTime);
            // A window that crosses midnight (min later than max) skips the adjustment and keeps
            // now plus the delay.
            if (!afterDate.after(beforeDate)) {
                long afterTimeFromMidnight = afterDate.getTime();
                long beforeTimeFromMidnight = beforeDate.getTime();

                Calendar cal = Calendar.getInstance();
                int hour = cal.get(Calendar.HOUR_OF_DAY);
                int minute = cal.get(Calendar.MINUTE);
                int second = cal.get(Calendar.SECOND);
                int msRemaining = cal.get(Calendar.MILLISECOND);

                // Local time since midnight, e.g. 14:30:00.000 gives 52,200,000.
                long currentTimeFromMidnight = msRemaining + 1000*second + millisInMinute*minute + millisInMinute*60*hour;
                // Epoch millis of today's local midnight.
                long midnight = cal.getTimeInMillis() - currentTimeFromMidnight;

                fireTime = currentTimeFromMidnight + extraDelay;
                // Before the window, start at its opening plus the delay. Past its end, carry the
                // overflow into the next opening: at 22:00 with a 7am-9pm window, 1 hour past 9pm
                // gives 8:00.
                if (fireTime < afterTimeFromMidnight) {
                    fireTime = afterTimeFromMidnight + extraDelay;
                } else if (fireTime > beforeTimeFromMidnight) {
                    fireTime = afterTimeFromMidnight + (fireTime - beforeTimeFromMidnight);
                }
                // If the result still falls outside the window, pick a random point no more than
                // extraDelay after the opening.
                if (fireTime < afterTimeFromMidnight || fireTime > beforeTimeFromMidnight) {
                    fireTime = afterTimeFromMidnight + Random.sharedRandom.nextLong(Math.min(beforeTimeFromMidnight - afterTimeFromMidnight, extraDelay));
                }

                // A time already passed today moves to the same time tomorrow.
                if (fireTime < currentTimeFromMidnight) {
                    fireTime = midnight + 24*60*millisInMinute + fireTime;
                } else {
                    fireTime = midnight + fireTime;
                }
            }

        } catch (Exception e) {
            // Not a big deal, we'll just use the non-adjust fire time
        }

        // Returns null unless the time is more than one second away. For example, with no delay
        // and no adjustment the time is "now", so it returns null.
        if (fireTime > System.currentTimeMillis() + 1000) {
            return new Date(fireTime);
        }
        return null;
    }
    
    /**
     * Take a notification and set up the fields related to Parse data.
     * @param message The message to store fields in.
     * @param s The JSON Object to get the information from.
     * @return True if the message has enough information to be scheduled, false otherwise.
     */
    private boolean setupNotificationFromParse(LocalNotification message, String s) {
        try {
            JSONObject object = new JSONObject(s);
            
            // Payloads with a title or an alert are not handled here.
            if (object.has("title") || object.has(ALERT)) {
                return false;
            }
            
            // Title precedence is subject, then name; body precedence is body, then message, then
            // text.
            String title = "";
            if (object.has(SUBJECT)) {
                title = object.getString(SUBJECT);
            } else if (object.has(NAME)) {
                title = object.getString(NAME);
            }
            
            String body = "";
            if (object.has(BODY)) {
                body = object.getString(BODY);
            } else if (object.has(MESSAGE)) {
                body = object.getString(MESSAGE);
            } else if (object.has(TEXT)) {
                body = object.getString(TEXT);
            }
            
            // Nothing to show, so nothing is scheduled.
            if (title.isEmpty() && body.isEmpty()) {
                return false;
            }
            
            message.setTitle(title);
            message.setBody(body);
            
            // A missing key means no extra delay; the default window is 7:00 am to 9:00 pm.
            long maxExtraDelay = object.has(MAX_EXTRA_DELAY) ? PropertyListFetcher.convertToLong(object.get(MAX_EXTRA_DELAY),0L) : 0L;
            String minTime = object.has(MIN_TIME_OF_DAY) ? object.getString(MIN_TIME_OF_DAY) : DEFAULT_MIN_TIME_OF_DAY;
            String maxTime = object.has(MAX_TIME_OF_DAY) ? object.getString(MAX_TIME_OF_DAY) : DEFAULT_MAX_TIME_OF_DAY;
            Date fireDate = fireDate(maxExtraDelay,minTime,maxTime);
            message.setFireDate(fireDate);
            
            return true;
        } catch (JSONException x) {
            
        }
        // Malformed JSON also ends up here and drops the message.
        return false;
    }
    
    /**
     * Take a notification and set up the fields related to the GCM intent.
     * @param message The message to store fields in.
     * @param intent The intent that is reporting a notification.
     * @return True if the alert is ready to be scheduled, false otherwise.
     */
    private boolean setupNotificationFromGCM(LocalNotification message, Intent intent) {
        Bundle extras = intent.getExtras();

        // Unlike the Parse path, "title" and "alert" are accepted here; a non-null "" default is
        // listed last, so neither string is ever null.
        String title=firstNonNull(extras.getString(TITLE),extras.getString(SUBJECT),extras.getString(NAME),"");
        String body=firstNonNull(extras.getString(BODY),extras.getString(MESSAGE),extras.getString(TEXT),extras.getString(ALERT),"");
        message.setTitle(title);
        message.setBody(body);

        // Bundle.getLong gives 0 when the key is missing or not stored as a long, so a string
        // value means no delay.
        long maxExtraDelay=extras.getLong(MAX_EXTRA_DELAY);
        String minTime=firstNonNull(extras.getString(MIN_TIME_OF_DAY),DEFAULT_MIN_TIME_OF_DAY);
        String maxTime=firstNonNull(extras.getString(MAX_TIME_OF_DAY),DEFAULT_MAX_TIME_OF_DAY);
        Date fireDate = fireDate(maxExtraDelay,minTime,maxTime);
        message.setFireDate(fireDate);
        
        // The fire date is set even when this returns false.
        return !message.getTitle().isEmpty() || !message.getBody().isEmpty();
    }

    /**
     * Returns the first non-null argument, or null if all are null.
     */
    private static String firstNonNull(String... values) {
        for(String val:values)
            if(val!=null)
                return val;
        return null;
    }
}
