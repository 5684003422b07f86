/*
 * Keeps one save game backed by a SaveBacking, opening the backing at construction, on resume and
 * after sign-out, and reacting to its callbacks (openSucceeded, openFailed, handleConflict). A
 * successful open reads the backing's record through loadData, loadMainRecord and loadRecord,
 * builds a SaveGame, and handleLoadingGame either swaps it in with will/did-reload notifications
 * or merges it into the current game. Saving runs saveData, then checkForIdenticalDataAndSave,
 * then saveRecord, which writes a 21-byte header (three letters, two version digits, a 16-byte MD5
 * digest) before the property-list payload. The flags backingOpen, backingOpening and conflicted
 * gate every step, and paused is shared with lifecycle callbacks under pausedLock. A user's
 * conflict choice is held in nextConflictResolution and resolvedConflictKey until the next open
 * applies it, and runWhenReady queues work until that open succeeds.
 */
package com.welronix.pbachallenge.userdata;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;

import com.welronix.pbachallenge.MainApplication;
import com.welronix.pbachallenge.game.CheatCodes;
import com.welronix.pbachallenge.game.GameSeries;
import com.welronix.pbachallenge.game.TapjoyManager;
import com.welronix.pbachallenge.game.data.Circuit;
import com.welronix.pbachallenge.game.data.Tournament;
import com.welronix.pbachallenge.gameservices.google.GoogleGameServicesInterface;
import com.welronix.pbachallenge.gameservices.google.SnapshotsSaveBacking;
import com.welronix.pbachallenge.scene.GameScene;
import com.welronix.pbachallenge.ui.dialogs.AnimationDialog;
import com.welronix.pbachallenge.userdata.datastorage.DiscardableData;
import com.welronix.pbachallenge.userdata.datastorage.GameData;
import com.welronix.pbachallenge.userdata.datastorage.MainData;
import com.welronix.pbachallenge.userdata.datastorage.MergeableData;
import com.welronix.pbachallenge.userdata.datastorage.Metadata;
import com.welronix.pbachallenge.util.IssueManager;
import com.welronix.pbachallenge.util.TimeUtils;
import com.welronix.system.ConcreteApplication;
import com.welronix.system.Preferences;
import com.welronix.system.analytics.Analytics;
import com.welronix.system.analytics.concrete.AppInstanceInfo;
import com.welronix.system.saving.propertylist.PLSavable;
import com.welronix.system.saving.propertylist.PLStateLoader;
import com.welronix.system.saving.propertylist.PLStateSaver;
import com.welronix.ui.Director;
import com.welronix.ui.control.DialogView;
import com.welronix.util.Assert;
import com.welronix.util.Dictionary;
import com.welronix.util.IterableList;
import com.welronix.util.Log;
import com.welronix.util.Notification;
import com.welronix.util.NotificationCenter;
import com.welronix.util.ObjectUtil;
import com.welronix.util.RunnableWith1Parameter;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.io.ByteArrayOutputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Loads and saves the game through a {@link SaveBacking}, resolves sync conflicts between local and remote data,
 * and reloads the game when the loaded data replaces the current game.
 */
public class SaveManager implements SaveBacking.OpenCallbacks {
	private static final String TAG = "SaveManager";

	/**
	 * Will-reload is posted before the current game is discarded and did-reload after a new one is
	 * current; their userInfo holds DATA_RELOAD_REASON_KEY set to DATA_RELOAD_REASON_LOGOUT
	 * (signOut, resetCloudData) or DATA_RELOAD_REASON_SYNC (handleLoadingGame).
	 */
	public static final String DATA_WILL_RELOAD_NOTIFICATION = "SaveManagerDataWillReload";
	public static final String DATA_DID_RELOAD_NOTIFICATION = "SaveManagerDataDidReload";
	public static final String DATA_RELOAD_REASON_KEY = "DataReloadReason";
	public static final int DATA_RELOAD_REASON_LOGOUT = 1;
	public static final int DATA_RELOAD_REASON_SYNC = 2;
	/**
	 * READY is posted at the end of openSucceeded, MIGHT_BECOME_READY each time an open is
	 * started, and NOT_READY whenever the backing is closed, reset or about to be replaced with
	 * recovery data.
	 */
	public static final String CLOUD_SAVING_READY_NOTIFICATION = "SaveManagerCloudSaveReady";
	public static final String CLOUD_SAVING_MIGHT_BECOME_READY_NOTIFICATION = "SaveManagerCloudSaveMightBecomeReady";
	public static final String CLOUD_SAVING_NOT_READY_NOTIFICATION = "SaveManagerCloudSaveNotReady";
	/**
	 * Priority handed to runBeforePause when the constructor registers onPause.
	 */
	public static final int PAUSE_SAVE_PRIORITY = 10;
	
	/**
	 * Set once by the constructor; a second construction throws, so getInstance returns null only
	 * before the first SaveManager exists.
	 */
	private static SaveManager instance;

	/**
	 * Work queued by runWhenReady while the backing is not open; static so it can be filled before
	 * any instance exists, and drained once by openSucceeded.
	 */
	private static List<Runnable> runWhenOpenSucceeds = new ArrayList<>();
	/**
	 * True only from a successful open until a close, sign-out or reset; saveData refuses to run
	 * while it is false.
	 */
	private boolean backingOpen;
	/**
	 * True from the moment open() is called until the open succeeds, fails or is cancelled;
	 * resolve and reopen refuse to start a second open while it is set.
	 */
	private boolean backingOpening;
	/**
	 * Set when a conflict needs the user's choice; it blocks every save and forces the next loaded
	 * game to replace the current one.
	 */
	private boolean conflicted;
	private SaveBacking backing;
	/**
	 * Read from backing callbacks and written from lifecycle callbacks, so every access goes
	 * through pausedLock.
	 */
	private boolean paused;
	/**
	 * Either lock stops onPause from closing the backing and onResume from reopening it.
	 */
	private boolean lockedForMultiplayer;
	private boolean lockedForError;
	/**
	 * Static and set when an incompatible record is met, so no save overwrites data this app
	 * cannot read; cleared only when the user signs out from the upgrade dialog.
	 */
	private static boolean savingDisabled;
	/**
	 * One-shot action run when backingOpening next turns false; loadRecoveryData uses it to defer
	 * a close-and-reopen until an open in progress has finished.
	 */
	private Runnable onBackingOpeningDone;
	/**
	 * Validated recovery bytes waiting for the next openSucceeded, which offers them as the remote
	 * side of a conflict.
	 */
	private byte[] waitingRecoveryData;
	private final Object pausedLock = new Object();

	/**
	 * Actions given the current game just before a save made while leaving the app; add, remove
	 * and iteration all synchronize on the list itself.
	 */
	private final IterableList<RunnableWith1Parameter<SaveGame>> runOnPause = new IterableList(RunnableWith1Parameter.class);

	/**
	 * Coalesces requestSave calls so at most one requested save is queued on the main thread at a
	 * time.
	 */
	private final AtomicBoolean saveRequested = new AtomicBoolean();

	private void debugLog(String format, Object... args) {
		Log.tagD(TAG, String.format(format, args));
	}

	public static SaveManager getInstance() {
		return instance;
	}

	public SaveBacking getBacking() {
		return backing;
	}
	
	/**
	 * When opening finishes, the pending action is cleared before it runs, so an action that
	 * starts another open and later finishes it does not run twice.
	 */
	private void setBackingOpening(boolean backingOpening) {
		this.backingOpening = backingOpening;
		if (!backingOpening && onBackingOpeningDone != null) {
			Runnable doneRunnable = onBackingOpeningDone;
			onBackingOpeningDone = null;
			doneRunnable.run();
		}
	}
	
	/**
	 * Fed into hashData before and after the payload; saveRecord and loadRecord must use the same
	 * arrays, or every existing record fails with BAD_CHECKSUM.
	 */
	private static final byte SECRET_1[] = { 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 };
	private static final byte SECRET_2[] = { 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 };
	
	/**
	 * ERROR means a save was blocked (backing closed, saving disabled or conflict pending);
	 * NOT_REQUIRED means there was no game or nothing but metadata changed.
	 */
	public enum SaveResult {
		SUCCESS,
		ERROR,
		NOT_REQUIRED
	}

	/**
	 * Output holder that lets methods return a SaveError and hand back the loaded object beside
	 * it.
	 */
	public static class ByRefParameter<T> {
		public T value;
	}
	
	/**
	 * Accessed through getCurrentSaveGame on the main thread; it is always replaced by resigning
	 * the old game and making the new one current.
	 */
	private SaveGame currentSaveGame = null;

	/**
	 * Starts as CANCEL; resolve stores the user's LOCAL or REMOTE choice here together with
	 * resolvedConflictKey, and doHandleConflict resets both once a merge has used them.
	 */
	private ConflictResolution nextConflictResolution = ConflictResolution.getCancelResolution();
	private String resolvedConflictKey;

	// Listeners waiting for the result of the current open
	private List<OpenResultListener> openResultListeners = new ArrayList<>();
	
