/*
 * Holds the game states, each paired with its cached serialized bytes, and syncs the savable ones
 * with a cloud save file through a CloudSaveFileTracker. Loading runs when the tracker calls
 * saveDataAvailable: each blob is version-checked, upgraded if old and decoded, and its states are
 * appended. Then the completed game and tournament records go to CompletedGames and
 * DATA_LOADED_NOTIFICATION is posted. Saving runs through saveNow, which uploads only when
 * something is dirty, and writes the version, the completed records and the bytes of each savable
 * state. The entry list and the dirty flag are changed only under this object's monitor.
 */
package com.welronix.pbachallenge.userdata;

import com.welronix.pbachallenge.gameservices.CloudSave;
import com.welronix.pbachallenge.gameservices.CloudSaveFileTracker;
import com.welronix.pbachallenge.gameservices.DictionaryWrapper;
import com.welronix.pbachallenge.userdata.legacy.GameStateUpgrading;
import com.welronix.system.saving.StateSaverException;
import com.welronix.util.Assert;
import com.welronix.util.CollectionUtil;
import com.welronix.util.Dictionary;
import com.welronix.util.Log;
import com.welronix.util.Notification;
import com.welronix.util.NotificationCenter;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

@Deprecated public class GameStateStore implements CloudSaveFileTracker.Delegate {
    public static final String GAME_STATES_ARRAY_KEY = "gameStates";
    public static final String COMPLETED_GAMES_KEY = "completedGames";
    public static final String COMPLETED_TOURNAMENTS_KEY = "completedTournaments";

    public static final String VERSION_KEY = "version";
    /**
     * Version of the save format written by this class.
     */
    private static final int CURRENT_VERSION = 9;
    
    //notifications
    public static final String DATA_LOADED_NOTIFICATION = "PBAGameStateStoreDataLoaded";
    public static final String CLOUD_SAVE_SUCCEEDED_NOTIFICATION = "PBAGameStateStoreCloudSaveSucceeded";
    public static final String CLOUD_SAVE_FAILED_NOTIFICATION = "PBAGameStateStoreCloudSaveFailed";
    public static final String INCOMPATIBLE_VERSION_NOTIFICATION = "PBAGameStateStoreIncompatibleVersion";
    
    private static final int NUMBER_OF_TOURNAMENTS = 9 + 86 + 62;
    private static final int NUMBER_OF_OIL_PATTERNS = 11;
    /**
     * Name of the tracked save file; also labels this store's section of an error report.
     */
    private static final String PBA_GAME_STATE_STORE_NAME = "currentGame";
    private static GameStateStore instance = new GameStateStore();

    public static GameStateStore getInstance() {
        return instance;
    }


    private static final String TAG = "GameStateStore";
    
    private CloudSaveFileTracker tracker;
    /**
     * Set when the set of savable states changed since the last accepted save. Per-state and
     * completed-game dirtiness are checked separately.
     */
    private boolean dirty;
    /**
     * Key handed over with the most recent loaded data and passed back on every save; null until
     * data first arrives.
     */
    private Object currentSavingKey;
    /**
     * Each entry pairs a state with its cached bytes; read and changed only under this object's
     * monitor.
     */
    private List<Entry> gameStates;
    /**
     * Starts true so nothing is uploaded before the cloud data has been loaded and merged.
     */
    private boolean cloudSavingDisabled = true;
    
    
    private GameStateStore() {
        gameStates = new ArrayList<Entry>();
        tracker = new CloudSaveFileTracker(PBA_GAME_STATE_STORE_NAME, CloudSave.CURRENT_GAME_KEY, this);
        
        // Relays the tracker's save results through cloudSaveSucceeded and cloudSaveFailed below.
        NotificationCenter.getDefaultCenter().addObserver(this, "cloudSaveSucceeded", "PBACloudSaveTrackedFileSavedSuccessfully", tracker);
        NotificationCenter.getDefaultCenter().addObserver(this, "cloudSaveFailed", "PBACloudSaveTrackedFileFailedToSave", tracker);
    } // private constructor.

