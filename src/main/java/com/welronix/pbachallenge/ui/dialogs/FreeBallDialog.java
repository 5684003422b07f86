/*
 * Shows a full-screen animated notice for a bowling ball, filling in text and icon from the ball
 * and the save game, centered on the screen. It builds its views on a focus layer that it pushes
 * and pops during construction, then pushes that stored layer again in show(), which callers must
 * invoke to display it. While the cloud save is not ready it takes itself off screen, and it
 * restores itself when the same save is current again. Finishing the dialog close sequence removes
 * the view, its focus layer and its notification observers.
 */
package com.welronix.pbachallenge.ui.dialogs;

import com.welronix.pbachallenge.game.BowlingBall;
import com.welronix.pbachallenge.ui.AnimationDelegate;
import com.welronix.pbachallenge.ui.focus.FocusLayer;
import com.welronix.pbachallenge.ui.focus.FocusManager;
import com.welronix.pbachallenge.userdata.SaveGame;
import com.welronix.pbachallenge.userdata.SaveManager;
import com.welronix.pbachallenge.util.AnimationUtils;
import com.welronix.ui.Director;
import com.welronix.ui.View;
import com.welronix.ui.animation.Animation;
import com.welronix.ui.animation.AnimationSequence;
import com.welronix.ui.animation.AnimationView;
import com.welronix.util.AnchorAlignment;
import com.welronix.util.Notification;
import com.welronix.util.NotificationCenter;
import com.welronix.util.Point;

public class FreeBallDialog extends View {
    private final SaveGame saveGame;
    private Animation animation;
    private AnimationView animationView;
    private FreeBallDialogAnimationDelegate delegate;
    private FocusLayer myLayer;
    private boolean restoreWhenSaveReady;

    public FreeBallDialog(SaveGame saveGame, BowlingBall ball, String dialogText) {
        this.saveGame = saveGame;

        // Views built between this push and the popLayer below are set up with a fresh layer on
        // top; popping keeps that layer in myLayer without leaving it active until show().
        FocusManager.getSharedManager().pushLayer();

        animation = Animation.load("dialog_specialBall.animation", true);

        animationView = new AnimationView();
        setSize(Director.screenSize);

        delegate = new FreeBallDialogAnimationDelegate();
        animationView.setDelegate(delegate);

        configureAnimation(ball, dialogText);

        animationView.setSequence(animation.getSequence("dialog open"));

        // Centering uses the animation view's size after the opening sequence has been set.
        Point position = AnchorAlignment.align(AnchorAlignment.MIDDLE_CENTER, animationView.getSize(),
                Director.screenSize);
        animationView.setPosition((int) position.x, (int) position.y);

        addSubview(animationView);

        myLayer = FocusManager.getSharedManager().popLayer();

        // The observer strings match the private handlers saveNotReady and saveReady.
        NotificationCenter.getDefaultCenter().addObserver(this, "saveNotReady", "SaveManagerCloudSaveNotReady",
                null);
        NotificationCenter.getDefaultCenter().addObserver(this, "saveReady", "SaveManagerCloudSaveReady", null);
    }

    private void saveNotReady(Notification n) {
        Director.runOnMainThread("saveNotReady", () -> {
            // Only a dialog attached to a window is hidden and marked for restore; one not yet
            // shown stays unflagged, so saveReady will not show it.
            restoreWhenSaveReady = getWindow() != null;
            if (restoreWhenSaveReady) {
                removeFromParent();
                FocusManager.getSharedManager().removeLayer(myLayer);
            }
        });
    }

    private void saveReady(Notification n) {
        // Restores only if saveNotReady hid this dialog and its save game is still the current
        // one.
        if (restoreWhenSaveReady && saveGame == SaveManager.getInstance().getCurrentSaveGame()) {
            show();
        }
    }

    private void configureAnimation(BowlingBall ball, String dialogText) {
        // Set in every sequence so the opening and closing sequences show the same text.
        AnimationUtils.setPropertyInAllSequences(animation, "dialogText", AnimationSequence.Property.TEXT, dialogText);
        AnimationUtils.setPropertyInAllSequences(animation, "ballName", AnimationSequence.Property.TEXT, ball.getName());
        AnimationUtils.setPropertyInAllSequences(animation, "ballStat", AnimationSequence.Property.TEXT,
                ball.getBonusDescription(saveGame));
        String ballIconName = ball.getIconName();
        // Replaces the placeholder image ballicon_house.ctx with this ball's icon.
        AnimationUtils.addSubstituteImage(animation, "ballicon_house.ctx", ballIconName);

        AnimationUtils.setPropertyInAllSequences(animation, "unlockedBallImage",
                AnimationSequence.Property.IMAGE_NAME, ballIconName);
    }

    public void show() {
        Director.getKeyWindow().addSubview(this);
        FocusManager.getSharedManager().pushLayer(myLayer);
    }

    private class FreeBallDialogAnimationDelegate extends AnimationDelegate {
        @Override
        public void didFinishSequence(AnimationView parent, AnimationSequence sequence) {
            // The only place observers are removed, so until the close sequence finishes the
            // dialog keeps reacting to save readiness.
            if (sequence.getName().equals("dialog close")) {
                removeFromParent();
                FocusManager.getSharedManager().removeLayer(myLayer);
                NotificationCenter.getDefaultCenter().removeObserver(FreeBallDialog.this);
            }
        }

        private void close() {
            animationView.setSequence(animation.getSequence("dialog close"));
        }
    }
}
