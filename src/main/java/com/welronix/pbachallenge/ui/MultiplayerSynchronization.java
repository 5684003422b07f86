/*
 * Coordinates the "waiting for the other player" state of an online multiplayer game through
 * static state shared by all callers. beginWaitingFor records the awaited event and schedules two
 * main-thread runs: after half a second the sync dialog appears, and after two seconds a
 * background connectivity check posts NO_INTERNET_CONNECTION_NOTIFICATION when offline. endWaiting
 * cancels whichever of those runs are still pending, dismisses the dialog and keeps the dialog's
 * remaining countdown as grace for the next wait. resetGrace reloads the grace values from store
 * data. The dialog's result is turned into leave or boot-remote notifications for observers to act
 * on, and an optional delegate can veto waiting for a given event.
 */
package com.welronix.pbachallenge.ui;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.welronix.pbachallenge.game.Game;
import com.welronix.pbachallenge.game.GameSeries;
import com.welronix.pbachallenge.game.StoreData;
import com.welronix.pbachallenge.ui.dialogs.AnimationDialog;
import com.welronix.pbachallenge.ui.dialogs.MultiplayerSyncDialog;
import com.welronix.pbachallenge.userdata.SaveGame;
import com.welronix.system.ConcreteApplication;
import com.welronix.system.analytics.Analytics;
import com.welronix.ui.Director;
import com.welronix.ui.control.DialogView;
import com.welronix.util.Assert;
import com.welronix.util.Dictionary;
import com.welronix.util.NotificationCenter;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

public class MultiplayerSynchronization {


    
	/**
	 * Notification names posted through the default NotificationCenter; observers registered for
	 * these names react to the connection loss or to the player's choice in the dialog.
	 */
	public static final String NO_INTERNET_CONNECTION_NOTIFICATION = "PBAMultiplayerSynchronizationNoNet";
	public static final String LEAVE_GAME_NOTIFICATION = "PBAMultiplayerSynchronizationLeaveGame";
	public static final String BOOT_REMOTE_PLAYER_AND_FINISH_ALONE_NOTIFICATION = "PBAMultiplayerSynchronizationBootRemote";

	/**
	 * Consulted both when a wait begins and again when the dialog is about to show, because
	 * permission can change during the half-second delay.
	 */
	public interface MultiplayerSynchronizationDelegate {
	    boolean allowWaitingFor(Event event);
	}
	private static MultiplayerSynchronizationDelegate multiplayerSynchronizationDelegate = null;
	
	/**
	 * NOT_WAITING marks the idle state; ANY_UPDATE and BOWL draw on the throw grace, the other
	 * events on the connection grace.
	 */
	public enum Event {
		NOT_WAITING, CRITICAL_PHYSICS_UPDATE, FINISH_TURN, ANY_UPDATE, BOWL,
	}
	

	private static final String TAG = "MultiplayerSynchronization";
	/**
	 * waitingFor and waiting are set together by beginWaitingFor and cleared together by
	 * endWaiting; changeWaitingFor changes only waitingFor.
	 */
	private static Event waitingFor = Event.NOT_WAITING;
	private static boolean waiting;
	/**
	 * Seconds used to start the sync dialog countdown, carried from one wait to the next by
	 * endWaiting and overwritten by resetGrace.
	 */
	private static float throwTimerGrace = 30;
	private static float connectionTimerGrace = 30;
	
	private static AnimationDialog currentDialog;
	/**
	 * Receipts from Director.runOnMainThread, kept so endWaiting can cancel the pending dialog
	 * display and connectivity check; each run clears its own receipt when it fires.
	 */
	private static Object runReceipt;
	private static Object checkInternetConnectionRunReceipt;
	private static ConnectivityManager service;
	
	private static final Runnable checkInternetConnectionRunnable = new Runnable() {
		@Override
		public void run() {
			// Cleared first because this run has already fired and no longer needs cancelling.
			checkInternetConnectionRunReceipt = null;
			// The connectivity query runs off the main thread, and the resulting notification is
			// posted back on the main thread.
			Director.runOnBackgroundThread(() -> {
                if (!connectedToInternet()) {
                    NotificationCenter.getDefaultCenter().postNotificationOnMainThread(NO_INTERNET_CONNECTION_NOTIFICATION, null);
                }
            });
		}
	};
	
	/**
	 * Returns true only when an active network exists and reports itself both available and
	 * connected; a missing service or missing network info counts as offline. The
	 * ConnectivityManager is looked up once and cached in service.
	 */
	public static boolean connectedToInternet() {
		if (service == null) {
			service = (ConnectivityManager)ConcreteApplication.getConcreteApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
		}
		if (service == null) {
			return false;
		}
		NetworkInfo networkInfo = service.getActiveNetworkInfo();
		if (networkInfo == null) {
			return false;
		}
		return networkInfo.isAvailable() && networkInfo.isConnected();
	}
	
