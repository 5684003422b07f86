/*
 * Drives the on-screen hook indicator during a roll: state transitions decide when it is shown,
 * active and reset, while a Delegate supplies the hook rating, hook input and ball speed it
 * displays. Per-frame updates run only while bowling. They stop once a gutter-ball notification
 * arrives and can resume after the next SETUP clears that flag. The component subscribes to that
 * notification when added to the controller and unsubscribes when removed or disposed.
 */
package com.welronix.pbachallenge.game.components;

import com.welronix.pbachallenge.game.CheatCodes;
import com.welronix.pbachallenge.game.GameController;
import com.welronix.pbachallenge.game.GameController.GameControllerState;
import com.welronix.pbachallenge.ui.HookIndicator;
import com.welronix.util.Notification;
import com.welronix.util.NotificationCenter;

public class HookIndicatorComponent extends GameController.GameComponentAdapter {
    private HookIndicator hookIndicator;
    private Delegate delegate;
    private boolean hookIndicatorVisible;
    /**
     * Set by the gutter-ball notification and cleared on SETUP; while it is true, needsUpdates
     * returns false.
     */
    private boolean gutterBall;

    private GameController controller;

    public HookIndicatorComponent() {
        hookIndicator = new HookIndicator();
    }

    @Override
    public void addedToController(GameController controller) {
        this.controller = controller;

        // Routes the simulation's gutter-ball notification to gutterBallBowled.
        NotificationCenter.getDefaultCenter().addObserver(this, "gutterBallBowled", "PBBowlingSimulationGutterBall", null);
    }

    @Override
    public void removedFromController(GameController controller) {
        NotificationCenter.getDefaultCenter().removeObserver(this);
    }

    /* package */ void gutterBallBowled(Notification notification) {
        gutterBall = true;
        // Makes the controller re-query needsUpdates, which now returns false.
        controller.refreshComponentNeedsUpdates(this);
    }

    @Override
    public void didTransition(GameController controller, GameControllerState oldState, GameControllerState newState) {
        // Every transition re-queries needsUpdates, because its answer depends on the state.
        controller.refreshComponentNeedsUpdates(this);

        if (newState == GameControllerState.SETUP ) {
            gutterBall = false;
            // Each new roll starts with the gutter flag cleared and the indicator's max speed
            // reset.
            hookIndicator.clearMaxSpeed();
        } else if (newState == GameControllerState.DISPOSED) {
            NotificationCenter.getDefaultCenter().removeObserver(this);
        }

        // The indicator is active only while the basic state is BOWLING. Visibility is wider: any
        // active state except NEW_GAME variants, GAME_OVER and DISPOSED.
        hookIndicator.setActive(newState.getStateBasic() == GameControllerState.BOWLING);

        setHookIndicatorVisible(!newState.isInactive() &&
                newState.getStateBasic() != GameControllerState.NEW_GAME &&
                newState != GameControllerState.GAME_OVER &&
                newState != GameControllerState.DISPOSED);
    }

    /**
     * The hook rating display is updated whenever the delegate changes.
     */
    public void updateHookRatingDisplay() {
        if (delegate != null) {
            hookIndicator.configureArrows( delegate.getHookRating() );
        }
    }

    @Override
    public boolean needsUpdates(GameController controller) {
        // Only care about updates when we're actually bowling.
        if (controller.getState() != GameControllerState.BOWLING) {
            return false;
        }

        // No reason to update when the ball went to the gutter
        if (gutterBall) {
            return false;
        }

        // Update while there is no delegate yet, or while the delegate's hook is active
        return delegate == null || delegate.isHookActive();
    }

    @Override
    public void update(GameController controller, float deltaTime) {
        if (delegate != null) {
            // With no delegate there is nothing to display, although needsUpdates still requests
            // updates in that case.
            hookIndicator.setDisplayedProperties(delegate.getCurrentHookInput(), delegate.getCurrentBallSpeed());
        }
    }

    public void setDelegate(Delegate delegate) {
        // Arrows are reconfigured only when a different delegate is set; setting null leaves the
        // old arrows in place.
        if (this.delegate != delegate) {
            this.delegate = delegate;
            updateHookRatingDisplay();
        }
    }

    public Delegate getDelegate() {
        return delegate;
    }

    public boolean isHookIndicatorVisible() {
        return hookIndicatorVisible;
    }

    private void setHookIndicatorVisible(boolean visible) {
        visible &= CheatCodes.hookIndicatorVisible;

        // The indicator is added to the game scene or removed from its parent only when visibility
        // actually changes, and the cheat flag can keep it hidden.
        if (hookIndicatorVisible != visible) {
            hookIndicatorVisible = visible;
            if (visible) {
                controller.saveGame.gameScene.addSubview(hookIndicator);
            } else {
                hookIndicator.removeFromParent();
            }
        }
    }

    /**
     * The component reads the rating when a delegate is set and reads hook input and speed on each
     * update.
     */
    public interface Delegate {
        /**
         * Returns the hook rating shown by the indicator's arrows.
         */
        float getHookRating();

        /**
         * Whether the hook indicator should keep receiving updates.
         */
        boolean isHookActive();

        /**
         * Returns the bowling ball's current hook input value.
         */
        float getCurrentHookInput();

        /**
         * Returns the bowling ball's current speed.
         */
        float getCurrentBallSpeed();
    }
}
