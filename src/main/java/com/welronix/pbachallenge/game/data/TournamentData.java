/*
 * Keeps each tournament's best results (place, score, rounds, flags and latest result) in a shared
 * map keyed by tournament identifier, backed by a cloud-synced change-tracker store. The static
 * initializer moves any legacy property-list file into the tracker, reloads every tournament from
 * the tracker and then starts a cloud load. Writes go through change objects whose apply, combine
 * and relevant methods merge local and stored values, so the better score or place is kept. Static
 * flush methods push pending changes, and observers on the cloud helper reload all data and repost
 * success, failure and reload notifications.
 */
package com.welronix.pbachallenge.game.data;

import com.welronix.pbachallenge.gameservices.ChangeTracker;
import com.welronix.pbachallenge.gameservices.CloudSave;
import com.welronix.pbachallenge.gameservices.CloudSaveHelper;
import com.welronix.system.saving.StateSaverException;
import com.welronix.system.saving.Store;
import com.welronix.system.saving.propertylist.PLSavable;
import com.welronix.system.saving.propertylist.PLStateLoader;
import com.welronix.system.saving.propertylist.PLStateSaver;
import com.welronix.util.Dictionary;
import com.welronix.util.Log;
import com.welronix.util.Notification;
import com.welronix.util.NotificationCenter;
import com.welronix.util.PropertyListFetcher;

import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

@Deprecated
public class TournamentData implements PLSavable {
	/**
	 * Name of both the legacy application store and the cloud save helper's store.
	 */
	private static final String STORE_NAME = "tournament_results";

	private static CloudSaveHelper helper;
	/**
	 * Set only when a legacy file was found but the helper loaded no tracked data; while it is
	 * true, flush(true) forces a save and isAllDataSavedToCloud reports false.
	 */
	private static boolean resultsDirty;

	private static Object willLoadObservationReceipt;
	private static Object didLoadObservationReceipt;
	private static Object authenticationChangedObservationReceipt;

	/**
	 * One object per tournament identifier; getTournamentData and reinitialize lock on this map,
	 * and reinitialize reuses existing entries so references held by callers stay current.
	 */
	private static Map<String, TournamentData> results = new HashMap<String, TournamentData>();

	static {
		try {
			// A non-null stream means a legacy file exists; input serves as the migration flag
			// below even after it is closed.
			InputStream input = Store.openDataForReading(STORE_NAME, Store.StoreLocationType.APPLICATION, 0);
			if (input != null) {
				try {
					// The returned object is discarded; the call is made only for what decoding
					// does as it runs.
					PLStateLoader.decodeObjectFromStream(input);
				} catch (Exception e) {
					Log.e("Error loading old tournament results data", e);
				} finally {
					try {
						input.close();
					} catch (Exception e) {
						Log.e("Error closing old tournament results data", e);
					}
				}
			}

			helper = new CloudSaveHelper(STORE_NAME, CloudSave.TOURNAMENT_DATA_KEY, 0);
			// Success and failure are delivered by name to the private static methods
			// cloudSaveSuccess and cloudSaveFailure, which is why those methods carry unused
			// warnings.
			NotificationCenter.getDefaultCenter().addObserver(TournamentData.class, "cloudSaveSuccess",
					"PBACloudSaveHelperSuccess", helper);
			NotificationCenter.getDefaultCenter().addObserver(TournamentData.class, "cloudSaveFailure",
					"PBACloudSaveHelperFail", helper);
			// Before cloud data loads, flush(false) pushes pending tracked changes but holds back
			// dirty legacy results.
			willLoadObservationReceipt = NotificationCenter.getDefaultCenter().addObserver(
					"PBACloudSaveHelperDataWillLoad", helper,
					new NotificationCenter.NotificationRunnable() {

						public void run(Notification notification) {
							flush(false);
						}
					});
			// After cloud data loads, every tournament is rebuilt from the tracker and the reload
			// notification is posted on the main thread.
			didLoadObservationReceipt = NotificationCenter.getDefaultCenter().addObserver(
					"PBACloudSaveHelperDataDidLoad", helper,
					new NotificationCenter.NotificationRunnable() {

						public void run(Notification notification) {
							reinitialize();
							NotificationCenter.getDefaultCenter().postNotificationOnMainThread(
									TOURNAMENT_DATA_RELOADED_NOTIFICATION, null);
						}
					});
			// Loads the local tracked copy; whether it found any data decides the migration path
			// below.
			CloudSaveHelper.LoadedData loadedData = helper.load(null, false, false);
			ChangeTracker top = helper.getChangeTracker("tournaments");
			// At this point results holds only what legacy decoding put there; each entry gets its
			// tracker under tournaments/<name>.
			for (String tournamentName : results.keySet()) {
				TournamentData tourneyData = results.get(tournamentName);
				tourneyData.tracker = top.getChangeTracker(tournamentName);
				if (input != null) {
					// since we loaded from the old model, we need to pull data
					// out of the old variables
					tourneyData.saveAll();
				}
			}
			// With a legacy file and no tracked data, the legacy multiplayer values are written
			// into the tracker; otherwise the tracker's values are loaded into MultiplayerData.
			if (input != null && !loadedData.loadedSomeData()) {
				MultiplayerData.saveAll(helper.getChangeTracker("multiplayerData"));
			} else {
				MultiplayerData.loadData(helper.getChangeTracker("multiplayerData"));
			}
			// When tracked data exists, the legacy file is cleared and the tracker's values are
			// reloaded; when it does not, the moved-over changes stay pending and resultsDirty
			// makes the next full flush save them.
			if (input != null) {
				if (loadedData.loadedSomeData()) {
					Store.writeData(null, STORE_NAME);
					reinitialize();
				} else {
					resultsDirty = true;
				}
			} else {
				reinitialize();
			}
			// Started only after the local state above is in place.
			helper.loadCloudData();
		} catch (Exception e) {
			Log.e("Error loading tournament data", e);
		}
	}

