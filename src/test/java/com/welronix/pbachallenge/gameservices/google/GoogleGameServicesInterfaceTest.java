/*
 * Builds the Google game services interface inside a Robolectric application and checks how an
 * achievement unlock is handled while the player is signed out. The main looper is drained after
 * initialize. The checks then confirm that the interface is the ServicesManager singleton and that
 * "google" is the achievement backend. The unlock callback gets false, and achievements stay
 * unavailable.
 */
package com.welronix.pbachallenge.gameservices.google;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.welronix.pbachallenge.MainApplication;
import com.welronix.pbachallenge.gameservices.AchievementManager;
import com.welronix.pbachallenge.gameservices.ServicesManager;
import com.welronix.system.ConcreteApplication;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class GoogleGameServicesInterfaceTest {
	/**
	 * The Play Games stand-in stays signed out. An achievement unlocked then is reported as not
	 * unlocked, so its owner (the tournament results, the stats) keeps it to submit at sign-in.
	 */
	@Test
	public void achievementUnlockedWhileSignedOutIsKeptUnsubmitted() {
		// The activity is built only when no ConcreteApplication exists yet, so a second one is
		// not created over the first.
		if (ConcreteApplication.getConcreteApplication() == null) {
			Robolectric.buildActivity(MainApplication.class);
		}
		GoogleGameServicesInterface.initialize();
		// Runs any tasks that initialize queued on the main looper, so the assertions see the
		// interface's settled state.
		shadowOf(Looper.getMainLooper()).idle();
		assertSame(GoogleGameServicesInterface.getInstance(), ServicesManager.getInstance());
		assertFalse(ServicesManager.getInstance().getSignedIn());
		assertEquals("google", AchievementManager.getAchievementsType());

		List<Boolean> unlocked = new ArrayList<>();
		// The callback records its second argument once per call. A list holding exactly one false
		// therefore proves one call that reported the achievement as not unlocked.
		AchievementManager.unlock(AchievementManager.StandardAchievement.INBOX, (id, done) -> unlocked.add(done));

		assertFalse(AchievementManager.getAchievementsAvailable());
		assertEquals(List.of(false), unlocked);
	}
}
