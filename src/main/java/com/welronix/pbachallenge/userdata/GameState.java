/*
 * Holds the saved state of one game series: the series, its per-game results, an optional
 * tournament and its result, the game in progress and an opaque game controller dictionary. It
 * converts all of this to and from one byte blob through DictionaryWrapper. toData posts
 * SAVING_NOTIFICATION so listeners can supply a fresh controller state before writing, and keeps
 * the bytes in lastData so getGameControllerState(true) can drop the dictionary and parse it back
 * later. startNextGame asserts there is no current game and finishCurrentGame asserts there is
 * one, so the two alternate. compare ranks two states of the same series by progress, and
 * setValidity allows one move away from VALID.
 */
package com.welronix.pbachallenge.userdata;

import com.welronix.pbachallenge.game.Game;
import com.welronix.pbachallenge.game.GameSeries;
import com.welronix.pbachallenge.game.HumanPlayer;
import com.welronix.pbachallenge.game.Player;
import com.welronix.pbachallenge.game.RemotePlayer;
import com.welronix.pbachallenge.game.Scores;
import com.welronix.pbachallenge.game.data.ActiveGameData;
import com.welronix.pbachallenge.game.data.ActiveTournamentData;
import com.welronix.pbachallenge.game.data.GameContext;
import com.welronix.pbachallenge.game.data.Tournament;
import com.welronix.pbachallenge.game.data.TournamentResult;
import com.welronix.pbachallenge.gameservices.DictionaryWrapper;
import com.welronix.pbachallenge.util.NewUserHandler;
import com.welronix.pbachallenge.util.TimeUtils;
import com.welronix.system.Preferences;
import com.welronix.system.analytics.Analytics;
import com.welronix.system.saving.StateSaverException;
import com.welronix.system.saving.propertylist.PLSavable;
import com.welronix.system.saving.propertylist.PLStateLoader;
import com.welronix.system.saving.propertylist.PLStateSaver;
import com.welronix.ui.Director;
import com.welronix.util.Assert;
import com.welronix.util.Dictionary;
import com.welronix.util.Log;
import com.welronix.util.NotificationCenter;
import com.welronix.util.ObjectUtil;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

/**
 * Implements PLSavable by storing the whole state as a single "data" entry holding the bytes from
 * toData.
 */
public class GameState implements PLSavable {
	
	/**
	 * Once this leaves VALID, setValidity ignores further changes and toData asserts VALID.
	 */
	public enum Validity {
		VALID, 
		WRONG_ACCOUNT,
		FINISHED_REMOTELY,
		UPDATED,
		DISCARDED,
		FORFEITED,
		FINISHED_LOCALLY
	}
	
	/**
	 * Passed to the series when a game ends; of these, only COMPLETED and FORFEITED produce a
	 * named analytics event here.
	 */
	public enum GameFinishReason {
		COMPLETED,
		FORFEITED,
		DISCARDED,
		FORFEITED_REMOTELY,
		DISCONNECTED
	}
	
	/**
	 * INCOMPATIBLE means the states differ in something other than progress, such as the game ID,
	 * tournament or stored results.
	 */
	public enum GameComparisonResult {
		LESS_PROGRESS,
		SAME,
		MORE_PROGRESS,
		INCOMPATIBLE
	}
	
	public static final String SAVING_NOTIFICATION = "PBAGameStateSaving";
	public static final String INVALIDATED_NOTIFICATION = "PBAGameStateInvalidated";
	
	private Validity validity = Validity.VALID;
	private GameSeries series;
	private GameContext currentGameContext;
	private Tournament tournament;
	private TournamentResult result;
	private ActiveTournamentData seriesData;
	
	/**
	 * Set on every toData and read back from the "date" key; only the deprecated accessors expose
	 * it.
	 */
	@Deprecated
	private Date saveDate;
	@Deprecated
	private String deviceID, deviceName;
	
