/*
 * Keeps one save file in three local copies (unsubmitted, pending and committed), each stored
 * through Store under a name built from the file name, and syncs it with a cloud slot through
 * AppStateClientWrapper. The constructor loads the local copies and reports the most recent one to
 * the delegate, then listens for availability changes and starts a background cloud load. Every
 * cloud result comes back through handleLoaded, which compares the incoming data with the pending
 * and committed copies, moves copies between the three states, sends queued data and reports one
 * or two candidate versions to the delegate. The tracker state is guarded by lock, and delegate
 * callbacks run on a background thread under callbackLock; a callback is dropped if a newer
 * version has already been reported. saveData only logs and returns false.
 */
package com.welronix.pbachallenge.gameservices;

import android.os.Build;
import android.util.Base64;

import com.welronix.pbachallenge.util.TimeUtils;
import com.welronix.system.ConcreteApplication;
import com.welronix.system.saving.Store;
import com.welronix.ui.Director;
import com.welronix.util.Assert;
import com.welronix.util.Dictionary;
import com.welronix.util.Log;
import com.welronix.util.Notification;
import com.welronix.util.NotificationCenter;
import com.welronix.util.PropertyList;
import com.welronix.util.PropertyListWriter;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;

/**
 * Tracks a file stored both on the device and in the cloud (if available), keeping unsubmitted, pending and
 * committed copies, resolving conflicts and reporting the available data to a {@link Delegate}.
 */
@Deprecated
public class CloudSaveFileTracker {
	
	private static final String TAG = "CloudSaveFileTracker";
	
	/**
	 * Posted when the tracked file has become fully uploaded to the cloud.
	 */
	public static final String SUCCESSFULLY_SAVED_NOTIFICATION = "PBACloudSaveTrackedFileSavedSuccessfully";

	/**
	 * Posted when writing a copy of the tracked file to local storage has failed.
	 */
	public static final String FAILED_TO_SAVE_NOTIFICATION = "PBACloudSaveTrackedFileFailedToSave";
	
	public static final String FAILED_TO_SAVE_ERROR_KEY = "error";
	
	/**
	 * One candidate version handed to the delegate; handleLoaded may deliver two of these so the
	 * delegate can choose between the cloud copy and local data that was never accepted.
	 */
	public static class CloudSaveData {
		public final byte[] data;
		public final Date saveDate;
		public final String savingDeviceModel;
		public final String savingDeviceID;
		
		/**
		 * True for the cloud or committed copy and false for local unsubmitted or pending data.
		 */
		public final boolean uploaded;
		
		public CloudSaveData(byte[] aData, Date aSaveDate, String aSavingDeviceModel, String aSavingDeviceID, boolean aUploaded) {
			data = aData;
			saveDate = aSaveDate;
			savingDeviceModel = aSavingDeviceModel;
			savingDeviceID = aSavingDeviceID;
			uploaded = aUploaded;
		}
		
		/**
		 * Reads the fields from the dictionary keys written by
		 * createMetadataDictionaryForDataBeingSavedByThisDeviceRightNow; for raw bytes that
		 * getParsedData wraps, only the data entry is present.
		 */
		private CloudSaveData(CloudSaveFile aFile, boolean aUploaded) {
			this(aFile.getParsedData().getData(DATA_KEY), 
				 aFile.getParsedData().getDate(SAVE_DATE_KEY),
				 aFile.getParsedData().getString(SAVING_DEVICE_MODEL_KEY),
				 aFile.getParsedData().getString(SAVING_DEVICE_ID_KEY),
				 aUploaded);
		}
		
		@Override
		public String toString() {
			StringBuilder result = new StringBuilder();
			result.append("{CloudSaveData: data=");
			result.append(data.length);
			result.append(" bytes; ");
			appendIfNotNull(result, "saveDate", saveDate);
			appendIfNotNull(result, "savingDeviceModel", savingDeviceModel);
			appendIfNotNull(result, "savingDeviceID", savingDeviceID);
			result.append("uploaded=");
			result.append(uploaded);
			result.append("}");
			return result.toString();
		}
		
		private void appendIfNotNull(StringBuilder result, String key, Object value) {
			if (value != null) {
				result.append(key);
				result.append("=");
				result.append(value);
				result.append("; ");
			}
		}
		
	}
	
