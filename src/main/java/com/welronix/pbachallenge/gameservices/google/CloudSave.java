/*
 * Tracks whether cloud saving through Google app state is available, in cloudSaveAvailable, and
 * keeps the id of the last signed-in player in preferences. The static block loads that id,
 * subscribes authenticationChanged to authentication-change notifications and schedules a first
 * check on the main thread. authenticationChanged compares the current player with the stored one.
 * A switch of player either resets local data, when all of it is already in the cloud, or holds
 * availability off and posts an account-changed notification.
 * abandonChangesAndEnableCloudSaveForCurrentPlayerImp is the path that discards pending changes
 * and adopts the new player. resetCloudDataImp deletes the four state slots and reports the
 * outcome in a dialog.
 */
package com.welronix.pbachallenge.gameservices.google;

import android.os.Looper;

import com.welronix.pbachallenge.gameservices.ServicesManager;
import com.welronix.pbachallenge.ui.dialogs.AnimationDialog;
import com.welronix.system.Preferences;
import com.welronix.system.crashreport.Asserts;
import com.welronix.ui.Director;
import com.welronix.util.Notification;
import com.welronix.util.NotificationCenter;
import com.google.android.gms.appstate.AppStateManager;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.games.Games;

@Deprecated
public class CloudSave extends com.welronix.pbachallenge.gameservices.CloudSave {
	private static final String LAST_LOGGED_IN_PLAYER_KEY = "PBACloudSaveLastPlayer";

	private static boolean cloudSaveAvailable;
	private static String lastLoggedInPlayer;

	static {
		// The class must first be loaded on the main thread, because the preference read and the
		// observer registration below expect it.
		Asserts.CSAssert(Thread.currentThread() == Looper.getMainLooper().getThread());
		lastLoggedInPlayer = Preferences.getSharedPreferences().getString(LAST_LOGGED_IN_PLAYER_KEY);

		NotificationCenter.getDefaultCenter().addObserver(CloudSave.class, "authenticationChanged", "CSServicesManagerAuthenticationChanged", null);

		// Hop off to a background thread, then back to the UI thread before checking authentication.
		Director.runOnBackgroundThread(new Runnable() {
			@Override
			public void run() {
				// The first run happens on the background thread and reposts this same Runnable to
				// the UI thread. The second run takes the else branch.
				if (Thread.currentThread() != Looper.getMainLooper().getThread()) {
					Director.runOnUiThread(this, false);
				} else {
					authenticationChanged(null);
				}
			}
		});
	}
	
	private static void authenticationChanged(final Notification note) {
		// Always handled on the main thread.
		if (!Director.isMainThread()) {
			Director.runOnMainThread(new Runnable() {
				@Override
				public void run() {
					authenticationChanged(note);
				}
			});
			return;
		}
		boolean signedIn;
		try {
			// Being signed in is not enough: availability also waits for appInitialized, which
			// setAppInitializedImp later re-checks.
			signedIn = GoogleGameServicesInterface.getInstance().getSignedIn() && appInitialized;
			if (signedIn) {	
				String loggedInPlayer = Games.Players.getCurrentPlayerId(GoogleGameServicesInterface.getApiClient());
				boolean saveDataPresent = isAllDataSavedToCloud();
				// Example: stored player "A", current "B", all data in the cloud. Local data is
				// reset, the next condition is false, and "B" is stored. If data were pending
				// instead, "A" would be kept and availability withheld.
				if (saveDataPresent && lastLoggedInPlayer != null && !lastLoggedInPlayer.equals(loggedInPlayer)) {
					// If the save data loaded for another user, and the data is all saved remotely, it's okay to just reset the data.
					resetData();
				}
				if (!saveDataPresent && lastLoggedInPlayer != null && !lastLoggedInPlayer.equals(loggedInPlayer)) {
					// They've definitely signed into a different account, and some save data is stored locally not saved into the cloud
					signedIn = false;
					NotificationCenter.getDefaultCenter().postNotification("PBACloudSaveAccountChangedWithChangesPending", null);
				} else {
					lastLoggedInPlayer = loggedInPlayer;
					Preferences.getSharedPreferences().set(LAST_LOGGED_IN_PLAYER_KEY, lastLoggedInPlayer);
				}
			}
		} catch (RuntimeException e) {
			// Any runtime failure while querying sign-in or the player id counts as signed out.
			signedIn = false;
		}
		// The notification is only posted when availability actually changes, so repeated checks
		// stay silent.
		if (cloudSaveAvailable != signedIn) {
			cloudSaveAvailable = signedIn;
			if (dataReset && cloudSaveAvailable) {
				watchForCloudDataToLoad();
			}
			NotificationCenter.getDefaultCenter().postNotification("PBACloudSaveAvailabilityChanged", null);
		}
	}

