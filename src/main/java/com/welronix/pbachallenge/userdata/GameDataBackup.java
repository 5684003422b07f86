/*
 * Backs up the player's save to a remote sync service and restores it from a rewards service. A
 * save is serialized by SaveManager, Base64-encoded, wrapped in a one-field JSON object and
 * gzipped by compressData, which both backupNow and uploadToAppRewards use before passing the
 * bytes to their clients. backupIfNecessary limits backupNow to once per 24 hours using a stored
 * timestamp and the shared backupInProgress flag. Restores go through loadGameData and then
 * processDownloadedBackupData, and a successful restore saves a remote auth ID that later rewards
 * uploads prefer. Failures are reported through UploadCallback or an error dialog, and most steps
 * are logged as data-loss issues.
 */
package com.welronix.pbachallenge.userdata;

import android.util.Base64;

import com.welronix.pbachallenge.game.CheatCodes;
import com.welronix.pbachallenge.gameservices.ServicesManager;
import com.welronix.pbachallenge.gameservices.cloudsave.AppRewardsAPIClient;
import com.welronix.pbachallenge.gameservices.cloudsave.GaladrielJsonSyncAPIClient;
import com.welronix.pbachallenge.ui.dialogs.AnimationDialog;
import com.welronix.pbachallenge.userdata.datastorage.MainData;
import com.welronix.pbachallenge.util.IssueManager;
import com.welronix.pbachallenge.util.TimeUtils;
import com.welronix.system.Preferences;
import com.welronix.system.authentication.FirebaseAuthModule;
import com.welronix.system.saving.Store;
import com.welronix.ui.Director;
import com.welronix.util.Dictionary;
import com.welronix.util.Log;
import com.welronix.util.PropertyList;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.zip.GZIPOutputStream;

public class GameDataBackup {
    public enum Error {
        NO_ERROR, // Request succeeded
        NETWORK_ERROR, // Could not reach the server
        SERVER_ERROR, // Got an error code from the server
        CLIENT_ERROR // Problem with the request
    }

    /**
     * Receives the outcome of an upload. errorString is null when doBackupNow reports NO_ERROR,
     * and the callback may run on a background thread when backupNow moved the upload off the UI
     * or main thread.
     */
    public interface UploadCallback {
        void callback(Error error, String errorString);
    }

    /**
     * Keeps automatic backups from overlapping. It is set just before backupNow is called and
     * cleared in its callback, including for the client errors that backupNow reports
     * synchronously before returning.
     */
    private static boolean backupInProgress;

    public static void backupIfNecessary(SaveGame save) {
        doBackupIfNecessary(save);
    }

    private static void doBackupIfNecessary(SaveGame save) {
        IssueManager.LogIssue(IssueManager.IssueType.DATA_LOSS, "backup if necessary");

        // A second call while a backup is still pending does nothing, rather than queueing another
        // upload.
        if(!backupInProgress) {
            final long now = TimeUtils.bestGuessCurrentTimestamp();
            long lastBackup = Preferences.getSharedPreferences().getLong("lastBackupTimestamp");

            long millisSinceLastBackup = now - lastBackup;

            IssueManager.LogIssue(IssueManager.IssueType.DATA_LOSS, "backing up game data " + (millisSinceLastBackup > 1000*60*60*24));

            // 1000*60*60*24 is 86,400,000 ms, one day. For example, a last backup 90,000,000 ms
            // ago triggers a new one, while one 80,000,000 ms ago does not.
            if(millisSinceLastBackup > 1000*60*60*24) {
                backupInProgress = true;
                backupNow(save, (error, errorString) -> {
                    if(error != null && error != Error.NO_ERROR) {
                        Log.w("Unable to submit backup data: %s (%s)", error, errorString);

                        IssueManager.LogIssue(IssueManager.IssueType.DATA_LOSS, "unable to submit backup data: " + errorString);
                    } else {
                        // The timestamp is captured before the upload starts and stored only on
                        // success, so a failed backup leaves the old value and the next call
                        // retries at once.
                        Preferences.getSharedPreferences().set("lastBackupTimestamp", now);

                        IssueManager.LogIssue(IssueManager.IssueType.DATA_LOSS, "successful backup");
                    }
                    backupInProgress = false;
                });
            }
        }
    }

