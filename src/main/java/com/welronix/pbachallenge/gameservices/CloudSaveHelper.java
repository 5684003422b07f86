/*
 * Keeps a game's saved dictionary in step with one cloud save slot, keeping four local files per
 * store name: the confirmed cloud state, changes submitted but not yet confirmed, changes not yet
 * submitted, and device-local private state. load() reads and validates these files into the
 * inherited baseState, unsubmittedChanges and localPrivateState plus submittedChanges. save()
 * moves queued changes into a versioned submitted set, applies them to baseState and starts a
 * cloud round trip with loadState. The onStateLoaded and onStateConflict callbacks either adopt
 * the cloud bytes as the new baseState or confirm the submission, then call save again. Shared
 * state is guarded by synchronizing on this, and cloudOperationInProgress is paired with
 * lockConnection and unlockConnection.
 */
package com.welronix.pbachallenge.gameservices;

import com.welronix.pbachallenge.util.IssueManager;
import com.welronix.system.ConcreteApplication;
import com.welronix.system.saving.StateSaverException;
import com.welronix.system.saving.Store;
import com.welronix.system.saving.propertylist.PLSavable;
import com.welronix.system.saving.propertylist.PLStateLoader;
import com.welronix.system.saving.propertylist.PLStateSaver;
import com.welronix.ui.Director;
import com.welronix.util.Dictionary;
import com.welronix.util.Log;
import com.welronix.util.Notification;
import com.welronix.util.NotificationCenter;
import com.welronix.util.PropertyList;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Map;

/**
 * The instance is the root of its own change tracker and the listener for cloud state loads, so
 * every cloud callback comes back to this object.
 */
@Deprecated
public class CloudSaveHelper extends ChangeTracker implements AppStateClientWrapper.OnStateLoadedListener {
    private static final int VERSION_LENGTH = 4;
    private static final int DIGEST_LENGTH = 20;

    /**
     * The trailer is 4 version bytes plus a 20-byte SHA-1 digest, 24 bytes in all. addValidation
     * appends it, and readers strip it by decoding only data.length - METADATA_LENGTH bytes.
     */
    private static final int METADATA_LENGTH = (VERSION_LENGTH + DIGEST_LENGTH);
    private static final String TAG = "!SVDB:CloudSaveHelper";

    /**
     * Posted from validateData when a stored trailer carries a version above compatibilityVersion;
     * at that point cloud saving is switched off.
     */
    public static final String INCOMPATIBLE_VERSION_NOTIFICATION = "PBCloudSaveHelperIncompatibleVersion";

    // Notifications posted for cloud save (sent through NotificationCenter). The notification's object is the CloudSaveHelper whose save was updated
    public static final String CLOUD_SAVE_SUCCESS_NOTIFICATION = "PBACloudSaveHelperSuccess";
    public static final String CLOUD_SAVE_FAILURE_NOTIFICATION = "PBACloudSaveHelperFail";
    public static final String CLOUD_DATA_RECEIVED_NOTIFICATION = "PBACloudSaveReceived"; // received from the cloud successfully
    public static final String CLOUD_DATA_WILL_LOAD_NOTIFICATION = "PBACloudSaveHelperDataWillLoad"; // sent when we're about to get data from the cloud
    public static final String CLOUD_DATA_DID_LOAD_NOTIFICATION = "PBACloudSaveHelperDataDidLoad"; // sent once the data from the cloud is set to the dictionary

    /**
     * Prefix of the four local file names; the suffixes are appended with no separator.
     */
    private String storeName;
    /**
     * Passed as the state key to every loadState call and returned by getStateKey.
     */
    private int cloudSlot;

    /**
     * Only validateData sets this, and nothing in the class clears it, so once it is set save
     * never starts a cloud operation.
     */
    private boolean cloudSavingDisabled;
    /**
     * Set by markLocalDataAsModified; save writes the local private file only while this is true.
     */
    private boolean localDataNeedsSave;

    private int compatibilityVersion;

    /**
     * True from the moment save or loadCloudData locks the connection until onStateLoaded or
     * cloudSaveFailed unlocks it; it blocks overlapping cloud operations.
     */
    private boolean cloudOperationInProgress;


    /**
     * Changes that have been submitted to the cloud and are waiting to be confirmed by a load of the cloud state.
     */
    private VersionedChangeSet submittedChanges;

