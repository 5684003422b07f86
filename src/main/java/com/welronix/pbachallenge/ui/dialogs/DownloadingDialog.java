/*
 * Shows a download in progress for one object from a PackageLoader and closes itself when the
 * loader reports that it finished or failed. Progress comes from polling the loader on the main
 * thread every 0.7 while bytes remain; polling starts once the delegate builds the content
 * animation. Completion and failure arrive as notifications, filtered by the object's identity.
 * Both outcomes show a message and schedule dismiss after 1.0. dialogDidDisappear then chooses
 * which callback runs from the complete and displayErrorMessageOnClose flags, and runReceipt holds
 * the pending poll so that loadFinished, loadFailed and dialogDidDisappear can cancel it.
 */
package com.welronix.pbachallenge.ui.dialogs;

import com.welronix.pbachallenge.gamedata.PackageLoader;
import com.welronix.pbachallenge.ui.PowerBar;
import com.welronix.pbachallenge.userdata.SaveGame;
import com.welronix.pbachallenge.util.StringUtils;
import com.welronix.ui.Director;
import com.welronix.ui.View;
import com.welronix.ui.animation.AnimatedViewInfo;
import com.welronix.ui.animation.Animation;
import com.welronix.ui.animation.AnimationSequence;
import com.welronix.ui.animation.AnimationUtils;
import com.welronix.ui.animation.AnimationView;
import com.welronix.ui.animation.AnimationViewCommonDelegate;
import com.welronix.ui.control.AnimationButton;
import com.welronix.util.Notification;
import com.welronix.util.NotificationCenter;

public class DownloadingDialog<TObj> extends ContentDialog {
    private PackageLoader<TObj> loader;
    private TObj obj;
    private Runnable onCancelOrError;
    private Runnable onComplete;
    private PowerBar progressBar;
    /**
     * Starts at -1 so the first poll always counts as a change and writes the size text, even at
     * zero bytes.
     */
    private int lastBytes = -1;
    private boolean complete;
    /**
     * Handle of the scheduled poll; null when no poll is pending.
     */
    private Object runReceipt;
    private DownloadingDialogDelegate delegate;
    private Animation contentAnimation;
    private boolean displayErrorMessageOnClose;

    /**
     * 
     * @param saveGame the SaveGame this dialog is for
     * @param loader the PackageLoader we're downloading from
     * @param obj the object we're downloading
     * @param onCancelOrError Runnable to run when the dialog is canceled or an error occurs. This will not be run if the dialog completes or if it was closed due to a game reload.
     * @param onComplete Runnable to run when the dialog completes. This will not be run if the dialog is canceled, if an error occurs, or if it was closed due to a game reload.
     */
    public DownloadingDialog(SaveGame saveGame, PackageLoader<TObj> loader, TObj obj, Runnable onCancelOrError,
            Runnable onComplete) {
        super(saveGame);
        this.loader = loader;
        this.obj = obj;
        this.onCancelOrError = onCancelOrError;
        this.onComplete = onComplete;

        // The second argument matches the private handler names loadFinished and loadFailed below,
        // so keep them in step if either is renamed.
        NotificationCenter.getDefaultCenter().addObserver(this, "loadFinished", "PBAPackageLoadFinished", null);
        NotificationCenter.getDefaultCenter().addObserver(this, "loadFailed", "PBAPackageLoadFailed", null);

        // Made here, before any delegate exists, because the delegate's view creator hands out
        // this same instance for powerbarGreen.
        progressBar = new PowerBar("powerbar_green");
        progressBar.setValue(0.0f, false);

        // In this case loadFinished runs before the content animation exists, so it only sets the
        // flags and schedules the close; dialogWillAppear later applies the continue button state.
        if (loader.canLoadObject(obj)) {
            // The object is already available, so finish right away.
            loadFinished(null);
        }
    }

