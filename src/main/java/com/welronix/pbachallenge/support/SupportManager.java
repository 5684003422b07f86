/*
 * Builds and sends an in-app support request. showSupportRequestDialog registers a
 * SupportMessageBroadcastReceiver for the "SupportRequestSubmitted" action and opens the
 * SupportMessage activity. That receiver later calls sendSupportRequest on a background thread.
 * sendSupportRequest fills an AppSupportSubmitRequest with the user's text and device, app and
 * account identifiers. It then attaches files written to the cache by
 * createAndAttachFilesToRequest and submits the request through AppSupportClient.
 * AppSupportClient's shared cancel flag decides whether a failure shows an error dialog and
 * whether a completed upload counts as success.
 */
package com.welronix.pbachallenge.support;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;

import com.welronix.pbachallenge.MainApplication;
import com.welronix.pbachallenge.game.StoreData;
import com.welronix.pbachallenge.gamedata.UnityContentDistributionConfig;
import com.welronix.pbachallenge.ui.SupportMessage;
import com.welronix.pbachallenge.ui.dialogs.AnimationDialog;
import com.welronix.pbachallenge.userdata.GameDataBackup;
import com.welronix.pbachallenge.userdata.SaveGame;
import com.welronix.pbachallenge.userdata.SaveManager;
import com.welronix.pbachallenge.util.ConcreteIDs;
import com.welronix.pbachallenge.util.IssueManager;
import com.welronix.system.ConcreteApplication;
import com.welronix.system.Preferences;
import com.welronix.system.analytics.concrete.AppInstanceInfo;
import com.welronix.system.authentication.FirebaseAuthModule;
import com.welronix.system.saving.Store;
import com.welronix.ui.Director;
import com.welronix.util.Assert;
import com.welronix.util.ConfigManager;
import com.welronix.util.IssueDebug;
import com.welronix.util.Log;
import com.welronix.util.LogcatUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;

public class SupportManager {
    /**
     * Created eagerly; the private constructor makes getInstance the only way to reach it.
     */
    private static final SupportManager instance = new SupportManager();

    private SupportManager() {
    }

    public static SupportManager getInstance() {
        return instance;
    }

    public void showSupportRequestDialog() {
        // A new receiver is made on each call. It is registered only on SDK level O and above,
        // with RECEIVER_NOT_EXPORTED so that only broadcasts from within the app reach it.
        SupportMessageBroadcastReceiver supportMessageBroadcastReceiver = new SupportMessageBroadcastReceiver();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            MainApplication.getMainApplication().registerReceiver(supportMessageBroadcastReceiver, new IntentFilter("SupportRequestSubmitted"), Context.RECEIVER_NOT_EXPORTED);
        }

        MainApplication mainApplication = MainApplication.getMainApplication();