    /**
     * Called by the tracker with the available saved blobs. Saving is re-enabled before parsing,
     * so a blob from a newer format can switch it off again for good during this load. Loaded
     * states are appended to those already held rather than replacing them, and the store is
     * marked dirty so the merged set gets uploaded.
     */
    @Override public void saveDataAvailable(List<CloudSaveFileTracker.CloudSaveData> availableData, Object savingKey) {
        List<Entry> loadedStates = new ArrayList<Entry>();
        
        List<Object> completedGameDictionaries = new ArrayList<Object>();
        List<Object> completedTournamentDictionaries = new ArrayList<Object>();
        
        cloudSavingDisabled = false;
        for (CloudSaveFileTracker.CloudSaveData cloudSaveData : availableData) {
            loadData(cloudSaveData, loadedStates, completedGameDictionaries, completedTournamentDictionaries);
        }
        
        // Completed records from all blobs are handed over together, after every blob has been
        // parsed.
        CompletedGames.gamesInstance().loadSavedData(completedGameDictionaries);
        CompletedGames.tournamentsInstance().loadSavedData(completedTournamentDictionaries);
        
        int numGameStates = 0;
        synchronized (this) {
            if (loadedStates.size() > 0) {
                gameStates.addAll(loadedStates);   
                dirty = true;
            }
            numGameStates = gameStates.size();
                
            currentSavingKey = savingKey;
        }
        
        Log.tagD(TAG, "Game State Store loaded %d game states (%d total)", loadedStates.size(), numGameStates);
        
        NotificationCenter.getDefaultCenter().postNotification(DATA_LOADED_NOTIFICATION, this);
    }
    
    /**
     * Decodes one blob and appends its states and completed records to the caller's lists.
     * Versions above CURRENT_VERSION skip the blob and disable saving. Versions 0 and 1 are
     * upgraded to new bytes and parsed again by recursion. Other values at or below 1 are skipped.
     * Versions 2 through 9 are read directly.
     */
    private void loadData(CloudSaveFileTracker.CloudSaveData saveData, List<Entry> loadedStates, List<Object> completedGameDictionaries, List<Object> completedTournamentDictionaries) {
        byte[] data = saveData.data;
        Date saveDate = saveData.saveDate;
        Dictionary saveDictionary = DictionaryWrapper.fromData(data, data.length, GameStateUpgrading.upgradeDelegate(), true);
        if (saveDictionary == null) {
            Log.tagW(TAG, "Ignoring loaded bizarre store");
            return;
        }
        
        int version = saveDictionary.getInt(VERSION_KEY);
        if (version <= 1 || version > CURRENT_VERSION) {
            if (version > CURRENT_VERSION) {    
                Log.tagW(TAG, "Loaded version save by version %d but my version is %d. Disabling saving.", version, CURRENT_VERSION);
                NotificationCenter.getDefaultCenter().postNotification(INCOMPATIBLE_VERSION_NOTIFICATION, this);
                cloudSavingDisabled = true;
            }
            else if (version == 0 || version == 1) {
                // If the upgrade yields null, the blob is dropped without a log entry.
                byte[] translated = GameStateUpgrading.upgrade(saveDictionary);
                if (translated != null) {
                    // The rebuilt blob keeps the original date and device details, so the loaded
                    // states are stamped the same way.
                    saveData = new CloudSaveFileTracker.CloudSaveData(translated, saveData.saveDate, saveData.savingDeviceModel, saveData.savingDeviceID, false);
                    loadData(saveData, loadedStates, completedGameDictionaries, completedTournamentDictionaries);
                }
            }
            return;
        }
        
        // Only byte[] items of the states list are used. Each decodes to one GameState, and one
        // that fails to decode is logged and skipped without affecting the others.
        List datas = CollectionUtil.objectsOfType(saveDictionary.getList(GAME_STATES_ARRAY_KEY), byte[].class);
        if (datas != null && datas.size() > 0) {
            @SuppressWarnings("unchecked")
            List<byte[]> byteDatas = (List<byte[]>) datas;
            for (byte[] objData : byteDatas) {
                try {
                    GameState gameState = new GameState(objData);
                    Entry entry = new Entry(gameState);
                    // Caching the loaded bytes lets an unchanged state be saved again without
                    // being serialized.
                    entry.data = objData;
                    gameState.setDeviceName(saveData.savingDeviceModel);
                    gameState.setDeviceID(saveData.savingDeviceID);
                    gameState.setSaveDate(saveDate);
                    loadedStates.add(entry);
                }
                catch (StateSaverException error) {
                    Log.tagE(TAG, "Data could not be interpreted as a game state", error);
                }
            }
        }

        Object gameData = saveDictionary.get(COMPLETED_GAMES_KEY);
        if (gameData != null) {
            completedGameDictionaries.add(gameData);
        }
        Object tournamentData = saveDictionary.get(COMPLETED_TOURNAMENTS_KEY);
        if (tournamentData != null) {
            completedTournamentDictionaries.add(tournamentData);
        }
    }
    
