/*
 * Keeps the game's save data in a Google Play Games snapshot named "Main", with a file system
 * backing opened beside it that takes over when cloud saving is off, sign-in fails, the open times
 * out, or open fails. An open goes through open or checkForExistingDataOrOpen into doOpen, which
 * waits for sign-in, starts a timeout runnable, opens the snapshot and, in the completion
 * listener, settles conflicts, maps errors and opens the local backing. The flags opening and
 * closing stop overlapping opens, and an open asked for during a close is queued in
 * snapshotClosedRunnable and run once the commit finishes. putData writes to both stores, and
 * close commits the snapshot with metadata built from the last record written. The cloud save mode
 * is kept as an ordinal in shared preferences, and an excess of conflicts or any open failure sets
 * it to OFF.
 */
package com.welronix.pbachallenge.gameservices.google;

import android.os.SystemClock;
import android.util.Base64;

import com.welronix.pbachallenge.game.CheatCodes;
import com.welronix.pbachallenge.gameservices.ServicesManager;
import com.welronix.pbachallenge.scene.GameScene;
import com.welronix.pbachallenge.userdata.ConflictResolution;
import com.welronix.pbachallenge.userdata.ConflictResolutionType;
import com.welronix.pbachallenge.userdata.FileSystemSaveBacking;
import com.welronix.pbachallenge.userdata.SaveBacking;
import com.welronix.pbachallenge.userdata.SaveBackingErrorCode;
import com.welronix.system.ConcreteApplication;
import com.welronix.system.Preferences;
import com.welronix.ui.Director;
import com.welronix.util.Log;
import com.welronix.util.Notification;
import com.welronix.util.NotificationCenter;
import com.welronix.util.Random;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.games.Games;
import com.google.android.gms.games.SnapshotsClient;
import com.google.android.gms.games.snapshot.Snapshot;
import com.google.android.gms.games.snapshot.SnapshotContents;
import com.google.android.gms.games.snapshot.SnapshotMetadata;
import com.google.android.gms.games.snapshot.SnapshotMetadataChange;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.RuntimeExecutionException;
import com.google.android.gms.tasks.Task;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.io.IOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.concurrent.TimeoutException;

public class SnapshotsSaveBacking implements SaveBacking
{

    /**
     * Stored in preferences by ordinal, so reordering or inserting constants changes what values
     * already saved mean.
     */
    public enum CloudSaveMode
    {

        /*
            If SnapshotsSaveBacking encounters an unresolvable conflict, or cloud saving completely fails,
            cloud saving will automatically switch to off from then on.
         */
        TURN_OFF_AUTOMATICALLY,

        /*
            Cloud saving is on.
         */
        ON,

        /*
            Cloud saving is off, local saving only. Automatically disabling cloud saving sets this mode.
         */
        OFF
    }

    /**
     * Reads the stored ordinal and maps any value outside the constant range to
     * TURN_OFF_AUTOMATICALLY; for example 1 gives ON, 2 gives OFF, and -1 or 7 give
     * TURN_OFF_AUTOMATICALLY.
     */
    public static CloudSaveMode getCloudSaveMode()
    {
        int cloudSaveMode = Preferences.getSharedPreferences().getInt("CloudSaveMode");
        CloudSaveMode[] values = CloudSaveMode.values();
        if( cloudSaveMode < 0 || cloudSaveMode >= values.length) {
            return CloudSaveMode.TURN_OFF_AUTOMATICALLY;
        }
        return values[cloudSaveMode];
    }

    /*
        Also resets the conflict counter.
     */
    public static void setCloudSaveMode(CloudSaveMode newValue) {
        // Registers -1 as the default for the key, a value that getCloudSaveMode reads as
        // TURN_OFF_AUTOMATICALLY.
        Preferences.getSharedPreferences().setDefault("CloudSaveMode", -1);
        conflictsThisSession = 0;
        // Only sets the value; switchToLocalSaving calls savePreferences after this to persist it.
        Preferences.getSharedPreferences().set("CloudSaveMode", newValue.ordinal());
    }

    private static final String TAG = "SnapshotsSaveBacking";

    /**
     * The one snapshot name used for every open, create, commit and delete.
     */
    private static final String SNAPSHOT_NAME = "Main";

    /**
     * Notification name posted once a commitAndClose started by close has completed, whether or
     * not the commit succeeded.
     */
    public static final String BackingClosed = "backingClosed";


    /**
     * The open cloud snapshot, or null when the cloud side isn't open; putData writes into its
     * contents and close commits them.
     */
    private Snapshot snapshot;

    /**
     * Created on demand by openLocal or switchToLocalSaving; close, closeAndDiscard and resetData
     * set it back to null.
     */
    private FileSystemSaveBacking localBacking;
    /**
     * When true, getData reads from localBacking instead of the snapshot.
     */
    private boolean usingLocalBacking;

    /**
     * Set when an open starts and cleared by failure, cancel, close, discard and reset, but not by
     * a successful open, so a second open before close is refused.
     */
    private boolean opening;
    /**
     * True from the call to commitAndClose until its completion listener runs; opens asked for
     * meanwhile are deferred.
     */
    private boolean closing;

    /**
     * Remembered by putData so close can build the snapshot's cover image, description and played
     * time from it.
     */
    private SaveBacking.Record lastWrittenRecord;

