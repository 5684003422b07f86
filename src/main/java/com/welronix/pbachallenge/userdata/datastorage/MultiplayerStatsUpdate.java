/*
 * Each with method sets one field and returns this, so calls chain, e.g. new
 * MultiplayerStatsUpdate().withRivalID(id).withLocalScore(200). Fields never set keep Java
 * defaults (null, false, 0). Nothing checks that the values agree with one another, such as both
 * players forfeiting.
 */
package com.welronix.pbachallenge.userdata.datastorage;

/**
 * This is a class that holds all of the data changes needed to update multiplayer stats.
 */
public class MultiplayerStatsUpdate {
    /**
     * No field is final, so an instance that is changed after being passed on also changes what
     * its holder reads.
     */
    private String rivalID;
    private boolean isAutomatched;
    private boolean didRemotePlayerForfeit;
    private boolean didLocalPlayerForfeit;
    private boolean didLocalPlayerFinishGame;
    private int remoteScore;
    private int localScore;
    public MultiplayerStatsUpdate withRivalID(String rivalID) {
        this.rivalID = rivalID;
        return this;
    }

    public MultiplayerStatsUpdate withAutomatched(boolean automatched) {
        isAutomatched = automatched;
        return this;
    }

    public MultiplayerStatsUpdate withRemotePlayerForfeit(boolean remotePlayerForfeit) {
        didRemotePlayerForfeit = remotePlayerForfeit;
        return this;
    }

    public MultiplayerStatsUpdate withLocalPlayerForfeit(boolean localPlayerForfeit) {
        didLocalPlayerForfeit = localPlayerForfeit;
        return this;
    }

    public MultiplayerStatsUpdate withLocalPlayerFinishedGame(boolean localPlayerFinishedGame) {
        didLocalPlayerFinishGame = localPlayerFinishedGame;
        return this;
    }

    public MultiplayerStatsUpdate withRemoteScore(int remoteScore) {
        this.remoteScore = remoteScore;
        return this;
    }

    public MultiplayerStatsUpdate withLocalScore(int localScore) {
        this.localScore = localScore;
        return this;
    }

    public String getRivalID() {
        return rivalID;
    }

    public boolean isAutomatched() {
        return isAutomatched;
    }

    public boolean didRemotePlayerForfeit() {
        return didRemotePlayerForfeit;
    }

    public boolean didLocalPlayerForfeit() {
        return didLocalPlayerForfeit;
    }
    
    public boolean didLocalPlayerFinishGame() {
        return didLocalPlayerFinishGame;
    }

    public int getRemoteScore() {
        return remoteScore;
    }

    public int getLocalScore() {
        return localScore;
    }
}
