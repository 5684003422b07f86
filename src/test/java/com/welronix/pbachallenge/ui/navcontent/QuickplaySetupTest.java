package com.welronix.pbachallenge.ui.navcontent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.welronix.pbachallenge.MainApplication;
import com.welronix.pbachallenge.game.OilPattern;
import com.welronix.pbachallenge.game.StoreBehindCheck;
import com.welronix.pbachallenge.game.Unlockables;
import com.welronix.pbachallenge.game.stores.QuickplayItemsStore;
import com.welronix.pbachallenge.userdata.SaveGame;
import com.welronix.pbachallenge.userdata.datastorage.DiscardableData;
import com.welronix.pbachallenge.userdata.datastorage.GameData;
import com.welronix.pbachallenge.userdata.datastorage.MergeableData;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Practice's choices as a new player finds them: the free House Pattern is the oil chosen, and a
 * locked oil is bought with pins.
 */
@RunWith(RobolectricTestRunner.class)
public class QuickplaySetupTest {
	private SaveGame saveGame;

	@Before
	public void start() {
		Robolectric.buildActivity(MainApplication.class);
		StoreBehindCheck.handOn(StoreBehindCheck.STORE_DATA);
		saveGame = new SaveGame(new GameData(), new DiscardableData(), new MergeableData());
	}

	@Test
	public void aNewPlayerPracticesOnTheHousePatternAndBuysALockedOilWithPins() {
		QuickplaySetup setup = new QuickplaySetup(saveGame);
		assertEquals(OilPattern.BLOCK, setup.getOil());
		assertFalse(setup.isSelectedItemLocked(QuickplaySetup.Mode.OIL_PATTERN));

		QuickplayItemsStore store = QuickplayItemsStore.getStore(Unlockables.Type.OIL_PATTERN);
		QuickplayItemsStore.QuickplayPurchasableItem shark = store.getPurchasableItem(saveGame, "shark");
		assertFalse(shark.isUnlocked(saveGame));
		saveGame.currency.premium.awardInGame(20, "test");
		store.buyItem(saveGame, shark, "test", null, null);
		assertTrue(shark.isUnlocked(saveGame));
		assertEquals(0, saveGame.currency.premium.getBalance());
	}
}
