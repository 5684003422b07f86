/*
 * Holds the in-progress single-player and online multiplayer game and tournament state in static
 * fields, and persists the single-player side to a local store and to a cloud app-state slot. A
 * save runs through saveGameIfNecessary, which snapshots the state into a SaveHelper, encodes it,
 * writes it locally and uploads it; every cloud reply comes back through the shared resolver
 * listener. For a load or a conflict, newDataLoaded or onStateConflict decodes the remote bytes
 * and either stages them in loadedGame or opens a ConflictDialog whose choice ends in
 * resolveConflict. A staged save is applied to the live state only by loadGame, and only while no
 * loading lock is held; GAME_LOADED_NOTIFICATION is likewise deferred until the locks are
 * released. The request paths and the resolver share cloudOperationInProgress, needsRefresh and
 * the connection lock, so each request sets them before calling the client and undoes them when
 * the call throws at once.
 */
package com.welronix.pbachallenge.game.data;

import android.os.SystemClock;

import com.welronix.pbachallenge.game.BowlingBall;
import com.welronix.pbachallenge.game.ComputerPlayer;
import com.welronix.pbachallenge.game.EnergyManager;
import com.welronix.pbachallenge.game.Game;
import com.welronix.pbachallenge.game.GameController;
import com.welronix.pbachallenge.game.HumanPlayer;
import com.welronix.pbachallenge.game.Location;
import com.welronix.pbachallenge.game.Statistics;
import com.welronix.pbachallenge.game.Unlockables;
import com.welronix.pbachallenge.gameservices.AppStateClientWrapper;
import com.welronix.pbachallenge.gameservices.CloudSave;
import com.welronix.pbachallenge.gameservices.GoogleGameServicesInterface;
import com.welronix.pbachallenge.ui.ConflictDialog;
import com.welronix.system.ConcreteApplication;
import com.welronix.system.Preferences;
import com.welronix.system.analytics.Analytics;
import com.welronix.system.saving.StateSaverException;
import com.welronix.system.saving.Store;
import com.welronix.system.saving.propertylist.PLSavable;
import com.welronix.system.saving.propertylist.PLStateLoader;
import com.welronix.system.saving.propertylist.PLStateSaver;
import com.welronix.ui.Director;
import com.welronix.util.CollectionUtilities;
import com.welronix.util.Dictionary;
import com.welronix.util.Log;
import com.welronix.util.Notification;
import com.welronix.util.NotificationCenter;
import com.google.android.gms.appstate.OnStateLoadedListener;
import com.google.android.gms.games.Player;

import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.UUID;

/**
 * The GameState singleton stores and manages information about the game/tournament currently in progress:
 * the current Game object, the Tournament object, the TournamentResult, and the other state related to
 * a game in progress.
 * 
 * GameState maintains two different games: an online multiplayer game and a local game. The active game is
 * chosen by GameState.setCurrentGameMode(), and the public functions normally act on just the active game.
 * The local game is saved to local storage and to the cloud.
 */
public class GameState {
	/**
	 * Used as the log tag and also as the owner name passed to lockConnection and
	 * unlockConnection, so both calls must use this same value.
	 */
	private static final String TAG = "GameState";
	/**
	 * Written to the opponent preference when the remote player object is null; at class load this
	 * value is mapped back to a null opponent when a forfeit is recorded.
	 */
	private static final String ANONYMOUS_PLAYER_ID = "PBAnonymousPlayerID";
	// app state key used for the cloud save
	private static final int StateID = 3;
	
	/**
	 * Snapshot of one State plus the game controller's save data and the bowling ball static data,
	 * encoded as a property list. The same type serves as the local file, the cloud payload and
	 * each side of a conflict.
	 */
	public static class SaveHelper implements PLSavable {
		private Game game;
		private Tournament tournament;
		private TournamentResult tournamentResult;
        private ActiveGameData gameResult;
        private ActiveTournamentData activeTournamentResult;
		private Date date;
		/**
		 * Encoded game controller data; it is validated on decode, and a failed validation drops
		 * the game from the snapshot.
		 */
		private Dictionary gameControllerState;
		/**
		 * BowlingBall static data; it is stored only alongside a game.
		 */
		private Dictionary activeSpecials;
		private String gameID;
		/**
		 * Carries the list of recently completed game IDs under "completedGames". It survives
		 * clear(), so a cleared conflict side still merges its completion list.
		 */
		private Dictionary otherData;
		/**
		 * Read from the encoded data; canBeLoaded compares it against the newest version this
		 * class writes.
		 */
		private int version;
		
        public ActiveGameData getActiveGameData() {
            return gameResult;
        }
        
        public ActiveTournamentData getActiveTournamentResult() {
            return activeTournamentResult;
        }
        
        public String getGameID() {
            return gameID;
        }
        
        /**
         * Copies references from the given State and stamps the current time. A null dictionary
         * argument means the live data is captured: controller data comes from GameController for
         * this game, and ball data from BowlingBall. If the controller throws, gameControllerState
         * is left null.
         */
        public SaveHelper(State state, Dictionary gameControllerState, Dictionary activeSpecials) {
			this.game = state.game;
			this.tournament = state.tournament;
			this.tournamentResult = state.tournamentResult;
			this.gameResult = state.gameResult;
			this.activeTournamentResult = state.activeTournamentResult;
			this.gameID = state.gameID;
			this.date = new Date();
			if (gameControllerState == null) {
			    try {
			        this.gameControllerState = GameController.getGameController().getSaveDataForGame(this.game);
			    } catch (StateSaverException e) {
			        e.printStackTrace();
			    }
			} else
			    this.gameControllerState = gameControllerState;
            if (activeSpecials == null) {
                this.activeSpecials = BowlingBall.getStaticSaveData();
            } else
                this.activeSpecials = activeSpecials;
            // Captures the current local completion list, so every upload also tells the cloud
            // which games have already finished.
            otherData = Dictionary.dictionaryWithObjectsAndKeys(CompletedGames.getRecentlyCompletedGames(), "completedGames");
		}
		
        /**
         * A tournament counts as completed once the rounds played reach the total; for example, 4
         * of 4 rounds gives true and 3 of 4 gives false. With no result at all the answer is
         * false.
         */
        public boolean isCompletedTournament() {
            if (tournamentResult == null)
                return false;
            return tournamentResult.getRoundsPlayed() >= tournamentResult.getTotalRounds();
        }
        
        /**
         * Empties a conflict side whose game or tournament has already finished, so that side
         * can't be chosen to resume play.
         */
        public void clear() {
            game = null;
            tournament = null;
            tournamentResult = null;
            gameResult = null;
            activeTournamentResult = null;
            gameID = null;
            date = null;
            gameControllerState = null;
            activeSpecials = null;
            //otherData stays
        }
        
        /**
         * Refreshes the completion list just before resolveConflict re-encodes this snapshot, so
         * the chosen side carries every completion merged during the conflict.
         */
        private void resetCompletedGames() {
            otherData = Dictionary.dictionaryWithObjectsAndKeys(CompletedGames.getRecentlyCompletedGames(), "completedGames");
        }

        @SuppressWarnings("unchecked")
        private boolean updateCompletedGames() {
            boolean updated = false;
            if (otherData != null) {
                List<String> otherCompletedGames = otherData.getList("completedGames");
                updated = CompletedGames.updateCompletedGamesFromCloudList(otherCompletedGames);
            }
            return updated;
        }
        
		/**
		 * Leaves every field at its default; initWithStateLoader is what fills them from the
		 * encoded data.
		 */
		public SaveHelper(PLStateLoader loader) {
		}
		