    /**
     * Cleared when an operation starts and set again in onStateLoaded; cloudSaveFailed sets it to
     * its argument, so a non-retryable failure keeps save from contacting the cloud.
     */
    private boolean safeToSave = true;
    /**
     * Set by the first loadCloudData call; after that, availabilityChanged reloads cloud data each
     * time the service becomes available.
     */
    private boolean automaticallyLoadCloudDataOnSignIn;
    /**
     * True when the next load result should replace baseState (loadCloudData or a conflict), false
     * when the load only confirms a save.
     */
    private boolean dataNeedsReload;

    /**
     * load must run before save, loadCloudData, isAllDataSavedToCloud or removeAllValues, because
     * only load creates submittedChanges.
     */
    public CloudSaveHelper(String storeName, int cloudSlot, int compatibilityVersion) {
        super(new Dictionary(), new ChangeSet(), new Dictionary(), null);
        this.compatibilityVersion = compatibilityVersion;
        root = this;

        this.storeName = storeName;
        this.cloudSlot = cloudSlot;
        // availabilityChanged is registered by its method name, so renaming that private method
        // silently stops availability handling.
        NotificationCenter.getDefaultCenter()
                .addObserver(this, "availabilityChanged", "PBACloudSaveAvailabilityChanged", null);
    }

    /**
     * True when no queued change is relevant to baseState and the version recorded in baseState
     * has reached the submitted version.
     */
    public synchronized boolean isAllDataSavedToCloud() {
        return !unsubmittedChanges.hasRelevantChanges(baseState) && submittedChanges.isApplied(baseState);
    }

    /**
     * Holds the validated bytes of each local file as load read them, trailers included, so
     * callers can inspect them or copy them to a backup store. Each array is null when its file
     * was missing or failed validation.
     */
    public class LoadedData {
        private byte[] baseData;
        private byte[] submittedData;
        private byte[] unsubmittedData;
        private byte[] localPrivateData;
        private boolean loadedFromBackup;
        private boolean loadedOldData;

        /**
         * @return {@code true} if we loaded this data from a backup store.
         */
        public boolean loadedFromBackup() {
            return loadedFromBackup;
        }

        /**
         * Save the loaded data to a backup store, unless it was itself loaded from a backup.
         *
         * @param name name to save the backup under.
         */
        public void saveBackup(String name) {
            // A file that was absent or invalid is passed to Store.writeData as null under the
            // backup name.
            if (!loadedFromBackup) {
                Store.writeData(baseData, name + COMMITTED_CHANGES_SUFFIX);
                Store.writeData(submittedData, name + SUBMITTED_CHANGES_SUFFIX);
                Store.writeData(unsubmittedData, name + UNSUBMITTED_CHANGES_SUFFIX);
                Store.writeData(localPrivateData, name + LOCAL_PRIVATE_SUFFIX);
            }
        }

        public byte[] getBaseData() {
            return baseData;
        }

        public byte[] getSubmittedData() {
            return submittedData;
        }

        public byte[] getUnsubmittedData() {
            return unsubmittedData;
        }

        /**
         * The local private file does not count here.
         */
        public boolean loadedSomeData() {
            return baseData != null || submittedData != null || unsubmittedData != null;
        }

        /**
         * @return {@code true} if we loaded data from an "old" property list store and applied it as changes.
         */
        public boolean loadedOldData() {
            return loadedOldData;
        }
    }

