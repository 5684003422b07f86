/*
 * Implements the base achievement manager's I-suffixed hooks with the Google Play Games
 * achievements client. Callers pass absolute progress, which is turned into increments against
 * step counts loaded once from Play Games. Updates that arrive before that load, while signed out,
 * or while the same ID already has a request in flight are queued and replayed by
 * runPendingCommands. The shared maps and flags are guarded by the class lock. The client is built
 * lazily from the signed-in account and dropped when a sign-out notification arrives. Unlocks that
 * succeed are remembered for the session so they are not sent again.
 */
package com.welronix.pbachallenge.gameservices.google;

import android.content.ActivityNotFoundException;
import android.content.Intent;

import com.welronix.pbachallenge.ui.dialogs.AnimationDialog;
import com.welronix.system.ConcreteApplication;
import com.welronix.system.analytics.Analytics;
import com.welronix.ui.Director;
import com.welronix.util.Dictionary;
import com.welronix.util.Log;
import com.welronix.util.Notification;
import com.welronix.util.NotificationCenter;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.games.AchievementsClient;
import com.google.android.gms.games.AnnotatedData;
import com.google.android.gms.games.Games;
import com.google.android.gms.games.achievement.Achievement;
import com.google.android.gms.games.achievement.AchievementBuffer;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;

public class AchievementManager extends com.welronix.pbachallenge.gameservices.AchievementManager {
	/**
	 * Set only after a successful load and never cleared in this class, so a sign-out does not
	 * force a reload.
	 */
	private boolean achievementsLoaded;
	private boolean achievementsLoading;
	
	/**
	 * Last known step count per incremental achievement; it changes only after a successful load
	 * or increment.
	 */
	private HashMap<String, Integer> currentProgress = new HashMap<String, Integer>();
	/**
	 * IDs with an increment in flight; at most one request per ID runs at a time.
	 */
	private HashSet<String> pendingItems = new HashSet<>();
	private HashSet<String> unlockedThisSession = new HashSet<String>();
	/**
	 * Queued {id, progress} updates in arrival order, replayed once loading finishes and the ID is
	 * free.
	 */
	private ArrayList<Dictionary> pendingCommands = new ArrayList<Dictionary>();
	private AchievementsClient _achievementsClient;
	
	public AchievementManager() {
		// The handler is named by string and matches the private method authenticationChanged
		// below.
		NotificationCenter.getDefaultCenter().addObserver(this, "authenticationChanged", "CSServicesManagerAuthenticationChanged", null);
	}
	
	private void authenticationChanged(Notification notification) {
		GoogleGameServicesInterface gsInterface = GoogleGameServicesInterface.getInstance();
		// On sign-out the cached client is dropped, so client() builds a new one for the next
		// account, and the loading flag is cleared so a later load can start.
		if (!gsInterface.getSignedIn()) {
			achievementsLoading = false;
			_achievementsClient = null;
		}
	}
	
	/**
	 * Returns null when there is no signed-in account.
	 */
	private AchievementsClient client() {
		if (_achievementsClient != null) {
			return _achievementsClient;
		}
		GoogleSignInAccount googSigned = GoogleGameServicesInterface.getAccount();
		
		if (googSigned != null) {
			_achievementsClient = Games.getAchievementsClient(ConcreteApplication.getConcreteApplication(), googSigned);
		}
		return _achievementsClient;
	}
		
