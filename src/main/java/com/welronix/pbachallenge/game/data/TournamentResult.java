/*
 * Records per-round scores for a tournament's players and derives standings, elimination brackets
 * and a finished flag from them. Scores live in one flat round-major array, so the score of player
 * p in round r sits at r * playerCount + p. The bracket and the place order are cached and rebuilt
 * lazily; every mutator that changes scores or rounds clears both validity flags. State persists
 * as an ordered byte stream (saveState and the private loader constructor read and write the same
 * field order), and the property-list form wraps those bytes under the "self" key.
 */
package com.welronix.pbachallenge.game.data;

import com.welronix.pbachallenge.game.ComputerPlayer;
import com.welronix.pbachallenge.game.HumanPlayer;
import com.welronix.pbachallenge.game.Player;
import com.welronix.pbachallenge.userdata.SaveGame;
import com.welronix.pbachallenge.userdata.SaveManager;
import com.welronix.system.saving.StateSaverException;
import com.welronix.system.saving.ordered.OrderedSavable;
import com.welronix.system.saving.ordered.OrderedStateLoader;
import com.welronix.system.saving.ordered.OrderedStateSaver;
import com.welronix.system.saving.propertylist.PLSavable;
import com.welronix.system.saving.propertylist.PLStateLoader;
import com.welronix.system.saving.propertylist.PLStateSaver;
import com.welronix.util.Assert;
import com.welronix.util.ConfigManager;
import com.welronix.util.Dictionary;
import com.welronix.util.Log;

import java.util.Arrays;
import java.util.Comparator;
import java.util.HashSet;

public class TournamentResult implements PLSavable.Replaceable, OrderedSavable
{
    public static final int DATA_VERSION = 1;
    private static final int MINIMUM_POSSIBLE_SCORE = 10;
    private static final int MAX_NUMBER_OF_GAMES_FOR_NEW_PLAYER = 5;

    private static final int DEFAULT_NUMBER_OF_GAMES_FOR_NEW_PLAYER = 4;
    private static final String NUMBER_OF_GAMES_FOR_NEW_PLAYER_KEY = "numberOfGamesForNewPlayer";

    private static final String EASY_GAMES_FOR_NEW_PLAYERS_KEY = "easyGamesForNewPlayers";
    
    private static final int DEFAULT_BASE_MEAN_SCORE_OFFSET = -50;
    private static final String BASE_MEAN_SCORE_OFFSET_KEY = "baseMeanScoreOffset";
    
    private static final String SCORE_ADJUSTMENT_KEY = "scoreAdjustment";

    /**
     * Version of the stream this object was loaded from; versionUpdateComplete raises it to
     * DATA_VERSION, which changes how many scores are saved and how equals compares scores.
     */
    private int dataVersion;
    private int roundsPlayed;
	private int totalRounds;
	private Tournament.Type scoringType;
	/**
	 * Sized totalRounds * playerCount; with 4 players, player 1's score in round 2 is at index 2 *
	 * 4 + 1 = 9.
	 */
	private int[] scores;
	private String[] playerIDs;
	
	/**
	 * Player indices in place order, slot 0 being first place; built once and re-sorted in place
	 * by calculatePlaces whenever placeInfoValid is false.
	 */
	private Integer[] sortedPlayers;
	private boolean placeInfoValid;
	private Bracket bracket;
	private boolean bracketValid;
	
	public TournamentResult(int totalRounds, String[] ids, Tournament.Type type)
	{
		this.totalRounds = totalRounds;
		this.playerIDs = ids;
		this.scoringType = type;
		this.scores = new int[totalRounds * ids.length];
		this.dataVersion = DATA_VERSION;
	}
	