		/**
		 * Writes format version 1. Optional objects are written only when present. The tournament
		 * is stored by identifier and its result as raw bytes, and both are rebuilt on decode.
		 */
		public void saveState(PLStateSaver saver) throws StateSaverException {
		    saver.put("version", Integer.valueOf(1));
		    if (game != null) {
		        saver.putSavable("game", game);
		    }
		    if (tournament != null) {
		        saver.putString("tournament", tournament.getIdentifier());
		    }
		    if (tournamentResult != null) {
		        saver.put("tournamentResult", tournamentResult.toData());
		    }
		    if (gameResult != null) {
		        saver.putSavable("gameResult", gameResult);
		    }
		    if (activeTournamentResult != null) {
		        saver.putSavable("activeTournamentResult", activeTournamentResult);
		    }
		    saver.putEncodedDictionary("gameController", gameControllerState);
		    saver.putDate("date", date);
		    saver.putString("gameID", gameID);
		    // Ball data is written only with a game, matching initWithStateLoader, which keeps
		    // activeSpecials in the snapshot only when a game was decoded.
		    if (game != null && activeSpecials != null) {
                saver.putEncodedDictionary("activeSpecials", activeSpecials);
            }
		    saver.putEncodedDictionary("otherData", otherData);
		}
		
		/**
		 * Reverses saveState. The tournament is looked up again by identifier, and its result is
		 * upgraded to the current format. Decoding any snapshot, including one side of a conflict,
		 * applies its ball static data to BowlingBall at once.
		 */
		public void initWithStateLoader(PLStateLoader loader) throws StateSaverException {
            version = loader.getInt("version");
            game = (Game)loader.getSavable("game");
            String tid = loader.getString("tournament");
            if (tid != null) {
                Circuit.getCircuitCount(); // force the load of Circuit before looking up the tournament
                tournament = Tournament.getTournament(tid);
            }
            byte [] tr = loader.getData("tournamentResult");
            if (tr != null) {
                tournamentResult = TournamentResult.fromData(tr);
                if (tournamentResult != null && tournament != null) {
                    tournament.upgradeResultsToCurrentVersion(tournamentResult);
                }
            }
            gameResult = (ActiveGameData)loader.getSavable("gameResult");
            if (gameResult != null && game != null) {
                // Points the decoded game result at the scores taken from the decoded game for its
                // human player.
                gameResult.setScores(game.getScoresForPlayer(game.getHumanPlayer()));
            }
            activeTournamentResult = (ActiveTournamentData)loader.getSavable("activeTournamentResult");
            Dictionary staticData = loader.getDictionary("activeSpecials");
            if (staticData != null) {
                BowlingBall.loadStaticData(staticData);
            }
            date = loader.getDate("date");
            gameID = loader.getString("gameID");
            if (game != null) {
                // When the controller data fails validation the game is dropped, so the snapshot
                // loads as tournament-only or as empty.
                gameControllerState = GameController.validateState(loader.getDictionary("gameController"));
                activeSpecials = loader.getDictionary("activeSpecials");
                if (gameControllerState == null) {
                    game = null;
                }
            }
            otherData = loader.getDictionary("otherData");
        }
		
		/**
		 * A snapshot written with a version above 1 reports that it can't be loaded.
		 */
		public boolean canBeLoaded() {
		    return version <= 1;
		}
		
		/**
		 * Always applies the snapshot to singlePlayerGame, whatever the current mode. Controller
		 * data and ball data are restored only when a game is present, and the load is then logged
		 * to analytics.
		 */
		public void loadState() {
			singlePlayerGame.game = this.game;
			singlePlayerGame.tournament = this.tournament;
			singlePlayerGame.tournamentResult = this.tournamentResult;
			singlePlayerGame.gameResult = this.gameResult;
			singlePlayerGame.activeTournamentResult = this.activeTournamentResult;
			singlePlayerGame.gameID = this.gameID;
			if (this.game != null) {	// if they're saving a tournament, but didn't actually start playing a game, we'll only have the tournament.
    			if (this.gameControllerState != null) {
    				GameController.getGameController().loadGameInProgress(gameControllerState);
    			}
          if (this.activeSpecials != null) {
              BowlingBall.loadStaticData(this.activeSpecials);
          }
				String tournamentID;
				if (tournament != null) {
				    tournamentID = tournament.getIdentifier();
				} else if (this.game.isOnlineMultiPlayer()) {
				    tournamentID = "Multiplayer";
				} else {
				    tournamentID = "QuickPlay";
				}
				int gameNumber = 1;
				// The game number is one-based; for example, 2 rounds already played gives game 3.
				if (this.tournamentResult != null)
				    gameNumber = this.tournamentResult.getRoundsPlayed() + 1;
				
				String opponent = getAnalyticsOpponent(singlePlayerGame);
				
				Analytics.logEvent("Game Loaded", tournamentID, "tournament", String.valueOf(gameNumber), "game", this.game.getLocation().getIdentifier(), "location", opponent, "opponent", this.game.getOilPattern().getName(), "oil");
			}
		}
		
		/**
		 * Falls back in order: the game's location, then the tournament's venue, then the first
		 * identifier returned by Location.getLocationIdentifiers.
		 */
		public Location getLocation() {
			Location result = null;
			if (game != null) {
				result = game.getLocation();
			} else if (tournament != null) {
				result = Location.getLocation(tournament.getVenue());
			}
			if (result == null) {
			    result = Location.getLocation(Location.getLocationIdentifiers().iterator().next());
			}
			return result;
		}
		
		public String getTournamentName() {
			if (tournament != null) {
				return tournament.getName();
			}
			return "Quickplay Match";
		}
		
		public Date getSaveDate() {
			return date;
		}
		
		public Tournament getTournament() {
			return tournament;
		}
		
		/**
		 * Requires a non-null tournamentResult; the place is looked up for the player entry named
		 * "human".
		 */
		public int getPlace() {
			return tournamentResult.getPlaceForPlayer(tournamentResult.getPlayerIndex("human"));
		}
		
		public TournamentResult getTournamentResult() {
		    return tournamentResult;
		}
		
		public Game getGame() {
		    return game;
		}
	}
	
	// Notifications
	public static final String GAME_LOADED_NOTIFICATION = "PBAGameStateLoaded";
	
	/**
	 * Posted by the cloud request paths and the resolver. A failed reply posts both the save and
	 * the load failure, because the reply doesn't say which kind of request it answers.
	 */
	public static String CLOUD_SAVE_SUCCEEDED_NOTIFICATION = "PBAGameStateCloudSaveSuccess";
	public static String CLOUD_SAVE_FAILED_NOTIFICATION = "PBAGameStateCloudSaveFail";
	public static String CLOUD_LOAD_SUCCEEDED_NOTIFICATION = "PBAGameStateCloudLoadSuccess";
	public static String CLOUD_LOAD_FAILED_NOTIFICATION = "PBAGameStateCloudLoadFail";

    private static SaveHelper loadedGame;	// a loaded game that has not been applied yet
    /**
     * Set when noteGameLoaded runs while a loading lock is held; unlockGameLoading consumes it and
     * then re-checks the staged save.
     */
    private static boolean gameLoadedNotificationPending = false;

    /**
     * Decoded sides of the current conflict; either may be null when decoding failed or when none
     * was supplied.
     */
    private static SaveHelper localGameInConflict = null;
    private static SaveHelper remoteGameInConflict = null;
    /**
     * Encoded bytes for each conflict side. When the chosen side's bytes are null, resolveConflict
     * re-encodes its snapshot before sending.
     */
    private static byte[] localConflictData = null;
    private static byte[] remoteConflictData = null;
    /**
     * Resolution token from the cloud's conflict callback. A null value means the conflict was
     * raised locally, and resolveConflict then uploads or stages the choice itself instead of
     * calling resolveState.
     */
    private static String currentConflictResolution = null;

    /**
     * True when the local store may hold data the cloud lacks. It is read from preferences at
     * class load, so pending uploads survive a restart.
     */
    private static boolean cloudDirty = Preferences.getSharedPreferences().getBoolean("PBAGameStateCloudDirty");
    /**
     * True from the moment a cloud request is issued until the resolver or a sign-out clears it.
     * While set, saveGameIfNecessary and loadGameFromCloud send no further requests.
     */
    private static boolean cloudOperationInProgress = false;
    private static final String STORE_NAME = "currentGame";
	
