/*
 * Asks the rules to check whether the challenge is complete each time the controller is about to
 * enter the pins-counted or game-over state.
 */
package com.welronix.pbachallenge.game.components;

import com.welronix.pbachallenge.game.GameController;
import com.welronix.pbachallenge.game.GameController.GameComponentAdapter;
import com.welronix.pbachallenge.game.GameController.GameControllerState;

public class ChallengeCompletionComponent extends GameComponentAdapter {
    @Override
    public void willTransition(GameController controller, GameControllerState fromState, GameControllerState toState) {
        if (toState == GameControllerState.PINS_COUNTED || toState == GameControllerState.GAME_OVER) {
            controller.getRules().doCheckChallengeCompleted();
        }
    }
}