    /**
     * With storeName "save" it reads "savecommitted", "savepending", "savechanges" and
     * "savelocal". When disallowBackups is true, altSaveName is read instead. Without
     * wantCloudData, any unconfirmed submitted changes are applied to baseState at once. The state
     * from before that step is kept so a later loadCloudData can restore it.
     */
    public LoadedData load(String altSaveName, boolean disallowBackups, boolean wantCloudData) {
        // The delegate returns an empty savable for any class the loader cannot instantiate, so
        // unknown classes in stored data do not abort decoding.
        PLStateLoader.DelegateAdapter loadDelegate = new PLStateLoader.DelegateAdapter() {

            @Override
            public PLSavable cannotInstantiateObject(PLStateLoader loader, String className) throws StateSaverException {
                return new PLSavable() {

                    @Override
                    public void initWithStateLoader(PLStateLoader loader) throws StateSaverException {
                    }

                    @Override
                    public void saveState(PLStateSaver saver) throws StateSaverException {
                    }

                    @Override
                    public String toString() {
                        return "Uninstantiated " + className;
                    }
                };
            }
        };

        LoadedData result = new LoadedData();

        boolean needsToLoadOld = false;

        // Reading the alternate name as primary marks the result as a backup, so saveBackup will
        // not write it back out.
        result.loadedFromBackup = disallowBackups;
        String saveName = disallowBackups ? altSaveName : storeName;
        // needsToLoadOld is set when the committed file is unusable and is reset if either
        // change-set file decodes.
        byte[] data = validateData(Store.readData(saveName + COMMITTED_CHANGES_SUFFIX));
        if (data != null) {
            baseState = DictionaryWrapper.fromData(data, data.length - METADATA_LENGTH, loadDelegate, false);
        } else {
            needsToLoadOld = true;
        }
        if (baseState == null) {
            Log.tagW(TAG, "No base state for %s", storeName);
            // Only when the primary base state is unusable and backups are allowed is the
            // alternate committed file tried.
            if (altSaveName != null && !disallowBackups) {
                data = validateData(Store.readData(altSaveName + COMMITTED_CHANGES_SUFFIX));
                if (data != null) {
                    result.loadedFromBackup = true;
                    baseState = DictionaryWrapper.fromData(data, data.length - METADATA_LENGTH, loadDelegate, false);
                    // Switching saveName makes the pending, changes and local files come from the
                    // same store as the base state.
                    saveName = altSaveName;
                }
            }
            if (baseState == null) {
                if (altSaveName != null) {
                    Log.tagW(TAG, "No base state or backup state for %s", storeName);
                }
                // With neither file usable, the store starts from an empty dictionary and the
                // legacy layout below is tried.
                baseState = new Dictionary();
                needsToLoadOld = true;
            }
        }
        result.baseData = data;

        data = validateData(Store.readData(saveName + SUBMITTED_CHANGES_SUFFIX));
        result.submittedData = data;
        if (data != null) {
            try {
                // A successful decode shows the store already uses the split-file layout, so the
                // legacy file is not merged.
                submittedChanges = (VersionedChangeSet) PLStateLoader.decodeObjectWithData(data, 0,
                        data.length - METADATA_LENGTH, loadDelegate);
                needsToLoadOld = false;
            } catch (StateSaverException e) {
                Log.tagE(TAG, "Error loading submitted changes for %s (%s)", e, storeName, saveName);
            } catch (ClassCastException e) {
                Log.tagE(TAG, "Invalid object in submitted changes for %s (%s)", e, storeName, saveName);
            }
        }
        // Missing or unreadable submitted changes fall back to an empty set whose version is 0.
        if (submittedChanges == null) {
            submittedChanges = new VersionedChangeSet();
        }

        data = validateData(Store.readData(saveName + UNSUBMITTED_CHANGES_SUFFIX));
        if (data != null) {
            try {
                unsubmittedChanges = (ChangeSet) PLStateLoader.decodeObjectWithData(data, 0,
                        data.length - METADATA_LENGTH, loadDelegate);
                needsToLoadOld = false;
            } catch (StateSaverException e) {
                Log.e("Error loading unsubmitted changes for %s (%s)", e, storeName, saveName);
            }
        }
        result.unsubmittedData = data;
        if (unsubmittedChanges == null) {
            unsubmittedChanges = new ChangeSet();
        }

        data = validateData(Store.readData(saveName + LOCAL_PRIVATE_SUFFIX));
        result.localPrivateData = data;
        if (data != null) {
            // The private state is never sent to the cloud; only save writes it back, under the
            // local suffix.
            localPrivateState = DictionaryWrapper.fromData(data, data.length - METADATA_LENGTH, loadDelegate, false);
        }
        if (localPrivateState == null) {
            localPrivateState = new Dictionary();
        }

        // The legacy layout is one property list stored under the bare store name with no trailer.
        // It is merged in through applyChangesFromDictionary. An empty or missing file under
        // storeName falls back to altSaveName.
        if (needsToLoadOld) {
            data = Store.readData(storeName);
            if ((data == null || data.length == 0) && altSaveName != null) {
                data = Store.readData(altSaveName);
            }

            if (data != null) {
                try {
                    PropertyList plist = new PropertyList(data);
                    Dictionary dict = (Dictionary) plist.getRootObject();
                    result.loadedOldData = true;
                    applyChangesFromDictionary(dict);
                } catch (Exception e) {
                    Log.tagE(TAG, "Error loading old data", e);
                }
            }
        }

        if (wantCloudData) {
            loadCloudData();
        } else if (!submittedChanges.isApplied(baseState)) {
            // A deep copy is needed because applyTo writes into the nested versions dictionary in
            // place, and a shallow copy would share that dictionary.
            oldBaseStateForSaveOnLoad = deepCopy(baseState);
            submittedChanges.applyTo(baseState);
        }

        return result;
    }