    @Override
    protected DialogDelegateInterface createDelegate() {
        if (delegate == null) {
            delegate = new DownloadingDialogDelegate();
        }
        return delegate;
    }

    @Override
    protected String getContentFileName() {
        return "dialogcontent_downloadingvenue.animation";
    }

    @Override
    protected String getDialogTitle() {
        return "Downloading " + loader.getNameOfObject(obj) + "...";
    }

    /**
     * Called from the delegate when the content sequence is built. Storing the animation here is
     * what lets updateProgress and displayMessageAndClose write text, and the first updateProgress
     * call starts the polling loop.
     */
    private void configureAnimation(Animation animation) {
        contentAnimation = animation;
        AnimationSequence downloadingVenueSequence = animation.getSequence("downloadingvenue");
        AnimationUtils.setProperty(animation, downloadingVenueSequence, "venuename", AnimationSequence.Property.TEXT,
                loader.getNameOfObject(obj));
        updateProgress();
    }

    /**
     * Reads the loader's counts, refreshes the text and bar only when the byte count changed, then
     * reschedules itself. Example: 512000 of 1024000 bytes gives the two formatted sizes and a bar
     * at 0.5; 1024000 of 1024000 shows Processing... and stops polling.
     */
    private void updateProgress() {
        int bytes = loader.downloadedBytesOfObject(obj);
        int total = loader.sizeOfObject(obj);

        if (bytes != lastBytes) {
            String size;
            if (bytes == total) {
                size = "Processing...";
            } else {
                size = StringUtils.formatSize(bytes) + "/" + StringUtils.formatSize(total);
            }
            AnimationUtils.setProperty(contentAnimation, "downloadingvenue", "venuesize",
                    AnimationSequence.Property.TEXT, size);

            // The bar and lastBytes only move forward; a smaller count still rewrites the text but
            // leaves the bar where it was. Math.min caps the fill at 1 if bytes exceed total.
            if (bytes > lastBytes) {
                progressBar.setValue(Math.min((float)bytes / total, 1.0f), true);
                lastBytes = bytes;
            }
        }

        // Keeps polling every 0.7 until the downloaded count reaches the total.
        if (bytes < total) {
            runReceipt = Director.runOnMainThread("updateProgress", this::updateProgress, 0.7f);
        } else {
            runReceipt = null;
        }
    }

    private void loadFinished(Notification notification) {
        // A null notification is the direct call from the constructor; otherwise only
        // notifications whose obj is this exact object (identity, not equals) are handled.
        if (notification == null || notification.getUserInfo().get("obj") == obj) {
            Director.cancelRunOnMainThread(runReceipt);
            complete = true;
            runReceipt = null;

            // Fills the bar when the last poll saw fewer bytes than the total, as happens when
            // completion arrives between polls.
            if (lastBytes < loader.sizeOfObject(obj)) {
                progressBar.setValue(1.0f, true);
            }
            displayMessageAndClose("Complete");
            setContinueButtonEnabled(true);
        }
    }
    
    private void loadFailed(Notification notification) {
        // Same identity filter as loadFinished. complete stays false, so the close ends in
        // onCancelOrError, preceded by the error dialog because of the flag set below.
        if (notification.getUserInfo().get("obj") == obj) {
            Director.cancelRunOnMainThread(runReceipt);
            runReceipt = null;
            displayErrorMessageOnClose = true;
            displayMessageAndClose("Error");
        }
    }

    private void displayMessageAndClose(String message) {
        // contentAnimation is still null when the load finished inside the constructor, so the
        // text step is skipped then.
        if (contentAnimation != null) {
            AnimationUtils.setProperty(contentAnimation, "downloadingvenue", "venuesize",
                    AnimationSequence.Property.TEXT, message);
        }

        // Closes after 1.0 so the message stays visible briefly; dismiss goes through the
        // delegate.
        Director.runOnMainThread("displayMessageAndClose", this::dismiss, 1.0f);
    }