	/**
	 * Fields are read in exactly the order saveState writes them; a version newer than
	 * DATA_VERSION or more rounds played than exist aborts the load.
	 */
	private TournamentResult(OrderedStateLoader loader) throws StateSaverException
	{
        dataVersion = loader.getDataVersion();
        if (dataVersion > DATA_VERSION) {
            Assert.isTrue(false, "version");
            throw new StateSaverException("invalid version");
        }
	    roundsPlayed = loader.readByte();
		totalRounds = loader.readByte();
		if (roundsPlayed > totalRounds) {
		    Assert.isTrue(false, "rounds");
		    throw new StateSaverException("rounds played > total rounds");
		}
		scoringType = Tournament.Type.values()[loader.readByte()];
		playerIDs = new String[loader.readByte()];
		for (int i = 0; i < playerIDs.length; i++)
			playerIDs[i] = loader.readString();
		scores = new int[totalRounds * playerIDs.length];
		
		// From version 1 on, the scores of the round in progress are stored too, so with 8
		// players, 3 rounds and 1 played, 8 + 8 = 16 scores are read; version 0 streams hold only
		// the 8 played ones.
		int scoresCount = roundsPlayed * playerIDs.length;
		if (dataVersion >= 1 && roundsPlayed + 1 <= totalRounds) {
		    scoresCount += playerIDs.length;
		}
		for (int i = 0; i < scoresCount; i++)
		    scores[i] = loader.readInt();
	}

    TournamentResult(PLStateLoader loader) throws StateSaverException {
    }
    
    public PLSavable replacementObject(PLStateLoader loader) {
        return fromData(loader.getData("self"));
    }

    public void saveState(PLStateSaver saver) {
        saver.putData("self", this.toData());
    }
    
    public void initWithStateLoader(PLStateLoader loader) {
        Assert.fail("initWithStateLoader(PLStateReader) not supported");
    }

    /**
     * Only the persisted fields are copied; the bracket and place caches start invalid and are
     * rebuilt on first use.
     */
    public TournamentResult(TournamentResult copyFrom)
    {
    	this.dataVersion = copyFrom.dataVersion;
    	this.roundsPlayed = copyFrom.roundsPlayed;
    	this.totalRounds = copyFrom.totalRounds;
    	this.scoringType = copyFrom.scoringType;
    	this.playerIDs = Arrays.copyOf(copyFrom.playerIDs, copyFrom.playerIDs.length);
        this.scores = Arrays.copyOf(copyFrom.scores, copyFrom.scores.length);
    }
    
	public void saveState(OrderedStateSaver writer)
	{
		writer.writeByte(roundsPlayed);
		writer.writeByte(totalRounds);
		writer.writeByte(scoringType.ordinal());
		writer.writeByte(playerIDs.length);
		for (int i = 0; i < playerIDs.length; i++)
			writer.write(playerIDs[i] != null ? playerIDs[i] : "");
		
		// Must match the count the loader expects, including the in-progress round whenever one
		// remains.
		int scoresSize = roundsPlayed * playerIDs.length;
		if (roundsPlayed + 1 <= totalRounds) {
		    scoresSize += playerIDs.length;
		}
		for (int i = 0; i < scoresSize; i++)
		    writer.write(scores[i]);
	}
	
	public int getDataVersion() {
	    return dataVersion;
	}
	
	public void versionUpdateComplete() {
	    dataVersion = DATA_VERSION;
    }
		
	/**
	 * Returns -1 when no player has the given ID.
	 */
	public int getPlayerIndex(String playerID)
	{
        for (int i = 0; i < playerIDs.length; i++)
        	if (playerIDs[i].equals(playerID))
        		return i;
        
        return -1;
	}
	
	public String getPlayerID(int index)
	{
		return playerIDs[index];
	}
	
	public int getPlayerCount()
	{
		return playerIDs.length;
	}
	
	public int getTotalRounds() {
		return totalRounds;
	}
	
	public int getRoundsPlayed()
	{
		return roundsPlayed;
	}

	public void setRoundsPlayed(int rounds) {
		this.roundsPlayed = rounds;
		bracketValid = false;
		placeInfoValid = false;
	}

