/*
 * Leaderboard manager with nothing behind it: leaderboards are unavailable, IDs and type are null,
 * and fixed-point scores are unsupported. Submitting or showing does nothing, while loading scores
 * reports failure at once, so score listeners still get an answer.
 */
package com.welronix.pbachallenge.gameservices.local;

public class LeaderboardsManager extends com.welronix.pbachallenge.gameservices.LeaderboardsManager {

	@Override
	protected void submitScoreI(String leaderboard, long score, LeaderboardsCallback callback) {
		
	}

	@Override
	protected boolean getLeaderboardsAvailableI() {
		return false;
	}

	@Override
	protected String getMultiplayerLeaderboardIDI() {
		return null;
	}

	@Override
	protected String getPerfectGamesLeaderboardIDI() {
		return null;
	}

	@Override
	protected String getLeaderboardsTypeI() {
		return null;
	}

	@Override
	protected void showLeaderboardI(String lbID) {
		
	}

	@Override
	protected void loadLeaderboardScoresForMultiplayerResultsI(int maxResults, ScoreLoadListener scoreLoadListener) {
		scoreLoadListener.scoresFailedToLoad();
	}

	@Override
	protected boolean getFixedPointScoresSupportedI() {
		return false;
	}

}
