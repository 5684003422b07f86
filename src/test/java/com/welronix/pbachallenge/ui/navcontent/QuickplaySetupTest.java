/*
 * Checks Practice setup for a new save: the default oil is BLOCK and unlocked, and a locked oil
 * bought from the oil-pattern store becomes unlocked and costs exactly the 25 pins awarded for it.
 */
package com.welronix.pbachallenge.ui.navcontent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.welronix.pbachallenge.game.OilPattern;
import com.welronix.pbachallenge.game.Unlockables;
import com.welronix.pbachallenge.game.stores.QuickplayItemsStore;
import com.welronix.pbachallenge.userdata.BehindTheCheck;
import com.welronix.pbachallenge.userdata.SaveGame;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Practice's choices as a new player finds them: the free House Pattern is the oil chosen, and a
 * locked oil is bought with pins.
 */
@RunWith(RobolectricTestRunner.class)
public class QuickplaySetupTest {
	@Test
	public void aNewPlayerPracticesOnTheHousePatternAndBuysALockedOilWithPins() {
		BehindTheCheck.start();
		SaveGame saveGame = BehindTheCheck.currentSaveGame();
		// Built on the Director's main thread through onMain, which rethrows any failure there as
		// an AssertionError in the test.
		QuickplaySetup setup = BehindTheCheck.onMain(() -> new QuickplaySetup(saveGame));
		assertEquals(OilPattern.BLOCK, setup.getOil());
		assertFalse(setup.isSelectedItemLocked(QuickplaySetup.Mode.OIL_PATTERN));

		QuickplayItemsStore store = QuickplayItemsStore.getStore(Unlockables.Type.OIL_PATTERN);
		QuickplayItemsStore.QuickplayPurchasableItem shark = store.getPurchasableItem(saveGame, "shark");
		assertFalse(shark.isUnlocked(saveGame));
		// The balance is read before the award so the last check proves the purchase spent exactly
		// the 25 added: p becomes p+25, then p again.
		int pins = saveGame.currency.premium.getBalance();
		saveGame.currency.premium.awardInGame(25, "test");
		// The lambda returns null only because onMain takes a Callable, which must return a value.
		BehindTheCheck.onMain(() -> {
			store.buyItem(saveGame, shark, "test", null, null);
			return null;
		});
		assertTrue(shark.isUnlocked(saveGame));
		assertEquals(pins, saveGame.currency.premium.getBalance());
	}
}
