package com.welronix.pbachallenge.userdata;

import static com.welronix.pbachallenge.userdata.BehindTheCheck.newSaveGame;
import static com.welronix.pbachallenge.userdata.BehindTheCheck.onMain;
import static com.welronix.pbachallenge.userdata.BehindTheCheck.pass;
import static com.welronix.pbachallenge.userdata.BehindTheCheck.shown;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.welronix.util.Dictionary;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * A money tree of the save pays its pins a day at a time: it is ripe once a day on the clock, the
 * claim dialog shows the day's pins, and claiming adds them to the balance.
 */
@RunWith(RobolectricTestRunner.class)
public class MoneyTreeManagerTest {
	@Test
	public void ripeTreeIsClaimedOnceADay() {
		BehindTheCheck.start();
		SaveGame saveGame = newSaveGame();
		int pins = saveGame.currency.premium.getBalance();
		onMain(() -> {
			saveGame.moneyTreeManager.AddMoneyTree(100, 3, "test");
			saveGame.moneyTreeManager.HarvestMoneyTrees();
			return null;
		});
		pass(500);
		assertTrue(shown().toString(), shown().containsAll(Arrays.asList("MONEY TREE HARVEST!", "Your pins from day 1  of 3 are here!", "+33 ^", "claim")));

		// Claiming pays the day's pins; the tree is not ripe again until tomorrow.
		Dictionary tree = saveGame.mergeableData.moneyTrees.get(0);
		BehindTheCheck.tap("claim");
		assertEquals(pins + 33, saveGame.currency.premium.getBalance());
		assertEquals(2, tree.getInt(MoneyTreeManager.DAYS_REMAINING_KEY));
		onMain(() -> {
			saveGame.moneyTreeManager.HarvestMoneyTrees();
			return null;
		});
		pass(24 * 60 * 60 * 1000L);
		onMain(() -> {
			saveGame.moneyTreeManager.HarvestMoneyTrees();
			return null;
		});
		pass(500);
		assertTrue(shown().toString(), shown().contains("Your pins from day 2  of 3 are here!"));
		assertTrue(shown().toString(), !shown().contains("Your pins from day 1  of 3 are here!"));
	}
}
