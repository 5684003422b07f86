/*
 * Shows a native Android alert and blocks the caller until the user answers, returning the button
 * that ended it.
 */
package com.welronix.pbachallenge.ui.dialogs;

import android.app.AlertDialog;

import com.welronix.system.ConcreteApplication;
import com.welronix.ui.Director;
import com.welronix.ui.control.DialogView;

public class DebugAlert {
    /**
     * The dialog is built on the UI thread while the caller waits in the Director's modal input
     * handler. Each button or cancel listener writes its result into the one-element array, which
     * the lambdas can change, and stops that handler so the call returns. Without a cancel title
     * the alert cannot be cancelled, so OK is the way out.
     */
    public static DialogView.DialogResult ShowAlert(final CharSequence title, final CharSequence message, final CharSequence okButtonTitle, final CharSequence cancelButtonTitle)
    {
        final DialogView.DialogResult[] result = new DialogView.DialogResult[1];
        Director.runOnUiThread(() -> {
            AlertDialog.Builder builder = new AlertDialog.Builder(ConcreteApplication.getConcreteApplication())
                    .setTitle(title)
                    .setMessage(message);

            if (okButtonTitle != null) {
                builder.setPositiveButton(okButtonTitle, (dialog, which) -> {
                    result[0] = DialogView.DialogResult.OK;
                    Director.stopRunningModalInputHandler();
                });
            }

            if (cancelButtonTitle != null) {
                builder.setNegativeButton(cancelButtonTitle, (dialog, which) -> {
                    result[0] = DialogView.DialogResult.CANCEL;
                    Director.stopRunningModalInputHandler();
                });

                builder.setOnCancelListener((dialog) -> {
                    result[0] = DialogView.DialogResult.CANCEL;
                    Director.stopRunningModalInputHandler();
                });
            } else {
                builder.setCancelable(false);
            }

            builder.show();
        }, false);

        Director.startRunningModalInputHandler();
        return result[0];
    }
}
