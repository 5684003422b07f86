// Stand-in for Google Play Games services' Achievement.
package com.google.android.gms.games.achievement;

public interface Achievement {
	int STATE_UNLOCKED = 0;
	int TYPE_INCREMENTAL = 1;

	String getAchievementId();

	int getCurrentSteps();

	int getState();

	int getType();
}