    /**
     * A change set tagged with a version number. Applying it records that number under this
     * install's persistent ID in the root's "versions" dictionary, and isApplied compares the
     * recorded number to tell whether a cloud state already contains these changes.
     */
    private static class VersionedChangeSet extends ChangeSet {
        int version;
        boolean hasChanges;

        public void applyTo(Dictionary root) {
            super.applyTo(root);
            Dictionary versions = root.getDictionary("versions", false);
            if (versions == null) {
                versions = new Dictionary();
                root.put("versions", versions);
            }
            // Example: after two incrementVersion calls from 0, version is 2, so 2 is stored for
            // this ID and isApplied on that dictionary then returns true.
            versions.putInt(ConcreteApplication.getConcreteApplication().getPersistentID(), version);
        }

        /**
         * With no pending changes it adopts the recorded number and reports applied. For example,
         * if 5 is recorded, version becomes 5 and the next incrementVersion gives 6, so new
         * submissions keep climbing past the cloud's count.
         */
        public boolean isApplied(Dictionary root) {
            Dictionary versions = root.getDictionary("versions", true);
            int newLocalVersion = versions.getInt(ConcreteApplication.getConcreteApplication().getPersistentID());
            if (hasChanges) {
                return newLocalVersion >= version;
            } else {
                version = newLocalVersion;
                return true;
            }
        }

        public VersionedChangeSet() {
        }

        /**
         * Reads nothing itself; the fields are filled afterwards by initWithStateLoader.
         */
        public VersionedChangeSet(PLStateLoader loader) {
        }

        /**
         * The "version" and "hasChanges" keys must match those read in initWithStateLoader, or
         * stored pending files load with version 0.
         */
        public void saveState(PLStateSaver saver) throws StateSaverException {
            saver.putInt("version", version);
            saver.putBoolean("hasChanges", hasChanges);
            super.saveState(saver);
        }

        public void initWithStateLoader(PLStateLoader loader) throws StateSaverException {
            super.initWithStateLoader(loader);
            version = loader.getInt("version");
            hasChanges = loader.getBoolean("hasChanges");
        }

        public void incrementVersion() {
            version++;
            hasChanges = true;
        }

        /**
         * The version is kept so later increments continue from it.
         */
        public void clear() {
            hasChanges = false;
            super.clear();
        }

        public void removeAllValues() {
            hasChanges = false;
            super.removeAllValues();
        }

        public boolean getHasChanges() {
            return hasChanges;
        }
    }

    /**
     * Ends any running operation by unlocking the connection and posting failure. When
     * safeForFutureOps is true, submitted changes are merged back into the unsubmitted set and
     * persisted, so the next save resubmits them under a new version. When it is false, the
     * submitted changes stay pending and save stays blocked until onStateLoaded succeeds.
     */
    private void cloudSaveFailed(boolean safeForFutureOps) {
        synchronized (this) {
            if (cloudOperationInProgress) {
                cloudOperationInProgress = false;
                Log.tagW(TAG, "Cloud operation aborted (%s)", storeName);
                ServicesManager.getInstance().unlockConnection(this);
                NotificationCenter.getDefaultCenter().postNotification(CLOUD_SAVE_FAILURE_NOTIFICATION, this);
            }

            safeToSave = safeForFutureOps;

            if (safeForFutureOps && submittedChanges != null && submittedChanges.getHasChanges()) {
                unsubmittedChanges.apply(submittedChanges);
                submittedChanges.clear();
                try {
                    byte[] changeData = PLStateSaver.encodedDataWithRootObject(unsubmittedChanges);
                    changeData = addValidation(changeData);
                    // The pending file is written with null, and the merged set goes to the
                    // changes file, so a restart sees the changes only once.
                    Store.writeData(null, storeName + SUBMITTED_CHANGES_SUFFIX);
                    Store.writeData(changeData, storeName + UNSUBMITTED_CHANGES_SUFFIX);
                } catch (StateSaverException e) {
                    Log.tagE(TAG, "Error saving changes for %s", e, storeName);
                }
            }
        }
    }

