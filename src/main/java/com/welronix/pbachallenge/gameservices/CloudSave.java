package com.welronix.pbachallenge.gameservices;

import android.util.Base64;

import com.welronix.pbachallenge.game.PersistentData;
import com.welronix.pbachallenge.game.Statistics;
import com.welronix.pbachallenge.game.data.TournamentData;
import com.welronix.pbachallenge.userdata.GameStateManager;
import com.welronix.pbachallenge.userdata.GameStateStore;
import com.welronix.system.saving.Store;
import com.welronix.util.Log;
import com.welronix.util.Notification;
import com.welronix.util.NotificationCenter;

import java.util.Arrays;

/**
 * Abstract base class for services that manage saving to the cloud
 * 
 */
@Deprecated
public abstract class CloudSave {
	/**
	 * Posted when the ability to save to the cloud or read from the cloud changes.
	 */
	public static final String CLOUD_SAVE_AVAILABILITY_CHANGED_NOTIFICATION ="PBACloudSaveAvailabilityChanged";
	/**
	 * Posted when all data has been loaded from the cloud.
	 */
	public static final String CLOUD_LOAD_FINISHED_NOTIFICATION = "PBACloudSaveLoadFinished";
	/**
	 * Posted when loading from the cloud after a reset fails
	 */
	public static final String CLOUD_LOAD_FAILED_NOTIFICATION = "PBACloudSaveLoadFailed";
	/**
	 * Posted when the user signs into a new account, and there is unsaved data to be saved to the cloud.
	 */
	public static final String CLOUD_SAVE_ACCOUNT_CHANGED_WITH_CHANGES_PENDING = "PBACloudSaveAccountChangedWithChangesPending";
	
	/**
	 * Posted before loading data from the cloud.
	 */
	public static final String CLOUD_SAVE_LOADING_DATA_AFTER_RESET = "PBACloudSaveLoadingAfterReset";
	
	/**
	 * These keys index the saved[] and loaded[] arrays, which have length 4, so they must stay 0
	 * to 3 with no gaps.
	 */
	public static final int PERSISTENT_DATA_KEY = 0;
	public static final int STATISTICS_KEY = 1;
	public static final int TOURNAMENT_DATA_KEY = 2;
	public static final int CURRENT_GAME_KEY = 3;
	
	public static final String SAVE_DEBUG_LOG_TAG = "!SVDB";
	
	private static CloudSave implementation;
	
	/**
	 * Whether or not the app is finished initializing.
	 */
	protected static boolean appInitialized;
	
	/**
	 * This replaces any earlier implementation. Passing null makes the static queries return false
	 * and the void calls do nothing.
	 */
	public static void setCloudSave(CloudSave imp){
		implementation = imp;
	}
	
	/**
	 * @return true if the user has a valid account for the platform for saving to the cloud.
	 */
	public static boolean getCloudSaveAvailable(){
		return implementation != null && implementation.getCloudSaveAvailableImp();
	}
	
	/**
	 * Discard any unsaved changes made since logging into an account with changes pending in any of the watched data stores,
	 * and continue to save future changes to the cloud.
	 */
	public static void abandonChangesAndEnableCloudSaveForCurrentPlayer(){
		if(implementation != null)
			implementation.abandonChangesAndEnableCloudSaveForCurrentPlayerImp();
	}
	
	/**
	 * Resets all local data and marks it as reset.
	 */
	protected static void resetData(){
		PersistentData.reset();
		Statistics.reset();
		TournamentData.reset();
		GameStateManager.getInstance().reset();
		// This flag is set only after every store has been reset. reportLoadFinished clears it
		// once a full cloud load completes.
		dataReset = true;
	}
	
	/**
	 * @return true if all data has been saved to the cloud. Returns false if no implementation is set.
	 */
	public static boolean isAllDataSavedToCloud(){
		return implementation != null && implementation.isAllDataSavedToCloudImp();
	}
	
	protected static String getNameForStore(int key){
		switch (key) {
		case PERSISTENT_DATA_KEY:
			return "persistentData";
		case STATISTICS_KEY:
			return "statistics";
		case TOURNAMENT_DATA_KEY:
			return "tournamentData";
		case CURRENT_GAME_KEY:
			return "currentGame";
		default:
			// Any key outside 0 to 3 gives null, which the log lines then print.
			return null;
		}
	}

