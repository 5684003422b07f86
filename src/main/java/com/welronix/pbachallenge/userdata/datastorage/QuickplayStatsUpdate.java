/*
 * Carries the outcome of one quick game: a forfeit flag, a finished flag and the local score. Each
 * with-method sets one field and returns the same instance so calls can be chained, and any field
 * not set stays false or zero.
 */
package com.welronix.pbachallenge.userdata.datastorage;

public class QuickplayStatsUpdate {
	private boolean didPlayerForfeit;
	private boolean didPlayerFinishGame;
	private int score;
	
	public QuickplayStatsUpdate withPlayerForfeit(boolean didPlayerForfeit) {
		this.didPlayerForfeit = didPlayerForfeit;
		return this;
	}
	
	public QuickplayStatsUpdate withPlayerFinishedGame(boolean didPlayerFinishGame) {
		this.didPlayerFinishGame = didPlayerFinishGame;
		return this;
	}
	
	public QuickplayStatsUpdate withLocalScore(int score) {
		this.score = score;
		return this;
	}
	
	public boolean didPlayerForfeit() {
		return didPlayerForfeit;
	}
	
	public boolean didPlayerFinishGame() {
		return didPlayerFinishGame;
	}
	
	public int getScore() {
		return score;
	}
}
