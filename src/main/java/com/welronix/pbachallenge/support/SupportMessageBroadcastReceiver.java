/*
 * Handles the "SupportRequestSubmitted" broadcast from the support form. It reads the email, name,
 * message and sendFullLogcat extras and runs the submission on a background thread.
 * performSupportRequest shows a cancelable pending dialog and calls
 * SupportManager.sendSupportRequest on that thread. It then dismisses the pending dialog, shows a
 * thank-you dialog on success, and resets the shared cancel flag and the submission guard.
 */
package com.welronix.pbachallenge.support;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.welronix.pbachallenge.ui.dialogs.AnimationDialog;
import com.welronix.pbachallenge.userdata.SaveManager;
import com.welronix.ui.Director;
import com.welronix.ui.control.DialogView;
import com.welronix.util.Log;

public class SupportMessageBroadcastReceiver extends BroadcastReceiver {
    /**
     * Static, so it is shared by every receiver instance, and SupportManager creates a new one
     * each time the form opens. Broadcasts arriving while it is set are ignored;
     * performSupportRequest clears it when done.
     */
    private static boolean isSubmittingRequest = false;
    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent.getAction() != null && intent.getAction().equals("SupportRequestSubmitted")) {
            if (!isSubmittingRequest) {
                isSubmittingRequest = true;
                Log.tagI("Support", "Submitting support request");
                String email = intent.getStringExtra("email");
                String name = intent.getStringExtra("name");
                String message = intent.getStringExtra("message");
                // Missing extra means only the reduced logcat is sent.
                boolean shouldSendFullLogcat = intent.getBooleanExtra("sendFullLogcat", false);
                Director.runOnBackgroundThread(() -> performSupportRequest(email, name, message, shouldSendFullLogcat));
            }
        }
    }

    private void performSupportRequest(String email, String name, String message, boolean shouldSendFullLogcat) {
        // Both dialogs are built up front on the background thread; the main thread only shows or
        // dismisses them.
        AnimationDialog pendingDialog = AnimationDialog.createDialog(SaveManager.getCurrentSaveGameOrNull(), "Sending request",
                "Please wait...", "", null, "Cancel");
        AnimationDialog completedDialog = AnimationDialog.createDialog(SaveManager.getCurrentSaveGameOrNull(), "Thank you for your feedback",
                "Your request has been submitted and we will "
                        + (email.equals("anonymous@helpdesk.example") ? "look at it" : "reply to you") + " soon",
                "", "ok", null);

        Director.runOnMainThread("supportSubmissionPending", () -> {
            DialogView.DialogResult result = pendingDialog.showModal().getResult();
            // Pressing Cancel raises AppSupportClient's shared flag, which sendSupportRequest
            // checks to suppress errors and report no success.
            if (result == DialogView.DialogResult.CANCEL) {
                AppSupportClient.setShouldCancelUpload(true);
            }
        });
        // Runs synchronously on this background thread, so the dialogs below reflect the finished
        // attempt.
        boolean didRequestComplete = SupportManager.sendSupportRequest(email, name, message, shouldSendFullLogcat);
        Director.runOnMainThread("dismissPendingDialog", pendingDialog::dismiss, true);
        if (didRequestComplete) {
            Director.runOnMainThread("supportSubmissionSuccessful", completedDialog::showModal);
        }
        // Cleared so the next submission does not start cancelled; the guard is released last.
        AppSupportClient.setShouldCancelUpload(false);
        isSubmittingRequest = false;
    }
}