	/**
	 * Flags a call made outside an online multiplayer game of the Normal category through Assert,
	 * and returns false so the caller can bail out.
	 */
	public static boolean assertInMultiplayerGame(SaveGame saveGame) {
        Game startedGame = saveGame.gameStates.getCurrentGame(GameSeries.Category.Normal);
		if (startedGame == null || !startedGame.isOnlineMultiplayer()) {
		    Assert.isTrue(false, "Trying to start waiting, but we weren't even in a multiplayer game!");
		    return false;
		}
		return true;
	}
	
	/**
	 * Checks run in order: in a multiplayer game, then delegate permission; only after both does
	 * it set the waiting state and schedule the dialog at 0.5 s and the connectivity check at 2.0
	 * s.
	 */
	public static void beginWaitingFor(SaveGame saveGame, Event toWaitFor) {
	    FirebaseCrashlytics.getInstance().log(TAG + ": Waiting for " + toWaitFor);
	    if (!assertInMultiplayerGame(saveGame)) {
	        FirebaseCrashlytics.getInstance().log(TAG + ": NOT actually waiting for " + toWaitFor + " because we are not in a multiplayer game");
	        return;
	    }
	    if (multiplayerSynchronizationDelegate != null && !multiplayerSynchronizationDelegate.allowWaitingFor(toWaitFor)) {
            FirebaseCrashlytics.getInstance().log(TAG + ": NOT actually waiting for " + toWaitFor + " because we are not allowed to do so.");
            return;
        }
	    
		Game startedGame = saveGame.gameStates.getCurrentGame(GameSeries.Category.Normal);
		if (startedGame == null || !startedGame.isOnlineMultiplayer()) {
            FirebaseCrashlytics.getInstance().log(TAG + ": NOT actually waiting for " + toWaitFor + " because we were but are now not in a multiplayer game");
		    return;
		}
		waitingFor = toWaitFor;
		waiting = true;
		FirebaseCrashlytics.getInstance().log(TAG + ": Scheduling multiplayer sync dialog");

		// Delaying the dialog means a wait that ends within half a second never shows it, since
		// endWaiting cancels this receipt.
		runReceipt = Director.runOnMainThread("beginWaitingFor1", () -> {
                runReceipt = null;
                displaySyncDialog(saveGame);
        }, 0.5f);

		checkInternetConnectionRunReceipt = Director.runOnMainThread("beginWaitingFor2", checkInternetConnectionRunnable, 2.0f);
	}
	
	/**
	 * A call while not waiting only logs and returns.
	 */
	public static void endWaiting() {
	    if (!waiting) {
	        FirebaseCrashlytics.getInstance().log(TAG + ": Trying to endingWaiting, but we weren't waiting for " + waitingFor);
	        return;
	    }
	    FirebaseCrashlytics.getInstance().log(TAG + ": No longer waiting. Was waiting for " + waitingFor);
		// Saves the time left on the countdown as the grace for the next wait of the same kind;
		// for example, ending a BOWL wait with 3.2 s left sets throwTimerGrace to 3.2, so the next
		// throw wait starts at 3.2 s.
		if (currentDialog instanceof MultiplayerSyncDialog) {
			float remaining = ((MultiplayerSyncDialog)currentDialog).getTimeRemaining();
			if (useThrowTimerGraceForEvent(waitingFor)) {
				throwTimerGrace = remaining;
			} else {
				connectionTimerGrace = remaining;
			}
		}
		waitingFor = Event.NOT_WAITING;
		waiting = false;
		// Cancels whichever delayed runs have not fired yet.
		Director.cancelRunOnMainThread(runReceipt);
		Director.cancelRunOnMainThread(checkInternetConnectionRunReceipt);

		if (currentDialog != null) {
			currentDialog.dismiss();
			currentDialog = null;
		}
	}

	/**
	 * Swaps the awaited event without touching the scheduled runs or the dialog; the asserts
	 * require an active wait and a real event.
	 */
	public static void changeWaitingFor(Event newWaitingFor) {
	    FirebaseCrashlytics.getInstance().log(TAG + ": Was waiting for " + waitingFor + ", will now instead be waiting for " + newWaitingFor);

		Assert.isTrue(newWaitingFor != Event.NOT_WAITING, "newToWaitFor is NOT_WAITING");
		Assert.isTrue(waitingFor != Event.NOT_WAITING, "waitingFor is NOT_WAITING");

		waitingFor = newWaitingFor;
	}
	
	public static Event getWaitingFor() {
		return waitingFor;
	}
	
	/**
	 * Reads grace seconds from the "multiplayer.timer" store dictionary, defaulting to 5 s for
	 * throws and 15 s for connection when the keys are absent.
	 */
	public static void resetGrace() {
		Dictionary multiplayerTimer = StoreData.getStoreData().getChildDictionary("multiplayer.timer", true);
		throwTimerGrace = multiplayerTimer.getFloat("throwTimerGrace", 5);
		connectionTimerGrace = multiplayerTimer.getFloat("connectionTimerGrace", 15);
	}
	
