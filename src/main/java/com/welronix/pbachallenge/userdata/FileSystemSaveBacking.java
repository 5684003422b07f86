/*
 * Keeps the save as two named blobs in the application Store, a main save and an optional conflict
 * copy, and settles between them when opened. open checks which blobs exist: with both, it reads
 * them, asks the callbacks to choose, and applies the resolution by clearing, replacing or
 * renaming blobs before reporting success, while a lone conflict blob is renamed into the main
 * name. moveExistingDataToConflictFile sets up that situation ahead of time by renaming the main
 * blob aside, so a later open finds both. getData and putData read and write the main blob
 * directly, and switchUser and resetData clear both blobs.
 */
package com.welronix.pbachallenge.userdata;

import android.graphics.Bitmap;

import com.welronix.pbachallenge.game.PersistentData;
import com.welronix.pbachallenge.game.Statistics;
import com.welronix.pbachallenge.game.data.TournamentData;
import com.welronix.pbachallenge.userdata.legacy.SaveGameUpgrading;
import com.welronix.pbachallenge.util.IssueManager;
import com.welronix.system.saving.Store;
import com.welronix.ui.Director;
import com.welronix.util.Log;

/**
 * An implementation of SaveBacking that stores the save data on the local device file system. If both main data and
 * conflict data are found when the backing is opened, the conflict is resolved through the OpenCallbacks instance.
 */
public class FileSystemSaveBacking implements SaveBacking {
    private static final String TAG = "FileSystemSaveBacking";
    private static final String STORE_NAME = "localSave";
    private static final String CONFLICT_NAME = "localConflict";

    public FileSystemSaveBacking() {
    }

    @Override
    public void open(OpenCallbacks callbacks) {
        // With no callbacks there is nothing to report success or failure to, so open only logs
        // and leaves the blobs untouched.
        if (callbacks == null) {
            Log.tagW(TAG, "Trying to open save backing without any callbacks!");
            return;
        }

        if (Store.dataExists(STORE_NAME) && Store.dataExists(CONFLICT_NAME)) {
            Log.tagD(TAG, "Local conflict detected");
            byte[] mainData = Store.readData(STORE_NAME);
            byte[] conflictData = Store.readData(CONFLICT_NAME);

            ConflictResolution resolution = callbacks.handleConflict(new Record(mainData), new Record(conflictData),
                    "FileSystemConflict");
            Log.tagD(TAG, "Resolving local conflict with resolution type: " + resolution.type);
            // CANCEL returns without calling openSucceeded or openFailed, leaving both blobs as
            // they were; any resolution type not matched below falls through to openSucceeded with
            // the blobs unchanged.
            if (resolution.type == ConflictResolutionType.CANCEL) {
                return;
            } else if (resolution.type == ConflictResolutionType.LOCAL) {
                Store.writeData(null, CONFLICT_NAME);
            } else if (resolution.type == ConflictResolutionType.REMOTE) {
                // The main blob is cleared first so the conflict copy can take its name; if the
                // rename fails, moveConflictDataToMainData has already reported openFailed and
                // open just returns.
                Store.writeData(null, STORE_NAME);
                if (!moveConflictDataToMainData(callbacks)) {
                    return;
                }
            } else if (resolution.type == ConflictResolutionType.NEW_DATA) {
                // NEW_DATA stores the bytes supplied by the callbacks as the main save and then
                // drops the conflict copy.
                Store.writeData(resolution.newData.data, STORE_NAME);
                Store.writeData(null, CONFLICT_NAME);
            }

            callbacks.openSucceeded();
        } else if (Store.dataExists(CONFLICT_NAME)) {
            Log.tagD(TAG, "Unexpectedly found conflict data when no local data exists; moving it to be the local data.");
            // Success is reported only when the rename works, since on failure the helper has
            // already called openFailed.
            if (moveConflictDataToMainData(callbacks)) {
                callbacks.openSucceeded();
            }
        } else { // no conflict data exists
            callbacks.openSucceeded();
        }
    }