	/**
	 * Asks the implementation to reset the data saved in the cloud.
	 */
	public static void resetCloudData(){
		if(implementation != null)
			implementation.resetCloudDataImp();
	}

	protected abstract void resetCloudDataImp();

	protected abstract boolean getCloudSaveAvailableImp();

	protected abstract void abandonChangesAndEnableCloudSaveForCurrentPlayerImp();
	/**
	 * Subclasses that do not override this always report everything as saved.
	 */
	protected boolean isAllDataSavedToCloudImp(){
		return true;
	}
	
	/**
	 * Called when the app has finished initializing.
	 */
	protected void setAppInitializedImp(){}
	
	public static class CloudSaver {
		public static final String CLOUD_SAVE_FAILED_NOTIFICATION ="PBACloudSaveFailed";
		public static final String CLOUD_SAVE_SUCCEEDED_NOTIFICATION ="PBACloudSaveSuccess";
		
		private boolean saved[];

		private boolean failed;
		
		public CloudSaver(){
			// There is one slot per store key, 0 to 3.
			saved = new boolean[4];
		}
		
		public void saveAllData(){
			// saveAllData holds this lock while it resets and fills saved[]. reportSaveFinished is
			// synchronized on the same object, so a completion arriving from another thread waits
			// until the flags are set.
			synchronized (this) {
				Arrays.fill(saved, false);
				failed = false;
				// Removing first keeps a repeated saveAllData call from registering each handler
				// twice. Registering before any store is asked to save means a result posted
				// during those calls is still caught.
				stopObservingAll();
				observeAll();
				
				// Tell each store to start saving. If the store returns false, then it had no changes to save.
				saved[PERSISTENT_DATA_KEY] = !PersistentData.saveNow() || saved[PERSISTENT_DATA_KEY];
				saved[STATISTICS_KEY] = !Statistics.saveNow() || saved[STATISTICS_KEY];
				saved[TOURNAMENT_DATA_KEY] = TournamentData.isAllDataSavedToCloud() || saved[TOURNAMENT_DATA_KEY];
				saved[CURRENT_GAME_KEY] = GameStateStore.getInstance().isAllDataSavedToCloud() || saved[CURRENT_GAME_KEY];
				
				boolean allSaved = true;
				for (int i = 0; i < saved.length; i++) {
					if(!saved[i]){
						allSaved = false;
						break;
					}
				}
				// Nothing is pending, so no store will post a result. Success is reported here
				// instead.
				if(allSaved){
					// All stores told us they had no data to save.
					stopObservingAll();
					cloudSaveSuccess();
					return;
				}
				Log.d("Saving all data. The following stores need updating:");
				for (int i = 0; i < saved.length; i++) {
					if(!saved[i])
						Log.d("     %s", getNameForStore(i));
				}
			}
			
			// Now that all listeners have been observed, have the stores with data start saving.
			TournamentData.flush();
			GameStateStore.getInstance().saveNow();
		}

		private void observeAll() {
			NotificationCenter center = NotificationCenter.getDefaultCenter();
			center.addObserver(this, "persistentDataSuccess", "PBAPersistentDataCloudSaveSuccess", null);
			center.addObserver(this, "persistentDataFailure", "PBAPersistentDataCloudSaveFail", null);
			center.addObserver(this, "statsSuccess", "PBAStatisticsCloudSaveSucceeded", null);
			center.addObserver(this, "statsFailure", "PBAStatisticsCloudSaveFailed", null);
			center.addObserver(this, "tournamentSuccess", "PBATournamentDataCloudSaveSuccess", null);
			center.addObserver(this, "tournamentFailure", "PBATournamentDataCloudSaveFail", null);
			center.addObserver(this, "gameSuccess", "PBAGameStateStoreCloudSaveSucceeded", null);
			center.addObserver(this, "gameFailure", "PBAGameStateStoreCloudSaveFailed", null);
		}

