/*
 * Keeps a player's lifetime bowling statistics and derives averages, completion percentage,
 * leaderboard scores, achievement progress and analytics values from them. Game code reports
 * events through the record methods: finished career, quickplay and multiplayer games, forfeits,
 * single rolls, and each ball use. Multiplayer results arrive as a MultiplayerStatsUpdate and pass
 * through three private updaters: scores first, then wins, then per-rival records. Per-rival
 * records and online tournament entries live in string-keyed dictionaries, and ball usage lives in
 * SparseIntArrays keyed by numeric ball ID. updateDataFromStatistics fills everything from the
 * static Statistics values.
 */
package com.welronix.pbachallenge.userdata.datastorage;

import android.util.SparseIntArray;

import com.welronix.pbachallenge.game.BowlingBall;
import com.welronix.pbachallenge.game.ComputerPlayer;
import com.welronix.pbachallenge.game.Game;
import com.welronix.pbachallenge.game.HumanPlayer;
import com.welronix.pbachallenge.game.Location;
import com.welronix.pbachallenge.game.OilPattern;
import com.welronix.pbachallenge.game.Player;
import com.welronix.pbachallenge.game.ProgressiveTournament;
import com.welronix.pbachallenge.game.Scores;
import com.welronix.pbachallenge.game.Statistics;
import com.welronix.pbachallenge.game.Unlockables;
import com.welronix.pbachallenge.game.data.ActiveGameData;
import com.welronix.pbachallenge.game.data.Circuit;
import com.welronix.pbachallenge.game.data.GameContext;
import com.welronix.pbachallenge.game.data.StarState;
import com.welronix.pbachallenge.game.data.Tournament;
import com.welronix.pbachallenge.gameservices.AchievementManager;
import com.welronix.pbachallenge.gameservices.ChangeTracker;
import com.welronix.pbachallenge.gameservices.LeaderboardsManager;
import com.welronix.pbachallenge.userdata.SaveGame;
import com.welronix.pbachallenge.userdata.saving.NonSerialized;
import com.welronix.pbachallenge.userdata.saving.OptionalField;
import com.welronix.pbachallenge.userdata.saving.ReflectionPLSavable;
import com.welronix.system.analytics.Analytics;
import com.welronix.system.saving.propertylist.PLStateLoader;
import com.welronix.util.Assert;
import com.welronix.util.Dictionary;

/**
 * This record is for statistics stored between games.
 * 
 */
public class StatsData extends ReflectionPLSavable {

	/**
	 * Career counters. No-opponent, won and lost games together make up getTotalGamesPlayed and
	 * the lifetime average. Forfeited career games are counted apart and stay out of both.
	 */
	private int gamesNoOpponent;
	private int gamesWon;
	private int gamesLost;
	private int gamesForfeit;
	/**
	 * Quickplay counters. A quickplay tie counts as a won game, because
	 * recordStatsForQuickplayGame compares with >=.
	 */
	private int quickplayGames;
	private int quickplayGamesWon;
	private int quickplayGamesLost;
	/**
	 * Multiplayer win and loss counters. getMultiplayerGamesWon adds the two forfeit-win counters
	 * to this one, and getMultiplayerGamesLost adds multiplayerGamesForfeit.
	 */
	int multiplayerGamesWon;
	int multiplayerGamesLost;
	int multiplayerGamesForfeit;
	/**
	 * Counts automatched games the opponent forfeited while the local player neither finished nor
	 * forfeited. These games count as wins but not as completed games, so they stay out of the
	 * multiplayer average.
	 */
	int multiplayerGamesWonDueToForfeit;
	int completedMultiplayerGamesWonDueToForfeit; // opponent forfeited, local player finished the game
	int multiplayerGamesTied;
	int multiplayerGamesStarted;
	/**
	 * Points from completed multiplayer games only. Dividing this by getMultiplayerGamesCompleted
	 * gives the multiplayer average, and the setters rescale it to keep that average.
	 */
	int totalMultiplayerScore;
	/**
	 * Points from games the local player forfeited. They are kept out of the average and out of
	 * the leaderboard score.
	 */
	int totalMultiplayerForfeitScore;
	/**
	 * Points from automatched games the opponent forfeited before the local player finished. These
	 * count toward the leaderboard score but not toward the average.
	 */
	int totalMultiplayerOpponentForfeitScore;
	private int totalNoOpponentScore;
	private int totalWinningScore;
	private int totalLosingScore;
	private int totalForfeitScore;
	private int totalQuickplayScore;
	/**
	 * Count of perfect games. It drives the ring achievements, the perfect-games leaderboard and
	 * one tenth of the completion percentage.
	 */
	private int pba300Games;
	/**
	 * Highest single-game score from recordStatsForGame. Only career games update it.
	 */
	private int bestGameScore;
	private int strikesRolled;
	private int strikesAttempted;
	private int sparesRolled;
	private int sparesAttempted;
	private int splitsConverted;
	private int splitsAttempted;
	private int gutterBalls;
	private int totalRolls;
	private int multiplayerChallengesCompleted;
	private int multiplayerMaxConsecutiveChallengesCompleted;
	/**
	 * Only tracks whether EARN_RING has been unlocked during this object's life. After reloading
	 * it starts out false, so the unlock call is made again the next time progress is checked.
	 */
	@NonSerialized
	private boolean unlockedRing;
    /**
     * Score and flag for a multiplayer game that is still in progress.
     * applyForfeitForAbandonedMultiplayerGame charges them as a forfeit and then clears both.
     */
    @OptionalField
    int inProgressMultiplayerGameScore;
    @OptionalField
    boolean multiplayerGameInProgress;
	
	/**
	 * Total uses of each ball, keyed by the ball's numeric identifier. SparseIntArray.get returns
	 * 0 for a missing key, so balls never used need no entry.
	 */
	private SparseIntArray bowlingBallUseCounts;
	/**
	 * The next four arrays count games, not rolls. incrementUseCountForBall adds one only the
	 * first time a ball is rolled in a game, and it picks the array from the game type.
	 */
	private SparseIntArray bowlingBallsUsedInEliminationGames;
	private SparseIntArray bowlingBallsUsedInMultiplayerGames;
	private SparseIntArray bowlingBallsUsedInPinfallGames;
	private SparseIntArray bowlingBallsUsedInQuickplayGames;
	
	/**
	 * Offset added to the multiplayer leaderboard score. overrideMultiplayerLeaderboardScore sets
	 * it so the leaderboard shows a chosen value.
	 */
	private int supportLeaderboardScoreOffset;
	
	/**
	 * Points added to the leaderboard score for every multiplayer win, whether counted by score or
	 * by forfeit.
	 */
	public static final int MULTIPLAYER_SCORE_WIN_BONUS = 30;
	
	/**
	 * Each game-type flag is a separate bit, so callers can OR them together into the mask taken
	 * by getGamesBowlingBallUsed.
	 */
	public static final int GAME_TYPE_CAREER_PINFALL = 0x01;
	public static final int GAME_TYPE_CAREER_ELIMINATION = 0x02;
	public static final int GAME_TYPE_QUICKPLAY = 0x04;
	public static final int GAME_TYPE_MULTIPLAYER = 0x08;
	
	/**
	 * Fresh stats with all counters at zero. Every ball array and every dictionary is created
	 * here, so hasNontrivialData and the rivalry code can use them at once.
	 */
	public StatsData() {
		super(null);
		bowlingBallUseCounts = new SparseIntArray();
		bowlingBallsUsedInEliminationGames = new SparseIntArray();
		bowlingBallsUsedInMultiplayerGames = new SparseIntArray();
		bowlingBallsUsedInPinfallGames = new SparseIntArray();
		bowlingBallsUsedInQuickplayGames = new SparseIntArray();
        this.rivalries = new Dictionary();
        onlineTournaments = new Dictionary();
        eventTrophiesWon = new Dictionary();

	}

