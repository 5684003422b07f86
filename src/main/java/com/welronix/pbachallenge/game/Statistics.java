/*
 * Keeps lifetime play statistics as public static counters backed by a cloud-synced
 * CloudSaveHelper store. The static initializer calls loadStats, which creates the store and
 * observes its save and load notifications. It also migrates old-format data and starts a cloud
 * fetch. Callers change the counters and call markDirty. writeToDictionary copies the values into
 * the store only while dirty, and saveNow or createErrorReportData flush it. Before cloud data
 * loads, pending field changes are written. After it loads, every field is reread and
 * STATISTICS_RELOADED_NOTIFICATION is posted.
 */
package com.welronix.pbachallenge.game;

import com.welronix.pbachallenge.gameservices.ChangeTracker;
import com.welronix.pbachallenge.gameservices.CloudSave;
import com.welronix.pbachallenge.gameservices.CloudSaveHelper;
import com.welronix.system.ConcreteApplication;
import com.welronix.util.Dictionary;
import com.welronix.util.Log;
import com.welronix.util.Notification;
import com.welronix.util.NotificationCenter;

/**
 * Class that holds statistics about the game. They are stored in a cloud-synced dictionary that is loaded and
 * saved when needed.
 */
@Deprecated
public class Statistics {
	public static final String STATISTICS_RELOADED_NOTIFICATION = "PBAStatisticsReloaded";
	public static final String CLOUD_SAVE_SUCCEEDED_NOTIFICATION = "PBAStatisticsCloudSaveSucceeded";
	public static final String CLOUD_SAVE_FAILED_NOTIFICATION = "PBAStatisticsCloudSaveFailed";

	/**
	 * Local store name given to the CloudSaveHelper.
	 */
	private static final String STORE_NAME = "stats";
	public static CloudSaveHelper dictionary;
	/**
	 * Set by markDirty or by migration and cleared after each write or reload; while false,
	 * writeToDictionary does nothing.
	 */
	private static boolean dirty;

	public static int gamesNoOpponent;
	public static int gamesWon;
	public static int gamesLost;
	public static int gamesForfeit;

	public static int quickplayGames;
	public static int quickplayGamesWon;
	public static int quickplayGamesLost;

	public static int multiplayerGamesLost;
	public static int multiplayerGamesForfeit;
	public static int multiplayerGamesWonDueToForfeit;
	public static int completedMultiplayerGamesWonDueToForfeit;
	public static int multiplayerGamesStarted;
	public static int multiplayerGamesTied;
	public static int multiplayerGamesWon;
	public static int totalMultiplayerScore;
	public static int totalMultiplayerForfeitScore;
	public static int totalMultiplayerOpponentForfeitScore;

	public static int totalNoOpponentScore;
	public static int totalWinningScore;
	public static int totalLosingScore;
	public static int totalForfeitScore;
	public static int totalQuickplayScore;

	public static int pba300Games;
	public static int bestGameScore;

	public static int strikesRolled;
	public static int strikesAttempted;
	public static int sparesRolled;
	public static int sparesAttempted;
	public static int splitsConverted;
	public static int splitsAttempted;

	public static int gutterBalls;
	public static int totalRolls;
	
	public static int multiplayerChallengesCompleted;
	public static int multiplayerMaxConsecutiveChallengesCompleted;

	public static int supportLeaderboardScoreOffset;
	
	/**
	 * Constant exposed for callers; nothing in this class reads it.
	 */
	public static final int MULTIPLAYER_SCORE_WIN_BONUS = 30;

	public static boolean hasMadeInAppPurchase;
	public static ChangeTracker bowlingBallUseCounts;
	public static ChangeTracker bowlingBallsUsedInPinfallGames;
	public static ChangeTracker bowlingBallsUsedInEliminationGames;
	public static ChangeTracker bowlingBallsUsedInQuickplayGames;
	public static ChangeTracker bowlingBallsUsedInMultiplayerGames;

	/**
	 * Starts at Integer.MAX_VALUE so that a missing cloud value always loses to the local first
	 * build number.
	 */
	private static int cloudFirstBuildNumber = Integer.MAX_VALUE;

	/**
	 * Receipts returned for the block-based observers; nothing in this class reads them back.
	 */
	private static Object dataWillLoadObservationReceipt;
	private static Object dataDidLoadObservationReceipt;
	/**
	 * Callers must call this after changing any counter, or the change is never written to the
	 * store.
	 */
	static void markDirty() {
		dirty = true;
	}