	public interface Delegate {
		/**
		 * Callback used by the tracker to deliver data.
		 * @param saveData data being delivered
		 * @param aUserData version key identifying this delivery
		 */
		public void saveDataAvailable(List<CloudSaveData> saveData, Object aUserData);
	}
	
	private final boolean localSavingAllowed;
	/**
	 * False after loadLocalData and set true only when a load result with STATUS_OK or
	 * key-not-found is processed; submitPendingDataUnlocked will not send while it is false, and
	 * checkIfCurrentFileIsUploaded requires it.
	 */
	private boolean serverStateKnown;
	
	/**
	 * Increased for each report to the delegate; the queued callback compares its own key against
	 * this to tell whether it is stale.
	 */
	private int versionKey;
	
	/**
	 * Set by noteWriteErrorForLaterReporting while lock is held; handleLoaded reads and clears it,
	 * then posts the failure notification after releasing the lock.
	 */
	private boolean writeFailed;
	
	/**
	 * Set when a load or submit request is issued and cleared when its result arrives or the
	 * request throws, so that only one cloud request runs at a time.
	 */
	private boolean cloudOperationInProgress;
	/**
	 * Newest local data not yet sent, then the data sent and awaiting a result, then the last copy
	 * known to match the server; each one mirrors its own Store file.
	 */
	private CloudSaveFile unsubmittedFile;
	private CloudSaveFile pendingFile;
	private CloudSaveFile committedFile;
	
	/**
	 * Version passed to onStateConflict; the next submit uses resolveState with it and clears it,
	 * so it is used only once.
	 */
	private String resolutionVersion;
		
	/**
	 * lock guards the tracker state; callbackLock makes delegate callbacks run one at a time.
	 */
	private Object lock = new Object();
	private Object callbackLock = new Object();
	
	private final Delegate delegate;
	private final String fileName;
	private final int cloudSlot;
		
	private static final String DATA_KEY = "data";
	
	/**
	 * Stored with the value 1 in wrapped saves; getParsedData treats a getInt of 0 as unwrapped
	 * data.
	 */
	private static final String WRAPPER_VERSION_KEY = "CloudSaveFileTracker";
	private static final String SAVE_DATE_KEY = "saveDate";
	private static final String SAVING_DEVICE_MODEL_KEY = "savingDeviceModel";
	private static final String SAVING_DEVICE_ID_KEY = "savingDeviceID";
    
    /**
     * Local data is loaded and reported before any cloud request, so the delegate gets the stored
     * copy first and serverStateKnown starts out false.
     */
    public CloudSaveFileTracker(String fileName, int cloudSlot, Delegate delegate) {
    	this.delegate = delegate;
    	this.cloudSlot = cloudSlot;
    	this.fileName = fileName;
    	
    	localSavingAllowed = true;
    	
    	loadLocalData();
    	
    	// The observer method is named by string, so availabilityChanged must keep that name.
    	NotificationCenter.getDefaultCenter().addObserver(this, "availabilityChanged", "PBACloudSaveAvailabilityChanged", null);
    	// Called directly so a cloud load starts at once if cloud save is already available.
    	availabilityChanged(null);
    }
    
	/**
	 * Both load requests and submit requests report here. A conflict is handled as a successful
	 * load of the server data, with the conflict version recorded for the next submit.
	 */
	private final AppStateClientWrapper.OnStateLoadedListener resultCallback = new AppStateClientWrapper.OnStateLoadedListener() {
		@Override
		public void onStateLoaded(int statusCode, int stateKey, byte[] data) {
			handleLoaded(data, statusCode, null);
		}
		
		@Override
		public void onStateConflict(int stateKey, String resolvedVersion, byte[] localData,
				byte[] serverData) {
			handleLoaded(serverData, AppStateClientWrapper.STATUS_OK, resolvedVersion);
		}
    };
    