    /**
     * Writes the local private file if flagged. When cloud saving is possible and something is
     * outstanding, it starts a cloud round trip; the result arrives in onStateLoaded or
     * onStateConflict. Apart from the no-changes return, it ends by persisting the unsubmitted
     * set.
     */
    public synchronized void save() {
        if (localDataNeedsSave) {
            try {
                byte[] localData = addValidation(DictionaryWrapper.toData(localPrivateState));
                Store.writeData(localData, storeName + LOCAL_PRIVATE_SUFFIX);
                localDataNeedsSave = false;
            } catch (StateSaverException e) {
                Log.tagE(TAG, "Error saving changes for %s", e, storeName);
            }
        }

        if (safeToSave && !cloudSavingDisabled && !cloudOperationInProgress && CloudSave.getCloudSaveAvailable()) {
            // With nothing relevant queued and the last submission confirmed, it reports success
            // without any cloud call.
            if (!unsubmittedChanges.hasRelevantChanges(baseState) && submittedChanges.isApplied(baseState)) {
                Log.tagD(TAG, "save(): No interesting changes; not saving. (%s)", storeName);
                NotificationCenter.getDefaultCenter().postNotification(CLOUD_SAVE_SUCCESS_NOTIFICATION, this);
                return;
            } else {

                ServicesManager.getInstance().lockConnection(this);
                cloudOperationInProgress = true;
                safeToSave = false;
                // A load started by save keeps the local baseState, which already includes the
                // submitted changes, rather than replacing it with cloud bytes.
                dataNeedsReload = false;
                // New changes move into the submitted set only once the previous submission is
                // confirmed; otherwise the same unconfirmed set and version are applied again.
                if (submittedChanges.isApplied(baseState)) {
                    submittedChanges.apply(unsubmittedChanges);
                    unsubmittedChanges.clear();
                    submittedChanges.incrementVersion();
                }
                submittedChanges.applyTo(baseState);
                try {
                    Log.tagD(TAG, "save(): instead calling loadState(..., %d)", cloudSlot);
                    AppStateClientWrapper.getInstance().loadState(this, cloudSlot);
                } catch (RuntimeException e) {
                    Log.tagE(TAG, "Error loading from cloud", e);
                    cloudSaveFailed(true);
                }
            }
        } else if (cloudSavingDisabled || !CloudSave.getCloudSaveAvailable()) {
            NotificationCenter.getDefaultCenter().postNotification(CLOUD_SAVE_FAILURE_NOTIFICATION, this);
        }

        // This runs even when the cloud is unavailable, so queued changes survive a restart.
        try {
            byte[] changeData = PLStateSaver.encodedDataWithRootObject(unsubmittedChanges);
            changeData = addValidation(changeData);
            Store.writeData(changeData, storeName + UNSUBMITTED_CHANGES_SUFFIX);
        } catch (StateSaverException e) {
            Log.tagE(TAG, "Error saving changes for %s", e, storeName);
        }
    }

    /**
     * Called through NotificationCenter by name. Losing availability calls cloudSaveFailed(false),
     * which blocks save until a later successful load.
     */
    private void availabilityChanged(Notification notification) {
        if (!CloudSave.getCloudSaveAvailable()) {
            if (cloudOperationInProgress) {
                Log.tagW(TAG, "Availability changed while a cloud operation was in progress.");
            }
            cloudSaveFailed(false);
        } else {
            if (automaticallyLoadCloudDataOnSignIn) {
                loadCloudData();
            }
        }
    }