	/*
	 * The state of one game mode (single player or multiplayer).
	 */
	private static class State {
        /**
         * A game and its tournament fields always change together through the methods below.
         * gameID identifies the current game or round for CompletedGames.
         */
        private Game game;
		private Tournament tournament;
		private TournamentResult tournamentResult;
		/**
		 * Set by every method that changes this state; it is cleared only after a save or a load.
		 */
		private boolean dirty;
		private String gameID;
		private ActiveGameData gameResult;
		private ActiveTournamentData activeTournamentResult;
		
		public void reset() {
		    game = null;
			tournament = null;
			tournamentResult = null;
			gameID = null;
			dirty = false;
			gameResult = null;
	        activeTournamentResult = null;
		}
		
		@Override
		public String toString () {
            return super.toString() + ":{" + "game=" + game + "; tournament=" + tournament + "; tournamentResult=" + tournamentResult + "; gameID=" + gameID + "; dirty=" + dirty + "; gameResult=" + gameResult 
                    + "; activeTournamentResult=" + activeTournamentResult + "}";
        }
	}
	
	/**
	 * currentState always refers to one of these two objects; the static initializer starts it at
	 * singlePlayerGame.
	 */
	private static State singlePlayerGame = new State();
	private static State multiplayerGame = new State();
	private static State currentState;
	/**
	 * Names of owners currently blocking game loading. A non-empty set makes loadGame do nothing
	 * and defers the loaded notification. The set also serves as the monitor for those sections.
	 */
	private static HashSet<String> loadGameLocks = new HashSet<String>();
	
	/**
	 * Runs inline when already on the main thread, so the caller sees the effects before this
	 * returns; otherwise the work is posted and runs later.
	 */
	private static void runOnMainThread(final Runnable r) {
	    if (Director.isMainThread())
	        r.run();
	    else
	        Director.runOnMainThread(r);
	}
	
	/**
	 * Tells the resolver how to read a successful reply: true means the bytes are a cloud load to
	 * process, false means the reply confirms an upload.
	 */
	private static boolean needsRefresh =  false;
    /**
     * Timestamps from elapsedRealtime; they are read only by logForUnexpectedlyNullGame.
     */
    private static long lastLoadTime;
	private static long lastModeChangeTime;
    private static long lastFinishGameTime;
    private static long lastFinishTournamentTime;
	
	/**
	 * Callback for every cloud request. It clears the in-progress flag and releases the connection
	 * lock before it branches on the status.
	 */
	private static OnStateLoadedListener resolver = new OnStateLoadedListener() {		
		public void onStateLoaded(int statusCode, int stateKey, byte[] localData) {
		    Log.tagD(TAG, "onStateLoaded(%d, %d, %d bytes)", statusCode, stateKey, localData == null ? 0 : localData.length);
			cloudOperationInProgress = false;
			GoogleGameServicesInterface.unlockConnection(TAG);
            if (statusCode == AppStateClientWrapper.STATUS_OK) {
                // A successful load is decoded and compared with the running game. A successful
                // upload instead confirms the completion sync, and if cloudDirty was set again
                // while the request was outstanding, it queues one more save.
                if (needsRefresh) {
                    needsRefresh = false;
                    newDataLoaded(localData, null);
                    NotificationCenter.getDefaultCenter().postNotification(CLOUD_LOAD_SUCCEEDED_NOTIFICATION, null);
                } else {
                    Log.tagD(TAG, "onStateLoaded: needsRefresh is false. cloudDirty is %s", cloudDirty);
                    CompletedGames.syncSuccessful();
                    if (!cloudDirty) {
                        NotificationCenter.getDefaultCenter().postNotification(CLOUD_SAVE_SUCCEEDED_NOTIFICATION, null);
                    } else {
                        Director.runOnMainThread(new Runnable() {
                            @Override
                            public void run() {
                                saveGameIfNecessary();
                            }
                        });
                    }
                }
			} else if (statusCode == AppStateClientWrapper.STATUS_STATE_KEY_NOT_FOUND) {
                // no new data
                NotificationCenter.getDefaultCenter().postNotification(CLOUD_LOAD_SUCCEEDED_NOTIFICATION, null);
            } else {
			    // Any other status marks the cloud dirty, so the next save retries the upload.
			    cloudDirty = true;
				NotificationCenter.getDefaultCenter().postNotification(CLOUD_SAVE_FAILED_NOTIFICATION, null);
				NotificationCenter.getDefaultCenter().postNotification(CLOUD_LOAD_FAILED_NOTIFICATION, null);
			}			
		}

		// Decodes both sides, leaving a side null when its decode fails. It then merges the remote
		// completion list and empties any side whose game is already completed, before deciding on
		// the main thread whether to ask the player.
		public void onStateConflict(int stateKey, String resolvedVersion,
				byte[] localData, byte[] serverData) {
            Log.tagD(TAG, "onStateConflict(%d, %s, %d bytes, %d bytes)", stateKey, resolvedVersion, localData == null ? 0 : localData.length, serverData != null ? serverData.length : 0);
            localGameInConflict = null;
            localConflictData = localData;
            try {
                localGameInConflict = (SaveHelper)PLStateLoader.decodeObjectWithData(localData);
            } catch (StateSaverException e) {
                e.printStackTrace();
            }
            remoteGameInConflict = null;
            remoteConflictData = serverData;
            try {
                remoteGameInConflict = (SaveHelper)PLStateLoader.decodeObjectWithData(serverData);
            } catch (StateSaverException e) {
                e.printStackTrace();
            }
            
            // A remote completion list that changed what is known locally makes the stored local
            // bytes stale, so they are dropped to force re-encoding.
            if (remoteGameInConflict != null && remoteGameInConflict.updateCompletedGames()) {
                localConflictData = null;   // completed games changed; force the local data to be re-encoded
            }
            
            // A side whose gameID is already marked completed, or whose tournament played all its
            // rounds, is emptied and loses its bytes.
            if (localGameInConflict != null && (CompletedGames.gameIsCompleted(localGameInConflict.gameID) || localGameInConflict.isCompletedTournament())) {
                localGameInConflict.clear();
                localConflictData = null;
            }
            if (remoteGameInConflict != null && (CompletedGames.gameIsCompleted(remoteGameInConflict.gameID) || remoteGameInConflict.isCompletedTournament())) {
                remoteGameInConflict.clear();
                remoteConflictData = null;
            }
            
            currentConflictResolution = resolvedVersion;
            
            Director.runOnMainThread(new Runnable() {
                @Override
                public void run() {
                    // A side with neither a game ID nor a tournament, or one that failed to
                    // decode, loses without a dialog. The remote side is tested first, so when
                    // both sides are empty the local side is kept.
                    if (remoteGameInConflict == null || (remoteGameInConflict.gameID == null && remoteGameInConflict.tournament == null)) {
                        // don't bother displaying a dialog here, just quietly resolve in the background
                        resolveConflict(true);
                    } else if (localGameInConflict == null || (localGameInConflict.gameID == null && localGameInConflict.tournament == null)) {
                        resolveConflict(false);
                    } else {
                        Log.tagI(TAG, "Displaying Conflict Dialog");
                        ConflictDialog dialog = new ConflictDialog(localGameInConflict, remoteGameInConflict);
                        dialog.show();
                    }
                }
            });
		}		
	};
	private static Object authenticationChangedObservationReceipt;
	