	/**
	 * A score tournament ends only after all rounds; an elimination tournament also ends once the
	 * "human" player appears in none of the current round's games, that is, once they have been
	 * knocked out.
	 */
	public boolean finished()
	{
		if (roundsPlayed == totalRounds)
			return true;
		else if (scoringType == Tournament.Type.ELIMINATION)
		{
			// If the tournament is an elimination tournament we should check that the player is still alive.
			int index = getPlayerIndex("human");
			Bracket bracket = getBracket();
			for (int i = 0; i < bracket.getNumberOfGamesInRound(roundsPlayed); i++)
			{
				if (bracket.getPlayer(roundsPlayed, i, 0) == index || bracket.getPlayer(roundsPlayed, i, 1) == index)
					return false;
			}
			
			return true;
		}
		else
			return false;
	}
	
	/**
	 * Totals only the rounds already played, ignoring any scores stored for the round in progress.
	 */
	public int getScoreForPlayer(int playerIndex)
	{
		int score = 0;
		for (int i = 0; i < roundsPlayed; i++)
			score += scores[i * playerIDs.length + playerIndex];
		
		return score;
	}
	
	public int getScoreForPlayer(int playerIndex, int round)
	{
		return scores[round * playerIDs.length + playerIndex];
	}
	
	public void setScoreForPlayer(int score, int playerIndex, int round)
	{
		scores[round * playerIDs.length + playerIndex] = score;
		
		bracketValid = false; // If you set a player's score here, then the validity of the tournament bracket is lost, so mark it as no longer valid.
		placeInfoValid = false;
	}
	
	/**
	 * Blends each computer player's latest played-round score toward a lower base score while the
	 * save game has fewer games than the configured new-player count. Example: score 200, offset
	 * -50 gives base 150; with 4 new-player games and 1 game played, weight is 0.25, so 150 * 0.75
	 * + 200 * 0.25 = 162.5 rounds to 163. Requires roundsPlayed to be at least 1, since it
	 * rewrites round roundsPlayed - 1.
	 */
	public void adjustScores()
	{
		if (shouldAdjustScores())
		{
		    SaveGame saveGame = SaveManager.getCurrentSaveGameOrNull();
			if (saveGame != null)
			{
			    Dictionary config = ConfigManager.getCachedConfiguration();
	            String configKey = ConfigManager.getRootKey(SCORE_ADJUSTMENT_KEY);
	            Dictionary cfg = config.getDictionary(configKey, false);
	            if (cfg != null) {
	            
			    int baseMeanOffset = cfg.getInt(BASE_MEAN_SCORE_OFFSET_KEY, DEFAULT_BASE_MEAN_SCORE_OFFSET);
			    int roundPlayed = saveGame.gameData.stats.getTotalGamesPlayed();
			    for (int i = 0; i < playerIDs.length; i++)
				{
					if (Player.getPlayer(getPlayerID(i)) instanceof ComputerPlayer)
					{
						int score = getScoreForPlayer(i, roundsPlayed - 1);
						// The base score never drops below MINIMUM_POSSIBLE_SCORE, however
						// negative the offset.
						int baseScore = Math.max(score+baseMeanOffset, MINIMUM_POSSIBLE_SCORE);
						
						// The configured count is capped at MAX_NUMBER_OF_GAMES_FOR_NEW_PLAYER;
						// because shouldAdjustScores required games played below this count,
						// weight stays under 1.
						int gamesForNewPlayers = Math.min(cfg.getInt(NUMBER_OF_GAMES_FOR_NEW_PLAYER_KEY, DEFAULT_NUMBER_OF_GAMES_FOR_NEW_PLAYER), MAX_NUMBER_OF_GAMES_FOR_NEW_PLAYER);
						
						float weight = roundPlayed / (float)gamesForNewPlayers;
						int adjustedScore = Math.round(baseScore*(1 - weight) + score*weight);
						
						setScoreForPlayer(adjustedScore, i, roundsPlayed-1);
					}
				}
	            }
			}
		}
	}
	
