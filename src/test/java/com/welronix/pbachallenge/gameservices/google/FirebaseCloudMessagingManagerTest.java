package com.welronix.pbachallenge.gameservices.google;

import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

/**
 * A new messaging token, which the messaging service hands its service, goes on to AppsFlyer for
 * its uninstall tracking (its stand-in logs what it would send).
 */
@RunWith(RobolectricTestRunner.class)
public class FirebaseCloudMessagingManagerTest {
	@Test
	public void newTokenGoesToAppsFlyer() {
		Robolectric.buildService(FirebaseCloudMessagingManager.class).create().get().onNewToken("token-1");

		assertTrue(ShadowLog.getLogsForTag("AppsFlyer").stream().anyMatch(log -> log.msg.equals("Uninstall token not sent: token-1")));
	}
}