	/**
	 * May be null while its only copy sits in lastData, which gameControllerStateNeedsReload
	 * marks.
	 */
	private Dictionary gameControllerState;
	private boolean gameControllerStateNeedsReload;
	/**
	 * Only meaningful inside toData, which clears it before posting SAVING_NOTIFICATION.
	 */
	private boolean gameControllerStateWasSet;
	
	public SaveGame saveGame;
	private boolean dirty;
	/**
	 * The bytes from the last toData or initWithData, used as the source when the controller state
	 * must be parsed again.
	 */
	private byte[] lastData;
	

	/**
	 * Builds a state from existing parts without analytics; saveGame stays null until setSaveGame
	 * is called.
	 */
	public GameState(GameSeries series, GameContext currentGameContext, Tournament tournament, TournamentResult result, ActiveTournamentData seriesData) {
		this.series = series;
		this.currentGameContext = currentGameContext;
		this.tournament = tournament;
		this.result = result;
		this.seriesData = seriesData;
	}
	
	/**
	 * Starts a fresh series with empty series data and no current game; a tournament series also
	 * supplies the tournament and its result.
	 */
	public GameState(SaveGame saveGame, GameSeries series) {
		this.saveGame = saveGame;
		this.series = series;
		if (this.series instanceof GameSeries.TournamentGameSeries) {
			this.tournament = series.getTournament();
			this.result = ((GameSeries.TournamentGameSeries)this.series).getResult();
			Analytics.logEvent("Tournament Started", tournament.getIdentifier(), "tournament");
		}
		seriesData = new ActiveTournamentData();
	}
	
	/**
	 * Leaves every field at its default; initWithStateLoader fills them from the loader's "data"
	 * entry.
	 */
	public GameState(PLStateLoader loader) {
	}
	
	/**
	 * Loads the game state from the given data.
	 */
	public GameState(byte[] data) throws StateSaverException {
		initWithData(data);
	}
	
	public byte[] toData() throws StateSaverException {
	   Assert.isSame(validity, Validity.VALID);
	   // The flags are cleared before SAVING_NOTIFICATION so that a listener calling
	   // setGameControllerState can be detected. If no listener did, the old flag is restored and
	   // the controller state is parsed back from lastData, so a state taken out with
	   // getGameControllerState(true) is still written.
	   boolean wasReloadNecessary = gameControllerStateNeedsReload;
	   gameControllerStateNeedsReload = false;
	   gameControllerStateWasSet = false;
	   NotificationCenter.getDefaultCenter().postNotification(SAVING_NOTIFICATION, this);
	   if (!gameControllerStateWasSet) {
	      gameControllerStateNeedsReload = wasReloadNecessary;
	      getGameControllerState(false);
	   }
      Dictionary data;
      // "series" and "seriesData" are always written; the other keys are added only when their
      // values exist.
      data = Dictionary.dictionaryWithObjectsAndKeys(series, "series", seriesData, "seriesData");
		if (currentGameContext != null) {
			data.putObject("context", currentGameContext);
			// The game's changes are now part of the blob, so its dirty flag is cleared.
			currentGameContext.game().clearDirty();
		}
		if (tournament != null) {
			data.putObject("tournament", tournament.getIdentifier());
			Assert.notNull(result, "result %s is not null for %s", result, this);
			// A tournament without a result is never written: if the assertion does not stop
			// execution, null is returned and lastData is left unchanged.
			if (result == null) {
			   return null;
			}
			data.putObject("result", result);
		}
		// A controller state is only valid alongside a current game; a game without one is
		// accepted only before its first ball, frame 0 and ball 0.
		if (gameControllerState != null) {
		   Assert.isTrue(currentGameContext != null, "game controller state non-null when game context is null");
		   Assert.isTrue(gameControllerState.size() != 0, "game controller state empty");
		   data.putDictionary("gameControllerState", gameControllerState);
		} else if (currentGameContext != null) {
		   Scores scores = currentGameContext.game().getScoresForPlayer(currentGameContext.game().getCurrentPlayer());
		   Assert.isTrue(scores.getFrame() == 0 && scores.getBalls() == 0, "Game started without a game controller state! (Game = %s)", currentGameContext.game());
		}
		saveDate = TimeUtils.currentDate();
		data.putDate("date", saveDate);
		// The new bytes replace lastData, so a later removing call to getGameControllerState
		// reparses this save.
		dirty = false;
		lastData = DictionaryWrapper.toData(data);
      return lastData;
	}
	
