/*
 * Gives callers one place to read and change a save's current game states, layering one in-memory
 * multiplayer state over the states stored in game data. A series that can be saved goes into game
 * data; one that cannot becomes the multiplayer state, which lookups for Normal or Any return
 * ahead of stored ones. Context, game and tournament lookups all go through getCurrentState and
 * return null at the first missing step. finishGameSeries closes a state, records why, and drops
 * it from wherever it was held.
 */
package com.welronix.pbachallenge.userdata;

import com.welronix.pbachallenge.game.Game;
import com.welronix.pbachallenge.game.GameSeries;
import com.welronix.pbachallenge.game.data.GameContext;
import com.welronix.pbachallenge.game.data.Tournament;
import com.welronix.util.Log;

import java.util.List;

public class SaveGameStateManager {

	private final SaveGame saveGame;
	/**
	 * Kept only in memory. It is replaced by the next unsaveable state that is added and cleared
	 * when that state is finished.
	 */
	private GameState currentMultiplayerGame;

	public SaveGameStateManager(SaveGame saveGame) {
		this.saveGame = saveGame;
	}

	/**
	 *
	 * @param category Category you want the state for
	 * @return GameState of the specified category; for Normal or Any, the current multiplayer game if one exists.
	 */
	public GameState getCurrentState(GameSeries.Category category) {
		saveGame.checkThread();
		if (category == GameSeries.Category.Normal || category == GameSeries.Category.Any) {
			GameState gameState = currentMultiplayerGame;
			if (gameState != null) {
				return gameState;
			}
		}
		return saveGame.gameData.getCurrentState(category);
	}

	/**
	 * 
	 * @param category Category you want the states for
	 * @return All GameStates of the category specified that are stored in the game data
	 */
	public List<GameState> getAllCurrentStates(GameSeries.Category category) {
		saveGame.checkThread();
		return saveGame.gameData.getAllCurrentStates(category);
	}

	public GameContext getCurrentGameContext(GameSeries.Category category) {
		GameState gameState = getCurrentState(category);
		if (gameState == null) {
			return null;
		}
		return gameState.getCurrentGameContext();
	}

	/**
	 * Always asks for Normal, so a running multiplayer game's tournament takes precedence over a
	 * stored one.
	 */
	public Tournament getCurrentTournament() {
		GameState gameState = getCurrentState(GameSeries.Category.Normal);
		if (gameState == null) {
			return null;
		}
		return gameState.getTournament();
	}

	public Game getCurrentGame(GameSeries.Category category) {
		GameContext context = getCurrentGameContext(category);
		if (context == null) {
			return null;
		}
		return context.game();
	}

	public boolean addCurrentState(GameState gameState) {
		saveGame.checkThread();
		// Refuses the new state if any stored state of its category cannot coexist with its
		// series; with no stored states it is always accepted.
		for (GameState currentGameState : getAllCurrentStates(gameState.getSeries().getCategory())) {
			if (!currentGameState.getSeries().canExistWith(gameState.getSeries())) {
				return false;
			}
		}

		// The compatibility loop only covers stored states, so an unsaveable series replaces any
		// earlier multiplayer state without being checked against it.
		if (gameState.getSeries().canBeSaved()) {
			saveGame.gameData.addState(gameState);
		} else {
			currentMultiplayerGame = gameState;
		}
		return true;
	}

	public void setCurrentState(GameState state) {
		saveGame.checkThread();
		saveGame.gameData.setCurrentState(state);
	}

	public void finishGameSeries(GameState state, GameState.GameFinishReason finishReason) {
		saveGame.checkThread();
		// Only a game still in progress is finished; a state that is between games goes straight
		// to the validity update.
		if (state.getCurrentGameContext() != null) {
			state.finishCurrentGame(finishReason);
		}

		// Completion, remote forfeit and disconnect all count as finished locally; any other
		// reason leaves the validity unchanged.
		switch (finishReason) {
		case COMPLETED:
		case FORFEITED_REMOTELY:
		case DISCONNECTED:
			state.setValidity(GameState.Validity.FINISHED_LOCALLY);
			break;
		case FORFEITED:
			state.setValidity(GameState.Validity.FORFEITED);
			break;
		case DISCARDED:
			state.setValidity(GameState.Validity.DISCARDED);
			break;
		default:
			break;
		}

		// The series is told after the validity is set, so it sees the final outcome.
		state.getSeries().completedSeries(state);

		// Compared by identity: the multiplayer state is simply dropped, and any other state is
		// removed from game data, with a warning if it was not there.
		if (state == currentMultiplayerGame) {
			currentMultiplayerGame = null;
		} else if (!saveGame.gameData.removeState(state)) {
			Log.tagW("SaveGameStateManager", "Finished game state was not a current game state.");
		}

	}
}
