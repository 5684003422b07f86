package com.welronix.pbachallenge.ui.proshop.screens.ballscreen;

import static com.welronix.pbachallenge.userdata.BehindTheCheck.currentSaveGame;
import static com.welronix.pbachallenge.userdata.BehindTheCheck.onMain;
import static com.welronix.pbachallenge.userdata.BehindTheCheck.pass;
import static com.welronix.pbachallenge.userdata.BehindTheCheck.shown;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.welronix.pbachallenge.game.BowlingBall;
import com.welronix.pbachallenge.userdata.BehindTheCheck;
import com.welronix.pbachallenge.userdata.SaveGame;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Buying a ball in the pro shop behind the store check: the shop opens the balls screen to the
 * purchase, which spends the store data's price and owns the ball, or refuses a short balance.
 */
@RunWith(RobolectricTestRunner.class)
public class BallsScreenTest {
	private SaveGame saveGame;

	@Before
	public void setUp() {
		BehindTheCheck.start();
		saveGame = currentSaveGame();
	}

	private void buy(String ball, boolean withTickets) {
		onMain(() -> {
			saveGame.getProShop().buyItem(BowlingBall.getBowlingBall(ball).getPurchasableItem(saveGame, withTickets), "test");
			return null;
		});
		pass(2000);
	}

	@Test
	public void aBallBoughtWithTicketsIsOwned() {
		// A new game's 100 tickets pay the store data's 60.
		int tickets = saveGame.currency.basic.getBalance();
		buy("spare", true);
		assertTrue(onMain(() -> BowlingBall.getBowlingBall("spare").owned(saveGame)));
		assertEquals(tickets - 60, saveGame.currency.basic.getBalance());
	}

	@Test
	public void aShortPriceIsRefused() {
		int pins = saveGame.currency.premium.getBalance();
		buy("thunder", false);
		assertFalse(onMain(() -> BowlingBall.getBowlingBall("thunder").owned(saveGame)));
		assertEquals(pins, saveGame.currency.premium.getBalance());
		assertTrue(shown().toString(), shown().toString().contains("enough"));
	}
}