	@Override
	public void saveState(PLStateSaver saver) throws StateSaverException {
		saver.putData("data", toData());
	}
	
	@Override
	public void initWithStateLoader(PLStateLoader loader) throws StateSaverException {
		initWithData(loader.getRequiredData("data"));
	}
	
	private void initWithData(byte[] data) throws StateSaverException {
      // Every field is reset first so nothing from an earlier state survives; if parsing throws
      // midway, the fields read so far stay set and the rest stay null.
      dirty = false;
      gameControllerStateNeedsReload = false;
		
      // Kept before parsing, so the controller state can later be reparsed from these same bytes.
      lastData = data;
      gameControllerState = null;
      series = null;
      tournament = null;
      result = null;
      seriesData = null;
      currentGameContext = null;
      
      validity = Validity.VALID;
		
	   Dictionary d = DictionaryWrapper.fromData(data);
	   Object obj = d.get("series");
	   if (obj instanceof GameSeries) {
	      series = (GameSeries)obj;
	   } else {
	      Assert.isTrue(false, "series = "+obj);
	      throw new StateSaverException("invalid series");
	   }
	   
	   obj = d.get("seriesData");
	   if (obj instanceof ActiveTournamentData) { 
	      seriesData = (ActiveTournamentData)obj;
	   } else {
	      Assert.isTrue(false, "seriesData = "+obj);
	      throw new StateSaverException("invalid series data");
	   }
	   
	   // The tournament is stored by identifier and looked up again; an unknown name is an error,
	   // and a result is required only when a tournament is present.
	   String tName = d.getString("tournament", null);
	   if (tName != null) {
	      tournament = Tournament.getTournament(tName);
	      if (tournament == null) {
	         Assert.isTrue(false, "No tournament named "+tName);
	         throw new StateSaverException("invalid tournament name");
	      }
	      
	      obj = d.getObject("result");
	      if (obj instanceof TournamentResult) {
	         result = (TournamentResult)obj;
	      } else {
	         Assert.isTrue(false, "result = "+obj);
	         throw new StateSaverException("invalid result");
	      }
	   }
	   
	   // The game context is optional, but a value of another type is an error; a loaded context
	   // gets this state back through setState.
	   obj = d.getObject("context");
		if (obj != null && !(obj instanceof GameContext)) {
		   Assert.isTrue(false, "currentGameContext = "+obj);
		   throw new StateSaverException("invalid current game context");
	   }
		currentGameContext = (GameContext)obj;
		if (currentGameContext != null) {
		   currentGameContext.setState(this);
         Analytics.logEvent("Game Loaded", analyticsParametersForGame());
		}
		
		// The same rules as in toData: a controller state must be a dictionary, and a game without
		// one must not have started its first frame.
		obj = d.getObject("gameControllerState");
		if (obj != null) {
		   if (obj instanceof Dictionary) {
		      Assert.isTrue(currentGameContext != null, "currentGameContext == null");
		      gameControllerState = (Dictionary)obj;
		   } else {
		      Assert.isTrue(false, "invalid game controller state = "+obj);
		      throw new StateSaverException("invalid game controller state");
      }
   } else if (currentGameContext != null) {
		   Scores scores = currentGameContext.game().getScoresForPlayer(currentGameContext.game().getCurrentPlayer());
		   Assert.isTrue((scores.getFrame() == 0 && scores.getBalls() == 0), "currentGameContext.game = " + currentGameContext.game());
		}
		
      saveDate = d.getDate("date");
		
	}
	
