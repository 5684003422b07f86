/*
 * Services manager for play without an online backend. initialize() installs local implementations
 * of the achievement, leaderboard and local-player singletons plus this manager. The user is never
 * signed in, sign-in and connection-lock calls do nothing, and promptSignIn runs its completion at
 * once, so callers continue as if the prompt had closed.
 */
package com.welronix.pbachallenge.gameservices.local;

import com.welronix.pbachallenge.gameservices.ServicesManager;

public class LocalServicesManager extends ServicesManager {
	
	public static void initialize() {
		AchievementManager.setAchievementManager(new AchievementManager());
		LeaderboardsManager.setLeaderboardsManager(new LeaderboardsManager());
		LocalPlayerInfo.setLocalPlayerInfo(new LocalPlayerInfo());
		ServicesManager.setInstance(new LocalServicesManager());
	}

	@Override
	public boolean getSignedIn() {
		return false;
	}

	@Override
	public boolean getSigningIn() {
		return false;
	}

	@Override
	public boolean getSignsInAutomatically() {
		return false;
	}

	@Override
	public void signIn() {
	}

	@Override
	public void signOut() {
	}

	@Override
	public void promptSignIn(Runnable completionAction) {
		completionAction.run();
	}

	@Override
	public void unlockConnection(Object toUnlock) {
		
	}

	@Override
	public void lockConnection(Object toLock) {
		
	}

	@Override
	public boolean isSigningUserBackIn() {
		return false;
	}

	@Override
	public void uiAvailable() {
	}

}