	@Override
	protected boolean getCloudSaveAvailableImp() {
		return cloudSaveAvailable;
	}

	@Override
	protected void abandonChangesAndEnableCloudSaveForCurrentPlayerImp() {
		resetData();
		try {
			watchForCloudDataToLoad();
			// Clearing first means that if either call above or getCurrentPlayerId throws, the id
			// stays null and the load-failed branch below runs.
			lastLoggedInPlayer = null;
			lastLoggedInPlayer = Games.Players.getCurrentPlayerId(GoogleGameServicesInterface.getApiClient());
		} catch (RuntimeException e) {
			
		}
		if (lastLoggedInPlayer != null) {
			Preferences.getSharedPreferences().set(LAST_LOGGED_IN_PLAYER_KEY, lastLoggedInPlayer);
			cloudSaveAvailable = true;
			NotificationCenter.getDefaultCenter().postNotification("PBACloudSaveAvailabilityChanged", null);
		} else {
			NotificationCenter.getDefaultCenter().postNotification("PBACloudSaveLoadFailed", null);
		}
	}
	
	@Override
	protected void setAppInitializedImp() {
		// appInitialized gates availability, so the check is run again on the UI thread once the
		// app is ready.
		Director.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				authenticationChanged(null);
			}
		}, false);
	}

	@Override
	protected void resetCloudDataImp() {
		// One shared callback counts all four deletions. It is synchronized because results may
		// arrive on different threads. Only a status of 0 counts as deleted.
		ResultCallback<AppStateManager.StateDeletedResult> deleteCallback = new ResultCallback<AppStateManager.StateDeletedResult>() {
			private int finished;
			private int deleted;

			public synchronized void onStateDeleted(int statusCode, int stateKey) {
				if (statusCode == 0) {
					deleted++;
				}
				finished++;
				// After the fourth result, any failure shows a count such as "Deleted 3/4". Full
				// success signs out, then signs back in.
				if (finished == 4) {
					Director.runOnMainThread(new Runnable() {
						@Override
						public void run() {
							if (deleted != finished) {
								AnimationDialog.showDialog(null, "FAILURE", "Deleted " + deleted + "/" + finished + " state data.", "ERROR", "OK", null);
							} else {
								ServicesManager.getInstance().signOut();
								AnimationDialog.showDialog(null, "SUCCESS", "Deleted " + deleted + "/" + finished + " state data and you have been signed out. You will now be signed back in.", "SUCCESS", "OK", null);
								ServicesManager.getInstance().signIn();
							}
						}
					});
				}
			}

			@Override
			public void onResult(AppStateManager.StateDeletedResult result) {
				onStateDeleted(result.getStatus().getStatusCode(), result.getStateKey());
			}
		};
		// Slots 0 to 3, matching the count of 4 checked in the callback.
		for (int i = 0; i < 4; i++) {
			AppStateManager.delete(GoogleGameServicesInterface.getApiClient(), i).setResultCallback(deleteCallback);
		}
	}
}
