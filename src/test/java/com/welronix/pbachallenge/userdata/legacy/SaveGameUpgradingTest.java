package com.welronix.pbachallenge.userdata.legacy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.welronix.pbachallenge.MainApplication;
import com.welronix.pbachallenge.game.StoreBehindCheck;
import com.welronix.pbachallenge.gameservices.ChangeTracker;
import com.welronix.pbachallenge.gameservices.CloudSaveHelper;
import com.welronix.pbachallenge.gameservices.ServicesManager;
import com.welronix.pbachallenge.gameservices.braincloud.BrainCloudInterface;
import com.welronix.pbachallenge.gameservices.google.GoogleGameServicesInterface;
import com.welronix.pbachallenge.userdata.SaveGame;
import com.welronix.pbachallenge.userdata.SaveManager;
import com.welronix.system.ConcreteApplication;
import com.welronix.ui.Director;

import java.time.Duration;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSystemClock;

@RunWith(RobolectricTestRunner.class)
public class SaveGameUpgradingTest {
	/**
	 * A data folder holding only a save of the older format (the cloud-save helper's "persist"
	 * files, as the old currency, player and ball classes kept them) is upgraded when the save
	 * opens at the start: its pins, tickets, experience and owned ball are in the new save.
	 */
	@Test
	public void oldSaveIsUpgradedWhenTheSaveOpens() throws Exception {
		if (ConcreteApplication.getConcreteApplication() == null) {
			Robolectric.buildActivity(MainApplication.class);
		}
		if (Director.getDirector() == null) {
			new Director();
		}
		Director.start();
		StoreBehindCheck.handOn(StoreBehindCheck.STORE_DATA);

		// The old save, as the old classes kept it on the main thread.
		Director.runOnMainThread("test", () -> {
			CloudSaveHelper oldSave = new CloudSaveHelper("persist", 0, 1);
			ChangeTracker currency = oldSave.getChangeTracker("currency");
			currency.putIntAsIncrement("pins", 42);
			currency.putIntAsIncrement("tickets", 1250);
			oldSave.getChangeTracker("player").putIntAsIncrement("xp", 3000);
			oldSave.getChangeTracker("balls").addAllToSet("owned", Arrays.asList("thunder"));
			oldSave.save();
		}, true);

		AtomicReference<SaveGame> upgraded = new AtomicReference<>();
		Director.runOnMainThread("test", () -> {
			GoogleGameServicesInterface.initialize();
			BrainCloudInterface.initialize();
			new SaveManager(ServicesManager.getInstance().getSaveBacking());
			SaveManager.runWhenReady(() -> upgraded.set(SaveManager.getInstance().getCurrentSaveGame()));
		}, true);
		for (int i = 0; i < 200 && upgraded.get() == null; i++) {
			ShadowSystemClock.advanceBy(Duration.ofMillis(100));
			shadowOf(Looper.getMainLooper()).idle();
			Director.runOnMainThread("test", () -> { }, true);
		}

		SaveGame save = upgraded.get();
		assertEquals(42, save.gameData.currency.premiumEarned.get());
		assertEquals(1250, save.gameData.currency.basicEarned.get());
		assertEquals(3000, save.gameData.playerAttributes.experience);
		assertTrue(save.bowlingBalls.isOwned(4002));
	}
}
