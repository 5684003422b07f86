package com.welronix.system.time;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertTrue;

import com.welronix.util.NotificationCenter;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.ntpserver.NtpServer;

/**
 * The network clock that gives the program its server time (which the online tournament asks
 * for), queried at the time server its setting names.
 */
@RunWith(RobolectricTestRunner.class)
public class NTPNetworkClockTest {
	/** The time server on this machine, started before the clock reads its setting. */
	@BeforeClass
	public static void timeServer() {
		NtpServer.start();
	}

	@Test
	public void theClockTakesTheTimeOfTheServerItsSettingNames() throws InterruptedException {
		NTPNetworkClock clock = NTPNetworkClock.getSharedNetworkClock();
		assertArrayEquals(new String[] { System.getProperty(NtpServer.SETTING) }, clock.getNTPDomains());

		CountDownLatch updated = new CountDownLatch(1);
		Object observer = NotificationCenter.getDefaultCenter().addObserver(NTPNetworkClock.TIME_UPDATED_NOTIFICATION, null, note -> updated.countDown());
		clock.createAssociations();
		assertTrue(updated.await(30, TimeUnit.SECONDS));
		clock.finishAssociations();
		NotificationCenter.getDefaultCenter().removeObserver(observer);
		// The server answers with this machine's clock.
		assertTrue(Math.abs(clock.networkTimeOffset()) < 1000);
	}
}