    private void saveDataIfNecessary() {
        if (isSaveNecessary()) doSaveData();
    }
    
    /**
     * True only when nothing is pending locally and the tracker reports the current file as
     * uploaded.
     */
    public boolean isAllDataSavedToCloud() {
        return !isSaveNecessary() && tracker.checkIfCurrentFileIsUploaded();
    }
    
    /**
     * Checks the plain flags before scanning states under the lock. Only savable states' dirty
     * flags count, and nothing is ever needed while saving is disabled.
     */
    private boolean isSaveNecessary() {
        if (cloudSavingDisabled) return false;
        if (dirty) return true;
        if (CompletedGames.gamesInstance().isDirty()) return true;
        if (CompletedGames.tournamentsInstance().isDirty()) return true;
        
        synchronized (this) {
            for (Entry entry : gameStates) {
                GameState state = entry.state;
                if (state.getSeries().canBeSaved()) {
                    if (state.isDirty()) return true;
                }
            }
        }
        
        return false;
    }

    /**
     * Builds the whole save dictionary each time, and saves the completed-game local data before
     * the upload is attempted. Dirty is cleared only when the tracker accepts the data. A
     * serialization error or a rejected save leaves it set, so the next saveNow tries again.
     */
    private void doSaveData() {
        if (cloudSavingDisabled) return;
        
        Dictionary saveDictionary = new Dictionary();
        saveDictionary.put(VERSION_KEY, CURRENT_VERSION);
        CompletedGames completedGames = CompletedGames.gamesInstance();
        saveDictionary.put(COMPLETED_GAMES_KEY, completedGames.makeSaveData());
        CompletedGames finishedTournaments = CompletedGames.tournamentsInstance();
        saveDictionary.put(COMPLETED_TOURNAMENTS_KEY, finishedTournaments.makeSaveData());
        CompletedGames.saveLocalDataDictionary();
        
        byte[] data = null;
        boolean saved = false;
        // State bytes are gathered, serialized and handed to the tracker under the lock, so the
        // list cannot change between those steps.
        synchronized (this) {
            saveDictionary.put(GAME_STATES_ARRAY_KEY, gameStatesData());
            try {
                data = DictionaryWrapper.toData(saveDictionary);
            }
            catch (StateSaverException error) {
                Log.tagE(TAG, "Error saving GameState", error);
                dirty = true; //since this failed, we need to have this dirty
                return;
            }
            saved = tracker.saveData(data, currentSavingKey);

            dirty = !saved;
        }
        // Results the tracker reports later arrive separately through the relays below.
        if (!saved) {
            NotificationCenter.getDefaultCenter().postNotification(CLOUD_SAVE_FAILED_NOTIFICATION, this);
        }
    }
    
    void cloudSaveSucceeded(Notification notification) {
        NotificationCenter.getDefaultCenter().postNotification(CLOUD_SAVE_SUCCEEDED_NOTIFICATION, this);
    }
    
    void cloudSaveFailed(Notification notification) {
        NotificationCenter.getDefaultCenter().postNotification(CLOUD_SAVE_FAILED_NOTIFICATION, this);
    }
    
