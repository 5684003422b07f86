package com.welronix.pbachallenge.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.welronix.pbachallenge.MainApplication;
import com.welronix.pbachallenge.game.AdmobManager;
import com.welronix.pbachallenge.game.CheatCodes;
import com.welronix.system.ConcreteApplication;

import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AdManagerTest {
	/**
	 * With the ads stand-in nothing fills, so a hit shows no ad and the game goes on at once.
	 */
	@Test
	public void adPointHitWithoutFillShowsNothingAndContinuesAtOnce() {
		if (ConcreteApplication.getConcreteApplication() == null) {
			Robolectric.buildActivity(MainApplication.class);
		}
		AdmobManager.initialize();
		shadowOf(Looper.getMainLooper()).idle();
		// Every hit may show an ad, whatever the pacing rules say.
		CheatCodes.tonsOfAds = true;

		AtomicInteger completions = new AtomicInteger();
		AdManager.hitAdPoint(null, AdManager.Point.QUICKPLAY_GAME_ENDED, completions::incrementAndGet);
		shadowOf(Looper.getMainLooper()).idle();

		assertEquals(1, completions.get());
		assertNull(AdManager.Point.QUICKPLAY_GAME_ENDED.getAdPoint().getCurrentAdType());
	}
}
