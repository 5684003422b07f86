package com.welronix.pbachallenge.gamedata;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.welronix.pbachallenge.MainApplication;
import com.welronix.pbachallenge.game.Location;
import com.welronix.system.ResourceLoader;
import com.welronix.ui.Director;
import com.welronix.util.NotificationCenter;

import java.time.Duration;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import stubs.contentserver.ContentServer;

/**
 * A venue that is not built in, downloaded from the content server (its replacement on this
 * machine) as the venue loader does it: the package named in alleys.plist is fetched, unpacked
 * and kept, and the venue's art is then found inside it.
 */
@RunWith(RobolectricTestRunner.class)
public class VenuePackageLoaderTest {
	private final BlockingQueue<String> finished = new ArrayBlockingQueue<String>(4);
	/** The observers, held here: the notification center holds them weakly. */
	private Object finishedObserver, failedObserver;

	@Before
	public void start() {
		Robolectric.buildActivity(MainApplication.class);
		ContentServer.start();
		UnityContentDistributionConfig.Initialize();
		Location.initStatics();
		if (Director.getDirector() == null) {
			new Director();
		}
		Director.start();
		finishedObserver = NotificationCenter.getDefaultCenter().addObserver(PackageLoader.LOAD_FINISHED_NOTIFICATION, null, note -> finished.add("finished " + note.getUserInfo().get(PackageLoader.OBJECT_KEY)));
		failedObserver = NotificationCenter.getDefaultCenter().addObserver(PackageLoader.LOAD_FAILED_NOTIFICATION, null, note -> finished.add("failed " + note.getUserInfo().get(PackageLoader.OBJECT_KEY)));
	}

	/** The next load notification, while the clock moves on a frame at a time for the Director's main thread. */
	private String next() throws InterruptedException {
		for (int frame = 0; frame < 2000; frame++) {
			String note = finished.poll(5, TimeUnit.MILLISECONDS);
			if (note != null) {
				return note;
			}
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
		}
		return null;
	}

	@Test
	public void downloadsUnpacksAndKeepsTheVenuePackage() throws InterruptedException {
		Location venue = Location.getLocation("bonus_lanes");
		VenuePackageLoader loader = VenuePackageLoader.getInstance();
		assertFalse(loader.canLoadLocation(venue));
		assertFalse(ResourceLoader.getInstance().resourceExists("remote://bonuslanes.tar.gz:alley.ctx"));

		loader.download(venue);

		assertEquals("finished " + venue, next());
		assertTrue(loader.canLoadLocation(venue));
		assertSame(venue, Location.getLocation("bonus_lanes"));
		assertTrue(ResourceLoader.getInstance().resourceExists("remote://bonuslanes.tar.gz:alley.ctx"));
		assertTrue(ResourceLoader.getInstance().resourceExists("remote://bonuslanes.tar.gz:alley.cmdl"));
		assertEquals(loader.sizeOfObject(venue), loader.downloadedBytesOfObject(venue));
	}
}