	/**
	 * The instance is published and backingOpening set before open() is called, so callbacks that
	 * arrive during open() find the instance and a consistent flag.
	 */
	public SaveManager(SaveBacking backing) {
		if (instance != null) {
			throw new UnsupportedOperationException("Re-initializing SaveManager is not supported.");
		}
		this.backing = backing;
		ConcreteApplication.getConcreteApplication().runBeforePause(this::onPause, PAUSE_SAVE_PRIORITY);
		ConcreteApplication.getConcreteApplication().runBeforeResume(this::onResume);
		ConcreteApplication.getConcreteApplication().runBeforeShutdown(this::onShutdown);
		// The observer is registered by the name of the private method tapjoyCurrencyChanged
		// below, so that name and its Notification parameter must stay in step with this string.
		NotificationCenter.getDefaultCenter().addObserver(this, "tapjoyCurrencyChanged", "TapjoyBalanceUpdated", null);

		instance = this;
		setBackingOpening(true);
		NotificationCenter.getDefaultCenter().postNotification(CLOUD_SAVING_MIGHT_BECOME_READY_NOTIFICATION, this);
		Log.tagD(TAG, "Opening save backing. " + backing.getClass().getName());
		backing.open(this);
	}
	
	/**
	 * Main thread only and only after the backing is open; if a load left no game, a fresh one is
	 * created and logged as data loss rather than returning null.
	 */
	public SaveGame getCurrentSaveGame() {
		Assert.isTrue(Director.isMainThread(), "Not safe to access the save game from this thread.");

		Assert.isTrue(backingOpen, "Save not ready! Wait for save to become ready before getting the current game.");

		if (currentSaveGame == null) {
			IssueManager.LogIssue(IssueManager.IssueType.DATA_LOSS, "SaveManager: No SaveGame available when trying to get current save game. Making a new SaveGame. backingOpen: " + backingOpen);
			makeNewSaveGame();
		}
		return currentSaveGame;
	}
	
	/**
	 * Unlike getCurrentSaveGame this checks neither thread nor backing state, so callers must
	 * handle null before construction and before the first load.
	 */
	public static SaveGame getCurrentSaveGameOrNull() {
		if (instance == null) {
			Log.tagW(TAG, "Trying to get save game before the SaveManager finished initializing");
			return null;
		}
		return instance.currentSaveGame;
	}

	/**
	 * Will-reload is posted first so observers still see the old data; no did-reload is posted
	 * here, because the replacement game is only created when the next open succeeds and
	 * handleLoadingGame finds currentSaveGame null.
	 */
	public void signOut(boolean signIntoNewProfile) {
		// Post notification while data is still currently loaded
		Dictionary userInfo = Dictionary.dictionaryWithObjectsAndKeys(DATA_RELOAD_REASON_LOGOUT, DATA_RELOAD_REASON_KEY);
		NotificationCenter.getDefaultCenter().postNotification(DATA_WILL_RELOAD_NOTIFICATION, this, userInfo);

		debugLog("Cloud save is no longer ready because signOut was called.");

		if (signIntoNewProfile) {
			backing.switchUser();
		}

		if (backingOpen) {
			NotificationCenter.getDefaultCenter().postNotification(CLOUD_SAVING_NOT_READY_NOTIFICATION, this);
			backing.close();

			LocalMultiplayerStatsManager.saveGameClosed();
		}
		backingOpen = false;
		conflicted = false;
		
		if (currentSaveGame != null) {
			currentSaveGame.resignCurrentGame();
			currentSaveGame = null;
		}
	}
	
	/**
	 * Callers must signOut or otherwise close the backing first, or this throws.
	 */
	public void reopen() {
		if (backingOpen || backingOpening) {
			throw new IllegalStateException("Call signOut before calling reopen");
		}
		NotificationCenter.getDefaultCenter().postNotification(CLOUD_SAVING_MIGHT_BECOME_READY_NOTIFICATION, this);
		setBackingOpening(true);
		backing.open(this);
	}

	/**
	 * This closes the backing and reopens it.
	 * If backing isn't open, throw an {@link IllegalStateException} if {@code requireOpen} is true.
	 */
	public void closeAndReopenBacking(boolean disableCloudSave, boolean requireOpen) {
		// With requireOpen false a closed backing only produces a warning, and the close and
		// reopen still go ahead.
		if (!backingOpen) {
			if (requireOpen) {
				throw new IllegalStateException("Backing must be open before it can be closed.");
			}
			Log.tagW(TAG, "Backing not open, so not trying to close and reopen backing");
		}
		NotificationCenter.getDefaultCenter().postNotification(CLOUD_SAVING_NOT_READY_NOTIFICATION, this);
		backing.close();
		LocalMultiplayerStatsManager.saveGameClosed();

		backingOpen = false;

		// The preference flag later makes reportErrorAndSignOut skip its dialogs, and snapshot
		// cloud saving is turned off before the backing reopens.
		if (disableCloudSave) {
			Preferences.getSharedPreferences().set("cloudSaveDisabledViaDataRecovery", true);
			SnapshotsSaveBacking.setCloudSaveMode(SnapshotsSaveBacking.CloudSaveMode.OFF);
		}

		reopen();
	}

	/**
	 * The old game is resigned before the replacement becomes current, so two games are never
	 * current at once.
	 */
	void makeNewSaveGame() {
		// Resign the current game before we discard it
		if (currentSaveGame != null) {
			currentSaveGame.resignCurrentGame();
		}
		
		currentSaveGame = createNewSaveGame();
		currentSaveGame.becomeCurrentGame();
	}
	
	/**
	 * NO_ERROR either swaps in the loaded game or merges the loaded data into the current one; the
	 * read errors show a dialog; INCOMPATIBLE_DATA disables saving; any path that leaves no
	 * current game ends in a fresh game through the final block.
	 */
	private void handleLoadingGame(SaveError error, SaveGame saveGame, MainData data) {
		Integer savedGameLoadReloadReason = DATA_RELOAD_REASON_SYNC;
		switch(error.code) {
		case NO_DATA:
			// We'll make a new game further down if the game is null
			debugLog("No existing save game data");
			break;
			
		case NO_ERROR:
			if (saveGame != null) {
				// With no current game, or right after a user-chosen conflict resolution, the
				// loaded game must replace whatever is in memory.
				boolean needsReload = currentSaveGame == null || conflicted;
				if (needsReload) {
					debugLog("Reloading the game will be necessary because currentSaveGame is null or there was a conflict (currentSaveGame=%s, conflicted=%s)", currentSaveGame, conflicted);
				}
				// If the loaded game differs from the live game, it is compared again against the
				// data last saved, so edits made in memory since the last save do not on their own
				// force a reload.
				if (!needsReload) {
					needsReload = shouldReplaceCurrentGameWithGame(currentSaveGame, saveGame);
					debugLog("shouldReplaceCurrentGameWithGame(currentSaveGame, saveGame)=%s", needsReload);
					if (needsReload && currentSaveGame.lastSaveData != null) {
						// lastSaveData is cleared for reload only when it still holds the very
						// same gameData object as the live game.
						if (currentSaveGame.gameData == currentSaveGame.lastSaveData.getGameData()) {
							currentSaveGame.lastSaveData.clearGameDataForReload();
						}
						needsReload = shouldReplaceCurrentGameWithGame(createSaveGameFromData(currentSaveGame.lastSaveData), saveGame);
						debugLog("shouldReplaceCurrentGameWithGame(currentSaveGame.lastSaveData, saveGame)=%s", needsReload);
					}
				}


				// On reload the live game is merged into the loaded one before being resigned, the
				// time of the conflict dialog is stored, and the scene is reloaded before
				// did-reload is posted.
				if (needsReload) {
					Dictionary userInfo = Dictionary.dictionaryWithObjectsAndKeys(savedGameLoadReloadReason, DATA_RELOAD_REASON_KEY);
					NotificationCenter.getDefaultCenter().postNotification(DATA_WILL_RELOAD_NOTIFICATION, this, userInfo);

					Analytics.logEvent("Data synced after signin");
					if (currentSaveGame != null) {
						saveGame.merge(currentSaveGame);
						currentSaveGame.resignCurrentGame();

						Preferences.getSharedPreferences().set("lastTimeConflictDialogShown", TimeUtils.currentDate());
					}

					conflicted = false;

					currentSaveGame = saveGame;
					currentSaveGame.becomeCurrentGame();
					dataDidReload();
					GameScene.logPreexistingUserEvent();
					NotificationCenter.getDefaultCenter().postNotification(DATA_DID_RELOAD_NOTIFICATION, this, userInfo);
				} else {
					// No reload needed; merge the loaded data into the current game.
					currentSaveGame.merge(data);
				}
			}

			didLoadGame();
		break;
			
		// The dialog reports the error but leaves the backing open, so with a fresh game from the
		// final block the next save writes over the unreadable record.
		case BAD_CHECKSUM:
		case DESERIALIZATION_ERROR:
		case INCOMPREHENSIBLE_DATA:
		case IO_ERROR:
		case VALIDATION_ERROR: {
			Exception exception = error.getException();
			if (exception != null) {
				Log.tagE(TAG, "Exception loading game data.", exception);
			}

			displayMessage(Message.ERROR_LOADING_DATA, error.code.toUserFriendlyString());
			break;
		}

		// reportIncompatibleVersionError sets savingDisabled so the newer record is not
		// overwritten; with the cheat flag set the record is ignored and a fresh game is created
		// below.
		case INCOMPATIBLE_DATA:
			if( !CheatCodes.discardIncompatibleDataOnSignIn ) {
				reportIncompatibleVersionError(error);
			}
			break;
		default:
			Log.tagW(TAG, "Unhandled error: " + error.code);

			displayMessage(Message.UNKNOWN_ERROR_LOADING_DATA, error.code.toUserFriendlyString());
			break;
		}
		
		// Ensures that every path through this method leaves a current game once the backing is
		// open.
		if (currentSaveGame == null) {
			Dictionary userInfo = Dictionary.dictionaryWithObjectsAndKeys(savedGameLoadReloadReason, DATA_RELOAD_REASON_KEY);
			NotificationCenter.getDefaultCenter().postNotification(DATA_WILL_RELOAD_NOTIFICATION, this, userInfo);
			makeNewSaveGame();
			dataDidReload();
			NotificationCenter.getDefaultCenter().postNotification(DATA_DID_RELOAD_NOTIFICATION, this, userInfo);
		}
	}