    private boolean moveConflictDataToMainData(OpenCallbacks callbacks) {
        // Returns true on a successful rename; on failure it reports SERVICE_ERROR through
        // openFailed itself, so callers only need to stop.
        if (!Store.rename(CONFLICT_NAME, Store.StoreLocationType.APPLICATION, STORE_NAME,
                Store.StoreLocationType.APPLICATION)) {
            Log.tagW(TAG, "Unable to rename %s to %s", CONFLICT_NAME, STORE_NAME);
            callbacks.openFailed(SaveBackingErrorCode.SERVICE_ERROR, "Unable to move save file into place.");
            return false;
        }
        return true;
    }

    @Override
    public void switchUser() {
        clearLocalData();
    }

    @Override
    public void close() {
    }

    public void clearLocalData() {
        Store.writeData(null, STORE_NAME);
        Store.writeData(null, CONFLICT_NAME);
    }

    @Override
    public Record getData() {
        byte[] data = Store.readData(STORE_NAME);
        // A missing main blob yields a record over an empty array rather than null, so getData
        // always returns a non-null Record.
        if (data == null) {
            data = new byte[0];
        }
        return new Record(data);
    }

    @Override
    public void putData(Record newRecord) {
        Store.writeData(newRecord.data, STORE_NAME);
    }

    /**
     * Convenience method to check whether local save data or conflict data exists.
     * 
     * @return True if there is existing local data
     */
    public static boolean checkForExistingData() {
        return (Store.dataExists(STORE_NAME) || Store.dataExists(CONFLICT_NAME));
    }

    /**
     * Convenience method to move asside existing data so that we know we need to create a conflict later
     */
    public static void moveExistingDataToConflictFile() {
        if (Store.dataExists(STORE_NAME)) {
            Log.tagD(TAG, "Local data exists. Moving it asside for a later conflict");
            // A failed rename is only logged, so the main blob stays where it was and the next
            // open sees no conflict.
            if (!Store.rename(STORE_NAME, Store.StoreLocationType.APPLICATION, CONFLICT_NAME,
                    Store.StoreLocationType.APPLICATION)) {
                Log.tagW(TAG, "Failed to rename store data to conflict data.");
            }
        } else {
            Log.tagD(TAG, "No local data exists; so there will be no conflict later.");
        }
    }

    @Override
    public void resetData() {
        clearLocalData();
    }

    private void checkForUpgrade(final OpenCallbacks callbacks) {
        debugLog("Succeeding: no local data saved using FileSystem backing");
        callbacks.openSucceeded();
    }

    private void upgradeData(final OpenCallbacks callbacks) {
        debugLog("Starting to upgrade old data");
        IssueManager.LogIssue(IssueManager.IssueType.DATA_LOSS, "starting to upgrade old data");
        // The old-format data holders are touched on the main thread first so they are initialized
        // before SaveGameUpgrading reads from them.
        Director.runOnMainThread("upgradeData", () -> {
            // make sure this stuff is initialized so that it can read data in
            PersistentData.initializePersistentData();
            Statistics.getFirstBuildNumber();
            TournamentData.getResults();
            GameStateManager.getInstance();
            upgradeGameAndSucceed(callbacks);
        });
    }

    private void upgradeGameAndSucceed(final OpenCallbacks callbacks) {
        try {
            SaveGame upgradedSave = SaveGameUpgrading.loadSaveGameFromOldDataStructures();

            byte[] data = SaveManager.getInstance().saveDataToByteArray(upgradedSave);

            debugLog("Upgraded data to new " + data.length + " byte save data");
            Record upgradedRecord = new Record(data, (Bitmap) null, "Newly-upgraded game", 0L);
            putData(upgradedRecord);
            // Besides becoming the main save through putData, the upgraded bytes are also kept
            // under a separate "UpgradedGameData" name.
            Store.writeData(data, "UpgradedGameData");

        } catch (Exception e) {
            // Any exception during conversion is logged and not rethrown, and the code below still
            // reports success when callbacks are present.
            Log.tagE(TAG, "Error upgrading old data", e);
        }

        if (callbacks != null) {
            callbacks.openSucceeded();
        } else {
            Log.tagW(TAG, "Callbacks are null after upgrading data");
        }
    }

    protected void debugLog(String message, Object... formatArgs) {
        Log.d(message, formatArgs);
    }
}