    private SnapshotsClient _snapshotsClient;
    /**
     * Builds the snapshots client on first use from the signed-in account and caches it; while no
     * account is available it returns the cached field, which is still null.
     */
    private SnapshotsClient client()
    {
        if (_snapshotsClient != null) {
            return _snapshotsClient;
        }

        debugLog("SnapshotsClient not yet initialized. Retrieving.");

        GoogleSignInAccount account = GoogleGameServicesInterface.getAccount();
        if (account != null) {
            debugLog("GoogleSignInAccount not yet set up.");

            _snapshotsClient = Games.getSnapshotsClient(ConcreteApplication.getConcreteApplication(), account);
        }

        return _snapshotsClient;
    }

    /**
     * A single deferred open, run by close once the commit finishes; a later deferred request
     * replaces an earlier one.
     */
    private Runnable snapshotClosedRunnable;

    /**
     * The runnable waiting for sign-in to finish; signInFinished takes and clears it.
     */
    private Runnable signInRunnable;

    /**
     * The timeout runnable of the latest open; the open listener and the runnable compare against
     * it by identity to tell the current open from a stale one.
     */
    private Runnable saveBackingRunnable;
    /**
     * Set by the open listener so the timeout stops rescheduling itself.
     */
    private boolean shouldCancelTimer;
    /**
     * Set by the timeout when it fires, so a late open result is dropped.
     */
    private boolean openExpired;
    /**
     * Milliseconds, so the open may take 20 seconds before it is treated as failed.
     */
    private static final int snapshotOpenTimerLength = 20000;

    /*
        Counts conflicts that happen within an hour of each other. At five or more, cloud saving is
        turned off automatically.
     */
    private static int conflictsThisSession;
    /**
     * Elapsed realtime of the previous conflict, used to reset the count after an hour without
     * one; both fields are static, so all instances share them.
     */
    private static long lastConflictTime;

    private void debugLog(String message) {
        Log.tagD(TAG, message);
    }

    @Override
    public void open(final OpenCallbacks callbacks) {
        if (opening) {
            callbacks.openFailed(SaveBackingErrorCode.USER_ERROR, "Internal error: Snapshots open in progress");
        } else if (closing) {
            // Run by close when the commit completes (or at once if commitAndClose throws), which
            // repeats this same call.
            snapshotClosedRunnable = new Runnable()
            {
                @Override
                public void run()
                {
                    open(callbacks);
                }
            };
            Log.w("snapshot close in progress, waiting to open snapshot save backing. 1");
        } else {
            opening = true;
            doOpen(callbacks, true, false);
        }
    }

    /*
        Like open(callbacks), but skips the check for a local conflict when alreadyCheckedForConflicts is set.
     */
    public void open(boolean alreadyCheckedForConflicts, final OpenCallbacks callbacks) {
        if (opening) {
            callbacks.openFailed(SaveBackingErrorCode.USER_ERROR, "Internal error: Snapshots open in progress");
        } else if (closing) {
            snapshotClosedRunnable = new Runnable()
            {
                @Override
                public void run()
                {
                    open(alreadyCheckedForConflicts, callbacks);
                }
            };
            Log.w("snapshot close in progress, waiting to open snapshot save backing. 2");
        } else {
            opening = true;
            doOpen(callbacks, true, alreadyCheckedForConflicts);
        }
    }