	/**
	 * Builds the object from a loader. This constructor creates no collections itself, and
	 * validate reports whether the five ball arrays were filled.
	 */
	public StatsData(PLStateLoader loader) {
		super(loader);
	}

	/**
	 * Record returned for a null opponent ID. It is never added to rivalries, and
	 * resetMultiplayerStats replaces it.
	 */
	@NonSerialized
	private RivalryData currentRivalry = new RivalryData();
	/**
	 * Per-rival records keyed by rival ID, with RivalryData values. updateRivalryStats and
	 * getRivalry create entries on demand.
	 */
	private Dictionary rivalries;
	public int nextGameID;
	@NonSerialized
	private String currentRival;

	/**
	 * Head-to-head totals against one rival. The plain fields are from the local player's side;
	 * the remote fields mirror the rival's side and can be overwritten through the setXByRival
	 * methods.
	 */
	private static class RivalryData extends ReflectionPLSavable {
		int localForfeit;
		int remoteForfeit;
		int wins;
		int remoteLosses;
		int ties;
		int remoteTies;
		int losses;
		int remoteWins;
		int localGamesFinished;
		int localScore;
		int remoteGamesFinished;
		int remoteScore;

		public RivalryData() {
			super(null);
		}

		public RivalryData(PLStateLoader loader) {
			super(loader);
		}
	}
	
	/**
	 * Entry counts per online tournament identifier. getOnlineTournament creates this dictionary
	 * if it is null.
	 */
	@OptionalField
	private Dictionary onlineTournaments;
	
	/**
	 * Record for one online tournament. Only the entries field is read or written here.
	 */
	private static class OnlineTournamentData extends ReflectionPLSavable {
		int tournamentId, entries;

		public OnlineTournamentData() {
			super(null);
		}

		public OnlineTournamentData(PLStateLoader loader) {
			super(loader);
		}
	}
	
	/**
	 * Event trophy counts keyed by trophy identifier, stored as ints through putInt and getInt.
	 */
	@OptionalField
	private Dictionary eventTrophiesWon;
	
	/**
	 * Publishes summary totals as analytics variables. Unlike getTotalGamesPlayed and
	 * getTotalScore, the games and score totals here include quickplay.
	 */
	public void setAnalyticsVariables() {
		Analytics.setVariable("games_played", Integer.toString(gamesNoOpponent+gamesWon+gamesLost+quickplayGames));
		Analytics.setVariable("total_score", Integer.toString(totalNoOpponentScore + totalWinningScore + totalLosingScore + totalQuickplayScore));
		Analytics.setVariable("perfect_games", Integer.toString(pba300Games));
		Analytics.setVariable("multiplayer_wins", Integer.toString(getMultiplayerGamesWon()));
		Analytics.setVariable("multiplayer_losses", Integer.toString(getMultiplayerGamesLost()));
		Analytics.setVariable("multiplayer_forfeits", Integer.toString(getMultiplayerGamesForfeit()));
		Analytics.setVariable("multiplayer_ties", Integer.toString(getMultiplayerGamesTied()));
		// The multiplayer average is sent as a whole number of tenths: for example, 187.46 times
		// 10 rounds to 1875.
		Analytics.setVariable("multiplayer_average", Integer.toString((int) Math.round(getMultiplayerAverage() * 10)));
		Analytics.setVariable("event_trophies", Integer.toString(getTotalEventTrophies()));
	}

	/**
	 * Rescales stored points so that neither average goes above 300. The game counts are left as
	 * they are; only point totals change.
	 */
	public void adjustAveragesIfNeeded() {
		// Neither the multiplayer average nor the lifetime average may exceed a perfect game (300).
		
		// if multiplayer average > max average...
		if (getMultiplayerAverage() > 300.0) {
			// then reset our actual multiplayer points
			adjustMultiplayerPointsToMakeMultiplayerAverage(300.0);
		}
		
        clampLifetimeAverageToMax(300.0); // note: this method, if lifetime > max, alters the no-opponent, winning and losing points
	}

	/**
	 * Sum of career games with no opponent, won and lost. Quickplay, forfeited and multiplayer
	 * games are excluded.
	 */
	public int getTotalGamesPlayed() {
		return gamesNoOpponent + gamesWon + gamesLost;
	}
	public int getTotalHeadToHeadMatches() {
		return gamesWon + gamesLost;
	}
	public int getGamesWon() {
		return this.gamesWon;
	}
	/**
	 * Points matching getTotalGamesPlayed, used as the numerator of getLifetimeAverage.
	 */
	public int getTotalScore() {
		return totalNoOpponentScore + totalWinningScore + totalLosingScore;
	}

	/**
	 * Returns a completion fraction from 0 to 1 built from weighted shares. Tournament medals give
	 * 0.1 bronze, 0.1 silver and 0.15 gold, and challenges give 0.15. Locations, opponents, oil
	 * patterns and balls give 0.1 each, and perfect games give 0.1, so the weights add up to 1.0.
	 * For example, 5 gold tournaments out of 20 add 5 * 0.15 / 20 = 0.0375.
	 */
	public float getPercentCompleted(SaveGame saveGame) {
		float percent = 0;
		
		int tournamentCount = Tournament.getTournamentCount(Circuit.CircuitType.CAREER);
		
		int tournamentCompletedGoldCount = Tournament.getTournamentCompletedCount(saveGame, StarState.GOLD, Circuit.CircuitType.CAREER);
		int tournamentCompletedSilverCount = Tournament.getTournamentCompletedCount(saveGame, StarState.SILVER, Circuit.CircuitType.CAREER);
		int tournamentCompletedBronzeCount = Tournament.getTournamentCompletedCount(saveGame, StarState.BRONZE, Circuit.CircuitType.CAREER);
		int challengesCompletedCount = countChallengesCompleted(saveGame, Circuit.CircuitType.CAREER);

		int opponentSoftcap = ComputerPlayer.getUnlockablePlayerCount(saveGame);
		int opponentCount = Unlockables.Type.OPPONENT.getUnlockedCount(saveGame);
		// For locations, oil patterns and balls, one is subtracted from both the count and the
		// cap. One item is therefore left out of both sides of these ratios.
		int locationSoftcap = Location.getAvailableLocationCount(saveGame) - 1;
		int locationCount = Unlockables.Type.LOCATION.getUnlockedCount(saveGame) - 1;
		int oilPatternSoftcap = OilPattern.values().length - 1;
		int oilPatternCount = Unlockables.Type.OIL_PATTERN.getUnlockedCount(saveGame) - 1;
		
		// The ball cap counts visible or owned regular balls plus every special ball.
		int ballSoftcap = getNumberOfRegularBowlingBallsAvailable(saveGame) + BowlingBall.getSpecialBalls().length - 1;
		int ballCount = saveGame.bowlingBalls.numberOfOwnedBowlingBalls() - 1;
		
		// Reaching 13 perfect games earns the full perfect-game share, because the count is
		// clamped to this cap below.
		int pba300Softcap = 13;
		
		// softcap the unlockable counts to their softcaps
		if ( opponentCount > opponentSoftcap )
			opponentCount = opponentSoftcap;
		
		if ( locationCount > locationSoftcap )
			locationCount = locationSoftcap;
		
		if ( oilPatternCount > oilPatternSoftcap )
			oilPatternCount = oilPatternSoftcap;
		
		if ( ballCount > ballSoftcap )
			ballCount = ballSoftcap;
		
		// tally up the stuff
		percent += tournamentCompletedBronzeCount * .1f / tournamentCount;
		percent += tournamentCompletedSilverCount * .1f / tournamentCount;
		percent += tournamentCompletedGoldCount * .15f / tournamentCount;
		// Challenges are divided by the career tournament count, because countChallengesCompleted
		// looks at one challenge flag per career tournament.
		percent += challengesCompletedCount * .15f / tournamentCount;
		
		percent += locationCount * .1f / locationSoftcap;
		percent += opponentCount * .1f / opponentSoftcap;
		percent += oilPatternCount * .1f / oilPatternSoftcap;
		percent += ballCount * .1f / ballSoftcap;
		
		// A local copy is clamped so that the stored perfect-game count stays unchanged.
		int pba300Games = this.pba300Games;
		if ( pba300Games > pba300Softcap )
			pba300Games = pba300Softcap;
		
		percent += pba300Games * .1f / pba300Softcap;
		
		// The final clamp keeps the result at no more than 1.0 even if rounding adds up to more.
		return percent > 1.0f ? 1.0f : percent;
	}