    /**
     * The incoming data is compared with the pending copy first, then with the committed copy, and
     * the data payloads decide which copy is promoted and which versions are reported. A non-null
     * unresolvedVersion means the server reported a conflict that must be settled with
     * resolveState.
     */
    private void handleLoaded(byte [] data, int statusCode, String unresolvedVersion) {

    	boolean notifyOfWriteError;
    	boolean wasUploaded;
    	Log.tagD(TAG, "handleLoaded(%d bytes, %d, %s) (%s)", data != null ? data.length : -1, statusCode, unresolvedVersion, fileName);
    	synchronized(lock) {
    		// Captured before any state changes so the end of the method can detect the move from
    		// not uploaded to uploaded.
    		wasUploaded = checkIfCurrentFileIsUploaded();
    		// Cleared first so that the submit helpers called below may issue a new request.
    		cloudOperationInProgress = false;
    		this.resolutionVersion = unresolvedVersion;
    		
    		boolean remoteFileExists = true;
    		
    		// The labeled block lets the error statuses skip the comparison but still reach the
    		// write-error and upload checks at its end.
    		processResult: {
    		if(statusCode == AppStateClientWrapper.STATUS_STATE_KEY_NOT_FOUND) {
    			// treat the remote state as if it never existed
    			remoteFileExists = false;
    			// remoteFileExists=false keeps a missing key from counting as new remote data when
    			// there is no committed copy.
    			data = new byte[0];
    			
    		} else if(statusCode == AppStateClientWrapper.STATUS_WRITE_SIZE_EXCEEDED) {
				// We've got too much data in this file. Send the data that we tried to save to Crashlytics
    			if(unsubmittedFile == null) {
    				// The rejected pending data goes back to unsubmitted, so it stays on the
    				// device and is reported to Crashlytics.
    				unsubmittedFile = pendingFile;
    				pendingFile = null;
    				
    				// Go ahead and save that file as unsubmitted
    				if(!Store.writeData(unsubmittedFile.getData(), getUnsubmittedFileName())) {
    					noteWriteErrorForLaterReporting();
    				}
    				// Clear out the pending file
    				Store.writeData(null, getPendingFileName());
    				
    				// The rejected bytes are attached as Base64 so the oversized content can be
    				// inspected with the recorded exception.
    				FirebaseCrashlytics.getInstance().setCustomKey("file", Base64.encodeToString(unsubmittedFile.getData(), Base64.DEFAULT));
    				FirebaseCrashlytics.getInstance().recordException(new Exception(String.format("File size too big (%d bytes)", unsubmittedFile.getData().length)));
    			} else {
    				// An existing unsubmitted copy is newer than the rejected one, so the pending
    				// data is dropped and the newer data is sent instead.
    				pendingFile = null;
    				
    				// We can try to re-send the unsubmitted file at this point
    				Store.writeData(null, getPendingFileName());
    				submitUnsubmittedDataUnlocked();
    			}
				
    			break processResult;
    			
    		} else if(statusCode != AppStateClientWrapper.STATUS_OK) {
    			// There's probably not much we can do about this here, give up for now
    			Log.tagI(TAG, "Status %d returned for %s, giving up for now.", statusCode, fileName);
    			break processResult;
    			
    		}
			// Only STATUS_OK and key-not-found get here; for key-not-found the data is the empty
			// array set above.
			CloudSaveFile cloudSaveFile = new CloudSaveFile(data);
    		serverStateKnown = true;
    		//a pending file that differs from the incoming data goes back to unsubmitted and both versions are reported
    		if(pendingFile != null) {
    			// Only the data payloads are compared, so differing save dates or device fields
    			// alone do not count as a mismatch.
    			if(!Arrays.equals(pendingFile.getParsedData().getData(DATA_KEY), cloudSaveFile.getParsedData().getData(DATA_KEY))) {
    				
    				// An existing unsubmitted copy is newer than the pending one, so the pending
    				// data is dropped rather than moved.
    				if(unsubmittedFile == null) {
    					if(!Store.writeData(pendingFile.getData(), getUnsubmittedFileName())) {
    						noteWriteErrorForLaterReporting();
    					}
    					unsubmittedFile = pendingFile;
    				}
    				
    				pendingFile = null;
    				Store.writeData(null, getPendingFileName());
    				
    				//incomingFile is the committed state
    				//unsubmittedFile is what we thought we wanted it to be
    				incrementVersionAndReportDataAvailableToDelegate(
    				        new CloudSaveData(cloudSaveFile, true),
                            new CloudSaveData(unsubmittedFile, false));
    			} else {
    				// The server holds what was sent, so the incoming copy becomes committed.
    				if(!Store.writeData(cloudSaveFile.getData(), getCommittedFileName())) {
						noteWriteErrorForLaterReporting();
					}
    				committedFile = cloudSaveFile;
    				if(unresolvedVersion != null) {
    					// The conflict involved data the server already has, so it is settled by
    					// resending local data through resolveState.
    					resolveConflictBetweenIdenticalData();
    				} else {
    					pendingFile = null;
        				Store.writeData(null, getPendingFileName());
        				
        				submitUnsubmittedDataUnlocked();
    				}

    				// With no arguments the delegate gets an empty list, meaning there is no new
    				// version to choose between.
    				incrementVersionAndReportDataAvailableToDelegate();
    			}
    			
    		} else if((committedFile == null && remoteFileExists) || (committedFile != null && !Arrays.equals(committedFile.getParsedData().getData(DATA_KEY), cloudSaveFile.getParsedData().getData(DATA_KEY)))) {
    			//committed file is nil and there is an incoming file
    			//committed file differs from incoming file
    			if(unsubmittedFile != null) {
    				//unsubmitted exists, report both versions
    				
    				incrementVersionAndReportDataAvailableToDelegate(
                            new CloudSaveData(unsubmittedFile, false),
                            new CloudSaveData(cloudSaveFile, true));
    				
    			} else {
    				// With nothing unsubmitted there is no rival version, so the server copy is
    				// adopted and reported alone as uploaded.
    				committedFile = cloudSaveFile;
    				if(!Store.writeData(cloudSaveFile.getData(), getCommittedFileName())) {
    					noteWriteErrorForLaterReporting();
    				}
    				
    				//it seems we don't know of any unsubmitted data
    				incrementVersionAndReportDataAvailableToDelegate(cloudSaveFile, true);
    				
    				// The committed copy now equals the server data, so the conflict is settled by
    				// resending it through resolveState.
    				if(unresolvedVersion != null) {
    					resolveConflictBetweenIdenticalData();
    				}
    			}
    			
    		} else {
    			//no pending file but incoming files matches, which may have arrived asynchronously
    			if(!Store.writeData(cloudSaveFile.getData(), getCommittedFileName())) {
					// The server copy matches the committed data, so it is stored again and any
					// queued data may now be sent.
					noteWriteErrorForLaterReporting();
				}
    			committedFile = cloudSaveFile;
    			if(unresolvedVersion != null) {
					resolveConflictBetweenIdenticalData();
				} else {
					submitUnsubmittedDataUnlocked();
				}
    			incrementVersionAndReportDataAvailableToDelegate();
    		}
    		}
    		
    		// The flag is copied under the lock, but the notification is posted after the lock is
    		// released.
    		notifyOfWriteError = writeFailed;
    		writeFailed = false;
    		
    		// Posts only on the change to uploaded, not on every result that finds the file
    		// already uploaded.
    		if(!wasUploaded && checkIfCurrentFileIsUploaded()) {
    			NotificationCenter.getDefaultCenter().postNotificationOnMainThread(SUCCESSFULLY_SAVED_NOTIFICATION, this);
    			Log.tagI(TAG, "Newly uploaded file");
    		}
    	}
    	if(notifyOfWriteError) {
    		reportWriteError();
    	}
    }
    
