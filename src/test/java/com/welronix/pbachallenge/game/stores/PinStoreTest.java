/*
 * Opens the pin store's convert dialog on the main thread from a fresh save game, reads what it
 * shows, taps its button and checks both balances. A new save's 5 pins become 50 tickets, and with
 * the pins spent first, nothing moves.
 */
package com.welronix.pbachallenge.game.stores;

import static com.welronix.pbachallenge.userdata.BehindTheCheck.newSaveGame;
import static com.welronix.pbachallenge.userdata.BehindTheCheck.onMain;
import static com.welronix.pbachallenge.userdata.BehindTheCheck.pass;
import static com.welronix.pbachallenge.userdata.BehindTheCheck.shown;
import static com.welronix.pbachallenge.userdata.BehindTheCheck.tap;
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
 * Converting pins to tickets in the convert dialog at the store data's 10 tickets a pin.
 */
@RunWith(RobolectricTestRunner.class)
public class PinStoreTest {
	/**
	 * A new save for each test, so each test starts from the same 5 pins whatever the other test
	 * did.
	 */
	private SaveGame saveGame;

	@Before
	public void setUp() {
		BehindTheCheck.start();
		saveGame = newSaveGame();
	}

	private void openConvert() {
		// The dialog is opened on the main thread, and time is then let run so its text is on
		// screen before the tests read or tap it.
		onMain(() -> {
			PinStore.sharedPinStore().convertPinsToTickets(saveGame, "topBar");
			return null;
		});
		pass(500);
	}

	@Test
	public void pinsConvertToTicketsAtTheStoreRate() {
		int tickets = saveGame.currency.basic.getBalance();
		openConvert();
		// A new game's 5 pins are offered for 50 tickets.
		assertTrue(shown().toString(), shown().containsAll(Arrays.asList("Convert", "5", "50")));
		tap("Convert");
		pass(3000);
		assertEquals(0, saveGame.currency.premium.getBalance());
		assertEquals(tickets + 50, saveGame.currency.basic.getBalance());
	}

	@Test
	public void withoutPinsNothingConverts() {
		// Spends all 5 of the new save's pins, leaving 0 to convert; the ticket balance is read
		// only afterwards, so it is the baseline.
		onMain(() -> saveGame.currency.premium.spend(5, null, null, "test"));
		int tickets = saveGame.currency.basic.getBalance();
		openConvert();
		tap("Convert");
		assertEquals(0, saveGame.currency.premium.getBalance());
		assertEquals(tickets, saveGame.currency.basic.getBalance());
	}
}
