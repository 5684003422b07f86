package com.welronix.pbachallenge.game.data;

/**
 * The star a tournament or circuit shows. Constants are ordered from worst to best, so that
 * compareTo and min rank them: every medal (BRONZE, SILVER, GOLD) ranks above the unmedalled
 * states.
 */
public enum StarState {
	/** Prerequisites not met. */
	LOCKED("locked"),
	/** An event that has not opened yet. */
	TIME_LOCKED("timelocked"),
	/** An event that can no longer be won. */
	DEAD("dead"),
	/** Open, but no medal yet. */
	INCOMPLETE("empty"),
	BRONZE("bronze"),
	SILVER("silver"),
	GOLD("gold");

	private final String imageName;

	StarState(String name) {
		imageName = "star_" + name + "_large.ctx";
	}

	/**
	 * The image that shows this star.
	 */
	public String getImageName() {
		return imageName;
	}

	/**
	 * The star earned by finishing in place (1 is first): gold, silver or bronze for the top three,
	 * INCOMPLETE for any other place.
	 */
	public static StarState getStarForPlace(int place) {
		switch (place) {
		case 1:
			return GOLD;
		case 2:
			return SILVER;
		case 3:
			return BRONZE;
		default:
			return INCOMPLETE;
		}
	}

	/**
	 * The worse of the two.
	 */
	public static StarState min(StarState a, StarState b) {
		return a.compareTo(b) <= 0 ? a : b;
	}
}
