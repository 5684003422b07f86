package com.welronix.pbachallenge.game.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * A tournament's best place gives its star: gold, silver and bronze for the top three. Circuits
 * count tournaments at or above a star with compareTo and take the worst with min, so every medal
 * ranks above the unmedalled states.
 */
public class StarStateTest {
	@Test
	public void placesGiveMedalsThatRankAboveUnmedalledStates() {
		assertEquals(StarState.GOLD, StarState.getStarForPlace(1));
		assertEquals(StarState.SILVER, StarState.getStarForPlace(2));
		assertEquals(StarState.BRONZE, StarState.getStarForPlace(3));
		assertEquals(StarState.INCOMPLETE, StarState.getStarForPlace(4));

		for (StarState unmedalled : new StarState[] {StarState.LOCKED, StarState.TIME_LOCKED, StarState.DEAD, StarState.INCOMPLETE}) {
			assertTrue(StarState.BRONZE.compareTo(unmedalled) > 0);
		}
		assertEquals(StarState.SILVER, StarState.min(StarState.GOLD, StarState.SILVER));
		assertEquals(StarState.INCOMPLETE, StarState.min(StarState.INCOMPLETE, StarState.BRONZE));
	}
}