	public GameContext startNextGame() {
		// Only one game may be active; finishCurrentGame must run before the next start.
		Assert.isNull(currentGameContext, "currentGameContext %s is not null for %s", currentGameContext, this);
		Game game = series.startNewGame(saveGame);
		Assert.notNull(game, "game is null");
		// When the series yields no game, null is returned and the state is left unchanged.
		if (game == null) return null;
		ActiveGameData gameData = new ActiveGameData(saveGame);
		gameData.setScores(game.getScoresForPlayer(HumanPlayer.getSharedHumanPlayer()));
		// The slot index is gamesStarted() minus one, so when gamesStarted() returns 1 the new
		// game's data fills slot 0.
		seriesData.setGameResult(gameData, series.gamesStarted() - 1);
		currentGameContext = new GameContext(game, gameData, this);
		dirty = true;
		
		if (currentGameContext.game().getGameType() == Game.GameType.OnlineMultiplayer) {
			Analytics.logEventWithTarget("Multiplayer Game Started", 2);
		}
		Analytics.logEvent("Game Started", analyticsParametersForGame());
		
		NewUserHandler.newGameStarted();
		
		return currentGameContext;
	}
	
	public void finishCurrentGame(GameFinishReason finishReason) {
		Assert.notNull(currentGameContext, "currentGameContext is null for %s",this);
		Preferences.getSharedPreferences().set("isInNewUserFunnel", false);
		dirty = true;
		// The series is told the reason while the context still exists, so it can read the
		// finished game's data.
		series.completedGame(currentGameContext, this, finishReason);
		
		if (finishReason == GameFinishReason.COMPLETED) {
		   Analytics.logEvent("Game Completed", analyticsParametersForGame());
		} else if (finishReason == GameFinishReason.FORFEITED) {
         Analytics.logEvent("Game Forfeit", analyticsParametersForGame());
		}
		
		FirebaseCrashlytics.getInstance().log("Game finish reason: "+finishReason);
		
		// The game, its controller state and the reload flag are cleared together so a stale
		// controller state is not reparsed from lastData for the next game.
		currentGameContext = null;
		gameControllerState = null;
      gameControllerStateNeedsReload = false;
	}
	
	/**
	 * Creates a map of analytics event parameters for the current game.
	 * @return Map of event parameters mapping names to values.
	 */
	private Map<String,String> analyticsParametersForGame() {
	   // Requires a current game; the non-human player may be null, and only some branches check
	   // for that.
	   Player player = currentGameContext.game().getNonHumanPlayer();
      String opponent = "none";
      String tournamentName;
        Tournament tournament = currentGameContext.tournament();
	    Map<String, String> params = new HashMap<>();
	    switch (currentGameContext.game().getGameType()) {
        case QuickplaySingle:
          tournamentName = "QuickPlay";
        break;
        case QuickplayVsAI:
          opponent = currentGameContext.game().getNonHumanPlayer().getPlayerID();
          tournamentName = "QuickPlay";
        break;
        // For tournament games against AI, the tournament name is the tournament identifier, or
        // "none" if there is none, and the opponent is the AI player's ID.
        case TournamentVsAI:
          String playerID = player.getPlayerID();
          if (tournament != null) {
              opponent = tournament.getIdentifier();
          }
          tournamentName = opponent;
          opponent = playerID;
        break;
        case LocalMultiplayer:
          opponent = player.getPlayerID();
          tournamentName = "LocalMultiplayer";
        break;
        case ProgressivePinfall:
        case ProgressiveVsAI:
          if (player != null) {
              opponent = player.getPlayerID();
          }
          // Progressive game types assume the series is a progressive tournament series and add
          // its instance key and failure count.
          GameSeries.ProgressiveTournamentGameSeries pgs = (GameSeries.ProgressiveTournamentGameSeries)series;
          tournamentName = ((GameSeries.ProgressiveTournamentGameSeries)series).getProgressiveTournamentID();
          params.put("instance", String.valueOf(pgs.getInstanceKey()));
          params.put("failures", String.valueOf(pgs.getFailures()));
        break;
        case OnlineTournament:
          tournamentName = "OnlineTournament";
        break;
        case OnlineMultiplayer:
          // Online games report only how the remote player was matched, not who it is.
          opponent = ((RemotePlayer)player).wasAutomatched()? "automatched" : "friend";
          tournamentName = "Multiplayer";
        break;
        default:
          tournamentName = "none";
          if (tournament != null) {
              tournamentName = tournament.getIdentifier();
          }
    }
		
		params.put("location",   currentGameContext.game().getLocation().getIdentifier());
		params.put("oil",        currentGameContext.game().getOilPattern().getName());
	   params.put("opponent",   opponent);
	   params.put("tournament", tournamentName);
	   // The game number is the count of games started in the series, so the first game reports
	   // "1".
	   params.put("game",       String.valueOf(series.gamesStarted()));
	   params.put("frameRate",  String.valueOf(Director.getApparentFrameRate()));
	   
		return params;
	}