	static {
		loadStats();
	}

	/**
	 * Runs once from the static initializer; if the store already exists, it only refetches cloud
	 * data.
	 */
	private static void loadStats() {
		// just to make sure...
		if (dictionary == null) {
			dictionary = new CloudSaveHelper(STORE_NAME, CloudSave.STATISTICS_KEY, 0);

			// These two observers are registered by method name, which is how the private methods
			// cloudSaveSuccess and cloudSaveFailure get called.
			NotificationCenter.getDefaultCenter().addObserver(Statistics.class, "cloudSaveSuccess",
					"PBACloudSaveHelperSuccess", dictionary);
			NotificationCenter.getDefaultCenter().addObserver(Statistics.class, "cloudSaveFailure",
					"PBACloudSaveHelperFail", dictionary);
			// Writes pending field changes into the store before cloud data arrives; reloading
			// clears dirty and would otherwise drop them.
			dataWillLoadObservationReceipt = NotificationCenter.getDefaultCenter().addObserver(
					"PBACloudSaveHelperDataWillLoad", dictionary, new NotificationCenter.NotificationRunnable() {
						@Override
						public void run(Notification notification) {
							saveStats(false);
						}
					});
			dataDidLoadObservationReceipt = NotificationCenter.getDefaultCenter().addObserver(
					"PBACloudSaveHelperDataDidLoad", dictionary, new NotificationCenter.NotificationRunnable() {
						@Override
						public void run(Notification notification) {
							loadStatsFromDictionary();
							NotificationCenter.getDefaultCenter().postNotification(STATISTICS_RELOADED_NOTIFICATION, null);
						}
					});
			// When old data was loaded, the fields are read first and dirty is set. The ball use
			// counts are copied out, the store is cleared and the tracker is refilled. The fields
			// are then written back and saved at once, so the loaded values survive the clear.
			boolean loaded = dictionary.load(null, false, false).loadedOldData();

			loadStatsFromDictionary();

			if (loaded) {
				dirty = true;
				Dictionary tempDictionary = bowlingBallUseCounts.toDictionary();

				dictionary.removeAllValues();
				bowlingBallUseCounts = dictionary.getChangeTracker("bowlingBallUseCounts");
				for (String key : tempDictionary.keySet()) {
					bowlingBallUseCounts.incrementIntValue(key, tempDictionary.getInt(key));
				}
				Log.tagD("!SVDB", "Saving stats because of upgrade");
				saveStats(true);
			}
			dictionary.loadCloudData();
		} else
			dictionary.loadCloudData();

	}
	
	/**
	 * Forwards the helper's success notification under this class's own name, so observers need
	 * not know the helper.
	 */
	private static void cloudSaveSuccess(Notification notification) {
		NotificationCenter.getDefaultCenter().postNotification(CLOUD_SAVE_SUCCEEDED_NOTIFICATION, null);
	}
	
	private static void cloudSaveFailure(Notification notification) {
		NotificationCenter.getDefaultCenter().postNotification(CLOUD_SAVE_FAILED_NOTIFICATION, null);
	}