	/**
	 * Decodes the data unless a snapshot is passed in, and merges its completion list. On the main
	 * thread it compares the snapshot with the running single-player state: a differing snapshot
	 * is staged when nothing local is worth keeping, and otherwise opens a conflict dialog.
	 */
	private static void newDataLoaded(byte [] data, SaveHelper loadedSaveHelper) {
	    if (loadedSaveHelper == null) {
            try {
                // With null or empty data no snapshot is decoded, and the method ends without
                // changing any game state.
                if (data != null && data.length > 0) {
                    loadedSaveHelper = (SaveHelper)PLStateLoader.decodeObjectWithData(data);
                }
                loadedSaveHelper.updateCompletedGames();
            } catch (Exception e) {
                Log.tagE(TAG, "Error loading new data", e);
                e.printStackTrace();
            }
        }
	    Log.tagD(TAG, "newDataLoaded(%d bytes, ...)", data != null ? data.length : -1);
        if (loadedSaveHelper != null) {
            final SaveHelper finalSaveHelper = loadedSaveHelper;
            runOnMainThread(new Runnable() {
                public void run() {
                    boolean gameDiffers = gameDiffersFromCurrentlyLoadedGame(finalSaveHelper);
                    
                    if (gameDiffers) {
                        boolean gameIsCompleted = CompletedGames.gameIsCompleted(singlePlayerGame.gameID);
                        boolean allSaved = isAllDataSavedToCloud();
                        Log.tagD(TAG, "newDataLoaded: gameDiffers, singlePlayerGame.gameID = %s, singlePlayerGame.tournament = %s, gameIsCompleted = %s, isAllDataSavedToCloud = %s",
                                singlePlayerGame.gameID, singlePlayerGame.tournament == null ? "null" : singlePlayerGame.tournament.getIdentifier(),  gameIsCompleted, allSaved);
                        
                        if ((singlePlayerGame.gameID == null && singlePlayerGame.tournament == null) || 
                                gameIsCompleted || 
                                allSaved) {
                            // no actual game running locally, just load the new game info
                            loadedGame = finalSaveHelper;
                            // Staged only; the snapshot replaces the live state when loadGame
                            // runs.
                            noteGameLoaded();
                            ConflictDialog.closeCurrentDialog();
                        } else {
                            // set up so that resolveConflict() can work properly
                            localGameInConflict = new SaveHelper(singlePlayerGame, null, null);
                            localConflictData = null;
                            // The remote bytes are kept so that choosing them needs no
                            // re-encoding. Local bytes stay null, so choosing local encodes the
                            // snapshot made above.
                            remoteConflictData = data;
                            remoteGameInConflict = finalSaveHelper;
                            
                            ConflictDialog dialog = new ConflictDialog(localGameInConflict, finalSaveHelper);
                            dialog.show();
                        }
                    } else {
                        Log.tagD(TAG, "newDataLoaded: game does not differ");
                        ConflictDialog.closeCurrentDialog();
                    }
                }
            });
        }
	}
	
	/**
	 * Swaps in whichever side the player chose. The chosen side must be non-null on entry; the
	 * other side may be null, in which case nothing is discarded. The
	 * connection lock taken by the request that reported a cloud conflict is not released in
	 * onStateConflict, so the failure path below releases it when a resolution token exists.
	 */
	public static void resolveConflict(boolean keepLocalData) {
        // Refunds the entry fee of a discarded tournament, decides whether the reply should be
        // read as new data, and encodes the chosen side. It then clears the conflict fields and
        // sends the choice as a cloud resolution, as a fresh upload, or only as a staged load.
        SaveHelper saveToUse;
        if (keepLocalData)
            saveToUse = localGameInConflict;
        else
            saveToUse = remoteGameInConflict;
        
        // Something is discarded only when the two sides hold different game IDs. The fee is
        // refunded only if the discarded game isn't already completed; for example, keeping local
        // over a remote unfinished tournament with a fee of 5 awards 5 energy.
        if (localGameInConflict != null && remoteGameInConflict != null
                && !safeEquals(localGameInConflict.gameID, remoteGameInConflict.gameID)) {
            SaveHelper toBeDiscarded;
            if (keepLocalData) {
                toBeDiscarded = remoteGameInConflict;
            } else {
                toBeDiscarded = localGameInConflict;
            }
            boolean gameIsCompleted = CompletedGames.gameIsCompleted(toBeDiscarded.gameID);
            if (!gameIsCompleted) {
                Tournament discardedTournament = toBeDiscarded.getTournament();
                if (discardedTournament != null) {
                    EnergyManager.awardEnergy(discardedTournament.getEnergyFee());
                }
            }
        }
            
        // When the chosen side equals what is already running, the resolver's successful reply is
        // treated as a plain confirmation rather than as new data.
        needsRefresh = gameDiffersFromCurrentlyLoadedGame(saveToUse);

        byte [] data;
        if (keepLocalData) {
            data = localConflictData;
        } else {
            data = remoteConflictData;
        }
        // The completion list is refreshed before encoding. If encoding fails, the method returns
        // before the conflict fields are cleared, so they keep their values.
        if (data == null) {
            try {
                saveToUse.resetCompletedGames();
                data = PLStateSaver.encodedDataWithRootObject(saveToUse);
            } catch (StateSaverException e1) {
                Log.e("Error saving game after conflict:", e1);
                return;
            }
        }

        // The conflict fields are cleared before the request is sent, so a conflict raised by this
        // request starts from empty fields.
        String resolution = currentConflictResolution;
        currentConflictResolution = null;
        remoteConflictData = null;
        localConflictData = null;
        remoteGameInConflict = null;
        localGameInConflict = null;

        boolean unlockRequired = resolution != null;
        try {
            if (resolution != null) {
                Log.tagD(TAG, "resolveState(..., %d, %s, %d bytes)", StateID, resolution, data == null ? 0 : data.length);
                GoogleGameServicesInterface.getAppStateClient().resolveState(resolver, StateID, resolution, data);
            } else if (keepLocalData) {
                Log.tagD(TAG, "Resolving local-only conflict: updateState(..., %d, %s, %d bytes)", StateID, resolution, data == null ? 0 : data.length);
                unlockRequired = true;
                // A local-only conflict resolved in favour of local data becomes an ordinary
                // upload, and its successful reply is read as a confirmation.
                needsRefresh = false;
                cloudOperationInProgress = true;
                GoogleGameServicesInterface.lockConnection(TAG);
                Log.tagD(TAG, "updateState(%d bytes)", data.length);
                GoogleGameServicesInterface.getAppStateClient().updateStateImmediate(resolver, StateID, data);
            } else {
                Log.tagD(TAG, "Resolving local-only conflict: using loaded cloud save, so no further action required");
                // The remote side of a local-only conflict is already held here in decoded form,
                // so staging it needs no cloud request.
                loadedGame = saveToUse;
                noteGameLoaded();
            }
        } catch (IllegalStateException e) {
            // The connection lock is released only on the paths that may hold it. The chosen side
            // is staged either way, so the player's choice still takes effect locally.
            if (unlockRequired) {
                GoogleGameServicesInterface.unlockConnection(TAG);
                cloudOperationInProgress = false;
            }
            loadedGame = saveToUse;
            noteGameLoaded();
        }
    }
	
	/**
	 * True when both references are the same or both are null; otherwise it defers to equals on
	 * the first argument.
	 */
	private static boolean safeEquals(Object s1, Object s2) {
	    return s1 == s2 || ((s1 != null) && s1.equals(s2));
	}
	
	/**
	 * Any difference in game ID, tournament, results, active data or game object counts as a
	 * difference. The tournament is compared by reference, and tournament results only when a
	 * tournament is running. The last clause compares with the controller's game only when the
	 * snapshot has both controller data and a game.
	 */
	private static boolean gameDiffersFromCurrentlyLoadedGame(SaveHelper finalSaveHelper) {
	    return !(safeEquals(singlePlayerGame.gameID, finalSaveHelper.getGameID())
	        && finalSaveHelper.getTournament() == singlePlayerGame.tournament
            && (singlePlayerGame.tournament == null || (
                    safeEquals(finalSaveHelper.getTournamentResult(), singlePlayerGame.tournamentResult)
                    && safeEquals(finalSaveHelper.getActiveTournamentResult(), singlePlayerGame.activeTournamentResult)))
            && safeEquals(finalSaveHelper.getActiveGameData(), singlePlayerGame.gameResult)
            && safeEquals(singlePlayerGame.game, finalSaveHelper.getGame()) 
            && (finalSaveHelper.gameControllerState == null || finalSaveHelper.game == null || finalSaveHelper.game.equals(GameController.getGameController().getGame())));
	}
	