    /**
     * Each call logs a data-loss issue and turns on automatic reloading at sign-in.
     */
    public synchronized void loadCloudData() {
        IssueManager.LogIssue(IssueManager.IssueType.DATA_LOSS, "load cloud data");
        automaticallyLoadCloudDataOnSignIn = true;
        if (!cloudOperationInProgress && !cloudSavingDisabled && CloudSave.getCloudSaveAvailable()) {
            // Outstanding submissions, or a kept pre-load copy, are routed through save. That call
            // reapplies them to the restored base and starts a load that does not replace
            // baseState. Otherwise a plain reload with dataNeedsReload set is started.
            if (!submittedChanges.isApplied(baseState) || oldBaseStateForSaveOnLoad != null) {
                // restore the state from before pending changes were applied at load, then save outstanding
                // changes; saving loads the cloud state as well
                Dictionary oldBaseState = oldBaseStateForSaveOnLoad;
                if (oldBaseState != null) {
                    baseState = oldBaseState;
                    oldBaseStateForSaveOnLoad = null;
                    // updateChildrenTrackers follows each replacement of baseState here and in
                    // onStateLoaded.
                    updateChildrenTrackers();
                }
                save();
            } else {
                cloudOperationInProgress = true;
                ServicesManager.getInstance().lockConnection(this);
                safeToSave = false;
                dataNeedsReload = true;
                Log.tagD(TAG, "loadState(..., %d)", cloudSlot);
                try {
                    AppStateClientWrapper.getInstance().loadState(this, cloudSlot);
                } catch (RuntimeException e) {
                    Log.tagW(TAG, "Disconnected while trying to load cloud data. (%s)", storeName);
                    IssueManager.LogIssue(IssueManager.IssueType.DATA_LOSS, "disconnected while trying to load cloud " + storeName);
                    cloudOperationInProgress = false;
                    ServicesManager.getInstance().unlockConnection(this);
                    NotificationCenter.getDefaultCenter().postNotification(CLOUD_SAVE_FAILURE_NOTIFICATION, this);
                }
            }
        }
    }

    @Override
    public void onStateLoaded(final int statusCode, final int stateKey, final byte[] stateData) {
        Log.tagD(TAG, "onStateLoaded(%d, %d, %d bytes)", statusCode, stateKey,
                stateData != null ? stateData.length : -1);
        // status 0 and 2002 are both handled as a successful load
        if (statusCode == AppStateClientWrapper.STATUS_OK || statusCode == AppStateClientWrapper.STATUS_STATE_KEY_NOT_FOUND) {
            NotificationCenter.getDefaultCenter().postNotification(CLOUD_DATA_RECEIVED_NOTIFICATION, this);

            Director.runOnMainThread("onStateLoaded", () -> {

                // dataNeedsReload is read when the task runs, not when the callback arrives.
                boolean isNew = dataNeedsReload;
                if (isNew) {
                    Log.tagD(TAG, "Preparing to reload data for state %d loading", stateKey);
                    NotificationCenter.getDefaultCenter().postNotification(CLOUD_DATA_WILL_LOAD_NOTIFICATION,
                            CloudSaveHelper.this);
                }

                synchronized (CloudSaveHelper.this) {
                    safeToSave = true;

                    if (isNew) {
                        // Failed validation or decoding leaves an empty base state rather than
                        // null.
                        byte[] validatedData = validateData(stateData);
                        if (validatedData != null) {
                            baseState = DictionaryWrapper.fromData(validatedData, validatedData.length - METADATA_LENGTH,
                                    null, false);
                        } else {
                            baseState = null;
                        }
                        if (baseState == null) {
                            baseState = new Dictionary();
                        }

                        updateChildrenTrackers();
                    }

                    // The received bytes are stored as-is, trailer included, so load can validate
                    // them on the next start.
                    Store.writeData(stateData, storeName + COMMITTED_CHANGES_SUFFIX);

                    // Once the cloud state's recorded version reaches the submitted version, the
                    // submission is confirmed, cleared and persisted. Otherwise it is reapplied so
                    // the local view still shows those changes.
                    if (submittedChanges.isApplied(baseState)) {
                        submittedChanges.clear();
                        try {
                            byte[] changeData = PLStateSaver.encodedDataWithRootObject(submittedChanges);
                            changeData = addValidation(changeData);
                            Store.writeData(changeData, storeName + SUBMITTED_CHANGES_SUFFIX);
                        } catch (StateSaverException e) {
                            Log.tagE(TAG, "Error saving submitted changes after load", e);
                        }
                    } else {
                        submittedChanges.applyTo(baseState);
                    }
                }

                if (isNew) {
                    Log.tagD(TAG, "Finished reloading data after state %d loaded", stateKey);
                    NotificationCenter.getDefaultCenter().postNotification(CLOUD_DATA_DID_LOAD_NOTIFICATION,
                            CloudSaveHelper.this);
                }

                if (isAllDataSavedToCloud()) {
                    NotificationCenter.getDefaultCenter().postNotification(CLOUD_SAVE_SUCCESS_NOTIFICATION,
                            CloudSaveHelper.this);
                }

                // save then submits anything queued while this operation ran; with nothing
                // relevant, it only posts success.
                save();
            });

            synchronized (this) {
                if (cloudOperationInProgress) {
                    cloudOperationInProgress = false;
                    ServicesManager.getInstance().unlockConnection(this);
                }
            }
        } else {
            // In the retryable case the submitted changes return to the unsubmitted set; otherwise
            // they stay pending and saving is blocked.
            Log.tagW(TAG, "onStateLoaded called with status %d (stateKey = %d)", statusCode, stateKey);
            // only status 2001 leaves it safe to save again
            cloudSaveFailed(statusCode == AppStateClientWrapper.STATUS_WRITE_SIZE_EXCEEDED);
        }
    }