    /**
     * Checks run in order: completed authentication, a non-empty user ID, then a non-empty token.
     * Each failure reports CLIENT_ERROR through the callback and returns without uploading.
     */
    public static void backupNow(SaveGame save, final UploadCallback callback) {
        IssueManager.LogIssue(IssueManager.IssueType.DATA_LOSS, "backup now");

        if(!FirebaseAuthModule.getInstance().authenticationHasCompleted) {
            IssueManager.LogIssue(IssueManager.IssueType.DATA_LOSS, "Not backing up because not authenticated with Firebase auth");
            callback.callback(Error.CLIENT_ERROR, "Not authenticated with Firebase auth");
            return;
        }

        final String authID = FirebaseAuthModule.getInstance().userId();
        if(authID == null || authID.isEmpty()) {
            IssueManager.LogIssue(IssueManager.IssueType.DATA_LOSS, "Not backing up because auth ID not set");
            callback.callback(Error.CLIENT_ERROR, "Auth ID not set");
            // Starts a sign-in after reporting the failure, so that a later backup attempt can
            // find a user ID; this attempt is not retried.
            FirebaseAuthModule.getInstance().signInWithFakeEmail();
            return;
        }

        final String authToken = FirebaseAuthModule.getInstance().token;

        if(authToken == null || authToken.isEmpty()) {
            IssueManager.LogIssue(IssueManager.IssueType.DATA_LOSS, "Not backing up because no Firebase auth token");
            callback.callback(Error.CLIENT_ERROR, "No Firebase auth token");
            return;
        }

        // Serialization and compression happen on the calling thread, before any switch to a
        // background thread.
        final byte[] compressedData = compressData(save, callback);

        if(compressedData == null) {
            callback.callback(Error.CLIENT_ERROR, "Failed to compress data");
            return;
        }

        // uploadSaveData hands back the server's error response directly, so the call is kept off
        // the UI and main threads. On any other thread it runs inline, and the callback fires
        // before backupNow returns.
        if(Director.isUIThread() || Director.isMainThread()) {
            Director.runOnBackgroundThread(() -> doBackupNow(callback, authID, authToken, compressedData));
        } else {
            doBackupNow(callback, authID, authToken, compressedData);
        }
    }

    /**
     * Maps the client's result to the callback: any non-null string is treated as a server error
     * message, and null as success.
     */
    private static void doBackupNow(UploadCallback callback, String authID, String authToken, byte[] compressedData) {
        String errorResponse = GaladrielJsonSyncAPIClient.getInstance().uploadSaveData(authID, authToken, compressedData);

        if(errorResponse != null) {
            callback.callback(Error.SERVER_ERROR, errorResponse);
        } else {
            callback.callback(Error.NO_ERROR, null);
        }
    }

    /**
     * Unlike backupNow, this reports problems with an error dialog instead of a callback. It
     * checks only the token before compressing and picks the auth ID afterwards.
     */
    public static void uploadToAppRewards(SaveGame save) {
        IssueManager.LogIssue(IssueManager.IssueType.DATA_LOSS, "Uploading to apprewards now");

        final String authToken = FirebaseAuthModule.getInstance().token;

        if(authToken == null || authToken.isEmpty()) {
            IssueManager.LogIssue(IssueManager.IssueType.DATA_LOSS, "Not backing up because no Firebase auth token");
            displayErrorMessage("No Firebase auth token");
            return;
        }

        final byte[] compressedData = compressData(save, (error, errorString) -> {
            if(error != null && error != Error.NO_ERROR) {
                IssueManager.LogIssue(IssueManager.IssueType.DATA_LOSS, String.format("Unable to submit data to apprewards service: %s", error));
                displayErrorMessage("Error submitting data: " + errorString);
            } else {
                IssueManager.LogIssue(IssueManager.IssueType.DATA_LOSS, "Successfully submitted game data to apprewards service.");
            }
        });

        if(compressedData == null) {
            return;
        }

        // A remote auth ID saved by a successful loadGameData takes priority over the local user
        // ID, so uploads keep going to the recovered account even if the local ID has changed.
        String authID = Preferences.getSharedPreferences().getString("remoteAuthIDForDataRecovery");

        if(authID != null) {
            IssueManager.LogIssue(IssueManager.IssueType.DATA_LOSS, "Uploading to apprewards with saved remote auth ID: " + authID);
        } else {
            authID = FirebaseAuthModule.getInstance().userId();
            if(authID != null) {
                IssueManager.LogIssue(IssueManager.IssueType.DATA_LOSS, "No saved remote auth ID, so using local auth ID for apprewards upload: " + authID);
            } else {
                displayErrorMessage("No saved remote auth ID, and no local auth ID");
                return;
            }
        }


        // Sends the same compressed payload format as backupNow, keyed by whichever auth ID was
        // chosen above.
        AppRewardsAPIClient.getInstance().uploadSaveData(authID, authToken, compressedData);
    }