		private void stopObservingAll() {
			NotificationCenter center = NotificationCenter.getDefaultCenter();
			center.removeObserver(this, "PBAPersistentDataCloudSaveSuccess", null);
			center.removeObserver(this, "PBAPersistentDataCloudSaveFail", null);
			center.removeObserver(this, "PBAStatisticsCloudSaveSucceeded", null);
			center.removeObserver(this, "PBAStatisticsCloudSaveFailed", null);
			center.removeObserver(this, "PBATournamentDataCloudSaveSuccess", null);
			center.removeObserver(this, "PBATournamentDataCloudSaveFail", null);
			center.removeObserver(this, "PBAGameStateStoreCloudSaveSucceeded", null);
			center.removeObserver(this, "PBAGameStateStoreCloudSaveFailed", null);
		}
		
		@SuppressWarnings("unused")
		private void persistentDataSuccess(Notification notification){
			reportSaveFinished(PERSISTENT_DATA_KEY, true);
		}
		
		@SuppressWarnings("unused")
		private void persistentDataFailure(Notification notification){
			reportSaveFinished(PERSISTENT_DATA_KEY, false);
		}
		
		@SuppressWarnings("unused")
		private void statsSuccess(Notification notification){
			reportSaveFinished(STATISTICS_KEY, true);
		}
		
		@SuppressWarnings("unused")
		private void statsFailure(Notification notification){
			reportSaveFinished(STATISTICS_KEY, false);	
		}
		
		@SuppressWarnings("unused")
		private void tournamentSuccess(Notification notification){
			reportSaveFinished(TOURNAMENT_DATA_KEY, true);
		}
		
		@SuppressWarnings("unused")
		private void tournamentFailure(Notification notification){
			reportSaveFinished(TOURNAMENT_DATA_KEY, false);
		}
		
		@SuppressWarnings("unused")
		private void gameSuccess(Notification notification){
			reportSaveFinished(CURRENT_GAME_KEY, true);
		}
		
		@SuppressWarnings("unused")
		private void gameFailure(Notification notification){
			reportSaveFinished(CURRENT_GAME_KEY, false);
		}
		
		private synchronized void reportSaveFinished(int storeKey, boolean success){
			if(success){
				Log.d("%s finished saving", getNameForStore(storeKey));
				saved[storeKey] = true;
				
				// Success is posted only when all four slots are true. The observers are
				// removed then, so a later success from any store does not post the success
				// notification again.
				for (int i = 0; i < saved.length; i++) {
					if(!saved[i])
						return;
				}
				stopObservingAll();
				cloudSaveSuccess();
			} else {
				Log.d("%s failed to save", getNameForStore(storeKey));
				// A failed store keeps its flag false, so no success can follow in this run unless
				// that store later reports success. The failure notification is posted only once
				// per run, however many stores fail.
				if(!failed){
					failed = true;
					cloudSaveFailed();
				}
			}
		}
		
		protected void cloudSaveSuccess(){
			NotificationCenter.getDefaultCenter().postNotification(CLOUD_SAVE_SUCCEEDED_NOTIFICATION, this);
		}
		
		protected void cloudSaveFailed(){
			NotificationCenter.getDefaultCenter().postNotification(CLOUD_SAVE_FAILED_NOTIFICATION, this);
		}
	}
	
	private static boolean loadFailed;
	private static boolean loaded[];

	protected static boolean dataReset;

	public static void watchForCloudDataToLoad(){
		// loaded is allocated here, before the observers are added below, so no load result can
		// arrive while it is still null.
		if(loaded == null)
			loaded = new boolean[4];
		else
			Arrays.fill(loaded, false);
		loadFailed = false;
		
		// This is posted before the load observers are attached.
		NotificationCenter.getDefaultCenter().postNotification(CLOUD_SAVE_LOADING_DATA_AFTER_RESET, null);
		
		// Handle the case where this method is called twice in a row without stopWatchingCloudSaveResults being called.
		stopObservingLoad();
		startObservingLoad();
	}
	
	private static void stopObservingLoad(){
		NotificationCenter center = NotificationCenter.getDefaultCenter();
		String notifications[] = {"PBACloudSaveReceived", "PBACloudSaveHelperFail", "PBAGameStateStoreDataLoaded", "PBAGameStateStoreIncompatibleVersion"};
		for (int i = 0; i < notifications.length; i++) {
			// The handlers are static, so the class object is the observer, both here and in
			// startObservingLoad.
			center.removeObserver(CloudSave.class, notifications[i], null);
		}
	}
	
