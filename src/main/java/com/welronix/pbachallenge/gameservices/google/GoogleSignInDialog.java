/*
 * Shows a dialog asking the player to sign in to Google Play Games and closes it by itself once an
 * authentication change notification finds the player signed in. When the dialog disappears, the
 * sign-in state at that moment picks which of two caller-supplied runnables runs, after the focus
 * displayer's pending actions are finished. The required flag only changes the title text.
 */
package com.welronix.pbachallenge.gameservices.google;

import com.welronix.pbachallenge.ui.dialogs.Dialog;
import com.welronix.pbachallenge.ui.focus.FocusManager;
import com.welronix.pbachallenge.userdata.SaveManager;
import com.welronix.pbachallenge.util.AnimationUtils;
import com.welronix.pbachallenge.util.IssueManager;
import com.welronix.system.analytics.Analytics;
import com.welronix.ui.Director;
import com.welronix.ui.animation.AnimationSequence;
import com.welronix.util.Notification;
import com.welronix.util.NotificationCenter;

public class GoogleSignInDialog extends Dialog {
    /**
     * Picks between the two title texts set in dialogWillAppear; the no-argument constructor sets
     * it true.
     */
    private boolean required;

    private class GoogleSignInAnimationDelegate extends Dialog.DialogDelegate {
        private void googleLogin() {
            // Starts a user-initiated sign-in; the dialog learns the outcome from the
            // authentication notification, not from this call.
            GoogleGameServicesInterface.beginUserInitiatedSignIn();
        }
    }

    public GoogleSignInDialog() {
        this(true);
    }

    public GoogleSignInDialog(boolean required) {
        super(SaveManager.getCurrentSaveGameOrNull());
        this.required = required;
        NotificationCenter.getDefaultCenter().addObserver(this, "authenticationChanged", "CSServicesManagerAuthenticationChanged", null);
    }

    @Override
    protected String getAnimationFileName() {
        return "dialog_google.animation";
    }

    @Override
    protected DialogDelegateInterface createDelegate() {
        return new GoogleSignInAnimationDelegate();
    }

    private Runnable onCloseAndSignedIn;
    public void display(Runnable onCloseAndSignedIn) {
        this.onCloseAndSignedIn = onCloseAndSignedIn;
        super.display();
    }

    private Runnable onCloseAndNotSignedIn;

    @Override
    protected void dialogWillAppear() {
        IssueManager.LogIssue(IssueManager.IssueType.DATA_LOSS, "Google sign-in dialog shown");
        // set the title depending on whether or not it's required
        AnimationUtils.setPropertyInAllSequences(getAnimation(), "dialogTitle", AnimationSequence.Property.TEXT, required ? "Google Play Games Sign-in Required" : "Sign in to Google Play Games");
    }

    private void authenticationChanged(Notification notification) {
        if(GoogleGameServicesInterface.getInstance().getSignedIn()) {
            Analytics.logEvent("login");
            // Dismissal is posted to the main thread instead of running inside the observer.
            Director.runOnMainThread("authenticationChanged", () -> doDismiss());
        }
    }

    @Override
    protected void dialogDidDisappear() {
        Runnable toRun;
        // Checked when the dialog disappears, so a sign-in that completes while it closes still
        // runs onCloseAndSignedIn.
        if(GoogleGameServicesInterface.getInstance().getSignedIn())
            toRun = onCloseAndSignedIn;
        else
            toRun = onCloseAndNotSignedIn;

        if(toRun != null) {
            Director.runOnMainThread("dialogDidDisappear", () -> {
                // Pending displayer actions are finished first so the runnable runs after them.
                FocusManager.getSharedManager().getDisplayer().finishAllActions();
                toRun.run();
            });
        }
    }

    public void setRunOnCloseIfNotSignedIn(Runnable onCloseAndNotSignedIn) {
        this.onCloseAndNotSignedIn = onCloseAndNotSignedIn;
    }
}