	// ************* Save Game Pausing and Resuming ************** //
	void onPause() {
		// paused is set before saving so a backing callback arriving during the save sees the app
		// as paused.
		synchronized (pausedLock) {
			paused = true;
		}
		debugLog( "onPause: saving on leave");
		// The backing is closed on pause only when neither the multiplayer nor the error lock is
		// held.
		saveOnLeave(getAutomaticallyOpenAndCloseBackingOnPauseAndResume());
	}

	/**
	 * The Director is stopped first so game state cannot change while it is written; the backing
	 * is then always closed, whatever the locks say.
	 */
	void onShutdown() {
		// Ensure that the director does not continue running during the shutdown
		synchronized (pausedLock) {
			paused = true;
		}
		debugLog("onShutdown: saving on leave");
		Director.stop(true);
		Assert.isFalse(Director.isRunning(), "Director is running");

		// Close the backing even if lockedForMultiplayer is true.
		saveOnLeave(true);
	}

	/**
	 * paused is cleared at once, but the reopen runs later on the main thread, where the backing
	 * flags are read.
	 */
	void onResume() {
		synchronized (pausedLock) {
			paused = false;
		}

		debugLog("onResume: scheduling runnable");
		Director.runOnMainThread("onResume", () -> {
			// If save everything is not locked for multiplayer stuff and the backing is not open, reopen it.
			if (getAutomaticallyOpenAndCloseBackingOnPauseAndResume() && !backingOpen && !backingOpening) {
				debugLog("onResume: opening backing");
				// If we're opening the game, it's about to be ready. Let people know!
				setBackingOpening(true);
				NotificationCenter.getDefaultCenter().postNotification(CLOUD_SAVING_MIGHT_BECOME_READY_NOTIFICATION, this);
				backing.open(this);
			} else {
				debugLog("onResume: not opening backing (automaticallyOpenAndCloseBackingOnPauseAndResume=%s, backingOpen=%s, backingOpening=%s)",
						getAutomaticallyOpenAndCloseBackingOnPauseAndResume(),
						backingOpen,
						backingOpening);
			}
			if (currentSaveGame != null) {
				// Restarts the timer that willSaveForPause paused during the pause save.
				currentSaveGame.gameTimer.resume();
			}

		});
	}
	
	/**
	 * True when neither lock is held.
	 */
	private boolean getAutomaticallyOpenAndCloseBackingOnPauseAndResume() {
		return !lockedForMultiplayer && !lockedForError;
	}
	
	/**
	 * Causes the SaveManager to not close the backing when it saves the game upon leaving the app. 
	 */
	public void setLockedOpenForMultiplayer(boolean locked) {
		lockedForMultiplayer = locked;
	}
	
	/**
	 * Saves with inAdditionalThread set, so the pause actions run and the game accepts use from
	 * the calling thread; the backing is closed only on request.
	 */
	private void saveOnLeave(boolean closeBacking) {
		if (backingOpen) {
			debugLog("Saving game because user is leaving the game. Will%s close backing.", closeBacking ? "" : " not");
			willSaveForPause();
			saveData(false, true);
			if (closeBacking) {
				debugLog("Closing backing.");
				backing.close();
				backingOpen = false;
				LocalMultiplayerStatsManager.saveGameClosed();
				{
					debugLog("Cloud save is no longer ready because the user is leaving the game.");
					NotificationCenter.getDefaultCenter().postNotification(CLOUD_SAVING_NOT_READY_NOTIFICATION, this);
				}
			}
			debugLog("Finished saving game because user is leaving the game.");
		} else {
			debugLog("Not saving the game even though the user is leaving the game because the backing isn't open.");
		}
	}
	
	/**
	 * Merges two data records into one. It should be thread-safe to call this function if is called on a copy of the save game.
	 */
	@Override
	public ConflictResolution handleConflict(SaveBacking.Record localRecord, SaveBacking.Record remoteRecord, String conflictKey) {
		IssueManager.LogIssue(IssueManager.IssueType.DATA_LOSS, "handleConflict");

		// If we are supposed to stop opening, return a CANCEL resolution, and make sure our backing variables are up to date.
		if (stopOpeningBecauseAppIsPaused()) {
			backingOpen = false;
			setBackingOpening(false);
			return ConflictResolution.getCancelResolution();
		}
		ConflictResolution toReturn = doHandleConflict(localRecord, remoteRecord, conflictKey);
		if (toReturn.type == ConflictResolutionType.CANCEL) {
			// The open ends here; tell the open result listeners that it ended in a conflict.
			backingOpen = false;
			setBackingOpening(false);
			Director.runOnMainThread("handleConflict", () -> notifyOpenResultListeners(OpenResult.CONFLICT));
		}
		return toReturn;
	}
	
