/*
 * Chooses which stored game state is current and prunes the shared GameStateStore of states that
 * fail validation, that CompletedGames records as finished, or that duplicate the same game with
 * less progress. A pruning pass runs once when the singleton is built, and again on the main
 * thread each time the store posts its data-loaded notification. Each pass removes its picks from
 * the store in one call and then reselects. The add, finish and conflict-resolution calls also
 * edit the store and then reselect. Selection prefers any state whose series cannot be saved, then
 * keeps the previous current state if it is still stored, and otherwise takes the first stored
 * state.
 */
package com.welronix.pbachallenge.userdata;

import com.welronix.pbachallenge.MainApplication;
import com.welronix.pbachallenge.game.Game;
import com.welronix.pbachallenge.game.GameController;
import com.welronix.pbachallenge.game.GameSeries;
import com.welronix.pbachallenge.game.data.GameContext;
import com.welronix.pbachallenge.game.data.Tournament;
import com.welronix.pbachallenge.ui.dialogs.ConflictDialog;
import com.welronix.pbachallenge.util.IssueManager;
import com.welronix.ui.Director;
import com.welronix.util.Assert;
import com.welronix.util.Log;
import com.welronix.util.Notification;
import com.welronix.util.NotificationCenter;
import com.welronix.util.Null;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Keeps track of the stored game states, discards invalid or duplicate ones
 * and selects the current state.
 */
@Deprecated
public class GameStateManager implements ConflictDialog.ConflictDialogDelegate {
    public static final String LOAD_COMPLETE_NOTIFICATION = "GameStateManagerLoadComplete";

    /**
     * Built when the class is initialized, so the first pruning pass runs against whatever the
     * store already holds at that moment.
     */
    private static GameStateManager instance = new GameStateManager();
    /**
     * Only reassigned through setCurrentStateUnlocked; null when the store holds no states.
     */
    private GameState currentState;
    
    @Deprecated public static GameStateManager getInstance() {
        return instance;
    }
    
    private GameStateManager() {
        NotificationCenter.getDefaultCenter().addObserver(this, "dataLoaded", GameStateStore.DATA_LOADED_NOTIFICATION, null);
        // Assigned here as well so getInstance already returns this object while the pruning below
        // runs, before the static initializer's own assignment completes.
        instance = this;
        
        // Passing true lets this pass and its reselection run off the main thread, and it
        // suppresses the load-complete notification.
        eliminateInvalidGames(true);
        
        updateCurrentState(null, true);
    }
    
    void dataLoaded(Notification notification) {
        // Posted to the main thread because, with initializing false, updateCurrentState asserts
        // and does nothing on any other thread.
        Director.runOnMainThread("dataLoaded", new Runnable() {
            public void run() {
                eliminateInvalidGames(false);
            }
        });
    }
    
