/*
 * Opens cloud saves through a wrapped SnapshotsSaveBacking, and when no snapshot or an empty one
 * is found, tries to convert data kept in the older cloud save structures into a new snapshot.
 * open runs a chain of asynchronous callbacks: check for an existing snapshot, open a new one if
 * none exists, decide in checkForUpgrade whether to upgrade, and finish in
 * succeedAfterCheckingForLocalData, which looks for file-system saves that may conflict. An
 * upgrade starts the old persistence subsystems once, then waits for a
 * GameStateManagerLoadComplete notification or a 15-second timeout before writing the converted
 * save. openInProgress and callbacksForUpgrade are shared by these stages and cleared on failure,
 * cancel, close or resetData.
 */
package com.welronix.pbachallenge.gameservices.google;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.welronix.pbachallenge.game.CheatCodes;
import com.welronix.pbachallenge.game.PersistentData;
import com.welronix.pbachallenge.game.Statistics;
import com.welronix.pbachallenge.game.data.TournamentData;
import com.welronix.pbachallenge.ui.dialogs.AnimationDialog;
import com.welronix.pbachallenge.userdata.ConflictResolution;
import com.welronix.pbachallenge.userdata.ConflictResolutionType;
import com.welronix.pbachallenge.userdata.FileSystemSaveBacking;
import com.welronix.pbachallenge.userdata.GameStateManager;
import com.welronix.pbachallenge.userdata.SaveBacking;
import com.welronix.pbachallenge.userdata.SaveBackingErrorCode;
import com.welronix.pbachallenge.userdata.SaveGame;
import com.welronix.pbachallenge.userdata.SaveManager;
import com.welronix.pbachallenge.userdata.legacy.SaveGameUpgrading;
import com.welronix.system.ConcreteApplication;
import com.welronix.system.Preferences;
import com.welronix.system.saving.Store;
import com.welronix.ui.Director;
import com.welronix.ui.control.DialogView;
import com.welronix.util.Log;
import com.welronix.util.Notification;
import com.welronix.util.NotificationCenter;
import com.welronix.util.ObjectUtil;
import com.welronix.util.ReflectionUtils;

/**
 * 
 * This is a SaveBacking implementation that serves as both a permanent SaveBacking
 * as well as a way to upgrade data from the initial CloudSave game services data structure
 * to the newer Snapshots data structure.
 *
 */
public class CloudSaveUpgradeBacking implements SaveBacking {
	/**
	 * Log tag used by debugLog and by the error and warning logs.
	 */
	private static final String TAG = "CloudSaveUpgradeBacking";
	/**
	 * Wrapped backing that does the actual snapshot I/O; data access, close, resetData and
	 * switchUser all go through it.
	 */
	private SnapshotsSaveBacking backing = new SnapshotsSaveBacking();
	/**
	 * Set on the first upgradeData call in the process; any later call shows a dialog that
	 * terminates the app instead of loading old data again.
	 */
	private boolean oldSavingInitialized;
	/**
	 * Guards open against re-entry. It stays true after a successful open and is cleared only by a
	 * failure, a cancelled conflict, a user cancel, close or resetData.
	 */
	private boolean openInProgress;
	/**
	 * Wait dialog shown when the cloud load times out and local data may not be upgraded; null
	 * when no dialog is showing.
	 */
	private AnimationDialog loadingDialog;
	/**
	 * Receipt for the pending 15-second timeout, kept so clearLoadingDialog can cancel it once
	 * loading finishes.
	 */
	private Object showLoadingDialogReceipt;
	/**
	 * Caller's callbacks held while an upgrade waits asynchronously; whichever of load-finished,
	 * timeout or user cancel ends the upgrade takes and nulls it, so the caller is answered at
	 * most once.
	 */
	private SaveBacking.OpenCallbacks callbacksForUpgrade;
	/**
	 * When true, a timeout upgrades at once instead of asking the user to wait; both upgradeData
	 * calls in this code pass true.
	 */
	private boolean canUpgradeLocalData;
       