    /**
     * allowCreation lets the snapshot be created if missing and also lets openLocal create local
     * data; alreadyCheckedForConflict skips checkForLocalConflict after a plain successful open.
     */
    private void doOpen(final OpenCallbacks callbacks, final boolean allowCreation, final boolean alreadyCheckedForConflict)
    {
        // Cloud is tried only when sign-in is done or running and the mode isn't OFF; otherwise
        // the open goes straight to local saving with the caller's callbacks unwrapped.
        if (signedInOrWillSignIn() && getCloudSaveMode() != CloudSaveMode.OFF) {

            debugLog("Signed in or will sign in");

            waitForSignInWithDebugDelay(new Runnable() {
                @Override
                public void run() {
                    debugLog("Sign in finished");

                    // Checked again because the sign-in that was running when doOpen started may
                    // have failed.
                    if (GoogleGameServicesInterface.getInstance().getSignedIn()) {
                        debugLog("Signed in");

                        // Paired with unlockConnection in openFailed, on cancel, in the commit
                        // listener of close, in closeAndDiscard and in switchToLocalSaving.
                        GoogleGameServicesInterface.getInstance().lockConnection(SnapshotsSaveBacking.this);

                        // Start the timeout before the request and capture it, so the listener can
                        // later tell whether a newer open has replaced this one.
                        startSaveBackingRunnable(callbacks, snapshotOpenTimerLength);
                        final Runnable openTimer = saveBackingRunnable;

                        debugLog("Opening SnapshotsSaveBacking. allowCreation: " + allowCreation);
                        client()
                                .open(SNAPSHOT_NAME, allowCreation)
                                .addOnCompleteListener(new OnCompleteListener<SnapshotsClient.DataOrConflict<Snapshot>>() {

                                    // The same listener is passed to resolveConflict below, so
                                    // this method runs again with the resolved result, which can
                                    // itself be another conflict.
                                    @Override
                                    public void onComplete(Task<SnapshotsClient.DataOrConflict<Snapshot>> task)
                                    {
                                        // Set first so a pending timer run stops rescheduling
                                        // itself. If the timer already fired, local saving is in
                                        // place and failure was reported, so this late result must
                                        // be dropped, as must the result of an open that a
                                        // later open has replaced.
                                        if (saveBackingRunnable != openTimer) {
                                            debugLog("Save backing opening complete, but a later open has started. Discarding.");
                                            return;
                                        }
                                        shouldCancelTimer = true;
                                        if (openExpired) {
                                            debugLog("Save backing opening complete, but the timer has expired. Discarding.");
                                            return;
                                        }

                                        String status = "failed";
                                        Log.tagI(TAG, "Open returned with result %s", task.isSuccessful());
                                        try {

                                            // Debug switch that makes one open fail with the
                                            // status routed to the SNAPSHOT_CONTENTS_UNAVAILABLE
                                            // case below; the preference is cleared as well so it
                                            // fires only once.
                                            if (CheatCodes.failNextSnapshotCreation) {
                                                CheatCodes.failNextSnapshotCreation = false;
                                                Preferences.getSharedPreferences().set("failNextSnapshotCreation", false);
                                                throw new ApiException(new Status(26572));
                                            }

                                            // Rethrows a failed task's ApiException; other
                                            // failures surface as RuntimeExecutionException,
                                            // caught further down.
                                            SnapshotsClient.DataOrConflict<Snapshot> result = task.getResult(ApiException.class);
                                            debugLog("Result retrieved");
                                            if (result.isConflict()) {
                                                debugLog("Conflict detected");
                                                SnapshotsClient.SnapshotConflict conflict = result.getConflict();
                                                // With no conflict object the cloud side is given up
                                                // and the local backing opens with the caller's
                                                // callbacks, so the caller gets the local result
                                                // directly.
                                                if (conflict == null) {
                                                    debugLog("Conflict detected, but no conflict retrieved");
                                                    usingLocalBacking = true;
                                                    openLocal(callbacks, allowCreation, false);
                                                    return;
                                                }

                                                ConflictResolution resolution;
                                                try {

                                                    // The key joins hashes of both contents, so the same
                                                    // pair of saves yields the same key on a later open.
                                                    String conflictKey = createConflictKey(conflict.getSnapshot(), conflict.getConflictingSnapshot());
                                                    resolution = callbacks.handleConflict(createRecord(conflict.getSnapshot()), createRecord(conflict.getConflictingSnapshot()), conflictKey);

                                                } catch (IOException e) {

                                                    Log.tagE(TAG, "Error reading conflict data", e);
                                                    // Local is opened with wrapped callbacks first, so
                                                    // openFailed below switches to it and is the only
                                                    // result the caller hears.
                                                    openLocal(callbacks, allowCreation, true);
                                                    openFailed(callbacks, SaveBackingErrorCode.SERVICE_ERROR,
                                                            "Error reading conflict data: " + e.getLocalizedMessage());
                                                    return;

                                                }

                                                // On cancel the connection is released and the
                                                // caller gets no callback here; control still
                                                // reaches the openLocal call after the branches,
                                                // with wrapped callbacks.
                                                if (resolution.type == ConflictResolutionType.CANCEL) {
                                                    opening = false;
                                                    GoogleGameServicesInterface.getInstance().unlockConnection(SnapshotsSaveBacking.this);

                                                } else {
                                                    debugLog("Conflict resolution found");

                                                    /*
                                                        If too many conflicts happen within an hour, or the mode asks for it,
                                                        cloud saving is turned off automatically.
                                                     */
                                                    long now = SystemClock.elapsedRealtime();
                                                    // Conflicts more than an hour apart start a new
                                                    // count; for example conflicts at 0, 30 and 50
                                                    // minutes give a count of 3, but one 2 hours after
                                                    // the last resets it to 0 and makes it 1.
                                                    if ((now - lastConflictTime) > 60 * 60 * 1000) {
                                                        conflictsThisSession = 0;
                                                    }
                                                    lastConflictTime = now;
                                                    conflictsThisSession++;

                                                    // Turns cloud off on the fifth conflict within the
                                                    // hour, or on the first one when the mode is
                                                    // TURN_OFF_AUTOMATICALLY.
                                                    if (conflictsThisSession >= 5 || getCloudSaveMode() == CloudSaveMode.TURN_OFF_AUTOMATICALLY) {

                                                        try {

                                                            SaveBacking.Record record;

                                                            // LOCAL keeps the snapshot's own data, REMOTE the
                                                            // conflicting snapshot's, and any other type the
                                                            // resolution's new data.
                                                            if (resolution.type == ConflictResolutionType.LOCAL) {
                                                                record = createRecord(conflict.getSnapshot());
                                                            } else if (resolution.type == ConflictResolutionType.REMOTE) {
                                                                record = createRecord(conflict.getConflictingSnapshot());
                                                            } else {
                                                                record = resolution.newData;
                                                            }

                                                            // When the switch happens local saving is now the
                                                            // open backing, and the caller hears the result from
                                                            // the local open through
                                                            // LocalBackingCallbacksWrapper, so the cloud
                                                            // resolution below is skipped.
                                                            if (switchToLocalSaving(record, callbacks, true, false)) {
                                                                return;
                                                            }

                                                        } catch (IOException e) {
                                                            Log.tagE(TAG, "Caught exception while attempting to auto-disable snapshots cloud saving for excessive conflicts.", e);
                                                        }
                                                    }


                                                    // Each resolveConflict reports back to this
                                                    // listener, which runs the success, conflict or
                                                    // error handling again for the resolved snapshot.
                                                    if (resolution.type == ConflictResolutionType.LOCAL) {
                                                        SnapshotsClient client = client();
                                                        OnCompleteListener<SnapshotsClient.DataOrConflict<Snapshot>> listener = this;

                                                        client.resolveConflict(conflict.getConflictId(), conflict.getSnapshot()).addOnCompleteListener(listener);

                                                    } else if (resolution.type == ConflictResolutionType.REMOTE) {
                                                        client()
                                                                .resolveConflict(conflict.getConflictId(), conflict.getConflictingSnapshot())
                                                                .addOnCompleteListener(this);

                                                    } else {
                                                        // Metadata for the merged save starts from whichever
                                                        // side's cover image matches the new data's
                                                        // screenshot.
                                                        SnapshotMetadataChange changes = getMetadataChange(
                                                                resolution.newData, conflict.getSnapshot().getMetadata(), conflict.getConflictingSnapshot().getMetadata());
                                                        // The new bytes go into the resolution contents the
                                                        // conflict provides, which are sent with the resolve
                                                        // request.
                                                        SnapshotContents resolved = conflict.getResolutionSnapshotContents();
                                                        resolved.writeBytes(resolution.newData.data);

                                                        // The snapshot id passed is the one from the
                                                        // snapshot's own side of the conflict.
                                                        client()
                                                                .resolveConflict(conflict.getConflictId(), conflict.getSnapshot().getMetadata().getSnapshotId(),
                                                                        changes, resolved)
                                                                .addOnCompleteListener(this);
                                                    }
                                                }

                                                // Local opens with wrapped callbacks so only
                                                // conflict questions reach the caller; success or
                                                // failure comes from the rerun of this listener
                                                // after resolution.
                                                status = "conflict";
                                                openLocal(callbacks, allowCreation, true);

                                            } else {
                                                status = "ok";
                                                // Keeping the snapshot open lets putData write into
                                                // it and close commit it.
                                                snapshot = result.getData();

                                                // The local backing opens as well, with wrapped
                                                // callbacks, so writes also reach disk while the
                                                // caller's result is left to the steps below.
                                                openLocal(callbacks, allowCreation, true);

                                                debugLog("No conflict. " + (alreadyCheckedForConflict ? "Proceeding." : "Checking for local conflict."));
                                                // Plain opens compare the snapshot with any local
                                                // save; checkForExistingDataOrOpen and the overload
                                                // with the flag set skip that.
                                                if (!alreadyCheckedForConflict) {
                                                    checkForLocalConflict(true, callbacks);
                                                } else {
                                                    callOpenSucceededAfterAutomaticallyDisablingCloudSaveIfNecessary(callbacks);
                                                }
                                            }

                                            // Reached after the success and conflict branches
                                            // only; early returns and thrown exceptions skip it.
                                            GameScene.logPreexistingUserEvent();

                                        } catch (ApiException e) {
                                            String statusMessage = "Google Play reported: " + CommonStatusCodes.getStatusCodeString(e.getStatusCode());

                                            // Local opens first so openFailed can switch to it;
                                            // every case below goes through openFailed, which also
                                            // sets the cloud mode to OFF.
                                            openLocal(callbacks, allowCreation, true);

                                            switch (e.getStatusCode())
                                            {
                                                case 26570: // SNAPSHOT_NOT_FOUND
                                                    status = "no snapshot found";
                                                    // A missing snapshot is an error only when creation
                                                    // was allowed; for the existence check it simply
                                                    // means there is no saved data.
                                                    if (allowCreation) {
                                                        openFailed(callbacks, SaveBackingErrorCode.SERVICE_ERROR, statusMessage);
                                                    } else {
                                                        openFailed(callbacks, SaveBackingErrorCode.NO_ERROR, "No existing data");
                                                    }
                                                    break;

                                                case 26571: // SNAPSHOT_CREATION_FAILED
                                                    status = "creation failed";
                                                    openFailed(callbacks, SaveBackingErrorCode.SERVICE_ERROR, statusMessage);
                                                    break;

                                                case 26572: // SNAPSHOT_CONTENTS_UNAVAILABLE
                                                    status = "snapshot contents unavailable";
                                                    FirebaseCrashlytics.getInstance().recordException(new IllegalStateException(
                                                            "SNAPSHOT_CONTENTS_UNAVAILABLE error while loading snapshot save backing"
                                                    ));
                                                    openFailed(callbacks, SaveBackingErrorCode.SERVICE_ERROR, statusMessage);
                                                    break;

                                                case 26575: // SNAPSHOT_FOLDER_UNAVAILABLE
                                                    status = "snapshot folder unavailable";
                                                    openFailed(callbacks, SaveBackingErrorCode.SIGN_IN_ERROR, statusMessage);
                                                    break;

                                                case 26576: // SNAPSHOT_CONFLICT_MISSING
                                                    status = "snapshot conflict missing";
                                                    openFailed(callbacks, SaveBackingErrorCode.SIGN_IN_ERROR, statusMessage);
                                                    break;

                                                case 26504: // NETWORK_ERROR_NO_DATA
                                                    status = "network error no data";
                                                    openFailed(callbacks, SaveBackingErrorCode.NETWORK_ERROR, statusMessage);
                                                    break;

                                                case CommonStatusCodes.SIGN_IN_REQUIRED:
                                                    status = "sign-in error";
                                                    openFailed(callbacks, SaveBackingErrorCode.SIGN_IN_ERROR, statusMessage);
                                                    break;

                                                case 8: // INTERNAL_ERROR
                                                    status = "internal error";
                                                    FirebaseCrashlytics.getInstance().recordException(new IllegalStateException(
                                                            "Internal error while loading snapshot save backing"
                                                    ));
                                                    openFailed(callbacks, SaveBackingErrorCode.SERVICE_ERROR, statusMessage);
                                                    break;

                                                case 26507: // LICENSE_CHECK_FAILED
                                                    status = "license check failed";
                                                    openFailed(callbacks, SaveBackingErrorCode.USER_ERROR, statusMessage);
                                                    break;

                                                default:
                                                    openFailed(callbacks, SaveBackingErrorCode.SERVICE_ERROR, statusMessage);
                                                    break;
                                            }
                                        } catch (IllegalStateException e) {
                                            status = "illegal state exception";
                                            String statusMessage = "IllegalStateException: " + e.getLocalizedMessage();

                                            openLocal(callbacks, allowCreation, true);
                                            openFailed(callbacks, SaveBackingErrorCode.SIGN_IN_ERROR, statusMessage);

                                        } catch (RuntimeExecutionException e) {
                                            status = "runtime execution exception";
                                            String statusMessage = "RuntimeExecutionException: " + e.getLocalizedMessage();

                                            openLocal(callbacks, allowCreation, true);
                                            openFailed(callbacks, SaveBackingErrorCode.SIGN_IN_ERROR, statusMessage);
                                        }
                                        // Debug trace of how this open ended.
                                        debugLog("SnapshotsSaveBacking doOpen status message: " + status);
                                    }
                                });
                    } else {
                        debugLog("Not signed in.");
                        usingLocalBacking = true;
                        openLocal(callbacks, allowCreation, false);
                    }
                }
            });

        } else {
            debugLog("Won't sign in. signedInOrWillSignIn: " + signedInOrWillSignIn() + ". Cloud save mode: " + getCloudSaveMode());
            usingLocalBacking = true;
            openLocal(callbacks, allowCreation, false);
        }
    }