    private static final String TAG = "GameStateManager";
    /**
     * Collects the states to drop in three passes (validation, finished elsewhere, duplicates),
     * removes them from the store in one call, then reselects from what remains. The validity set
     * here (FINISHED_REMOTELY, UPDATED) stays on the removed objects, so anyone still holding one
     * can see why it was dropped.
     */
    void eliminateInvalidGames(boolean initializing) {
        GameStateStore store = GameStateStore.getInstance();
        List<GameState> gameStates = store.getGameStates();
        Log.tagD(TAG, "eliminateInvalidGames: examining %d states", gameStates.size());
        List<GameState> gamesToEliminate = new ArrayList<GameState>();
        
        // Groups still-valid states by game ID so that copies of one game can be compared. States
        // with no current game context share the Null.NULL key and are compared with each other.
        Map<Object, List<GameState>> statesByGameID = new HashMap<Object, List<GameState>>();

        for (GameState gameState : gameStates) {
            if (!GameController.validateState(gameState)) {
                // The current state is never listed in this first pass: outside a multiplayer
                // series that case is asserted against, and in a multiplayer series it is only
                // logged.
                if (currentState == null || !(currentState.getSeries() instanceof GameSeries.MultiplayerGameSeries)) {
                    Assert.isTrue(gameState != currentState, "state same as currentState: %s", gameState);
                }
                else {
                    if (gameState == currentState) Log.tagW(TAG, "Would discard current state in multiplayer game");
                }
                
                if (gameState != currentState) {
                    gamesToEliminate.add(gameState);
                }
            }
        }

        CompletedGames finishedGamesStorage = CompletedGames.gamesInstance();
        CompletedGames finishedTournamentsStorage = CompletedGames.tournamentsInstance();
        
        for (GameState state : gameStates) {
            Object gameID = null;
            // A state without a game context keeps gameID null, which skips the finished-game
            // check and falls through to the tournament check.
            if (state.getCurrentGameContext() != null) {
                gameID = state.getCurrentGameContext().game().getGameID();
            }
            if (gameID != null && finishedGamesStorage.gameIsFinished(gameID)) {
                gamesToEliminate.add(state);
                state.setValidity(GameState.Validity.FINISHED_REMOTELY);
            }
            else {
                GameSeries series = state.getSeries();

                // A tournament series is dropped when its series identifier is recorded as
                // finished, even if its current game is not.
                if (series instanceof GameSeries.TournamentGameSeries) {
                    GameSeries.TournamentGameSeries tournamentGameSeries = (GameSeries.TournamentGameSeries) series;
                    Object tournamentID = tournamentGameSeries.getSeriesIdentifier();
                    if (tournamentID != null && finishedTournamentsStorage.gameIsFinished(tournamentID)) {
                        gamesToEliminate.add(state);
                        state.setValidity(GameState.Validity.FINISHED_REMOTELY);
                    }
                }
            }
            
            // Only states still VALID are grouped, so states just marked FINISHED_REMOTELY never
            // take part in duplicate filtering.
            if (state.getValidity() == GameState.Validity.VALID) {
                if (gameID == null) gameID = Null.NULL;
                List<GameState> list = statesByGameID.get(gameID);
                if (list == null) {
                    list = new ArrayList<GameState>();
                    statesByGameID.put(gameID, list);
                }
                list.add(state);
            }
        }
                
        IssueManager.LogIssue(IssueManager.IssueType.DATA_LOSS, "some games may be invalid: " + gamesToEliminate.size());

        //filter out duplicate states sharing the same game id
        GameController currentGameController = MainApplication.getMainApplication().getCurrentGameController();
        // Context of the game being played right now, used to decide which of two identical states
        // survives; null when there is no active controller.
        GameContext currentGameContext = currentGameController == null ? null : currentGameController.getGameContext();
        for (Object groupGameID : statesByGameID.keySet()) {
            List<GameState> group = statesByGameID.get(groupGameID);
            if (group.size() > 1) {
                int count = group.size();
                // Compares each pair i < j in a group once; inside this loop currentState is group
                // element i, not the field. Example with [A, B, C]: A against B gives
                // LESS_PROGRESS, so A is marked and the break moves on to B. Then B against C
                // gives MORE_PROGRESS, so C is marked and only B survives.
                for (int i = 0; i < (count - 1); i++) {
                    GameState currentState = group.get(i);
                    // States already marked, whether by validation, by a remote finish or by an
                    // earlier comparison, are not compared again.
                    if (gamesToEliminate.contains(currentState)) continue;
                    for (int j = i + 1; j < count; j++) {
                        GameState state = group.get(j);
                        if (gamesToEliminate.contains(state)) continue;
                        
                        GameState stateToDiscard = null;
                        GameState.GameComparisonResult result = currentState.compare(state);
                        if (result == GameState.GameComparisonResult.SAME) {
                            // Of two identical states, the one whose context is the running game's
                            // context is kept. If neither matches, element i is dropped.
                            if (currentState.getCurrentGameContext() != currentGameContext) stateToDiscard = currentState;
                            else stateToDiscard = state;
                        }
                        else if (result == GameState.GameComparisonResult.LESS_PROGRESS) {
                            stateToDiscard = currentState;
                        }
                        else if (result == GameState.GameComparisonResult.MORE_PROGRESS) {
                            stateToDiscard = state;
                        }
                        
                        // Any other comparison result leaves both states in place.
                        if (stateToDiscard != null) {
                            stateToDiscard.setValidity(GameState.Validity.UPDATED);
                            gamesToEliminate.add(stateToDiscard);
                            // Once element i is dropped there is nothing left to compare it for,
                            // so the inner loop stops.
                            if (stateToDiscard == currentState) {
                                break;
                            }
                        }
                        
                    }
                }
            }
            
        }
                
        Log.tagD(TAG, "eliminateInvalidGames: eliminating %d states", gamesToEliminate.size());
        store.removeGameStates(gamesToEliminate);
        // Re-read after removal so that reselection sees only the surviving states.
        gameStates = store.getGameStates();
        List<GameState> savableStates = new ArrayList<GameState>();
        for (GameState state : gameStates) {
            // The savable count is used only for the debug log below.
            if (state.getSeries().canBeSaved()) savableStates.add(state);
        }
        Log.tagD(TAG, "eliminateInvalidGames: %d savable states remain.", savableStates.size());
        
        updateCurrentState(gameStates, initializing);
    }
    
    /**
     * Called by the Resolve Conflict dialog, delegate calls into this once the
     * user has made a decision.
     * 
     * @param currentState
     *            the {@link GameState} the user selected as being the desired
     *            state to keep
     * @param gameStates
     *            all instances of {@link GameState} that are in currently
     *            conflict, including the passed in state.
     */
    @Override
    @Deprecated public void resolveConflict(ConflictDialog dialog, GameState currentState, final List<GameState> gameStates) {
        // Marks every listed state except the chosen one DISCARDED and removes it. The chosen
        // state is not made current directly; reselection applies its usual rules to what remains.
        GameStateStore store = GameStateStore.getInstance();
        List<GameState> gamesToEliminate = new ArrayList<GameState>();
        
        for (GameState state : gameStates) {
            if (state != currentState) {
                state.setValidity(GameState.Validity.DISCARDED);
                gamesToEliminate.add(state);
            }
        }
        
        store.removeGameStates(gamesToEliminate);
        updateCurrentState(null, false);
    }
    