	/**
	 * A compile-time constant, so the static initializer above can use it even though it is
	 * declared later.
	 */
	public static final String TOURNAMENT_DATA_RELOADED_NOTIFICATION = "PBATournamentDataReloaded";
	public static final String CLOUD_SAVE_SUCCEEDED_NOTIFICATION = "PBATournamentDataCloudSaveSuccess";
	public static final String CLOUD_SAVE_FAILED_NOTIFICATION = "PBATournamentDataCloudSaveFail";

	/**
	 * This tournament's node under the helper's tournaments tracker; saveAll writes through it.
	 */
	private ChangeTracker tracker;

	/**
	 * The identifier is not stored; the map key identifies the object.
	 */
	private TournamentData(String identifier) {
	}

	public int bestPlace;
	public int bestScore;
	public int bestRounds;
	public boolean scoreSubmitted;
	public boolean achievementSubmitted;
	public boolean challengeComplete;
	public boolean newCleared;
	public TournamentResult mostRecentResult;

	/**
	 * Returns the shared object, creating it when absent under the map lock so concurrent callers
	 * get the same instance; a new object starts with default field values and is not loaded from
	 * its tracker until the next reinitialize.
	 */
	public static TournamentData getTournamentData(String identifier) {
		identifier.getClass(); // for the side-effect NPE

		synchronized (results) {
			TournamentData retval = results.get(identifier);
			if (retval == null) {
				retval = new TournamentData(identifier);
				results.put(identifier, retval);
				retval.tracker = helper.getChangeTracker("tournaments").getChangeTracker(identifier);
			}
			return retval;
		}
	}

	@Deprecated
	public static void flush() {
		flush(true);
	}

	/**
	 * Three cases: dirty with saveDirtyResults saves and clears the flag; dirty without it does
	 * nothing; clean saves only when the helper reports unsent data.
	 */
	private static void flush(boolean saveDirtyResults) {
		if (resultsDirty) {
			if (saveDirtyResults) {
				helper.save();
				resultsDirty = false;
			}
		} else {
			if (!helper.isAllDataSavedToCloud()) {
				helper.save();
			}
		}
	}

	/**
	 * Reports false while moved-over legacy results still wait for their first save.
	 */
	public static boolean isAllDataSavedToCloud() {
		return !resultsDirty && helper.isAllDataSavedToCloud();
	}

