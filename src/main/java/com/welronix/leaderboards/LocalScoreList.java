package com.welronix.leaderboards;

import com.welronix.system.saving.StateSaverException;
import com.welronix.system.saving.propertylist.PLSavable;
import com.welronix.system.saving.propertylist.PLStateLoader;
import com.welronix.system.saving.propertylist.PLStateSaver;

import java.util.ArrayList;
import java.util.List;

class LocalScoreList extends ScoreList implements PLSavable {
	private List<Score> scores = new ArrayList<Score>();

	/**
	 * Uses the name "personal" and importance 0, as every local list does.
	 */
	public LocalScoreList() {
		super("personal", 0);
	}

	/**
	 * The loader is not read here, so scores start empty until initWithStateLoader runs.
	 */
	LocalScoreList(PLStateLoader stateLoader) {
		super("personal", 0);
	}

	public int getScoreCount() {
		return scores.size();
	}

	public Score getScoreAt(int index) {
		return scores.get(index);
	}

	/**
	 * Inserts the score at its place unless an equal score is already there,
	 * then trims the list to the maximum score count.
	 */
	protected int putScore(Score s) {
		int place = getPlaceForScore(s);

		// A score equal to the one already at its place is not inserted again, so re-submitting
		// the same score leaves the list unchanged.
		if (place >= 0 && place < scores.size()) {
			if (!scores.get(place).equals(s)) {
				scores.add(place, s);
			}
		} else if (place >= 0) {// the score got a place past the end of the
								// list, so append it
			scores.add(s);
		}

		if (scores.size() > getMaxScoreCount()) {
			// Copies the sublist so the field no longer holds a view backed by the longer list.
			scores = new ArrayList<Score>(scores.subList(0, getMaxScoreCount()));
		}

		// Returns the place even when an equal score was already there, and -1 when the score
		// misses the list.
		return place;
	}

	public void saveState(PLStateSaver stateSaver) throws StateSaverException {
		stateSaver.putEncodedList("scores", scores);
	}

	public void initWithStateLoader(PLStateLoader stateLoader)
			throws StateSaverException {
		List<Score> loadedScores = stateLoader
				.getSavedList("scores");
		// A missing saved list keeps the current scores.
		if (loadedScores != null) {
			scores = loadedScores;
		}
	}

	public boolean isStale() {
		return false;
	}
}