    /**
     * Schedules the timeout on the main thread with the delay given in seconds, for example 20000
     * ms becomes 20.0 seconds.
     */
    private void startSaveBackingRunnable(final OpenCallbacks callbacks, long timerLength)
    {
        final long endTime = SystemClock.uptimeMillis() + timerLength;
        // Each open starts with fresh flags. The runnable of an earlier open does nothing once
        // this one replaces it.
        shouldCancelTimer = false;
        openExpired = false;
        saveBackingRunnable = new Runnable()
        {
            @Override
            public void run()
            {
                // Does nothing once a newer open has replaced it or the listener has set
                // shouldCancelTimer.
                if (saveBackingRunnable == this && !shouldCancelTimer && endTime >= 0)
                {
                    long delayUntilExpiration = endTime - SystemClock.uptimeMillis();

                    // On expiry the open is over: local saving opens with wrapped callbacks and
                    // the failure goes straight to the caller, not through openFailed, so the
                    // cloud mode is left unchanged.
                    if (delayUntilExpiration <= 0) {
                        openExpired = true;
                        opening = false;

                        FirebaseCrashlytics.getInstance().recordException(
                                new TimeoutException("SnapshotSaveBacking opening timed out after " + timerLength / 1000 + " seconds."));


                        usingLocalBacking = true;
                        openLocal(callbacks, true, true);

                        callbacks.openFailed(SaveBackingErrorCode.SIGN_IN_ERROR,
                                "SnapshotSaveBacking opening timed out after " + timerLength / 1000 + " seconds.");
                    } else {
                        // Run early, it reschedules itself for the time left; firing 150 ms before
                        // the end waits another 0.15 seconds.
                        Director.runOnMainThread("saveBackingRunnable", saveBackingRunnable, delayUntilExpiration / 1000.0f);
                    }
                }
            }
        };

        Director.runOnMainThread("saveBackingRunnable", saveBackingRunnable, (float)timerLength / 1000.0f);
    }


