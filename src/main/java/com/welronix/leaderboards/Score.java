package com.welronix.leaderboards;

import com.welronix.system.saving.propertylist.PLSavable;
import com.welronix.system.saving.propertylist.PLStateLoader;
import com.welronix.system.saving.propertylist.PLStateSaver;

import java.util.Date;

/**
 * Represents a Score record for one person on a given list
 */
public class Score implements PLSavable {
	private String name;
	private long score;
	private Date date;

	/**
	 * Constructor used when loading saved state.
	 * 
	 * @param stateLoader ignored.
	 */
	Score(PLStateLoader stateLoader) {
	}

	/**
	 * Initializes scores with a name and the score
	 * 
	 * @param n
	 *            name associated with the score.
	 * @param s
	 *            the score.
	 */
	public Score(String n, long s) {
		name = n;
		score = s;
		date = new Date();
		// Get down to precisely one second (get rid of milliseconds).  This is
		// because we store date in seconds, and we need an exact match.
		long millis = date.getTime();
		// Whole seconds, for example 12345 ms becomes 12000 ms, so this date can equal one rebuilt
		// from seconds.
		millis = (millis/1000)*1000;
		date.setTime(millis);
	}
	
	public Score(String n, long s, long dateSecondsSince1970) {
		name = n;
		score = s;
		// Seconds to milliseconds, for example 1000 s gives 1000000 ms.
		date = new Date(dateSecondsSince1970 * 1000);
	}

	/**
	 * Gets this score's name.
	 * 
	 * @return name.
	 */
	public String getName() {
		return name;
	}

	/**
	 * Gets this score's value.
	 * 
	 * @return score.
	 */
	public long getScore() {
		return score;
	}

	/**
	 * Gets the date this score was achieved.
	 * 
	 * @return date.
	 */
	public Date getDate() {
		// Returns the stored Date itself, so changing it changes this score.
		return date;
	}

	/**
	 * Sets a new name.
	 * 
	 * @param newName
	 *            the new name.
	 */
	public void setName(String newName) {
		name = newName;
	}

	/**
	 * Scores are equal when their value, date and name all match.
	 */
	public boolean equals(Object obj) {
		boolean result = false;

		if (obj != null && obj instanceof Score) {
			Score objScore = (Score) obj;

			// Dates are compared to the millisecond, which is why both constructors keep whole
			// seconds only.
			if (score == objScore.score && date.equals(objScore.date)
					&& name.equals(objScore.name))
				result = true;

		}

		return result;
	}

	public int hashCode() {
		// Folds both halves of the long value and uses the same fields as equals, so equal scores
		// hash alike.
		return (int) (score >>> 32) ^ (int) score ^ name.hashCode() ^ date.hashCode();
	}

	public void saveState(PLStateSaver stateSaver) {
		stateSaver.putString("name", name);
		stateSaver.putLong("score", score);
		stateSaver.putDate("date", date);
	}

	public void initWithStateLoader(PLStateLoader stateLoader) {
		name = stateLoader.getString("name");
		score = stateLoader.getLong("score");
		date = stateLoader.getDate("date");
	}
}
