/*
 * Shows the heads-up display only in active, unpaused play states, hiding it for paused and
 * inactive states and for NEW_GAME, GAME_OVER and DISPOSED. It refreshes the standing-pin display
 * on every state change.
 */
package com.welronix.pbachallenge.game.components;

import com.welronix.pbachallenge.game.CheatCodes;
import com.welronix.pbachallenge.game.GameController;
import com.welronix.pbachallenge.game.GameController.GameComponentAdapter;
import com.welronix.pbachallenge.game.GameController.GameControllerState;
import com.welronix.pbachallenge.ui.HUD;
import com.welronix.pbachallenge.userdata.SaveGame;

public class HUDComponent extends GameComponentAdapter {
	private boolean hudVisible;

	private HUD hud;

	public HUDComponent(SaveGame saveGame) {
		hud = new HUD(saveGame);
	}

	@Override
	public void didTransition(GameController controller,
			GameControllerState oldState, GameControllerState newState) {
		// Set the visibility of the HUD
		setHudVisible(!(newState.isPaused() ||
						newState.isInactive() ||
						newState == GameControllerState.NEW_GAME ||
						newState == GameControllerState.GAME_OVER ||
						newState == GameControllerState.DISPOSED));
		hud.setPinsDisplayed(controller.getSimulation().getSimulation().getStandingPins());
	}

	private void setHudVisible(boolean visible) {
		// The cheat flag can force the HUD off, and show or hide is called only when visibility
		// actually changes.
		visible &= CheatCodes.hudVisible;

		if (hudVisible != visible) {
			hudVisible = visible;
			if (hudVisible)
				hud.show();
			else
				hud.hide();
		}
	}

}
