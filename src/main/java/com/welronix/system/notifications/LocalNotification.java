/*
 * Schedules, shows, cancels and persists local notifications that are identified by an integer.
 * schedule turns the wall-clock fire date into an AlarmManager alarm and records a copy in a
 * static pending list. LocalAlarmReceiver later fetches that copy through getPendingNotification
 * and calls presentNow, which moves it to the presented list. Both lists live in static state
 * guarded by the class lock and are written to one store entry, either at once or, once
 * setMainContext has been given a ConcreteApplication, when that application next pauses. The
 * lists are read back from the store when the class is first loaded and by
 * processPresentedNotifications.
 */
package com.welronix.system.notifications;

import android.app.AlarmManager;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.SystemClock;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import com.welronix.system.ConcreteApplication;
import com.welronix.system.saving.StateSaverException;
import com.welronix.system.saving.Store;
import com.welronix.system.saving.propertylist.PLSavable;
import com.welronix.system.saving.propertylist.PLStateLoader;
import com.welronix.system.saving.propertylist.PLStateSaver;
import com.welronix.ui.Director;
import com.welronix.util.Dictionary;
import com.welronix.util.Log;
import com.welronix.util.ObjectUtil;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class LocalNotification implements PLSavable {
    private static final String TAG = "LocalNotification";

    /**
     * Identifier used as the notification id, as the pending-list key and inside the alarm
     * intent's data URI.
     */
    private final int identifier;
    private String title;
    private String body;
    private String channel;
    /**
     * A resource name takes precedence over the numeric id; -1 in smallIcon means the name has not
     * been resolved yet.
     */
    private String smallIconName = "icon";
    private int smallIcon = -1;
    private String largeIconName = "icon";
    /**
     * Cache of the bitmap decoded from largeIconName, or an image set directly when largeIconName
     * is null.
     */
    private Bitmap largeIcon;
    private Date fireDate;
    private Dictionary extras;
    private static List<LocalNotification> pendingNotifications;
    private static List<LocalNotification> presentedNotifications;
    /**
     * Set only when saving is deferred to the application's pause hook; savePendingNotifications
     * clears it.
     */
    private static boolean pendingNotificationsDirty = false;
    private static Context mainContext;

    private static final String STORE_NAME = "CSPendingNotifications";
    private static final long STORE_FILE_TIMEOUT_MILLIS = 15000;
    private static final long STORE_FILE_SHORT_TIMEOUT_MILLIS = 4000;

    /**
     * Dictionary handed to SaveHelper.saveState, which reads it from this static field during
     * encoding.
     */
    private static Dictionary toSave;

    public LocalNotification(int identifier) {
        this.identifier = identifier;
    }

    /**
     * Used by schedule so the pending list holds a snapshot that later setter calls on the
     * original do not change. extras goes into a new Dictionary built from the source, while the
     * Bitmap reference is shared.
     */
    public LocalNotification(LocalNotification r) {
        this.identifier = r.identifier;
        this.fireDate = r.fireDate;
        this.smallIcon = r.smallIcon;
        this.smallIconName = r.smallIconName;
        this.largeIcon = r.largeIcon;
        this.largeIconName = r.largeIconName;
        this.title = r.title;
        this.body = r.body;
        if (r.extras != null) {
            this.extras = new Dictionary(r.extras);
        }
        this.channel = r.channel;
    }

    static {
        // Loads stored lists when the class is first touched, with the short 4000 ms store
        // timeout. Both lists are non-null afterwards even if nothing could be read.
        loadPendingNotifications(true);
    }

    /**
     * Sets only the final identifier; the other fields are read in initWithStateLoader.
     */
    public LocalNotification(PLStateLoader loader) {
        identifier = loader.getInt("identifier");
    }

    /**
     * Must be called before schedule, cancel, cancelAll or the no-argument accessors, because
     * those read resources and services through mainContext. With a ConcreteApplication, changes
     * are saved by a pause hook rather than on every change.
     */
    public static void setMainContext(Context context) {
        mainContext = context;
        if (context instanceof ConcreteApplication) {
            ((ConcreteApplication)context).runBeforePause(() -> Director.runOnBackgroundThread(() -> {
                if (pendingNotificationsDirty) {
                    savePendingNotifications();
                }
            }), Integer.MAX_VALUE);
        }
    }

    @Override
    public void saveState(PLStateSaver s) throws StateSaverException {
        s.putInt("identifier", identifier);
        s.putDate("fireDate", fireDate);
        // Only one form of each icon is written. For example, after setSmallIcon(int) the name is
        // null, so the numeric id is stored. A large bitmap is stored as PNG only when it has no
        // resource name.
        if (smallIconName != null) {
            s.putString("smallIconName", smallIconName);
        } else if (smallIcon != -1) {
            s.putInt("smallIcon", smallIcon);
        }
        if (largeIconName != null) {
            s.putString("largeIconName", largeIconName);
        } else if (largeIcon != null) {
            try (ByteArrayOutputStream out = new ByteArrayOutputStream()) {
                largeIcon.compress(Bitmap.CompressFormat.PNG, 100, out);
                s.putData("largeIcon", out.toByteArray());
            } catch (IOException e) {
                // ignore
            }
        }
        s.putString("title", title);
        s.putString("body", body);
        s.putString("channel", channel);
        if (extras != null) {
            s.putEncodedDictionary("extras", extras);
        }
    }

    @Override
    public void initWithStateLoader(PLStateLoader l) throws StateSaverException {
        fireDate = l.getDate("fireDate");
        smallIconName = l.getString("smallIconName");
        // The numeric id is read only when no name was saved, matching saveState's either-or
        // choice.
        if (smallIconName == null) {
            smallIcon = l.getInt("smallIcon", -1);
        }
        largeIconName = l.getString("largeIconName");
        if (largeIconName == null) {
            byte[] data = l.getData("largeIcon");
            if (data != null) {
                BitmapFactory.Options options = new BitmapFactory.Options();
                // inScaled false keeps the saved pixels at their stored size instead of scaling
                // them for screen density.
                options.inScaled = false;
                largeIcon = BitmapFactory.decodeByteArray(data, 0, data.length, options);
            }
        }
        title = l.getString("title");
        body = l.getString("body");
        extras = l.getSavedDictionary("extras");
        channel = l.getString("channel");
    }

    public int getIdentifier() {
        return identifier;
    }

    public Date getFireDate() {
        return fireDate;
    }

    public void setFireDate(Date fireDate) {
        this.fireDate = fireDate;
    }

    public void setSmallIcon(int icon) {
        smallIconName = null;
        this.smallIcon = icon;
    }

    /**
     * Resetting smallIcon to -1 makes getSmallIcon look the new name up again.
     */
    public void setSmallIcon(String icon) {
        smallIconName = icon;
        smallIcon = -1;
    }

    public int getSmallIcon() {
        return getSmallIcon(mainContext);
    }

    private int getSmallIcon(Context context) {
        // The name is looked up in the drawable resources once and the result is cached in
        // smallIcon.
        if (smallIconName != null && smallIcon == -1) {
            Resources res = context.getResources();
            smallIcon = res.getIdentifier(smallIconName, "drawable", context.getPackageName());
        }
        return smallIcon;
    }

    public String getSmallIconName() {
        return smallIconName;
    }

    public void setLargeIcon(Bitmap icon) {
        largeIcon = icon;
        largeIconName = null;
    }

    public void setLargeIconName(String name) {
        // The cached bitmap is dropped only when the name really changes, so setting the same name
        // keeps the decoded image.
        if (!ObjectUtil.isEqual(largeIconName, name)) {
            largeIcon = null;
            largeIconName = name;
        }
    }

    public Bitmap getLargeIcon() {
        return getLargeIcon(mainContext);
    }

    private Bitmap getLargeIcon(Context context) {
        if (largeIcon == null && largeIconName != null) {
            Resources res = context.getResources();
            largeIcon = BitmapFactory.decodeResource(res, res.getIdentifier(largeIconName, "drawable", context.getPackageName()));
        }
        return largeIcon;
    }

    public String getLargeIconName() {
        return largeIconName;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getTitle() {
        return title;
    }

    public void setBody(String body) {
        this.body = body;
    }

    public String getBody() {
        return body;
    }

    public void setChannel(String channel) {
        this.channel = channel;
    }

    public String getChannel() {
        return channel;
    }

    /**
     * A null value removes the key, and an emptied Dictionary goes back to null, so saveState
     * omits it and schedule logs -1 as the extras count.
     */
    public void setStringExtra(String key, String value) {
        if (extras == null && value != null) {
            extras = new Dictionary();
        }
        if (value != null) {
            extras.put(key, value);
        } else if (extras != null) {
            extras.remove(key);
            if (extras.size() == 0) {
                extras = null;
            }
        }
    }

    public String getStringExtra(String key) {
        if (extras != null) {
            return extras.getString(key);
        } else {
            return null;
        }
    }

    private static AlarmManager getAlarmManager() {
        return (AlarmManager)mainContext.getSystemService(Context.ALARM_SERVICE);
    }

    /**
     * A null fire date shows the notification immediately instead of setting an alarm.
     */
    public void schedule() {
        Log.d("Scheduling local notification with identifier: " + identifier + ", extras count: " + (extras != null ? extras.size() : -1));
        if (fireDate == null) {
            presentNow();
            return;
        }
        AlarmManager ourAlarmManager = getAlarmManager();
        if (ourAlarmManager == null) {
            Log.d("No AlarmManager!");
            return;
        }

        PendingIntent sender = getAlarmPendingIntent(identifier, extras);
        long time = fireDate.getTime();

        // first, calculate how long the timer has to wait
        time -= System.currentTimeMillis();

        // then get real time and add wait time
        time += SystemClock.elapsedRealtime();
        // The alarm is set only when addPendingNotification accepts the copy. For example, if
        // identifier 5 already fires at 10:00, scheduling identifier 5 for 10:30 sets no alarm,
        // while 9:30 replaces the entry and re-arms the same PendingIntent.
        if (addPendingNotification(new LocalNotification(this))) {
            // ELAPSED_REALTIME measures from boot. For example, a fire date 60000 ms ahead with
            // elapsedRealtime at 5000 gives 65000, so later wall-clock changes do not move the
            // alarm.
            ourAlarmManager.set(AlarmManager.ELAPSED_REALTIME, time, sender);
        }
    }

    private static PendingIntent getAlarmPendingIntent(int notificationIdentifier, Dictionary extras) {
        String packageName = mainContext.getPackageName();
        Intent i = new Intent(mainContext, LocalAlarmReceiver.class);
        // Intent matching ignores extras but compares data, so this per-identifier URI keeps
        // alarms for different identifiers apart even though the request code is always 0.
        Uri data = Uri.parse("csapps_" + packageName + "://" + notificationIdentifier);
        i.setData(data);
        i.putExtra(LocalAlarmReceiver.EXTRA_IDENTIFIER_KEY, notificationIdentifier);
        // FLAG_UPDATE_CURRENT replaces the extras of an existing matching PendingIntent, so
        // rescheduling carries the new extras.
        putExtras(extras, i);
        int pendingIntentFlags = Build.VERSION.SDK_INT >= Build.VERSION_CODES.S
                                    ? PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE
                                    : PendingIntent.FLAG_UPDATE_CURRENT;
        return PendingIntent.getBroadcast(mainContext, 0, i, pendingIntentFlags);
    }

    private static void putExtras(Dictionary extras, Intent i) {
        if (extras != null) {
            for (String key : extras.keySet()) {
                // Every extra is read back as a string, since setStringExtra is the only way
                // values are added.
                i.putExtra(key, extras.getString(key));
            }
        }
    }

    public void presentNow() {
        presentNow(mainContext);
    }

    protected void presentNow(Context context) {
        Log.tagD(TAG, "Presenting local notification now: " + title + ";" + body);

        // The channel string is passed here as the builder's channel id; on API 26 and later with
        // a non-null channel it is replaced below by the id of a created channel.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, channel)
                                                    .setPriority(NotificationCompat.PRIORITY_DEFAULT)
                                                    .setAutoCancel(true);
        if (title != null) {
            builder.setContentTitle(title);
        }
        if (body != null) {
            builder.setContentText(body).setStyle(new NotificationCompat.BigTextStyle().bigText(body));
        }

        if (getSmallIcon(context) != -1) {
            builder.setSmallIcon(getSmallIcon(context));
        }
        if (getLargeIcon(context) != null) {
            builder.setLargeIcon(getLargeIcon(context));
        }

        String packageName = context.getPackageName();
        PackageManager pm = context.getPackageManager();
        Intent intent = pm.getLaunchIntentForPackage(packageName);
        // The app's launch intent carries the notification extras, so the opened activity can read
        // them.
        putExtras(extras, intent);
        int pendingIntentFlags = Build.VERSION.SDK_INT >= Build.VERSION_CODES.S
            ? PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE
            : PendingIntent.FLAG_UPDATE_CURRENT;
        PendingIntent launchApp = PendingIntent.getActivity(context, 0, intent, pendingIntentFlags);
        builder.setContentIntent(launchApp);

        if (channel != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // The channel is created with its display name equal to channel and its id equal to
            // the decimal hash of that name. The same name therefore maps to the same id every
            // time it is shown.
            String cId = String.valueOf(channel.hashCode());
            NotificationChannel chan = new NotificationChannel(cId, channel, NotificationManager.IMPORTANCE_DEFAULT);
            NotificationManagerCompat notificationManager = NotificationManagerCompat.from(context);
            notificationManager.createNotificationChannel(chan);
            builder.setChannelId(cId);
        }
        NotificationManagerCompat.from(context).notify(identifier, builder.build());

        // This moves any pending entry with this identifier into the presented list. For an
        // immediate notification from schedule, no entry may match and nothing changes.
        removePendingNotification(identifier, true);
    }

    public void cancel() {
        cancel(getIdentifier());
    }

    /**
     * The PendingIntent rebuilt here matches the scheduled one because extras play no part in
     * matching. This cancels only the alarm and the pending record; a notification already shown
     * stays as it is.
     */
    public static void cancel(int notificationIdentifier) {
        getAlarmManager().cancel(getAlarmPendingIntent(notificationIdentifier, null));
        removePendingNotification(notificationIdentifier, false);
    }

    /**
     * Only pending entries and their alarms are dropped; the presented list is left as it is.
     */
    public static synchronized void cancelAll() {
        if (pendingNotifications != null && !pendingNotifications.isEmpty()) {
            AlarmManager alarmManager = getAlarmManager();
            for (LocalNotification notif : pendingNotifications) {
                alarmManager.cancel(getAlarmPendingIntent(notif.identifier, null));
            }
            pendingNotifications.clear();
            markPendingNotificationsDirty();
        }
    }

    public static synchronized List<LocalNotification> processPresentedNotifications() {
        if (!pendingNotificationsDirty) {
            // If what we have is not dirty, it's worth checking storage to see if
            // it or more stuff has been presented in the meantime.
            loadPendingNotifications(false);
        }
        // A copy is returned before clearing, so the caller's list is not emptied.
        List<LocalNotification> presented = new ArrayList<>(presentedNotifications);
        clearPresentedNotifications();
        return presented;
    }

    private static synchronized void clearPresentedNotifications() {
        if (presentedNotifications.size() > 0) {
            presentedNotifications.clear();
            markPendingNotificationsDirty();
        }
    }

    /**
     * Scans the list in order; identifiers are unique within it because addPendingNotification
     * replaces rather than adds.
     */
    static synchronized LocalNotification getPendingNotification(int notificationIdentifier) {
        if (pendingNotifications == null) {
            return null;
        }
        for (int i = 0, count = pendingNotifications.size(); i < count; ++i) {
            LocalNotification notif = pendingNotifications.get(i);
            if (notif.identifier == notificationIdentifier) {
                return notif;
            }
        }
        return null;
    }

    private static synchronized boolean addPendingNotification(LocalNotification n) {
        // Identifiers act like tags: there is only one pending notification per identifier.
        // An already pending one is replaced only by a notification that fires earlier.
        int count = pendingNotifications.size();
        int i = 0;
        for (; i < count; ++i) {
            if (pendingNotifications.get(i).identifier == n.identifier) {
                // fireDate is non-null here because schedule returns before this call when it is
                // null.
                if (!n.fireDate.before(pendingNotifications.get(i).fireDate)) {
                    // notification already scheduled to fire no later
                    return false;
                }
                pendingNotifications.set(i, n);
                break; // don't add a duplicate
            }
        }
        // i reaches count only when no entry had this identifier.
        if (i == count) {
            pendingNotifications.add(n);
        }
        markPendingNotificationsDirty();
        return true;
    }

    private static synchronized void removePendingNotification(int identifier, boolean presented) {
        // remove pending notification
        for (int i = 0, count = pendingNotifications.size(); i < count; ++i) {
            if (pendingNotifications.get(i).identifier == identifier) {
                if (presented) {
                    presentedNotifications.add(pendingNotifications.get(i));
                    Log.tagD(TAG, "Moved notification " + identifier + " to presented notifications. " +
                            "Size is now " + presentedNotifications.size());
                } else {
                    Log.tagD(TAG, "Removed pending notification " + identifier + " without presenting it.");
                }
                pendingNotifications.remove(i);
                markPendingNotificationsDirty();
                return;
            }
        }
    }

    private static synchronized void markPendingNotificationsDirty() {
        // Inside a ConcreteApplication, saving waits for the pause hook. Otherwise, including when
        // mainContext is unset as in a receiver-only process, every change is written at once.
        if (mainContext instanceof ConcreteApplication) {
            pendingNotificationsDirty = true;
        } else {
            savePendingNotifications();
        }
    }

    private static synchronized void savePendingNotifications() {
        // The flag is cleared before writing, so a timed-out or failed save is not retried until
        // the next change.
        pendingNotificationsDirty = false;
        toSave = new Dictionary();
        toSave.putInt("version", 0);
        toSave.putList("pendingNotifications", pendingNotifications);
        toSave.putList("presentedNotifications", presentedNotifications);
        Log.tagD(TAG, "Saving notifications. Pending: " +
                (pendingNotifications == null ? "null" : pendingNotifications.size()) +
                "; presented: " + (presentedNotifications == null ? "null" : presentedNotifications.size()));
        Store.StoreOutputStream out = Store.openDataForWriting(STORE_NAME, Store.StoreLocationType.APPLICATION, STORE_FILE_TIMEOUT_MILLIS);
        if (out == null || out.timedOut) {
            Log.tagW(TAG, "Timed out waiting to set up output stream for saving local notifications");
            return;
        }
        try {
            // Encoding writes the single "r" entry that SaveHelper.saveState takes from toSave.
            PLStateSaver.encodeRootObjectToStream(new SaveHelper(), out);
        } catch (Exception e) {
            Log.tagE(TAG, "Error saving pending notifications", e);
            // Aborting before close signals the store not to keep the partial output.
            out.abort();
        }
        try {
            out.close();
        } catch (IOException e) {
            // ignore
        }
    }

    /**
     * The overwrite flag only chooses the timeout: the short 4000 ms one at class load and the
     * 15000 ms one otherwise. A successful read replaces both in-memory lists, while a failed read
     * keeps them.
     */
    private static synchronized void loadPendingNotifications(boolean overwrite) {
        InputStream in = Store.openDataForReading(STORE_NAME, Store.StoreLocationType.APPLICATION, overwrite ? STORE_FILE_SHORT_TIMEOUT_MILLIS : STORE_FILE_TIMEOUT_MILLIS);
        if (in != null) {
            try {
                SaveHelper helper = (SaveHelper)PLStateLoader.decodeObjectFromStream(in);
                if (helper.loadedDictionary != null) {
                    pendingNotifications = helper.loadedDictionary.getList("pendingNotifications");
                    presentedNotifications = helper.loadedDictionary.getList("presentedNotifications");
                    Log.tagD(TAG, "Loaded notifications. Pending: " +
                            (pendingNotifications == null ? "null" : pendingNotifications.size()) +
                            "; presented: " + (presentedNotifications == null ? "null" : presentedNotifications.size()));
                }
            } catch (Exception e) {
                Log.tagE(TAG, "Error loading pending notifications", e);
            } finally {
                try {
                    in.close();
                } catch (IOException e) {
                    // ignore
                }
            }
        }
        // Guarantees non-null lists for the add, remove and iterate code, which does not check
        // again.
        if (pendingNotifications == null) {
            pendingNotifications = new ArrayList<>();
        }
        if (presentedNotifications == null) {
            presentedNotifications = new ArrayList<>();
        }
    }

    /**
     * Wraps the lists in one Dictionary under key "r" so they are stored and read as a single root
     * object.
     */
    private static class SaveHelper implements PLSavable {
        Dictionary loadedDictionary;

        SaveHelper() {
        }

        /**
         * Leaves the dictionary empty; the saved "r" entry is read in initWithStateLoader.
         */
        public SaveHelper(PLStateLoader l) {
        }

        @Override
        public void saveState(PLStateSaver s) throws StateSaverException {
            // FIXME: change this if we ever need to store anything outside of the encoded Dictionary
            s.putEncodedDictionary("r", toSave);
        }

        @Override
        public void initWithStateLoader(PLStateLoader l) throws StateSaverException {
            // FIXME: change this if we ever need to store anything outside of the encoded Dictionary
            loadedDictionary = l.getRequiredDictionary("r");
        }
    }

}
