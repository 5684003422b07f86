package com.welronix.pbachallenge.ui.dialogs;

import static com.welronix.pbachallenge.userdata.BehindTheCheck.newSaveGame;
import static com.welronix.pbachallenge.userdata.BehindTheCheck.onMain;
import static com.welronix.pbachallenge.userdata.BehindTheCheck.pass;
import static com.welronix.pbachallenge.userdata.BehindTheCheck.shown;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.welronix.pbachallenge.userdata.BehindTheCheck;
import com.welronix.pbachallenge.userdata.SaveGame;

import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Promo codes of the store data, entered in the promo code dialogs. Whether a code is on is the
 * configuration's word (its time frame under promoCodes, by uid); the shipped defaults turn every
 * code of the store data on.
 */
@RunWith(RobolectricTestRunner.class)
public class PromoCodeTest {
	private SaveGame saveGame;

	@Before
	public void setUp() {
		BehindTheCheck.start();
		saveGame = newSaveGame();
	}

	/** Enters a code as the entry dialog's submit does, and returns what the result shows. */
	private List<String> submit(String code) {
		onMain(() -> {
			new PromoCodeResultDialog(saveGame, code).display();
			return null;
		});
		pass(500);
		return shown();
	}

	@Test
	public void codeGrantsItsRewardOnceAndIsSavedAsUsed() {
		int tickets = saveGame.currency.basic.getBalance();
		List<String> first = submit("welcome");
		assertTrue(first.toString(), first.containsAll(java.util.Arrays.asList("success!", "You won 500 tickets!")));
		assertEquals(tickets + 500, saveGame.currency.basic.getBalance());
		assertTrue(saveGame.gameData.promoCodes.CheckIfCodeHasBeenUsed(1));

		List<String> second = submit("WELCOME");
		assertTrue(second.toString(), second.contains("You've already used this code"));
		assertEquals(tickets + 500, saveGame.currency.basic.getBalance());
	}

	@Test
	public void emptyFieldAndWrongCodeGrantNothing() {
		// Submitting the empty field only closes the entry dialog.
		PromoCodeEntryDialog entry = onMain(() -> new PromoCodeEntryDialog(saveGame));
		onMain(() -> {
			entry.display();
			return null;
		});
		pass(500);
		assertTrue(shown().contains("submit"));
		onMain(() -> {
			((PromoCodeEntryDialog.PromoCodeEntryDialogDelegate) entry.delegate).rightButton();
			return null;
		});
		pass(1000);
		assertFalse(shown().toString(), shown().contains("submit") || shown().contains("sorry, that didn't work!"));

		assertTrue(submit("NOSUCHCODE").contains("Code not found"));
	}
}
