// Stand-in for Google Play Games services' LeaderboardsClient. Signed out: every call fails.
package com.google.android.gms.games;

import android.content.Intent;

import com.google.android.gms.games.leaderboard.LeaderboardScoreBuffer;
import com.google.android.gms.games.leaderboard.ScoreSubmissionData;
import com.google.android.gms.tasks.Task;

public class LeaderboardsClient {
	LeaderboardsClient() {
	}

	public Task<Intent> getAllLeaderboardsIntent() {
		return Games.signedOut();
	}

	public Task<Intent> getLeaderboardIntent(String leaderboardId) {
		return Games.signedOut();
	}

	/** Fire and forget; with no signed-in player no score is sent. */
	public void submitScore(String leaderboardId, long score) {
	}

	public Task<ScoreSubmissionData> submitScoreImmediate(String leaderboardId, long score) {
		return Games.signedOut();
	}

	public Task<AnnotatedData<LeaderboardScores>> loadPlayerCenteredScores(String leaderboardId, int span, int leaderboardCollection, int maxResults) {
		return Games.signedOut();
	}

	/** A page of scores of one leaderboard. */
	public abstract static class LeaderboardScores {
		public abstract LeaderboardScoreBuffer getScores();
	}
}
