// Stand-in for Google Play Games services' LeaderboardScoreBuffer: loaded scores.
package com.google.android.gms.games.leaderboard;

public abstract class LeaderboardScoreBuffer implements Iterable<LeaderboardScore> {
	public abstract void release();
}
