/*
 * Tracks completed game identifiers in two static lists: games confirmed by the cloud, and games
 * completed locally but not yet synced. The static initializer loads both lists from the
 * "completedGames" store and registers a save before the app pauses. A sync works in two steps:
 * getRecentlyCompletedGames() snapshots the pending list and builds the merged list to submit, and
 * syncSuccessful() later folds that snapshot into the confirmed list and removes it from the
 * pending list. Each mutation sets dirty, and save writes only when dirty is set.
 */
package com.welronix.pbachallenge.game.data;

import com.welronix.pbachallenge.gameservices.DictionaryWrapper;
import com.welronix.system.ConcreteApplication;
import com.welronix.system.saving.Store;
import com.welronix.util.Dictionary;

import java.util.ArrayList;
import java.util.List;

public class CompletedGames {
    private static boolean dirty;
    private static List<String> recentlyCompletedGames;
    private static List<String> gamesCompletedSinceLastSync;
    private static List<String> lastSubmittedGamesCompleted;
    private static final int MAXIMUM_RECENT_GAMES = 100;
    private static final String STORE_NAME = "completedGames";

    static {
        // Any load failure is swallowed, and lists that are still null are replaced with empty
        // ones just below.
        try {
            dirty = false;
            Dictionary dict = DictionaryWrapper.fromData(Store.readData("completedGames"));
            recentlyCompletedGames = dict.getList("recentlyCompletedGames");
            gamesCompletedSinceLastSync = dict.getList("gamesCompletedSinceLastSync");
        } catch (Exception exception) {
        }
        if (recentlyCompletedGames == null) {
            recentlyCompletedGames = new ArrayList<String>();
        }
        if (gamesCompletedSinceLastSync == null) {
            gamesCompletedSinceLastSync = new ArrayList<String>();
        }
        // Saving on pause persists changes without the callers having to write explicitly.
        ConcreteApplication
                .getConcreteApplication()
                .runBeforePause(
                        new Runnable() {
                            @Override
                            public void run() {
                                CompletedGames.save();
                            }
                        });
    }

    /**
     * Returns false for a null list or one equal to the current list. Otherwise it adopts the
     * cloud list itself, not a copy, and drops pending games it already contains. The loop walks
     * backwards so that removals never shift entries that are still to be checked.
     */
    static boolean updateCompletedGamesFromCloudList(List<String> recentlyCompleted) {
        if (recentlyCompleted == null || recentlyCompletedGames.equals(recentlyCompleted)) {
            return false;
        }
        recentlyCompletedGames = recentlyCompleted;
        for (int i = gamesCompletedSinceLastSync.size() - 1; i >= 0; i--) {
            if (recentlyCompletedGames.contains(gamesCompletedSinceLastSync.get(i))) {
                gamesCompletedSinceLastSync.remove(i);
            }
        }
        dirty = true;
        return true;
    }

    static void noteGameCompleted(String identifier) {
        gamesCompletedSinceLastSync.add(identifier);
        // Keeps at most 100 pending games by discarding the oldest, at the front.
        while (gamesCompletedSinceLastSync.size() > 100) {
            gamesCompletedSinceLastSync.remove(0);
        }
        dirty = true;
    }

    static boolean gameIsCompleted(String gameIdentifier) {
        return gameIdentifier != null
                && (recentlyCompletedGames.contains(gameIdentifier) || gamesCompletedSinceLastSync.contains(gameIdentifier));
    }

    static List<String> getRecentlyCompletedGames() {
        // The snapshot lets games completed after this call stay pending once syncSuccessful
        // removes only what was submitted.
        lastSubmittedGamesCompleted = new ArrayList<String>(gamesCompletedSinceLastSync);
        return getRecentlyCompletedGames(lastSubmittedGamesCompleted);
    }

    private static List<String> getRecentlyCompletedGames(List<String> append) {
        List<String> games = new ArrayList<String>();
        int count = recentlyCompletedGames.size();
        // Takes the newest confirmed games, leaving room for the pending count. For example, with
        // 90 confirmed and 30 pending, min(90, 70) = 70, so indices 20 to 89 are copied, and then
        // up to 100 of the appended games follow.
        int countToAdd = Math.min(count, 100 - gamesCompletedSinceLastSync.size());
        for (int i = count - countToAdd; i < count; i++) {
            games.add(recentlyCompletedGames.get(i));
        }
        count = append.size();
        countToAdd = Math.min(count, 100);
        for (int i = count - countToAdd; i < count; i++) {
            games.add(append.get(i));
        }
        return games;
    }

    /**
     * Does nothing unless a submission snapshot exists, so calling it twice or without a prior
     * submit has no effect.
     */
    static void syncSuccessful() {
        if (lastSubmittedGamesCompleted != null) {
            recentlyCompletedGames = getRecentlyCompletedGames(lastSubmittedGamesCompleted);
            gamesCompletedSinceLastSync.removeAll(lastSubmittedGamesCompleted);
            lastSubmittedGamesCompleted = null;
            dirty = true;
        }
    }

    /**
     * A failed write leaves dirty set, so the next pause tries again.
     */
    private static void save() {
        if (dirty) {
            try {
                Store.writeData(
                        DictionaryWrapper.toData(
                                Dictionary.dictionaryWithObjectsAndKeys(
                                        recentlyCompletedGames,
                                        "recentlyCompletedGames",
                                        gamesCompletedSinceLastSync,
                                        "gamesCompletedSinceLastSync")),
                        STORE_NAME);
                dirty = false;
            } catch (Exception e) {
            }
        }
    }
}
