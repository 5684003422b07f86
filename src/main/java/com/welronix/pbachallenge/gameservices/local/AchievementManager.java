/*
 * Achievement manager with nothing behind it: achievements are reported as unavailable, type and
 * standard IDs are null, and every unlock, progress and display request returns without doing
 * anything or invoking a callback.
 */
package com.welronix.pbachallenge.gameservices.local;

import java.util.Collection;

public class AchievementManager extends com.welronix.pbachallenge.gameservices.AchievementManager {

	@Override
	protected boolean getAchievementsAvailableI() {
		return false;
	}

	@Override
	protected String getAchievementsTypeI() {
		return null;
	}

	@Override
	protected void setProgressI(String achievement, int currentSteps, int totalSteps) {
	}

	@Override
	protected void ensureAchievementsUnlockedI(Collection<String> achievements, final AchievementCallback callback) {
	}

	@Override
	protected void unlockI(String achievement, AchievementCallback callback) {
	}

	@Override
	protected String getStandardAchievementIDI(StandardAchievement standardAchievement) {
		return null;
	}

	@Override
	protected void showAchievementsI() {
	}

}