	/**
	 * True only when the config enables easy games and the current save game has played fewer
	 * games than the capped new-player count.
	 */
	private boolean shouldAdjustScores()
	{
		Dictionary config = ConfigManager.getCachedConfiguration();
		String key = ConfigManager.getRootKey(SCORE_ADJUSTMENT_KEY);
		Dictionary cfg = config.getDictionary(key, false);
		if (cfg != null)
		{
			if (cfg.getBoolean(EASY_GAMES_FOR_NEW_PLAYERS_KEY, false))
			{
				SaveGame saveGame = SaveManager.getCurrentSaveGameOrNull();
			    if (saveGame != null)
				{
				    int roundPlayed = saveGame.gameData.stats.getTotalGamesPlayed();
				    int gamesForNewPlayers = Math.min(cfg.getInt(NUMBER_OF_GAMES_FOR_NEW_PLAYER_KEY, DEFAULT_NUMBER_OF_GAMES_FOR_NEW_PLAYER), MAX_NUMBER_OF_GAMES_FOR_NEW_PLAYER);
				    if (roundPlayed < gamesForNewPlayers)
					{
						return true;
					}
				}
			}
		}
		
		return false;
	}
	
	/**
	 * Returns 1 if this individual is first place (one-indexed), 2 if this is second place, etc.
	 */
	public int getPlaceForPlayer(int index)
	{
		if (!placeInfoValid)
		{
			calculatePlaces();
		}
		
		for (int place = 0; place < sortedPlayers.length; place++)
		{
			if (sortedPlayers[place] == index)
				return place+1;
		}
		
		// Reached only when the index is not in sortedPlayers; the method then returns 0, which is
		// never a valid place.
		if (index < 0 || index >= sortedPlayers.length)
		{
			Assert.isTrue(false, "Index (%d) beyond bounds (%d)", index, sortedPlayers.length);
		}
		else
		{
			Assert.isTrue(false, "Place information corrupt. No place found for player %d", index);
		}
		
		return 0;
	}
	
	/**
	 * Takes a one-based place, so place 1 reads sortedPlayers[0].
	 */
	public int getPlayerForPlace(int place)
	{
	    if (!placeInfoValid)
        {
            calculatePlaces();
        }
	    
	    return sortedPlayers[place - 1];
	}
	