	static {
	    currentState = singlePlayerGame;
	    
        // A leftover opponent preference means a multiplayer game was still running when the app
        // stopped, since startGame writes it and finishGame and forfeitGame remove it. That game
        // is recorded once as a forfeit and the preference is deleted.
        String opponent = Preferences.getSharedPreferences().getString("PBAGameStateMultiplayerOpponent");
        if (opponent != null) {
            if (opponent.equals(ANONYMOUS_PLAYER_ID))
                Statistics.recordStatsForForfeitMultiplayerGame(null);
            else
                Statistics.recordStatsForForfeitMultiplayerGame(opponent);
            Preferences.getSharedPreferences().remove("PBAGameStateMultiplayerOpponent");
            Preferences.getSharedPreferences().savePreferences();
        }

	    // Local data is read and staged before the lifecycle hooks are registered, so a resume
	    // can't save over it first.
	    loadGameFromLocalStorage();
	    
	    // Before a pause the state is written, and uploaded when possible.
	    ConcreteApplication.getConcreteApplication().runBeforePause(new Runnable() {
            public void run() {
                saveGameIfNecessary();
            }	        
	    });
        // On resume, pending changes are saved; when there is nothing to save, the cloud copy is
        // requested instead.
        ConcreteApplication.getConcreteApplication().runBeforeResume(new Runnable() {
            public void run() {
                saveOrLoadGame();
            }           
        });
        
        // When cloud saving becomes available, any pending work is saved or loaded. When it
        // disappears with a request outstanding, the flag and connection lock are cleared here and
        // both failures are posted.
        authenticationChangedObservationReceipt = NotificationCenter.getDefaultCenter().addObserver("PBACloudSaveAvailabilityChanged", null, new NotificationCenter.NotificationRunnable() {
            public void run(Notification note) {
                if (CloudSave.getCloudSaveAvailable()) {
                    saveOrLoadGame();
                } else if (cloudOperationInProgress) {
                    Log.tagD(TAG, "cloud operation failed due to sign out");
                    cloudOperationInProgress = false;
                    GoogleGameServicesInterface.unlockConnection(TAG);
                    NotificationCenter.getDefaultCenter().postNotification(CLOUD_SAVE_FAILED_NOTIFICATION, null);
                    NotificationCenter.getDefaultCenter().postNotification(CLOUD_LOAD_FAILED_NOTIFICATION, null);
                }
            }
        });
	};
	
	/**
	 * Returning to single-player mode from multiplayer re-reads local storage and asks the cloud
	 * for newer data. Entering multiplayer, or selecting the current mode again, changes nothing
	 * but the timestamp.
	 */
	public static void setCurrentGameMode(boolean multiplayer) {
	    lastModeChangeTime = SystemClock.elapsedRealtime();
	    State newMode = multiplayer ? multiplayerGame : singlePlayerGame;
	    if (newMode != currentState && !multiplayer) {
	        // need to reload the local state of quickplay or tournament play
	        loadGameFromLocalStorage();
	        loadGameFromCloud();
	    }
	    currentState = newMode;
	}
	
	/**
	 * When local data exists it is staged and also pushed to the cloud, so needsRefresh is false.
	 * Without local data the cloud copy is requested with needsRefresh true. A decode failure
	 * clears the single-player game fields, but not gameID or dirty.
	 */
	private static void loadGameFromLocalStorage() {
	    try {
            byte [] data = Store.readData(STORE_NAME);
            if (data != null) {
                // Only staged here; loadGame applies it later.
                loadedGame = (SaveHelper)PLStateLoader.decodeObjectWithData(data);
                if (CloudSave.getCloudSaveAvailable()) {
                    try {
                        needsRefresh = false;
                        cloudOperationInProgress = true;
                        GoogleGameServicesInterface.lockConnection(TAG);
            	        Log.tagD(TAG, "updateState(%d bytes)", data.length);
            	        GoogleGameServicesInterface.getAppStateClient().updateStateImmediate(resolver, StateID, data);
                    } catch (IllegalStateException e) {
                        cloudOperationInProgress = false;
                        GoogleGameServicesInterface.unlockConnection(TAG);
                        NotificationCenter.getDefaultCenter().postNotification(CLOUD_SAVE_FAILED_NOTIFICATION, null);
                        Log.tagD(TAG, "cloud operation failed immediately");
                    }
                }
    	    } else if (CloudSave.getCloudSaveAvailable()) {
        	    try {
            	    needsRefresh = true;
            	    cloudOperationInProgress = true;
            	    GoogleGameServicesInterface.lockConnection(TAG);
            	    Log.tagD(TAG, "loadState()");
            	    GoogleGameServicesInterface.getAppStateClient().loadState(resolver, StateID);
        	    } catch (IllegalStateException e) {
        	        cloudOperationInProgress = false;
        	        GoogleGameServicesInterface.unlockConnection(TAG);
        	        NotificationCenter.getDefaultCenter().postNotification(CLOUD_LOAD_FAILED_NOTIFICATION, null);
        	        Log.tagD(TAG, "cloud operation failed immediately");
        	    }
    	    }
        } catch (Exception e) {
            Log.e("Error loading saved game data. Current game/tournament will be lost.", e);
            e.printStackTrace();
            singlePlayerGame.game = null;
            singlePlayerGame.tournament = null;
            singlePlayerGame.tournamentResult = null;
            singlePlayerGame.gameResult = null;
            singlePlayerGame.activeTournamentResult = null;
        }
	}
	
	/**
	 * Applies the staged snapshot only when no lock is held, a snapshot is staged, and no
	 * multiplayer game is in progress; otherwise it stays staged for a later call.
	 */
	public static synchronized void loadGame() {
	    synchronized (loadGameLocks) {
	        if (loadGameLocks.size() == 0 && loadedGame != null && multiplayerGame.game == null) {
	            Log.tagD(TAG, "loadGame(): actually loading loaded game");

	            lastLoadTime = SystemClock.elapsedRealtime();
	            loadedGame.loadState();
	            loadedGame = null;
	            // The freshly applied state matches what was stored, so it is marked clean to
	            // avoid an immediate save.
	            singlePlayerGame.dirty = false;
	            if (singlePlayerGame.game != null)
	                singlePlayerGame.game.clearDirty();
	        }
	    }
	}
	
	/**
	 * Each owner may hold one lock. A repeated lock by the same owner only logs a warning, and in
	 * debug builds it throws.
	 */
	public static void lockGameLoading(String whom) {
	    synchronized (loadGameLocks) {
	        if (loadGameLocks.contains(whom)) {
	            Log.tagW(TAG, "Attempt to recursively lock game loading for %s. This will not do anything useful.", whom);
	            if (ConcreteApplication.isDebugBuild()) {
	                throw new IllegalStateException();
	            }
	        } else {
	            loadGameLocks.add(whom);
	        }
	    }
	}
	
	/**
	 * Releasing an unheld lock warns, and throws in debug builds. When a notification is pending,
	 * the staged save is compared again, because play may have continued while loading was
	 * blocked.
	 */
	public static void unlockGameLoading(String whom) {
	    synchronized (loadGameLocks) {
            if (!loadGameLocks.contains(whom)) {
                Log.tagW(TAG, "Attempt to release lock not held by %s.", whom);
                if (ConcreteApplication.isDebugBuild()) {
                    throw new IllegalStateException();
                }
            } else {
                loadGameLocks.remove(whom);
                if (gameLoadedNotificationPending) {
                    gameLoadedNotificationPending = false;
                    Log.tagD(TAG, "Lock is no longer held by anybody");
                    // see if the loaded game still differs from what we've been using
                    if (loadedGame != null && gameDiffersFromCurrentlyLoadedGame(loadedGame)) {
                        Log.tagD(TAG, "Game changed while locked so that the loaded game is now in conflict");
                        // yes, it does - conflict time!
                        try {
                            // If encoding fails, remoteConflictData stays null, and the code falls
                            // through to an ordinary loaded notification.
                            remoteConflictData = PLStateSaver.encodedDataWithRootObject(loadedGame);
                        } catch (StateSaverException e) {
                            e.printStackTrace();
                        }
                        // make conflicting copies
                        if (remoteConflictData != null) {
                            remoteGameInConflict = loadedGame;
                            loadedGame = null;
                            localGameInConflict = new SaveHelper(singlePlayerGame, null, null);
                            localConflictData = null;
                            ConflictDialog dialog = new ConflictDialog(localGameInConflict, remoteGameInConflict);
                            dialog.show();
                            return;
                        }
                    }
                    // noteGameLoaded defers again if other owners still hold locks.
                    noteGameLoaded();
                }
            }
        }
	}
	
