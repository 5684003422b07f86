/*
 * Static helpers that decide whether starting a game first needs the current one forfeited, and
 * that carry out forfeits. forfeitGame ends some games without asking: those in a hidden circuit,
 * progressive events that are inactive, completed or not started, and online tournaments when none
 * is active. For the rest it shows a confirmation dialog worded for the game's type. The dialog's
 * returned result decides whether the series is finished as FORFEITED, and the method returns
 * whether the game was ended.
 */
package com.welronix.pbachallenge.ui;

import com.welronix.pbachallenge.game.GameSeries;
import com.welronix.pbachallenge.game.ProgressiveTournament;
import com.welronix.pbachallenge.game.data.Circuit;
import com.welronix.pbachallenge.game.data.GameContext;
import com.welronix.pbachallenge.game.data.OnlineTournament;
import com.welronix.pbachallenge.game.data.Tournament;
import com.welronix.pbachallenge.ui.dialogs.AnimationDialog;
import com.welronix.pbachallenge.userdata.GameState;
import com.welronix.pbachallenge.userdata.SaveGame;
import com.welronix.ui.control.DialogView;
import com.welronix.util.Assert;

public class ForfeitGameMessage {
	public static boolean startingGameRequiresForfeit(SaveGame saveGame) {
		// True whenever any Normal-category game is in progress.
		return saveGame.gameStates.getCurrentState(GameSeries.Category.Normal) != null;
		
	}
	
	public static boolean startingTournamentGameRequiresForfeit(SaveGame saveGame, Tournament tournament) {
		if (saveGame.gameStates.getCurrentState(GameSeries.Category.Normal) == null)
			return false;
		Tournament currentTournament = saveGame.gameStates.getCurrentTournament();
		// True when a normal game is in progress that is not in this tournament. When both
		// tournaments are null, the null check still returns true, so a practice game blocks it.
		boolean isInDifferentTournament = currentTournament != tournament || currentTournament == null;
		return isInDifferentTournament;
	}

	/**
	 * Determines whether starting a progressive tournament event would require a forfeit.
	 * 
	 * @param saveGame
	 *            The user's save game.
	 * @param newGame
	 *            The progressive tournament game that would be started.
	 * @return The game that would have to forfeit, or null if no forfeit is required.
	 */
	public static GameState getGameRequiringForfeitBeforeStartingProgressiveGame(SaveGame saveGame,
			ProgressiveTournament newGame) {
		GameState currentGame = saveGame.gameStates.getCurrentState(GameSeries.Category.Normal);
		// A normal game that must be forfeited before a different Event series starts is returned
		// first.
		if (currentGame != null && currentGame.getSeries().mustForfeitBeforeStartingDifferentSeries(GameSeries.Category.Event)) {
			return currentGame;
		}
		// Every Event-category state is treated as a progressive series. The first one with a
		// progressive tournament that is inactive, completed or at its start is returned.
		for (GameState progressiveGame : saveGame.gameStates.getAllCurrentStates(GameSeries.Category.Event)) {
			GameSeries.ProgressiveTournamentGameSeries series = (GameSeries.ProgressiveTournamentGameSeries) progressiveGame
					.getSeries();
			if (series.getProgressiveTournament() != null) {
				if (!series.isActive() || series.isCompleted() || series.atBeginning()) {
					return progressiveGame;
				}
			}
		}
		return null;
	}
	
	public static boolean forfeitGame(SaveGame saveGame, GameSeries.Category category) {
		return forfeitGame(saveGame, saveGame.gameStates.getCurrentState(category));
	}
	
	public static boolean forfeitGame(SaveGame saveGame, GameState gameState) {
		boolean shouldForfeit = false;
		// Either or both of these may be null, depending on the kind of series.
		Tournament tournament = gameState.getSeries().getTournament();
		ProgressiveTournament progressiveTournament = gameState.getSeries().getProgressiveTournament();

		if (tournament != null) {
			if (Circuit.getCircuitContainingTournament(tournament).isHidden()) {
				shouldForfeit = true;
			}
		}
		if (progressiveTournament != null) {
			GameSeries.ProgressiveTournamentGameSeries series = (GameSeries.ProgressiveTournamentGameSeries) gameState
					.getSeries();
			// Inactive, completed or not yet started events are forfeited without asking.
			shouldForfeit |= !series.isActive() || series.isCompleted() || series.atBeginning();
		}

		if (!shouldForfeit) {
			String message, title, actionName;
			GameSeries series = gameState.getSeries();
			// Online series are checked before the tournament branch, so they always get the
			// online wording.
			if (series instanceof GameSeries.OnlineTournamentGameSeries) {
				OnlineTournament tourney = OnlineTournament.getActiveOnlineTournament();
				if (tourney == null) {
					// With no active online tournament, the game is forfeited without asking.
					shouldForfeit = true;
	            } else {
					title = "Forfeit Current Tournament?";
					message = "You will forfeit and withdraw from "+tourney.getName()+" and miss out on an extra entry to win the prize!";
	                actionName = "Are you sure?";

	                DialogView.DialogResult dialogResult = AnimationDialog.showDialog(saveGame, title, message, actionName, "OK", "Cancel");
					shouldForfeit = dialogResult == DialogView.DialogResult.OK;
				}
			} else {
				if (tournament != null) {
					title = "Forfeit Current Tournament?";
					message = "You will forfeit and withdraw from the tournament, \u201c" + tournament.getName()
							+ ".\u201d";
					actionName = "Forfeit Tournament?";
				} else if (series instanceof GameSeries.PracticeGameSeries) {
					title = "End Current Game?";
					message = "This will end your current practice game.";
					actionName = "End Game?";
				} else if (progressiveTournament != null) {
					title = "Forfeit Current Event?";
					message = "You will forfeit and withdraw from the event, \u201c" + progressiveTournament.getName()
							+ "\u201d";
					actionName = "Forfeit Event?";
				} else if (series instanceof GameSeries.MultiplayerGameSeries) {
					GameContext context = gameState.getCurrentGameContext();
					if (context == null) {
						// A multiplayer game without a context ends as DISCONNECTED rather than
						// FORFEITED, with no dialog, and counts as ended.
						saveGame.gameStates.finishGameSeries(gameState, GameState.GameFinishReason.DISCONNECTED);
						return true;
					} else {
						title = "Forfeit Multiplayer Game?";
						message = "You will forfeit your current game against "
								+ context.game().getNonHumanPlayer().getName();
						actionName = "Forfeit Game?";
					}
				} else {
					// This should never happen. If the subclass isn't handled, add it above.
					Assert.isTrue(false, "Forfeiting unknown game type " + gameState.getSeries());
					// After the assertion, an unhandled series type is forfeited without a dialog.
					saveGame.gameStates.finishGameSeries(gameState, GameState.GameFinishReason.FORFEITED);
					return true;
				}

				DialogView.DialogResult dialogResult = AnimationDialog.showDialog(saveGame, title, message,
						actionName, "OK", "Cancel");
				// Only an OK result confirms; any other result keeps the game.
				shouldForfeit = dialogResult == DialogView.DialogResult.OK;
			}
		}

		// Every path that does not return early finishes the series here.
		if (shouldForfeit) {
			saveGame.gameStates.finishGameSeries(gameState, GameState.GameFinishReason.FORFEITED);
		}
		return shouldForfeit;
	}
}