	private void calculatePlaces()
	{
		if (sortedPlayers == null)
		{
			sortedPlayers = new Integer[playerIDs.length];
			for (int i = 0; i < sortedPlayers.length; i++)
				sortedPlayers[i] = i;
		}
		
		// Arrays.sort on an object array is stable, so players still tied after every tie-break
		// keep the order left by the previous calculation.
		switch (scoringType)
		{
			case SCORE:
				Arrays.sort(sortedPlayers, new Comparator<Integer>()
				{
					public int compare(Integer first, Integer second)
					{
						int score1 = getScoreForPlayer(first.intValue());
						int score2 = getScoreForPlayer(second.intValue());
						
						// Higher totals sort first; on a tie a human sorts ahead of a computer,
						// then the higher best single-round score wins.
						if (score1 != score2)
							return score2 - score1;
						else
						{
							// If the scores are evenly matched, the procedure for breaking ties is as follows.
							// 1.) If either is human, human wins.
							// 2.) If a participant's highest score this tournament is greater they win.
							
							if (HumanPlayer.isHumanPlayer(playerIDs[first]))
								return -1;
							else if (HumanPlayer.isHumanPlayer(playerIDs[second]))
								return 1;
							
							int maxScore1 = 0;
							int maxScore2 = 0;
							for (int i = 0; i < roundsPlayed; i++)
							{
								maxScore1 = Math.max(maxScore1, getScoreForPlayer(first, i));
								maxScore2 = Math.max(maxScore2, getScoreForPlayer(second, i));
							}
							
							int diff = maxScore2 - maxScore1;
							if (diff != 0)
								return diff;
							
							return 0;
						}
					}
				}
				);
				break;
			default:
				Bracket bracket = getBracket();
				int playerCount = playerIDs.length;
				
				// This is how we keep track of the bracket spot each player is in. If the spot is already used in the
				// sorted list of players, they ascend the list until they find an open spot.
				int[] placeKeys = new int[playerCount]; 
				
				for (int round = 0; round < roundsPlayed; round++)
				{
					// Players who lose in round r get key 2^(totalRounds - r - 1), and unbeaten
					// players keep 0; with 3 total rounds, first-round losers get 4, second-round
					// losers 2, the final loser 1.
					int placeIncrement = (int)Math.pow(2, totalRounds - round - 1);
					int gamesInRound = bracket.getNumberOfGamesInRound(round);
					for (int game = 0; game < gamesInRound; game++)
					{
						int player1 = bracket.getPlayer(round, game, 0);
						int player2 = bracket.getPlayer(round, game, 1);
						int loser = winnerOfEliminationMatch(round, player1, player2) == player1 ? player2 : player1;
						placeKeys[loser] += placeIncrement;
					}
				}
				
				// Equal keys are spread upward into consecutive slots: after one of three rounds
				// the four winners with key 0 become 0 to 3 and the four losers with key 4 become
				// 4 to 7.
				for (int i = 0; i < playerCount; i++)
				{
					for (int j = i + 1; j < playerCount; j++)
					{
						if (placeKeys[i] == placeKeys[j])
							placeKeys[j]++;
					}
				}
				
				for (int i = 0; i < playerCount; i++)
				{
					// Each key is used directly as a slot, so the keys must end up distinct and
					// below the player count.
					sortedPlayers[placeKeys[i]] = i;
				}
				
				// We must break score ties that occur within a tournament.
				if (roundsPlayed > 0)
				{
					int[] scores = new int[sortedPlayers.length];
					for (int i = 0; i < scores.length; i++)
					{
						scores[i] = getScoreForPlayer(i);
					}
					Comparator<Integer> scoreComparator = new Comparator<Integer>()
					{
						// Higher totals sort first; on equal totals a human sorts after a
						// computer, the reverse of the score-type comparator above.
						public int compare(Integer lhs, Integer rhs)
						{
							int score1 = scores[lhs];
							int score2 = scores[rhs];
							int diff;
							if ((diff = score2 - score1) != 0)
								return diff;
							else
							{
								if (HumanPlayer.isHumanPlayer(playerIDs[lhs]))
									return 1;
								if (HumanPlayer.isHumanPlayer(playerIDs[rhs]))
									return -1;
								else
									return 0;
							}
						}
					};
					
					// Sort the players who have not been eliminated yet.
					if (roundsPlayed < totalRounds)
					{
						// The leading 2^(totalRounds - roundsPlayed) slots hold players still in
						// the tournament; with 3 total rounds and 1 played, slots 0 to 3 are
						// re-sorted by score.
						int finalRoundLosersCount = (int)Math.pow(2, totalRounds - roundsPlayed);
						int start = 0;
						sortPlayersBasedOnScore(scoreComparator, start, finalRoundLosersCount);
					}
					
					// The losers of each round are grouped from the end of the list; sort each group by score.
					int playersWithScores = 0;
					// Round 0 losers fill the last block of slots, each later round's losers the
					// block just before it; with 8 players, round 0 covers slots 4 to 7 and round
					// 1 slots 2 to 3, and each block is sorted by score only within itself.
					for (int round = 0; round < roundsPlayed; round++)
					{
						int playersInThisGroup = (int)Math.pow(2.0, totalRounds - round - 1);
						int start = sortedPlayers.length - playersWithScores - playersInThisGroup;

						sortPlayersBasedOnScore(scoreComparator, start, playersInThisGroup);

						playersWithScores += playersInThisGroup;
					}
				}
				
				break;
		}
		
		placeInfoValid = true;
	}
	
	private void sortPlayersBasedOnScore(Comparator<? super Integer> c, int begin, int length)
	{
		Arrays.sort(sortedPlayers, begin, begin+length, c);
	}
	
	/**
	 * The bracket is rebuilt from the scores only after a score or round change has cleared
	 * bracketValid.
	 */
	public Bracket getBracket()
	{
		if (!bracketValid)
		{
			bracket = buildBracket();
			bracketValid = true;
		}
		
		return bracket;
	}
	