	// this is used for percent complete
	public int getNumberOfRegularBowlingBallsAvailable(SaveGame saveGame) {
		int count = 0;
		for ( BowlingBall ball : BowlingBall.getRegularBalls() ) {
			if ( !ball.hidden() || ball.owned(saveGame) )
				count++;
		}
		return count;
	}
	
	/**
	 * Walks every circuit of the given type and every tournament in it, counting tournaments whose
	 * challenge is marked complete in the save's tournament results.
	 */
	public int countChallengesCompleted(SaveGame saveGame, Circuit.CircuitType circuitType) {
		int challengesCompleted = 0;
		int circuitCount = Circuit.getCircuitCount(circuitType);
		for ( int circuitNumber = 0; circuitNumber < circuitCount; circuitNumber++ ) {
			Circuit circuit = Circuit.getCircuit(circuitType, circuitNumber);
			int tournamentCount = circuit.getTournamentCount();
			for ( int tournamentNumber = 0; tournamentNumber < tournamentCount; tournamentNumber++ ) {
				Tournament tournament = circuit.getTournament(tournamentNumber);
				String tournamentIdentifier = tournament.getIdentifier();
				if ( saveGame.tournamentResults.getChallengeComplete(tournamentIdentifier) )
					challengesCompleted++;
			}
		}
		return challengesCompleted;
	}
	
	/// Quickplay stats

	public void recordStatsForQuickplayGame(Game game ) {
		// Every quickplay game is counted, including one with no computer opponent, which then
		// adds to neither won nor lost.
		quickplayGames++;
		
		Player humanPlayer = game.getHumanPlayer();
		Scores humanScores = game.getScoresForPlayer(humanPlayer);
		// Frame index 9 is the last frame, the one recordStatsForRoll treats as having extra
		// balls, so this is the full game score.
		int humanGameScore = humanScores.getScoreThroughFrame(9);
		
		totalQuickplayScore += humanGameScore;
		
		Player computerPlayer = game.getComputerPlayer();
		if ( computerPlayer != null ) {
			Scores computerScores = game.getScoresForPlayer(computerPlayer);
			int computerGameScore = computerScores.getScoreThroughFrame(9);
			// A tie counts as a win, and only a win triggers an achievement check, for the
			// QUICKPLAY_5 progress.
			if ( humanGameScore >= computerGameScore ) {
				quickplayGamesWon++;
				checkAchievementProgress();
			}
			else
				quickplayGamesLost++;
		}

	}
	
	/// Multiplayer stats

	public void recordStartOfMultiplayerGame() {
		multiplayerGamesStarted++;
	}

    /**
     * Updates the record for data's rival, creating it on first contact. Wins, ties and losses are
     * decided by forfeits first and by score only when neither side forfeited.
     */
    private void updateRivalryStats(MultiplayerStatsUpdate data) {
        RivalryData r;

        String rivalID = data.getRivalID();
        r = (RivalryData) (rivalries.get(rivalID));
        if (r == null) {
            r = new RivalryData();
            rivalries.put(rivalID, r);
        }

        boolean remoteForfeit = data.didRemotePlayerForfeit();
        boolean isAutomatched = data.isAutomatched();

        // When the opponent forfeits, it always counts as a remote forfeit. The local player is
        // credited with a win only if the game was automatched and the local player did not
        // forfeit as well.
        if (remoteForfeit) {
            // remote player forfeited, if they were automatched, count as a win.  if not, don't
            r.remoteForfeit++;
            if (data.didLocalPlayerForfeit()) {
                r.localForfeit++;
            }
            else {
                // remote player forfeit, local player didn't
                // local player WON!
                if (isAutomatched) {
                    r.wins++;
                }
            }
        }
        else if (data.didLocalPlayerForfeit()) {
            // local player forfeited, if automatched the remote player wins
            if (isAutomatched) {
                r.remoteWins++;
            }
            r.localForfeit++;
        }
        else {
            // no one forfeited

            // see who won
            if (data.getLocalScore() > data.getRemoteScore()) {
                r.wins++;
                r.remoteLosses++;
            }
            else if ((data.getLocalScore() == data.getRemoteScore())) {
                r.ties++;
                r.remoteTies++;
            }
            else {
                r.losses++;
                r.remoteWins++;
            }
        }

        // The rival's score is added only if the rival did not forfeit, and only when the local
        // player finished or the game was automatched.
        if (!remoteForfeit) {
            if (data.didLocalPlayerFinishGame() || isAutomatched) {
                r.remoteGamesFinished++;
                r.remoteScore += data.getRemoteScore();
            }
        }

        // Local score totals count only games the local player finished, so localScore divided by
        // localGamesFinished gives a per-game average.
        if (data.didLocalPlayerFinishGame()) {
            r.localGamesFinished++;
            r.localScore += data.getLocalScore();
        }
    }


    /**
     * Adds the local score to one of three totals, depending on who forfeited. Some combinations
     * add nothing: for example, an opponent forfeit where the local player neither finished nor
     * was automatched.
     */
    private void updateScoresFromMultiplayerGame(MultiplayerStatsUpdate data) {
        // If the opponent forfeited and the local player finished anyway, the game counts as
        // completed, so its score joins the average.
        if (data.didRemotePlayerForfeit()) {
            if (data.didLocalPlayerFinishGame()) {
                totalMultiplayerScore += data.getLocalScore();
            }
            else if (data.isAutomatched()  &&  !data.didLocalPlayerForfeit()) {
                totalMultiplayerOpponentForfeitScore += data.getLocalScore();
            }
        }
        else if (data.didLocalPlayerForfeit()) {
            totalMultiplayerForfeitScore += data.getLocalScore();
        }
        else {
            totalMultiplayerScore += data.getLocalScore();
        }
    }

    /**
     * Bumps exactly one outcome counter, or none, and returns true only for wins the caller should
     * pass on to the save's multiplayer win count. A win by forfeit where the local player did not
     * finish bumps multiplayerGamesWonDueToForfeit but still returns false.
     */
    private boolean updateWinsFromMultiplayerGame(MultiplayerStatsUpdate data) {
        boolean playerWonGame = false;
        if (data.didRemotePlayerForfeit()) {
            if (data.isAutomatched()) {
                if (data.didLocalPlayerFinishGame()) {
                    // local player finished the game, so its score counts towards the multiplayer average
                    completedMultiplayerGamesWonDueToForfeit++;
                    playerWonGame = true;
                }
                else if (data.didLocalPlayerForfeit()) {
                    // they lost
                    multiplayerGamesForfeit++;
                }
                else
                    // they still won
                    multiplayerGamesWonDueToForfeit++;
            }
            else {
                if (data.didLocalPlayerForfeit()) {
                    // they lost
                    multiplayerGamesForfeit++;
                }
                else if (data.didLocalPlayerFinishGame()) {
                    // a finished game against a non-automatched opponent who forfeited doesn't count as a win
                }
            }
        }
        else if (data.didLocalPlayerForfeit()) {
            // they lost
            multiplayerGamesForfeit++;

        }
        else {
            // no forfeits
            if (data.getRemoteScore() < data.getLocalScore()) {
                playerWonGame = true;
                multiplayerGamesWon++;
            }
            else if (data.getRemoteScore() > data.getLocalScore()) {
                // remote score is higher than local
                multiplayerGamesLost++;
            }
            else {
                // this is the only case left, no forfeits, scores tied
                multiplayerGamesTied++;
            }
        }
        return playerWonGame;
    }