	public Dictionary getGameControllerState(boolean removeFromState) {
		// Runs when the dictionary was dropped by a removing call. It takes the copy from the
		// last saved bytes.
		if (gameControllerStateNeedsReload) { // gameControllerState is saved in lastData but not parsed yet
			Assert.isTrue(lastData != null, "save data null");
			Dictionary d = DictionaryWrapper.fromData(lastData);
			Assert.isTrue(d != null, "save dictionary failed to load");
			gameControllerState = d.getDictionary("gameControllerState");
			Assert.isTrue(gameControllerState != null, "no game controller state in dictionary");
		}
		// After this point the in-memory field is authoritative again, whether or not it was just
		// reparsed.
		gameControllerStateNeedsReload = false;
		Dictionary stateToReturn = gameControllerState;
		// When removing and nothing was ever serialized, toData runs first so the dropped
		// dictionary still has a copy to come back from; a failure there is only recorded.
		if (removeFromState && stateToReturn != null) {
		   if (lastData == null) {
				try {
					toData();
				} catch (StateSaverException e) {
					FirebaseCrashlytics.getInstance().recordException(e);
				}			}
		   gameControllerStateNeedsReload = true;
         gameControllerState = null;
		}
		return stateToReturn;
	}
	
	public void setGameControllerState(Dictionary state) {
	   gameControllerState = state;
	   dirty = true;
	   // The new state is in memory, so no reparse of lastData is needed. Inside toData the
	   // second flag signals that a listener supplied fresh state.
	   gameControllerStateNeedsReload = false;
	   gameControllerStateWasSet = true;
	}
	
	@Deprecated
	public boolean isDirty() {
		// The state counts as changed if its own flag is set or the current game reports unsaved
		// changes.
		return dirty || (currentGameContext != null && currentGameContext.game().isDirty());
	}
	
