/*
 * Keeps the game's saved progress in one CloudSaveHelper store, split into named sub-dictionaries
 * ("player", "currency", "energy", "balls", "unlockables", "favorites") that each subsystem
 * receives as a ChangeTracker. initializePersistentData must run before any other method, since it
 * creates the helper that every other method dereferences. It loads local data with a backup
 * fallback, feeds each subsystem, then asks the helper to load cloud data. When the helper later
 * posts that cloud data loaded, each subsystem is reinitialized from the same trackers. Subsystems
 * call markDirty with bit flags, which collect in dirtyFlags and keep isAllDataSavedToCloud false
 * while any bit is set.
 */
package com.welronix.pbachallenge.game;

import android.util.Base64;

import com.welronix.pbachallenge.gameservices.ChangeTracker;
import com.welronix.pbachallenge.gameservices.CloudSave;
import com.welronix.pbachallenge.gameservices.CloudSaveHelper;
import com.welronix.pbachallenge.userdata.BowlingBallUserData;
import com.welronix.pbachallenge.userdata.FavoritesManager;
import com.welronix.pbachallenge.util.IssueManager;
import com.welronix.util.Log;
import com.welronix.util.Notification;
import com.welronix.util.NotificationCenter;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

@Deprecated
public class PersistentData {
    /**
     * Section flags are distinct powers of two, so they can be OR-ed into dirtyFlags and tested
     * with a bitwise AND.
     */
    public static final int PLAYER = 1;

    public static final int CURRENCY = 2;

    public static final int ENERGY = 4;

    public static final int BALLS = 8;

    public static final int UNLOCKABLES = 16;

    public static final int FAVORITES = 32;

    public static final int QUEST_PROGRESS = 64;

    private static CloudSaveHelper dataDict;
    /**
     * Bitmask of the section flags above; -1 sets every bit at once.
     */
    private static int dirtyFlags;

    /**
     * Receipt returned when the data-did-load observer is registered.
     */
    private static Object didLoadObservationReceipt;
    private static Object willLoadObservationReceipt;

    private static final int WRITE_DELAY = 5;
    private static boolean writeScheduled;
    /**
     * True while subsystems are being fed loaded data, so any markDirty calls they make during
     * loading are ignored.
     */
    private static boolean initializing;
    public static boolean saveNow() {
        return false;
    }

    private static final String STORE_NAME = "persist";

    private static final String BACKUP_STORE_NAME = "persist.bak";

    public static final String CLOUD_SAVE_SUCCEEDED_NOTIFICATION = "PBAPersistentDataCloudSaveSuccess";
    public static final String CLOUD_SAVE_FAILED_NOTIFICATION = "PBAPersistentDataCloudSaveFail";

    private static final int CURRENT_SAVE_VERSION = 1;

    public static void initializePersistentData() {
        initializePersistentData(false);
    }