	@SuppressWarnings("unused")
	private static void cloudSaveSuccess(Notification notification) {
		NotificationCenter.getDefaultCenter().postNotification(CLOUD_SAVE_SUCCEEDED_NOTIFICATION, null);
	}

	@SuppressWarnings("unused")
	private static void cloudSaveFailure(Notification notification) {
		NotificationCenter.getDefaultCenter().postNotification(CLOUD_SAVE_FAILED_NOTIFICATION, null);
	}

	/**
	 * Loads every identifier Tournament reports from its tracker node, reusing existing objects;
	 * map entries that Tournament does not list are left untouched.
	 */
	private static void reinitialize() {
		ChangeTracker top = helper.getChangeTracker("tournaments");
		// result unused; called for its side effect
		Circuit.getCircuitCount();
		Set<String> tourneyIds = Tournament.getTournamentIdentifiers();
		synchronized (results) {
			for (String identifier : tourneyIds) {
				TournamentData data = results.get(identifier);
				if (data == null)
					data = new TournamentData(identifier);
				data.load(top.getChangeTracker(identifier));
				results.put(identifier, data);
			}
		}
		MultiplayerData.loadData(helper.getChangeTracker("multiplayerData"));
	}

	/**
	 * Clears every stored value in the helper, then reloads all tournaments and multiplayer data
	 * from the emptied store.
	 */
	public static void reset() {
		helper.removeAllValues();
		reinitialize();
	}

	/**
	 * Copies tracker values into the fields and keeps the node for later writes.
	 */
	private void load(ChangeTracker tracker) {
		this.tracker = tracker;
		bestPlace = tracker.getInt("bestPlace");
		// Score, rounds and the submitted flag are stored together in one dictionary; a missing
		// dictionary gives zeros and false.
		Dictionary scoreInfo = (Dictionary) tracker.get("bestScoreInfo");
		if (scoreInfo != null) {
			bestScore = scoreInfo.getInt("bestScore");
			bestRounds = scoreInfo.getInt("bestRounds");
			scoreSubmitted = scoreInfo.getBoolean("scoreSubmitted");
		} else {
			bestScore = 0;
			bestRounds = 0;
			scoreSubmitted = false;
		}
		achievementSubmitted = tracker.getBoolean("achievementSubmitted");
		challengeComplete = tracker.getBoolean("challengeComplete");
		// Recorded rounds also count as cleared, e.g. bestRounds 2 with the flag unset gives true.
		newCleared = tracker.getBoolean("newCleared") || bestRounds > 0;
		// Stored as versioned bytes under the singular key, unlike the plural key of the legacy
		// format.
		mostRecentResult = TournamentResult.fromData((byte[]) tracker.getVersionedObject("mostRecentResult"));
		if (mostRecentResult != null && mostRecentResult.getDataVersion() <= 1) {
			// result stored with an old data version
			mostRecentResult.versionUpdateComplete();
		}
	}

	/**
	 * Pushes every field into the tracker as merging changes; flags are only ever set true here,
	 * so a false field never clears a stored true.
	 */
	private void saveAll() {
		tracker.change("bestPlace", new PlaceChanger(bestPlace));
		tracker.change("bestScoreInfo", new ScoreInfoChanger(bestScore, bestRounds, scoreSubmitted));
		if (achievementSubmitted)
			tracker.setTrue("achievementSubmitted");
		if (challengeComplete)
			tracker.setTrue("challengeComplete");
		if (newCleared)
			tracker.setTrue("newCleared");
		if (mostRecentResult != null)
			tracker.setVersionedValue("mostRecentResult", mostRecentResult.toData());
	}

	/**
	 * Fields are set only by initWithStateLoader; this constructor leaves them at their defaults.
	 */
	private TournamentData(PLStateLoader stateLoader) {
	}

	/**
	 * Legacy property-list format; challengeComplete and newCleared are written only when true,
	 * and the result uses the plural key mostRecentResults.
	 */
	public void saveState(PLStateSaver stateSaver) throws StateSaverException {
		stateSaver.putInt("bestPlace", bestPlace);
		stateSaver.putInt("bestScore", bestScore);
		stateSaver.putInt("bestRounds", bestRounds);
		stateSaver.putBoolean("scoreSubmitted", scoreSubmitted);
		stateSaver.putBoolean("achievementSubmitted", achievementSubmitted);
		if (challengeComplete)
			stateSaver.putBoolean("challengeComplete", challengeComplete);
		if (newCleared)
			stateSaver.putBoolean("newCleared", newCleared);
		if (mostRecentResult != null)
			stateSaver.putData("mostRecentResults", mostRecentResult.toData());
	}