	@Override
	protected void setProgressI(String id, int progress, int progressMax) {
		synchronized (AchievementManager.class) {
			if (!achievementsLoaded) {
				// First, load the achievements
				loadAchievements();
			}
			
			if (!achievementsLoaded || pendingItems.contains(id) || !getAchievementsAvailableI()) {
				pendingCommands.add(Dictionary.dictionaryWithObjectsAndKeys(id, "id", progress, "progress"));
				return;
			}
			Integer prevProgressInt = currentProgress.get(id);
			int prevProgress = (prevProgressInt != null) ? prevProgressInt.intValue() : 0;
			if (prevProgress < progress) {
				pendingItems.add(id);
				// If the increment fails, the cache stays unchanged and the ID is freed, so the
				// next call resends the full difference.
				client().incrementImmediate(id, progress - prevProgress).addOnCompleteListener(new OnCompleteListener<Boolean>() {
					@Override
					public void onComplete(Task<Boolean> task) {
						synchronized (AchievementManager.class) {
							if (task.isSuccessful()) {
								currentProgress.put(id, progress);
							}
							pendingItems.remove(id);
						}
						runPendingCommands();
					}
				});
			} else {
				// Nothing was sent, so later queued updates for this id can run now.
				runPendingCommands();
			}
		}
	}
	/**
	 * The loading flag stops a second load from starting while one is still outstanding.
	 */
	private synchronized void loadAchievements() {
		if (achievementsLoaded || achievementsLoading || !getAchievementsAvailableI()) {
			return;
		}
		try {
			achievementsLoading = true;
			client().load(false).addOnCompleteListener(new OnCompleteListener<AnnotatedData<AchievementBuffer>>() {
				@Override
				public void onComplete(Task<AnnotatedData<AchievementBuffer>> task) {
					// getResult is read only on success; a failed load leaves achievementsLoaded
					// false, so the next setProgressI call tries again.
					onAchievementsLoaded(task.isSuccessful(), task.isSuccessful() ? task.getResult().get() : null);
				}
				public void onAchievementsLoaded(boolean success, AchievementBuffer achievements) {
					synchronized (AchievementManager.class) {
						achievementsLoading = false;
						if (success) {
							achievementsLoaded = true;
							int count = achievements.getCount();	
							for (int i = 0; i < count; i++) {
								Achievement ach = achievements.get(i);
								if (ach.getType() == Achievement.TYPE_INCREMENTAL) {
									// We only care about incremental achievements here
									currentProgress.put(ach.getAchievementId(), ach.getCurrentSteps());					
								}
							}
							runPendingCommands();					
							// The buffer is released only after it has been read and the queue has
							// been replayed.
							achievements.release();
						}
					}
				}
			});
		} catch (IllegalStateException ise) {
			// A synchronous failure clears the flag so that a later call can retry the load.
			achievementsLoading = false;
		} catch (SecurityException s) {
			achievementsLoading = false;
		}
	}
	
	/**
	 * Works in two passes. The first picks the oldest queued command for each free ID and marks
	 * that ID pending, so later commands for the same ID stay queued. The second frees each ID
	 * just before calling setProgressI, so that call is not queued again. For example, a queue of
	 * [A:3, A:5, B:2] runs A:3 and B:2 and leaves A:5. The class lock is reentrant, so the nested
	 * setProgressI calls are allowed.
	 */
	private void runPendingCommands() {
		synchronized (AchievementManager.class) {
		if (!achievementsLoaded || !GoogleGameServicesInterface.getInstance().getSignedIn()) {
			return;
		}
		
		ArrayList<Dictionary> commandsToRun = new ArrayList<Dictionary>();
		for (Dictionary command : pendingCommands) {
			String id = command.getString("id");
			
			// Skip commands for ids that are already running; they stay queued for a later pass.
			if (!pendingItems.contains(id)) {
				commandsToRun.add(command);
				// Mark the id pending so later commands for the same id wait.
				pendingItems.add(id);
			}
		}
		pendingCommands.removeAll(commandsToRun);
		
		for (Dictionary command : commandsToRun) {
			String id = command.getString("id");
			int progress = command.getInt("progress");
			
			pendingItems.remove(id);
			setProgressI(id, progress, 0);
		}
		}
	}
	
	@Override
	protected void showAchievementsI() {
		if (GoogleGameServicesInterface.getInstance().getSignedIn() && client() != null) {
			Task<Intent> allAchievementTask = client().getAchievementsIntent();
			allAchievementTask.addOnSuccessListener((Intent i) -> {
				try {
					// 9002 is the request code for the activity result.
					ConcreteApplication.getConcreteApplication().startActivityForResult(i, 9002);
				} catch (ActivityNotFoundException e) {
					Director.runOnMainThread("doShowLeaderboard0", () -> {
						AnimationDialog.showDialog(null, "Error", "A problem occurred while trying to view achievements.", "Update Google Play", "OK", null);
					});
				}
			}).addOnFailureListener((Exception e) -> {
				Director.runOnMainThread("showAchievementsI", () -> {
					AnimationDialog.showDialog(null, "Error", "You have been disconnected.", "Try again later", "OK", null);
				});
			});
		} else {
			// When not signed in, a sign-in dialog is shown and the runnable retries
			// showAchievements afterward.
			GoogleSignInDialog dialog = new GoogleSignInDialog();
			dialog.display(new Runnable() {
				@Override
				public void run() {
					// try again
					showAchievements();
				}
			});
		}
	}
	