	/**
	 * Rules are tried in order: local missing takes remote; remote missing takes local; an
	 * incompatible version on either side cancels; both unreadable takes remote; both readable are
	 * merged; one unreadable takes the other. Local is parsed first and remote only if local has
	 * data.
	 */
	private ConflictResolution doHandleConflict(SaveBacking.Record localRecord, SaveBacking.Record remoteRecord, String conflictKey) {
		debugLog("Conflict! localRecord=%s, remoteRecord=%s", localRecord, remoteRecord);
		ByRefParameter<MainData> localData = new ByRefParameter<>();
		ByRefParameter<MainData> remoteData = new ByRefParameter<>();
		SaveError localError = loadMainRecord(localRecord.data, localData);
		
		// If there is no local data, just take the cloud data.
		if (localError.code == ErrorCode.NO_DATA) {
			return ConflictResolution.getRemoteResolution();
		} 

		// If there is no cloud data, just take the local data.
		SaveError remoteError = loadMainRecord(remoteRecord.data, remoteData);
		if (remoteError.code == ErrorCode.NO_DATA) {
			return ConflictResolution.getLocalResolution();
		}
		
		// The version dialog must be shown on the main thread, and the sync is cancelled so
		// neither record is replaced.
		if (!CheatCodes.discardIncompatibleDataOnSignIn && (localError.code == ErrorCode.INCOMPATIBLE_DATA || remoteError.code == ErrorCode.INCOMPATIBLE_DATA)) {
			Director.runOnMainThread("doHandleConflict", () -> {
				if (localError.code == ErrorCode.INCOMPATIBLE_DATA) {
					reportIncompatibleVersionError(localError);
				} else {
					reportIncompatibleVersionError(remoteError);
				}
				
			});
			
			debugLog("Aborting sync due to version error");
			return ConflictResolution.getCancelResolution();
		}
		
		if (localError.code != ErrorCode.NO_ERROR && remoteError.code != ErrorCode.NO_ERROR) {
			// If both are invalid, just take remote data and hope for the best.
			debugLog("Data conflict: Local and remote data are both invalid. Using remote data, though it will probably result in an error and a new game.");
			return ConflictResolution.getRemoteResolution();
		}
		
		// Both records are readable: the side to keep is chosen below, the other is merged into
		// it, and the result is returned as a new record.
		if (localError.code == ErrorCode.NO_ERROR && remoteError.code == ErrorCode.NO_ERROR) {

			ByRefParameter<Integer> playerLevel = new ByRefParameter<Integer>();
			if (isNonmergeableDataTrivial(localData.value)) {
				debugLog("Data conflict: Nonmergeable local data is trivial, so using remote data");
				// it does not require user interaction to merge them
				nextConflictResolution = ConflictResolution.getRemoteResolution();
			} else if (isNonmergeableDataTrivial(remoteData.value)) {
				debugLog("Data conflict: Nonmergeable remote data is trivial, so using local data");
				nextConflictResolution = ConflictResolution.getLocalResolution();
			} else if (isPlayerLevelSignificantlyHigher(localData.value, remoteData.value, playerLevel)) {
				debugLog("Data conflict: Remote data has player level of 1 and local data has a level of "+playerLevel.value+", so using local data");
				nextConflictResolution = ConflictResolution.getLocalResolution();

				// Log to Crashlytics that a save game with an insignificant player level was discarded.
				FirebaseCrashlytics.getInstance().recordException(new InsignificantPlayerLevelDuringConflictResolutionException("Discarding remote save game because it has a player level of 1 and the other option has a player level of " + playerLevel.value));
			} else if (isPlayerLevelSignificantlyHigher(remoteData.value, localData.value, playerLevel)) {
				debugLog("Data conflict: Local data has player level of 1 and remote data has a level of "+playerLevel.value+", so using remote data");
				nextConflictResolution = ConflictResolution.getRemoteResolution();

				// Log to Crashlytics that a save game with an insignificant player level was discarded.
				FirebaseCrashlytics.getInstance().recordException(new InsignificantPlayerLevelDuringConflictResolutionException("Discarding local save game because it has a player level of 1 and the other option has a player level of " + playerLevel.value));
			} else if (conflictResolutionRequiresUserAction(localData.value, remoteData.value)) {
				// this should present the dialog so user can resolve the conflict
				conflicted = true;

				debugLog("Data conflict: Conflict resolution requires user action");
				// check to see if the conflict was resolved
				if (!ObjectUtil.isEqual(conflictKey, resolvedConflictKey)) {
					// a user hasn't chosen to use remote or local data for this conflict yet
					if (resolvedConflictKey != null) {
						debugLog("conflict key (%s) does not match resolved key (%s); discarding conflict resolution %s", conflictKey, resolvedConflictKey, nextConflictResolution.type);
					}
					nextConflictResolution = ConflictResolution.getCancelResolution();
				}

				// if there's still no conflict resolution set, present the conflict to the user and abort the sync
				if (nextConflictResolution.type != ConflictResolutionType.LOCAL && nextConflictResolution.type != ConflictResolutionType.REMOTE) {
					IssueManager.LogIssue(IssueManager.IssueType.DATA_LOSS, "Data conflict: Detected a merge conflict that requires user input");
					
					createSaveGameFromData(localData.value).merge(remoteData.value);
					createSaveGameFromData(remoteData.value).merge(localData.value);
					
					// if the backing is opening again, we shouldn't display this dialog.
					Director.runOnMainThread("doHandleConflict2", () -> {
						// By the time this runs on the main thread another open may have started;
						// the dialog is skipped then, as that open will report its own conflict.
						if (!backingOpening) {
							debugLog("Data conflict: Backing not opening, so presenting conflict to user");
							presentConflictToUser(localData.value, remoteData.value, conflictKey);
						} else {
							debugLog("Data conflict: Backing opening, so not presenting conflict to user");
						}
					});
					debugLog("Data conflict: Aborting sync to wait for user input on conflict resolution");
					// abort the sync, so we don't change anything just yet.
					return ConflictResolution.getCancelResolution();
				}
			} else {
				// if the conflicted fields are not "important", arbitrarily decide which one is right
				debugLog("Data conflict: Unimportant data, arbitrarily choosing local data");
				nextConflictResolution = ConflictResolution.getLocalResolution();
			}
			
			// The kept side is changed in place by merging the other side into it.
			MainData dataToChange = nextConflictResolution.type == ConflictResolutionType.LOCAL ? localData.value : remoteData.value;
			MainData mergingData = nextConflictResolution.type == ConflictResolutionType.LOCAL ? remoteData.value : localData.value;
			
			// Reset conflict resolution for further resolutions
			nextConflictResolution = ConflictResolution.getCancelResolution();
			resolvedConflictKey = null;
			
			// since SaveGames use a lot of the same objects, we probably don't want to use the same SaveGame to do merging.
			// so instead we'll be safe and create a new SaveGame object here.
			SaveGame resultSaveGame = createSaveGameFromData(dataToChange);
			resultSaveGame.merge(mergingData);
			// this will ensure that the byte arrays do not become enormous during the merge.
			dataToChange.clearBytesForMerge();
			// A failed encode cancels the open rather than writing a partial record.
			byte[] newContents = saveRecord(dataToChange);
			if (newContents == null) {
				Log.tagW(TAG, "Unable to produce new record when merging data.");
				return ConflictResolution.getCancelResolution();
			} else {
				// The screenshot URI follows the kept side, while the description and play time
				// come from the merged game.
				Uri image = (dataToChange == localData.value ? localRecord : remoteRecord).screenshotURI;
				return ConflictResolution.getResolutionWithValue(new SaveBacking.Record(newContents, image, getDescription(resultSaveGame), getTimePlayed(resultSaveGame)));
			}
		}
		
		// Exactly one side is unreadable here; the readable side is kept, and the user is told on
		// the main thread which side was lost.
		final Message message;
		final String messageText;
		final ConflictResolution resolution;
		if (localError.code != ErrorCode.NO_ERROR) {
			// If we got an error reading the local data, then take the cloud data
			message = Message.ERROR_LOADING_CONFLICT_LOCAL_DATA;
			messageText = localError.code.toUserFriendlyString();
			resolution = ConflictResolution.getRemoteResolution();
		} else {
			// Otherwise, the remote data had the error. Take the local data.
			message = Message.ERROR_LOADING_CONFLICT_REMOTE_DATA;
			messageText = remoteError.code.toUserFriendlyString();
			resolution = ConflictResolution.getLocalResolution();
		}
		Director.runOnMainThread("doHandleConflict3", () -> {
			displayMessage(message, messageText);
		});

		return resolution;
	}

	/**
	 * Each listener runs once; one that throws is logged and the rest still run, and the list is
	 * emptied afterwards so the next open starts with no listeners.
	 */
	private void notifyOpenResultListeners(OpenResult result) {
		Assert.isTrue(Director.isMainThread(), "notifyOpenResultListeners should be called on the main thread.");
		// Notify and then clear all listeners waiting for the open result
		List<OpenResultListener> listeners = openResultListeners;
		
		for (OpenResultListener listener : listeners) {
			try {
				listener.run(result);
			} catch (Exception e) {
				Log.e("Caught exception notifying sync result listener", e);
			}
		}
		listeners.clear();
	}
	
	/**
	 * appVersion comes from loadMainRecord's minimum-version check and recordVersion from
	 * loadRecord's header check; the app-version message is used whenever appVersion is present.
	 */
	void reportIncompatibleVersionError(SaveError error) {
		savingDisabled = true;
		String currentVersion = error.userInfo.getString("appVersion");
		String recordVersion = error.userInfo.getString("recordVersion");
		if (currentVersion != null) {
			reportIncompatibleVersion(Message.INCOMPATIBLE_VERSION_ERROR, currentVersion);
		} else {
			reportIncompatibleVersion(Message.INCOMPATIBLE_RECORD_VERSION_ERROR, recordVersion);
		}
	}
	
	/**
	 * Handles reopening the data after a conflict. 
	 */
	public void resolve(boolean chooseRemote, final String resolvedConflictKey, final OpenResultListener listener) {
		String logMessage = chooseRemote
				? "User chose remote data to resolve conflict"
				: "user chose local data to resolve conflict";

		IssueManager.LogIssue(IssueManager.IssueType.DATA_LOSS, logMessage);

		Assert.isTrue(Director.isMainThread(), "Resolve should be called from the Director thread only.");
		Assert.isTrue(conflicted && !backingOpen && !backingOpening, "resolve called at inappropriate time: conflicted=%s, backingOpen=%s, backingOpening=%s", conflicted, backingOpen, backingOpening);

		// Handle the user's response
		if (Director.isMainThread() && conflicted && !backingOpen && !backingOpening) {
			nextConflictResolution = chooseRemote ? ConflictResolution.getRemoteResolution() : ConflictResolution.getLocalResolution();
			this.resolvedConflictKey = resolvedConflictKey;
			openResultListeners.add(listener);
			setBackingOpening(true);
			NotificationCenter.getDefaultCenter().postNotification(CLOUD_SAVING_MIGHT_BECOME_READY_NOTIFICATION, this);
			backing.open(this);
		} else if (listener != null) {
			listener.run(OpenResult.ERROR);
		}
	}

	/**
	 * dataHolder stays null unless the record parses, deserializes and validates; mainDataHolder
	 * may still hold the parsed data when only the SaveGame step fails.
	 */
	SaveError loadData(ByRefParameter<SaveGame> dataHolder, ByRefParameter<MainData> mainDataHolder) {
		dataHolder.value = null;
		
		SaveBacking.Record record = backing.getData();
		SaveError mainDataError = loadMainRecord(record.data, mainDataHolder);
		debugLog("Loaded game from record: "+record+" ("+mainDataError+")");
		if (mainDataError.code != ErrorCode.NO_ERROR) {
			return mainDataError;
		}
		
		return loadSaveGameFromMainData(mainDataHolder.value, dataHolder);
	}
	