	private static boolean useThrowTimerGraceForEvent(Event e) {
		return e == Event.ANY_UPDATE || e == Event.BOWL;
	}
	
	/**
	 * Runs on the main thread after the half-second delay and rechecks waiting, delegate
	 * permission and multiplayer state, since any of them can change in between.
	 */
	private static void displaySyncDialog(SaveGame saveGame) {
	    FirebaseCrashlytics.getInstance().log(TAG + ": About to display multiplayer sync dialog");
		if (!waiting) {
            FirebaseCrashlytics.getInstance().log(TAG + ": Not waiting. Not displaying sync dialog");
			return;
		}
		if (multiplayerSynchronizationDelegate != null && !multiplayerSynchronizationDelegate.allowWaitingFor(waitingFor)) {
            FirebaseCrashlytics.getInstance().log(TAG + ": Not allowed to wait for " + waitingFor + ". Not displaying sync dialog");
			return;
		}
		
		Game startedGame = saveGame.gameStates.getCurrentGame(GameSeries.Category.Normal);
		if (!assertInMultiplayerGame(saveGame)) {
            FirebaseCrashlytics.getInstance().log(TAG + ": Not in multiplayer game. Not displaying sync dialog");
		    return;
		}
		
		boolean mulitplayer = startedGame != null;
		if (mulitplayer) {
			float initialTime;
			// The countdown starts from the grace that matches the awaited event.
			if (useThrowTimerGraceForEvent(waitingFor)) {
				initialTime = throwTimerGrace;
			} else {
				initialTime = connectionTimerGrace;
			}
			FirebaseCrashlytics.getInstance().log(TAG + ": Initializing sync dialog with " + initialTime + " seconds");
			currentDialog = new MultiplayerSyncDialog(initialTime);
		} else {
            FirebaseCrashlytics.getInstance().log(TAG + ": Initializing static sync dialog");
			currentDialog = AnimationDialog.createDialog(saveGame, "Waiting...", "Waiting for other player. The connection might have failed or the other player might have paused. You can wait or leave the game. If you leave the game, your energy for this match will be refunded.", "Waiting...", "Leave Game", null);
		}
		// Escape dismissal is turned off so the player has to pick an action in the dialog.
		currentDialog.setCanDismissWithEscape(false);
		FirebaseCrashlytics.getInstance().log(TAG + ": Displaying sync dialog " + currentDialog.getClass());
		final boolean mulitplayerCopy = mulitplayer;
		// The callback captures this dialog instead of reading currentDialog, which endWaiting may
		// clear or a later wait replace before the callback runs.
		final AnimationDialog shownDialog = currentDialog;
		
		// Result mapping: OK in multiplayer posts
		// BOOT_REMOTE_PLAYER_AND_FINISH_ALONE_NOTIFICATION; CANCEL, or OK on the static dialog,
		// posts LEAVE_GAME_NOTIFICATION; any other result is only logged.
		currentDialog.showNonModal(() -> {
            if (mulitplayerCopy && shownDialog.getResult() == DialogView.DialogResult.OK) {
                FirebaseCrashlytics.getInstance().log(TAG + ": Multiplayer Game Disconnected - Finish Alone");
                Analytics.logEvent("Multiplayer Game Disconnected", "Continue", "action");
                NotificationCenter.getDefaultCenter().postNotification(BOOT_REMOTE_PLAYER_AND_FINISH_ALONE_NOTIFICATION, null);
            } else if (shownDialog.getResult() == DialogView.DialogResult.CANCEL || (!mulitplayerCopy && shownDialog.getResult() == DialogView.DialogResult.OK)) {
                if (mulitplayerCopy) {
                    FirebaseCrashlytics.getInstance().log(TAG + ": Multiplayer Game Disconnected - Leave");
                    Analytics.logEvent("Multiplayer Game Disconnected", "Leave", "action");
                } else {
                    FirebaseCrashlytics.getInstance().log(TAG + ": Multiplayer Game Disconnected - Continue");
                    Analytics.logEvent("Multiplayer Game Disconnected");
                }
                NotificationCenter.getDefaultCenter().postNotification(LEAVE_GAME_NOTIFICATION, null);
            } else {
                FirebaseCrashlytics.getInstance().log(TAG + ": Multiplayer Game Not Disconnected - " + shownDialog.getResult());
            }
        });
	}


    /**
     * Stored statically and shared by every wait; with a null delegate every wait is allowed.
     */
    public static void setMultiplayerSynchronizationDelegate(MultiplayerSynchronizationDelegate delegate) {
        MultiplayerSynchronization.multiplayerSynchronizationDelegate = delegate;
    }

    public static MultiplayerSynchronizationDelegate getMultiplayerSynchronizationDelegate() {
        return multiplayerSynchronizationDelegate;
    }
}