	/**
	 * Replaces every field with the store's current values and clears dirty, discarding any change
	 * not yet written.
	 */
	private static void loadStatsFromDictionary() {
		gamesNoOpponent = dictionary.getInt("gamesNoOpponent");
		gamesWon = dictionary.getInt("gamesWon");
		gamesLost = dictionary.getInt("gamesLost");
		gamesForfeit = dictionary.getInt("gamesForfeit");

		quickplayGames = dictionary.getInt("quickplayGames");
		quickplayGamesWon = dictionary.getInt("quickplayGamesWon");
		quickplayGamesLost = dictionary.getInt("quickplayGamesLost");

		multiplayerGamesLost = dictionary.getInt("multiplayerGamesLost");
		multiplayerGamesForfeit = dictionary.getInt("multiplayerGamesForfeit");
		multiplayerGamesWonDueToForfeit = dictionary.getInt("multiplayerGamesWonDueToForfeit");
		completedMultiplayerGamesWonDueToForfeit = dictionary.getInt("completedMultiplayerGamesWonDueToForfeit");
		multiplayerGamesStarted = dictionary.getInt("multiplayerGamesStarted");
		multiplayerGamesTied = dictionary.getInt("multiplayerGamesTied");
		multiplayerGamesWon = dictionary.getInt("multiplayerGamesWon");
		totalMultiplayerScore = dictionary.getInt("totalMultiplayerScore");
		totalMultiplayerForfeitScore = dictionary.getInt("totalMultiplayerForfeitScore");
		totalMultiplayerOpponentForfeitScore = dictionary.getInt("totalMultiplayerOpponentForfeitScore");

		totalNoOpponentScore = dictionary.getInt("totalNoOpponentScore");
		totalWinningScore = dictionary.getInt("totalWinningScore");
		totalLosingScore = dictionary.getInt("totalLosingScore");
		totalForfeitScore = dictionary.getInt("totalForfeitScore");
		totalQuickplayScore = dictionary.getInt("totalQuickplayScore");

		pba300Games = dictionary.getInt("pba300Games");
		bestGameScore = dictionary.getInt("bestGameScore");

		strikesRolled = dictionary.getInt("strikesRolled");
		strikesAttempted = dictionary.getInt("strikesAttempted");
		sparesRolled = dictionary.getInt("sparesRolled");
		sparesAttempted = dictionary.getInt("sparesAttempted");
		splitsConverted = dictionary.getInt("splitsConverted");
		splitsAttempted = dictionary.getInt("splitsAttempted");

		gutterBalls = dictionary.getInt("gutterBalls");
		totalRolls = dictionary.getInt("totalRolls");

		multiplayerChallengesCompleted = dictionary.getInt("multiplayerChallengesCompleted");
		
		// The field and its key differ in name; the key must stay unchanged so that stored values
		// still match.
		multiplayerMaxConsecutiveChallengesCompleted = dictionary.getInt("multiplayerMaxChallengesCompleted");

		supportLeaderboardScoreOffset = dictionary.getInt("supportLeaderboardScoreOffset");
		
		hasMadeInAppPurchase = dictionary.getBoolean("hasMadeInAppPurchase");
		bowlingBallUseCounts = dictionary.getChangeTracker("bowlingBallUseCounts");

		ChangeTracker gameCounts = dictionary.getChangeTracker("gameCounts");
		bowlingBallsUsedInPinfallGames = gameCounts.getChangeTracker("pinfall");
		bowlingBallsUsedInEliminationGames = gameCounts.getChangeTracker("elimination");
		bowlingBallsUsedInQuickplayGames = gameCounts.getChangeTracker("quickplay");
		bowlingBallsUsedInMultiplayerGames = gameCounts.getChangeTracker("multiplayer");

		CloudPreferences.initialize(dictionary.getChangeTracker("cloudPreferences"));
		
		// With no cloud value the default MAX_VALUE is kept; for example, against a local first
		// build of 120 it is lowered to 120 and written back.
		cloudFirstBuildNumber = dictionary.getInt("firstBuild", cloudFirstBuildNumber);
		int savedFirstBuild = ConcreteApplication.getConcreteApplication().getFirstBuildNumber();
		if (cloudFirstBuildNumber > savedFirstBuild) {
			cloudFirstBuildNumber = savedFirstBuild;
			dictionary.setIntValueToAtMost("firstBuild", savedFirstBuild);
		}

		dirty = false;
	}

	/**
	 * With saveNow false the values only go into the store, which is what the pre-load observer
	 * relies on.
	 */
	private static void saveStats(boolean saveNow) {
		writeToDictionary();

		if (saveNow) {
			dictionary.save();
		}
	}