	/**
	 * Construction failures map to DESERIALIZATION_ERROR, and a false or throwing validate to
	 * VALIDATION_ERROR; dataHolder keeps the built game even when validation fails.
	 */
	SaveError loadSaveGameFromMainData(MainData mainData, ByRefParameter<SaveGame> dataHolder) {
		dataHolder.value = null;
		try {
			dataHolder.value = createSaveGameFromData(mainData);
		} catch(Exception e) {
			Log.tagE(TAG, "Deserialization failed", e);
			return new SaveError(ErrorCode.DESERIALIZATION_ERROR, e);
		}
		
		try {
			if (!dataHolder.value.validate()) {
				Log.tagW(TAG, "Validate returned false");
				return new SaveError(ErrorCode.VALIDATION_ERROR);
			}
		} catch(Exception e) {
			Log.tagE(TAG, "Exception thrown during validation", e);
			return new SaveError(ErrorCode.VALIDATION_ERROR, e);
		}
		return new SaveError(ErrorCode.NO_ERROR);
	}

	/**
	 * This makes sure that all of the savable objects in the MainData object are deserialized.
	 * If an error occurs reading or deserializing the record, this returns an appropriate error, and the mainDataHolder will be null.
	 * @param data The serialized MainData
	 * @param mainDataHolder Is not null if and only if no error occurred.
	 */
	public SaveError loadMainRecord(byte[] data, ByRefParameter<MainData> mainDataHolder) {
		try {
			SaveError toReturn = loadRecord(data, mainDataHolder, MainData.class);
			if (toReturn.code != ErrorCode.NO_ERROR) {
				return toReturn;
			}
			
			MainData mainData = mainDataHolder.value;
			Metadata metadata = mainData.getMetadata();
			if (metadata.minAppVersion > Metadata.CURRENT_APP_VERSION) {
				int major = metadata.minAppVersion/10000;
				int remainder = metadata.minAppVersion - major*10000;
				int minor = remainder/100;
				int sub = remainder - minor*100;
				String minVersionString = "" + major + "." + minor + "." + sub;
				mainDataHolder.value = null;
				Dictionary userInfo = Dictionary.dictionaryWithObjectsAndKeys( minVersionString, "appVersion");
				return new SaveError(ErrorCode.INCOMPATIBLE_DATA, userInfo);
			} else {
		        mainData.deserializeAll();
			}
	        return toReturn;
		} catch (Exception e) {
			mainDataHolder.value = null;
			Log.tagE(TAG, "Error loading record/record metadata", e);
			return new SaveError(ErrorCode.DESERIALIZATION_ERROR, e);
		}
	}

	public SaveResult saveData() {
		return saveData(false);
	}

	public SaveResult saveData(boolean forceNotNecessary) {
		return saveData(forceNotNecessary, false);
	}

	/**
	 * Callable from any thread; compareAndSet queues only the first request, and runRequestedSave
	 * clears the flag before saving, so a request made during a save queues one more.
	 */
	public static void requestSave() {
		SaveManager saveManager = getInstance();
		if (saveManager != null) {
			if (saveManager.saveRequested.compareAndSet(false, true)) {
				Director.runOnMainThread("requestedSave", saveManager::runRequestedSave);
			}
		}

	}

	private void runRequestedSave() {
		saveRequested.set(false);
		saveData();
	}

	/**
	 * Guards run in order, so a closed backing reports ERROR even when no game exists; the finally
	 * block revokes thread access even if saving throws.
	 */
	private SaveResult saveData(boolean forceNotNecessary, boolean inAdditionalThread) {
		if (!backingOpen) {
			debugLog("Not saving because the backing isn't open.");
			return SaveResult.ERROR;
		}
		if (savingDisabled) {
			debugLog("Not saving game because saving is disabled");
			return SaveResult.ERROR;
		}
		if (conflicted) {
			debugLog("Not saving because there is an unresolved conflict.");
			return SaveResult.ERROR;
		}
		if (currentSaveGame == null) {
			debugLog("Not saving because there is no game to save");
			return SaveResult.NOT_REQUIRED;
		}
		if (inAdditionalThread) {
			currentSaveGame.allowUseFromAdditionalThread(Thread.currentThread());
			runPauseRunnables();
		}
		try {
			return checkForIdenticalDataAndSave(forceNotNecessary);
		} finally {
			if (inAdditionalThread) {
				currentSaveGame.disallowUseFromAdditionalThread(Thread.currentThread());
			}
		}

	}

	/**
	 * The game is snapshotted with fresh Metadata, so only non-metadata changes trigger a write;
	 * lastSaveData is replaced only after putData, so a throwing write leaves the previous
	 * baseline.
	 */
	private SaveResult checkForIdenticalDataAndSave(boolean forceNotNecessary) {
		mightSaveData();
		MainData mainData = createDataFromSaveGame(currentSaveGame, new Metadata());
		if (!forceNotNecessary && mainData.dataIdenticalExceptMetadata(currentSaveGame.lastSaveData)) {//If the data is identical (excluding the Metadata objects, which may have changed), there's no need to save
			debugLog("Not saving because nothing important has changed.");
			return SaveResult.NOT_REQUIRED;
		}

		debugLog("Saving record");
		byte[] data = saveRecord(mainData);
		debugLog("Adding record to backing");
		// The record carries the screenshot, a progress description and play time in milliseconds
		// beside the encoded bytes.
		backing.putData(new SaveBacking.Record(data, getScreenshot(currentSaveGame), getDescription(currentSaveGame), getTimePlayed(currentSaveGame)));
		currentSaveGame.lastSaveData = mainData;
		
		return SaveResult.SUCCESS;
	}

	public byte[] saveDataToByteArray(SaveGame game) {
		return saveDataToByteArray(game, null);
	}
	
	/**
	 * Encodes a game in the same record format without touching the backing or lastSaveData.
	 */
	public byte[] saveDataToByteArray(SaveGame game, Metadata metadataToUse) {
		
		return saveRecord(createDataFromSaveGame(game, metadataToUse == null ? new Metadata() : metadataToUse));
	}
	
	/**
	 * Loads recovery data into the backing and closes the backing if open.
	 * @param data The binary data to store in the backing.
	 * @param mainData Output parameter which will have the main data from the record, if no error occurs.
	 * @param disableCloudSave if true, cloud saving is turned off before the backing is reopened.
	 */
	 
	public SaveError loadRecoveryData(byte[] data, /* Output */ByRefParameter<MainData> mainData, final boolean disableCloudSave) {
		if (mainData == null) {
			mainData = new ByRefParameter<>();
		}
		SaveError error = loadMainRecord(data, mainData);
		if (error.code != ErrorCode.NO_ERROR) {
			return error;
		}
		
		// store this data so openSucceeded can use it
		waitingRecoveryData = data;
		
		NotificationCenter.getDefaultCenter().postNotification(CLOUD_SAVING_NOT_READY_NOTIFICATION, this);
		if (backingOpen) {
			closeAndReopenBacking(disableCloudSave, false);
		} else if (backingOpening) {
			// reopen the backing once the current open has finished
			onBackingOpeningDone = () -> {
				closeAndReopenBacking(disableCloudSave, false);
			};
		}
		
		return new SaveError(ErrorCode.NO_ERROR);
	}
	
	/**
	 * Digest is MD5 over SECRET_1, the given slice and SECRET_2; if MD5 is missing a blank 16-byte
	 * array is returned so the header slot length still matches.
	 */
	private byte[] hashData(byte[] data, int offset, int length) {
		try {
			MessageDigest md = MessageDigest.getInstance("MD5");
			md.update(SECRET_1);
			md.update(data, offset, length);
			md.update(SECRET_2);
			byte[] digest = md.digest();
			return digest;
		} catch(NoSuchAlgorithmException e) {
			e.printStackTrace();
			return new byte[16];
		}
	}
	