	@Override
	public void open(final OpenCallbacks callbacks) {
		// Protect against multiple callbacks being in progress. This should never
		// happen, but it obviously should never ever happen when it does, so err
		// on the side of paranoia.
		if (openInProgress) {
			// A second open is refused with USER_ERROR without touching the state of the open
			// already running.
			callbacks.openFailed(SaveBackingErrorCode.USER_ERROR, "Internal error: Upgrade backing open in progress");
			debugLog("Canceling opening CloudSaveUpgradeBacking because there is already an opening in progress");
			return;
		}
		// Set before any asynchronous work so a call to open made from inside the callback chain
		// is rejected.
		openInProgress = true;
		
		// First, see if there's already existing snapshots data
		backing.checkForExistingDataOrOpen(new OpenCallbacks() {
            @Override
            public void openSucceeded() {
                // Just because we succeeded, that doesn't mean that there was actually any data
                if(CheatCodes.forceDataUpgrade) {
                    debugLog("Success, but forceDataUpgrade was set. Checking for upgrade");
                    CheatCodes.forceDataUpgrade = false;
                    checkForUpgrade(callbacks);
                    return;
                }
                // A snapshot that opened with zero-length data is treated like a missing one, so a
                // freshly created empty snapshot still leads to the upgrade check.
                if(backing.getData().data.length == 0) {
                    debugLog("Success, but not actually any data saved in snapshot. Checking for upgrade");
                    checkForUpgrade(callbacks);
                } else {
                    debugLog("Success. Not checking for upgrade.");
                    // The snapshot already holds data, so no upgrade happens; only file-system
                    // saves that might conflict are checked.
                    succeedAfterCheckingForLocalData(true, callbacks);
                }
            }

            @Override
            public void openFailed(SaveBackingErrorCode code, String description) {
                // NO_ERROR on failure means the check found no snapshot rather than failing; any
                // other code is a real error and ends the open.
                if(code == SaveBackingErrorCode.NO_ERROR) {
                    debugLog("No existing data. Check for old data to upgrade.");
                    // Looks like there is not an existing snapshot for the selected data
	                backing.open(true, new OpenCallbacks() {
	                    @Override
	                    public void openSucceeded() {
	                        checkForUpgrade(callbacks);
	                    }
	
	                    @Override
	                    public void openFailed(SaveBackingErrorCode code,
	                            String description) {
	                        debugLog("Failed to open backing after determining that no data exists. (%s, %s)", code, description);
	                        // With the reset cheat, a failure whose description is "4002" is
	                        // retried after 2 seconds using this same callbacks object, so
	                        // repeated failures keep retrying while openInProgress stays true.
	                        if(CheatCodes.facilitateResettingData && "4002".equals(description)) {
	                            debugLog("Reopening after brief delay to facilitate resetting data", code, description);
	                            final OpenCallbacks retryCallbacks = this;
	                            Director.runOnMainThread("openFailed", new Runnable() {
	                                @Override
	                                public void run() {
	                                    backing.open(true, retryCallbacks);
	                                }
	                            }, 2.0f);
	                        } else {
	                            // Any other failure ends the open attempt and is passed to the
	                            // caller unchanged.
	                            openInProgress = false;
	                            callbacks.openFailed(code, description);
	                        }
	                    }
	
	                    @Override
	                    public ConflictResolution handleConflict(
	                            Record local, Record remote,
	                            String conflictKey) {
	                        // With the reset cheat, a null or empty remote record wins
	                        // automatically without asking the caller.
	                        if(CheatCodes.facilitateResettingData && (remote.data == null || remote.data.length == 0)) {
	                        	debugLog("auto-resolving conflict to empty data to facilitate resetting data");
	                        	return ConflictResolution.getRemoteResolution();
	                        }
	                        
	                        debugLog("Conflict exists after determining that there was no data. This shouldn't have happened.");
	                        return CloudSaveUpgradeBacking.this.handleConflict(callbacks, local, remote, conflictKey);
	                    }
	                });
                } else {
                    debugLog("Unable to determine whether or not there is existing data due to an error. (%s, %s)", code, description);
                    openInProgress = false;
                    callbacks.openFailed(code, description);
                }
            }

            @Override
            public ConflictResolution handleConflict(Record local,
                    Record remote, String conflictKey) {
                debugLog("Conflict already exists; no need to check for old data to upgrade");
                return CloudSaveUpgradeBacking.this.handleConflict(callbacks, local, remote, conflictKey);
            }
        });
	}

