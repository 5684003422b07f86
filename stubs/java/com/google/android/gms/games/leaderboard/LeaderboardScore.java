// Stand-in for Google Play Games services' LeaderboardScore.
package com.google.android.gms.games.leaderboard;

import android.net.Uri;

import com.google.android.gms.games.Player;

public interface LeaderboardScore {
	LeaderboardScore freeze();

	String getDisplayScore();

	long getRank();

	long getRawScore();

	Player getScoreHolder();

	String getScoreHolderDisplayName();

	Uri getScoreHolderIconImageUri();
}
