/*
 * Pauses the game when the gamepad goes away during bowling or setup and shows a reconnect dialog.
 * Play resumes once a pad attaches, any joystick input arrives, or the dialog is answered.
 * Notification handlers and the dialog callback do their work on the main thread and share the
 * gamepad and pause flags with the transition hooks. shouldTransition holds the game paused while
 * the disconnect flag is set, and resumeGame clears that flag before unpausing so that its own
 * request passes.
 */
package com.welronix.pbachallenge.game.components;

import com.welronix.pbachallenge.game.GameController;
import com.welronix.pbachallenge.game.GameController.GameComponentAdapter;
import com.welronix.pbachallenge.game.GameController.GameControllerState;
import com.welronix.pbachallenge.ui.dialogs.AnimationDialog;
import com.welronix.ui.Director;
import com.welronix.ui.control.DialogView;
import com.welronix.ui.event.EventHandler;
import com.welronix.ui.event.EventHandlerAdapter;
import com.welronix.ui.event.GamePad;
import com.welronix.ui.event.JoystickEvent;
import com.welronix.util.Notification;
import com.welronix.util.NotificationCenter;

public class ControllerConnectionComponent extends GameComponentAdapter {
    private GameController controller;
    
    /**
     * Set while a pause is owed to a lost gamepad; while it is set, shouldTransition refuses to
     * unpause.
     */
    private boolean pausedBecauseOfGamepadDisconnected;
    /**
     * True when the player had already paused before the pad was lost, so resumeGame leaves the
     * game paused; cleared on every transition and every resume.
     */
    private boolean alsoPausedNormally;
    /**
     * hadGamepad records that a pad has been in use, so players without one are never paused;
     * hasGamepad tracks whether one is attached now.
     */
    private boolean hadGamepad;
    private boolean hasGamepad;
    private AnimationDialog reconnectGamepadDialog;
    private EventHandler gamepadEventHandler;

    /**
     * Only these two states take player input, so only they are paused for a lost pad.
     */
    private static boolean stateSuppliesInput(GameControllerState state) {
        return state == GameControllerState.BOWLING || state == GameControllerState.SETUP;
    }
    
    @Override
    public void addedToController(GameController controller) {
        this.controller = controller;

        hasGamepad = GamePad.getDefaultGamePad() != null;
        hadGamepad = hasGamepad;
        // Attach events are observed from any sender, while detach is watched per pad, here only
        // for the pad present now.
        NotificationCenter.getDefaultCenter().addObserver(this, "gamepadConnected", "CSGamePadAttached", null);
        if (hasGamepad()) {
            NotificationCenter.getDefaultCenter().addObserver(this, "gamepadDisconnected", "CSGamePadDetached", GamePad.getDefaultGamePad());
        }
        gamepadEventHandler = new EventHandlerAdapter() {
            @Override
            public boolean joystickEvent(JoystickEvent event) {
                // Any joystick input shows that a pad is usable and can lift the pause.
                gamepadEventOccured(event.getGamePad());
                return false;
            }
        };
        controller.saveGame.gameScene.addEventHandler(gamepadEventHandler);
    }
    
    @Override
    public void removedFromController(GameController controller) {
        this.controller = null;
        NotificationCenter.getDefaultCenter().removeObserver(this);
        controller.saveGame.gameScene.removeEventHandler(gamepadEventHandler);
    }
    
    @Override
    public boolean shouldTransition(GameController controller, GameControllerState fromState, GameControllerState toState) {
        if (!toState.hasMultipleStates()) {
            return true;
        }
        // The only transition refused is one into an active, unpaused state while the disconnect
        // flag is set, and even that passes when it starts from an inactive state.
        if (toState.isInactive() || !pausedBecauseOfGamepadDisconnected || toState != toState.getStatePaused(false)) { 
            return true;
        }
        return fromState.isInactive();
    }
    
    @Override
    public void willTransition(GameController controller, GameControllerState fromState, GameControllerState toState) {
        // Game over and disposal unregister everything and null controller, so main-thread
        // callbacks that run later return early.
        if (toState == GameControllerState.GAME_OVER || toState == GameControllerState.DISPOSED) {
            removedFromController(controller);
        }
    }

    @Override
    public void canceledTransition(GameController controller, GameControllerState fromState, GameControllerState toState) {
        // A pause that did not happen leaves nothing to hold, so the flag is dropped.
        if (pausedBecauseOfGamepadDisconnected && toState.isPaused()) {
            pausedBecauseOfGamepadDisconnected = false;
        }
    }
    