	/**
	 * Last stage of a successful open. If file-system save data exists, the snapshot backing is
	 * asked to check it for a conflict, with conflicts forwarded through handleConflict; otherwise
	 * the caller succeeds directly. The flag is passed on unchanged: true after a plain open or
	 * upgrade check, false after an upgrade.
	 */
	private void succeedAfterCheckingForLocalData(boolean defaultConflictResolutionToLocal, final OpenCallbacks callbacks) {
		final boolean localDataExists = FileSystemSaveBacking.checkForExistingData();
        if (localDataExists) {
        	debugLog("Local data exists; closing and re-opening backing to get conflict.");
        	backing.checkForLocalConflict(defaultConflictResolutionToLocal, new OpenCallbacks() {
				@Override
				public void openSucceeded() {
					// Success leaves openInProgress set; only close or resetData clears it
					// afterwards.
					callbacks.openSucceeded();	
				}
				
				@Override
				public void openFailed(SaveBackingErrorCode code, String description) {
					debugLog("Open failed while checking for local conflict.", code, description);
                    openInProgress = false;
					callbacks.openFailed(code, description);
				}
				@Override
				public ConflictResolution handleConflict(Record local,
						Record remote, String conflictKey) {
					return CloudSaveUpgradeBacking.this.handleConflict(callbacks, local, remote,
							conflictKey);
				}
        	});
        } else {
        	debugLog("Succeeding: no local data saved using FileSystem backing");
        	callbacks.openSucceeded();
        }
	}
	
	/**
	 * Hands a conflict to the caller and returns its choice to the snapshot backing; a CANCEL ends
	 * the open, so the guard is cleared then.
	 */
	private ConflictResolution handleConflict(OpenCallbacks callbacks, Record local, Record remote, String conflictKey) {
        ConflictResolution conflictResolution = callbacks.handleConflict(local, remote, conflictKey);
        if(conflictResolution.type == ConflictResolutionType.CANCEL) {
            openInProgress = false;
        }
        return conflictResolution;
	}
	
	private void debugLog(String message, Object...parameters) {
		Log.tagD(TAG, message, parameters);
	}
	
	/**
	 * The value read from preferences is held in currentPlayerId and the live signed-in ID in
	 * lastSignedInPlayerId; the upgrade needs both to match and old cloud save data to exist.
	 */
	private void checkForUpgrade(final OpenCallbacks callbacks) {
		// Old data can be upgraded only if there is old cloud save data AND the last signed-in player
		// stored in the preferences is the same as the current player.
		String currentPlayerId = Preferences.getSharedPreferences().getString("PBACloudSaveLastPlayer");
		String lastSignedInPlayerId = null;
		
		try {
			// getCurrentUserID throwing is treated as signed out, which leaves the ID null.
			lastSignedInPlayerId = GoogleGameServicesInterface.getCurrentUserID();
		} catch(RuntimeException exception) {
			// Exception means not signed in.
		}
		
		boolean userMatches = ObjectUtil.isEqual(currentPlayerId, lastSignedInPlayerId);
		boolean localDataExists = BackupOldCloudSaveData.hasOldCloudSaveData();
        
        // For example, stored player A, signed in as A, with old data present gives an upgrade;
        // signed in as B, or no old data, skips straight to the local-data check.
        final boolean upgradePossible = (userMatches && localDataExists);
        if (upgradePossible) {
        	debugLog("Found old save files. Upgrading.");

        	upgradeData(callbacks, true);
        } else if (GoogleGameServicesInterface.getInstance().getSignedIn()) {
        	debugLog("No local save files. Not checking server because server doesn't exist anymore.");
        	// Signed in but no upgrade possible; the old server is not queried, only local
        	// file-system data is checked.
        	succeedAfterCheckingForLocalData(true, callbacks);
        } else {
        	// Conditions that could be true: not signed in, signed in as different player but data exists, no local data
        	if (!localDataExists) {
        		debugLog("Not signed in and no local data. Can't upgrade.");
        	} else {
        		debugLog("Not signed in and last signed in player doesn't match (current \"%s\" vs. old \"%s\"). Can't upgrade.", lastSignedInPlayerId, currentPlayerId);
        	}
        	
        	succeedAfterCheckingForLocalData(true, callbacks);
        }
	}

