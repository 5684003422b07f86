/*
 * Applies the game rules for quickplay and online-tournament games, judging each result from the
 * human's full-game score. Crowd mood and a good ending are worked out separately: a solo game
 * pleases the crowd at any score but ends well only above a fixed threshold. After game over, a
 * game that is not an online tournament finishes its series and returns to the quickplay menu
 * after an ad point.
 */
package com.welronix.pbachallenge.game.components;

import com.welronix.pbachallenge.game.Game;
import com.welronix.pbachallenge.game.GameController;
import com.welronix.pbachallenge.game.data.OnlineTournament;
import com.welronix.pbachallenge.scene.MenuController;
import com.welronix.pbachallenge.ui.navmenus.QuickPlayMenu;
import com.welronix.pbachallenge.userdata.GameState;
import com.welronix.pbachallenge.userdata.SaveGame;
import com.welronix.pbachallenge.util.AdManager;
import com.welronix.util.Assert;

public class QuickplayGameRules extends GameRules {
	/**
	 * A solo score must be above this to end well: 214 does not, 215 does.
	 */
	private final int BAD_QUICKPLAY_SCORE = 214;

	public QuickplayGameRules() {
	}

	@Override
	public boolean getGameOverCrowdIsHappy() {
		Game game = getController().getGame();
		int score = game.getScoresForPlayer(game.getHumanPlayer()).getScoreThroughFrame(9);
		OnlineTournament tournament = OnlineTournament.getActiveOnlineTournament();
		// The tournament minimum applies only while an online tournament is active. Otherwise a
		// solo game always pleases the crowd, and a two-player game needs the human to match or
		// beat the other player, so a tie counts.
		if (game.getGameType() == Game.GameType.OnlineTournament && tournament != null) {
			return score >= tournament.getMinimumScore();
		} else if (game.getPlayerCount() < 2) {
			return true;
		} else {
			return score >= game.getScoresForPlayer(game.getNonHumanPlayer()).getScoreThroughFrame(9);
		}
	}

	@Override
	public boolean getGameEndedWell() {
		Game game = getController().getGame();
		int score = game.getScoresForPlayer(game.getHumanPlayer()).getScoreThroughFrame(9);
		if (game.getPlayerCount() < 2) {
			return score > BAD_QUICKPLAY_SCORE;
		} else {
			return score >= game.getScoresForPlayer(game.getNonHumanPlayer()).getScoreThroughFrame(9);
		}
	}

	@Override
	public void advanceAfterGameOver() {
		// Online tournament games do nothing here.
		if (getController().getGame().getGameType() != Game.GameType.OnlineTournament) {
			getController().saveGame.gameStates.finishGameSeries(getController().getGameState(),
					GameState.GameFinishReason.COMPLETED);
			AdManager.hitAdPoint(getController().saveGame, AdManager.Point.QUICKPLAY_GAME_ENDED,
					new Runnable() {

				@Override
				public void run() {
					// The callback reopens the quickplay menu, puts the main menu on screen, hands
					// the scene to a menu controller and preloads the next ad for the same point.
					SaveGame saveGame = getController().saveGame;
					QuickPlayMenu.openQuickplayMenu(saveGame);
					saveGame.gameScene.getMainMenu().setOnScreen(true);
					saveGame.gameScene.setController(new MenuController(saveGame));
					AdManager.preloadAd(getController().saveGame, AdManager.Point.QUICKPLAY_GAME_ENDED);
				}

			});
		}
	}

	@Override
	public void canceledTransition(GameController controller, GameController.GameControllerState oldState, GameController.GameControllerState newState) {
		// A transition to DISPOSED must never be canceled.
		Assert.isTrue(newState != GameController.GameControllerState.DISPOSED, "newState is DISPOSED for %s", this);
	}
}