    @Deprecated public GameState getCurrentState() {
        return currentState;
    }
    
    @Deprecated public GameContext getCurrentGameContext() {
        return currentState == null ? null : currentState.getCurrentGameContext();
    }
    
    @Deprecated public Tournament getCurrentTournament() {
        return currentState == null ? null : currentState.getTournament();
    }
    
    @Deprecated public Game getCurrentGame() {
        GameContext currentGameContext = getCurrentGameContext();
        return currentGameContext == null ? null : currentGameContext.game();
    }
    
    /**
     * Must run on the main thread. Nothing is stored when both the current and the new state are
     * savable. Otherwise the state is appended to the store, and reselection decides whether it
     * becomes current.
     */
    @Deprecated public boolean addCurrentState(GameState gameState) {
        Director.assertMainThread();
        
        GameState currentState = this.getCurrentState();
        if (currentState != null && currentState.getSeries().canBeSaved() && gameState.getSeries().canBeSaved()) {
            //currently only allow one savable game
            return false;
        }
        
        GameStateStore store = GameStateStore.getInstance();
        // addGameState asserts that the same object is not already stored, and skips it if it is.
        store.addGameState(gameState);
        updateCurrentState(null, false);
        return true;
    }
    
    /**
     * Callers pass a list they already hold, or null to read it from the store.
     */
    private void updateCurrentState(List<GameState> gameStates, boolean initializing) {
        // Off the main thread and not initializing, the assertion fires and the method does
        // nothing.
        Assert.isTrue(initializing || Director.isMainThread(), "not initializing or main Director thread");
        if (initializing || Director.isMainThread()) {
            if (gameStates == null) gameStates = GameStateStore.getInstance().getGameStates();
            
            // A state whose series cannot be saved takes priority: the first one in store order
            // becomes current, and this path never posts the load-complete notification.
            for (GameState state : gameStates) {
                if (!state.getSeries().canBeSaved()) {
                    setCurrentStateUnlocked(state);
                    return;
                }
            }
            
            GameState oldState = this.getCurrentState();
            boolean stateIsCurrent = false;
            for (GameState state : gameStates) {
                if (state == oldState) {
                    stateIsCurrent = true;
                    break;
                }
            }
            
            // The notification is posted only when the current state changes on this path, and
            // never during initialization. Example: the old state was removed and two states
            // remain, so the first becomes current and listeners are told.
            if (!stateIsCurrent) {
                if (gameStates.size() > 0) setCurrentStateUnlocked(gameStates.get(0));
                else setCurrentStateUnlocked(null);
                
                if (!initializing) {
                    NotificationCenter.getDefaultCenter().postNotification(LOAD_COMPLETE_NOTIFICATION, this);
                }
            }
        }
    }
    
    private void setCurrentStateUnlocked(GameState newState) {
        if (currentState != newState) {
            currentState = newState;                
        }
    }
    
    /**
     * Must run on the main thread. The current game is finished first, only if one exists. Then
     * the reason is mapped to a validity, the series is told it completed, the state is removed
     * and the current state is reselected.
     */
    @Deprecated public void finishGameSeries(GameState gameState, GameState.GameFinishReason reason) {
        Director.assertMainThread();
        
        if (gameState.getCurrentGameContext() != null) {
            gameState.finishCurrentGame(reason);
        }
        
        // Reasons not listed here leave the validity unchanged.
        switch (reason) {
        case COMPLETED:
        case FORFEITED_REMOTELY:
        case DISCONNECTED:
            gameState.setValidity(GameState.Validity.FINISHED_LOCALLY);
            break;
        case FORFEITED:
            gameState.setValidity(GameState.Validity.FORFEITED);
            break;
        case DISCARDED:
            gameState.setValidity(GameState.Validity.DISCARDED);
            break;
        }
        
        gameState.getSeries().completedSeries(gameState);
        
        GameStateStore store = GameStateStore.getInstance();
        store.removeGameStates(Collections.singletonList(gameState));
        updateCurrentState(null, false);
    }
    
    /**
     * Empties the store and its completed-game records. If the current state is savable, it is
     * marked WRONG_ACCOUNT and a reselection is posted to the main thread. Because the store was
     * just emptied, the old state is no longer found, so unless states are added first the current
     * state becomes null and the load-complete notification is posted. A non-savable current state
     * gets no reselection here.
     */
    @Deprecated public void reset() {
        GameStateStore.getInstance().reset();
        GameState currentState = getCurrentState();
        if (currentState != null && currentState.getSeries() != null && currentState.getSeries().canBeSaved()) {
            currentState.setValidity(GameState.Validity.WRONG_ACCOUNT);
            Director.runOnMainThread("reset", new Runnable() {
                public void run() {
                    updateCurrentState(null, false);
                }
            });
        }
    }
    
    /**
     * Triggers another pruning pass here, through the store's data-loaded notification, if the
     * store has loaded data before.
     */
    public void reloadCloudData() {
        GameStateStore.getInstance().reloadCloudData();
    }    
}
