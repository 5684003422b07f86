/*
 * Holds a leaderboard read from a server as JSON. updateFromScoresArray replaces every entry,
 * stamps the fetch time and notifies listeners; isStale compares that stamp with the refresh
 * interval. Reads and updates synchronize on this object, and putScore never inserts.
 */
package com.welronix.leaderboards;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class RemoteScoreList extends ScoreList {
	private List<Score> scoresList = new ArrayList<Score>();
	public Date lastUpdate;

	public RemoteScoreList(String name, int importance) {
		super(name, importance);
		// Starting at the epoch makes isStale report true until the first update.
		lastUpdate = new Date(0);
	}

	public synchronized int getScoreCount() {
		return scoresList.size();
	}

	public synchronized Score getScoreAt(int index) {
		return scoresList.get(index);
	}

	public boolean isStale() {
		long refreshInterval = Leaderboards.getInstance()
				.getDataRefreshInterval();
		long timeSinceLastUpdate = System.currentTimeMillis()
				- lastUpdate.getTime();

		return timeSinceLastUpdate > refreshInterval;
	}

	public synchronized void updateFromScoresArray(JSONArray scoresArray)
			throws JSONException {
		long nowMillis = System.currentTimeMillis();
		long nowSeconds = nowMillis / 1000;
		scoresList.clear();
		int length = scoresArray.length();
		for (int i = 0; i < length; i++) {
			JSONObject scoreDict = scoresArray.getJSONObject(i);
			// An entry without "date" gets the fetch time in whole seconds.
			Score s = new Score(scoreDict.getString("name"),
					scoreDict.getLong("score"), scoreDict.optLong("date", nowSeconds));
			scoresList.add(s);
		}
		// The stamp is set only after every entry parses, so a JSONException leaves the list
		// stale.
		lastUpdate.setTime(nowMillis);
		fireDataRefreshed();
	}

	/**
	 * Always returns -1; scores are not inserted locally into this list.
	 */
	protected int putScore(Score s) {
		return -1;
	}
}