    /**
     * @return a list of byte[], each one being the saveable byte data of a
     *          savable {@link GameState}
     */
    private synchronized List<byte[]> gameStatesData() {
        // Reserializes a savable state only when it has no cached bytes or is dirty, and leaves
        // out entries with no series or an unsavable one. Example: three entries, one unsavable
        // and one dirty, give two byte arrays, and only the dirty one is freshly built.
        List<byte[]> array = new ArrayList<byte[]>();
        for (Entry entry : gameStates) {
            if (entry.state.getSeries() != null && entry.state.getSeries().canBeSaved()) {
                if (entry.data == null || entry.state.isDirty()) {
                    try {
                        entry.data = entry.state.toData();
                    }
                    catch (StateSaverException error) {
                        Assert.isTrue(false, "Error creating game state data: %s", error);
                    }
                }
                array.add(entry.data);
            }
        }
        return array;
    }
    
    /**
     * Matches by identity. Returns null if the state is not held; otherwise the cached bytes,
     * which are still null for a state never loaded or serialized.
     */
    public synchronized byte[] getDataForState(GameState gameState) {
        for (Entry entry : gameStates) {
            if (entry.state == gameState) return entry.data;
        }
        
        return null;
    }
    
    /**
     * Returns a fresh list, so callers may iterate it while the store changes; the GameState
     * objects themselves are shared with the store.
     */
    public synchronized List<GameState> getGameStates() {
        List<GameState> copy = new ArrayList<GameState>(gameStates.size());
        for (Entry entry : gameStates) {
            copy.add(entry.state);
        }
        return copy;
    }
    
    /**
     * A state already held (by identity) is asserted against and not added. Only a savable state
     * marks the store dirty, so adding a non-savable one never causes an upload.
     */
    synchronized void addGameState(GameState state) {
        Entry entry = new Entry(state);
        boolean shouldAdd = indexOfGameState(state) == -1;
        Assert.isTrue(shouldAdd, "state %s already added for %s", state, this);
        if (shouldAdd) {
            if (state.getSeries().canBeSaved()) {
                dirty = true;
            }
            
            gameStates.add(entry);
        }
    }
    
    /**
     * States not held are skipped, so a state listed twice is removed once. Removing a savable
     * state marks the store dirty so the removal reaches the saved copy.
     */
    synchronized void removeGameStates(List<GameState> states) {
        for (GameState state : states) {
            int index = indexOfGameState(state);
            if (index != -1) {
                if (gameStates.get(index).state.getSeries().canBeSaved()) {
                    dirty = true;
                }
                
                gameStates.remove(index);
            }
        }
    }
    
    /**
     * Does nothing while saving is disabled or when nothing has changed.
     */
    public void saveNow() {
        saveDataIfNecessary();
    }
    
    /**
     * Called when we want to clear current storage and start over.
     */
    public void reset() {
        // The saving key and the disabled flag are left as they are.
        tracker.reset();
        synchronized (this) {
            gameStates.clear();
            dirty = false;
            
            CompletedGames.reset();
        }
    }

    
    /**
     * Appends the tracker's debug data to an error report.
     */
    public void createErrorReportData(StringBuilder report) {
        CloudSave.appendDataToErrorReport(tracker.getDebugData(), report, PBA_GAME_STATE_STORE_NAME);
    }
    
    /**
     * Matches by identity, not equals, and returns -1 when absent. It reads gameStates without
     * locking, so callers hold the monitor, as the synchronized add and remove methods do.
     */
    private int indexOfGameState(final GameState state) {
        return CollectionUtil.indexOfObjectPassingTest(gameStates, new CollectionUtil.Predicate<GameStateStore.Entry>() {
            public boolean test(GameStateStore.Entry object, int index, boolean[] stop) {
                return object.state == state;
            }
        });
    }

    public void reloadCloudData() {
        // Reposts the last load without fetching new data, and only once a load has set the saving
        // key.
        if (currentSavingKey != null) NotificationCenter.getDefaultCenter().postNotification(DATA_LOADED_NOTIFICATION, this);
    }
    
    /**
     * Pairs a state with its last serialized bytes. data stays null until the state is loaded or
     * first serialized for saving.
     */
    private static class Entry {
        public final GameState state;
        public byte[] data;
        
        public Entry(GameState state) {
            Assert.notNull(state, "gameState is null");
            this.state = state;
        }
    }
}