	@Override
	protected void unlockI(final String achievementID, final AchievementCallback achievementCallback) {
		if (getAchievementsAvailableI()) {
			if (unlockedThisSession.contains(achievementID)) {
				// Already unlocked this session; report success without contacting the server.
				if (achievementCallback != null) {
					achievementCallback.onComplete(achievementID, true);
				}
				return;
			}

			if (achievementCallback != null) {
				// With a callback, unlockImmediate is used so the result can be reported. Without
				// one, unlock is sent with no result tracking and counts as unlocked at once.
				client().unlockImmediate(achievementID).addOnCompleteListener(new OnCompleteListener<Void>() {
					@Override
					public void onComplete(Task<Void> task) {
						if (task.isSuccessful()) {
							unlockedThisSession.add(achievementID);
						}
						achievementCallback.onComplete(achievementID, task.isSuccessful());
					}
				});
			} else {
				// Sent without waiting for a result, and counted as unlocked right away.
				client().unlock(achievementID);	
				unlockedThisSession.add(achievementID);
			}
			
			Log.tagD("Achievements", "Unlocking achievement %s", achievementID);
			// Analytics are logged when the request is sent, before any callback result is known.
			Analytics.logEventWithTarget("unlock_achievement", -6, achievementID, "achievement_id");
			Analytics.logEventWithTarget("af_achievement_unlocked", 4, achievementID, "af_achievement_id");
		} else {
			Log.tagD("Achievements", "Can't unlock achievement %s: not signed in", achievementID);
			if (achievementCallback != null) {
				achievementCallback.onComplete(achievementID, false);
			}
		}
	}

	@Override
	protected void ensureAchievementsUnlockedI(final Collection<String> achievementIDs, final AchievementCallback achievementCallback) {
		// A null or empty collection, or being signed out, returns without calling the callback.
		if (achievementIDs == null || achievementIDs.size() == 0) return;

		if (!getAchievementsAvailableI()) {
			// Not signed in.
			return;
		}

		// Unlock any of the given achievements that the backend still reports as not unlocked
		client().load(false).addOnSuccessListener(new OnSuccessListener<AnnotatedData<AchievementBuffer>>() {
			@Override
			public void onSuccess(AnnotatedData<AchievementBuffer> data) {
				AchievementBuffer buffer = data.get();
				if (buffer == null) return;

				final Collection<String> toUnlock = new ArrayList<>();
				Iterator<Achievement> i = buffer.iterator();
				while (i.hasNext()) {
					Achievement achievement = i.next();
					String id = achievement.getAchievementId();

					// Only IDs that are in the given collection and are not yet unlocked are
					// collected.
					if (achievement.getState() != Achievement.STATE_UNLOCKED && achievementIDs.contains(id)) {
						toUnlock.add(id);
					}
				}
				buffer.release();

				if (toUnlock.size() != 0) {
					// Each unlock goes through unlockI on the main thread, so the session check
					// and callback still apply.
					Director.runOnMainThread("ensureAchievementsUnlockedI", () -> {
						for (String aid : toUnlock) {
							unlockI(aid, achievementCallback);
						}
					});
				}
			}
		});
	}

	@Override
	protected boolean getAchievementsAvailableI() {
		GoogleGameServicesInterface gsInterface = GoogleGameServicesInterface.getInstance();
		// client() returns null when there is no account, so being signed in alone is not enough.
		if (gsInterface.getSignedIn() && client() != null) {
			return true;
		}
		return false;
	}

	@Override
	protected String getStandardAchievementIDI(StandardAchievement achievement) {
		switch (achievement) {
		case EARN_RING:
			return "CgkI3Ynrh8ETEAIQnwE";
		case FILL_RING:
			return "CgkI3Ynrh8ETEAIQoAE";
		case QUICKPLAY_5:
			return "CgkI3Ynrh8ETEAIQoQE";
		case MULTIPLAYER_5:
			return "CgkI3Ynrh8ETEAIQpAE";
		case DAILY_CHALLENGE_5:
			return "CgkI3Ynrh8ETEAIQqAE";
		case DAILY_CHALLENGE_10:
			return "CgkI3Ynrh8ETEAIQqQE"; 
		case DAILY_CHALLENGE_15:
			return "CgkI3Ynrh8ETEAIQqgE"; 
		case DAILY_CHALLENGE_30:
			return "CgkI3Ynrh8ETEAIQqwE"; 
		case FACEBOOK:
			return "CgkI3Ynrh8ETEAIQpwE";
		case TWITTER:
			return "CgkI3Ynrh8ETEAIQpQE";
		case INBOX:
			return "CgkI3Ynrh8ETEAIQpgE";
		case INVITE_5:
			return "CgkI3Ynrh8ETEAIQtQE";
		case ALL_TROPHIES:
			return "CgkI3Ynrh8ETEAIQnQE"; 
		case ALL_GOLD_TROPHIES:
			return "CgkI3Ynrh8ETEAIQngE";
		default:
			return null;
		}
	}

	@Override
	protected String getAchievementsTypeI() {
		return "google";
	}
}