    /**
     * Builds the update from the game and the three flags, then applies scores before wins. The
     * leaderboard submission therefore sees both the new points and the new win bonus.
     */
    public void recordStatsForMultiplayerGame(Game game, boolean localForfeit, boolean remoteForfeit, boolean finishedGame) {
        MultiplayerStatsUpdate data = game.getMultiplayerStatsUpdate().
                withLocalPlayerForfeit(localForfeit).withRemotePlayerForfeit(remoteForfeit).
                withLocalPlayerFinishedGame(finishedGame);
        updateScoresFromMultiplayerGame(data);
        boolean playerWonGame = updateWinsFromMultiplayerGame(data);
        if (playerWonGame) {
            game.saveGame.multiplayer.incrementMultiplayerWins();
        }

        // Submitted after every multiplayer game, win or not, with the full leaderboard score
        // including the offset.
        LeaderboardsManager.submitScore(LeaderboardsManager.getMultiplayerLeaderboardID(), getMultiplayerLeaderboardScore());

        // Rivalry stats are updated last. They read only data, so their order relative to the
        // counters does not affect them.
        updateRivalryStats(data);
    }

    /**
     * Counts a forfeit without adding any points. Unlike getRivalry, it does not create a rival
     * record: an unknown or null opponent ID only bumps the global counter.
     */
    public void recordStatsForForfeitMultiplayerGame(String opponentID) {
        multiplayerGamesForfeit++;

        if (opponentID != null) {
            RivalryData r;
            r = (RivalryData) rivalries.get(opponentID);
            if (r != null) {
                r.localForfeit++;
            }
        }
	}


    /*---------------------------------------------------------------------------------------------------------------------------------------------
    ---- Accessors for fetching per-rival game records
    ---------------------------------------------------------------------------------------------------------------------------------------------- */
    private void resetCurrentRivalry() {
        currentRivalry = new RivalryData();
    }
    /**
     * A null ID returns the unsaved currentRivalry. Any other ID returns the stored record,
     * inserting an empty one if needed, so even the getters below can add entries to rivalries.
     */
    private RivalryData getRivalry(String opponentID) {
        if (opponentID == null) {
            return currentRivalry;
        }
        else {
            RivalryData r;
            r = (RivalryData) (rivalries.get(opponentID));
            if (r == null) {
                r = new RivalryData();
                rivalries.put(opponentID, r);
            }

            return r;
        }
    }
    public int getWinsAgainstRival(String opponentID) {
        return getRivalry(opponentID).wins;
    }
    public int getTiesAgainstRival(String opponentID) {
        return getRivalry(opponentID).ties;
    }
    /**
     * Local forfeits count as losses against the rival.
     */
    public int getLossesAgainstRival(String opponentID) {
        return getRivalry(opponentID).losses + getRivalry(opponentID).localForfeit;
    }
    public int getWinsByRival(String opponentID) {
        return getRivalry(opponentID).remoteWins;
    }
    public int getTiesByRival(String opponentID) {
        return getRivalry(opponentID).remoteTies;
    }
    /**
     * Rival forfeits count as losses by the rival.
     */
    public int getLossesByRival(String opponentID) {
        return getRivalry(opponentID).remoteLosses + getRivalry(opponentID).remoteForfeit;
    }
    public int getGamesFinishedAgainstRival(String opponentID) {
        return getRivalry(opponentID).localGamesFinished;
    }
    public int getGamesFinishedByRival(String opponentID) {
        return getRivalry(opponentID).remoteGamesFinished;
    }
    public int getScoreAgainstRival(String opponentID) {
        return getRivalry(opponentID).localScore;
    }
    public int getScoreOfRival(String opponentID) {
        return getRivalry(opponentID).remoteScore;
    }
    /**
     * The setters below overwrite the rival-side totals outright instead of adding to them.
     */
    public void setWinsByRival(String opponentID, int totalWins) {
        getRivalry(opponentID).remoteWins = totalWins;
    }
    public void setTiesByRival(String opponentID, int totalTies) {
        getRivalry(opponentID).remoteTies = totalTies;
    }
    public void setLossesByRival(String opponentID, int totalLosses) {
        getRivalry(opponentID).remoteLosses = totalLosses;
    }
    public void setGamesFinishedByRival(String opponentID, int totalGamesFinish) {
        getRivalry(opponentID).remoteGamesFinished = totalGamesFinish;
    }
    public void setScoreOfRival(String opponentID, int totalGamesScores) {
        getRivalry(opponentID).remoteScore = totalGamesScores;
    }


    /**
     * Returns the record for an identifier, creating the dictionary and the entry as needed.
     * Reading the entry count therefore also inserts an empty record.
     */
    private OnlineTournamentData getOnlineTournament(String identifier) {
        if (onlineTournaments == null) {
            onlineTournaments = new Dictionary();
        }
        OnlineTournamentData o = (OnlineTournamentData) (onlineTournaments.get(identifier));
        if (o == null) {
            o = new OnlineTournamentData();
            onlineTournaments.put(identifier, o);
        }
        return o;
    }

    public void incrementEntryForOnlineTournament(String identifier) {
        getOnlineTournament(identifier).entries++;
    }

    public int getEntriesForOnlineTournament(String identifier) {
        return getOnlineTournament(identifier).entries;
    }

	/**
	 * 
	 * @return multiplayer leaderboard score, namely: multiplayer points + opponent forfeit points + a bonus for every win + the support offset
	 */
	public int getMultiplayerLeaderboardScore() {
		// Example: 2000 completed points, 150 opponent-forfeit points, and 12 wins of all kinds
		// give 2000 + 150 + 12 * 30 = 2510, plus the offset.
		return totalMultiplayerScore + totalMultiplayerOpponentForfeitScore + ((multiplayerGamesWonDueToForfeit + completedMultiplayerGamesWonDueToForfeit + multiplayerGamesWon) * MULTIPLAYER_SCORE_WIN_BONUS) + supportLeaderboardScoreOffset;
	}
	
	/**
	 * Records a career game for the shared human player. Winning or losing depends on the score of
	 * the player who follows the human in turn order.
	 */
	public void recordStatsForGame(Game game) {
		int playerCount = game.getPlayerCount();

		int humanPlayerIndex = game.getPlayerIndex(HumanPlayer.getSharedHumanPlayer());
		Assert.isTrue(humanPlayerIndex != -1, "No human player in game");
		// The check repeats the assertion so that the rest runs only when the human player was
		// found.
		if (humanPlayerIndex != -1) {
			Player humanPlayer = game.getPlayer(humanPlayerIndex);
			Player computerPlayer;
			// The next index wraps around: with 2 players and the human at index 1, (1 + 1) % 2 =
			// 0 picks the other player.
			if (playerCount > 1)
				computerPlayer = game.getPlayer((humanPlayerIndex+1) % playerCount);
			else
				computerPlayer = null;
			
			Scores humanScores = game.getScoresForPlayer(humanPlayer);
			int humanGameScore = humanScores.getScoreThroughFrame(9);
			
			if (computerPlayer != null) {
				Scores computerScores = game.getScoresForPlayer(computerPlayer);
				int computerGameScore = computerScores.getScoreThroughFrame(9);
				// As in quickplay, a tie counts as a win, and its score joins the winning total.
				if (humanGameScore >= computerGameScore) {
					gamesWon++;
					totalWinningScore += humanGameScore;
				} else {
					gamesLost++;
					totalLosingScore += humanGameScore;
				}
			} else {
				gamesNoOpponent++;
				totalNoOpponentScore += humanGameScore;
			}
			
			if (humanGameScore > bestGameScore) {
				bestGameScore = humanGameScore;
				Assert.isTrue(bestGameScore <= 300, "bestGameScore is more than 300 at the end of the game");
			}
		}
	}
	