    /**
     * forceReloadFromLocal is passed to the helper's load; only the retry path below sets it.
     */
    private static void initializePersistentData(boolean forceReloadFromLocal) {
        // Observers are registered only when the helper is first created, so repeat calls,
        // including the retry, don't register them twice.
        if (dataDict == null) {
            IssueManager.LogIssue(IssueManager.IssueType.DATA_LOSS, "initialize, no data dict");
            dataDict = new CloudSaveHelper(STORE_NAME, CloudSave.PERSISTENT_DATA_KEY, CURRENT_SAVE_VERSION);
            // These observer methods are named by string, so renaming cloudSaveSuccess or
            // cloudSaveFailure silently breaks these registrations.
            NotificationCenter.getDefaultCenter().addObserver(PersistentData.class, "cloudSaveSuccess", "PBACloudSaveHelperSuccess", dataDict);
            NotificationCenter.getDefaultCenter().addObserver(PersistentData.class, "cloudSaveFailure", "PBACloudSaveHelperFail", dataDict);
            didLoadObservationReceipt = NotificationCenter.getDefaultCenter().addObserver("PBACloudSaveHelperDataDidLoad", dataDict, new NotificationCenter.NotificationRunnable() {
                @Override
                public void run(Notification notification) {
                    Log.tagD("!SVDB", "Reloading persistent data after cloud data load");
                    IssueManager.LogIssue(IssueManager.IssueType.DATA_LOSS, "reload persistent data after cloud data load");
                    reinitializePersistentData();
                }
            });
        }

        // Loads the main store, falling back to persist.bak; the result reports whether the backup
        // was used.
        CloudSaveHelper.LoadedData data = dataDict.load(BACKUP_STORE_NAME, forceReloadFromLocal, false);
        if (data.loadedFromBackup()) {
            IssueManager.LogIssue(IssueManager.IssueType.DATA_LOSS, "original data was missing and the backup was used");
            Log.tagW("!SVDB", "Reporting error because original data was missing and the backup was used.");
            reportError(null, null);
        }

        try {
            // Set before feeding subsystems so their markDirty calls are dropped; the currency
            // section's need for a write is taken from the return value below instead.
            initializing = true;
            HumanPlayer.loadData(getSubDataDict("player"));
            // A true result marks currency dirty directly, because markDirty would ignore the
            // request while initializing is set.
            if (CurrencyManager.initializeWithData(getSubDataDict("currency"))) {
                dirtyFlags |= CURRENCY;
            }
            EnergyManager.initializeWithData(getSubDataDict("energy"));
            BowlingBallUserData.initializeWithData(getSubDataDict("balls"));
            Unlockables.initializeWithData(getSubDataDict("unlockables"));
            FavoritesManager.getInstance().initializeWithData(getSubDataDict("favorites"));
            IssueManager.LogIssue(IssueManager.IssueType.DATA_LOSS, "persistent data loaded");
        } catch(Exception e) {
            Log.tagW("!SVDB", "Error loading persistent data. File appeared to be OK, but initialization failed.");
            IssueManager.LogIssue(IssueManager.IssueType.DATA_LOSS, "error loading persistent data. file appeared to be ok, but initialization failed");
            reportError(data, e);

            // Retry once unless the data already came from the backup
            if (!data.loadedFromBackup()) {
                // The recursive call reloads with forceReloadFromLocal set and does its own
                // clean-up and cloud load, so this call returns at once. With backup data there is
                // no second try, and execution falls through with whatever the subsystems
                // accepted.
                initializePersistentData(true);
                return;
            }
        }
        initializing = false;

        // Old data is cleared from the helper and every section is marked dirty so all of it is
        // written again. Data that is not from the backup is copied to the backup store, so a
        // later failed load can fall back to it.
        if (data.loadedOldData()) {
            dataDict.removeAllValues();
            dirtyFlags = -1; // Mark every section dirty
        } else if (!data.loadedFromBackup()) {
            data.saveBackup(BACKUP_STORE_NAME);
        }

        // Requested last, so the data-did-load observer reinitializes subsystems that were already
        // set up from local data.
        dataDict.loadCloudData();
    }

    /**
     * data is null when only the main file was missing; then a reason key is set instead of the
     * three data dumps.
     */
    private static void reportError(CloudSaveHelper.LoadedData data, Throwable e) {
        if (data != null) {
            FirebaseCrashlytics.getInstance().setCustomKey("CorruptBaseData", dataToString(data.getBaseData()));
            FirebaseCrashlytics.getInstance().setCustomKey("CorruptSubmittedData", dataToString(data.getSubmittedData()));
            FirebaseCrashlytics.getInstance().setCustomKey("CorruptUnsubmittedData", dataToString(data.getUnsubmittedData()));
        } else {
            FirebaseCrashlytics.getInstance().setCustomKey("ErrorReason", "Main Data File Missing or Inaccessible");
        }
        FirebaseCrashlytics.getInstance().recordException(e);
    }

    /**
     * Flag 0 is Base64.DEFAULT. An empty array encodes to an empty string and is reported as "(0
     * bytes)"; null becomes "(null)".
     */
    protected static String dataToString(byte[] data) {
        if (data == null) {
            return "(null)";
        }

        String result = Base64.encodeToString(data, 0);
        if (result.length() == 0) {
            result = "(" + data.length + " bytes)";
        }
        return result;
    }

