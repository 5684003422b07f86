/*
 * Holds the references for one in-progress game (the game, active game data, series data,
 * tournament, its result and the GameState) and saves and restores them through the property-list
 * saver. A live context is built from a GameState. A restored one starts empty through the loader
 * constructor and is filled by initWithStateLoader, which reads the keys saveState writes. The
 * GameState itself is neither written nor read, so on a restored context setState is the only
 * thing that sets it.
 */
package com.welronix.pbachallenge.game.data;

import com.welronix.pbachallenge.game.Game;
import com.welronix.pbachallenge.game.HumanPlayer;
import com.welronix.pbachallenge.userdata.GameState;
import com.welronix.system.saving.StateSaverException;
import com.welronix.system.saving.propertylist.PLSavable;
import com.welronix.system.saving.propertylist.PLStateLoader;
import com.welronix.system.saving.propertylist.PLStateSaver;
import com.welronix.util.Assert;

/**
*
* Contains the game-wide state in case it needs to be saved.
*/
public class GameContext implements PLSavable {

	private Game _game;
	private ActiveGameData _gameData;
	private ActiveTournamentData _tournamentData;
	private Tournament _tournament;
	private TournamentResult _tournamentResult;
	private GameState _state;

	/**
	 * Rejects a null game, game data, state, or state series data; the tournament and result may
	 * be null.
	 */
	public GameContext(Game game, ActiveGameData gameData, GameState state) {
		if (game == null)
			throw new NullPointerException("game is null");
		if (gameData == null)
			throw new NullPointerException("gameData is null");
		if (state == null || state.getSeriesData() == null)
			throw new NullPointerException("tournamentData is null");

		_game = game;
		_gameData = gameData;
		// Series data, tournament and result are copied from the state once; a later setState does
		// not refresh them.
		_tournamentData = state.getSeriesData();
		_state = state;
		_tournament = state.getTournament();
		_tournamentResult = state.getTournamentResult();
	}

	/**
	 * Leaves every field null until initWithStateLoader fills them.
	 */
	GameContext(PLStateLoader stateLoader) {
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * com.welronix.system.saving.propertylist.PLSavable#initWithStateLoader
	 * (com.welronix.system.saving.propertylist.PLStateLoader)
	 */
	@Override
	public void initWithStateLoader(PLStateLoader stateLoader)
			throws StateSaverException {
		// Load the game.
		PLSavable loadedGame = stateLoader.getSavable("game");
		if (loadedGame instanceof Game) {
			_game = (Game) loadedGame;
		} else {
			Assert.isTrue(false, "game = " + loadedGame);
			throw new StateSaverException("game = " + loadedGame);
		}

		// Load in the game data.
		PLSavable loadedGameData = stateLoader.getSavable("gameData");
		if (loadedGameData instanceof ActiveGameData) {
			_gameData = (ActiveGameData) loadedGameData;
			// The human player's scores come from the game loaded just above, so the game must be
			// loaded before the game data.
			_gameData.setScores(_game.getScoresForPlayer(HumanPlayer
					.getSharedHumanPlayer()));
		} else {
			Assert.isTrue(false, "gameData = " + loadedGameData);
			throw new StateSaverException("gameData = " + loadedGameData);
		}

		// Load in the tournament data.
		PLSavable loadedTournamentData = stateLoader
				.getSavable("tournamentData");
		if (loadedTournamentData instanceof ActiveTournamentData) {
			_tournamentData = (ActiveTournamentData) loadedTournamentData;
		} else {
			Assert.isTrue(false, "tournamentData = " + loadedTournamentData);
			throw new StateSaverException("tournamentData = " + loadedTournamentData);
		}

		// Tournament and result are optional, matching saveState, which writes them only when a
		// tournament is set; putSavable writes nothing for a null result.
		String tournamentID = stateLoader.getString("tournament");
		if (tournamentID != null) {
			_tournament = Tournament.getTournament(tournamentID);
			// An ID that no longer resolves fails the whole load instead of restoring a context
			// without its tournament.
			if (_tournament == null) {
				Assert.isTrue(false, "tournament not found: %s", tournamentID);
				throw new StateSaverException("tournament not found: "
						+ tournamentID);
			}
			PLSavable loadedTournamentResult = stateLoader.getSavable("tournamentResult");
			if (loadedTournamentResult instanceof TournamentResult) {
				_tournamentResult = (TournamentResult) loadedTournamentResult;
			} else if (loadedTournamentResult != null) {
				Assert.isTrue(false, "tournamentResult = " + loadedTournamentResult);
				throw new StateSaverException("tournamentResult = "
						+ loadedTournamentResult);
			}
		}
	}

	public void setState(GameState gameState) {
		_state = gameState;
	}
	
	/**
	 * Saves the game context
	 */
	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * com.welronix.system.saving.propertylist.PLSavable#saveState(com
	 * .welronix.system.saving.propertylist.PLStateSaver)
	 */
	@Override
	public void saveState(PLStateSaver stateSaver) throws StateSaverException {
		stateSaver.putSavable("game", _game);
		stateSaver.putSavable("gameData", _gameData);
		stateSaver.putSavable("tournamentData", _tournamentData);
		if (_tournament != null) {
			stateSaver.putString("tournament", _tournament.getIdentifier());
			stateSaver.putSavable("tournamentResult", _tournamentResult);
		}
	}

	public Game game() {
		return _game;
	}

	public ActiveGameData gameData() {
		return _gameData;
	}

	public ActiveTournamentData tournamentData() {
		return _tournamentData;
	}

	public Tournament tournament() {
		return _tournament;
	}
	
	public TournamentResult tournamentResult() {
		return _tournamentResult;
	}

	public GameState state() {
		return _state;
	}

	/**
	 * Delegates to Game.compare, so only the two games are compared, not the other data held here.
	 */
	public GameState.GameComparisonResult compare(GameContext otherContext) {
		return _game.compare(otherContext._game);
	}

	/**
	 * Any comparison result other than SAME counts as different.
	 */
	public boolean differsFrom(GameContext otherContext) {
		return compare(otherContext) != GameState.GameComparisonResult.SAME;
	}

	/**
	 * Dereferences _state, so on a restored context setState must have been called first.
	 */
	public boolean validate() {
		return (_game != null && _gameData != null && _state.getSeriesData() != null);
	}

}
