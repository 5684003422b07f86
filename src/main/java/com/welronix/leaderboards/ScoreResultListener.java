package com.welronix.leaderboards;

/**
 * Listener interface for score result callbacks from {@linkplain Leaderboards}.
 * <p>
 * If the result is {@linkplain #PARSE_ERROR}, {@linkplain #REQUEST_TIMEOUT}, or
 * {@linkplain #BAD_KEY} it indicates a problem with the requested action.
 * </p>
 * 
 */
public interface ScoreResultListener {
	/**
	 * NO_ERROR is 0. The timeout and parse failures are negative and the other codes positive, so
	 * the sign separates them.
	 */
	static final public int NO_ERROR = 0;
	static final public int REQUEST_TIMEOUT = -1;
	static final public int PARSE_ERROR = -2;
	static final public int BAD_REQUEST = 2;
	static final public int BAD_KEY = 3;

	/**
	 * Result code passed when the new score was too old to be accepted.
	 */
	static final public int TOO_OLD = 4;

	/**
	 * Result code passed when a chosen name is unavailable.
	 */
	static final public int NAME_UNAVAILABLE = 1;

	/**
	 * Called with the result of a score request.
	 * 
	 * @param title
	 *            of the score list.
	 * @param resultCode
	 *            NO_ERROR, etc.
	 * @param placementOfScore
	 *            the place of the score on the list.
	 */
	void resultsReturned(String title, int placementOfScore, int resultCode);
}
