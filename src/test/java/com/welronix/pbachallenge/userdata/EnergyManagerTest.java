package com.welronix.pbachallenge.userdata;

import static com.welronix.pbachallenge.userdata.BehindTheCheck.newSaveGame;
import static com.welronix.pbachallenge.userdata.BehindTheCheck.onMain;
import static com.welronix.pbachallenge.userdata.BehindTheCheck.pass;
import static com.welronix.pbachallenge.userdata.BehindTheCheck.shown;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.welronix.pbachallenge.game.stores.EnergyStore;
import com.welronix.pbachallenge.ui.dialogs.NotEnoughEnergyDialog;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Energy behind the store check: a game's fee spends it, the clock refills it at the store data's
 * rate up to the maximum, and the energy store refills it for pins.
 */
@RunWith(RobolectricTestRunner.class)
public class EnergyManagerTest {
	private SaveGame saveGame;

	/** A new game, its energy spent down to nothing. */
	@Before
	public void setUp() {
		BehindTheCheck.start();
		saveGame = newSaveGame();
		assertTrue(onMain(() -> saveGame.energy.spendEnergy(saveGame.energy.getEnergy())));
	}

	@Test
	public void feeSpendsEnergyAndTheClockRefillsItUpToTheMaximum() {
		assertEquals(100, (int) onMain(() -> saveGame.energy.getMaximumEnergy()));
		onMain(() -> {
			saveGame.energy.awardEnergy(30);
			return null;
		});
		assertTrue(onMain(() -> saveGame.energy.spendEnergy(25)));
		assertEquals(5, (int) onMain(() -> saveGame.energy.getEnergy()));
		// A fee larger than what is left is refused and spends nothing.
		assertFalse(onMain(() -> saveGame.energy.spendEnergy(10)));
		assertEquals(5, (int) onMain(() -> saveGame.energy.getEnergy()));

		// 5 energy a minute: two minutes give 10 more, a day fills it to the maximum and no more.
		pass(2 * 60 * 1000);
		assertEquals(15, (int) onMain(() -> saveGame.energy.getEnergy()));
		pass(24 * 60 * 60 * 1000);
		assertEquals(100, (int) onMain(() -> saveGame.energy.getEnergy()));
	}

	@Test
	public void refillForPinsFillsEnergyAndShortPinsAreRefused() {
		onMain(() -> {
			EnergyStore.sharedEnergyStore().buyItem(saveGame, EnergyStore.sharedEnergyStore().getRefillItem(saveGame), "energyScreen", null, null);
			return null;
		});
		// A new game's 5 pins are short of the refill's 10: it is refused, energy and pins stay,
		// and the not-enough-pins dialog shows.
		assertEquals(0, (int) onMain(() -> saveGame.energy.getEnergy()));
		assertEquals(5, saveGame.currency.premium.getBalance());
		pass(500);
		assertTrue(shown().toString(), shown().contains("Not enough pins"));

		onMain(() -> {
			saveGame.currency.premium.awardInGame(10, "test");
			EnergyStore.sharedEnergyStore().buyItem(saveGame, EnergyStore.sharedEnergyStore().getRefillItem(saveGame), "energyScreen", null, null);
			return null;
		});
		assertEquals(100, (int) onMain(() -> saveGame.energy.getEnergy()));
		assertEquals(5, saveGame.currency.premium.getBalance());
	}

	@Test
	public void notEnoughEnergyOffersTheRefill() {
		onMain(() -> {
			NotEnoughEnergyDialog.displayNotEnoughEnergyDialog(saveGame, 20, null);
			return null;
		});
		pass(500);
		assertTrue(shown().toString(), shown().containsAll(java.util.Arrays.asList("You need 20 * to play", "Refill for 10 ^ now?")));
	}
}