    /**
     * Throws IOException when either side has no readable contents; otherwise returns the Base64
     * MD5 of the first snapshot's data followed by that of the second, so swapping the arguments
     * gives another key.
     */
    private String createConflictKey(Snapshot snapshot1, Snapshot snapshot2) throws IOException {
        SnapshotContents a = snapshot1.getSnapshotContents();
        SnapshotContents b = snapshot2.getSnapshotContents();

        if (a == null || b == null) {
            throw new IOException("Unable to fetch snapshot contents");
        }

        byte[] aData = a.readFully();
        byte[] bData = b.readFully();

        try {
            String aHash = "";
            String bHash = "";
            {
                MessageDigest md = MessageDigest.getInstance("MD5");
                byte[] hash = md.digest(aData);
                aHash = Base64.encodeToString(hash, 3);
            }
            {
                MessageDigest md = MessageDigest.getInstance("MD5");
                byte[] hash = md.digest(bData);
                bHash = Base64.encodeToString(hash, 3);
            }
            return aHash + bHash;
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
            // With no MD5 available every conflict gets the same key.
            return "error";
        }
    }

    /*
        On a critical open error, start using local backing as if we're not using cloud data,
        since we clearly can't get to it.
     */
    private void openFailed(OpenCallbacks callbacks, SaveBackingErrorCode errorCode, String message)
    {
        switchToLocalSaving(getData(), callbacks, true, true);
        opening = false;
        GoogleGameServicesInterface.getInstance().unlockConnection(this);
        callbacks.openFailed(errorCode, message);
    }

    /**
     * Creates the file system backing if needed and opens it when creation is allowed or local
     * data exists; wrapCallbacks hides its success and failure from the caller, passing on only
     * conflict questions.
     */
    private void openLocal(OpenCallbacks callbacks, boolean allowCreation, boolean wrapCallbacks) {
        if (localBacking == null) {
            localBacking = new FileSystemSaveBacking();
        }

        if (allowCreation || FileSystemSaveBacking.checkForExistingData()) {
            if (wrapCallbacks) {
                localBacking.open(new LocalBackingConflictCallbacksWrapper(callbacks));
            } else {
                localBacking.open(new LocalBackingCallbacksWrapper(callbacks));
            }
        } else {
            // Nothing to open: the open ends here, and only the unwrapped case reports "No
            // existing data"; with wrapped callbacks the caller hears the result from the cloud
            // path instead.
            opening = false;
            localBacking = null;
            if (!wrapCallbacks) {
                callbacks.openFailed(SaveBackingErrorCode.NO_ERROR, "No existing data");
            }
        }
    }