        Intent intent = new Intent(mainApplication.getApplicationContext(), SupportMessage.class);
        mainApplication.startActivity(intent);
    }

    /**
     * Returns true only when the attachments were built and the request submitted without the user
     * cancelling. Any AppSupportRequestException or IOException returns false.
     */
    public static boolean sendSupportRequest(String email, String name, String message, boolean shouldIncludeAllLogcatData) {
        // The subject is not typed by the user; getSubject derives it from the message.
        AppSupportSubmitRequest submitRequest = new AppSupportSubmitRequest(email)
                .withName(name)
                .withMessage(message)
                .withSubject(getSubject(message))
                .withAppVersion("3.27.0 (325900)")
                .withDevice(Build.MANUFACTURER + "/" + Build.DEVICE + "/" + Build.MODEL)
                .withOsVersion(Build.VERSION.RELEASE + " (SDK Level " + Build.VERSION.SDK_INT + ")")
                .withSauronID(String.valueOf(AppInstanceInfo.getCurrentAppInstanceInfo().getUserID()))
                .withAndroidID(ConcreteApplication.getConcreteApplication().getPersistentID())
                .withAndroidAdID(ConcreteApplication.getConcreteApplication().getAndroidAdID())
                .withRemoteRevision(UnityContentDistributionConfig.GetCurrentTarget().name().charAt(0) + StoreData.getStoreVersion())
                .withConcreteDeviceID(ConcreteIDs.getInstance().getConcreteDeviceID())
                .withConcreteGlobalID(ConcreteIDs.getInstance().getConcreteGlobalID())
                .withAuthID(FirebaseAuthModule.getInstance().userId());

        try {
            // Attachments must be written before submitting. An IOException rethrown from the
            // helper lands in the catch below.
            submitRequest = createAndAttachFilesToRequest(submitRequest, shouldIncludeAllLogcatData);
            AppSupportClient.getInstance().submitRequest(submitRequest);
        } catch (AppSupportRequestException | IOException e) {
            // A failure after the user pressed Cancel is expected, so the error dialog is only
            // scheduled when no cancel was requested.
            if (!AppSupportClient.getShouldCancelUpload()) {
                Director.runOnMainThread("supportSubmissionResponse", () -> {
                    AnimationDialog animationDialog = AnimationDialog.createDialog(SaveManager.getCurrentSaveGameOrNull(), "Error submitting your request",
                            "Please check your internet connection and try again. If this problem persists, please contact support@helpdesk.example and we can help address your feedback.",
                            "", "ok", null);
                    animationDialog.showModal();
                }, 0.25f);
            }
            return false;
        }
        // Even after a successful submit, a cancel raised meanwhile makes this false, so the
        // caller skips the thank-you dialog.
        return !AppSupportClient.getShouldCancelUpload();
    }

    /**
     * Fire-and-forget: the callback only logs the backup result and does not affect the request.
     */
    private static void backUpGameData(SaveGame saveGame) {
        GameDataBackup.backupNow(saveGame, (error, errorMessage) -> Log.d("Error report upload completed: Error=%s, errorMessage=%s", error, errorMessage));
    }

    /**
     * Writes each attachment into the cache and adds them in this order: app log copy, cached
     * config, logcat, per-issue debug files, save game and preferences. The cache extension is
     * overridden for the text and binary files. The finally block clears it so later Store users
     * do not inherit it.
     */
    private static AppSupportSubmitRequest createAndAttachFilesToRequest(AppSupportSubmitRequest request, boolean shouldIncludeAllLogcatData) throws IOException {
        SaveGame saveGame = SaveManager.getCurrentSaveGameOrNull();
        if (saveGame != null) { // Only try to back up the game data if there's a game...
            backUpGameData(saveGame);
        }
        try {
            // From here on, the cache files created for the text attachments get the ".txt"
            // extension.
            Store.overrideExtension(".txt", Store.StoreLocationType.CACHE);
            File concreteLogs = Store.getFile("CSLogs", Store.StoreLocationType.CACHE);
            try (FileOutputStream concreteLogsOutputStream = new FileOutputStream(concreteLogs)) {
                Log.copyLogFile(concreteLogsOutputStream);
            }
            request.addAttachmentFile(concreteLogs);

            File configData = Store.getFile("CachedConfig", Store.StoreLocationType.CACHE);
            try (FileWriter configWriter = new FileWriter(configData)) {
                configWriter.write(ConfigManager.getCachedConfiguration().toString());
            }
            request.addAttachmentFile(configData);

            File logcatFile = Store.getFile("logcat", Store.StoreLocationType.CACHE);
            try (FileWriter logcatWriter = new FileWriter(logcatFile)) {
                // The flag is negated on the way in, so asking for all logcat data passes false as
                // the second argument.
                logcatWriter.write(LogcatUtil.collectLogMessages(null, !shouldIncludeAllLogcatData));
            }
            request.addAttachmentFile(logcatFile);

            // Only issues that have an IssueDebug entry produce a file, named "issue_" plus the
            // issue string.
            for (String issue : IssueManager.GetIssues()) {
                IssueDebug issueDebug = IssueDebug.getIssueDebug(issue);
                if (issueDebug != null) {
                    File issueDebugFile = Store.getFile("issue_" + issue, Store.StoreLocationType.CACHE);
                    try (FileWriter issueWriter = new FileWriter(issueDebugFile)) {
                        issueWriter.write(issueDebug.getContents());
                    }
                    request.addAttachmentFile(issueDebugFile);
                }
            }

            // The save data is raw bytes, so the extension switches to ".bin" before that file is
            // created.
            Store.overrideExtension(".bin", Store.StoreLocationType.CACHE);

            if (saveGame != null) {
                File saveGameFile = Store.getFile("savegame", Store.StoreLocationType.CACHE);
                FileOutputStream saveGameOutputStream = new FileOutputStream(saveGameFile);
                saveGameOutputStream.write(SaveManager.getInstance().saveDataToByteArray(saveGame));
                saveGameOutputStream.close();
                request.addAttachmentFile(saveGameFile);
            }

            // Preferences are flushed to disk first so the attached file reflects current values;
            // it comes from the default store location, not the cache.
            Preferences.getSharedPreferences().savePreferences();
            request.addAttachmentFile(Store.getFile("Preferences", Store.getDefaultStoreLocation()));
        } catch (IOException e) {
            // Both failure kinds are reported through Assert.failSeverely and rethrown unchanged.
            // IOException reaches sendSupportRequest's handler, while runtime exceptions are not
            // caught there.
            Assert.failSeverely("Error getting data files for Zendesk support request: " + e.getMessage());
            throw e; // Rethrow
        } catch (Exception e) {
            Assert.failSeverely("Unexpected error getting data files for Zendesk support request: " + e.getMessage());
            throw e;
        } finally {
            // Resetting to null runs on success and on failure alike.
            Store.overrideExtension(null, Store.StoreLocationType.CACHE);
        }
        return request;
    }

    /**
     * A message of 120 characters or fewer is only trimmed. A longer one is cut before the last
     * whitespace in its first 120 characters. For example, a 130-character message with its last
     * space in that range at index 100 yields its first 100 characters, trimmed. If those 120
     * characters hold no whitespace, the loop ends and the full message is returned trimmed.
     */
    private static String getSubject(String message) {
        if (message.length() > 120) {
            // Find the last whitespace in the first 120 chars
            String start = message.substring(0, 120);
            for (int i = start.length() - 1; i >= 0; i--) {
                if (Character.isWhitespace(start.charAt(i))) {
                    return start.substring(0, i).trim();
                }
            }
        }
        return message.trim();
    }
}
