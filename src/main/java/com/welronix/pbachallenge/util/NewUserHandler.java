/*
 * Keeps a persisted count of games played, where -1 means no count is stored yet. Reading or
 * incrementing first replaces -1 with 0. setGamesPlayed stores only increases, so loading 3 from
 * stats while 7 is held changes nothing.
 */
package com.welronix.pbachallenge.util;

import com.welronix.system.Preferences;

public class NewUserHandler {
    public static final int NEW_USER_THRESHOLD = 5;

    private static int gamesPlayed = -1;

    static {
        Preferences.getSharedPreferences().setDefault("gamesPlayed", -1);
        gamesPlayed = Preferences.getSharedPreferences().getInt("gamesPlayed");
    }

    public static int getGamesPlayed() {
        if (gamesPlayed == -1) {
            setGamesPlayed(0);
        }

        return gamesPlayed;
    }

    public static void newGameStarted() {
        if (gamesPlayed == -1) {
            setGamesPlayed(0);
        }

        setGamesPlayed(gamesPlayed+1);
    }

    public static void gamesPlayedLoadedFromStats(int games) {
        setGamesPlayed(games);
    }

    private static void setGamesPlayed(int newGames) {
        if (newGames > gamesPlayed) {
            gamesPlayed = newGames;
            Preferences.getSharedPreferences().set("gamesPlayed", gamesPlayed);
        }
    }
}