	private static void startObservingLoad(){
		NotificationCenter center = NotificationCenter.getDefaultCenter();
		center.addObserver(CloudSave.class, "helperSuccess", "PBACloudSaveReceived", null);
		center.addObserver(CloudSave.class, "helperFailure", "PBACloudSaveHelperFail", null);
		center.addObserver(CloudSave.class, "gameSuccess", "PBAGameStateStoreDataLoaded", null);
		center.addObserver(CloudSave.class, "gameFailure", "PBAGameStateStoreIncompatibleVersion", null);
	}
	
	@SuppressWarnings("unused")
	private static void helperSuccess(Notification notification){
		// The posted object must be a CloudSaveHelper, and its state key must be 0 to 3 because it
		// indexes loaded[].
		reportLoadFinished(((CloudSaveHelper)notification.getObject()).getStateKey(), true);
	}
	
	@SuppressWarnings("unused")
	private static void helperFailure(Notification notification){
		reportLoadFinished(((CloudSaveHelper)notification.getObject()).getStateKey(), false);	
	}
	
	@SuppressWarnings("unused")
	private static void gameSuccess(Notification notification){
		reportLoadFinished(CURRENT_GAME_KEY, true);
	}
	
	@SuppressWarnings("unused")
	private static void gameFailure(Notification notification){
		reportLoadFinished(CURRENT_GAME_KEY, false);
	}
	
	private static void reportLoadFinished(int storeKey, boolean success){
		if(success){
			Log.d("%s finished loading", getNameForStore(storeKey));
			loaded[storeKey] = true;
			
			for (int i = 0; i < loaded.length; i++) {
				if(!loaded[i])
					return;
			}
			
			// All data has been loaded!
			dataReset = false;
			stopObservingLoad();
			NotificationCenter.getDefaultCenter().postNotification(CLOUD_LOAD_FINISHED_NOTIFICATION, null);	
		} else {
			Log.d("%s failed to load", getNameForStore(storeKey));
			// Only the first failure posts CLOUD_LOAD_FAILED_NOTIFICATION. Observing stops, so
			// later results from the same load are ignored.
			if(!loadFailed){
				loadFailed = true;
				stopObservingLoad();
				NotificationCenter.getDefaultCenter().postNotification(CLOUD_LOAD_FAILED_NOTIFICATION, null);
			}
		}
	}
	
	/**
	 * Stop observing data so as to not get any notifications about the loading finishing.
	 */
	public static void stopWatchingCloudSaveResults(){
		stopObservingLoad();
	}

	/**
	 * The flag is set before the hook runs, so the hook sees it as true. It is set even when no
	 * implementation exists.
	 */
	public static void setAppInitialized() {
		appInitialized = true;
		if(implementation != null)
			implementation.setAppInitializedImp();
	}
	
	public static String createErrorReportData(){
		StringBuilder out = new StringBuilder();
		
		PersistentData.createErrorReportData(out);
		Statistics.createErrorReportData(out);
		TournamentData.createErrorReportData(out);
		GameStateStore.getInstance().createErrorReportData(out);
		
		return out.toString();
	}
	
	/**
	 * Read the given file from the user's save data and append it to the given
	 * StringBuilder in Base64 form
	 */
	public static void appendFileToErrorReport(StringBuilder out, String dataName){
		byte[] data = Store.readData(dataName);
		appendDataToErrorReport(data, out, dataName);
	}
	
	public static void appendDataToErrorReport(byte[] data, StringBuilder out, String dataName){
		out.append(dataName);
		out.append(" (");
		// Missing data is written as "name (null):", which is distinct from empty data, written as
		// "name (0 bytes):" with nothing after it.
		if(data == null){
			out.append("null):\n");
		} else {
			out.append(data.length);
			out.append(" bytes):\n");
			// Base64.DEFAULT breaks lines every 76 characters. Every 3 bytes become 4 characters,
			// so 12 bytes give 16 characters.
			out.append(new String(Base64.encode(data, Base64.DEFAULT)));
		}
		out.append("\n\n");
	}
}