	/**
	 * Posts on the main thread when nothing is locked; otherwise it only records that a
	 * notification is pending.
	 */
	private static void noteGameLoaded() {
	    synchronized (loadGameLocks) {
	        if (loadGameLocks.size() == 0) {
	            runOnMainThread(new Runnable() {
	                public void run() {
	                    NotificationCenter.getDefaultCenter().postNotification(GAME_LOADED_NOTIFICATION, null);
	                }
	            });
	        } else {
                Log.tagD(TAG, "Noted game loaded, but deferring notification because the lock is held by %s", loadGameLocks);
	            gameLoadedNotificationPending = true;
	        }
	    }
	}
	
	/**
	 * Returns false only when there was nothing to save and the cloud was clean; saveOrLoadGame
	 * uses that to trigger a cloud load. While a staged save awaits loadGame, nothing is written,
	 * and the method returns true.
	 */
	public static boolean saveGameIfNecessary() {
	    boolean didSave = true;
	    if (loadedGame == null) {
	        singlePlayerGame.dirty = singlePlayerGame.dirty || (singlePlayerGame.game != null && singlePlayerGame.game.getDirty());
	        // Writes when local changes exist, or when the cloud is behind and reachable.
	        if (singlePlayerGame.dirty || (cloudDirty && CloudSave.getCloudSaveAvailable())) {
	            SaveHelper store = new SaveHelper(singlePlayerGame, null, null);
	            	            
	            byte [] data = null;
	            try {
	                data = PLStateSaver.encodedDataWithRootObject(store);
	            } catch (StateSaverException exception) {
	                Log.e("Error saving game:", exception);
	                return didSave;
	            }
	            Store.writeData(data, STORE_NAME);
	            // cloudDirty is set and persisted before the upload is tried, and it is cleared
	            // only once the request has been sent. A failed or skipped upload therefore leaves
	            // it set for a later retry.
	            cloudDirty = true;
	            Preferences.getSharedPreferences().set("PBAGameStateCloudDirty", cloudDirty);
	            if (CloudSave.getCloudSaveAvailable()) {
	                // With a request already outstanding the upload is skipped, but cloudDirty
	                // stays true; the resolver's success branch then calls this method again.
	                if (!cloudOperationInProgress) {
            	        try {
            	            needsRefresh = false;
            	            Log.tagD(TAG, "updateState(%d bytes)", data == null ? 0 : data.length);
            	            GoogleGameServicesInterface.lockConnection(TAG);
            	            GoogleGameServicesInterface.getAppStateClient().updateStateImmediate(resolver, StateID, data == null ? new byte[0] : data);
            	            cloudOperationInProgress = true;
            	            // Both flags change only after updateStateImmediate returns, so a
            	            // throw leaves them as the catch block sets them.
            	            cloudDirty = false;
            	        } catch (IllegalStateException e) {
            	            GoogleGameServicesInterface.unlockConnection(TAG);
            	            cloudOperationInProgress = false;
            	            NotificationCenter.getDefaultCenter().postNotification(CLOUD_SAVE_FAILED_NOTIFICATION, null);
            	            Log.tagD(TAG, "cloud operation failed immediately");
            	        }
                    }
	            }
	            singlePlayerGame.dirty = false;
	            if (singlePlayerGame.game != null)
	                singlePlayerGame.game.clearDirty();
	        } else {
	            // The cloud is behind but unreachable, so the failure is reported even though
	            // nothing was written.
	            if (cloudDirty) {
                    Log.tagD(TAG, "failed to save even though cloud was dirty");
	                NotificationCenter.getDefaultCenter().postNotification(CLOUD_SAVE_FAILED_NOTIFICATION, null);
	            } else {
	                didSave = false;
	            }
	        }
	    }
        return didSave;
	}
	
	/**
	 * Either pushes pending changes or, when nothing is pending, asks the cloud for newer data;
	 * both can't happen in one call.
	 */
	public static void saveOrLoadGame() {
	    boolean saved = saveGameIfNecessary();
	    if (!saved) {
	        loadGameFromCloud();
	    }
	}
	
	/**
	 * True only when neither the state nor its game has unsaved changes and no upload is pending.
	 */
	public static boolean isAllDataSavedToCloud() {
	    return !singlePlayerGame.dirty && (singlePlayerGame.game == null || !singlePlayerGame.game.getDirty()) && !cloudDirty;
	}
	
	/**
	 * Does nothing when cloud saving is unavailable or another request is outstanding.
	 */
	private static void loadGameFromCloud() {
	    if (CloudSave.getCloudSaveAvailable()) {
	        if (!cloudOperationInProgress) {
                try {
                    needsRefresh = true;
                    cloudOperationInProgress = true;
                    GoogleGameServicesInterface.lockConnection(TAG);
                    Log.tagD(TAG, "loadState()");
                    GoogleGameServicesInterface.getAppStateClient().loadState(resolver, StateID);
                } catch (IllegalStateException e) {
                    GoogleGameServicesInterface.unlockConnection(TAG);
                    cloudOperationInProgress = false;
                    NotificationCenter.getDefaultCenter().postNotification(CLOUD_LOAD_FAILED_NOTIFICATION, null);
                    Log.tagD(TAG, "cloud operation failed immediately");
                }
	        }
	    }
	}
	
	/**
	 * Sets up only the tournament side; the first game is created later by startNewGame.
	 */
	public static void startTournament(Tournament tournament) {
	    singlePlayerGame.dirty = true;
	    Analytics.logEvent("Tournament Started", tournament.getIdentifier(), "tournament");

	    singlePlayerGame.tournament = tournament;
		singlePlayerGame.tournamentResult = new TournamentResult(tournament.getNumberOfGames(), tournament.getPlayerList(), tournament.getType());
		
        singlePlayerGame.activeTournamentResult = new ActiveTournamentData(tournament);
        
        // For score tournaments, round 0 is pre-filled so that players start in the right result
        // positions.
        if (tournament.getType() == Tournament.Type.SCORE) {
            // put players in the right places in the results:
            singlePlayerGame.tournament.fillInPinfallScoresForRound(singlePlayerGame.tournamentResult, 0);
        }
	}
	
	private static final String CLOUD_DIRTY_PREF_KEY = "PBAGameStateCloudDirty";
	
	/**
	 * A fresh random identifier per game or round; CompletedGames keys completions on it.
	 */
	private static String createGameUUID() {
	    return UUID.randomUUID().toString();
	}
	
	private static State getState() {
	    return currentState;
	}
	
	public static Tournament getCurrentTournament() {
		return getState().tournament;
	}
	
	public static TournamentResult getCurrentTournamentResult() {
		return getState().tournamentResult;
	}
	