	private static void writeToDictionary() {
		if (dirty) {
			dictionary.putIntAsIncrement("gamesNoOpponent", gamesNoOpponent);
			dictionary.putIntAsIncrement("gamesWon", gamesWon);
			dictionary.putIntAsIncrement("gamesLost", gamesLost);
			dictionary.putIntAsIncrement("gamesForfeit", gamesForfeit);

			dictionary.putIntAsIncrement("quickplayGames", quickplayGames);
			dictionary.putIntAsIncrement("quickplayGamesWon", quickplayGamesWon);
			dictionary.putIntAsIncrement("quickplayGamesLost", quickplayGamesLost);

			dictionary.putIntAsIncrement("multiplayerGamesLost", multiplayerGamesLost);
			dictionary.putIntAsIncrement("multiplayerGamesForfeit", multiplayerGamesForfeit);
			dictionary.putIntAsIncrement("multiplayerGamesWonDueToForfeit", multiplayerGamesWonDueToForfeit);
			dictionary.putIntAsIncrement("completedMultiplayerGamesWonDueToForfeit", completedMultiplayerGamesWonDueToForfeit);
			dictionary.putIntAsIncrement("multiplayerGamesStarted", multiplayerGamesStarted);
			dictionary.putIntAsIncrement("multiplayerGamesTied", multiplayerGamesTied);
			dictionary.putIntAsIncrement("multiplayerGamesWon", multiplayerGamesWon);
			dictionary.putIntAsIncrement("totalMultiplayerScore", totalMultiplayerScore);
			dictionary.putIntAsIncrement("totalMultiplayerForfeitScore", totalMultiplayerForfeitScore);
			dictionary.putIntAsIncrement("totalMultiplayerOpponentForfeitScore", totalMultiplayerOpponentForfeitScore);

			dictionary.putIntAsIncrement("totalNoOpponentScore", totalNoOpponentScore);
			dictionary.putIntAsIncrement("totalWinningScore", totalWinningScore);
			dictionary.putIntAsIncrement("totalLosingScore", totalLosingScore);
			dictionary.putIntAsIncrement("totalForfeitScore", totalForfeitScore);
			dictionary.putIntAsIncrement("totalQuickplayScore", totalQuickplayScore);

			dictionary.putIntAsIncrement("pba300Games", pba300Games);
			dictionary.putIntAsIncrement("bestGameScore", bestGameScore);

			dictionary.putIntAsIncrement("strikesRolled", strikesRolled);
			dictionary.putIntAsIncrement("strikesAttempted", strikesAttempted);
			dictionary.putIntAsIncrement("sparesRolled", sparesRolled);
			dictionary.putIntAsIncrement("sparesAttempted", sparesAttempted);
			dictionary.putIntAsIncrement("splitsConverted", splitsConverted);
			dictionary.putIntAsIncrement("splitsAttempted", splitsAttempted);

			dictionary.putIntAsIncrement("gutterBalls", gutterBalls);
			dictionary.putIntAsIncrement("totalRolls", totalRolls);
			
			dictionary.putIntAsIncrement("multiplayerChallengesCompleted", multiplayerChallengesCompleted);
			dictionary.putIntAsIncrement("multiplayerMaxChallengesCompleted", multiplayerMaxConsecutiveChallengesCompleted);

			dictionary.putIntAsIncrement("supportLeaderboardScoreOffset", supportLeaderboardScoreOffset);

			// Only a true value is ever written, so this path cannot clear a recorded purchase.
			if (hasMadeInAppPurchase)
				dictionary.setTrue("hasMadeInAppPurchase");

			// Only ever lowers the stored first build number.
			dictionary.setIntValueToAtMost("firstBuild", cloudFirstBuildNumber);

			dirty = false;
		}

	}

	/**
	 * Clears the store, resets every field from the now empty store and tells observers to reread.
	 */
	@Deprecated
	public static void reset() {
		dictionary.removeAllValues();
		loadStatsFromDictionary();

		NotificationCenter.getDefaultCenter().postNotification(STATISTICS_RELOADED_NOTIFICATION, null);
	}

	/**
	 * Takes the smaller of the cloud and local first build numbers.
	 */
	@Deprecated
	public static int getFirstBuildNumber() {
		return Math.min(cloudFirstBuildNumber, ConcreteApplication.getConcreteApplication().getFirstBuildNumber());
	}

	@Deprecated
	public static boolean saveNow() {
		if (!isAllDataSavedToCloud()) {
			saveStats(true);
			return true;
		}
		return false;
	}

	@Deprecated
	public static boolean isAllDataSavedToCloud() {
		return !dirty && dictionary.isAllDataSavedToCloud();
	}

	@Deprecated
	public static void createErrorReportData(StringBuilder errorData) {
		if (dirty) {
			writeToDictionary();
			dictionary.save();
		}

		dictionary.createErrorReport(errorData);
	}

	/**
	 * Starts a cloud fetch; the did-load observer then reloads the fields when data arrives.
	 */
	public static void reloadCloudData() {
		dictionary.loadCloudData();
	}

}
