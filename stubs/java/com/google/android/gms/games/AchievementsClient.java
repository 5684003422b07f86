// Stand-in for Google Play Games services' AchievementsClient. Signed out: every call fails.
package com.google.android.gms.games;

import android.content.Intent;

import com.google.android.gms.games.achievement.AchievementBuffer;
import com.google.android.gms.tasks.Task;

public class AchievementsClient {
	AchievementsClient() {
	}

	public Task<Intent> getAchievementsIntent() {
		return Games.signedOut();
	}

	public Task<Boolean> incrementImmediate(String id, int numSteps) {
		return Games.signedOut();
	}

	public Task<AnnotatedData<AchievementBuffer>> load(boolean forceReload) {
		return Games.signedOut();
	}

	/** Fire and forget; with no signed-in player nothing is unlocked. */
	public void unlock(String id) {
	}

	public Task<Void> unlockImmediate(String id) {
		return Games.signedOut();
	}
}
