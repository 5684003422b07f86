/*
 * Shows whose turn it is during a game, using a turn-indicator view, or a taunts view when the
 * game has a remote player. displayYourTurn and displayOpponentTurn switch between the local
 * player's turn and an opponent's turn, recording the mode and the opponent shown. didTransition
 * uses that record to show or hide the opponent indicator as the controller changes state, and it
 * removes both views when the game stops or ends. The indicator view is created lazily on first
 * use.
 */
package com.welronix.pbachallenge.game.components;

import com.welronix.pbachallenge.game.GameController;
import com.welronix.pbachallenge.game.Player;
import com.welronix.pbachallenge.ui.TauntsView;
import com.welronix.pbachallenge.ui.TurnIndicatorsView;

public class TurnIndicatorComponent extends GameController.GameComponentAdapter {
	private TurnIndicatorsView indicator;
	private TauntsView taunts;
	private boolean yourTurnMode;
	private Player displayedPlayer;
	private boolean opponentTurnShowing;
	private GameController controller;
	
	@Override
	public void addedToController(GameController controller) {
		this.controller = controller;
		// Taunts exist only in games with a remote player, and when present they take the place of
		// the opponent turn indicator.
		if (controller.getGame().getRemotePlayer() != null) {
			taunts = new TauntsView(controller.getGame().getHumanPlayer(), controller.getGame().getRemotePlayer());
		}
	}
	
	private TurnIndicatorsView getIndicator() {
		if (indicator == null) {
			indicator = new TurnIndicatorsView(controller.saveGame);
		}
		return indicator;
	}

	@Override
	public void didTransition(GameController controller,
			GameController.GameControllerState previous, GameController.GameControllerState next) {
		// The opponent indicator is toggled only while an opponent turn is recorded and no taunts
		// view is in use.
		if (!yourTurnMode && displayedPlayer != null && taunts == null) {
			boolean shouldShowOpponentTurn = (next == GameController.GameControllerState.SETUP
					|| next == GameController.GameControllerState.BOWLING
					|| next == GameController.GameControllerState.RAKE_ADDED)
					&& controller.getRules().shouldShowTurnIndicator();
			// The indicator changes only when the wanted state differs from what is already
			// showing, so repeated transitions do not redisplay it.
			if (opponentTurnShowing != shouldShowOpponentTurn) {
				opponentTurnShowing = shouldShowOpponentTurn;
				if (shouldShowOpponentTurn) {
					getIndicator().displayOpponentTurn(displayedPlayer);
				} else {
					getIndicator().finishOpponentTurn();
				}
			}
		}
		
		// Inactive, disposed, game-over and new-game states take both views off screen; the taunts
		// view is added back on the next active state.
		if (next == GameController.GameControllerState.DISPOSED || next.isInactive() || next == GameController.GameControllerState.GAME_OVER
				|| next == GameController.GameControllerState.AFTER_GAME_OVER || next.getStateBasic() == GameController.GameControllerState.NEW_GAME) {
			getIndicator().removeFromParent();
			if (taunts != null) {
				taunts.removeFromParent();
			}
		} else if (taunts != null) {
			if (taunts.getSuperview() == null) {
				controller.saveGame.gameScene.addSubview(taunts);
			}
			// The ball quick selector shows only on the local player's turn, marked by no
			// displayed opponent, while setup is running or paused.
			taunts.setBallQuickSelectorVisible(displayedPlayer == null && (next == GameController.GameControllerState.SETUP
					|| next == GameController.GameControllerState.SETUP_PAUSED));
		}
	}
	
	public void displayYourTurn() {
		if (taunts != null) {
			taunts.setLocalPlayerTurn(true);
		}
		
		// Repeated calls refresh the taunts, but the indicator text is shown only on the switch
		// into your-turn mode.
		if (!yourTurnMode) {
			yourTurnMode = true;
			displayedPlayer = null;
			opponentTurnShowing = false;
			if (controller.getRules().shouldShowTurnIndicator()) {
				getIndicator().displayTurn(controller.getRules().getYourTurnIndicatorText());
			}
		}
	}
	
	public void stopDisplayingYourTurn() {
		getIndicator().removeFromParent();
	}
	
	public void displayOpponentTurn(Player player) {
		yourTurnMode = false;
		displayedPlayer = player;
		if (taunts != null) {
			taunts.setLocalPlayerTurn(false);
		} else if (controller.getRules().shouldShowTurnIndicator()) {
			getIndicator().displayOpponentTurn(player);
		}
	}
	
}