	private static final String OPPONENT_FOR_MULTIPLAYER_GAME_IN_PROGRESS_PREF_KEY = "PBAGameStateMultiplayerOpponent";
    /**
     * Chooses the state by the game's own type, not by the current mode, and clears any tournament
     * fields in it. For multiplayer it persists the opponent ID, so a crash can be recorded as a
     * forfeit, and disables conflict dialogs.
     */
    public static void startGame(Game game) {
	    State state;
	    if (game.isOnlineMultiPlayer()) {
	        state = multiplayerGame;
	    } else {
	        state = singlePlayerGame;
	    }
	    
	    state.dirty = true;
		state.gameID = createGameUUID();
		state.tournament = null;
		state.tournamentResult = null;
        state.activeTournamentResult = null;
        state.game = game;
        state.gameResult = new ActiveGameData();
        state.gameResult.setScores(game.getScoresForPlayer(HumanPlayer.getSharedHumanPlayer()));
        
        String tournamentID;
        if (game.isOnlineMultiPlayer()) {
            tournamentID = "Multiplayer";
        } else {
            tournamentID = "QuickPlay";
        }

        if (game.isOnlineMultiPlayer()) {
            Player player = game.getRemotePlayer().getPlayer();
            String opponent = (player == null) ? ANONYMOUS_PLAYER_ID : player.getPlayerId();
            Preferences.getSharedPreferences().set(OPPONENT_FOR_MULTIPLAYER_GAME_IN_PROGRESS_PREF_KEY, opponent);
            Preferences.getSharedPreferences().savePreferences();
            ConflictDialog.setConflictDialogAllowed(false);
        }
        String opponent = getAnalyticsOpponent(state);
        
        Analytics.logEvent("Game Started", tournamentID, "tournament", String.valueOf(game.getMultiplayerGameNumber()), "game", game.getLocation().getIdentifier(), "location", opponent, "opponent", game.getOilPattern().getName(), "oil");
	}
	
    /**
     * Returns "friend" or "automatched" for online games, the computer player's ID for games
     * against one, and "none" when there is no game or no computer opponent.
     */
    private static String getAnalyticsOpponent(State state) {
        String opponent;
        if (state.game != null) {
            if (state.game.isOnlineMultiPlayer()) {
                if (state.game.getRoom().getRemotePlayer().wasInvited()) {
                    opponent = "friend";
                } else {
                    opponent = "automatched";
                }
            } else {
                if (state.game.getComputerPlayer() == null) {
                    opponent = "none";
                } else {
                    opponent = state.game.getComputerPlayer().getPlayerID();
                }
            }
        } else {
            opponent = "none";
        }
        return opponent;
    }
	
	/**
	 * Requires startTournament to have run, since it reads tournament, tournamentResult and
	 * activeTournamentResult. Bracket tournaments get the human plus the opponent paired with them
	 * in the current round; score tournaments get the human alone.
	 */
	public static Game startNewGame() {
		singlePlayerGame.dirty = true;
	    if (singlePlayerGame.tournament.getType() != Tournament.Type.SCORE) {
			com.welronix.pbachallenge.game.Player [] players = new com.welronix.pbachallenge.game.Player [2];
			players[0] = HumanPlayer.getSharedHumanPlayer();
			Bracket bracket = singlePlayerGame.tournamentResult.getBracket();
			int curRound = singlePlayerGame.tournamentResult.getRoundsPlayed();
			int curGame = bracket.getNumberOfGamesInRound(curRound);
			String [] players_s = singlePlayerGame.tournament.getPlayerList();
			int humanIndex = CollectionUtilities.indexOfObjectEqualTo(players_s, "human");
			int oponentIndex = -1;
			// Scans the current round's games for the one containing the human; for example, if
			// game 2 pairs players 3 and 0 and the human is 0, the opponent is 3.
			for (int g = 0; g < curGame; ++g) {
			    int p1 = bracket.getPlayer(curRound, g, 0);
				int p2 = bracket.getPlayer(curRound, g, 1);
				if (p1 == humanIndex) {
					oponentIndex = p2;
					break;
				} else if (p2 == humanIndex) {
				    oponentIndex = p1;
				    break;
				}
			}
			if (oponentIndex == -1) {
                Log.w("Player not found in this round of tournament.");
                // When no pairing is found, the next entry in the player list is used; for
                // example, human index 7 of 8 players gives opponent 0.
                oponentIndex = (humanIndex + 1) % players_s.length;
			}
			players[1] = com.welronix.pbachallenge.game.Player.getPlayer(players_s[oponentIndex]);

			singlePlayerGame.game = new Game(players, singlePlayerGame.tournament.getOilPattern());
		} else {
			com.welronix.pbachallenge.game.Player [] players = new com.welronix.pbachallenge.game.Player [1];
			players[0] = HumanPlayer.getSharedHumanPlayer();
			singlePlayerGame.game = new Game(players, singlePlayerGame.tournament.getOilPattern());
		}
	    singlePlayerGame.gameID = createGameUUID();
	    
		singlePlayerGame.game.setLocation(Location.getLocation(singlePlayerGame.tournament.getVenue()));
		singlePlayerGame.game.setTargetAIScoreBase(singlePlayerGame.tournament.getAverageScore());
		
		singlePlayerGame.gameResult = new ActiveGameData();
		singlePlayerGame.gameResult.setScores(singlePlayerGame.game.getScoresForPlayer(HumanPlayer.getSharedHumanPlayer()));
		// The active tournament data is keyed by the zero-based number of rounds played, while the
		// analytics number below is one-based.
		singlePlayerGame.activeTournamentResult.setGame(singlePlayerGame.tournamentResult.getRoundsPlayed(), singlePlayerGame.gameResult);
		
		int gameNumber = singlePlayerGame.tournamentResult.getRoundsPlayed() + 1;    // turns out the tournament results tell you how many rounds have been simulated.

        String opponent = getAnalyticsOpponent(singlePlayerGame);
		
		Analytics.logEvent("Game Started", singlePlayerGame.tournament.getIdentifier(), "tournament", String.valueOf(gameNumber), "game", singlePlayerGame.game.getLocation().getIdentifier(), "location", opponent, "opponent", singlePlayerGame.game.getOilPattern().getName(), "oil");
		return singlePlayerGame.game;
	}
	
	public static Game getGame () {
		return getState().game;
	}
	
	public static ActiveGameData getActiveGameData() {
	    return getState().gameResult;
	}
	
	public static ActiveTournamentData getActiveTournamentData() {
	    return getState().activeTournamentResult;
	}

	/**
	 * Logs the completed game. For tournaments it also records statistics, unlocks a beaten
	 * opponent, simulates the round, and writes every real player's score into it. Once the
	 * tournament is finished, it simulates the remaining rounds and saves the final results.
	 */
	public static void finishTournamentGame() {
	    State state = getState();
	    state.dirty = true;
		
		String tournamentID;
		if (state.tournament == null) {
	        if (state.game.isOnlineMultiPlayer()) {
                tournamentID = "Multiplayer";
            } else {
                tournamentID = "QuickPlay";
            }
		} else
			tournamentID = state.tournament.getIdentifier();
		
		int gameNumber;
		if (state.tournamentResult == null)
            gameNumber = state.game.getMultiplayerGameNumber();
		else
			gameNumber = state.tournamentResult.getRoundsPlayed() + 1;	// Analytics is 1 based.
			
		String opponent = getAnalyticsOpponent(state);
		
		Analytics.logEvent("Game Completed", tournamentID, "tournament", String.valueOf(gameNumber), "game", state.game.getLocation().getIdentifier(), "location", opponent, "opponent", state.game.getOilPattern().getName(), "oil");
		
        if (state.tournament != null) {
            Statistics.recordStatsForGame(state.game, state.tournament);
            
            if (state.game.getPlayerCount() > 1) {
                ComputerPlayer computerPlayer = state.game.getComputerPlayer();
                
                // Ties count as a human win.
                boolean humanWon = state.game.getScoresForPlayer(state.game.getHumanPlayer()).getScoreThroughFrame(9) >= state.game.getScoresForPlayer(computerPlayer).getScoreThroughFrame(9);
                if (humanWon && computerPlayer.getQuickplayOrder() >= 0) {
                    // unlock opponents with a quickplay order that we beat
                    Unlockables.setLocked(Unlockables.Type.OPPONENT, computerPlayer.getPlayerID(), false, "earned");
                }
            }
            
		    // The round is read before simulateRound and the rounds-played count after it, so the
		    // scores go into the round just played while saveResults receives the updated count.
		    int round = state.tournamentResult.getRoundsPlayed();
		    state.tournament.simulateRound(state.tournamentResult);
		    String[] playerList = state.tournament.getPlayerList();
		    int roundsPlayed = state.tournamentResult.getRoundsPlayed();
		    for (int p = 0; p < state.game.getPlayerCount(); ++p) {
		        com.welronix.pbachallenge.game.Player player = state.game.getPlayer(p);
		        // Each game player's score is stored at that player's position in the tournament's
		        // player list.
		        int index = CollectionUtilities.indexOfObjectEqualTo(playerList, player.getPlayerID());
		        state.tournamentResult.setScoreForPlayer(state.game.getScoresForPlayer(player).getScoreThroughFrame(9), index, round);
		    }
		    if (state.tournamentResult.finished()) {
		        // Simulate remaining rounds
		        while (state.tournamentResult.getRoundsPlayed() < state.tournamentResult.getTotalRounds()) {
		            state.tournament.simulateRound(state.tournamentResult);
		        }
		        state.tournament.saveResults(state.tournamentResult, roundsPlayed);
		        
		        int place = state.tournamentResult.getPlaceForPlayer(state.tournamentResult.getPlayerIndex("human"));
		        // Places 1 to 3 unlock the tournament's oil pattern and venue.
		        boolean won = place <=3;
		        if (won) {
		            Unlockables.setLocked(Unlockables.Type.OIL_PATTERN, state.tournament.getOilPattern().getName(), false, "earned");
		            Unlockables.setLocked(Unlockables.Type.LOCATION, state.tournament.getVenue(), false, "earned");
		        }
		        Analytics.logEvent("Tournament Completed", state.tournament.getIdentifier(), "tournament", String.valueOf(place), "place");

		    }
		}
	}
		
