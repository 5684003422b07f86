package com.welronix.pbachallenge.userdata;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Multiplayer wins follow the device from save to save: each save opened gets the wins made since
 * the last one was opened, once.
 */
@RunWith(RobolectricTestRunner.class)
public class LocalMultiplayerStatsManagerTest {
	@Test
	public void winsCarriedToAnotherSaveAndBackAreCountedOnce() {
		BehindTheCheck.start();
		SaveGame a = BehindTheCheck.newSaveGame();
		SaveGame b = BehindTheCheck.newSaveGame();
		BehindTheCheck.onMain(() -> {
			LocalMultiplayerStatsManager.saveGameClosed();
			LocalMultiplayerStatsManager.saveGameOpened(a);
			// A win on save A, then save B is opened and wins once more, then A again.
			a.gameData.stats.setMultiplayerGamesExplicitlyWon(1, false);
			LocalMultiplayerStatsManager.saveGameOpened(b);
			b.gameData.stats.setMultiplayerGamesExplicitlyWon(b.gameData.stats.getMultiplayerGamesExplicitlyWon() + 1, false);
			LocalMultiplayerStatsManager.saveGameOpened(a);
			// As the save manager leaves it once the save is closed.
			LocalMultiplayerStatsManager.saveGameClosed();
			return null;
		});
		assertEquals(2, b.gameData.stats.getMultiplayerGamesExplicitlyWon());
		assertEquals(2, a.gameData.stats.getMultiplayerGamesExplicitlyWon());
	}
}
