/*
 * Keeps a game clock and formats countdowns from timestamps in seconds, using the TimeManager
 * server-time source when one exists and otherwise a boot-time estimate saved in Preferences.
 * initialize must run first: it records the launch uptime, restores and checks the saved boot
 * time, schedules an NTP fetch and registers gotServerTime for timestamp changes.
 * createCountdownTimer drives CountdownTimer implementations such as AnimationCountdownTimer,
 * rescheduling itself on the main thread while server time exists. CheatCodes can shift
 * currentTime unless the caller asks to ignore the offset.
 */
package com.welronix.pbachallenge.util;

import android.os.SystemClock;

import com.welronix.ads.concreteads.AdView;
import com.welronix.pbachallenge.MainApplication;
import com.welronix.pbachallenge.game.CheatCodes;
import com.welronix.system.ConcreteApplication;
import com.welronix.system.Preferences;
import com.welronix.system.time.TimeManager;
import com.welronix.system.time.Timestamp;
import com.welronix.ui.Director;
import com.welronix.ui.animation.Animation;
import com.welronix.ui.animation.AnimationSequence;
import com.welronix.util.Notification;
import com.welronix.util.NotificationCenter;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class TimeUtils {
    /**
     * US-locale pattern giving the month abbreviation, a period and the day, e.g. a timestamp on
     * March 5 formats as "Mar. 5"; the one instance is shared by every caller.
     */
    private static final SimpleDateFormat simpleDateFormat = new SimpleDateFormat("MMM. d", Locale.US);

    /**
     * elapsedRealtime captured by initialize; appRunningTime measures from it.
     */
    private static long launchLocalTime;
    /**
     * Estimated wall-clock milliseconds at which elapsedRealtime was zero, so adding
     * elapsedRealtime gives a fallback current time; it is persisted as "bootTime".
     */
    private static long lastDeviceBootTime;

    /**
     * The timestamp is in seconds and is scaled to milliseconds for Date.
     */
    public static String shortDateFromTimestamp(long timestamp){
        return simpleDateFormat.format(new Date(timestamp*MILLISECONDS_IN_SECOND));
    }

    public static final long MILLISECONDS_IN_SECOND = 1000;
    public static final long MILLISECONDS_IN_MINUTE = 60 * MILLISECONDS_IN_SECOND;
    public static final long MILLISECONDS_IN_HOUR = 60 * MILLISECONDS_IN_MINUTE;

    /**
     * getTimestamp is in epoch seconds; setTime gets shortDate true when it is handed a date
     * rather than a running countdown.
     */
    public interface CountdownTimer {
        long getTimestamp();
        String getNoTimeRemainingString();
        boolean shouldContinueTimer();
        void setTime(String time, boolean shortDate);
    }

    private TimeUtils() {

    }

    public static synchronized String getDisplayExpirationDate(long expirationTimestamp) {
        return getDisplayCountdown(expirationTimestamp, null);
    }


    /**
     * Each call shows one value and, while server time exists, schedules the next call after a
     * delay of 1.0; the chain ends at the first call where shouldContinueTimer is false, and
     * without server time the date is shown once with no rescheduling.
     */
    public static void createCountdownTimer(CountdownTimer timer) {
        if (!timer.shouldContinueTimer()) {
            return;
        }

        if (hasServerTime()) {
            timer.setTime(getDisplayCountdown(timer.getTimestamp(), timer.getNoTimeRemainingString()), false);
            Director.runOnMainThread("createCountdownTimer", () -> createCountdownTimer(timer), 1.0f);
        }
        else {
            timer.setTime(shortDateFromTimestamp(timer.getTimestamp()), true);
        }
    }

    // getDisplayCountdown returns a countdown string for a date. If the countdown has expired, it returns
    //  countdownEnd (or a zero countdown if that is null). Without server time it returns a readable date instead.
    public static synchronized String getDisplayCountdown (long timestamp, String countdownEnd) {
        //countdown if we have server time, otherwise show the date
        if (hasServerTime()) {
            // Milliseconds left; negative once the timestamp is in the past.
            long delta = timeUntilTimestamp(timestamp);

            if (delta < 0) {
                if (countdownEnd != null) {
                    return countdownEnd;
                }
                delta = 0;
            }

            // Example: delta 3,723,000 ms gives 1 hour, then 2 minutes, then 3 seconds, shown as
            // "01:02:03".
            long hours = delta / MILLISECONDS_IN_HOUR;
            delta -= (hours * MILLISECONDS_IN_HOUR);

            long minutes = delta / MILLISECONDS_IN_MINUTE;
            delta -= (minutes * MILLISECONDS_IN_MINUTE);
            long seconds = delta / MILLISECONDS_IN_SECOND;

            // From 48 hours up only whole days are shown, e.g. 50 hours gives "2 days"; below that
            // hours may exceed 24, e.g. "30:00:00".
            if (hours >= 48) {
                return String.format(Locale.US, "%d days", hours / 24);
            } else {
                return String.format(Locale.US, "%02d:%02d:%02d", hours, minutes, seconds);
            }
        }
        else {
            return shortDateFromTimestamp(timestamp);
        }
    }

    public static void initialize() {
        // elapsedRealtime restarts at every device boot, so a saved lastUptime larger than it
        // means a reboot; the saved boot time is then moved forward by that saved uptime.
        launchLocalTime = SystemClock.elapsedRealtime();

        //lets also make sure it uses boottime as a start
        lastDeviceBootTime = Preferences.getSharedPreferences().getLong("bootTime");

        //get our last uptime
        long lastUptime = Preferences.getSharedPreferences().getLong("lastUptime");

        //if we have a new boot time then reset our value
        if (lastUptime > launchLocalTime)
            setBootTime(lastDeviceBootTime + lastUptime);

        //the current time can't be earlier than the build date
        Date buildDate = MainApplication.getBuildDate();
        //sanity check
        long latestTime = (buildDate == null) ? 0 : buildDate.getTime();

        // The estimate may not fall before the build date: if it does, the boot time is shifted so
        // the estimate equals it; with a null build date the floor is 0.
        if ((lastDeviceBootTime + SystemClock.elapsedRealtime()) < latestTime)
            setBootTime(latestTime - SystemClock.elapsedRealtime());

        ConcreteApplication.getConcreteApplication().runBeforePause(new Runnable() {

            @Override
            public void run() {
                // Saved on pause so the next initialize can detect a reboot.
                Preferences.getSharedPreferences().set("lastUptime", SystemClock.elapsedRealtime());
            }
        });

        // Calls gotServerTime by name each time the TimeManager posts a timestamp change.
        NotificationCenter.getDefaultCenter().addObserver(TimeUtils.class, "gotServerTime", "CSTimeManagerTimestampChanged", null);

        // Wait a while after starting up before trying to fetch the time from an NTP server.
        Director.runOnBackgroundThread(new Runnable() {
            @Override
            public void run() {
                // NTP updates start only if no server-time source has appeared by the time this
                // delayed task runs.
                if (TimeManager.getInstance().anySourceForTimestampType(Timestamp.TimestampType.SERVER_TIME) == null)
                    TimeManager.getInstance().startNTPTimeUpdates();
            }
        }, 10);

        // Ads get the game date, cheat offset included.
        AdView.setDateFetcher(() -> currentDate());
    }

    /**
     * Acts only once a server source exists: it unregisters, stops NTP, announces
     * SERVER_TIME_RECEIVED_NOTIFICATION and rebases the boot time so the fallback estimate matches
     * the server clock.
     */
    static void gotServerTime(Notification n) {
        if (TimeManager.getInstance().anySourceForTimestampType(Timestamp.TimestampType.SERVER_TIME) != null) {
            NotificationCenter.getDefaultCenter().removeObserver(TimeUtils.class, "CSTimeManagerTimestampChanged", null);
            TimeManager.getInstance().stopNTPTimeUpdates();
            NotificationCenter.getDefaultCenter().postNotification(SERVER_TIME_RECEIVED_NOTIFICATION, null);

            setBootTime(currentTime() - SystemClock.elapsedRealtime());
        }
    }

    public static final String SERVER_TIME_RECEIVED_NOTIFICATION = "CSServerTimeReceivedNotification";

    /**
     * Scales the seconds timestamp to milliseconds before subtracting the current time.
     */
    public static synchronized long timeUntilTimestamp(long timestamp){
        return (timestamp * MILLISECONDS_IN_SECOND) - currentTime();
    }

    public static long currentTime(boolean ignoreCheatOffset) {
        long time = TimeManager.getInstance().currentTimeMillis(TimeManager.getInstance().anySourceForTimestampType(Timestamp.TimestampType.SERVER_TIME));
        // The cheat offset applies only while useLocalTime is set and the caller did not ask to
        // ignore it.
        if (CheatCodes.useLocalTime && !ignoreCheatOffset)
            time += CheatCodes.localTimeMillisOffset;
        return time;
    }

    public static long currentTime() {
        return currentTime(false);
    }

    /**
     *
     * @param ignoreCheatOffset If true, this always returns the true current time, even if CheatCodes says to use a different time
     * @return The current time or date
     */
    public static Date currentDate(boolean ignoreCheatOffset) {
        return new Date(currentTime(ignoreCheatOffset));
    }

    public static Date currentDate() {
        return currentDate(false);
    }

    /**
     * Midnight of the date in the device's default time zone.
     */
    public static Date beginningOfDayForDate(Date date){
        return timeOfDayForDaysAfterDate(date, 0, 0, 0, 0);
    }

    /**
     * Time fields are set before days are added; adding to DAY_OF_YEAR carries into the next year,
     * e.g. December 31 plus one day gives January 1.
     */
    public static Date timeOfDayForDaysAfterDate(Date date, int numberOfDaysAfter, int hour, int minute, int second) {
        Calendar calendar = Calendar.getInstance(Locale.US);
        calendar.setTime(date);

        calendar.set(Calendar.HOUR_OF_DAY, hour);
        calendar.set(Calendar.MINUTE, minute);
        calendar.set(Calendar.SECOND, second);
        calendar.set(Calendar.MILLISECOND, 0);

        calendar.add(Calendar.DAY_OF_YEAR, numberOfDaysAfter);
        return calendar.getTime();
    }

    public static Date beginningOfDayForDaysAfterDate(Date date, int numberOfDaysAfter){
        return timeOfDayForDaysAfterDate(date, numberOfDaysAfter, 0, 0, 0);
    }

    public static boolean hasServerTime() {
        return TimeManager.getInstance().anySourceForTimestampType(Timestamp.TimestampType.SERVER_TIME) != null;
    }

    /**
     * Returns the amount on the local clock since the app was started
     *
     * @return The time since app start
     */
    public static long appRunningTime(){
        // Before initialize runs launchLocalTime is 0, so this returns the full uptime.
        return SystemClock.elapsedRealtime() - launchLocalTime;
    }

    /**
     * With the cheat flag set the raw device clock is returned with no offset; otherwise server
     * time, then the boot-time estimate.
     */
    public static long bestGuessCurrentTimestamp(){
        if (CheatCodes.useLocalTime) {
            return System.currentTimeMillis();
        }

        String source = TimeManager.getInstance().anySourceForTimestampType(Timestamp.TimestampType.SERVER_TIME);
        if (source != null)
            return TimeManager.getInstance().currentTimeMillis(source);

        return lastDeviceBootTime + SystemClock.elapsedRealtime();
    }

    private static void setBootTime(long bootTime) {
        lastDeviceBootTime = bootTime;
        // Uptime is saved with the boot time so a later reboot check compares against this moment.
        Preferences.getSharedPreferences().set("lastUptime", SystemClock.elapsedRealtime());
        Preferences.getSharedPreferences().set("bootTime", lastDeviceBootTime);
    }

    /**
     *
     * @return The device boot time based on the system time
     */
    public static long getBootTime() {
        return lastDeviceBootTime;
    }

    /**
     * Writes the countdown as TEXT into a named view of an Animation; constructing one starts its
     * timer at once.
     */
    public static class AnimationCountdownTimer implements CountdownTimer {
        private long timestamp;
        private Animation animation;
        private String noTimeRemainingString;
        private String sequenceName;
        private String viewName;
        private RunnableWithResult<Boolean> shouldContinue;
        /**
         * Set by cancel and read at the next tick, which then stops rescheduling.
         */
        private boolean canceled;

        public AnimationCountdownTimer(Animation animation, String sequenceName, String viewName, long timestamp, String noTimeRemainingString) {
            this(animation, sequenceName, viewName, timestamp, noTimeRemainingString, null);
        }

        public AnimationCountdownTimer(Animation animation, String sequenceName, String viewName, long timestamp, String noTimeRemainingString, RunnableWithResult<Boolean> shouldContinue) {
            this.animation = animation;
            this.sequenceName = sequenceName;
            this.viewName = viewName;
            this.timestamp = timestamp;
            this.noTimeRemainingString = noTimeRemainingString;
            this.shouldContinue = shouldContinue;

            // Called last so every field is set before the first tick reads them.
            createCountdownTimer(this);
        }

        public void cancel() {
            canceled = true;
        }

        @Override
        public long getTimestamp() {
            return timestamp;
        }

        @Override
        public String getNoTimeRemainingString() {
            return noTimeRemainingString;
        }

        @Override
        public boolean shouldContinueTimer() {
            if (canceled) {
                return false;
            }

            if (shouldContinue != null) {
                // The runnable is run on every tick and its result read afterwards.
                shouldContinue.run();
                return shouldContinue.result;
            }

            return true;
        }

        @Override
        public void setTime(String time, boolean shortDate) {
            if (shortDate) {
                // A date is shown as e.g. "Until: Mar. 5".
                time = "Until: " + time;
            }

            // A null sequenceName updates the view in every sequence of the animation.
            if (sequenceName != null) {
                AnimationUtils.setProperty(animation, sequenceName, viewName, AnimationSequence.Property.TEXT, time);
            }
            else {
                AnimationUtils.setPropertyInAllSequences(animation, viewName, AnimationSequence.Property.TEXT, time);
            }
        }
    }
}
