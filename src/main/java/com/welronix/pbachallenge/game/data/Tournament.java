/*
 * Loads tournament definitions from dictionaries into a static registry keyed by identifier, and
 * answers questions about them against a player's save: unlock state, trophies, rewards, energy
 * fees and the player line-up. loadTournament builds each entry, then resolveLinks must run once
 * every entry is loaded, because it looks up each qualifier by identifier and flags it so its
 * results get kept. startWatchingForStoreFileChanges applies store-data overrides at once and
 * again on each reload notification. During play, simulateRound fills in scores round by round,
 * and saveResults writes the human's best place and score back into the save. Reward and challenge
 * payouts are scaled by static multipliers that callers add and remove by owner object.
 */
package com.welronix.pbachallenge.game.data;

import com.welronix.pbachallenge.MainApplication;
import com.welronix.pbachallenge.game.ChallengeTrigger;
import com.welronix.pbachallenge.game.CheatCodes;
import com.welronix.pbachallenge.game.ComputerPlayer;
import com.welronix.pbachallenge.game.HumanPlayer;
import com.welronix.pbachallenge.game.OilPattern;
import com.welronix.pbachallenge.game.Player;
import com.welronix.pbachallenge.game.StoreData;
import com.welronix.pbachallenge.game.data.Circuit.CircuitType;
import com.welronix.pbachallenge.gameservices.AchievementManager;
import com.welronix.pbachallenge.gameservices.LeaderboardsManager;
import com.welronix.pbachallenge.userdata.SaveGame;
import com.welronix.pbachallenge.userdata.TournamentResultManager;
import com.welronix.pbachallenge.util.AmountMultiplier;
import com.welronix.pbachallenge.util.TimeUtils;
import com.welronix.util.Assert;
import com.welronix.util.CollectionUtil;
import com.welronix.util.Dictionary;
import com.welronix.util.MathUtilities;
import com.welronix.util.Notification;
import com.welronix.util.NotificationCenter;
import com.welronix.util.Random;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class Tournament {
	/**
	 * Scales challenge rewards for every tournament; callers add and remove entries by owner
	 * through the static challenge payout methods below.
	 */
	private static AmountMultiplier challengeRewardMultiplier = new AmountMultiplier();
	/**
	 * Display text for one reward tier; built only for reward entries that carry a "display"
	 * dictionary, so this list can be shorter than the reward list and is not index-aligned with
	 * it.
	 */
	public static class RewardDescription {
		public String conditionDescription;
		public String rewardDescription;
		public RewardDescription(Dictionary dict, boolean doubleCurrency) {
			conditionDescription = dict.getString("condition");
			rewardDescription = dict.getString("reward");
			// Only text starting with the cent sign is doubled: commas are stripped before parsing
			// and are not put back, so "¢1,500" becomes "¢3000". Any other reward text is left as
			// is.
			if(doubleCurrency && rewardDescription.charAt(0) == '\u00a2') {
				String amount = rewardDescription.substring(1).replace(",", "");
				rewardDescription = String.format("\u00a2%d", Integer.parseInt(amount) * 2);
			}
		}
	}
	
	/**
	 * Satisfied once the best-guess current time reaches the timestamp, which makeCondition stores
	 * in milliseconds.
	 */
	private static class StartTimeCondition implements Condition {
		public long timestamp;
		
		public boolean satisfied(SaveGame save, Dictionary params) {
			return TimeUtils.bestGuessCurrentTimestamp() >= timestamp;
		}
	}
	
	private static class SimplePlaceCondition implements Condition {
		/**
		 * Each constant compares the place actually reached (first argument) against the
		 * configured threshold (second argument).
		 */
		static enum Type {
			GREATER_THAN {
				boolean evaluate(int place, int otherPlace) {
					return place > otherPlace;
				}
			},
			EQUAL_TO {
				boolean evaluate(int place, int otherPlace) {
					return place == otherPlace;
				}
			},
			LESS_THAN {
				boolean evaluate(int place, int otherPlace) {
					return place < otherPlace;
				}
			};
			
			abstract boolean evaluate(int place, int otherPlace);
			
		}
		
		public String otherGameID;
		public Type type;
		public int place;
		
		
		/**
		 * The place being checked is the save's best place in another tournament when a game ID is
		 * set; otherwise it is read from the "place" key of params, the key getAppropriateReward
		 * fills with the human's finishing place.
		 */
		public boolean satisfied(SaveGame save, Dictionary params) {
			int otherPlace;
			if (otherGameID != null) {
				Tournament other = Tournament.getTournament(otherGameID);
				if (other == null) throw new NullPointerException("Tournament " + otherGameID + " not found");
				otherPlace = other.getBestPlace(save);
			} else {
				otherPlace = params.getInt("place");
			}
			
			// The observed place goes first, so a "place<" value of 4 is satisfied by places 1 to
			// 3, and an unplayed tournament (see getBestPlace) fails any "less than" test against
			// a real place.
			return type.evaluate(otherPlace, place);	
		}
	}
	
	private interface Condition {
		public boolean satisfied(SaveGame save, Dictionary params);
	}

	public static enum Type {
		SCORE, ELIMINATION;
	}
	
	public static class Reward {
		/**
		 * Global scale applied to every ticket payout, before any circuit-specific scale.
		 */
		private static AmountMultiplier rewardPayoutMultiplier = new AmountMultiplier();
		/**
		 * Per-circuit scales, created on first use by addRewardPayoutMultiplier and never removed
		 * from the map, only emptied of owners.
		 */
		private static Map<CircuitType, AmountMultiplier> circuitPayoutMultiplier = new HashMap<Circuit.CircuitType, AmountMultiplier>();
		
		private int xp;
		private int tickets;

		/**
		 * @param circuit the circuit type whose tournament rewards get multiplied, or null to multiply all rewards.
		 */
		public static void addRewardPayoutMultiplier(Object owner, float multiplier, CircuitType circuit) {
			// A null circuit routes to the global multiplier, so the same owner must also pass
			// null when removing it.
			if(circuit == null) {
				addRewardPayoutMultiplier(owner, multiplier);
				return;
			}
			AmountMultiplier amountMultiplier = circuitPayoutMultiplier.get(circuit);
			if(amountMultiplier == null) {
				amountMultiplier = new AmountMultiplier();
				circuitPayoutMultiplier.put(circuit, amountMultiplier);
			}
			amountMultiplier.addMultiplier(owner, multiplier);
		}

		public static void removeRewardPayoutMultiplier(Object owner, CircuitType circuit) {
			if(circuit == null) {
				removeRewardPayoutMultiplier(owner);
				return;
			}
			AmountMultiplier amountMultiplier = circuitPayoutMultiplier.get(circuit);
			if(amountMultiplier != null)
				amountMultiplier.removeMultiplier(owner);
		}
		
		/**
		 * @param owner the owner of the multiplier. This can be any object, and should be the same object you pass to {@link #removeRewardPayoutMultiplier(Object)}
		 * when you want to remove the multiplier. 
		 * @param multiplier the scale factor to multiply the reward.
		 */
		public static void addRewardPayoutMultiplier(Object owner, float multiplier) {
			rewardPayoutMultiplier.addMultiplier(owner, multiplier);
		}
		
		public static void removeRewardPayoutMultiplier(Object owner) {
			rewardPayoutMultiplier.removeMultiplier(owner);
		}
		
		public Reward(Dictionary dict, boolean doubleCurrency) {
			xp = dict.getInt("xp");
			tickets = dict.getInt("tickets");
			// Only tickets are doubled when currency is doubled; experience stays as configured.
			if(doubleCurrency) {
				tickets *= 2;
			}
		}
		
		/**
		 * Scales the stored tickets by the global multiplier, then by the multiplier registered
		 * for the circuit that contains the tournament (if any), and rounds at the end. A null
		 * tournament skips the circuit step.
		 */
		public int getTickets(Tournament tourney) {
			float val = rewardPayoutMultiplier.getValue(tickets);
			if(tourney != null) {
				CircuitType circuit = Circuit.getCircuitContainingTournament(tourney).getType();
				AmountMultiplier circuitMultiplier = circuitPayoutMultiplier.get(circuit);
				if(circuitMultiplier != null)
					val = circuitMultiplier.getValue(val);
			}
			return Math.round(val);
		}
		
		/**
		 * The tournament argument is ignored; experience is never scaled.
		 */
		public int getExperience(Tournament tourney) {
			return xp;
		}
	}
	
	static HashMap<String, RewardType> rewardIdentifiers = new HashMap<String, RewardType>();
	
	/**
	 * Zero is treated as "unset" and replaced with 1 the first time getEnergyFee runs.
	 */
	private static float careerEnergyMultiplier = 0;
	
	private final static String PLACE_CONTEXT_KEY = "place";
	private static final int REWARD_OFFSET = 569;
	/**
	 * Registry of all loaded tournaments, filled by loadTournament and read by getTournament,
	 * resolveLinks and getTournamentIdentifiers.
	 */
	private static final Map<String, Tournament> tournaments = new HashMap<String, Tournament>();
	
	private String identifier;
	private String name;
	private String shortName;
	private String subtitle;
	private String location;
	private String venue;
	private String description;
	private String leaderboardID;
	private Type type;
	private List<String> opponentIDs;
	private int numberOfOpponents;
	private int numberOfGames;
	private boolean pba;
	private String oil;
	private float baseMeanScore;
	private String qualifier;
	private boolean isQualifier;
	private int advancedPlayers;
	private String trophy;
	private String trophies[];
	private String trophyDescriptions[];
	private boolean trophyParticipationAward;
	private List<Condition> prerequisites;
	private List<Reward> rewards;
	private List<RewardDescription> rewardDescriptions;
	private List<Condition> rewardConditions;
	
	private String challengeDescription;
	private String challengeAchievement;
	private RewardType challengeRewardType;
	/**
	 * Holds REWARD_OFFSET minus the configured amount, not the amount itself;
	 * getChallengeRewardAmount subtracts again to get it back. For example, an amount of 100 is
	 * stored as 469, and 569 − 469 gives 100.
	 */
	private Integer __challengeRewardAmount;
	private Dictionary challengeCondition;
	private ChallengeTrigger challengeTrigger;
	
	private int energyFee;
	private int groupIndex;
	
	private String bannerImage;
	
	/**
	 * Looks up the registry, and on a miss triggers circuit loading once and retries, asserting
	 * the second lookup succeeded.
	 */
	public static Tournament getTournament(String identifier) {
		Tournament tournament = tournaments.get(identifier);
		if (tournament == null) {
			// Circuits may not have been loaded yet
			Circuit.getCircuitCount();
			tournament = tournaments.get(identifier);
			Assert.isTrue(tournament != null, "tournamentID=%s", identifier);
		}
		return tournament;
	}
	
	public int getBestPlace(SaveGame save) {
		int bestPlace = save.tournamentResults.getBestPlace(identifier);
		// A stored best place of 0 means no result yet; it is reported as numberOfOpponents + 2,
		// one worse than last place. With 7 opponents (8 players) that is 9.
		return bestPlace == 0 ? (numberOfOpponents + 2) : bestPlace;
	}
	
	public boolean isUnplayed(SaveGame save) {
		return save.tournamentResults.isNew(identifier);
	}
	

	public String getName() {
		return name;
	}

	public String getShortName() {
		return shortName;
	}

	public String getSubtitle() {
		return subtitle;
	}

	public String getLocation() {
		return location;
	}

	public Type getType() {
		return type;
	}
	
	public int getNumberOfGames() {
		return numberOfGames;
	}
	
	public String getIdentifier() {
		return identifier;
	}

	public String getDescription() {
		return description;
	}

	public int getNumberOfOpponents() {
		return numberOfOpponents;
	}
	
	public int getNumberOfAdvancedPlayers() {
		return advancedPlayers;
	}
	
	public boolean hasTrophy() {
		return trophy != null || trophies != null;
	}

	public boolean hasTrophyForPlace(int place) {
		// Places of 0 or less (no result) never earn a trophy.
		if(place <= 0)
			return false;
		if (trophyParticipationAward) return true;
		// With a trophy list, its last entry serves as the image for places without a trophy, so
		// only places below the list length count. With four entries, places 1 to 3 qualify.
		if (trophies != null) return place < trophies.length;
		return trophy != null && place <= 3;
	}
	
	/**
	 * Worst place that still earns a trophy: unbounded for participation awards, one less than the
	 * trophy list length for a list, 3 for a single medal-style trophy, and 0 when there is none.
	 */
	public int getMinimumTrophyPlace() {
		if (trophyParticipationAward) return Integer.MAX_VALUE;
		if (trophies != null) return trophies.length - 1;
		return trophy != null ? 3 : 0; 
	}
	
	public String getTrophyImage(int place) {
		// Participation trophies use the first image for any nonzero place and the second for
		// place 0.
		if (trophyParticipationAward && trophies != null && trophies.length > 1) {
			return trophies[place != 0 ? 0 : 1];
		}
		// Unplayed or invalid places map to the largest index, so they pick the last, non-trophy
		// image.
		if (place <= 0)
			place = Integer.MAX_VALUE;
		if (trophies != null) {
			// Places past the list length are clamped to the last entry; for example, place 5 in a
			// four-entry list uses index 3.
			return trophies[Math.min(place-1, trophies.length - 1)];
		} else {
			if (trophy != null) {
				if (place == 1) return trophy + "_gold.ctx";
				if (place == 2) return trophy + "_silver.ctx";
				if (place == 3) return trophy + "_bronze.ctx";
				else return trophy + "_empty.ctx";
			} else {
				return null;
			}
		}
	}
	
	/**
	 * Unlike the image lookup, this indexes by place directly, clamping it into the array's range.
	 */
	public String getTrophyDescription(int place) {
		if (trophyDescriptions != null) {
			if (place >= trophyDescriptions.length) {
				place = trophyDescriptions.length - 1;
			} else if (place < 0) {
				place = 0;
			}
			return trophyDescriptions[place];
		} else {
			Assert.fail("Unknown trophy description %d", place);
			return "You broke it.";
		}
	}
	
	public boolean isTrophyForParticipation() {
		return this.trophyParticipationAward;
	}

	public List<RewardDescription> getRewardDescriptions() {
		return rewardDescriptions;
	}
	
	public static void addChallengePayoutMultiplier(Object owner, float amount) {
		challengeRewardMultiplier.addMultiplier(owner, amount);
	}
	
	public static void removeChallengePayoutMultiplier(Object owner) {
		challengeRewardMultiplier.removeMultiplier(owner);
	}

	public String getChallengeDescription() {
		return challengeDescription;
	}

	public RewardType getChallengeRewardType() {
		return challengeRewardType;
	}

	/**
	 * Throws if the tournament has no challenge, because the stored amount is only set when a
	 * "challenge" dictionary was loaded.
	 */
	public int getChallengeRewardAmount() {
		return REWARD_OFFSET - __challengeRewardAmount.intValue();
	}
	
	/**
	 * Applies the shared challenge multiplier, then truncates toward zero rather than rounding.
	 */
	public int getAdjustedChallengeRewardAmount() {
		return (int) challengeRewardMultiplier.getValue(getChallengeRewardAmount());
	}

	/**
	 * Reports a completion only once: after the trigger first passes, the flag is stored in the
	 * save and later calls return false straight away. The trigger is built lazily from the
	 * challenge condition and reused afterwards.
	 */
	public boolean checkChallengeCompleted(GameContext context) {
		TournamentResultManager tournamentResults = context.state().saveGame.tournamentResults;
		
		if (tournamentResults.getChallengeComplete(identifier)) {
			return false;
		}
		if (challengeTrigger == null) {
			challengeTrigger = new ChallengeTrigger(challengeCondition);
		}
		
		boolean satisfied = challengeTrigger.evaluate(context.state().saveGame,context);
		if (satisfied) {
			tournamentResults.setChallengeComplete(identifier, true);
		}
		return satisfied;
	}
	
	public int getEnergyFee() {
		if (careerEnergyMultiplier == 0) {
			careerEnergyMultiplier = 1;
		}
		// For example, fee 10 at multiplier 1.3 gives round(2.6) × 5 = 15, while fee 7 gives
		// round(9.1) = 9.
		if (energyFee % 5 == 0) {
			// Fees that are multiples of 5 stay multiples of 5
			return Math.round(energyFee * careerEnergyMultiplier * 0.2f) * 5;
		} else {
			return Math.round(energyFee * careerEnergyMultiplier);
		}
	}

	public OilPattern getOilPattern() {
		return OilPattern.oilPatternNamed(oil);
	}
	
	/**
	 * Every prerequisite must pass, and an empty list (no "prerequisites" key) means always
	 * unlocked. Conditions receive null params, so only game-based place checks and start times
	 * are meaningful here.
	 */
	public boolean checkPrerequisitesSatisified(SaveGame save) {
		for (Condition condition : prerequisites) {
			if (!condition.satisfied(save, null))
				return false;
		}
		
		return true;
	}
	
	/**
	 * Returns the first start-time prerequisite's timestamp, or null when no prerequisite is
	 * time-based.
	 */
	public Date getUnlockDate() {
		for (Condition condition : prerequisites) {
			if (condition instanceof StartTimeCondition) {
				StartTimeCondition start = (StartTimeCondition)condition;
				return new Date(start.timestamp);
			}
		}
		
		return null;
	}
	
	/**
	 * Rewards and their conditions are parallel lists built together in the constructor; the first
	 * condition in file order that accepts the human's place wins, so tiers must be listed from
	 * most to least specific. Returns null when no tier matches.
	 */
	public Reward getAppropriateReward(TournamentResult result) {
		int humanPlace = result.getPlaceForPlayer(result.getPlayerIndex("human"));
		Dictionary context = Dictionary.dictionaryWithObjectsAndKeys(
			humanPlace, PLACE_CONTEXT_KEY
		);
		
		int numRewards = rewardConditions.size();
		for (int i = 0; i < numRewards; i++) {
			if (rewardConditions.get(i).satisfied(null, context)) {
				return rewards.get(i);
			}
		}
		
		return null;
	}
	
	public String[] getPlayerList(SaveGame save) {
		// Score tournaments with a fixed opponent list always play that list plus the human in the
		// last slot.
		if (opponentIDs != null && type == Type.SCORE) {
			int numPlayers = opponentIDs.size();
			String[] result = new String[numPlayers+1];
			opponentIDs.toArray(result);
			result[numPlayers] = "human";
			return result;
		}

		// Elimination tournaments without a separate qualifier seed from their own previous
		// result.
		String qualifier = this.qualifier != null ? this.qualifier : identifier;
		TournamentResultManager tournamentResults = save.tournamentResults;
		TournamentResult qualifierResult = tournamentResults.getMostRecentResult(qualifier);
		
		// With no stored qualifier result, a listed opponent set is used as the fallback line-up.
		if (qualifierResult == null && opponentIDs != null) {
			String[] result = opponentIDs.toArray(new String[opponentIDs.size() + 1]);
			result[result.length - 1] = "human";
			return result;
		}
		
		String[] result = new String[numberOfOpponents + 1];
		boolean humanQualified = false;
		
		// No result to seed from, so the qualifier's own line-up is computed and its first
		// numberOfOpponents entries are copied.
		if (qualifierResult == null) {
			// Recursively fill in
			Tournament qualifierTournament = getTournament(qualifier);
			System.arraycopy(qualifierTournament.getPlayerList(save), 0, result, 0, numberOfOpponents);
		} else {
			// Takes the top numberOfOpponents finishers of the qualifier in place order; for
			// example, with 15 opponents, places 1 to 15.
			for (int place = 1; place <= numberOfOpponents; place++) {
				int qualIndex = qualifierResult.getPlayerForPlace(place);
				String playerID = qualifierResult.getPlayerID(qualIndex);
				result[place - 1] = playerID;
				if (HumanPlayer.isHumanPlayer(playerID)) {
					humanQualified = true;
				}
			}
		}
		
		// The human always gets a seat: appended last if they missed the cut, otherwise the next
		// finisher (place numberOfOpponents + 1) takes the spare slot so the line-up stays full.
		if (!humanQualified) {
			result[numberOfOpponents] = "human";
		} else {
			int qualIndex = qualifierResult.getPlayerForPlace(numberOfOpponents + 1);
			String playerID = qualifierResult.getPlayerID(qualIndex);
			result[numberOfOpponents] = playerID;
		}
		
		// Swap certain players for their replacements
		replacePlayer(result, "jason_belmonte", "ej_tackett");
		replacePlayer(result, "mike_fagan","jesper_svensson");
		replacePlayer(result, "mika_koivuniemi","anthony_simonsen");
		// Order matters: this swap's replacement is the search key of the next call, so a match
		// here ends up as that next call's replacement.
		replacePlayer(result, "kelly_kulick","liz_johnson");
		replacePlayer(result, "liz_johnson","chris_via");
		replacePlayer(result, "gary_faulkner_jr","andrew_anderson");
		replacePlayer(result, "ronnie_russell","marshall_kent");
		replacePlayer(result, "andres_gomez","packy_hanrahan");
		replacePlayer(result, "amleto_monacelli","darren_tang");
		replacePlayer(result, "ryan_ciminelli","aj_johnson");
		replacePlayer(result, "dan_maclelland","keven_williams");
		replacePlayer(result, "hof_gary_faulkner_jr","hof_andrew_anderson");
		replacePlayer(result, "hof_ronnie_russell","hof_marshall_kent");
		replacePlayer(result, "hof_andres_gomez","hof_packy_hanrahan");
		replacePlayer(result, "hof_amleto_monacelli","hof_darren_tang");
		replacePlayer(result, "hof_ryan_ciminelli","hof_aj_johnson");
		replacePlayer(result, "hof_dan_maclelland","hof_keven_williams");
		

		return result;
	}
	
	/**
	 * Replaces only the first matching entry; absent IDs leave the array unchanged.
	 */
	void replacePlayer(String[] array, String finder, String replacement) {
		int index = CollectionUtil.indexOfObjectEqualTo(array, finder);
		if(index != -1) {
			array[index] = replacement;
		}
	}
	
	/**
	 * Elimination tournaments without an explicit qualifier report themselves, matching how
	 * getPlayerList seeds from its own results.
	 */
	public String getQualifier() {
		if (qualifier != null) return qualifier;
		if (type == Type.ELIMINATION) return identifier;
		return null;
	}
	
	public String getBannerImage() {
		return bannerImage;
	}
	
	public int getGroupIndex() {
		return groupIndex;
	}
	
	public void setGroupIndex(int groupIndex) {
		this.groupIndex = groupIndex;
	}
	
	/**
	 * Puts randomly generated scores in for computer players; other players get 0.
	 * @param result 
	 * @param gameIndex the game to perform the randomization in.
	 */
	public void fillInPinfallScoresForRound(TournamentResult result, int gameIndex) {
		for (int player = 0; player < result.getPlayerCount(); player++) {
			String playerID = result.getPlayerID(player);
			Player playerRecord = Player.getPlayer(playerID);

			int score;
			// Humans and any non-computer record get 0 here, so their real score is set later by
			// play.
			if(!(playerRecord instanceof ComputerPlayer))
				score = 0;
			else if(CheatCodes.maxScorePinfallPlayers.contains(playerID))
				score = 300;
			else
				score = ((ComputerPlayer)playerRecord).getRandomScore(oil, baseMeanScore);
			
			result.setScoreForPlayer(score, player, gameIndex);
		}
	}
	
	public void upgradeResultsToCurrentVersion(TournamentResult theResult) {
		// Results saved before data version 1 lack pre-filled computer scores for the upcoming
		// game; this fills them for the current round index of score tournaments that are not
		// finished, then marks the result as upgraded.
		if(theResult.getDataVersion() < 1) {
			theResult.getDataVersion();
			
			if(getType() == Type.SCORE) {
				if(theResult.getRoundsPlayed() < theResult.getTotalRounds())
					fillInPinfallScoresForRound(theResult, theResult.getRoundsPlayed());
			}
			theResult.versionUpdateComplete();
		}
	}
	
	public void simulateRound(TournamentResult theResult) {
		if(theResult.getDataVersion() < 1) {
			upgradeResultsToCurrentVersion(theResult);
		}
		// Advances the round counter before writing scores, so gameIndex is the round just
		// simulated.
		int gameIndex = theResult.getRoundsPlayed();
		theResult.setRoundsPlayed(gameIndex + 1);
		// Score tournaments fill computer scores one game ahead, so the game just finished already
		// had its scores, and the next one is prepared only if it exists.
		if (type == Tournament.Type.SCORE) {
			if (gameIndex + 1 < theResult.getTotalRounds()) {
				fillInPinfallScoresForRound(theResult, gameIndex + 1);
			}
		} else {
			// Elimination rounds score both sides of every match in the bracket for this round;
			// non-computer players get a random score in the high 200s.
			Bracket bracket = theResult.getBracket();
			int numGamesInRound = bracket.getNumberOfGamesInRound(gameIndex);
			for (int game = 0; game < numGamesInRound; game++) {
				for (int side = 0; side < 2; side++) {
					int player = bracket.getPlayer(gameIndex, game, side);
					String playerID = theResult.getPlayerID(player);
					Player playerRecord = Player.getPlayer(playerID);
					int playerScore;
					if(!(playerRecord instanceof ComputerPlayer)) {
						playerScore = Random.sharedRandom.nextInt(275, 301); //TODO: Make this depend on the abilities of the human player
					} else {
						if(CheatCodes.maxScorePinfallPlayers.contains(playerID)) {
							playerScore = 300;
						} else {
							playerScore = ((ComputerPlayer)playerRecord).getRandomScore(oil, baseMeanScore);
						}
					}
					
					theResult.setScoreForPlayer(playerScore, player, gameIndex);
				}
			}
		}
	
	}
	
	public void saveResults(SaveGame save, TournamentResult result, int numberOfRoundsToSave) {
		int human = result.getPlayerIndex("human");
		int humanPlace = result.getPlaceForPlayer(human);
		save.tournamentResults.updateBestPlace(identifier, humanPlace);
		save.tournamentResults.updateBestScore(identifier, result.getScoreForPlayer(human), numberOfRoundsToSave);
		// Only qualifier tournaments keep their latest full result, which getPlayerList later uses
		// to seed the dependent tournament.
		if (isQualifier) {
			save.tournamentResults.setMostRecentResult(identifier, result);
		} 
	}
	
	public static Tournament createTestTournament(String identifier, Dictionary attributes) {
		return new Tournament(identifier, attributes);
	}
	
	/**
	 * Missing optional keys fall back to defaults (short name to name, games to 1, average score
	 * to 150). A missing "rewards" list throws, and loadTournament catches that and skips the
	 * tournament.
	 */
	private Tournament(String id, Dictionary attributes) {
		this.identifier = id;
		this.name = attributes.getString("name");
		this.shortName = attributes.getString("shortName", name);
		this.subtitle = attributes.getString("subtitle");
		this.location = attributes.getString("loc");
		this.venue = attributes.getString("venue", "the_dive");
		this.description = attributes.getString("description");
		Dictionary leaderboardNames = attributes.getDictionary("leaderboard");
		this.leaderboardID = leaderboardNames.getString(LeaderboardsManager.getLeaderboardsType());

		if ("score".equals(attributes.getString("type"))) {
			this.type = Type.SCORE;
		} else {
			this.type = Type.ELIMINATION;
		}
		
		this.opponentIDs = attributes.getList("opponents");
		if (this.opponentIDs != null) {
			this.numberOfOpponents = opponentIDs.size();
		} else {
			this.numberOfOpponents = attributes.getInt("opponentCount");
		}

		if (this.type == Type.SCORE) {
			this.numberOfGames = attributes.getInt("games", 1);
		} else {
			// An elimination bracket of numberOfOpponents + 1 players needs log2 of that many
			// rounds; for example, 15 opponents give 16 players and 4 rounds.
			this.numberOfGames = MathUtilities.log2(this.numberOfOpponents + 1);
		}
		
		this.pba = attributes.getBoolean("pba");
		this.oil = attributes.getString("oil");
		this.baseMeanScore = attributes.getFloat("averageScore",150);
		this.qualifier = attributes.getString("qualifier"); 
		// Self-seeding elimination tournaments are qualifiers of themselves; resolveLinks also
		// flags tournaments that others name as their qualifier.
		if (this.qualifier == null && this.type == Type.ELIMINATION) {
			this.isQualifier = true;
		}
		this.advancedPlayers = attributes.getInt("advance");
		this.trophy = attributes.getString("trophy");
		List<String> trophies = attributes.getList("trophies");
		if (trophies != null) {
			this.trophies = trophies.toArray(new String[trophies.size()]);
		}
		List<String> trophyDescriptions = attributes.getList("trophyDescriptions");
		if (trophyDescriptions != null) {
			this.trophyDescriptions = trophyDescriptions.toArray(new String[trophyDescriptions.size()]);
		}
		this.trophyParticipationAward = attributes.getBoolean("trophyParticipationAward");
		List<Dictionary> prerequisites = attributes.getList("prerequisites");
		if (prerequisites != null) {
			this.prerequisites = new ArrayList<Condition>(prerequisites.size());
			for (Dictionary condition : prerequisites) {
				this.prerequisites.add(makeCondition(condition));
			}
		} else {
			this.prerequisites = Collections.emptyList();
		}
		
		List<Dictionary> rewards = attributes.getList("rewards");
		this.rewards = new ArrayList<Reward>(rewards.size());
		this.rewardConditions = new ArrayList<Condition>(rewards.size());
		this.rewardDescriptions = new ArrayList<RewardDescription>();
		MainApplication application = MainApplication.getMainApplication();
		// Currency is doubled only when an application instance exists and it has neither in-app
		// purchases nor an offer wall, so test tournaments built without one are never doubled.
		boolean doubleCurrency = application != null && !application.hasIAP() && !application.hasOfferWall();

		for (Dictionary rewardDict : rewards) {
			this.rewards.add(new Reward(rewardDict.getDictionary("reward"), doubleCurrency));
			this.rewardConditions.add(makeCondition(rewardDict.getDictionary("condition")));
			// The display entry is optional, unlike the reward and condition, which are added for
			// every entry.
			Dictionary display = rewardDict.getDictionary("display", false);
			if (display != null) {
				this.rewardDescriptions.add(new RewardDescription(display, doubleCurrency));
			}
		}
		
		Dictionary challenge = attributes.getDictionary("challenge", false);
		if (challenge != null) {
			challengeDescription = challenge.getString("description");
			challengeAchievement = challenge.getDictionary("achievement").getString(AchievementManager.getAchievementsType());
			challengeRewardType = RewardType.getReward(challenge.getString("rewardType"));
			int amount = challenge.getInt("rewardAmount");
			// PIN and ticket rewards are doubled when currency is doubled
			boolean isAchievementChallenge = challengeRewardType == RewardType.PINS || challengeRewardType == RewardType.TICKETS;
			if(isAchievementChallenge && doubleCurrency)
				amount = amount * 2;
			// Stored offset from REWARD_OFFSET; see the field comment and
			// getChallengeRewardAmount.
			this.__challengeRewardAmount = REWARD_OFFSET - amount;
			this.challengeCondition = challenge.getDictionary("trigger");
		}
		
		Dictionary fees = attributes.getDictionary("fees");
		this.energyFee = fees.getInt("energy");
		this.bannerImage = attributes.getString("bannerImage");
	}
	
	/**
	 * Store-data overrides change only the leaderboard ID and the challenge achievement ID, each
	 * keeping its current value when the platform-specific key is absent.
	 */
	private void update(Dictionary attributes) {
		Dictionary leaderboards = attributes.getDictionary("leaderboard", false);
		if (leaderboards != null) {
			this.leaderboardID = leaderboards.getString(LeaderboardsManager.getLeaderboardsType(), leaderboardID);
		}
		
		Dictionary challenge = attributes.getDictionary("challenge", false);
		if (challenge != null) {
			Dictionary achievements = challenge.getDictionary("achievement");
			if (achievements != null) {
				this.challengeAchievement = achievements.getString(AchievementManager.getAchievementsType(), challengeAchievement);
			}
		}
	}
	
	private Condition makeCondition(Dictionary condition) {
		// See if it's a start time condition
		if (condition.containsKey("startTime")) {

			StartTimeCondition result = new StartTimeCondition();
			long timestamp = condition.getLong("startTime");
			// The start time is given in seconds and converted to milliseconds.
			timestamp *= 1000;
			
			// Moves the time to the start of its local calendar day (hour, minute and second
			// zeroed; milliseconds kept), then shifts it by the zone's raw UTC offset, which
			// excludes daylight saving.
			Calendar calendar = Calendar.getInstance();
			calendar.setTimeInMillis(timestamp);
			calendar.set(Calendar.HOUR_OF_DAY, 0);
			calendar.set(Calendar.MINUTE, 0);
			calendar.set(Calendar.SECOND, 0);
			calendar.add(Calendar.MILLISECOND, -calendar.getTimeZone().getRawOffset());
			result.timestamp = calendar.getTimeInMillis();
			
			return result;
		}

		// Otherwise, it's a simple place requirement
		SimplePlaceCondition result = new SimplePlaceCondition();
		// A null game ID makes the condition read the place from the params passed at evaluation
		// time instead.
		result.otherGameID = condition.getString("game");
		
		if (condition.containsKey("place>")) {
			result.type = SimplePlaceCondition.Type.GREATER_THAN;
			result.place = condition.getInt("place>");
		} else if (condition.containsKey("place=")) {
			result.type = SimplePlaceCondition.Type.EQUAL_TO;
			result.place = condition.getInt("place=");
		} else if (condition.containsKey("place<")) {
			result.type = SimplePlaceCondition.Type.LESS_THAN;
			result.place = condition.getInt("place<");
		}
		
		return result;
	}
	
	/**
	 * A tournament whose data throws a runtime exception is logged and left out of the registry,
	 * so later lookups of it fail the assertion in getTournament.
	 */
	static void loadTournament(String identifier, Dictionary tournamentData) {
		try {
			Tournament tourney = new Tournament(identifier, tournamentData);
			tournaments.put(identifier, tourney);
		} catch (RuntimeException e) {
			System.err.println("Error loading tournament " + identifier + ": " + e);
			e.printStackTrace();
		}
	}
	
	/**
	 * Must run after all tournaments are loaded, because it looks up each referenced qualifier and
	 * flags it so saveResults keeps its latest result.
	 */
	static void resolveLinks() {
		Set<String> keys = tournaments.keySet();
		for (String tourneyID : keys) {
			Tournament tourney = tournaments.get(tourneyID);
			if (tourney.qualifier != null) {
				Tournament qualifier = getTournament(tourney.qualifier);
				if (qualifier == null) {
					System.err.println("Qualifier (" + tourney.qualifier + ") missing for tournament " + tourney.identifier);
					continue;
				}
				
				qualifier.isQualifier = true;
			}
		}
	}

	static void startWatchingForStoreFileChanges() {
		// The observer is registered by method name, so storeFileReloaded must keep matching this
		// string. The direct call applies the current store data straight away.
		NotificationCenter.getDefaultCenter().addObserver(Tournament.class, "storeFileReloaded", "StoreDataChanged", null);
		storeFileReloaded(null);
	}
	
	/**
	 * Walks the "dataUpdates" / "games" section of the store data and passes each tournament's
	 * dictionary to update; the notification argument is not used.
	 */
	private static void storeFileReloaded(Notification notification) {
		
		Dictionary dataUpdates = StoreData.getStoreData().getDictionary("dataUpdates", false);
		if (dataUpdates != null) {
			Dictionary games = dataUpdates.getDictionary("games", false);
			if (games != null) {
				for (String identifier : games.keySet()) {
					Dictionary update = games.getDictionary(identifier, false);
					if (update != null) {
						Tournament tournament = getTournament(identifier);
						if (tournament != null) {
							tournament.update(update);
						}
					}
				}
			}
		}
	}
	
	/**
	 * Places 1 to 3 map to the medal states; any other best place, including the unplayed sentinel
	 * from getBestPlace, is incomplete when unlocked and locked otherwise.
	 */
	public StarState getStarState(SaveGame save) {
		int place = getBestPlace(save);
		
		switch (place) {
			case 1:
				return StarState.GOLD;
			case 2:
				return StarState.SILVER;
			case 3:
				return StarState.BRONZE;
			// The cheat flag unlocks every tournament regardless of prerequisites.
			default:
				if (checkPrerequisitesSatisified(save) || CheatCodes.noLockedTournaments) {
					return StarState.INCOMPLETE;
				} else {
					return StarState.LOCKED;
				}
		}
	}

	/**
	 * Counts across every circuit, hidden ones included, unlike the per-type overload.
	 */
	public static int getTournamentCompletedCount(SaveGame save, StarState minState) {
		int numCircuits = Circuit.getCircuitCount();
		int tourneyCount = 0;
		for (int circuitIndex = 0; circuitIndex < numCircuits; circuitIndex++) {
			Circuit circuit = Circuit.getCircuit(circuitIndex);
			tourneyCount += circuit.countTournamentsBetterThanOrEqualTo(save, minState);
		}
		
		return tourneyCount;
	}

	public static int getTournamentCount() {
		int tourneyCount = 0;
		int numCircuits = Circuit.getCircuitCount();
		for (int circuitIndex = 0; circuitIndex < numCircuits; circuitIndex++) {
			Circuit circuit = Circuit.getCircuit(circuitIndex);
			tourneyCount += circuit.getTournamentCount();
		}
		
		return tourneyCount;
	}
	
	public static int getTournamentCompletedCount(SaveGame save, StarState minState, CircuitType circuitType) {
		int tourneyCount = 0;
		int numCircuits = Circuit.getCircuitCount(circuitType);
		for (int circuitIndex = 0; circuitIndex < numCircuits; circuitIndex++) {
			Circuit circuit = Circuit.getCircuit(circuitType, circuitIndex);
			// Hidden circuits are excluded from both the completed count and the total, except for
			// the LIMITED type, where every circuit counts.
			if(circuitType == CircuitType.LIMITED || !circuit.isHidden()) {
				tourneyCount += circuit.countTournamentsBetterThanOrEqualTo(save, minState);
			}
		}
		
		return tourneyCount;
	}

	public static int getTournamentCount(CircuitType circuitType) {
		int tourneyCount = 0;
		int numCircuits = Circuit.getCircuitCount(circuitType);
		for (int circuitIndex = 0; circuitIndex < numCircuits; circuitIndex++) {
			Circuit circuit = Circuit.getCircuit(circuitType, circuitIndex);
			if(circuitType == CircuitType.LIMITED || !circuit.isHidden()) {
				tourneyCount += circuit.getTournamentCount();
			}
		}
		
		return tourneyCount;
	}

	public boolean isPBATournament() {
		return pba;
	}

	public String getVenue() {
		return venue;
	}
	
	public float getAverageScore() {
		return baseMeanScore;
	}

	/**
	 * For elimination, an unfinished result counts as doing well (the human is still in), and a
	 * finished one only if they won.
	 */
	public boolean didHumanPlayerDoWellInLastGame(TournamentResult result) {
		if(type == Type.ELIMINATION) {
			if(!result.finished())
				return true;
			int humanPlace = result.getPlaceForPlayer(result.getPlayerIndex("human"));
			return humanPlace == 1;
		} else {
			// Score mode compares the human's last game against the per-game average of the player
			// at the advancement cutoff, which defaults to place 3. For example, a cutoff total of
			// 600 over 3 rounds gives 200, so a last game of 210 counts as doing well.
			int advancedPlace = advancedPlayers < 1 ? 3 : advancedPlayers;
			int advancedScore = result.getScoreForPlayer(result.getPlayerForPlace(advancedPlace));
			float bestRegularAverage = (float) advancedScore / result.getRoundsPlayed();
			int humanScore = result.getScoreForPlayer(result.getPlayerIndex("human"), result.getRoundsPlayed() - 1); // last game ... 1 less than total rounds played, as 0-based index
			return humanScore >= bestRegularAverage;
		}
	}
	
	public String getLeaderboardID() {
		return leaderboardID;
	}
	
	public String getChallengeAchievement() {
		return challengeAchievement;
	}

	public Dictionary getChallengeCondition() {
		return challengeCondition;
	}
	
	/**
	 * Only career circuits count. A tournament counts toward the total when it offers a trophy for
	 * first place; it adds to the trophy count when the saved best place earns a trophy, and to
	 * the gold count when that place is 1.
	 */
	public static void checkTrophyAchievementProgress(SaveGame gameData) {
		int numCircuits = Circuit.getCircuitCount(CircuitType.CAREER);
		int numTrophiesRemaining = 0;
		int numGoldTrophies = 0;
		int numTournamentsPossible = 0;
		for (int circuitIndex = 0; circuitIndex < numCircuits; circuitIndex++) {
			Circuit circuit = Circuit.getCircuit(CircuitType.CAREER, circuitIndex);
			int tournamentCount = circuit.getTournamentCount();
			for (int tournamentIndex = 0; tournamentIndex < tournamentCount; tournamentIndex++) {
				Tournament tournament = circuit.getTournament(tournamentIndex);
				
				int place = gameData.tournamentResults.getBestPlace(tournament.getIdentifier());
				if(!tournament.hasTrophyForPlace(place)) {
					if(tournament.hasTrophyForPlace(1)) {
						numTournamentsPossible++;
					}
					continue;
				}
				
				if(place == 1)
					numGoldTrophies++;
				numTrophiesRemaining++;
				numTournamentsPossible++;
			}
		}
		AchievementManager.setProgress(AchievementManager.StandardAchievement.ALL_TROPHIES, numTrophiesRemaining, numTournamentsPossible);
		AchievementManager.setProgress(AchievementManager.StandardAchievement.ALL_GOLD_TROPHIES, numGoldTrophies, numTournamentsPossible);
	}

	/**
	 * Triggers circuit loading when the registry is empty, then returns the registry's own key set
	 * rather than a copy.
	 */
	public static Set<String> getTournamentIdentifiers() {
		if(tournaments.size() == 0)
			Circuit.getCircuitCount();
		return tournaments.keySet();
	}
	

}
