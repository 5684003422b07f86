// Stand-in for Google Play Games services' PlayersClient. Signed out: every call fails.
package com.google.android.gms.games;

import android.content.Intent;

import com.google.android.gms.tasks.Task;

public class PlayersClient {
	PlayersClient() {
	}

	public Task<Player> getCurrentPlayer() {
		return Games.signedOut();
	}

	public Task<AnnotatedData<Player>> loadPlayer(String playerId) {
		return Games.signedOut();
	}

	public Task<Intent> getPlayerSearchIntent() {
		return Games.signedOut();
	}
}
