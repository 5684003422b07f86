package com.welronix.pbachallenge.gameservices;

import com.welronix.pbachallenge.game.data.Circuit;
import com.welronix.pbachallenge.game.data.Tournament;
import com.welronix.pbachallenge.userdata.SaveGame;

import java.util.Collection;

public abstract class AchievementManager{
	public static enum StandardAchievement {
		EARN_RING, FILL_RING, QUICKPLAY_5, MULTIPLAYER_5, DAILY_CHALLENGE_5, DAILY_CHALLENGE_10, DAILY_CHALLENGE_15, DAILY_CHALLENGE_30, FACEBOOK, TWITTER, INBOX, INVITE_5, ALL_TROPHIES, ALL_GOLD_TROPHIES
	}

	/**
	 * Shared by all static methods; stays null until setAchievementManager runs, and a later call
	 * replaces it.
	 */
	private static AchievementManager instance;
	
	public static void setAchievementManager( AchievementManager _instance ) {
		instance = _instance;
	}
	
	public static void setProgress( StandardAchievement achievement, int progress, int progressMax ) {
		// The enum is mapped to an ID by the installed instance before the string overload clamps
		// and forwards it.
		setProgress( getStandardAchievementID( achievement ), progress, progressMax );
	}

	public static void setProgress( String achievementID, int progress, int progressMax ) {
		// Caps progress at the maximum, so 7 of 5 is sent as 5 of 5; values below zero pass
		// through unchanged.
		progress = Math.min( progress, progressMax );
		instance.setProgressI( achievementID, progress, progressMax );
	}
	
	/**
	 * Checks each circuit by index from 0 up to getCircuitCount()-1, then trophy progress, then
	 * the save game's stats.
	 */
	public static void checkAchievementProgress( SaveGame savegame ) {
		final int numCircuits = Circuit.getCircuitCount();
		for (int i=0; i<numCircuits; i++){
			final Circuit curCircuit = Circuit.getCircuit(i);
			curCircuit.checkAchievements(savegame);
		}
		Tournament.checkTrophyAchievementProgress(savegame);
		savegame.gameData.stats.checkAchievementProgress();
	}

	public static void unlock( StandardAchievement achievement ) {
		unlock( achievement, null );
	}

	public static void unlock( String achievementID ) {
		unlock( achievementID, null );
	}

	public static void showAchievements() {
		instance.showAchievementsI();
	}


	public static interface AchievementCallback{
		/**
		 * Called when the unlock attempt for an achievement has finished.
		 * @param unlockedAchievementKey - the key for the achievement.
		 * @param unlockedSuccessfully - whether the achievement was unlocked
		 */
		public void onComplete(String unlockedAchievementKey, boolean unlockedSuccessfully);
	}
	
	public static void unlock( StandardAchievement achievement, AchievementCallback callback ) {
		// The ID comes from the installed subclass, so the same enum can map to different keys on
		// each platform.
		String achievementID = getStandardAchievementID( achievement );
		unlock( achievementID, callback );
	}

	public static void unlock( String achievementID, AchievementCallback callback ) {
		instance.unlockI( achievementID, callback );
	}

	public static void ensureAchievementsUnlocked( Collection<String> requiredAchievementKeys, AchievementCallback callback){
		instance.ensureAchievementsUnlockedI(requiredAchievementKeys, callback);
	}
	public static String getAchievementsType() {
		return instance.getAchievementsTypeI();
	}

	public static boolean getAchievementsAvailable() {
		return instance.getAchievementsAvailableI();
	}

	public static String getStandardAchievementID( StandardAchievement achievement ) {
		return instance.getStandardAchievementIDI( achievement );
	}
	
	/**
	 * Subclass hooks called by the static forwarders above; the progress hook receives progress
	 * already clamped to progressMax.
	 */
	protected abstract void setProgressI( String achievementID, int progress, int progressMax );
	protected abstract void unlockI( String achievementID, AchievementCallback callback );
	protected abstract void ensureAchievementsUnlockedI(Collection<String> requiredAchievementKey, AchievementCallback collectionCallback);
	protected abstract String getAchievementsTypeI();
	protected abstract boolean getAchievementsAvailableI();
	protected abstract void showAchievementsI();
	protected abstract String getStandardAchievementIDI( StandardAchievement achievement );
}