    @Override
    public void onStateConflict(final int stateKey, String resolvedVersion, byte[] localData, byte[] serverData) {
        Log.tagD(TAG, "onStateConflict(%d, %s, %d bytes, %d bytes)", stateKey, resolvedVersion, localData.length,
                serverData.length);
        byte[] stateData = validateData(serverData);
        final byte[] myStateData = stateData;
        Director.runOnMainThread("onStateConflict", () -> {
            NotificationCenter.getDefaultCenter().postNotification(CLOUD_DATA_WILL_LOAD_NOTIFICATION, this);

            synchronized (CloudSaveHelper.this) {
                Dictionary serverState = baseState;
                if (myStateData != null) {
                    dataNeedsReload = true;
                    serverState = DictionaryWrapper.fromData(myStateData, myStateData.length - METADATA_LENGTH, null,
                            false);
                    if (serverState == null) {
                        serverState = new Dictionary();
                    }

                    if (!submittedChanges.isApplied(serverState)) {
                        submittedChanges.applyTo(serverState);
                    }
                }

                try {
                    byte[] resolvedData = DictionaryWrapper.toData(serverState);
                    resolvedData = addValidation(resolvedData);

                    // Status 0 routes the resolved bytes through the success path, which validates
                    // them again, stores them as the committed file and releases the operation.
                    onStateLoaded(0, stateKey, resolvedData);
                } catch (Exception e) {
                    Log.tagE(TAG, "Error resolving conflict for %s", e, storeName);
                    cloudSaveFailed(true);
                }
            }
            NotificationCenter.getDefaultCenter().postNotification(CLOUD_DATA_DID_LOAD_NOTIFICATION, CloudSaveHelper.this);
        });
    }

    @Override
    public void removeAllValues() {
        oldBaseStateForSaveOnLoad = null;
        submittedChanges.removeAllValues();
        super.removeAllValues();
    }

    public int getStateKey() {
        return cloudSlot;
    }

    @Override
    public void markLocalDataAsModified() {
        localDataNeedsSave = true;
    }

    /**
     * Only the four files under storeName are appended; backup names are not included.
     */
    public void createErrorReport(StringBuilder report) {
        CloudSave.appendFileToErrorReport(report, storeName + COMMITTED_CHANGES_SUFFIX);
        CloudSave.appendFileToErrorReport(report, storeName + SUBMITTED_CHANGES_SUFFIX);
        CloudSave.appendFileToErrorReport(report, storeName + UNSUBMITTED_CHANGES_SUFFIX);
        CloudSave.appendFileToErrorReport(report, storeName + LOCAL_PRIVATE_SUFFIX);
    }