	/**
	 * Non-multiplayer games are marked completed and lose their gameID, so a later cloud copy of
	 * them is emptied during conflicts. Statistics are recorded here only for games outside a
	 * tournament; tournament statistics are recorded in finishTournamentGame.
	 */
	public static void updateStatisticsForFinishedGame(boolean opponentForfeit, boolean localPlayerFinishedGame) {
	    State state = getState();
	    if (state.game != null) {
            if (!state.game.isOnlineMultiPlayer() && state.gameID != null) {
                CompletedGames.noteGameCompleted(state.gameID);
                state.gameID = null;
            }
		    state.dirty = true;

	        MultiplayerData.setChallengeExpirationAllowed(true);
	        
	        Analytics.setVariable("current_game_score", state.game.getScoresForPlayer(state.game.getHumanPlayer()).getScoreThroughFrame(9));
	        if (state.tournament == null) {
	            if (state.game.isOnlineMultiPlayer()) {
	                Statistics.recordStatsForMultiplayerGame(state.game, false, opponentForfeit, localPlayerFinishedGame);
	            } else {
	                Statistics.recordStatsForQuickplayGame(state.game);
	            }
	        }
	        
	        lastFinishGameTime = SystemClock.elapsedRealtime();
	    }
	}
	
	/**
	 * Drops only the game; the tournament and its results stay for the next round. It does not set
	 * dirty itself, so the save runs only if an earlier step marked the state dirty or the cloud
	 * is behind.
	 */
	public static void finishGame () {
	    State state = getState();
	    state.game = null;
	    Preferences.getSharedPreferences().remove(OPPONENT_FOR_MULTIPLAYER_GAME_IN_PROGRESS_PREF_KEY);
	    Preferences.getSharedPreferences().savePreferences();
	    saveGameIfNecessary();
	    Statistics.saveNow();
	}
	
	/**
	 * Marks the current game ID completed unless it belongs to an online game, then clears every
	 * field of the current state and saves before flushing tournament data and statistics.
	 */
	public static void finishTournament() {
	    State state = getState();
	    if ((state.game == null || !state.game.isOnlineMultiPlayer()) && state.gameID != null) {
	        CompletedGames.noteGameCompleted(state.gameID);
	    }
	    state.dirty = true;
		state.tournament = null;
		lastFinishTournamentTime = SystemClock.elapsedRealtime();
		state.game = null;
		state.gameID = null;
		state.tournamentResult = null;
		state.gameResult = null;
		state.activeTournamentResult = null;
		saveGameIfNecessary();
		TournamentData.flush();
		Statistics.saveNow();
	}
	
	/**
	 * The opponent preference is removed first, so this forfeit is not recorded a second time at
	 * the next start. With a game or tournament in progress it leaves any online room, records the
	 * forfeit, clears the state through finishTournament and switches back to single-player mode.
	 */
	public static void forfeitGame(boolean intentional) {
	    State state = getState();
	    Preferences.getSharedPreferences().remove(OPPONENT_FOR_MULTIPLAYER_GAME_IN_PROGRESS_PREF_KEY);
	    Preferences.getSharedPreferences().savePreferences();
	    
	    BowlingBall.gameEnded();

	    if (state.game != null || state.tournament != null) {
	        state.dirty = true;
            if (state.game != null && state.game.isOnlineMultiPlayer()) {
                state.game.getRoom().leave();
            }
			MultiplayerData.setChallengeExpirationAllowed(true);
			
			String tournamentID;
			if (state.tournament == null) {
		        if (state.game.isOnlineMultiPlayer()) {
	                tournamentID = "Multiplayer";
	            } else {
	                tournamentID = "QuickPlay";
	            }
			} else
				tournamentID = state.tournament.getIdentifier();
			
			int gameNumber;
			if (state.tournamentResult == null)
	            gameNumber = state.game.getMultiplayerGameNumber();
			else
				gameNumber = state.tournamentResult.getRoundsPlayed() + 1;	// Analytics is 1 based.
				
	        String opponent = getAnalyticsOpponent(state);
			
	        String locationID;
	        String oilName;
	        // Between tournament rounds there may be no game, so the venue and oil come from the
	        // tournament when one exists.
	        if (state.tournament == null) {
	        	locationID = state.game.getLocation().getIdentifier();
	        	oilName = state.game.getOilPattern().getName();
	        } else {
	        	locationID = state.tournament.getVenue();
	        	oilName = state.tournament.getOilPattern().getName();
	        }
			Analytics.logEvent("Game Forfeit", tournamentID, "tournament", String.valueOf(gameNumber), "game", locationID, "location", opponent, "opponent", oilName, "oil");
			Statistics.recordStatsForForfeitGame(state.game, state.tournament, intentional);
			
			Log.i("Finishing tournament (forfeitGame)");
			finishTournament();
			setCurrentGameMode(false);
	    }
	}
	
	/**
	 * Clears both modes, the staged save and the in-memory cloud flag, then announces a load,
	 * which is deferred if a lock is held.
	 */
	public synchronized static void reset() {
	    loadedGame = null;
	    singlePlayerGame.reset();
	    multiplayerGame.reset();
	    cloudDirty = false;
	    noteGameLoaded();
	}
	
	/**
	 * Adds the local save file to an error report.
	 */
	public static void createErrorReportData(StringBuilder builder) {
	    CloudSave.appendFileToErrorReport(builder, STORE_NAME);
	}
	
	/**
	 * Logs the active mode, both states and the time elapsed since each recorded event, for
	 * diagnosing a missing game.
	 */
	public static void logForUnexpectedlyNullGame() {
	    Log.w("Current game mode is " + ((currentState == singlePlayerGame) ?
                "singlePlayerGame" : 
                ((currentState == multiplayerGame) ?
                        "multiplayerGame" : 
                        ("Unexpected: " + currentState.toString()))
                    )
                 );
        Log.w("singlePlayerGame=" + singlePlayerGame);
        Log.w("multiplayerGame=" + multiplayerGame);
        
        long now = SystemClock.elapsedRealtime();
        Log.w("Time since last load:" + (now - lastLoadTime) + " ms (" + lastLoadTime + ")");
        Log.w("Time since last mode change:" + (now - lastModeChangeTime) + " ms (" + lastModeChangeTime + ")");
        Log.w("Time since last finishGame:" + (now - lastFinishGameTime) + " ms (" + lastFinishGameTime + ")");
        Log.w("Time since last finishTournament:" + (now - lastFinishTournamentTime) + " ms (" + lastFinishTournamentTime + ")");
	}

	
}
