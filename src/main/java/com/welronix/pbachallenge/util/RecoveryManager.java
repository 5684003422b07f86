/*
 * Recovers game data for the signed-in user from the rewards backend and hands it to the backup
 * loader. recoverData defers itself until authentication has completed, re-entering through a
 * notification observer, and until a save game is loaded. downloadRecoveryData then fetches on a
 * new thread, takes the first reward's data string and passes it to
 * GameDataBackup.processDownloadedBackupData. The static flag attemptingToLoadRecoveryData is set
 * when recovery starts and cleared on each return path of the worker thread, while
 * _shouldDisableCloudSave carries the caller's choice across the deferrals.
 */
package com.welronix.pbachallenge.util;

import com.welronix.pbachallenge.gameservices.cloudsave.AppRewardsAPIClient;
import com.welronix.pbachallenge.ui.dialogs.AnimationDialog;
import com.welronix.pbachallenge.userdata.GameDataBackup;
import com.welronix.pbachallenge.userdata.SaveManager;
import com.welronix.system.authentication.FirebaseAuthModule;
import com.welronix.ui.Director;
import com.welronix.util.Dictionary;
import com.welronix.util.Log;
import com.welronix.util.Notification;
import com.welronix.util.NotificationCenter;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class RecoveryManager
{

	/**
	 * Set true by recoverData and reset to false by the download thread once it finishes or gives
	 * up; it is static and is written from that background thread.
	 */
	public static boolean attemptingToLoadRecoveryData = false;

    /**
     * Observer callback registered by name in recoverData; it reruns recovery with the stored
     * flag, because the notification does not carry the original argument.
     */
    private static void firebaseAuthenticationCompleted(Notification note)
    {
        recoverData(_shouldDisableCloudSave);
    }

    private static boolean _shouldDisableCloudSave = false;
    public static void recoverData(boolean disableCloudSave)
    {
        attemptingToLoadRecoveryData = true;
        _shouldDisableCloudSave = disableCloudSave;

        // Without completed authentication there is no user ID or token to download with, so
        // recovery waits for the AuthenticationCompleted notification and returns.
        if (!FirebaseAuthModule.getInstance().authenticationHasCompleted)
        {
            IssueManager.LogIssue(IssueManager.IssueType.DATA_LOSS, "Waiting to recover game data from apprewards since we do not have an auth ID yet");
            NotificationCenter.getDefaultCenter().addObserver(RecoveryManager.class, "firebaseAuthenticationCompleted", "AuthenticationCompleted", null);
            return;
        }

        // With no save game loaded yet, the download is postponed until SaveManager reports ready,
        // queued from the main thread.
        if (SaveManager.getInstance() == null) {
            IssueManager.LogIssue(IssueManager.IssueType.DATA_LOSS, "Waiting to recover game data from apprewards since we have not yet loaded the current save game");
            Director.runOnMainThread("recoverData", () -> {
                // wait for savegame to load
                SaveManager.runWhenReady(RecoveryManager::downloadRecoveryData);
            });
        } else {
            downloadRecoveryData();
        }
    }

    private static void downloadRecoveryData() {
        // The network request runs on its own thread, and the error dialog for an empty rewards
        // list is posted back to the main thread.
        new Thread(() -> {
            IssueManager.LogIssue(IssueManager.IssueType.DATA_LOSS, "Recovering game data from apprewards");

            String userId = FirebaseAuthModule.getInstance().userId();
            Dictionary downloaded = null;

            try {
                downloaded = AppRewardsAPIClient.getInstance().downloadSaveData(userId, FirebaseAuthModule.getInstance().token, true);
            } catch (AppRewardsAPIClient.AppRewardsException e) {
                IssueManager.LogIssue(IssueManager.IssueType.DATA_LOSS, String.format("Error downloading data: %s", e.getMessage()));
                attemptingToLoadRecoveryData = false;
                return;
            } catch (IOException e) {
                IssueManager.LogIssue(IssueManager.IssueType.DATA_LOSS, String.format("Error parsing downloaded data: %s", e.getMessage()));
                attemptingToLoadRecoveryData = false;
                return;
            }

            String dataAsString;
            
            try {
                // Only the first entry of the rewards list is used; a missing list defaults to
                // empty, and any other unexpected shape, including a null response, falls into the
                // catch below.
                List<Dictionary> rewards = downloaded.getList("rewards", new ArrayList<>());
                // An empty list ends recovery with a non-modal dialog telling the player that
                // recovery data can only be applied once.
                if (rewards.isEmpty()) {
                    IssueManager.LogIssue(IssueManager.IssueType.DATA_LOSS, "No rewards available. This recovery data was probably already used. Can only be used once.");
                    attemptingToLoadRecoveryData = false;

                    Director.runOnMainThread("recoveryDataConsumed", () -> {
                        AnimationDialog.createDialog(null, "Error", "No recovery data available. A set of recovery data can only be applied once.", null, "OK", null).showNonModal(null);
                    });

                    return;
                }
                Dictionary reward = rewards.get(0);
                dataAsString = reward.getString("data");
            } catch (Exception e) {
                IssueManager.LogIssue(IssueManager.IssueType.DATA_LOSS, String.format("Downloaded data in unexpected format: %s", e.getMessage()));
                Log.e("Downloaded data in unexpected format", e);
                attemptingToLoadRecoveryData = false;
                return;
            }
            
            // The stored cloud-save choice is passed through unchanged along with the raw data
            // string.
            GameDataBackup.processDownloadedBackupData(dataAsString, _shouldDisableCloudSave);
            attemptingToLoadRecoveryData = false;
        }).start();

    }
}
