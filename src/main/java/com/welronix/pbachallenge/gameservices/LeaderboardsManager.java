package com.welronix.pbachallenge.gameservices;

import com.welronix.pbachallenge.gameservices.multiplayer.RemoteParticipant;

import java.util.List;

public abstract class LeaderboardsManager {

	private static LeaderboardsManager instance;

	public static void setLeaderboardsManager(LeaderboardsManager instance) {
		LeaderboardsManager.instance = instance;
	}

	public interface LeaderboardsCallback {
		public void onComplete(boolean success);
	}

	public static void showLeaderboards() {
		// Passes null as the leaderboard name; showLeaderboardI decides what a null name shows.
		showLeaderboard(null);
	}

	public static void showLeaderboard(String leaderboard) {
		instance.showLeaderboardI(leaderboard);
	}

	public static void submitScore(String leaderboard, long score) {
		// Submits with a null callback, so the implementation has no completion to report to.
		submitScore(leaderboard, score, null);
	}

	public static void submitScore(String leaderboard, long score,
			LeaderboardsCallback callback) {
		instance.submitScoreI(leaderboard, score, callback);
	}

	public static boolean getLeaderboardsAvailable() {
		return instance.getLeaderboardsAvailableI();
	}

	public static String getMultiplayerLeaderboardID() {
		return instance.getMultiplayerLeaderboardIDI();
	}

	public static String getPerfectGamesLeaderboardID() {
		return instance.getPerfectGamesLeaderboardIDI();
	}

	public static String getLeaderboardsType() {
		return instance.getLeaderboardsTypeI();
	}

	public static boolean getFixedPointScoresSupported() {
		return instance.getFixedPointScoresSupportedI();
	}

	public static void loadLeaderboardScoresForMultiplayerResults(
			int numScores, ScoreLoadListener listener) {
		// numScores and listener are handed to the implementation unchanged; the caller hears back
		// only through the listener methods that the implementation invokes.
		instance.loadLeaderboardScoresForMultiplayerResultsI(numScores,
				listener);
	}

	protected abstract void showLeaderboardI(String leaderboard);

	protected abstract void submitScoreI(String leaderboard, long score,
			LeaderboardsCallback callback);

	protected abstract boolean getLeaderboardsAvailableI();

	protected abstract String getMultiplayerLeaderboardIDI();

	protected abstract String getPerfectGamesLeaderboardIDI();

	protected abstract String getLeaderboardsTypeI();

	protected abstract boolean getFixedPointScoresSupportedI();

	protected abstract void loadLeaderboardScoresForMultiplayerResultsI(
			int numScores, ScoreLoadListener listener);

	/**
	 * Represents a single score on a particular leaderboard. Each implementation is platform specific.
	 */
	public interface Score {

		public String getScoreHolderPlayerID();

		public RemoteParticipant getScoreHolder();

		public long getRank();

		public long getRawScore();

		public String getDisplayScore();

		public boolean isLocalPlayerScore();

	}

	/**
	 * Callback pair for loadLeaderboardScoresForMultiplayerResults: one method receives the loaded
	 * list and the other reports failure.
	 */
	public interface ScoreLoadListener {
		public void scoresLoaded(List<Score> scoreList);

		public void scoresFailedToLoad();
	}
}