    @Override
    protected void dialogWillAppear() {
        // Applies a completion that happened before the dialog's views existed.
        setContinueButtonEnabled(complete);
        super.dialogWillAppear();
    }

    /**
     * Shows and enables the button_blue_R view only when enabled is true; does nothing if that
     * view is missing or is not an AnimationButton.
     */
    private void setContinueButtonEnabled(boolean enabled) {
        View view = getViewWithID("button_blue_R");
        if (view instanceof AnimationButton) {
            ((AnimationButton) view).setDisabled(!enabled);
            view.setVisible(enabled);
        }
    }
    
    @Override
    public void dismiss() {
        delegate.dismiss();
    }
    
    @Override
    protected void dialogWillDisappear() {
        // Stops late load notifications from reaching a dialog that is closing.
        NotificationCenter.getDefaultCenter().removeObserver(this, "PBAPackageLoadFinished", null);
        NotificationCenter.getDefaultCenter().removeObserver(this, "PBAPackageLoadFailed", null);
    }
    
    @Override
    protected void dialogDidDisappear() {
        // Runs after a dismiss and after a game reload closes the dialog, so the poll stops either way.
        Director.cancelRunOnMainThread(runReceipt);
        runReceipt = null;
        // A reload runs no callback and a completed load runs onComplete. Otherwise a failure
        // first shows the error dialog and then onCancelOrError runs, so pressing Dismiss
        // mid-download runs only onCancelOrError.
        if (!getClosedDueToGameReload()) {
            if (complete) {
                if (onComplete != null) {
                    onComplete.run();
                }
            } else {
                if (displayErrorMessageOnClose) {
                    AnimationDialog.showDialog(null, "Error", "Please ensure that you are connected to the internet and try again. If the problem persists, try restarting your device.", "Error Downloading", "OK", null);
                }
                if (onCancelOrError != null) {
                    onCancelOrError.run();
                }
            }
        }
        super.dialogDidDisappear();
    }

    @Override
    protected String getLeftButtonTitle() {
        return "Dismiss";
    }
    
    /**
     * True once loadFinished has run for this object.
     */
    public boolean getDownloadCompleted() {
        return complete;
    }
    
    private class DownloadingDialogDelegate extends DialogDelegate {
        public DownloadingDialogDelegate() {
            super();
            // The empty updater leaves the progress bar untouched when custom views are updated.
            // The creator supplies the dialog's own progressBar, so the bar updateProgress drives
            // is the one shown.
            AnimationViewCommonDelegate.CustomViewUpdater updater = (animationView, animation, sequenceDict, parentView, viewInfo, view) -> {
            };
            AnimationViewCommonDelegate.CustomViewCreator creator = (animationView, animation, sequenceDict, parentView, viewInfo) -> {
                return progressBar;
            };
            setViewUpdater("powerbarGreen", updater);
            setViewCreator("powerbarGreen", creator);
        }
        
        @Override
        public void leftButton() {
            super.leftButton();
        }
        
        @Override
        public void dismiss() {
            super.dismiss();
        }

        /**
         * Calls the base dismiss directly.
         */
        public void rightButton() {
            super.dismiss();
        }
        
        /**
         * Configures the dialog against the loaded animation, then uses its downloadingvenue
         * sequence for the custom view.
         */
        @Override
        protected AnimationSequence getCustomViewSequence(AnimationView animationView, AnimatedViewInfo animatedView,
                AnimationView parentAnimationView, Animation animation) {
            DownloadingDialog.this.configureAnimation(animation);
            return animation.getSequence("downloadingvenue");
        }
        
        @Override
        protected void updateFocusItem(AnimationView animationView, AnimatedViewInfo animationViewInfo, View view) {
            // Skips the base focus update for button_blue_R, whose visibility
            // setContinueButtonEnabled controls.
            if (!animationViewInfo.getIdentifier().equals("button_blue_R")) {
                super.updateFocusItem(animationView, animationViewInfo, view);
            }
        }
    }
}
