package com.welronix.pbachallenge.util;

import static com.welronix.pbachallenge.userdata.BehindTheCheck.newSaveGame;
import static com.welronix.pbachallenge.userdata.BehindTheCheck.onMain;
import static com.welronix.pbachallenge.userdata.BehindTheCheck.pass;
import static com.welronix.pbachallenge.userdata.BehindTheCheck.shown;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.welronix.pbachallenge.userdata.BehindTheCheck;
import com.welronix.pbachallenge.userdata.SaveGame;
import com.welronix.system.analytics.concrete.AnalyticsClient;
import com.welronix.util.Notification;
import com.welronix.util.NotificationCenter;

import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Gold pins from the rewards service: the service is not reachable here, so its response carries
 * the client's no-connection error and no rewards, and claiming grants and shows nothing.
 */
@RunWith(RobolectricTestRunner.class)
public class SauronCurrencyCollectorTest {
	@Test
	public void unreachableRewardsServiceGrantsNothing() {
		BehindTheCheck.start();
		SaveGame saveGame = newSaveGame();
		SauronCurrencyCollector collector = SauronCurrencyCollector.createInstanceForTest();
		collector.initNotificationObservers();
		int pins = saveGame.currency.premium.getBalance();

		// What the analytics client posts when it cannot reach the service.
		NotificationCenter.getDefaultCenter().postNotification(new Notification("ConcreteAnalytics_SessionControlResponse", null,
				Collections.singletonMap("Error", AnalyticsClient.ERROR_NO_CONNECTION)));
		onMain(() -> {
			collector.claimAndRemoveGoldPins(saveGame);
			return null;
		});
		pass(500);

		assertEquals(pins, saveGame.currency.premium.getBalance());
		assertFalse(shown().toString(), shown().contains("Currency Awarded"));
	}
}