	public void initWithStateLoader(PLStateLoader stateLoader) throws StateSaverException {
		bestPlace = stateLoader.getInt("bestPlace");
		bestScore = stateLoader.getInt("bestScore");
		bestRounds = stateLoader.getInt("bestRounds");
		scoreSubmitted = stateLoader.getBoolean("scoreSubmitted");
		achievementSubmitted = stateLoader.getBoolean("achievementSubmitted");
		challengeComplete = stateLoader.getBoolean("challengeComplete");
		newCleared = stateLoader.getBoolean("newCleared");
		// With no stored result bytes, mostRecentResult keeps its current value.
		byte[] resultsData = stateLoader.getData("mostRecentResults");
		if (resultsData != null)
			mostRecentResult = TournamentResult.fromData(resultsData);
	}

	public static Map<String, TournamentData> getResults() {
		return results;
	}

	/**
	 * Change for the bestScoreInfo dictionary that keeps the higher score together with its own
	 * rounds and submitted flag.
	 */
	private static class ScoreInfoChanger implements ChangeTracker.Change {
		private int bestScore;
		private int bestRounds;
		private boolean scoreSubmitted;

		public ScoreInfoChanger(int bestScore, int bestRounds, boolean scoreSubmitted) {
			this.bestScore = bestScore;
			this.bestRounds = bestRounds;
			this.scoreSubmitted = scoreSubmitted;
		}

		public ScoreInfoChanger(PLStateLoader loader) {
		}

		public void initWithStateLoader(PLStateLoader stateLoader) throws StateSaverException {
			bestScore = stateLoader.getInt("bestScore");
			bestRounds = stateLoader.getInt("bestRounds");
			scoreSubmitted = stateLoader.getBoolean("scoreSubmitted");
		}

		/**
		 * Merges with the stored dictionary: stored {200,3,true} against this change's
		 * {180,4,false} keeps the stored values; against {200,3,false} it gives {200,3,true};
		 * against {200,5,false} it gives {200,5,false}, because with different rounds the new
		 * values win.
		 */
		public Object apply(Object oldValue) {
			Dictionary scoreInfo = PropertyListFetcher.convertToDictionary(oldValue, null);
			int actualScore = this.bestScore;
			int actualRounds = this.bestRounds;
			boolean actualScoreSubmitted = scoreSubmitted;
			if (scoreInfo != null) {
				int oldScore = scoreInfo.getInt("bestScore");
				int oldRounds = scoreInfo.getInt("bestRounds");
				boolean oldScoreSubmitted = scoreInfo.getBoolean("scoreSubmitted");
				if (oldScore > actualScore) {
					actualScore = oldScore;
					actualRounds = oldRounds;
					actualScoreSubmitted = oldScoreSubmitted;
				} else if (oldScore == actualScore) {
					if (oldRounds == actualRounds) {
						actualScoreSubmitted = actualScoreSubmitted || oldScoreSubmitted;
					}
				}
			}

			return Dictionary.dictionaryWithObjectsAndKeys(actualScore, "bestScore", actualRounds, "bestRounds",
					actualScoreSubmitted, "scoreSubmitted");
		}

		/**
		 * Folds two pending changes: the higher score wins outright; on a tie the submitted flags
		 * are OR-ed into this change, whatever the rounds.
		 */
		public ChangeTracker.Change combine(ChangeTracker.Change otherChange) {
			if (otherChange instanceof ScoreInfoChanger) {
				// keep whichever change has the higher score
				ScoreInfoChanger sic = (ScoreInfoChanger) otherChange;
				if (sic.bestScore > this.bestScore) {
					return sic;
				} else if (sic.bestScore == this.bestScore) {
					scoreSubmitted = scoreSubmitted || sic.scoreSubmitted;
				}
			}
			return this;
		}