    private void noteWriteErrorForLaterReporting() {
    	// Stack frame 1 is the caller, so the log shows which write failed.
    	Log.tagW(TAG, "Write failure at %s (%s)", new Exception().getStackTrace()[1], fileName);
    	writeFailed = true;
    }
    
    private void reportWriteError() {
    	Log.tagW(TAG, "Reporting write failure to app. (%s)", fileName);
    	NotificationCenter.getDefaultCenter().postNotificationOnMainThread(FAILED_TO_SAVE_NOTIFICATION, this);
    }
    
    
    /**
     * Picks what to send with the stored resolutionVersion: the unsubmitted copy if any, else the
     * pending copy, else a copy of the committed data. Callers run it only after serverStateKnown
     * is set and cloudOperationInProgress is cleared, so the submit is allowed.
     */
    private void resolveConflictBetweenIdenticalData() {
    	Log.tagD(TAG, "Conflict that wasn't really a conflict reported; resolving. (%s)", fileName);
    	if(unsubmittedFile != null) {
    		if(!Store.writeData(unsubmittedFile.getData(), getPendingFileName())) {
				noteWriteErrorForLaterReporting();
			}
    		Store.writeData(null, getUnsubmittedFileName());
    		pendingFile = unsubmittedFile;
    		unsubmittedFile = null;
    		submitPendingDataUnlocked();
    	} else if(pendingFile != null) {
    		submitPendingDataUnlocked();
    	} else {
    		// Resending the server's own content settles the conflict without changing the data.
    		pendingFile = committedFile;
    		if(!Store.writeData(committedFile.getData(), getPendingFileName())) {
				noteWriteErrorForLaterReporting();
			}
    		submitPendingDataUnlocked();
    	}
    }
    