	/**
	 * Layout: bytes 0-2 the letters P, B, A; bytes 3-4 two ASCII digits; bytes 5-20 the digest;
	 * payload from byte 21. Example: a header reading PBA01 yields INCOMPATIBLE_DATA with
	 * recordVersion "01", while a non-digit in byte 3 or 4 yields INCOMPREHENSIBLE_DATA.
	 */
	private <T> SaveError loadRecord(byte[] data, /* Output */ ByRefParameter<T> dataHolder, Class<T> dataClass) {
		dataHolder.value = null;
		
		if (data == null || data.length == 0) {
			return new SaveError(ErrorCode.NO_DATA);
		}
		
		if (data.length < 21) {
			Log.tagW(TAG, "Data format unrecognized; too short to be a valid record.");
			return new SaveError(ErrorCode.INCOMPREHENSIBLE_DATA);
		}

		byte major = data[3];
		byte minor = data[4];
		if (data[0] != 'P' || data[1] != 'B' || data[2] != 'A' || major < '0' || major > '9' || minor < '0' || minor > '9') {
			Log.tagW(TAG, "Data format unrecognized; starts with "+data[0]+", "+data[1]+", "+data[2]+", "+data[3]+", "+data[4]);
			return new SaveError(ErrorCode.INCOMPREHENSIBLE_DATA);
		}
		
		if (major != '0' || minor != '0') {
			Log.tagW(TAG, "Record version "+((char)major)+((char)minor)+" cannot be loaded.");
			String version = String.valueOf((char)major)+(char)minor;
			return new SaveError(ErrorCode.INCOMPATIBLE_DATA, Dictionary.dictionaryWithObjectsAndKeys(version, "recordVersion"));
		}
		
		// The digest covers only the payload, so any change to it or to bytes 5-20 gives
		// BAD_CHECKSUM.
		byte[] dataHash = hashData(data, 21, data.length - 21);
		for (int i = 0; i < dataHash.length; i++) {
			if (dataHash[i] != data[i+5]) {
				Log.tagW(TAG, "Data is invalid (modified externally?)");
				return new SaveError(ErrorCode.BAD_CHECKSUM);
			}
		}
		
		try {
			// A payload that decodes to some other class is treated as a deserialization error,
			// not a cast failure.
			Object loadedObject = PLStateLoader.decodeObjectWithData(data, 21, data.length - 21, null);
			if (dataClass.isInstance(loadedObject)) {
				dataHolder.value = dataClass.cast(loadedObject);
			}
			
			if (dataHolder.value == null) {
				Log.tagW(TAG, "Expected " + dataClass + " but got " + loadedObject);
				return new SaveError(ErrorCode.DESERIALIZATION_ERROR);
			}
		} catch(Exception e) {
			Log.tagE(TAG, "Deserialization failed", e);
			return new SaveError(ErrorCode.DESERIALIZATION_ERROR, e);
		}
		return new SaveError(ErrorCode.NO_ERROR);
	}
	
	/**
	 * The header is written with a blank digest slot, the object is encoded after it, and the
	 * payload's digest is then copied into bytes 5-20; null is returned if encoding throws.
	 */
	byte[] saveRecord(PLSavable data) {
		ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
		byte[] version = new byte[21];
		version[0] = 'P';
		version[1] = 'B';
		version[2] = 'A';
		version[3] = '0';
		version[4] = '0';
		try {
			outputStream.write(version);
			PLStateSaver.encodeRootObjectToStream(data, outputStream);
		} catch(Exception e) {
			Log.tagE(TAG, "Error saving record", e);
			return null;
		}
		byte[] toReturn = outputStream.toByteArray();
		byte[] dataHash = hashData(toReturn, version.length, toReturn.length - version.length);
		System.arraycopy(dataHash, 0, toReturn, 5, 16);
		
		debugLog("Saving "+toReturn.length+" bytes");
		return toReturn;
	}
	
	/**
	 * Each value has a body in getMessageFormat and a title in getMessageTitleFormat.
	 */
	protected enum Message {
		ERROR_LOADING_DATA,
		UNKNOWN_ERROR_LOADING_DATA,
		ERROR_LOADING_CONFLICT_LOCAL_DATA,
		ERROR_LOADING_CONFLICT_REMOTE_DATA,
		INCOMPATIBLE_VERSION_ERROR,
		INCOMPATIBLE_RECORD_VERSION_ERROR,
		BACKING_NETWORK_ERROR,
		BACKING_SERVICE_ERROR,
		BACKING_UNEXPECTED_ERROR,
		BACKING_SIGNIN_ERROR
	}
	
	/**
	 * Load-error bodies take the error code's user-friendly string, and the backing bodies take
	 * the backing's own message.
	 */
	protected String getMessageFormat(Message message) {
		switch (message) {
		case ERROR_LOADING_DATA:
			return "Game progress will be lost. (%0$s)";
		case UNKNOWN_ERROR_LOADING_DATA:
			return "Game progress will be lost. (%0$s)";
		case ERROR_LOADING_CONFLICT_LOCAL_DATA:
			return "Error in local data detected during sync conflict. (%0$s) Local game will be lost, but remote game is usable.";
		case ERROR_LOADING_CONFLICT_REMOTE_DATA:
			return "Error in remote data detected during sync conflict. (%0$s) Remote game will be lost, but local game is usable.";
		case INCOMPATIBLE_VERSION_ERROR:
			return "You must be running at least version %0$s to load this game.";
		case INCOMPATIBLE_RECORD_VERSION_ERROR:
			return "You must be running the most recent version. (Data version code %0$s)";
		case BACKING_NETWORK_ERROR:
			return "You must be connected to the internet to load your saved game. Please check your internet connection and try again.";
		case BACKING_SERVICE_ERROR:
			return "An error occurred trying to load your saved game from Google Play. (%s) Please check your network connection and try again later. If the problem persists, contact " + MainApplication.getMainApplication().getSupportEmailAddress() + " for assistance.";
		case BACKING_UNEXPECTED_ERROR:
			return "An unexpected error occurred trying to load your saved game from the server. (%s) Please check your network connection and try again later. If the problem persists, contact " + MainApplication.getMainApplication().getSupportEmailAddress() + " for assistance.";
		case BACKING_SIGNIN_ERROR:
			return "An unexpected error occurred trying to load your saved game from the server. (%s) Please make sure you are signed into Google Play and try again later. If the problem persists, contact " + MainApplication.getMainApplication().getSupportEmailAddress() + " for assistance.";
		default:
			return "Unknown message: "+message;
		}
	}

	/**
	 * Titles have no format specifiers, so the parameters that getMessageTitle passes to
	 * String.format are ignored.
	 */
	protected String getMessageTitleFormat(Message message) {
		switch (message) {
			case ERROR_LOADING_DATA:
				return "Error Loading Game";

			case UNKNOWN_ERROR_LOADING_DATA:
				return "Unknown Error";

			case ERROR_LOADING_CONFLICT_LOCAL_DATA:
			case ERROR_LOADING_CONFLICT_REMOTE_DATA:
				return "Error Loading Game";

			case INCOMPATIBLE_VERSION_ERROR:
			case INCOMPATIBLE_RECORD_VERSION_ERROR:
				return "Upgrade Required";

			case BACKING_NETWORK_ERROR:
				return "Connection Failure";

			case BACKING_SERVICE_ERROR:
				return "Load Failure";

			case BACKING_UNEXPECTED_ERROR:
				return "Unexpected Error";

			case BACKING_SIGNIN_ERROR:
				return "Sign-in Failure";

			default:
				return "Unknown title: "+message;
		}
	}

	protected String getMessage(Message message, Object... parameters) {
		return String.format(getMessageFormat(message), parameters);
	}

	protected String getMessageTitle(Message message, Object... parameters) {
		return String.format(getMessageTitleFormat(message), parameters);
	}

	/**
	 * Title and body are formatted with the same parameters and shown in a single dialog.
	 */
	protected void displayMessage(Message message, Object... parameters) {
		String fullMessageTitle = getMessageTitle(message, parameters);
		String fullMessage = getMessage(message, parameters);

		AnimationDialog alertView = AnimationDialog.createDialog(null,
				fullMessageTitle,
				fullMessage,
				"Error",
				"OK", null);
		alertView.show();
	}
	
	/**
	 * Data counts as trivial when its game data has nothing nontrivial, and a conflict against it
	 * is settled without asking the user.
	 */
	protected boolean isNonmergeableDataTrivial(MainData data) {
		return !data.getGameData().hasNontrivialData();
	}

	// True if the second data set is at level 1 and the first is above level 1; the first data set's level is returned through the output parameter.
	private boolean isPlayerLevelSignificantlyHigher(MainData greaterExperienceData, MainData levelOneExperienceData, /* Output */ByRefParameter<Integer> greaterLevel) {
		greaterLevel.value = ExperienceManager.getLevelForExperience(greaterExperienceData.getGameData().playerAttributes.experience);
		int levelOneLevel = ExperienceManager.getLevelForExperience(levelOneExperienceData.getGameData().playerAttributes.experience);
		// Only a side at exactly level 1 loses to a side above level 1; two sides above level 1
		// both return false and fall through to the next rule.
		return levelOneLevel == 1 && greaterLevel.value > 1;
	}
	
	/**
	 * Any difference between the two game data sets sends the conflict to the user.
	 */
	protected boolean conflictResolutionRequiresUserAction(MainData data1, MainData data2) {
		return data1.getGameData().differsFrom(data2.getGameData());
	}
	
	/**
	 * The loaded game replaces the current one only if its game data differs from the current
	 * game's.
	 */
	protected boolean shouldReplaceCurrentGameWithGame(SaveGame currentLogicalGame, SaveGame game) {
		return game.gameData.differsFrom(currentLogicalGame.gameData);
	}
	
	protected void presentConflictToUser(MainData localData, MainData remoteData, String conflictKey) {
		MainApplication.getMainApplication().presentConflictToUser(localData, remoteData, conflictKey);
	}
	
	/**
	 * A new game starts from empty data sets, with the Tapjoy balance applied right away.
	 */
	protected SaveGame createNewSaveGame() {
		IssueManager.LogIssue(IssueManager.IssueType.DATA_LOSS, "new SaveGame created");
		SaveGame toReturn = new SaveGame(new GameData(), new DiscardableData(), new MergeableData());
		setTapjoyCurrencyInGame(toReturn);
		return toReturn;
	}
	