    @Override
    public void close()
    {
        opening = false;

        if (localBacking != null) {
            localBacking.close();
            localBacking = null;
            usingLocalBacking = false;
        }

        if (snapshot != null) {
            // If a commit is already pending the snapshot is left untouched.
            if (!closing) {
                SnapshotMetadataChange changes = getMetadataChange(lastWrittenRecord);

                try {
                    closing = true;
                    client()
                            .commitAndClose(snapshot, changes)
                            .addOnCompleteListener(new OnCompleteListener<SnapshotMetadata>()
                            {
                                @Override
                                public void onComplete(Task<SnapshotMetadata> task)
                                {
                                    Log.tagI(TAG, "commit returned with success %s", task.isSuccessful());
                                    try {
                                        task.getResult(ApiException.class);
                                    } catch (ApiException e) {
                                        Log.tagW(TAG, "SNAPSHOT COMMIT FAILED: status %s", e.getStatusCode());
                                    } catch (RuntimeExecutionException e) {
                                        Log.tagW(TAG, "SNAPSHOT COMMIT FAILED: status %s", e.getLocalizedMessage());
                                    } catch (IllegalStateException e) {
                                        Log.tagW(TAG, "SNAPSHOT COMMIT FAILED: status %s", e.getLocalizedMessage());
                                    }
                                    // The connection is released and closing cleared before the
                                    // deferred open runs, so that open doesn't wait on this close
                                    // again.
                                    GoogleGameServicesInterface.getInstance().unlockConnection(SnapshotsSaveBacking.this);
                                    closing = false;
                                    if (snapshotClosedRunnable != null) {
                                        snapshotClosedRunnable.run();
                                        snapshotClosedRunnable = null;
                                    }
                                    // The object posted with the notification is this listener,
                                    // not the backing.
                                    NotificationCenter.getDefaultCenter().postNotification(BackingClosed, this);
                                }
                            });
                } catch (IllegalStateException e) {
                    closing = false;
                    if (snapshotClosedRunnable != null) {
                        snapshotClosedRunnable.run();
                        snapshotClosedRunnable = null;
                    }
                    Log.e("Google API Client appears to have been randomly disconnected", e);
                }
                snapshot = null;
            }

        } else {
            Log.tagW(TAG, "Closing backing, but backing wasn't open.");
        }
    }

    /**
     * Closes without committing, so writes since the open are dropped; the connection is released
     * even when discardAndClose throws, though the snapshot field then stays set.
     */
    void closeAndDiscard()
    {
        opening = false;

        if (localBacking != null) {
            localBacking.close();
            localBacking = null;
            usingLocalBacking = false;
        }

        if (snapshot != null) {
            try {
                client().discardAndClose(snapshot);
                snapshot = null;
            } catch (RuntimeException e) {
                Log.tagE(TAG, "Client disconnected before discardAndClose", e);
            }
            GoogleGameServicesInterface.getInstance().unlockConnection(this);

        } else {
            Log.tagW(TAG, "Closing (and discarding) backing, but backing wasn't open.");
        }
    }

    /**
     * Every matching source metadata is applied in turn, so the last match wins; record fields
     * that are set then override it, while null fields and a played time of zero or less keep the
     * copied values.
     */
    private SnapshotMetadataChange getMetadataChange(Record record, SnapshotMetadata... sourceMetadata)
    {
        SnapshotMetadataChange.Builder builder = new SnapshotMetadataChange.Builder();
        if (record != null) {

            // Start from the metadata whose cover image matches the record's screenshot
            if (record.screenshotURI != null) {
                for (SnapshotMetadata metadata : sourceMetadata) {
                    if (record.screenshotURI.equals(metadata.getCoverImageUri())) {
                        builder.fromMetadata(metadata);
                    }
                }
            }

            if (record.screenshot != null) {
                builder.setCoverImage(record.screenshot);
            }

            if (record.description != null) {
                builder.setDescription(record.description);
            }

            if (record.timePlayedMillis > 0) {
                builder.setPlayedTimeMillis(record.timePlayedMillis);
            }
        }

        return builder.build();
    }

    /**
     * Only the local backing is told about a user switch.
     */
    @Override
    public void switchUser()
    {
        if (localBacking != null) {
            localBacking.switchUser();
        }
    }

    @Override
    public Record getData()
    {
        if (localBacking != null && usingLocalBacking) {
            return localBacking.getData();
        } else {
            if (snapshot != null && !usingLocalBacking) {
                try {
                    return createRecord(snapshot);
                } catch (IOException e) {
                    Log.tagE(TAG, "Exception reading snapshot", e);
                    return new Record(new byte[0]);
                }
            } else {
                Log.tagW(TAG, "Trying to get data, but backing wasn't open. localBacking " + ((localBacking == null) ? "==" : "!=") + " null. " +
                        "snapshot " + ((snapshot != null)  ? "!=" : "==") + " null. " +
                        "usingLocalBacking: " + usingLocalBacking);
                return new Record(new byte[0]);
            }
        }
    }

    /**
     * Reads the whole contents and copies the cover image URI, description and played time from
     * the snapshot metadata.
     */
    private Record createRecord(Snapshot snapshot) throws IOException
    {
        SnapshotMetadata metadata = snapshot.getMetadata();
        return new Record(
                snapshot.getSnapshotContents().readFully(),
                metadata.getCoverImageUri(),
                metadata.getDescription(),
                metadata.getPlayedTime());
    }

    @Override
    public void putData(Record record)
    {
        lastWrittenRecord = record;
        if (localBacking != null) {
            localBacking.putData(record);
        }

        if (snapshot != null) {
            snapshot.getSnapshotContents().writeBytes(record.data);
        } else {
            Log.tagW(TAG, "Trying to put data, but backing wasn't open.");
        }
    }