    /**
     * The output is the input, then 4 big-endian version bytes, then a 20-byte SHA-1 over EXTRA_1,
     * the data, the version bytes and EXTRA_2. Example: a 100-byte payload with
     * compatibilityVersion 3 gives 124 bytes, where bytes 100 to 103 are 00 00 00 03 and bytes 104
     * to 123 are the digest. Null in gives null out.
     */
    private byte[] addValidation(byte[] data) {
        if (data == null) {
            return null;
        }

        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-1");
            digest.update(EXTRA_1);
            digest.update(data);
            byte[] version = new byte[VERSION_LENGTH];
            version[0] = (byte) (compatibilityVersion >> 24);
            version[1] = (byte) (compatibilityVersion >> 16);
            version[2] = (byte) (compatibilityVersion >> 8);
            version[3] = (byte) compatibilityVersion;
            digest.update(version);
            digest.update(EXTRA_2);
            byte[] finalDigest = digest.digest();

            byte[] newData = new byte[data.length + METADATA_LENGTH];
            System.arraycopy(data, 0, newData, 0, data.length);

            System.arraycopy(version, 0, newData, data.length, VERSION_LENGTH);
            System.arraycopy(finalDigest, 0, newData, data.length + VERSION_LENGTH, DIGEST_LENGTH);

            return newData;
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        return data;
    }

    /**
     * Rejects null or anything under 24 bytes. It recomputes the digest over everything but the
     * last 20 bytes, which is the payload plus the version bytes in addValidation's order. The
     * whole array is returned, trailer included, so callers subtract METADATA_LENGTH. A newer
     * version is still returned but disables cloud saving.
     */
    private byte[] validateData(byte[] data) {
        if (data == null || data.length < METADATA_LENGTH) {
            return null;
        }

        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-1");
            digest.update(EXTRA_1);
            digest.update(data, 0, data.length - DIGEST_LENGTH);
            digest.update(EXTRA_2);
            byte[] finalDigest = digest.digest();

            for (int i = 0; i < DIGEST_LENGTH; i++) {
                if (finalDigest[i] != data[data.length - DIGEST_LENGTH + i]) {
                    Log.tagE(TAG, "Data validation failed!", new Throwable());
                    return null;
                }
            }

            // Rebuilds the big-endian int; masking the lower three bytes undoes Java's signed-byte
            // extension. Example: bytes 00 00 01 FF give 256 + 255 = 511.
            int version = (data[data.length - METADATA_LENGTH] << 24) | ((data[data.length - METADATA_LENGTH + 1] << 16) & 0xFF0000) |
                    ((data[data.length - METADATA_LENGTH + 2] << 8) & 0xFF00) | (data[data.length - METADATA_LENGTH + 3] & 0xFF);

            if (version > compatibilityVersion) {
                Log.tagW(TAG, "Loaded version save by version %d but my version is %d. Disabling saving.", version, compatibilityVersion);
                NotificationCenter.getDefaultCenter().postNotification(INCOMPATIBLE_VERSION_NOTIFICATION, this);
                cloudSavingDisabled = true;
            }
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        return data;
    }

    /**
     * Nested Dictionary values are replaced by recursive copies; values of any other type are not
     * copied here.
     */
    private static Dictionary deepCopy(Dictionary toCopy) {
        Dictionary result = new Dictionary(toCopy);
        for (Map.Entry<String, Object> entry : result.entrySet()) {
            Object value = entry.getValue();
            if (value instanceof Dictionary) {
                entry.setValue(deepCopy((Dictionary) value));
            }
        }
        return result;
    }

    // Salts mixed into the validation digest (placeholder values)
    private static final byte[] EXTRA_1 = new byte[20];
    /**
     * Both arrays enter every digest, so changing either one makes validateData reject every file
     * written before the change.
     */
    private static final byte[] EXTRA_2 = new byte[20];

    /**
     * Suffix of the file holding the last state received from the cloud.
     */
    private static final String COMMITTED_CHANGES_SUFFIX = "committed";

    /**
     * Suffix of the file holding changes not yet submitted; save writes it on most calls.
     */
    private static final String UNSUBMITTED_CHANGES_SUFFIX = "changes";

    /**
     * Suffix of the file holding the submitted set awaiting confirmation.
     */
    private static final String SUBMITTED_CHANGES_SUFFIX = "pending";
    /**
     * Suffix of the file holding device-local private state, written only when it is flagged as
     * modified.
     */
    private static final String LOCAL_PRIVATE_SUFFIX = "local";
    /**
     * Set by load when submitted changes are applied without contacting the cloud; loadCloudData
     * consumes and clears it, and removeAllValues clears it.
     */
    private Dictionary oldBaseStateForSaveOnLoad;
}