    /**
     * Synchronized on the class, like markDirty and reset. Failures are logged and swallowed,
     * leaving subsystems in whatever state they reached; unlike initialization there is no retry
     * or backup.
     */
    private static synchronized void reinitializePersistentData() {
        try {
            HumanPlayer.reloadData(getSubDataDict("player"));
            CurrencyManager.reinitializeWithData(getSubDataDict("currency"));
            EnergyManager.reinitializeWithData(getSubDataDict("energy"));
            BowlingBallUserData.reinitializeWithData(getSubDataDict("balls"));
            Unlockables.reinitializeWithData(getSubDataDict("unlockables"));
            FavoritesManager.getInstance().reinitializeWithData(getSubDataDict("favorites"));
            IssueManager.LogIssue(IssueManager.IssueType.DATA_LOSS, "persistent data reinitialized");
        } catch (Exception ex) {
            Log.tagW("!SVDB", "Error reloading persistent data from cloud");
            IssueManager.LogIssue(IssueManager.IssueType.DATA_LOSS, "error reloading persistent data from cloud");
        }
    }

    /**
     * Clearing the helper first means reinitialization feeds every subsystem empty trackers;
     * currency and balls are then reset and currency marked dirty. Requires
     * initializePersistentData to have run, because dataDict is null until then.
     */
    public static synchronized void reset() {
        dataDict.removeAllValues();
        reinitializePersistentData();
        CurrencyManager.reset();
        BowlingBallUserData.reset();
        dirtyFlags |= CURRENCY;
    }

    private static ChangeTracker getSubDataDict(String key) {
        return dataDict.getChangeTracker(key);
    }

    public static void markDirty(int fieldChanged) {
        markDirty(fieldChanged, true);
    }

    /**
     * Ignored entirely while initializing. Example: fieldChanged = CURRENCY | BALLS (10) logs
     * "CURRENCY | BALLS"; a value with none of the known bits, such as 128, logs "128". write only
     * sets writeScheduled, which stays true once set.
     */
    public static synchronized void markDirty(int fieldChanged, boolean write) {
        if (!initializing) {
            String debugString = "";
            if ((fieldChanged & PLAYER) != 0) {
                debugString = "PLAYER";
            }
            if ((fieldChanged & CURRENCY) != 0) {
                debugString += (debugString.length() > 0 ? " | " : "") + "CURRENCY";
            }
            if ((fieldChanged & ENERGY) != 0) {
                debugString += (debugString.length() > 0 ? " | " : "") + "ENERGY";
            }
            if ((fieldChanged & BALLS) != 0) {
                debugString += (debugString.length() > 0 ? " | " : "") + "BALLS";
            }
            if ((fieldChanged & UNLOCKABLES) != 0) {
                debugString += (debugString.length() > 0 ? " | " : "") + "UNLOCKABLES";
            }
            if ((fieldChanged & FAVORITES) != 0) {
                debugString += (debugString.length() > 0 ? " | " : "") + "FAVORITES";
            }
            if ((fieldChanged & QUEST_PROGRESS) != 0) {
                debugString += (debugString.length() > 0 ? " | " : "") + "QUEST_PROGRESS";
            }
            if (debugString.length() == 0) {
                debugString = String.valueOf(fieldChanged);
            }
            Log.tagD("PersistentData", "Setting dirty flags: %s (%s)", debugString, write ? "YES" : "NO");

            dirtyFlags |= fieldChanged;
            if (!writeScheduled && write) {
                writeScheduled = true;
            }

            IssueManager.LogIssue(IssueManager.IssueType.DATA_LOSS, "dirty persistent data: " + debugString);
        }
    }

    /**
     * Local flags are checked first; only when none are dirty does the helper decide.
     */
    public static boolean isAllDataSavedToCloud() {
        if (dirtyFlags != 0)
            return false;
        return dataDict.isAllDataSavedToCloud();
    }

    /**
     * Re-posts the helper's save results under this class's own notification names, with no
     * sender.
     */
    private static void cloudSaveSuccess(Notification notification) {
        NotificationCenter.getDefaultCenter().postNotification(CLOUD_SAVE_SUCCEEDED_NOTIFICATION, null);
    }

    private static void cloudSaveFailure(Notification notification) {
        NotificationCenter.getDefaultCenter().postNotification(CLOUD_SAVE_FAILED_NOTIFICATION, null);
    }

    public static void createErrorReportData(StringBuilder out) {
        dataDict.createErrorReport(out);
    }

    public static void reloadCloudData() {
        dataDict.loadCloudData();
    }
}