	/**
	 * Adds numberTimes to the stored count for this trophy's identifier.
	 */
	public void progressiveTournamentTrophyEarned(ProgressiveTournament.Trophy trophyType, int numberTimes) {
		String trophyIdentifier = trophyType.identifier;
		eventTrophiesWon.putInt(trophyIdentifier, eventTrophiesWon.getInt(trophyIdentifier)+numberTimes);
	}

	public void recordStatsForForfeitGame(Game game, Tournament tournament, boolean opponentForfeited) {
		if (game != null  &&  game.isOnlineMultiplayer()  &&  opponentForfeited  &&  game.getRemotePlayer().wasAutomatched()) {
			recordStatsForMultiplayerGame(game, true, false, false);
		}
		// The career forfeit counter and forfeit points change only when a tournament and a game
		// are both given.
		if (tournament != null) {
			if (game != null) {
				gamesForfeit++;
				Scores humanScores = game.getScoresForPlayer(game.getHumanPlayer());
				totalForfeitScore += humanScores.getScoreThroughFrame(9);
			}
		}
	}
	
	/**
	 * Records the stats for a single roll. Only rolls by the human player in a tournament are counted.
	 *  
	 * 
	 * @param context The current game context.
	 * @param player The player who threw the ball, or null.
	 * @param pinsLeftStanding How many pins were left standing.
	 * @param wasGutter true if it was a gutter ball.
	 */
	public void recordStatsForRoll(GameContext context, Player player, int pinsLeftStanding, boolean wasGutter) {
		// Only human rolls in tournament games are counted. Each counted roll is classified as
		// either a strike attempt or a spare attempt, never both.
		if (context.tournament() != null && player instanceof HumanPlayer) {
			Scores scores = context.game().getScoresForPlayer(player);
			int frameNumber = scores.getFrame();
			int ballNumber = scores.getBalls();
			boolean isStrikeAttempt = false;
			// The first ball of a frame is always a strike attempt. In the last frame (index 9), a
			// later ball is also a strike attempt after a strike or spare, because the rack was
			// reset.
			if (ballNumber == 0) {
				isStrikeAttempt = true;
			} else if (frameNumber == 9 && ballNumber > 0) {
				int previousBall = ballNumber - 1;
				if (scores.isStrike(frameNumber, previousBall) || scores.isSpare(frameNumber, previousBall))
					isStrikeAttempt = true;
			}
			
			int previousBall = ballNumber - 1;
			// This reads the previous ball only when the roll is not a strike attempt. Since &&
			// short-circuits, isSplit is never called with ball -1.
			boolean isSplitAttempt = (isStrikeAttempt == false) && scores.isSplit(frameNumber, previousBall);

			boolean allPinsDown = pinsLeftStanding == 0;
			if (isStrikeAttempt) {
				strikesAttempted++;
				if (allPinsDown) {
					strikesRolled++;
				}
			} else {
				sparesAttempted++;
				if (allPinsDown) {
					sparesRolled++;
				}
				// A split attempt is also counted as a spare attempt, so splitsAttempted is never
				// larger than sparesAttempted.
				if (isSplitAttempt) {
					splitsAttempted++;
					if (allPinsDown) {
						splitsConverted++;
					}
				}
			}
			// Every counted roll adds to totalRolls. Gutter balls are counted on top of that,
			// whatever the roll's type.
			totalRolls++;
			
			if (wasGutter) {
				gutterBalls++;
			}
		}
	}
	
	/**
	 * A null ball has a use count of 0. For any other ball, the SparseIntArray returns 0 if the
	 * ball has no entry.
	 */
	public int getUseCountForBall(BowlingBall ball) {
		if (ball == null) {
			return 0;
		} else {
			return bowlingBallUseCounts.get(ball.getNumericIdentifier());
		}
	}
	
	public int getUseCountForBallID(int numericIdentifier) {
		return bowlingBallUseCounts.get(numericIdentifier);
	}
	
	/**
	 * Always adds one to the ball's total use count. It then adds one to the matching game-type
	 * array, but only if this ball has not already been rolled earlier in the current game.
	 */
	public void incrementUseCountForBall(BowlingBall ball, GameContext context) {
		int numericIdentifier = ball.getNumericIdentifier();
		bowlingBallUseCounts.put(numericIdentifier, bowlingBallUseCounts.get(numericIdentifier) + 1);
		
		Game game = context.game();
		Tournament tournament = context.tournament();
		ActiveGameData gameData = context.gameData();
		Player humanPlayer = game.getHumanPlayer();
		Scores scores = game.getScoresForPlayer(humanPlayer);
		int rollingFrame = scores.getFrame();
		int rollingIndex = scores.getBalls();
		String ballIdentifier = ball.getIdentifier();
		// the per-game-type counts are only incremented the first time the ball is used in this game
		for (int frame=0; frame <= rollingFrame; frame++) {
			int lastIndex = (frame < rollingFrame) ? 2 : rollingIndex;
			for (int index=0; index < lastIndex; index++) {
				if (ballIdentifier.equals(gameData.getBallUsed(frame, index))) {
					return;
				}
			}
		}
		
		SparseIntArray countArray;
		
		// Tournament games count as pinfall if the tournament type is SCORE, and as elimination
		// otherwise. Non-tournament games count as multiplayer when online, and as quickplay
		// otherwise.
		if (tournament != null) {
			if (tournament.getType() == Tournament.Type.SCORE) {
				countArray = bowlingBallsUsedInPinfallGames;
			} else {
				countArray = bowlingBallsUsedInEliminationGames;
			}
		} else if (game.isOnlineMultiplayer()) {
			countArray = bowlingBallsUsedInMultiplayerGames;
		} else {
			countArray = bowlingBallsUsedInQuickplayGames;
		}
		countArray.put(numericIdentifier, countArray.get(numericIdentifier)+1);
	}
	
	/**
	 * Sums the arrays selected by the bitmask. For example, GAME_TYPE_QUICKPLAY |
	 * GAME_TYPE_MULTIPLAYER (0x0C) adds the quickplay and multiplayer counts for the ball.
	 */
	public int getGamesBowlingBallUsed(int ballID, int gameTypes) {
		int result = 0;
		if ((gameTypes & GAME_TYPE_CAREER_PINFALL) != 0) {
			result += bowlingBallsUsedInPinfallGames.get(ballID);
		}
		if ((gameTypes & GAME_TYPE_CAREER_ELIMINATION) != 0) {
			result += bowlingBallsUsedInEliminationGames.get(ballID);
		}
		if ((gameTypes & GAME_TYPE_QUICKPLAY) != 0) {
			result += bowlingBallsUsedInQuickplayGames.get(ballID);
		}
		if ((gameTypes & GAME_TYPE_MULTIPLAYER) != 0) {
			result += bowlingBallsUsedInMultiplayerGames.get(ballID);
		}
		return result;
	}
	
	
	public int getNumberOfEventTrophies(ProgressiveTournament.Trophy trophyType) {
		return eventTrophiesWon.getInt(trophyType.identifier);
	}
	
	/**
	 * Adds up the counts of every trophy identifier stored in the dictionary.
	 */
	public int getTotalEventTrophies() {
		int count = 0;
		for (String key : eventTrophiesWon.keySet()) {
			count += eventTrophiesWon.getInt(key);
		}
		return count;
	}
	
	public int getBestGameScore() {
		return bestGameScore;
	}
	
