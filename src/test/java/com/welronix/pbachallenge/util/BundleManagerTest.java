package com.welronix.pbachallenge.util;

import static com.welronix.pbachallenge.userdata.BehindTheCheck.currentSaveGame;
import static com.welronix.pbachallenge.userdata.BehindTheCheck.onMain;
import static com.welronix.pbachallenge.userdata.BehindTheCheck.pass;
import static com.welronix.pbachallenge.userdata.BehindTheCheck.shown;
import static com.welronix.pbachallenge.userdata.BehindTheCheck.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.welronix.pbachallenge.MainApplication;
import com.welronix.pbachallenge.game.Bundle;
import com.welronix.pbachallenge.ui.focus.FocusLayer;
import com.welronix.pbachallenge.ui.focus.FocusManager;
import com.welronix.pbachallenge.userdata.BehindTheCheck;
import com.welronix.pbachallenge.userdata.SaveGame;
import com.welronix.system.purchasing.Purchase;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * The bundle offer of the main menu. Whether a bundle is offered is the configuration's word
 * (bundles: showBundleButton, minimumRequiredLevel, featuredBundles); the shipped defaults offer the
 * store data's starter_bundle from level 1, and Play Billing answers unpaid.
 */
@RunWith(RobolectricTestRunner.class)
public class BundleManagerTest {

	@Test
	public void offeredBundleShowsAndAnUnpaidPurchaseGrantsNothing() throws Exception {
		BehindTheCheck.start();
		SaveGame saveGame = currentSaveGame();
		Bundle bundle = onMain(() -> {
			if (Purchase.sharedInstance() == null) {
				// As MainApplication.onCreate does for a store with in-app purchases.
				Purchase.initialize(MainApplication.getMainApplication());
			}
			return saveGame.bundles.getAvailableBundle();
		});
		// The billing client's connection answers on the device's UI thread.
		shadowOf(Looper.getMainLooper()).idle();
		pass(2000);
		System.out.println("level " + onMain(saveGame.experienceManager::getLevel) + ", bundle " + bundle.getIdentifier() + " visible " + onMain(saveGame.bundles::shouldBundleBeVisible) + ", shown " + shown());
		assertTrue(onMain(saveGame.bundles::shouldBundleBeVisible));

		int tickets = saveGame.currency.basic.getBalance();
		int pins = saveGame.currency.premium.getBalance();
		onMain(() -> {
			// What a tap on the main menu's bundle button does.
			saveGame.gameScene.getMainMenu().bundleButton.showBundleMenu();
			return null;
		});
		pass(2000);
		System.out.println("dialog shows " + shown());
		assertTrue(shown().toString(), shown().containsAll(Arrays.asList("A limited-time bundle of items!", "Buy")));
		tap("Buy");
		pass(2000);
		// The dialog is gone and the main menu, shown again, has the bundle button.
		System.out.println("menu shows " + shown());
		assertFalse(shown().contains("A limited-time bundle of items!"));
		assertTrue(onMain(() -> saveGame.gameScene.getMainMenu().bundleButton.getWindow() != null) && shown().contains("Bundle"));
		shadowOf(Looper.getMainLooper()).idle();
		pass(500);
		shadowOf(Looper.getMainLooper()).idle();
		ShadowAlertDialog failed = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
		System.out.println("after Buy: " + failed.getTitle() + " / " + failed.getMessage() + "; tickets " + saveGame.currency.basic.getBalance() + ", pins " + saveGame.currency.premium.getBalance() + ", owned " + onMain(bundle::owned));
		assertEquals("Purchase Failed", failed.getTitle());
		assertEquals(tickets, saveGame.currency.basic.getBalance());
		assertEquals(pins, saveGame.currency.premium.getBalance());
		assertFalse(onMain(bundle::owned));
	}

	/** Declining the offer gives the focus back to where it was before the dialog opened. */
	@Test
	public void declinedBundleLeavesTheFocusAsItWas() {
		BehindTheCheck.start();
		SaveGame saveGame = currentSaveGame();
		// The player is on the main menu, where the bundle button is.
		onMain(() -> {
			saveGame.gameScene.getMainMenu().setOnScreen(true);
			return null;
		});
		pass(2000);
		FocusLayer before = onMain(() -> FocusManager.getSharedManager().getCurrentLayer());
		onMain(() -> {
			saveGame.gameScene.getMainMenu().bundleButton.showBundleMenu();
			return null;
		});
		pass(2000);
		tap("No thanks");
		pass(2000);
		assertSame(before, onMain(() -> FocusManager.getSharedManager().getCurrentLayer()));
	}
}