	/**
	 * Replays every played round in order, recording each game's winner as decided by
	 * winnerOfEliminationMatch.
	 */
	private Bracket buildBracket() {
        int numPlayers = playerIDs.length;
        Bracket bracket = new Bracket(numPlayers);
        for (int round = 0; round < roundsPlayed; round++) {
            int numberOfGamesInRound = bracket.getNumberOfGamesInRound(round);
            for (int game = 0; game < numberOfGamesInRound; game++) {
                int player1 = bracket.getPlayer(round, game, 0);
                int player2 = bracket.getPlayer(round, game, 1);
                int winner = winnerOfEliminationMatch(round, player1, player2);
                
                bracket.setWinner(round, game, winner);
            }
        }
        
        return bracket;
    }
	
	/**
	 * The higher score in that round wins; on a tie player1 wins only if player1 is human, so a
	 * 180 to 180 tie with a computer as player1 goes to player2.
	 */
	private int winnerOfEliminationMatch(int round, int player1, int player2)
	{
        int scoreDiff = getScoreForPlayer(player1, round) - getScoreForPlayer(player2, round);
        if (scoreDiff < 0 || (scoreDiff <= 0 && !HumanPlayer.isHumanPlayer(playerIDs[player1])))
        {
            return player2;
        }
        else
        {
            return player1;
        }
    }
	
	/**
	 * Scores of the rewound round stay in the array and count again if roundsPlayed is raised
	 * later.
	 */
	public void rewindGame()
	{
		roundsPlayed--;
		bracketValid = false;
		placeInfoValid = false;
	}

    /**
     * Serializes with this object's own data version, so a not-yet-updated result is written in
     * its old version's layout.
     */
    public byte[] toData() {
        OrderedStateSaver stateSaver = new OrderedStateSaver(this.dataVersion, 1000);
        this.saveState(stateSaver);
        return stateSaver.getData();
    }
    
    /**
     * Returns null for null or empty data and for any stream the loader rejects, printing the
     * exception in the latter case.
     */
    public static TournamentResult fromData(byte[] data) {
        if ((data == null) || (data.length == 0)) {
            return null;
        }
        try {
            OrderedStateLoader stateLoader = new OrderedStateLoader(data);
            return new TournamentResult(stateLoader);
        } catch (StateSaverException e) {
            e.printStackTrace();
        }
        return null;
    }
    
    public boolean equals(Object o)
	{
		if (o instanceof TournamentResult)
		{
			TournamentResult other = (TournamentResult)o;
			if (other.roundsPlayed != roundsPlayed || other.totalRounds != totalRounds || other.scoringType != scoringType)
			{
				return false;
			}

			// In elimination, bracket positions follow player index, so the IDs must match in
			// order; other types only need the same set of IDs.
			if (scoringType == Tournament.Type.ELIMINATION)
			{
				if (!Arrays.equals(other.playerIDs, playerIDs))
				{
					return false;
				}
			}
			else
			{
				if (other.playerIDs.length != playerIDs.length || !TournamentResult.arraysContainSameSet(other.playerIDs, playerIDs))
				{
					return false;
				}
			}
			
			// When exactly one of the results is version 0, only the scores of the played rounds are compared.
			if ((dataVersion == 0) ^ (other.dataVersion == 0)) {
                for (int i = 0; i < roundsPlayed * playerIDs.length; i++)
                    if (other.scores[i] != scores[i])
                        return false;
            } else if (!Arrays.equals(other.scores, scores)){
                return false;
            }
			return true;
		}
		return false;
	}

    public String[] getAllPlayerIDs() {
        return playerIDs;
    }
	
	/**
	 * Compares membership only: arrays of equal length whose items are all found in the first
	 * array's set count as equal, without comparing how often an item repeats.
	 */
	private static <T> boolean arraysContainSameSet(T[] array1, T[] array2)
	{
		if (array1.length != array2.length) {
			return false;
		}
		
		HashSet<T> set = new HashSet<T>();
		for (T item : array1) {
			set.add(item);
		}
		for (T item : array2) {
			if (!set.contains(item)) {
				return false;
			}
		}
		
		return true;
	}
	
	public int hashCode() {
		Log.w("hashCode has a stupid implementation in TournamentResult");
		return 123456;
	}
}