		/**
		 * Relevant when nothing is stored, the stored score is lower, or the scores tie and this
		 * change would newly mark the score submitted; a tie that differs only in rounds is not
		 * relevant.
		 */
		public boolean relevant(Object oldValue) {
			Dictionary scoreInfo = PropertyListFetcher.convertToDictionary(oldValue, null);
			if (scoreInfo != null) {
				int score = scoreInfo.getInt("bestScore");
				if (score < bestScore)
					return true;
				if (score == bestScore) {
					if (scoreSubmitted && !scoreInfo.getBoolean("scoreSubmitted")) {
						return true;
					}
				}
				return false;
			}
			return true;
		}

		public void saveState(PLStateSaver stateSaver) throws StateSaverException {
			stateSaver.putInt("bestScore", bestScore);
			stateSaver.putInt("bestRounds", bestRounds);
			stateSaver.putBoolean("scoreSubmitted", scoreSubmitted);
		}
	}

	/**
	 * Change for bestPlace, where a smaller positive number is better and 0 means no place.
	 */
	private static class PlaceChanger implements ChangeTracker.Change {
		int place;

		public PlaceChanger(int place) {
			this.place = place;
		}

		public PlaceChanger(PLStateLoader loader) {
		}

		public void initWithStateLoader(PLStateLoader stateLoader) throws StateSaverException {
			place = stateLoader.getInt("place");
		}

		/**
		 * Examples: stored 3 with place 2 returns 2; stored 0 returns place; stored 1 with place 2
		 * keeps 1; place 0 leaves the stored value.
		 */
		public Object apply(Object oldValue) {
			if (place != 0) {
				int oldPlace = PropertyListFetcher.convertToInt(oldValue, 0);
				if (oldPlace <= 0 || oldPlace > place)
					return Integer.valueOf(place);
			}
			return oldValue;
		}

		/**
		 * Keeps the smallest non-zero place of the two, e.g. 0 and 4 gives 4, and 3 and 2 gives 2.
		 */
		public ChangeTracker.Change combine(ChangeTracker.Change otherChange) {
			if (otherChange instanceof PlaceChanger) {
				PlaceChanger pc = (PlaceChanger) otherChange;
				if (place == 0)
					place = pc.place;
				else if (pc.place != 0 && pc.place < place)
					place = pc.place;
			}
			return this;
		}

		/**
		 * A place of 0 never changes anything; otherwise the change is relevant when nothing is
		 * stored or the stored place is larger.
		 */
		public boolean relevant(Object oldValue) {
			if (place == 0)
				return false;

			int oldPlace = PropertyListFetcher.convertToInt(oldValue, 0);
			return (oldPlace == 0 || oldPlace > place);
		}

		public void saveState(PLStateSaver stateSaver) throws StateSaverException {
			stateSaver.putInt("place", place);
		}
	}

	/**
	 * Top-level legacy savable that writes nothing and refills results when loaded.
	 */
	private static class SaveHelper implements PLSavable {

		public SaveHelper() {
		}

		public SaveHelper(PLStateLoader stateLoader) {
		}

		public void saveState(PLStateSaver stateSaver) throws StateSaverException {
		}

		public void initWithStateLoader(PLStateLoader stateLoader) throws StateSaverException {
			results.clear();
			Dictionary oldTournamentInfo = stateLoader.getDictionary("tournaments");
			// Entries nested under a tournaments dictionary are read from there; without that
			// dictionary, each top-level key is read as a saved TournamentData.
			for (String identifier : (oldTournamentInfo == null ? stateLoader : oldTournamentInfo).keySet()) {
				TournamentData data = (TournamentData) (oldTournamentInfo == null ? stateLoader.getSavable(identifier)
						: oldTournamentInfo.get(identifier));
				results.put(identifier, data);
			}
			MultiplayerData.loadData(stateLoader.getDictionary("multiplayerData"));
		}

	}

	/**
	 * Appends the helper's diagnostic report to builder.
	 */
	public static void createErrorReportData(StringBuilder builder) {
		helper.createErrorReport(builder);
	}

	/**
	 * Asks the helper to fetch cloud data again.
	 */
	public static void reloadCloudData() {
		helper.loadCloudData();
	}

}