	protected SaveGame createSaveGameFromData(MainData data) {
		return new SaveGame(data);
	}
	
	/**
	 * Used for every save and for the identical-data check, always with the Metadata given.
	 */
	protected MainData createDataFromSaveGame(SaveGame game, Metadata metadata) {
		return new MainData(game, metadata);
	}
	
	protected void willSaveForPause() {
		// We don't want the timer counting up while saving.
		if( currentSaveGame != null) {
			currentSaveGame.gameTimer.pause();
		}
	}


	/**
	 * Called once the new game is current, before did-reload is posted.
	 */
	protected void dataDidReload() {
		MainApplication.getMainApplication().reloadGameScene();
	}

	/**
	 * Runs after every NO_ERROR load, whether the loaded game replaced the current one or was
	 * merged into it.
	 */
	protected void didLoadGame() {
		LocalMultiplayerStatsManager.saveGameOpened(currentSaveGame);
		setTapjoyCurrencyInGame(currentSaveGame);
	}
	
	/**
	 * Stats and timer are brought up to date before the snapshot, so the saved play time and
	 * analytics match the moment of saving.
	 */
	protected void mightSaveData() {
		currentSaveGame.gameData.stats.setAnalyticsVariables();
		currentSaveGame.gameTimer.update();
	}
	
	/**
	 * lockedForError stops automatic open and close while the dialogs are up. The first dialog
	 * opens the store; the second either opens the store and repeats this method, or signs out,
	 * re-enables saving and reopens the backing.
	 */
	protected void reportIncompatibleVersion(Message message, Object... parameters) {
		lockedForError = true;
		// The upgrade required dialog

		String fullMessageTitle = getMessageTitle(message, parameters);
		String fullMessage = getMessage(message, parameters);

		AnimationDialog alertView = AnimationDialog.createDialog(null,
				fullMessageTitle,
				fullMessage,
				"Upgrade Now",
				"Upgrade", null);

		alertView.showNonModal(() -> {
			// The dialog has been dismissed; open the store.
			AppInstanceInfo.getCurrentAppInstanceInfo().getStore().openStore();

			// Unsafe to Load confirmation
			AnimationDialog dialog = AnimationDialog.createDialog(null,
					"Unsafe to load data",
					"You need to upgrade to the latest version to play.",
					"Upgrade Now",
					"Upgrade",
					"Sign Out");

			dialog.showNonModal(() -> {
				lockedForError = false;
				if (dialog.getResult() == DialogView.DialogResult.OK) {
					AppInstanceInfo.getCurrentAppInstanceInfo().getStore().openStore();

					// Show the upgrade dialog again.
					reportIncompatibleVersion(message, parameters);
				} else {
					// The user chose to sign out instead of upgrading.
					if (backingOpen) {
						signOut(true);
					}

					GoogleGameServicesInterface.getInstance().signOut();

					savingDisabled = false;

					reopen();
				}
			});
		});
	}

	/**
	 * Skipped entirely once cloud saving was turned off through data recovery. Otherwise two
	 * dialogs follow; the second signs out without resetting the game, signs out of Google Play
	 * and reopens, so the next open uses the local save.
	 */
	private void reportErrorAndSignOut(Message message, Object... parameters) {
		IssueManager.LogIssue(IssueManager.IssueType.DATA_LOSS, "reportErrorAndSignOut. Message: " + getMessage(message, parameters));
		if (Preferences.getSharedPreferences().getBoolean("cloudSaveDisabledViaDataRecovery")) {
			return;
		}
		IssueManager.LogIssue(IssueManager.IssueType.DATA_LOSS, "reportErrorAndSignOut: presenting dialog");

		lockedForError = true;
		// The failed to load dialog
		String fullMessageTitle = getMessageTitle(message, parameters);
		String fullMessage = getMessage(message, parameters);

		AnimationDialog alertView = AnimationDialog.createDialog(null,
				fullMessageTitle,
				fullMessage,
				"Error Loading",
				"Okay", null);
		alertView.setCanDismissWithEscape(false);
		alertView.showNonModal(() -> {
			// When the failed load dialog's completion handler is called, we know they've pressed "Okay".
			IssueManager.LogIssue(IssueManager.IssueType.DATA_LOSS, "reportErrorAndSignOut: presenting second dialog");

			lockedForError = false;
			AnimationDialog dialog = AnimationDialog.createDialog(
					null,
					"Error Loading",
					"Unable to load previous game. You will be signed out of Google Play and your local save will be used.",
					null,
					"Sign Out", null
			);
			dialog.showNonModal(() -> {
				lockedForError = false;
				if (backingOpen) {
					// Sign out without resetting the game.
					IssueManager.LogIssue(IssueManager.IssueType.DATA_LOSS, "reportErrorAndSignOut: backing open, signing out but not resetting game");
					signOut(false);
				} else {
					IssueManager.LogIssue(IssueManager.IssueType.DATA_LOSS, "reportErrorAndSignOut: backing not open");
				}

				IssueManager.LogIssue(IssueManager.IssueType.DATA_LOSS, "reportErrorAndSignOut: backing open, signing out of Google Play");
				GoogleGameServicesInterface.getInstance().signOut();
				reopen();
			});
		});
	}

	/**
	 * The game is not used; the image is the app's drawable named "snapshot", and any failure
	 * yields null.
	 */
	private Bitmap getScreenshot(SaveGame game) {
		try {
			Context context = ConcreteApplication.getConcreteApplication();
			int imageResource = context.getResources().getIdentifier("snapshot", "drawable", context.getPackageName());
			return BitmapFactory.decodeResource(context.getResources(), imageResource);
		} catch (Exception e) {
			Log.tagE(TAG, "Unable to load banner", e);
		}
		return null;
	}
	
	/**
	 * An in-progress normal series is described by its name, plus the round for multi-game
	 * tournaments. Otherwise the career is scanned in circuit and tournament order, and the last
	 * tournament reached within the advancing places sets the position; the next tournament, or
	 * the next circuit's first, is shown as "Ready for", and "Level" is the fallback.
	 */
	private String getDescription(SaveGame game) {
		GameState currentState = game.gameStates.getCurrentState(GameSeries.Category.Normal);
		if (currentState != null) {
			GameSeries series = currentState.getSeries();
			String description = series.getSeriesDisplayName();
			Tournament tournament = series.getTournament();
			if (tournament != null && tournament.getNumberOfGames() > 1) {
				description = description + ", round " + series.gamesStarted();
			}
			return description;
		}
		
		// Example: with three tournaments per circuit and the last advance at circuit 0, index 2,
		// the next tournament is circuit 1, tournament 0; with no advance at all the index stays
		// -1 and circuit 0, tournament 0 is shown.
		int largestAdvancedIndex = -1;
		int largestAdvancedCircuitIndex = 0;
		int numberOfCircuits = Circuit.getCircuitCount(Circuit.CircuitType.CAREER);
		for (int circuitIndex = 0; circuitIndex < numberOfCircuits; circuitIndex++) {
			Circuit careerCircuit = Circuit.getCircuit(Circuit.CircuitType.CAREER, circuitIndex);
			int tournamentCount = careerCircuit.getTournamentCount();
			for (int tournamentIndex = 0; tournamentIndex < tournamentCount; tournamentIndex++) {
				Tournament careerTournament = careerCircuit.getTournament(tournamentIndex);
				int bestPlace = game.tournamentResults.getBestPlace(careerTournament.getIdentifier());
				if (bestPlace != 0 && bestPlace <= careerTournament.getNumberOfAdvancedPlayers()) {
					largestAdvancedCircuitIndex = circuitIndex;
					largestAdvancedIndex = tournamentIndex;
				}
			}
		}
		
		Circuit circuit = Circuit.getCircuit(Circuit.CircuitType.CAREER, largestAdvancedCircuitIndex);
		int numberOfTournaments = circuit.getTournamentCount();
		Tournament upcoming = null;
		if (numberOfTournaments > largestAdvancedIndex+1) {
			upcoming = circuit.getTournament(largestAdvancedIndex+1);
		} else if (numberOfCircuits > largestAdvancedCircuitIndex+1) {
			upcoming = Circuit.getCircuit(Circuit.CircuitType.CAREER, largestAdvancedCircuitIndex+1).getTournament(0);
		}
		
		if (upcoming != null) {
			return "Ready for " + upcoming.getName();
		}
		return "Level " + game.experienceManager.getLevel();
	}

	private long getTimePlayed(SaveGame game) {
		// Example: a timer value of 12.3456 becomes 12345 after multiplying by 1000 and
		// truncating.
		return (long)(game.gameTimer.getValue()*1000.0);
	}