	public int getStrikeAttempts() {
		return strikesAttempted;
	}
	
	public int getStrikes() {
		return strikesRolled;
	}
	
	public int getSpareAttempts() {
		return sparesAttempted;
	}
	
	public int getSpares() {
		return sparesRolled;
	}
	
	public int getSplitAttempts() {
		return splitsAttempted;
	}
	
	public int getSplitConversions() {
		return splitsConverted;
	}
	
	public int getTotalRolls() {
		return totalRolls;
	}
	
	public int getGutterBalls() {
		return gutterBalls;
	}
	
	public int getPBA300Games() {
		return pba300Games;
	}
	public void resetPBA300Games() {
		pba300Games = 0;
	}
	
	public void setPBA300Games(int pba300Games) {
		this.pba300Games = pba300Games;
	}

	/**
	 * Includes both kinds of forfeit win, matching the count that MULTIPLAYER_5 progress and the
	 * leaderboard bonus use.
	 */
	public int getMultiplayerGamesWon() {
		return multiplayerGamesWon + multiplayerGamesWonDueToForfeit + completedMultiplayerGamesWonDueToForfeit;
	}
	public int getMultiplayerGamesExplicitlyWon() {
		return multiplayerGamesWon;
	}

	/**
	 * @param setForfeitPoints true to rescale the total multiplayer score so that the multiplayer average stays the same
	 */
	public void setMultiplayerGamesExplicitlyWon(int multiplayerGamesWon, boolean setForfeitPoints) {
		double curAverage = getMultiplayerAverage();
		this.multiplayerGamesWon = multiplayerGamesWon;
		if (setForfeitPoints)
			adjustMultiplayerPointsToMakeMultiplayerAverage(curAverage);
	}
	
	/**
	 * No rescale is needed, because this counter is not part of getMultiplayerGamesCompleted.
	 */
	public void setMultiplayerGamesWonByforfeit(int multiplayerGamesForfeit) {
		this.multiplayerGamesWonDueToForfeit = multiplayerGamesForfeit;
	}
	
	public int getMultiplayerGamesTied() {
		return multiplayerGamesTied;
	}

	/**
	 * @param setForfeitPoints same as {@link #setMultiplayerGamesExplicitlyWon(int, boolean)} 
	 */
	public void setMultiplayerGamesTied(int multiplayerGamesTied, boolean setForfeitPoints) {
		double curAverage = getMultiplayerAverage();
		this.multiplayerGamesTied = multiplayerGamesTied;
		if (setForfeitPoints)
			adjustMultiplayerPointsToMakeMultiplayerAverage(curAverage);
	}

	/**
	 * Forfeits count as losses here but not as completed games.
	 */
	public int getMultiplayerGamesLost() {
		return multiplayerGamesLost + multiplayerGamesForfeit;
	}
	public int getMultiplayerGamesExplicitlyLost() {
		return multiplayerGamesLost;
	}

	/**
	 * @param setForfeitPoints same as {@link #setMultiplayerGamesExplicitlyWon(int, boolean)} 
	 */
	public void setMultiplayerGamesExplicitlyLost(int multiplayerGamesLost, boolean setForfeitPoints) {
		double curAverage = getMultiplayerAverage();
		this.multiplayerGamesLost = multiplayerGamesLost;
		if (setForfeitPoints) {
			adjustMultiplayerPointsToMakeMultiplayerAverage(curAverage);
		}
	}
	public void setMultiplayerGamesLostByforfeit(int multiplayerGamesForfeit) {
		this.multiplayerGamesForfeit = multiplayerGamesForfeit;
	}
	
	/**
	 * Overrides the multiplayer leaderboard score by setting up an offset so that the leaderboard score equals the score passed in.
	 *
	 */
	public void overrideMultiplayerLeaderboardScore(int score) {
		// The offset is cleared first so that the leaderboard score below is computed without it.
		// For example, a base of 5000 and a target of 6000 give an offset of 1000.
		supportLeaderboardScoreOffset = 0;
		supportLeaderboardScoreOffset = score - getMultiplayerLeaderboardScore();
	}

	public int getMultiplayerGamesStarted() {
		return multiplayerGamesStarted;
	}
	/**
	 * Only games whose scores went into totalMultiplayerScore are counted. Forfeits and unfinished
	 * forfeit wins are excluded, so the average stays consistent.
	 */
	public int getMultiplayerGamesCompleted() {
		return multiplayerGamesWon + multiplayerGamesTied + multiplayerGamesLost + completedMultiplayerGamesWonDueToForfeit;
	}
	
	public int getMultiplayerGamesForfeit() {
		return multiplayerGamesForfeit;
	}
	
	public void setMultiplayerGamesForfeit(int multiplayerGamesForfeit) {
		this.multiplayerGamesForfeit = multiplayerGamesForfeit;
	}
	
	public int getMultiplayerGamesOpponentForfeit() {
		return multiplayerGamesWonDueToForfeit + completedMultiplayerGamesWonDueToForfeit;
	}
	public int getMultiplayerCompletedGameScore(){
		return totalMultiplayerScore;
	}
	/**
	 * Sets the total to the average times the completed games, truncated to int. With no completed
	 * games, the total becomes 0.
	 */
	private void adjustMultiplayerPointsToMakeMultiplayerAverage(double average_bowling_score) {
		this.totalMultiplayerScore = (int)(average_bowling_score*getMultiplayerGamesCompleted());
	}
	/**
	 * This gets the multiplayer average: the points in {@link #totalMultiplayerScore} divided by the number of completed games,
	 * or 0 if no game was completed.
	 * @see #getMultiplayerGamesCompleted
	 * @see #getMultiplayerCompletedGameScore
	 */
	public double getMultiplayerAverage() {
		int gamesPlayed = getMultiplayerGamesCompleted();
		if (gamesPlayed == 0)
			return 0.0;
		
		return (double)getMultiplayerCompletedGameScore()/(double)gamesPlayed;
	}
	/**
	 * Returns the lifetime average, in whole pins, of the no-opponent, won and lost games, or 0 if none were played.
	 */
	public double getLifetimeAverage() {
		int gamesPlayed = getTotalGamesPlayed();
		if (gamesPlayed == 0)
			return 0.0;
		
		// Both operands are int, so the quotient is truncated before it is widened to double. For
		// example, 1000 points over 6 games gives 166.0.
		return getTotalScore()/gamesPlayed;
	}
	/**
	 * This uses the given clamp value for the max average as input. Using this as the max average, it clamps game points for overall average.
	 */
	private void clampLifetimeAverageToMax( double maxLifetimeAverage ) {
		if ( gamesNoOpponent != 0 && (totalNoOpponentScore / gamesNoOpponent) > maxLifetimeAverage )
			totalNoOpponentScore = (int)(gamesNoOpponent * maxLifetimeAverage);
		if ( gamesWon != 0 && (totalWinningScore / gamesWon) > maxLifetimeAverage )
			totalWinningScore = (int)(gamesWon * maxLifetimeAverage);
		if ( gamesLost != 0 && (totalLosingScore / gamesLost) > maxLifetimeAverage )
			totalLosingScore = (int)(gamesLost * maxLifetimeAverage);
	}

	public int getMultiplayerChallengesCompleted() {
		return multiplayerChallengesCompleted;
	}
	
	public int getMultiplayerMaxConseuctiveChallengesCompleted() {
		return multiplayerMaxConsecutiveChallengesCompleted;
	}
	
	public void incrementMultiplayerChallengesCompleted() {
		multiplayerChallengesCompleted++;
	}
	
	public void setMultiplayerMaxConsecutiveChallengesCompleted(int maxConsecutiveChallengesCompleted) {
		multiplayerMaxConsecutiveChallengesCompleted = maxConsecutiveChallengesCompleted;
		checkAchievementProgress();
	}

