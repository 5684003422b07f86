/*
 * Sets a fixed remote configuration with one online tournament and an empty save before each test.
 * The test then checks the entry dialog's right button and the fee dialog's title before and after
 * one entry is counted in the save's stats. The configuration manager is cleared after each test,
 * so the fixed tournament stays out of later tests.
 */
package com.welronix.pbachallenge.ui.dialogs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import com.welronix.pbachallenge.MainApplication;
import com.welronix.pbachallenge.game.StoreBehindCheck;
import com.welronix.pbachallenge.game.data.OnlineTournament;
import com.welronix.pbachallenge.userdata.SaveGame;
import com.welronix.pbachallenge.userdata.datastorage.DiscardableData;
import com.welronix.pbachallenge.userdata.datastorage.GameData;
import com.welronix.pbachallenge.userdata.datastorage.MergeableData;
import com.welronix.util.ConfigManager;
import com.welronix.util.Dictionary;
import com.welronix.util.FixedConfigManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The entry to an online tournament that the remote configuration offers: the first entry is
 * free, a later one goes through the fee dialog at the tournament's retry cost.
 */
@RunWith(RobolectricTestRunner.class)
public class OnlineTournamentEntryDialogTest {
	private SaveGame saveGame;

	@Before
	public void start() {
		Robolectric.buildActivity(MainApplication.class);
		StoreBehindCheck.handOn(StoreBehindCheck.STORE_DATA);
		// The remote configuration as the server would answer it: one tournament open until 2100.
		ConfigManager.setConfigManager(new FixedConfigManager(Dictionary.dictionaryWithObjectsAndKeys(Dictionary.dictionaryWithObjectsAndKeys(
				Dictionary.dictionaryWithObjectsAndKeys("Weekend Contest", "name", "generic", "location", 0, "startTimestamp",
						4102444800L, "endTimestamp", 5, "retryCost", 150, "minimumScore"), "7"), "onlineTournaments")));
		// A save built from empty data starts with no entries for any tournament, so the first
		// entry is free.
		saveGame = new SaveGame(new GameData(), new DiscardableData(), new MergeableData());
	}

	@After
	public void noConfig() {
		// Removes the fixed configuration installed in start().
		ConfigManager.setConfigManager(null);
	}

	@Test
	public void theFirstEntryIsFreeAndALaterOneAsksTheFee() {
		// The only tournament in the fixed configuration; its start timestamp is 0.
		OnlineTournament tournament = OnlineTournament.getActiveOnlineTournament();
		assertNotNull(tournament);
		assertEquals("enter free", new OnlineTournamentEntryDialog(saveGame, tournament).getRightButtonTitle());

		// After one recorded entry the button drops "free", and the fee dialog counts that single
		// entry.
		saveGame.gameData.stats.incrementEntryForOnlineTournament(tournament.getId());
		assertEquals("enter", new OnlineTournamentEntryDialog(saveGame, tournament).getRightButtonTitle());
		assertEquals("you already have 1 entry", new OnlineTournamentEntryFeeDialog(saveGame, tournament).getDialogTitle());
		// Matches the retryCost of 5 given in the fixed configuration.
		assertEquals(5, tournament.getRetryCost());
	}
}
