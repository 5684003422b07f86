// Stand-in for Google Play Games services' Games entry point (play-services-games v2 clients).
// No player is ever signed in here, so every client call fails with SIGN_IN_REQUIRED.
package com.google.android.gms.games;

import android.content.Context;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public final class Games {
	private Games() {
	}

	public static AchievementsClient getAchievementsClient(Context context, GoogleSignInAccount account) {
		return new AchievementsClient();
	}

	public static LeaderboardsClient getLeaderboardsClient(Context context, GoogleSignInAccount account) {
		return new LeaderboardsClient();
	}

	public static PlayersClient getPlayersClient(Context context, GoogleSignInAccount account) {
		return new PlayersClient();
	}

	public static SnapshotsClient getSnapshotsClient(Context context, GoogleSignInAccount account) {
		return new SnapshotsClient();
	}

	/** The answer of every client call: the task fails because no player is signed in. */
	static <T> Task<T> signedOut() {
		return Tasks.forException(new ApiException(new Status(CommonStatusCodes.SIGN_IN_REQUIRED)));
	}
}