	/**
	 * Can arrive on any thread, so all handling runs on the main thread; clearing backingOpening
	 * first lets any deferred recovery reopen run, then listeners get FAILED before the error
	 * dialog.
	 */
	@Override
	public void openFailed(final SaveBackingErrorCode errorCode, final String message) {
		debugLog("openFailed(%s, %s)", errorCode, message);
		// Make sure this is done on the Director thread.
		Director.runOnMainThread("openFailed", () -> {
			setBackingOpening(false);
			notifyOpenResultListeners(OpenResult.FAILED);

			switch (errorCode) {

				case NETWORK_ERROR:
					reportErrorAndSignOut(Message.BACKING_NETWORK_ERROR, message);
					break;
				case SERVICE_ERROR:
					reportErrorAndSignOut(Message.BACKING_SERVICE_ERROR, message);
					break;
				case SIGN_IN_ERROR:
					reportErrorAndSignOut(Message.BACKING_SIGNIN_ERROR, message);
					break;
				default:
					reportErrorAndSignOut(Message.BACKING_UNEXPECTED_ERROR, message);
			}
		}, false);
	}

	/**
	 * True only when the app is paused and neither lock is held; with a lock held the open or
	 * conflict goes ahead even while paused.
	 */
	private boolean stopOpeningBecauseAppIsPaused() {
		synchronized (pausedLock) {
			if (paused) {// Sometimes the Director isn't running when we get the ready or onConflict callback.
				debugLog("Director wasn't running when open succeeded or conflict received. Closing backing now.");
				if (getAutomaticallyOpenAndCloseBackingOnPauseAndResume()) {
					return true;
				} else {
					debugLog("Not closing backing because getAutomaticallyOpenAndCloseBackingOnPauseAndResume()=false. Proceeding to allow opening to succeed or conflict be handled when the app is resumed.");
				}
			}
			return false;
		}
	}
	
	/**
	 * The pause check runs on the callback thread and again after the hop to the main thread,
	 * since this method calls itself there.
	 */
	@Override
	public void openSucceeded() {
		debugLog("Save backing open succeeded");
		if (stopOpeningBecauseAppIsPaused()) {
			setBackingOpening(false);
			backingOpen = false;
			backing.close();
			return;
		}
		// Make sure this is called on the director thread, in case a dialog should be shown.
		if (!Director.isMainThread()) {
			Director.runOnMainThread("openSucceeded", this::openSucceeded);
			return;
		}
		
		// Recovery data is waiting to be merged into the backing
		if (waitingRecoveryData != null) {
			debugLog("SaveManager.openSucceeded(): Waiting recovery data exists");
			SaveBacking.Record theDataRecord = new SaveBacking.Record(waitingRecoveryData);
			ConflictResolution resolution = handleConflict(backing.getData(), theDataRecord, "recovery");
			if (resolution.type == ConflictResolutionType.CANCEL || !backingOpening) {
				// the conflict was not resolved here; close the backing
				setBackingOpening(false);
				backingOpen = false;
				backing.close();
				return;
			}
			// done with this waiting data now
			waitingRecoveryData = null;
			// use the recovery data for the active game data
			if (resolution.type == ConflictResolutionType.REMOTE) {
				backing.putData(theDataRecord);
			} else if (resolution.type != ConflictResolutionType.LOCAL) {
				backing.putData(resolution.newData);
			}
		}
		
		// Listeners hear SUCCESS before the game is loaded, and READY is posted only after
		// handleLoadingGame has set a current game.
		notifyOpenResultListeners(OpenResult.SUCCESS);
		setBackingOpening(false);
		backingOpen = true;
		ByRefParameter<SaveGame> loadedGame = new ByRefParameter<>();
		ByRefParameter<MainData> mainData = new ByRefParameter<>();
		SaveError error = loadData(loadedGame, mainData);
		handleLoadingGame(error, loadedGame.value, mainData.value);
		
		{
			debugLog("Cloud save is now ready.");
			NotificationCenter.getDefaultCenter().postNotification(CLOUD_SAVING_READY_NOTIFICATION, this);
		}
		// The queue is copied and cleared before running, so an action that calls runWhenReady
		// again does not loop here, and one that throws does not stop the rest.
		List<Runnable> old = new ArrayList<Runnable>(runWhenOpenSucceeds);
		runWhenOpenSucceeds.clear();
		for( Runnable r : old ) {
			try {
				r.run();
			} catch(Exception e) {
				Log.tagE(TAG, "Error running runnable scheduled using runWhenReady after open succeeded.", e);
			}
		}
	}

	/**
	 * Called by the notification center when the Tapjoy balance changes.
	 */
	private void tapjoyCurrencyChanged(Notification notification) {
		updateTapjoyCurrency();
	}

	public void updateTapjoyCurrency() {
		if (currentSaveGame!=null) {
			setTapjoyCurrencyInGame(currentSaveGame);
		}
	}

	/**
	 * A negative balance is taken as unknown and leaves the game's premium currency alone.
	 */
	private void setTapjoyCurrencyInGame(SaveGame game) {
		int tapjoyCurrency = TapjoyManager.getTapjoyCurrency();
		// Don't update the currency if it's invalid.
		if (game != null && tapjoyCurrency >= 0) {
			game.currency.premium.updateTotalAwardedFromTapjoyOffers(tapjoyCurrency);
		}
	}

	/**
	 * Acts only while the backing is open; it posts will-reload but no did-reload and keeps
	 * currentSaveGame, so the game is reloaded by a later open.
	 */
	public void resetCloudData() {
		if (backingOpen) {
			Dictionary userInfo = Dictionary.dictionaryWithObjectsAndKeys(DATA_RELOAD_REASON_LOGOUT, DATA_RELOAD_REASON_KEY);
			NotificationCenter.getDefaultCenter().postNotification(DATA_WILL_RELOAD_NOTIFICATION, this, userInfo);
			debugLog("Cloud save is no longer ready because cloud data is being reset.");
			NotificationCenter.getDefaultCenter().postNotification(CLOUD_SAVING_NOT_READY_NOTIFICATION, this);
			backing.resetData();
			backingOpen = false;
			conflicted = false;
		}
	}
	
	/**
	 * Main thread only; a null action is ignored, and others run at once if the backing is open or
	 * wait, in order, for the next successful open.
	 */
	public static void runWhenReady(Runnable runnable) {
		Assert.isTrue(Director.isMainThread(), "runWhenReady must be called from the main Director thread.");
		if (runnable == null) {
			return;
		}
		SaveManager saveManager = getInstance();
		if (saveManager != null && saveManager.backingOpen) {
			runnable.run();
		} else {
			runWhenOpenSucceeds.add(runnable);
		}
	}
	
	/**
	 * Never thrown; it is created only to be recorded in Crashlytics as a non-fatal exception.
	 */
	private class InsignificantPlayerLevelDuringConflictResolutionException extends RuntimeException {
		InsignificantPlayerLevelDuringConflictResolutionException(String message) {
			super(message);
		}
	}

	// ******* Safe Pause Saving Support ******* //
	private void runPauseRunnables() {
		debugLog("Running pause runnables in SaveManager");
		synchronized (runOnPause) {
			IterableList.FastIterator<RunnableWith1Parameter<SaveGame>> fastIterator = runOnPause.safeEnumerate();
			for (RunnableWith1Parameter<SaveGame> r : fastIterator.get()) {
				try {
					r.run(currentSaveGame);
				} catch (Exception e) {
					FirebaseCrashlytics.getInstance()
							.log("Exception running pause runnable in SaveManager. Ignoring");
					FirebaseCrashlytics.getInstance().recordException(e);
				}
			}
			fastIterator.finishIteration();
		}
		debugLog("Finished running pause runnables in SaveManager");
	}

	public void runBeforePause(RunnableWith1Parameter<SaveGame> r) {
		synchronized (runOnPause) {
			runOnPause.add(r);
		}
	}

	public void cancelRunBeforePause(RunnableWith1Parameter<SaveGame> r) {
		synchronized (runOnPause) {
			runOnPause.remove(r);
		}
	}

	/**
	 * The static flag makes the reopen apply data upgrades again and rewrite the stored record;
	 * returns false without doing anything when the backing is not open.
	 */
	public boolean forceDataUpgrade() {
		if (backingOpen) {
			// this ensures that whatever record is persisted will be rewritten with the upgrades applied.
			debugLog("forcing data to be upgraded again, overwriting existing data.");
			CheatCodes.forceDataUpgrade = true;
			backingOpen = false;
			backing.close();
			NotificationCenter.getDefaultCenter().postNotification(CLOUD_SAVING_NOT_READY_NOTIFICATION, this);
			setBackingOpening(true);
			NotificationCenter.getDefaultCenter().postNotification(CLOUD_SAVING_MIGHT_BECOME_READY_NOTIFICATION, this);
			backing.open(this);
			return true;
		}
		debugLog("can't force data to be upgraded again as the backing is not open.");
		return false;
	}

	/**
	 * Called on the main thread by notifyOpenResultListeners, or directly by resolve with ERROR
	 * when its preconditions fail.
	 */
	public interface OpenResultListener {
		public void run(OpenResult result);
	}

	/**
	 * SUCCESS comes from openSucceeded, CONFLICT whenever doHandleConflict returns CANCEL, FAILED
	 * from openFailed, and ERROR from resolve.
	 */
	public enum OpenResult {
		SUCCESS,
		CONFLICT,
		FAILED,
		ERROR
	}
}
