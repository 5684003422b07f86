package com.welronix.leaderboards;

/**
 * Include any class that wants to get callbacks on the status
 * of {@linkplain ScoreList}s.
 */
public interface ScoreListListener {
	/**
	 * When a list's data is refreshed.
	 */
	public void dataRefreshed(ScoreList list);
	
	/**
	 * When a list's refresh fails.
	 */
	public void refreshFailed(ScoreList list);

}