	/**
	 * Counts the perfect game, updates achievement progress, and then submits the new perfect-game
	 * total to its leaderboard.
	 */
	public void playedPerfectGame() {
		pba300Games++;
		checkAchievementProgress();

		LeaderboardsManager.submitScore(LeaderboardsManager.getPerfectGamesLeaderboardID(), pba300Games);
	}
	
	/**
	 * Pushes current progress to the achievement service, but only when achievements are
	 * available. Progress values are clamped to each achievement's maximum.
	 */
	public void checkAchievementProgress() {
		if(AchievementManager.getAchievementsAvailable()) {
    		int maxCount = 12;
    		// lifetime perfect games
    		if(pba300Games > 0){
    			if(!unlockedRing){
    				AchievementManager.unlock(AchievementManager.StandardAchievement.EARN_RING);
	    			unlockedRing = true;
    			}
    			
                maxCount = 12;
    			// The first perfect game unlocks EARN_RING, and FILL_RING counts only the ones
    			// after it. For example, 5 perfect games show 4 of 12.
    			AchievementManager.setProgress(AchievementManager.StandardAchievement.FILL_RING, Math.min(pba300Games-1, maxCount), maxCount);
    		}
    		
    		maxCount = 5;
    		AchievementManager.setProgress(AchievementManager.StandardAchievement.QUICKPLAY_5, Math.min(quickplayGamesWon, maxCount), maxCount);
    		// Counts wins of all three kinds, the same sum that getMultiplayerGamesWon returns.
    		AchievementManager.setProgress(AchievementManager.StandardAchievement.MULTIPLAYER_5, Math.min(multiplayerGamesWon + multiplayerGamesWonDueToForfeit + completedMultiplayerGamesWonDueToForfeit, maxCount), maxCount);
    		
    		// The thresholds are checked independently, so a streak of 15 unlocks the 5, 10 and 15
    		// achievements in one pass.
    		int maxConsecutiveChallenges = multiplayerMaxConsecutiveChallengesCompleted;
    		if(maxConsecutiveChallenges >= 5)
    			AchievementManager.unlock(AchievementManager.StandardAchievement.DAILY_CHALLENGE_5);
    		if(maxConsecutiveChallenges >= 10)
    			AchievementManager.unlock(AchievementManager.StandardAchievement.DAILY_CHALLENGE_10);
    		if(maxConsecutiveChallenges >= 15)
    			AchievementManager.unlock(AchievementManager.StandardAchievement.DAILY_CHALLENGE_15);
    		if(maxConsecutiveChallenges >= 30)
    			AchievementManager.unlock(AchievementManager.StandardAchievement.DAILY_CHALLENGE_30);
		}
	}
	
	/**
	 * Clears every multiplayer outcome and point counter and all rivalries. The leaderboard
	 * offset, the challenge counters and the in-progress game fields are left untouched.
	 */
	public void resetMultiplayerStats() {
		resetCurrentRivalry();
		totalMultiplayerOpponentForfeitScore = 0;
		totalMultiplayerForfeitScore = 0;
		totalMultiplayerScore = 0;
		completedMultiplayerGamesWonDueToForfeit = 0;
		multiplayerGamesStarted = 0;
		multiplayerGamesTied = 0;
		multiplayerGamesWonDueToForfeit = 0;
		multiplayerGamesForfeit = 0;
		multiplayerGamesLost = 0;
		multiplayerGamesWon = 0;
		rivalries.clear();
	}

	/**
	 * Returns true if any counter, the offset, any ball array, the rivalries or the online
	 * tournaments hold data. Because getRivalry and getOnlineTournament insert empty records when
	 * read, a lookup alone can make this true.
	 */
	public boolean hasNontrivialData() {
		return (gamesNoOpponent != 0 || gamesWon != 0 || gamesLost != 0 ||
		gamesForfeit != 0 || quickplayGames != 0 || quickplayGamesWon != 0 ||
		quickplayGamesLost != 0 || multiplayerGamesWon != 0 || multiplayerGamesLost != 0 ||
		multiplayerGamesForfeit != 0 || multiplayerGamesWonDueToForfeit != 0 || completedMultiplayerGamesWonDueToForfeit != 0 ||
		multiplayerGamesTied != 0 || multiplayerGamesStarted != 0 || totalMultiplayerScore != 0 ||
		totalMultiplayerForfeitScore != 0 || totalMultiplayerOpponentForfeitScore != 0 || totalNoOpponentScore != 0 ||
		totalWinningScore != 0 || totalLosingScore != 0 || totalForfeitScore != 0 ||
		totalQuickplayScore != 0 || pba300Games != 0 || bestGameScore != 0 ||
		strikesRolled != 0 || strikesAttempted != 0 || sparesRolled != 0 ||
		sparesAttempted != 0 || splitsConverted != 0 || splitsAttempted != 0 ||
		gutterBalls != 0 || totalRolls != 0 || multiplayerChallengesCompleted != 0 ||
		multiplayerMaxConsecutiveChallengesCompleted != 0 || supportLeaderboardScoreOffset != 0 ||
		bowlingBallUseCounts.size() != 0 || bowlingBallsUsedInPinfallGames.size() != 0 ||
		bowlingBallsUsedInEliminationGames.size() != 0 || bowlingBallsUsedInQuickplayGames.size() != 0 ||
		bowlingBallsUsedInMultiplayerGames.size() != 0 || rivalries.size() != 0 || onlineTournaments.size() != 0) ;	
	}
	
	/**
	 * Compares every scalar counter, the leaderboard offset and the five ball arrays with another
	 * instance. The dictionaries are not compared.
	 */
	public boolean differsFrom(StatsData other) {
		boolean result = (gamesNoOpponent != other.gamesNoOpponent || gamesWon != other.gamesWon || gamesLost != other.gamesLost ||
		gamesForfeit != other.gamesForfeit || quickplayGames != other.quickplayGames ||
		quickplayGamesWon != other.quickplayGamesWon || quickplayGamesLost != other.quickplayGamesLost ||
		multiplayerGamesWon != other.multiplayerGamesWon || multiplayerGamesLost != other.multiplayerGamesLost ||
		multiplayerGamesForfeit != other.multiplayerGamesForfeit || multiplayerGamesWonDueToForfeit != other.multiplayerGamesWonDueToForfeit ||
		completedMultiplayerGamesWonDueToForfeit != other.completedMultiplayerGamesWonDueToForfeit ||
		multiplayerGamesTied != other.multiplayerGamesTied || multiplayerGamesStarted != other.multiplayerGamesStarted || totalMultiplayerScore != other.totalMultiplayerScore ||
		totalMultiplayerForfeitScore != other.totalMultiplayerForfeitScore || totalMultiplayerOpponentForfeitScore != other.totalMultiplayerOpponentForfeitScore || totalNoOpponentScore != other.totalNoOpponentScore ||
		totalWinningScore != other.totalWinningScore || totalLosingScore != other.totalLosingScore || totalForfeitScore != other.totalForfeitScore ||
		totalQuickplayScore != other.totalQuickplayScore || pba300Games != other.pba300Games || bestGameScore != other.bestGameScore ||
		strikesRolled != other.strikesRolled || strikesAttempted != other.strikesAttempted || sparesRolled != other.sparesRolled ||
		sparesAttempted != other.sparesAttempted || splitsConverted != other.splitsConverted || splitsAttempted != other.splitsAttempted ||
		gutterBalls != other.gutterBalls || totalRolls != other.totalRolls || multiplayerChallengesCompleted != other.multiplayerChallengesCompleted ||
		multiplayerMaxConsecutiveChallengesCompleted != other.multiplayerMaxConsecutiveChallengesCompleted)
		|| supportLeaderboardScoreOffset != other.supportLeaderboardScoreOffset || differsFrom(bowlingBallUseCounts, other.bowlingBallUseCounts)
		|| differsFrom(bowlingBallsUsedInPinfallGames, other.bowlingBallsUsedInPinfallGames) || differsFrom(bowlingBallsUsedInEliminationGames, other.bowlingBallsUsedInEliminationGames)
		|| differsFrom(bowlingBallsUsedInQuickplayGames, other.bowlingBallsUsedInQuickplayGames) || differsFrom(bowlingBallsUsedInMultiplayerGames, other.bowlingBallsUsedInMultiplayerGames);
		
		return result;
	}
	
