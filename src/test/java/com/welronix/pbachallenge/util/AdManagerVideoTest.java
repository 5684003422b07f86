package com.welronix.pbachallenge.util;

import static com.welronix.pbachallenge.userdata.BehindTheCheck.newSaveGame;
import static com.welronix.pbachallenge.userdata.BehindTheCheck.pass;
import static com.welronix.pbachallenge.userdata.BehindTheCheck.shown;
import static com.welronix.pbachallenge.userdata.BehindTheCheck.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.welronix.pbachallenge.game.TapjoyManager;
import com.welronix.pbachallenge.userdata.BehindTheCheck;
import com.welronix.pbachallenge.userdata.SaveGame;
import com.welronix.ui.Director;
import com.welronix.util.NotificationCenter;

import java.util.Arrays;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * A rewarded video for a pin and the offer wall, with the ads stand-in that never fills and an
 * offer service that cannot be reached.
 */
@RunWith(RobolectricTestRunner.class)
public class AdManagerVideoTest {
	@Test
	public void noVideoAndNoOfferWallGrantNothingAndTheGameGoesOn() {
		BehindTheCheck.start();
		SaveGame saveGame = newSaveGame();
		int pins = saveGame.currency.premium.getBalance();

		// A video that no ad fills ends as content unavailable (IncentivizedAdDelegate.adLoadFailed);
		// the answer gives the code's no-video message; its offer to view
		// other offers tries the offer wall, which fails without a connection.
		AtomicInteger offerWallFailed = new AtomicInteger();
		NotificationCenter.getDefaultCenter().addObserver(TapjoyManager.OFFERWALL_FAILED_NOTIFICATION, null, notification -> offerWallFailed.incrementAndGet());
		Director.runOnMainThread("answer", () -> AdManager.handleWatchAdCallback(saveGame, null, AdManager.WatchAdResult.CONTENT_UNAVAILABLE));
		pass(500);
		assertTrue(shown().toString(), shown().containsAll(Arrays.asList("Sorry", "No videos are available right now.", "View other offers for ^?")));
		tap("View<");
		pass(500);
		assertEquals(1, offerWallFailed.get());
		assertFalse(shown().toString(), shown().contains("No videos are available right now."));
		assertEquals(pins, saveGame.currency.premium.getBalance());
	}
}