	/**
	 * Checks run in order: whether each has a game, then the game IDs, then the series progress,
	 * then the game's own progress; tournament, result, series data and controller state are
	 * compared only when neither has a game.
	 */
	public GameComparisonResult compare(GameState otherState) {
		if ((currentGameContext == null) !=
				(otherState.currentGameContext == null))
			return GameComparisonResult.INCOMPATIBLE;
		
		if (currentGameContext != null) {
			if (!ObjectUtil.isEqual(currentGameContext.game().getGameID(),
					otherState.currentGameContext.game().getGameID()))
				return GameComparisonResult.INCOMPATIBLE;
		}
		GameComparisonResult seriesComparison = series.compare(otherState.series);
		if (seriesComparison != GameComparisonResult.SAME)
			return seriesComparison;

		if (currentGameContext != null)
			return currentGameContext.compare(otherState.currentGameContext);

		if ((tournament == null) !=
				(otherState.tournament == null))
			return GameComparisonResult.INCOMPATIBLE;
		if (tournament != null)
			if (!ObjectUtil.isEqual(tournament.getIdentifier(), otherState.tournament.getIdentifier()))
				return GameComparisonResult.INCOMPATIBLE;
		
		if (!ObjectUtil.isEqual(result, otherState.result))
			return GameComparisonResult.INCOMPATIBLE;
		
		if (!seriesData.equals(otherState.seriesData))
			return GameComparisonResult.INCOMPATIBLE;
		
		// Both calls may parse a dropped controller state back from lastData, but neither removes
		// it.
		if (!ObjectUtil.isEqual(getGameControllerState(false), otherState.getGameControllerState(false)))
			return GameComparisonResult.INCOMPATIBLE;
		
		return GameComparisonResult.SAME;
	}
	
	public Validity getValidity() {
		return validity;
	}

	public void setValidity(Validity newValidity) {
		// The first change away from VALID wins; later attempts are only logged.
		if (validity != Validity.VALID) {
			Log.i("Ignoring attempt to set validity from %s to %s", validity, newValidity);
			return;
		}
		validity = newValidity;
		// Listeners learn of the change only when it is accepted.
		NotificationCenter.getDefaultCenter().postNotification(INVALIDATED_NOTIFICATION, this);
	}
	
	public void discardWithoutUsing(SaveGame saveGame) {
		// Ends this series through the given save game's game-state collection with reason
		// DISCARDED, not through the saveGame field.
		saveGame.gameStates.finishGameSeries(this, GameFinishReason.DISCARDED);
	}

	public GameSeries getSeries() {
		return series;
	}

	public GameContext getCurrentGameContext() {
		return currentGameContext;
	}

	public Tournament getTournament() {
		return tournament;
	}

	public TournamentResult getTournamentResult() {
		return result;
	}

	public ActiveTournamentData getSeriesData() {
		return seriesData;
	}
	
	@Deprecated
	public Date getSaveDate() {
		return saveDate;
	}
	
	@Deprecated
	public void setSaveDate(Date date) {
		saveDate = date;
	}
	
	@Deprecated
	public String getDeviceID() {
		return deviceID;
	}
	
	@Deprecated
	public void setDeviceID(String deviceID) {
		this.deviceID = deviceID;
	}
	
	@Deprecated
	public String getDeviceName() {
		return deviceName;
	}
	
	@Deprecated
	public void setDeviceName(String deviceName) {
		this.deviceName = deviceName;
	}
	
	public boolean differsFrom(GameState other) {
		// Any result other than SAME, including INCOMPATIBLE, counts as a difference.
		return compare(other) != GameComparisonResult.SAME;
	}

	/**
	 * Returns true if the series and series data are set and the current game context, if any, is valid.
	 */
	public boolean validate() {
		if (currentGameContext != null && !currentGameContext.validate()) {
			return false;
		}
		if (series == null) {
			return false;
		}
		if (seriesData == null) {
			return false;
		}
		return true;
	}
	
	public void setSaveGame(SaveGame saveGame) {
		// The current game also holds a saveGame reference, so it is updated too.
		this.saveGame = saveGame;
		if (currentGameContext != null) {
			Game game = currentGameContext.game();
			if (game != null) {
				game.saveGame = saveGame;
			}
		}
	}
	
	public void rewindGame() {
		// Rewinds the series when it is a tournament series, then always rewinds the result and
		// the series data, in that order.
		if (series instanceof GameSeries.TournamentGameSeries) {
		   ((GameSeries.TournamentGameSeries)series).rewindGame();
		}
		result.rewindGame();
		seriesData.rewindGame();
	}
	
}