    /**
     * Produces the gzipped bytes of a JSON object whose single data field holds the Base64 save.
     * It returns null only when compression fails, and it reports each failure to the callback
     * before returning null or throwing.
     */
    private static byte[] compressData(SaveGame save, UploadCallback callback) {
        byte[] saveData = SaveManager.getInstance().saveDataToByteArray(save);
        String backupData = null;
        try {
            // NO_WRAP keeps the output on one line, and Base64 characters include no quotes or
            // backslashes, so the string can be placed in the JSON literal below without escaping.
            backupData = Base64.encodeToString(saveData, Base64.NO_WRAP);
        } catch(Exception e) {
            IssueManager.LogIssue(IssueManager.IssueType.DATA_LOSS, "unable to serialize");
            Log.w("Unable to successfully serialize backup game data.");
            callback.callback(Error.CLIENT_ERROR, "Unable to successfully serialize backup game data");
            // A serialization failure is reported to the callback and then rethrown unchecked, so
            // callers get no return value in this case.
            throw new RuntimeException(e);
        }

        String json = String.format("{\"data\":\"%s\"}", backupData);
        byte[] postData = json.getBytes(StandardCharsets.UTF_8);

        // Compress the data.
        try {
            ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
            GZIPOutputStream gzipOutputStream = new GZIPOutputStream(byteArrayOutputStream);
            gzipOutputStream.write(postData);
            // close() must come before toByteArray(): it finishes the deflate stream and writes
            // the gzip trailer, without which the bytes would be incomplete.
            gzipOutputStream.close();
            return byteArrayOutputStream.toByteArray();
        } catch(IOException e) {
            IssueManager.LogIssue(IssueManager.IssueType.DATA_LOSS, "error compressing");
            Log.e("Error compressing data", e);
            callback.callback(Error.CLIENT_ERROR, "Unable to compress data");
            return null;
        }
    }

    /**
     * Restores from the rewards service using a code entered by the player. The response is
     * expected to hold a rewards dictionary with a Base64 data string, plus the authID of the
     * account that uploaded it.
     */
    public static void loadGameData(String secretCode) {
        IssueManager.LogIssue(IssueManager.IssueType.DATA_LOSS, "load game data from apprewards");

        final String authToken = FirebaseAuthModule.getInstance().token;

        if(authToken == null || authToken.isEmpty()) {
            IssueManager.LogIssue(IssueManager.IssueType.DATA_LOSS, "Not loading game data from apprewards because no Firebase auth token");
            displayErrorMessage("No Firebase auth token");
            return;
        }

        Dictionary json = null;
        try {
            json = AppRewardsAPIClient.getInstance().downloadSaveData(secretCode, authToken, false);
        } catch(AppRewardsAPIClient.AppRewardsException e) {
            displayErrorMessage("Download Error" + e.getMessage());

            IssueManager.LogIssue(IssueManager.IssueType.DATA_LOSS, "error downloading data: "+e.getMessage());

            return;
        } catch(IOException e) {
            displayErrorMessage("Error parsing download response" + e.getMessage());

            IssueManager.LogIssue(IssueManager.IssueType.DATA_LOSS, "Error parsing download response: "+e.getMessage());

            return;
        }

        Dictionary rewardsDict = json.getDictionary("rewards");

        // Passes allowOverwrite as false. The remote auth ID is stored only if the data loaded and
        // holds a nontrivial game.
        if(processDownloadedBackupData(rewardsDict.getString("data"), false)) {
            String remoteAuthID = json.getString("authID");

            // Success! Store the remote auth id for now so that we can always
            // contact this server to recover our data -- even after our local
            // auth id changes.
            IssueManager.LogIssue(IssueManager.IssueType.DATA_LOSS, "Setting remote auth ID: " + remoteAuthID);
            Preferences.getSharedPreferences().set("remoteAuthIDForDataRecovery", remoteAuthID);
        }
    }