	/**
	 * SparseIntArray keeps its keys in ascending order, so arrays of the same size are equal
	 * exactly when every key and value matches at each index.
	 */
	private boolean differsFrom(SparseIntArray a1, SparseIntArray a2) {
		if (a1.size() != a2.size()) {
			return true;
		} else {
			int count = a1.size();
			for (int i=0; i < count; i++) {
				if (a1.valueAt(i) != a2.valueAt(i) || a1.keyAt(i) != a2.keyAt(i)) {
					return true;
				}
			}
			return false;
		}
	}
	
	/** Validates the data, returning false if it's completely invalid */
	public boolean validate() {
		boolean valid = bowlingBallUseCounts != null && bowlingBallsUsedInEliminationGames != null &&
			bowlingBallsUsedInMultiplayerGames != null && bowlingBallsUsedInPinfallGames != null &&
			 bowlingBallsUsedInQuickplayGames != null;
		return valid;
	}
	
	/**
	 * Overwrites the counters with the static Statistics values, rewrites the ball arrays by
	 * numeric ID, and adds a rival record for each rival Statistics holds. Existing rivals with
	 * the same ID are replaced.
	 */
	public void updateDataFromStatistics() {
		gamesNoOpponent = Statistics.gamesNoOpponent;
		gamesWon = Statistics.gamesWon;
		gamesLost = Statistics.gamesLost;
		gamesForfeit = Statistics.gamesForfeit;
		quickplayGames = Statistics.quickplayGames;
		multiplayerGamesWon = Statistics.multiplayerGamesWon;
		multiplayerGamesLost = Statistics.multiplayerGamesLost;
		multiplayerGamesForfeit = Statistics.multiplayerGamesForfeit;
		multiplayerGamesWonDueToForfeit = Statistics.multiplayerGamesWonDueToForfeit;
		completedMultiplayerGamesWonDueToForfeit = Statistics.completedMultiplayerGamesWonDueToForfeit;
		multiplayerGamesTied = Statistics.multiplayerGamesTied;
		multiplayerGamesStarted = Statistics.multiplayerGamesStarted;
		totalMultiplayerScore = Statistics.totalMultiplayerScore;
		totalMultiplayerForfeitScore = Statistics.totalMultiplayerForfeitScore;
		totalMultiplayerOpponentForfeitScore = Statistics.totalMultiplayerOpponentForfeitScore;
		totalNoOpponentScore = Statistics.totalNoOpponentScore;
		totalWinningScore = Statistics.totalWinningScore;
		totalLosingScore = Statistics.totalLosingScore;
		totalForfeitScore = Statistics.totalForfeitScore;
		totalQuickplayScore = Statistics.totalQuickplayScore;
		pba300Games = Statistics.pba300Games;
		bestGameScore = Statistics.bestGameScore;
		strikesRolled = Statistics.strikesRolled;
		strikesAttempted = Statistics.strikesAttempted;
		sparesRolled = Statistics.sparesRolled;
		sparesAttempted = Statistics.sparesAttempted;
		splitsConverted = Statistics.splitsConverted;
		splitsAttempted = Statistics.splitsAttempted;
		gutterBalls = Statistics.gutterBalls;
		totalRolls = Statistics.totalRolls;
		multiplayerChallengesCompleted = Statistics.multiplayerChallengesCompleted;
		multiplayerMaxConsecutiveChallengesCompleted = Statistics.multiplayerMaxConsecutiveChallengesCompleted;		
		supportLeaderboardScoreOffset = Statistics.supportLeaderboardScoreOffset;

		BowlingBall[] balls = BowlingBall.getBowlingBalls();
		upgradeUseCounts(balls, bowlingBallUseCounts, Statistics.bowlingBallUseCounts);
		upgradeUseCounts(balls, bowlingBallsUsedInEliminationGames, Statistics.bowlingBallsUsedInEliminationGames);
		upgradeUseCounts(balls, bowlingBallsUsedInMultiplayerGames, Statistics.bowlingBallsUsedInMultiplayerGames);
		upgradeUseCounts(balls, bowlingBallsUsedInPinfallGames, Statistics.bowlingBallsUsedInPinfallGames);
		upgradeUseCounts(balls, bowlingBallsUsedInQuickplayGames, Statistics.bowlingBallsUsedInQuickplayGames);

		// Reads the old rival data through the "rivalries" change tracker and copies the twelve
		// RivalryData fields one by one, matching each key to its field.
		Dictionary oldRivalries = Statistics.dictionary.getChangeTracker("rivalries").toDictionary();
		for (String rival : oldRivalries.keySet()) {
			RivalryData rd = new RivalryData();
			Dictionary sourceRivalry = oldRivalries.getDictionary(rival);
			rd.localForfeit = sourceRivalry.getInt("localForfeit");
			rd.remoteForfeit = sourceRivalry.getInt("remoteForfeit");
			rd.wins = sourceRivalry.getInt("wins");
			rd.remoteLosses = sourceRivalry.getInt("remoteLosses");
			rd.ties = sourceRivalry.getInt("ties");
			rd.remoteTies = sourceRivalry.getInt("remoteTies");
			rd.losses = sourceRivalry.getInt("losses");
			rd.remoteWins = sourceRivalry.getInt("remoteWins");
			rd.localGamesFinished = sourceRivalry.getInt("localGamesFinished");
			rd.localScore = sourceRivalry.getInt("localScore");
			rd.remoteGamesFinished = sourceRivalry.getInt("remoteGamesFinished");
			rd.remoteScore = sourceRivalry.getInt("remoteScore");

			rivalries.put(rival, rd);
		}
	}
	
	/**
	 * Writes a value for every known ball, taking its count from the string-keyed source. Zero
	 * counts still create entries, so the arrays' size() becomes nonzero.
	 */
	private void upgradeUseCounts(BowlingBall[] balls, SparseIntArray dest, ChangeTracker source) {
		for (BowlingBall ball : balls) {
			int count = source.getInt(ball.getIdentifier());
			dest.put(ball.getNumericIdentifier(), count);
		}
	}

	/**
	 * Applies a forfeit to the user for abandoning a game in multiplayer, like the local forfeit case of {@link #updateScoresFromMultiplayerGame(MultiplayerStatsUpdate)}.
	 */
	public boolean applyForfeitForAbandonedMultiplayerGame() {
		if (multiplayerGameInProgress) {
			multiplayerGamesForfeit++;
			totalMultiplayerForfeitScore += inProgressMultiplayerGameScore;
			multiplayerGameInProgress = false;
			inProgressMultiplayerGameScore = 0;
			return true;
		}
		return false;
	}

    /**
     * These wrappers run the private updaters directly, without the leaderboard submission or the
     * save-game win increment.
     */
    public void updateWinsFromMultiplayerGameForTest(MultiplayerStatsUpdate multiplayerStatsUpdate) {
        updateWinsFromMultiplayerGame(multiplayerStatsUpdate);
    }
    public void updateScoresFromMultiplayerGameForTest(MultiplayerStatsUpdate multiplayerStatsUpdate) {
        updateScoresFromMultiplayerGame(multiplayerStatsUpdate);
    }
    public void updateRivalryStatsForTest(MultiplayerStatsUpdate multiplayerStatsUpdate) {
        updateRivalryStats(multiplayerStatsUpdate);
    }
}
