package com.welronix.pbachallenge.userdata;

import static com.welronix.pbachallenge.userdata.BehindTheCheck.currentSaveGame;
import static com.welronix.pbachallenge.userdata.BehindTheCheck.onMain;
import static com.welronix.pbachallenge.userdata.BehindTheCheck.pass;
import static com.welronix.pbachallenge.userdata.BehindTheCheck.shown;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.welronix.pbachallenge.MainApplication;
import com.welronix.system.purchasing.Consts;
import com.welronix.system.purchasing.Purchase;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * A money-tree pin pack the store reports paid (the store data's pins_tree, 700 pins over 7 days)
 * plants a tree in the save instead of paying its pins at once; the main menu harvests it once a
 * day on the clock: the claim dialog shows the day's pins and claiming adds them to the balance.
 */
@RunWith(RobolectricTestRunner.class)
public class MoneyTreeManagerTest {
	@Test
	public void boughtMoneyTreePackPaysItsPinsOnceADay() {
		BehindTheCheck.start();
		SaveGame saveGame = currentSaveGame();
		MainApplication app = MainApplication.getMainApplication();
		onMain(() -> {
			if (Purchase.sharedInstance() == null) {
				// As MainApplication.onCreate does for a store with in-app purchases.
				Purchase.initialize(app);
			}
			return null;
		});
		int pins = saveGame.currency.premium.getBalance();
		// The store's word for a paid purchase, as Play Billing hands it to the delegate.
		app.completedPurchase("pins_tree", Consts.PurchaseState.PURCHASED, "GPA.0001", null);
		pass(500);
		assertEquals(1, saveGame.mergeableData.moneyTrees.size());
		assertEquals("gGPA.0001", saveGame.mergeableData.moneyTrees.get(0).getString(MoneyTreeManager.IDENTIFIER_KEY));
		assertEquals(pins, saveGame.currency.premium.getBalance());

		showMainMenu(saveGame);
		assertTrue(shown().toString(), shown().containsAll(Arrays.asList("MONEY TREE HARVEST!", "Your pins from day 1  of 7 are here!", "+100 ^", "claim")));
		BehindTheCheck.tap("claim");
		assertEquals(pins + 100, saveGame.currency.premium.getBalance());

		// Not ripe again until tomorrow.
		showMainMenu(saveGame);
		assertFalse(shown().toString(), shown().contains("MONEY TREE HARVEST!"));
		assertEquals(pins + 100, saveGame.currency.premium.getBalance());

		pass(24 * 60 * 60 * 1000L);
		showMainMenu(saveGame);
		assertTrue(shown().toString(), shown().contains("Your pins from day 2  of 7 are here!"));
		BehindTheCheck.tap("claim");
		assertEquals(pins + 200, saveGame.currency.premium.getBalance());
	}

	/** The main menu comes on screen again, as it does when the player comes back to it. */
	private static void showMainMenu(SaveGame saveGame) {
		onMain(() -> {
			saveGame.gameScene.getMainMenu().setOnScreen(false);
			saveGame.gameScene.getMainMenu().setOnScreen(true);
			return null;
		});
		pass(500);
	}
}