	/**
	 * Stores the callbacks and flag for the later stages. On the first call, a UI-thread runnable
	 * registers cloudSaveLoadFinished for GameStateManagerLoadComplete and only then posts a
	 * main-thread runnable that touches PersistentData, Statistics, TournamentData and
	 * GameStateManager to start the old loading.
	 */
	private void upgradeData(final OpenCallbacks callbacks, final boolean canUpgradeOldData) {
    	debugLog("Starting to upgrade old data");
		canUpgradeLocalData = canUpgradeOldData;
		callbacksForUpgrade = callbacks;
		
        if (!oldSavingInitialized) {
            oldSavingInitialized = true;
            Director.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    NotificationCenter.getDefaultCenter().addObserver(CloudSaveUpgradeBacking.this, "cloudSaveLoadFinished", "GameStateManagerLoadComplete", null);
                    Director.runOnMainThread("upgradeData", new Runnable() {

                        @Override
                        public void run() {
                            PersistentData.initializePersistentData();
                            Statistics.getFirstBuildNumber();
                            TournamentData.getResults();
                            GameStateManager.getInstance();
                        }
                    });
                }
            }, false);
            // Timeout fires after 15 seconds; its receipt lets clearLoadingDialog cancel it if
            // loading finishes first.
            showLoadingDialogReceipt = Director.runOnMainThread("upgradeData3", () -> timeoutCloudDataLoadForUpgrade(), 15.0f);
        } else {
        	// Old subsystems were started earlier in this process, so the dialog's button runs
        	// terminate on the application.
        	debugLog("old saving already initialized. Restart required.");
            Director.runOnMainThread("upgradeData2", () -> {
	                AnimationDialog d = AnimationDialog.createDialog(null, "Restart required", "In order to load your game data, the application will need to close. This will only happen once for each account.", 
	                        "Close Now", "Close", null);
	                d.showNonModal(new ReflectionUtils.MethodRunner(ConcreteApplication.getConcreteApplication(), "terminate"));
            });
        }
	}
	
	/**
	 * We can only call upgradeData if user data exists; but the test system will make sure upgrading works
	 */
	public void upgradeDataForTest(final OpenCallbacks callbacks) {
		// Opens the snapshot backing first and then upgrades whether or not old data exists; any
		// conflict is shown to the caller but always cancelled.
		backing.open(new OpenCallbacks() {

			@Override
			public void openSucceeded() {
				upgradeData(callbacks, true);
			}

			@Override
			public void openFailed(SaveBackingErrorCode code,
					String description) {
				callbacks.openFailed(code, description);
			}

			@Override
			public ConflictResolution handleConflict(Record local,
					Record remote, String conflictKey) {
				callbacks.handleConflict(local, remote, conflictKey);
				return ConflictResolution.getCancelResolution();
			}
			
		});
	}
    
    
    /**
     * Either the dialog or the receipt may be null; both are nulled afterwards, so repeated calls
     * do nothing.
     */
    private void clearLoadingDialog() {
    	if (loadingDialog != null) {
    		loadingDialog.dismiss();
    		loadingDialog = null;
    	}

    	if (showLoadingDialogReceipt != null) {
    		debugLog("Canceling showing loading dialog");
    		Director.cancelRunOnMainThread(showLoadingDialogReceipt);
    		showLoadingDialogReceipt = null;
    	}
    }
    
    /**
     * Called by NotificationCenter through the method name given to addObserver, hence private and
     * marked unused.
     */
    @SuppressWarnings("unused")
    private void cloudSaveLoadFinished(Notification n) {
    	debugLog("Cloud Save Load Finished");
    	Director.runOnMainThread("cloudSaveLoadFinished1", () -> clearLoadingDialog());
    	// Removing the observer keeps a later load notification from running the upgrade again.
    	NotificationCenter.getDefaultCenter().removeObserver(this);
    	debugLog("cloudSaveLoadFinished");
    	
    	// The runnable re-posts itself while count is 0 through 4, so the upgrade runs on its
    	// sixth pass; if a timeout or cancel already took callbacksForUpgrade, nothing happens.
    	Director.runOnMainThread("cloudSaveLoadFinished2", new Runnable() {
    		int count;
    		@Override
    		public void run() {
    			if (count++ < 5) {
    				Director.runOnMainThread("cloudSaveLoadFinished3", this);
    			} else if (callbacksForUpgrade != null) {
    				upgradeGameAndSucceed();
    			}
    		}
    	});
    }
	
	/**
	 * Converts the old structures into a SaveGame, serializes it, and writes it both to the
	 * snapshot, with a banner image, and to Store under "UpgradedGameData". Any error is only
	 * logged, and the open still goes on to the local-data check.
	 */
	private void upgradeGameAndSucceed() {
        try {
            SaveGame upgradedSave = SaveGameUpgrading.loadSaveGameFromOldDataStructures();
            byte[] upgradedSaveData = SaveManager.getInstance().saveDataToByteArray(upgradedSave);
            debugLog("Upgraded data to new " + upgradedSaveData.length + " byte save data");

            Bitmap bannerImage;
            try {
            	Context context = ConcreteApplication.getConcreteApplication();
            	// A missing banner drawable or a decode failure leaves bannerImage null, and the
            	// record is still written.
            	int id = context.getResources().getIdentifier("banner", "drawable", context.getPackageName());
            	bannerImage = BitmapFactory.decodeResource(context.getResources(), id);
            } catch(Exception e) {
            	bannerImage = null;
            	Log.tagE(TAG, "Unable to load banner for initial image for upgraded game", e);
            };
            
            backing.putData(new Record(upgradedSaveData, bannerImage, "Newly-upgraded game", 0L));
            Store.writeData(upgradedSaveData, "UpgradedGameData");
        } catch (Exception e) {
        	Log.tagE(TAG, "Error upgrading old data", e);
        }

    	// Callbacks are taken and cleared before continuing so a later timeout or notification
    	// finds null and does nothing; false is passed to the local-data check.
    	OpenCallbacks callbacks = callbacksForUpgrade;
    	callbacksForUpgrade = null;
    	
    	if(callbacks != null) {
    	    succeedAfterCheckingForLocalData(false, callbacks);
    	} else {
    	    Log.tagW(TAG, "Callbacks are null after upgrading data");
    	}
	}
	
	/**
	 * Runs 15 seconds after the upgrade started or after the user chose to wait; it returns at
	 * once if the upgrade already finished or was cancelled.
	 */
	private void timeoutCloudDataLoadForUpgrade() {
		debugLog("Cloud data load timed out");
		
		if (callbacksForUpgrade == null) {
			return;
		}

		if (canUpgradeLocalData) {
			debugLog("Local data for upgrade exists. Upgrade local data.");
            upgradeGameAndSucceed();
        } else {
            // The dialog cannot be dismissed with escape, and its dismissal calls
            // loadingDialogDismissed by reflection.
            loadingDialog = AnimationDialog.createDialog(null, "Cloud Data Loading", "Your data hasn't loaded yet.", "Please wait", "OK", "Cancel");
            loadingDialog.setCanDismissWithEscape(false);
            loadingDialog.showNonModal(new ReflectionUtils.MethodRunner(this, "loadingDialogDismissed"));
		}
	}
	
    @SuppressWarnings("unused")
    private void loadingDialogDismissed() {
    	if (loadingDialog != null) {
    		if (loadingDialog.getResult() == DialogView.DialogResult.OK) {
    			// Check again in another 15 seconds whether the cloud data is just slow or actually failing to load
    			showLoadingDialogReceipt = Director.runOnMainThread("loadingDialogDismissed", () -> timeoutCloudDataLoadForUpgrade(), 15.0f);
    		} else if (loadingDialog.getResult() == DialogView.DialogResult.CANCEL) {
    			OpenCallbacks callbacks = callbacksForUpgrade;
    			callbacksForUpgrade = null;
    			openInProgress = false;
    			backing.closeAndDiscard();
    			if(callbacks != null) {
    	            callbacks.openFailed(SaveBackingErrorCode.NETWORK_ERROR, "User canceled");
    			} else {
    			    Log.tagW(TAG, "Callbacks are null after upgrading data");
    			}
    		}
    		loadingDialog = null;
    	}
    }
	        
	@Override
	public void close() {
	    // Clearing the guard here lets open be called again after a close.
	    openInProgress = false;
		backing.close();
	}

	@Override
	public void switchUser() {
		backing.switchUser();
	}

	@Override
	public Record getData() {
		return backing.getData();
	}

	@Override
	public void putData(Record data) {
		backing.putData(data);
	}

	@Override
	public void resetData() {
		backing.resetData();
		// Reset also ends any open in progress, so a following open is not rejected.
		openInProgress = false;
	}

}
