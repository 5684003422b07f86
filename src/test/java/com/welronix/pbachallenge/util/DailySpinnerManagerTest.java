package com.welronix.pbachallenge.util;

import static com.welronix.pbachallenge.userdata.BehindTheCheck.newSaveGame;
import static com.welronix.pbachallenge.userdata.BehindTheCheck.onMain;
import static com.welronix.pbachallenge.userdata.BehindTheCheck.pass;
import static com.welronix.pbachallenge.userdata.BehindTheCheck.shown;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.welronix.pbachallenge.userdata.BehindTheCheck;
import com.welronix.pbachallenge.userdata.SaveGame;

import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The daily spinner's days on the program's clock: spins left in a day, the streak kept from one
 * day to the next, and a missed day that asks for tickets to keep the streak.
 */
@RunWith(RobolectricTestRunner.class)
public class DailySpinnerManagerTest {
	private static final long DAY = 24 * 60 * 60 * 1000L;
	private SaveGame saveGame;

	@Before
	public void setUp() {
		BehindTheCheck.start();
		saveGame = newSaveGame();
	}

	private int spinsLeft() {
		return onMain(() -> saveGame.dailySpin.getSpinsLeftToday());
	}

	/**
	 * A spin. On the first spin of a new day, the day's spin count starts over, as opening the
	 * spinner on a new day does before the wheel turns (openDailySpinner needs the main menu).
	 */
	private void spin() {
		onMain(() -> {
			if (saveGame.dailySpin.getSpinsLeftToday() > 0 && saveGame.gameData.dailySpin.lastSpunDay != null
					&& !saveGame.gameData.dailySpin.lastSpunDay.equals(TimeUtils.beginningOfDayForDate(TimeUtils.currentDate()))) {
				saveGame.gameData.dailySpin.spinCount.set(0);
			}
			saveGame.dailySpin.spun();
			return null;
		});
	}

	@Test
	public void spinsOfADayAndTheStreakAcrossDays() {
		assertEquals(4, spinsLeft());
		spin();
		assertEquals(3, spinsLeft());
		spin();
		spin();
		spin();
		// The day's spins are used up: the button is off until tomorrow.
		assertEquals(0, spinsLeft());
		assertEquals(0, saveGame.gameData.dailySpin.consecutiveSpunDays.get());

		for (int day = 1; day <= 6; day++) {
			pass(DAY);
			assertEquals(day == 6 ? 1 : 4, spinsLeft());
			// Day 6 of the streak is the gold pin day, with its one spin.
			assertEquals(day == 6, (boolean) onMain(() -> saveGame.dailySpin.isGoldPinDay()));
			spin();
			assertEquals(day, saveGame.gameData.dailySpin.consecutiveSpunDays.get());
		}
	}

	@Test
	public void missedDayAsksForTicketsToKeepTheStreak() {
		spin();
		pass(DAY);
		spin();
		assertEquals(1, saveGame.gameData.dailySpin.consecutiveSpunDays.get());

		// Two days later a day was missed: the spinner asks for the day's respin price in tickets.
		pass(2 * DAY);
		onMain(() -> {
			saveGame.dailySpin.openDailySpinner();
			return null;
		});
		pass(500);
		assertTrue(shown().toString(), shown().containsAll(Arrays.asList("Streak Broken", "100", "No", "Yes")));
		assertEquals(1, saveGame.gameData.dailySpin.consecutiveSpunDays.get());
	}
}
