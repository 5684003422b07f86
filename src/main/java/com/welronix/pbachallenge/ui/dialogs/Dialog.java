/*
 * Base class for full-screen overlay dialogs driven by an animation file with "dialog open" and
 * "dialog close" sequences. display pushes a focus layer, loads the animation once, plays the open
 * sequence and adds the view, plus an optional dark backdrop, as overlays. The animation delegate
 * calls dialogDidAppear when opening ends and runs the close actions when closing ends. Dismissal
 * also goes through the delegate: dialogWillDisappear runs first, then doDismiss plays the close
 * sequence. While the cloud save is not ready the dialog is detached; once it is ready again, the
 * dialog is restored, or closed if the save game was replaced.
 */
package com.welronix.pbachallenge.ui.dialogs;

import com.welronix.pbachallenge.ui.AnimationDelegate;
import com.welronix.pbachallenge.ui.focus.FocusLayer;
import com.welronix.pbachallenge.ui.focus.FocusManager;
import com.welronix.pbachallenge.userdata.SaveGame;
import com.welronix.pbachallenge.userdata.SaveManager;
import com.welronix.ui.Director;
import com.welronix.ui.View;
import com.welronix.ui.Window;
import com.welronix.ui.animation.Animation;
import com.welronix.ui.animation.AnimationSequence;
import com.welronix.ui.animation.AnimationView;
import com.welronix.ui.event.KeyEvent;
import com.welronix.util.AnchorAlignment;
import com.welronix.util.Notification;
import com.welronix.util.NotificationCenter;
import com.welronix.util.Point;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

public abstract class Dialog extends View {
    public interface DialogDelegateInterface extends AnimationView.Delegate {
        public void dismiss();
        public void leftButton();
    }

    /**
     * Forwards sequence-end events and dismiss requests to the dialog it was built with; a
     * subclass supplies its own delegate through createDelegate.
     */
    public static class StaticDialogDelegate extends AnimationDelegate implements DialogDelegateInterface {
        protected Dialog parent;

        public StaticDialogDelegate(Dialog parent)
        {
            this.parent = parent;
        }

        /**
         * The sequence names tie the animation to the life cycle: finishing "dialog close" tears
         * the dialog down, and finishing "dialog open" reports it as shown.
         */
        public void didFinishSequence(AnimationView animationView, AnimationSequence sequence) {
            if (sequence.getName().equals("dialog close")) {
                parent.performActionsNecessaryOnDialogClose();
            } else if (sequence.getName().equals("dialog open")) {
                parent.dialogDidAppear();
            }
        }

        public void dismiss() {
            parent.dialogWillDisappear();
            parent.doDismiss();
        }

        /**
         * The left button dismisses the dialog unless a subclass overrides this.
         */
        public void leftButton() {
            dismiss();
        }
    }

    /**
     * Inner variant bound to the enclosing dialog, so a subclass's inner delegate can reach that
     * dialog's members.
     */
    public class DialogDelegate extends StaticDialogDelegate {
        public DialogDelegate() {
            super(Dialog.this);
        }
    }

    protected DialogDelegateInterface delegate;

    private Animation animation;
    private AnimationView animationView;
    private View blackBackground;

    private FocusLayer myLayer;
    private boolean restoreWhenSaveReady;
    private boolean closedDueToGameReload;

    public final SaveGame saveGame;

    /**
     * createDelegate is called from this constructor, before a subclass constructor body runs, so
     * an override must not depend on fields that body sets.
     */
    public Dialog(SaveGame saveGame) {
        this.saveGame = saveGame;
        animationView = new AnimationView();
        addSubview(animationView);
        setSize(Director.screenSize);

        delegate = createDelegate();
        animationView.setDelegate(delegate);
    }

    protected DialogDelegateInterface createDelegate() {
        return new DialogDelegate();
    }

    protected String getDialogName() {
        return getAnimationFileName();
    }