    /**
     * Returns true when the local backing exists and finds data on disk, or when the open snapshot
     * holds at least one byte; a read error counts as data, and with no snapshot open the answer
     * is false.
     */
    public boolean checkForExistingData()
    {
        if (localBacking != null && FileSystemSaveBacking.checkForExistingData()) {
            return true;
        }

        if (snapshot != null) {
            try {
                byte[] data = snapshot.getSnapshotContents().readFully();
                if (data != null && data.length > 0) {
                    return true;
                }
            } catch (IOException e) {
                // If we can't read the contents, assume there is data.
                return true;
            }
        } else {
            Log.tagW(TAG, "Trying to check for existing data, but backing wasn't open.");
            return false;
        }

        return false;
    }

    @Override
    public void resetData()
    {
        if (localBacking != null) {
            localBacking.resetData();
            localBacking = null;
            usingLocalBacking = false;
        }

        if (snapshot != null) {
            client()
                    .delete(snapshot.getMetadata())
                    .addOnCompleteListener(new OnCompleteListener<String>()
                    {
                        public void onComplete(Task<String> task)
                        {
                            try {
                                String snapshotId = task.getResult(ApiException.class);
                                debugLog("Delete snapshot finished: " + snapshotId);
                            } catch (ApiException e) {
                                debugLog("Failed to delete snapshot. Result status: " + e.getStatusCode());
                            }
                        }
                    });
            snapshot = null;
        }

        opening = false;
    }

    /**
     * True while sign-in is complete or still in progress.
     */
    private boolean signedInOrWillSignIn() {
        ServicesManager servicesManager = GoogleGameServicesInterface.getInstance();
        return servicesManager.getSignedIn() || servicesManager.getSigningIn();
    }

    /**
     * Debug switch that delays the sign-in wait by a random number of seconds between the
     * configured minimum and maximum.
     */
    private void waitForSignInWithDebugDelay(final Runnable runnable) {
        if (CheatCodes.slowCloudSaving) {
            Director.runOnMainThread("waitForSignInWithDebugDelay", new Runnable() {
                @Override
                public void run() {
                    waitForSignIn(runnable);
                }
            }, Random.sharedRandom.nextFloat(CheatCodes.minCloudSavingDelay, CheatCodes.maxCloudSavingDelay));
        } else {
            waitForSignIn(runnable);
        }
    }