    @Override
    public void didTransition(GameController controller, GameControllerState fromState, GameControllerState toState) {
        alsoPausedNormally = false;
        if (!toState.hasMultipleStates()) {
            return;
        }

        // Entering an input state from one that takes no input, with a pad seen before but none
        // now, marks the game as paused for the disconnect.
        boolean transitionOverlay = (stateSuppliesInput(fromState) == false && stateSuppliesInput(toState));
        if (pausedBecauseOfGamepadDisconnected == false && transitionOverlay && hadGamepad && !hasGamepad()) {
            pausedBecauseOfGamepadDisconnected = true;
        }
        if (pausedBecauseOfGamepadDisconnected) {
            // If the new state is already paused, the dialog shows after a 0.25 s delay;
            // otherwise, arriving from an inactive or running state into the plain form of an
            // input state switches to its paused form.
            if (toState.isPaused()) {
                showReconnectDialog(true);
            } else if (fromState.isInactive() || fromState.isPaused() == false) {
                if (toState == toState.getStateBasic()) {
                    if (stateSuppliesInput(toState)) {
                        controller.setState(toState.getStatePaused(true));
                    }
                }
            }
        }
    }
    
    private boolean hasGamepad() {
        return hasGamepad || (GamePad.getDefaultGamePad() != null);
    }

    /**
     * The dialog runs on the main thread, and an existing dialog blocks a second one. Any result
     * other than DISMISSED clears both gamepad flags, so the game won't pause again until a pad is
     * seen, and then resumes play.
     */
    private void showReconnectDialog(boolean delay) {
        Director.runOnMainThread("showReconnectDialog", () -> {
            if (reconnectGamepadDialog != null) {
                return;
            }
            reconnectGamepadDialog = AnimationDialog.createDialog(controller.saveGame, "Controller Disconnected", "Your game controller has been disconnected. Check your Bluetooth connection.",
                    "Connect a controller to continue", null, "Ignore");
            reconnectGamepadDialog.showNonModal(new Runnable() {
                public void run() {
                    if (reconnectGamepadDialog.getResult() != DialogView.DialogResult.DISMISSED) {
                        hasGamepad = false;
                        hadGamepad = false;
                        resumeGame();
                    }
                    reconnectGamepadDialog = null;
                };
            });
        }, delay ? 0.25f : 0);
    }
    
    private void resumeGame() {
        if (reconnectGamepadDialog != null) {
            reconnectGamepadDialog.dismiss();
        }
        pausedBecauseOfGamepadDisconnected = false;
        if (!alsoPausedNormally) {
            controller.setState(controller.getState().getStatePaused(false));
        }
        alsoPausedNormally = false;
    }

    private void gamepadEventOccured(GamePad gamePad) {
        hadGamepad = true;
        if (pausedBecauseOfGamepadDisconnected && controller.getState().isPaused()) {
            resumeGame();
        }
    }
    
    // gamepadConnected and gamepadDisconnected are called by the NotificationCenter;
    // their work is dispatched to the main thread.
    void gamepadConnected(Notification notification) {
        // An attach is ignored when a different pad is already the default.
        if (GamePad.getDefaultGamePad() != null && GamePad.getDefaultGamePad() != notification.getObject()) {
            return;
        }
        hasGamepad = true;
        hadGamepad = true;
        // Watch this pad for detach, like the per-pad observer added in addedToController.
        NotificationCenter.getDefaultCenter().addObserver(this, "gamepadDisconnected", "CSGamePadDetached", notification.getObject());

        Director.runOnMainThread("gamepadConnected", () -> {
            if (controller == null) {
                return;
            }
            if (pausedBecauseOfGamepadDisconnected) {
                resumeGame();
            }
        });
    }
    
    void gamepadDisconnected(Notification notification) {
        // Stops watching the detached pad; the rest of the handling runs on the main thread.
        NotificationCenter.getDefaultCenter().removeObserver(this, "CSGamePadDetached", notification.getObject());

        Director.runOnMainThread("gamepadDisconnected", () -> {
            hasGamepad = false;
            if (controller == null) {
                return;
            }
            final GameControllerState state = controller.getState();
            // Nothing is done if no pad was ever used, or if the basic form of the current state
            // takes no input.
            if (hadGamepad == false || stateSuppliesInput(state.getStateBasic()) == false) {
                return;
            }

            // If the game is already paused, the handler records whether the player paused first
            // and shows the dialog at once. If the state is inactive, it only sets the flag, and
            // didTransition pauses once an input state is entered. If play is running, it switches
            // to the paused form.
            if (state.isPaused()) {
                alsoPausedNormally = pausedBecauseOfGamepadDisconnected == false;
                pausedBecauseOfGamepadDisconnected = true;
                showReconnectDialog(false);
            } else if (state.isInactive()) {
                pausedBecauseOfGamepadDisconnected = true;
            } else {
                pausedBecauseOfGamepadDisconnected = true;
                controller.setState(state.getStatePaused(true));
            }
        });
    }
}