    public void display() {
        FirebaseCrashlytics.getInstance().setCustomKey("last_dialog", getDialogName());
        closedDueToGameReload = false;
        myLayer = FocusManager.getSharedManager().pushLayer();
        myLayer.addValidRootView(this);

        // The animation is loaded and centred only once. Later calls replay the open sequence on
        // it and do not call animationCreated again.
        if (animation == null) {
            animation = Animation.load(getAnimationFileName(), true);
            animationCreated();
            animationView.setSequence(animation.getSequence("dialog open"));
            Point p = AnchorAlignment.align(AnchorAlignment.MIDDLE_CENTER, animationView.getSize(), Director.screenSize);
            animationView.setPosition((int) p.x, (int) p.y);
        } else {
            animationView.setSequence(animation.getSequence("dialog open"));
        }

        dialogWillAppear();

        // The backdrop view is created once and kept until dismissal clears it.
        if (darkenBackground()) {
            if (blackBackground == null) {
                blackBackground = new View();
                blackBackground.setBackgroundColor(0, 0, 0, 0.5f);
                blackBackground.setSize(Director.screenSize);
            }

            Director.addOverlayView(blackBackground);
        }

        Director.addOverlayView(this);
        FocusManager.getSharedManager().reactivateDisplayer();

        // Save notifications are watched only when the dialog has a save game.
        if (saveGame != null) {
            NotificationCenter.getDefaultCenter().addObserver(this, "saveNotReady", "SaveManagerCloudSaveNotReady", null);
            NotificationCenter.getDefaultCenter().addObserver(this, "saveReady", "SaveManagerCloudSaveReady", null);
        }
    }

    /**
     * Runs on the main thread. A dialog that is not on a window is left alone; otherwise it is
     * removed together with its focus layer and marked for restoring.
     */
    private void saveNotReady(Notification notification) {
        Director.runOnMainThread("saveNotReady", () -> {
            restoreWhenSaveReady = getWindow() != null;
            if (restoreWhenSaveReady) {
                removeFromParent();
                FocusManager.getSharedManager().removeLayer(myLayer);
            }
        });
    }

    private void saveReady(Notification notification) {
        if (restoreWhenSaveReady) {
            // A different current save game means the game reloaded. The dialog then runs its
            // close actions instead of reappearing and records why for getClosedDueToGameReload.
            if (saveGame != SaveManager.getInstance().getCurrentSaveGame()) {
                closedDueToGameReload = true;
                if (blackBackground != null) {
                    blackBackground.removeFromParent();
                    blackBackground = null;
                }
                // Force us to pretend to be killed.
                performActionsNecessaryOnDialogClose();
            } else {
                Director.addOverlayView(this);
                // Restores the same focus layer the dialog had, not a new one.
                FocusManager.getSharedManager().pushLayer(myLayer);
                FocusManager.getSharedManager().reactivateDisplayer();
            }
        }
    }

    public boolean getClosedDueToGameReload() {
        return closedDueToGameReload;
    }

    protected void animationCreated() {

    }

    public void dismiss() {
        delegate.dismiss();
    }

    protected boolean darkenBackground() {
        return true;
    }

    protected abstract String getAnimationFileName();

    protected void dialogWillAppear() {

    }

    protected void dialogDidAppear() {

    }

    protected void dialogWillDisappear() {

    }

    protected void dialogDidDisappear() {

    }

    public Animation getAnimation() {
        return animation;
    }

    public AnimationView getAnimationView() {
        return animationView;
    }

    public void didMoveFromWindow(Window fromWindow) {
        if (Director.getCurrentScene() instanceof AnimationDialog.KeyViewResetter) {
            // A non-null fromWindow means the dialog is leaving a window, so the scene pops it as
            // key view; arriving on a window pushes it.
            if (fromWindow != null) {
                ((AnimationDialog.KeyViewResetter)Director.getCurrentScene()).popKeyView(this);
            } else {
                ((AnimationDialog.KeyViewResetter)Director.getCurrentScene()).pushKeyView(this);
            }
        }
        super.didMoveFromWindow(fromWindow);
    }


    /**
     * Escape dismisses the dialog and reports the key as handled.
     */
    public boolean escapePressed(KeyEvent event) {
        delegate.dismiss();
        return true;
    }

    protected void doDismiss() {
        // The backdrop is removed at once. When no animation is loaded there is no close sequence
        // to wait for, so the close actions run directly.
        if (blackBackground != null) {
            blackBackground.removeFromParent();
            blackBackground = null;
        }

        if (animation != null) {
            animationView.setSequence(animation.getSequence("dialog close"));
        } else {
            performActionsNecessaryOnDialogClose();
        }
    }

    /**
     * Runs once closing ends: it notifies the subclass, then detaches the view and its focus
     * layer.
     */
    protected void performActionsNecessaryOnDialogClose() {
        dialogDidDisappear();
        removeFromParent();
        FocusManager.getSharedManager().removeLayer(myLayer);
        // display registers these again, so a dialog displayed anew holds one of each.
        NotificationCenter.getDefaultCenter().removeObserver(this, "SaveManagerCloudSaveNotReady", null);
        NotificationCenter.getDefaultCenter().removeObserver(this, "SaveManagerCloudSaveReady", null);
    }
}