    /**
     * Sends only when nothing is pending and no request is in flight; otherwise the data stays
     * queued until a later handleLoaded calls this again.
     */
    private void submitUnsubmittedDataUnlocked() {
    	if(unsubmittedFile != null && pendingFile == null && !cloudOperationInProgress) {
    		Log.tagD(TAG, "Unsubmitted data exists. Preparing to submit... (%s)", fileName);
    		pendingFile = unsubmittedFile;
    		unsubmittedFile = null;
    		// The pending file is written before the unsubmitted file is cleared, so the data is
    		// never missing from both Store files at once.
    		if(!Store.writeData(pendingFile.getData(), getPendingFileName())) {
				noteWriteErrorForLaterReporting();
			}
    		Store.writeData(null, getUnsubmittedFileName());
    		
    		submitPendingDataUnlocked();
    		
    	}
    }
    
    
    /**
     * Callers hold lock. The check is both asserted and enforced, so a call made at the wrong time
     * sends nothing.
     */
    private void submitPendingDataUnlocked() {
    	// Don't allow writes before the server confirms that it's received the existing state
    	boolean canSubmit = !cloudOperationInProgress && pendingFile != null && unsubmittedFile == null && serverStateKnown;
    	Assert.isTrue(canSubmit, "submitPendingDataUnlocked called at an improper time. (%s; cloudOperationInProgress=%b, committedDataKnownToBeCurrent=%b, pendingFile=%s, unsubmittedFile=%s)", fileName, cloudOperationInProgress, serverStateKnown, pendingFile, unsubmittedFile);
    	if(!canSubmit) {
    		return;
    	}
    	try {
    		cloudOperationInProgress = true;
	    	// A stored conflict version turns the upload into resolveState, and the version is
	    	// cleared after that single use.
	    	if(resolutionVersion == null) {
	    		Log.tagD(TAG, "updateImmediate(%d bytes) (%s)", pendingFile.getData().length, fileName);
				AppStateClientWrapper.getInstance().updateStateImmediate(resultCallback, cloudSlot, pendingFile.getData());
	    	} else {
	    		Log.tagD(TAG, "resolve(%s, %d bytes) (%s)", resolutionVersion, pendingFile.getData().length, fileName);
	    		AppStateClientWrapper.getInstance().resolveState(resultCallback, cloudSlot, resolutionVersion, pendingFile.getData());
	    		resolutionVersion = null;
	    	}
    	}catch(RuntimeException e) {
    		//we don't really know what this means, but submit action failed so it really makes no sense to pretend a cloud operation is in progress
    		//later on unsubmittedFile should submit
    		cloudOperationInProgress = false;
    		// A request that throws is treated as never sent, so the data goes back to unsubmitted
    		// to be sent after a later load.
    		unsubmittedFile = pendingFile;
    		pendingFile = null;
    		if(!Store.writeData(unsubmittedFile.getData(), getUnsubmittedFileName())) {
				noteWriteErrorForLaterReporting();
			}
    		Store.writeData(null, getPendingFileName());
    	}
    	
    }
    
    /**
     * Loads only while cloud save is available, and never on the calling thread.
     */
    private void availabilityChanged(Notification notification) {
    	Log.tagD(TAG, "Availability Changed (%s)", fileName);
    	if(CloudSave.getCloudSaveAvailable()) {
    		Director.runOnBackgroundThread(new Runnable() {

				public void run() {
					loadFileFromCloud();
				}
    			
    		});
    	}
    }
    
    /**
     * Clears the three copies in memory and in Store; serverStateKnown and any request in flight
     * are left unchanged, and nothing is reported to the delegate.
     */
    public void reset() {
    	Log.tagD(TAG, "reset (%s)", fileName);
    	//clear out current state
    	synchronized(lock) {
    		unsubmittedFile = null;
    		Store.writeData(null, getUnsubmittedFileName());
			pendingFile = null;
			Store.writeData(null, getPendingFileName());
			committedFile = null;
			Store.writeData(null, getCommittedFileName());
    	}
    }
    
