/*
 * Adds elapsed real time to the save game's total play time in whole seconds, carries the leftover
 * fraction forward, and stops counting between pause and resume.
 */
package com.welronix.pbachallenge.userdata;

import android.os.SystemClock;

public class GameTimer {
    private long loadTimestamp;
    private SaveGame saveGame;
    private boolean paused;

    public GameTimer(SaveGame saveGame) {
        this.saveGame = saveGame;
        loadTimestamp = SystemClock.elapsedRealtime();
    }

    public void update() {
        if (!paused) {
            long curTime = SystemClock.elapsedRealtime();
            // Example: 2500 ms since the timestamp adds 2 seconds and moves the timestamp forward
            // by 2000 ms.
            int elapsedSeconds = (int) ((curTime - loadTimestamp) * 0.001);
            saveGame.discardableData.totalPlayTime += elapsedSeconds;
            // keep the fraction of a second not yet counted
            loadTimestamp += elapsedSeconds * 1000L;
        }
    }
    
    public void pause() {
        update();
        paused = true;
    }
    
    public void resume() {
        // Restarting from now leaves the paused interval uncounted.
        loadTimestamp = SystemClock.elapsedRealtime();
        paused = false;
    }
    
    public double getValue() {
        return paused ? saveGame.discardableData.totalPlayTime : (saveGame.discardableData.totalPlayTime + ((SystemClock.elapsedRealtime() - loadTimestamp) * 0.001));
    }
}
