package com.welronix.pbachallenge.userdata.legacy;

import static com.welronix.pbachallenge.userdata.BehindTheCheck.onMain;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.welronix.pbachallenge.game.Statistics;
import com.welronix.pbachallenge.gameservices.ChangeTracker;
import com.welronix.pbachallenge.gameservices.CloudSave;
import com.welronix.pbachallenge.gameservices.CloudSaveHelper;
import com.welronix.pbachallenge.userdata.BehindTheCheck;
import com.welronix.pbachallenge.userdata.SaveGame;
import com.welronix.pbachallenge.userdata.SaveManager;
import com.welronix.pbachallenge.userdata.datastorage.StatsData;
import com.welronix.system.saving.Store;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SaveGameUpgradingTest {
	/**
	 * A data folder holding only a save of the older format (the cloud-save helper's "persist"
	 * files, as the old currency, player and ball classes kept them, and the old statistics) is
	 * upgraded when the save opens at the start: its pins, tickets, experience, owned ball and the
	 * ball's quickplay games (not its multiplayer ones) are in the new save.
	 */
	@Test
	public void oldSaveIsUpgradedWhenTheSaveOpens() throws Exception {
		BehindTheCheck.start();
		// The device holds only the old save, as the old classes kept it on the main thread.
		onMain(() -> {
			Store.writeData(null, "localSave");
			CloudSaveHelper oldSave = new CloudSaveHelper("persist", CloudSave.PERSISTENT_DATA_KEY, 1);
			ChangeTracker currency = oldSave.getChangeTracker("currency");
			currency.putIntAsIncrement("pins", 42);
			currency.putIntAsIncrement("tickets", 1250);
			oldSave.getChangeTracker("player").putIntAsIncrement("xp", 3000);
			oldSave.getChangeTracker("balls").addAllToSet("owned", Arrays.asList("thunder"));
			oldSave.save();
			Statistics.bowlingBallsUsedInQuickplayGames.putIntAsIncrement("thunder", 7);
			Statistics.bowlingBallsUsedInMultiplayerGames.putIntAsIncrement("thunder", 2);
			return null;
		});
		// This start's save manager opens now (one save manager a process).
		Field instance = SaveManager.class.getDeclaredField("instance");
		instance.setAccessible(true);
		instance.set(null, null);

		SaveGame save = BehindTheCheck.currentSaveGame();
		assertEquals(42, save.gameData.currency.premiumEarned.get());
		assertEquals(1250, save.gameData.currency.basicEarned.get());
		assertEquals(3000, save.gameData.playerAttributes.experience);
		assertTrue(onMain(() -> save.bowlingBalls.isOwned(4002)));
		assertEquals(7, save.gameData.stats.getGamesBowlingBallUsed(4002, StatsData.GAME_TYPE_QUICKPLAY));
	}

	/**
	 * The old classes could add an empty list of balls to the save before adding a ball: the old
	 * save, read back as the upgrade reads it, still lists that ball as owned.
	 */
	@Test
	public void ballAddedAfterAnEmptyListIsKeptInTheOldSave() {
		BehindTheCheck.start();
		List<?> owned = onMain(() -> {
			CloudSaveHelper oldSave = new CloudSaveHelper("persist", CloudSave.PERSISTENT_DATA_KEY, 1);
			ChangeTracker balls = oldSave.getChangeTracker("balls");
			balls.addAllToSet("owned", Collections.emptyList());
			balls.addAllToSet("owned", Arrays.asList("spare"));
			oldSave.save();
			CloudSaveHelper readBack = new CloudSaveHelper("persist", CloudSave.PERSISTENT_DATA_KEY, 1);
			readBack.load("persist.bak", false, false);
			return readBack.getChangeTracker("balls").getList("owned");
		});
		assertEquals(Arrays.asList("spare"), owned);
	}
}