	/**
	 * A load already in flight makes this a no-op; if the request throws IllegalStateException or
	 * SecurityException, the flag is cleared so a later load can run.
	 */
	private void loadFileFromCloud() {
		synchronized(lock) {
			try {
				if(!cloudOperationInProgress) {
					cloudOperationInProgress = true;
				} else {
					Log.tagD(TAG, "Skipping load. Cloud operation already in progress. (%s)", fileName);
					return;
				}
				Log.tagD(TAG, "Requesting file from cloud (%s)", fileName);
				AppStateClientWrapper.getInstance().loadState(resultCallback, cloudSlot);
			}catch(IllegalStateException e) {
				cloudOperationInProgress = false;
			}catch(SecurityException e) {
				cloudOperationInProgress = false;
			}
		}
	}
    
    /**
     * For fileName "progress" this gives "cloud_progress_unsubmitted"; the other two names follow
     * the same pattern.
     */
    private String getUnsubmittedFileName() {
    	return "cloud_" + fileName + "_unsubmitted";
    }
    
    private String getPendingFileName() {
    	return "cloud_" + fileName + "_pending";
    }
    
    private String getCommittedFileName() {
    	return "cloud_" + fileName + "_committed";
    }
    
    /**
     * Restores the three copies from Store and reports the newest one that exists, in the order
     * unsubmitted, pending, committed, or an empty list if none exists.
     */
    private void loadLocalData() {
    	synchronized(lock) {
    		byte [] unsubmittedData = Store.readData(getUnsubmittedFileName());
    		if(unsubmittedData != null) {
    			unsubmittedFile = new CloudSaveFile(unsubmittedData);
    		} else {
    			unsubmittedFile = null;
    		}
    		
    		byte [] pendingData = Store.readData(getPendingFileName());
    		if(pendingData != null) {
    			pendingFile = new CloudSaveFile(pendingData);
    		} else {
    			pendingFile = null;
    		}

    		byte [] commitedData = Store.readData(getCommittedFileName());
    		if(commitedData != null) {
    			committedFile = new CloudSaveFile(commitedData);
    		} else {
    			committedFile = null;
    		}
    		
    		// Local copies say nothing about the current server state, so submits wait until a
    		// cloud load succeeds.
    		serverStateKnown = false;
    		
    		if(unsubmittedFile != null) {
    			//unsubmitted is the most recent, report it
    			incrementVersionAndReportDataAvailableToDelegate(unsubmittedFile, false);
    		} else if(pendingFile != null) {
    			//pending is the next most recent, report it
    			incrementVersionAndReportDataAvailableToDelegate(pendingFile, false);
    		} else if(committedFile != null) {
    			//committed is least recent but okay, report it
    			incrementVersionAndReportDataAvailableToDelegate(committedFile, true);
    		} else {
    			//nothing stored locally, report that no data is available
    			incrementVersionAndReportDataAvailableToDelegate();
    		}
    	}
    }
    
    private void incrementVersionAndReportDataAvailableToDelegate(CloudSaveFile cloudSaveFile, boolean isCommitted) {
        incrementVersionAndReportDataAvailableToDelegate(Collections.singletonList(new CloudSaveData(cloudSaveFile, isCommitted)));
    }
    
    /**
     * A call with no arguments gives an empty list, which reports that no data is available.
     */
    private void incrementVersionAndReportDataAvailableToDelegate(CloudSaveData ... cloudSaveData) {
        List<CloudSaveData> cloudSaves = new ArrayList<CloudSaveData>(cloudSaveData.length);
        for(CloudSaveData saveData : cloudSaveData) {
            cloudSaves.add(saveData);
        }
        incrementVersionAndReportDataAvailableToDelegate(cloudSaves);
    }
    
    /**
     * The key is taken while the caller holds lock, so reports are numbered in order. For example,
     * if reports 3 and 4 are queued and 4 exists by the time report 3 runs, report 3 is skipped
     * and the delegate sees only 4.
     */
    private void incrementVersionAndReportDataAvailableToDelegate(final List<CloudSaveData> cloudSaveData) {
    	Log.tagD(TAG, "Reporting data available to delegate: %s (%s)", cloudSaveData, fileName);
		
		final Integer saveKey = ++versionKey;
		if(cloudSaveData.size() > 0) {
			// Keeps the first reported version's bytes for getDebugData.
			debugData = cloudSaveData.get(0).data;
		} else {
			debugData = null;
		}
				
		Director.runOnBackgroundThread(new Runnable() {

			@Override
			public void run() {
				synchronized(callbackLock) {
					if(versionKey > saveKey) {
						//firing when we actually have more current info is poor behavior
						Log.tagD(TAG, "Aborting callback because another version is already available (%s)", fileName);
						return;
					}
					
					try {
						// The version key is passed as the user data, and exceptions from the
						// delegate are logged and ignored.
						delegate.saveDataAvailable(cloudSaveData, saveKey);
					}catch(Exception e) {
						Log.tagE(TAG, "Exception reporting new version to delegate. (ignoring) (%s)", e, fileName);
					}
				}
			}
		});
    	
    }
    