    /**
     * Runs the runnable at once when signed in; otherwise stores it and listens on the UI thread
     * for the end of authentication.
     */
    private void waitForSignIn(final Runnable runnable) {
        final ServicesManager servicesManager = GoogleGameServicesInterface.getInstance();
        if (servicesManager.getSignedIn()) {
            runnable.run();
        } else {
            // Only one waiter is kept, so a second wait before sign-in finishes replaces the first
            // runnable.
            signInRunnable = runnable;
            Director.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // The observer method is given by its name.
                    NotificationCenter.getDefaultCenter().addObserver(SnapshotsSaveBacking.this, "signInFinished",
                            "CSServicesManagerAuthenticationFinished", null);
                    // Sign-in may have ended before the observer was added; calling signInFinished
                    // here makes sure the stored runnable still runs.
                    if (!servicesManager.getSigningIn()) {
                        signInFinished(null);
                    }
                }
            }, false);
        }
    }

    /**
     * The notification itself is not used; the runnable is cleared before it runs, so a repeat
     * call doesn't run it twice.
     */
    private void signInFinished(Notification notification) {
        NotificationCenter.getDefaultCenter().removeObserver(SnapshotsSaveBacking.this, "CSServicesManagerAuthenticationFinished", null);
        Runnable runnable = signInRunnable;
        signInRunnable = null;
        if (runnable != null) {
            runnable.run();
        }
    }

    /**
     * Opens without creating a snapshot and without the local conflict check, so a missing
     * snapshot reports NO_ERROR with "No existing data" rather than creating one.
     */
    void checkForExistingDataOrOpen(final OpenCallbacks callbacks)
    {
        if (opening)
        {
            callbacks.openFailed(SaveBackingErrorCode.USER_ERROR, "Internal error: Snapshots open in progress");
            debugLog("Canceling opening SnapshotsSaveBacking because there is already an opening in progress");
        }
        else
        {
            if (closing)
            {
                snapshotClosedRunnable = new Runnable()
                {
                    @Override
                    public void run()
                    {
                        checkForExistingDataOrOpen(callbacks);
                    }
                };
                Log.w("snapshot close in progress, waiting to open snapshot save backing. 3");
            }
            else
            {
                opening = true;
                doOpen(callbacks, false, true);
            }
        }
    }

    void checkForLocalConflict(boolean closeSnapshotIfCancelled, OpenCallbacks callbacks)
    {
        if (snapshot != null)
        {
            if (FileSystemSaveBacking.checkForExistingData())
            {
                debugLog("Existing file system data. Creating conflict between snapshot and local data.");
                // A separate temporary backing, opened with null callbacks, only to read the saved
                // data; it shadows the field of the same name.
                FileSystemSaveBacking localBacking = new FileSystemSaveBacking();
                localBacking.open(null);
                Record record = localBacking.getData();

                ConflictResolution resolution;
                try
                {
                    // The local save goes first and the snapshot second, under the fixed key
                    // "local".
                    resolution = callbacks.handleConflict(record, createRecord(snapshot), "local");
                }
                catch (IOException e)
                {
                    Log.tagE(TAG, "Couldn't handle conflict", e);
                    e.printStackTrace();
                    // A failed read of the snapshot is handled as a cancel.
                    resolution = ConflictResolution.getCancelResolution();
                }

                // The user elected to use the local data.
                if (resolution.type == ConflictResolutionType.LOCAL) {
                    // putData writes the local record into the snapshot and into the local backing
                    // opened beside it.
                    putData(record);
                    callOpenSucceededAfterAutomaticallyDisablingCloudSaveIfNecessary(callbacks);
                } else if (resolution.type == ConflictResolutionType.REMOTE) {
                    callOpenSucceededAfterAutomaticallyDisablingCloudSaveIfNecessary(callbacks);
                } else if (resolution.type == ConflictResolutionType.NEW_DATA) {
                    putData(resolution.newData);
                    callOpenSucceededAfterAutomaticallyDisablingCloudSaveIfNecessary(callbacks);
                } else {
                    // On cancel the snapshot is discarded or committed and the caller gets no
                    // callback.
                    if (closeSnapshotIfCancelled) {
                        closeAndDiscard();
                    } else {
                        close();
                    }
                }
            }
            else
            {
                callOpenSucceededAfterAutomaticallyDisablingCloudSaveIfNecessary(callbacks);
            }
        }
        else if (localBacking != null)
        {
            // With only local saving open there is nothing to compare, so the open succeeds.
            callbacks.openSucceeded();
        }
        else
        {
            debugLog("Backing should already be open when checkForLocalConflict is called, but it wasn't.");
            callbacks.openFailed(SaveBackingErrorCode.USER_ERROR, "backing not open in check for local conflict");
        }
    }

    /**
     * In TURN_OFF_AUTOMATICALLY mode a successful cloud open is turned into local saving with the
     * current data; the caller then hears success or failure from the local open, and
     * openSucceeded here runs only if no switch happened.
     */
    private void callOpenSucceededAfterAutomaticallyDisablingCloudSaveIfNecessary(OpenCallbacks callbacks) {
        if (getCloudSaveMode() != CloudSaveMode.TURN_OFF_AUTOMATICALLY) {
            callbacks.openSucceeded();
        } else {
            if (!switchToLocalSaving(getData(), callbacks, false, false)) {
                callbacks.openSucceeded();
            }
        }
    }

    /**
     * Passes the local open's results through to the caller, clearing opening on failure or on a
     * cancelled conflict.
     */
    private class LocalBackingCallbacksWrapper implements OpenCallbacks
    {
        private OpenCallbacks callbacks;

        LocalBackingCallbacksWrapper(OpenCallbacks callbacks)
        {
            if (callbacks == null) {
                throw new NullPointerException("wrapped callbacks must not be null");
            }

            this.callbacks = callbacks;
        }

        @Override
        public void openSucceeded()
        {
            callbacks.openSucceeded();
        }

        @Override
        public void openFailed(SaveBackingErrorCode errorCode, String message)
        {
            opening = false;
            callbacks.openFailed(errorCode, message);
        }

        @Override
        public ConflictResolution handleConflict(Record local, Record remote, String key)
        {
            ConflictResolution resolution = callbacks.handleConflict(local, remote, key);
            if (resolution.type == ConflictResolutionType.CANCEL) {
                opening = false;
            }

            return resolution;
        }
    }

    /*
        Wrapper for conflicts where we don't want to pass along any other messages
     */
    private class LocalBackingConflictCallbacksWrapper implements OpenCallbacks {
        private OpenCallbacks callbacks;

        LocalBackingConflictCallbacksWrapper(OpenCallbacks callbacks)
        {
            if (callbacks == null) {
                throw new NullPointerException("wrapped callbacks must not be null");
            }

            this.callbacks = callbacks;
        }

        @Override
        public void openSucceeded() { }

        @Override
        public void openFailed(SaveBackingErrorCode errorCode, String message) { }

        @Override
        public ConflictResolution handleConflict(Record local, Record remote, String key)
        {
            return callbacks.handleConflict(local, remote, key);
        }
    }

    /**
     * Returns false only when record is null and useLocalData is false; otherwise it moves the
     * existing local file aside as a conflict file, writes record if given, sets and saves mode
     * OFF, discards any open snapshot and opens the local backing.
     */
    private boolean switchToLocalSaving(Record record, OpenCallbacks callbacks, boolean useLocalData, boolean wrapCallbacks) {
        if (record == null && !useLocalData) {
            debugLog("Not switching to local saving because the record to save locally is null and we did not specify to use the local data as fallback");
            return false;
        }

        usingLocalBacking = true;
        Log.tagD(TAG, "Automatically disabling cloud saving.");
        // Runs before the record is written, so with a null record nothing is written after the
        // move.
        FileSystemSaveBacking.moveExistingDataToConflictFile();
        if (localBacking == null) {
            localBacking = new FileSystemSaveBacking();
        }

        if (record != null) {
            localBacking.putData(record);
        }
        // Setting the mode also resets the conflict counter.
        setCloudSaveMode(CloudSaveMode.OFF);
        Preferences.getSharedPreferences().savePreferences();


        if (snapshot != null) {
            // Unsaved snapshot changes are dropped; the lock taken in doOpen is released here.
            client().discardAndClose(snapshot);
            snapshot = null;
            GoogleGameServicesInterface.getInstance().unlockConnection(SnapshotsSaveBacking.this);
        }

        // The local backing is opened here even when openLocal has already opened it.
        if (wrapCallbacks) {
            localBacking.open(new LocalBackingConflictCallbacksWrapper(callbacks));
        } else {
            localBacking.open(new LocalBackingCallbacksWrapper(callbacks));
        }
        return true;
    }
}
