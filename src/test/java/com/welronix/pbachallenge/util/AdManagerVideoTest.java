package com.welronix.pbachallenge.util;

import static com.welronix.pbachallenge.userdata.BehindTheCheck.currentSaveGame;
import static com.welronix.pbachallenge.userdata.BehindTheCheck.onMain;
import static com.welronix.pbachallenge.userdata.BehindTheCheck.pass;
import static com.welronix.pbachallenge.userdata.BehindTheCheck.shown;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.welronix.pbachallenge.game.AdmobManager;
import com.welronix.pbachallenge.userdata.BehindTheCheck;
import com.welronix.pbachallenge.userdata.SaveGame;
import com.welronix.util.Dictionary;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * A rewarded video for a pin, with the ads stand-in that never fills: the loading dialog shows
 * while the ad loads, the video ends as content unavailable, and no pin is granted.
 */
@RunWith(RobolectricTestRunner.class)
public class AdManagerVideoTest {
	private static boolean adsStarted;

	/** Admob starts once per process, as in the application. */
	private static void startAds() {
		if (adsStarted) {
			return;
		}
		onMain(() -> {
			AdmobManager.initialize();
			AdManager.initializeAdManager();
			return null;
		});
		adsStarted = true;
	}

	/** Asks for the pro shop's video and waits up to 40 s for its result. */
	private static List<AdManager.WatchAdResult> watchVideo(SaveGame saveGame) {
		List<AdManager.WatchAdResult> results = new ArrayList<AdManager.WatchAdResult>();
		onMain(() -> {
			AdManager.watchAd(saveGame, AdManager.Point.PROSHOP_WATCH_VIDEO, (game, network, result) -> results.add(result));
			return null;
		});
		for (int i = 0; i < 40 && results.isEmpty(); i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
			pass(500);
		}
		return results;
	}

	@Test
	public void videoWithoutFillEndsUnavailableAndGrantsNothing() {
		BehindTheCheck.start();
		SaveGame saveGame = currentSaveGame();
		startAds();
		int pins = saveGame.currency.premium.getBalance();
		// Longer than the least time between ads.
		pass(60 * 1000);
		List<AdManager.WatchAdResult> results = watchVideo(saveGame);
		assertEquals(results.toString(), AdManager.WatchAdResult.CONTENT_UNAVAILABLE, results.get(0));
		assertFalse(shown().toString(), shown().contains("Loading"));
		assertEquals(pins, saveGame.currency.premium.getBalance());
	}

	/**
	 * With the point renamed by the config's overrides, the ad's events carry the new name and
	 * still reach the watcher.
	 */
	@Test
	public void videoAtOverriddenPointStillEndsUnavailable() {
		BehindTheCheck.start();
		SaveGame saveGame = currentSaveGame();
		startAds();
		onMain(() -> {
			AdManager.Point.setOverrides(Dictionary.dictionaryWithObjectsAndKeys("proshop_watch_video_b", "proshop_watch_video"));
			return null;
		});
		try {
			pass(60 * 1000);
			List<AdManager.WatchAdResult> results = watchVideo(saveGame);
			assertEquals(results.toString(), AdManager.WatchAdResult.CONTENT_UNAVAILABLE, results.isEmpty() ? null : results.get(0));
			assertFalse(shown().toString(), shown().contains("Loading"));
		} finally {
			onMain(() -> {
				AdManager.Point.setOverrides(new Dictionary());
				return null;
			});
		}
	}
}