    /**
     * Saving is turned off: nothing is stored or sent, the arguments are ignored and the result is
     * always false.
     */
    public boolean saveData(byte [] data, Object userData) {
    	Log.tagD(TAG, "Saving disabled");
    	return false;
    }

    /**
     * Queues a cloud load on a background thread; it does nothing if a request is already in
     * flight.
     */
    public void checkForNewData() {
    	Director.runOnBackgroundThread(new Runnable() {

			public void run() {
				loadFileFromCloud();
			}
    		
    	});
    }
    
    /**
     * True only when no request is in flight, a load has succeeded and no local copy is waiting to
     * be sent.
     */
    public boolean checkIfCurrentFileIsUploaded() {
    	synchronized(lock) {
    		return !cloudOperationInProgress && serverStateKnown && unsubmittedFile == null && pendingFile == null;
    	}
    	
    }
    
    public boolean checkIfCurrentFileIsUploading() {
    	synchronized(lock) {
    		return pendingFile != null;
    	}
    	
    }
    
	/**
	 * Builds the wrapped form that CloudSaveData reads back: the payload, wrapper version 1, the
	 * current date, Build.MODEL and the application's persistent ID.
	 */
	private Dictionary createMetadataDictionaryForDataBeingSavedByThisDeviceRightNow(byte [] data) {
		Dictionary dict = new Dictionary();
		dict.put(DATA_KEY, data);
		dict.put(WRAPPER_VERSION_KEY, 1);
		dict.put(SAVE_DATE_KEY, TimeUtils.currentDate());
		dict.put(SAVING_DEVICE_MODEL_KEY, Build.MODEL);
		dict.put(SAVING_DEVICE_ID_KEY, ConcreteApplication.getConcreteApplication().getPersistentID());
		return dict;
	}
	
	public byte [] getDebugData() {
		return debugData;
	}
	private byte [] debugData;
	
    /**
     * Holds a save as raw bytes or as a parsed dictionary, converts to the other form on first
     * request and caches the result.
     */
    private static class CloudSaveFile {
    	private byte [] data;
    	
    	private Dictionary parsedData;
    	
    	public CloudSaveFile(byte [] aData) {
    		data = aData;
    	}
    	
    	public CloudSaveFile(Dictionary aParsedData) {
    		parsedData = aParsedData;
    	}
    	
    	/**
    	 * Serializes the dictionary on first use; if writing fails, data stays null and the next
    	 * call tries again.
    	 */
    	public byte [] getData() {
    		if (data == null) {
    			ByteArrayOutputStream os = new ByteArrayOutputStream();
    			try {
    				PropertyListWriter.writeObjectToStream(parsedData, os);
    				data = os.toByteArray();
    			} catch (IOException e) {
    				Log.tagE(TAG, "Couldn't get data", e);
    				e.printStackTrace();
    			}
    		}
    		return data;
    	}
    	
    	/**
    	 * Raw bytes that fail to parse are wrapped as a dictionary whose only entry is the raw
    	 * bytes under DATA_KEY, so payload comparisons still work for such data.
    	 */
    	public Dictionary getParsedData() {
    		if (parsedData == null) {
    			if (data != null) {
    				try {
    					parsedData = (Dictionary) new PropertyList(data).getRootObject();
    				} catch (IOException e) {
    					Log.tagE(TAG, "Couldn't get parsed data", e);
    					e.printStackTrace();
    				}
    			}
    			
    			// A wrapper version of 0 marks data that is not a wrapped save, so the bytes are
    			// wrapped as they are rather than trusted as a dictionary.
    			if (parsedData != null && parsedData.getInt(WRAPPER_VERSION_KEY) == 0) {
    				parsedData = null;
    			}
    			
    			if (parsedData == null) {
    				// we just need to fake it by wrapping it
    				parsedData = Dictionary.dictionaryWithObjectsAndKeys(data, DATA_KEY);
    			}
    		}
    		return parsedData;
    	}
    }
        
}