    /**
     * Returns true only when the string is present, SaveManager loads it without error, and the
     * loaded game has nontrivial data. Every false path shows an error dialog first.
     */
    public static boolean processDownloadedBackupData(String dataStr, boolean allowOverwrite) {
        if (dataStr == null) {
            IssueManager.LogIssue(IssueManager.IssueType.DATA_LOSS, "Missing data");
            displayErrorMessage("Missing data string");
            return false;
        }

        byte[] data = Base64.decode(dataStr, Base64.NO_WRAP);

        // loadRecoveryData fills this holder with the parsed data, which is read below only after
        // the error code shows success.
        SaveManager.ByRefParameter<MainData> mainData = new SaveManager.ByRefParameter<>();
        SaveError error = SaveManager.getInstance().loadRecoveryData(data, mainData, allowOverwrite);
        if(error.code != ErrorCode.NO_ERROR) {
            displayErrorMessage("Unable to load the downloaded data: " + error);
            return false;
        }
        if (!mainData.value.getGameData().hasNontrivialData()) {
            displayErrorMessage("You tried to load data for an empty (new) game.");
            return false;
        }
        
        return true;
    }

    /**
     * Posts the dialog to the main thread because callers, such as the backup path, may be running
     * on a background thread.
     */
    private static void displayErrorMessage(String message) {
        Director.runOnMainThread("displayErrorMessage", () -> {
            AnimationDialog.createDialog(null, "Error", message, null, "OK", null).showNonModal(null);
        });
    }

    /**
     * Reads a property list whose root dictionary holds raw store blobs under thirteen fixed keys,
     * and writes each one back through Store, including null for absent keys.
     */
    private static boolean loadDataInOldFormat(byte[] data) {
        try {
            PropertyList propList = new PropertyList(data);
            Dictionary storeData = (Dictionary) propList.getRootObject();
            String[] keys = new String[]{"cloud_currentGame_committed", "cloud_currentGame_unsubmitted", "completedGames", "persistchanges", "persistcommitted", "persistlocal", "persistpending", "statschanges", "statscommitted", "statspending", "tournament_resultschanges", "tournament_resultscommitted", "tournament_resultspending"};
            boolean impactedData = false;
            for (String key : keys) {
                byte[] newData = storeData.getData(key);
                Store.writeData(newData, key);
                // impactedData becomes true once any key has data and then stays true.
                if (newData != null || impactedData) {
                    impactedData = true;
                }
            }
            // After importing, the local session is signed out and local file data cleared. A
            // restart dialog is then shown whose runnable exits the process, so the app starts
            // fresh from the written store.
            if (impactedData) {
                CheatCodes.facilitateResettingData = true;
                Preferences.getSharedPreferences().set("allowDataResetting", true);
                SaveManager.getInstance().signOut(true);
                ServicesManager.getInstance().signOut();
                new FileSystemSaveBacking().clearLocalData();
                AnimationDialog dialog = AnimationDialog.createDialog(null, "Restart required", "Restart to finish.", "Restart", "Exit", null);
                dialog.showNonModal(new Runnable() {
                    @Override
                    public void run() {
                        System.exit(0);
                    }
                });
                return true;
            }
            return false;
        } catch(Exception e) {
            Log.e("Couldn't interpret data as old format either", e);
            return false;
        }
    }
}
