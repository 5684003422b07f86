/*
 * Seeds the stored inbox items with a fixture plist, then drives the shared InboxManager. The
 * first test marks the fixture's item read, pauses the main activity and checks the read list it
 * saved. The second test feeds the mail check a fixed config whose message lacks a summary, and
 * expects the item to take that update.
 */
package com.welronix.inbox;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.welronix.pbachallenge.MainApplication;
import com.welronix.system.ConcreteApplication;
import com.welronix.system.analytics.concrete.AppInstanceInfo;
import com.welronix.system.analytics.concrete.AppStore;
import com.welronix.system.saving.Store;
import com.welronix.util.ConfigManager;
import com.welronix.util.Dictionary;
import com.welronix.util.FixedConfigManager;
import com.welronix.util.IOUtils;
import com.welronix.util.PropertyList;

import android.app.Instrumentation;
import android.os.SystemClock;

import java.time.Instant;
import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class InboxManagerTest {
	@Test
	public void itemLoadedFromThePlistIsMarkedReadAndSavedOnPause() throws Exception {
		// One app instance per process: the first one made is the program's.
		if (ConcreteApplication.getConcreteApplication() == null) {
			Robolectric.buildActivity(MainApplication.class);
		}
		AppInstanceInfo.setCurrentAppInstanceInfo(new AppInstanceInfo("PBA", "androidmarket", (short) 0, AppStore.GOOGLE, null, null));
		// The fixture's bytes go under CSInboxItems before the shared manager is fetched, so its
		// first item is expected to be the fixture's.
		Store.writeData(IOUtils.streamToByteArray(getClass().getResourceAsStream("inbox_items.plist")), "CSInboxItems");

		InboxManager inbox = InboxManager.getSharedManager();
		InboxItem item = inbox.getInboxItems().get(0);
		assertEquals("Welcome to the lanes", item.getSubject());
		// The fixture's item starts unread, so it is the one message counted.
		assertEquals(1, inbox.getUnreadCount());

		item.setRead(true);
		assertEquals(0, inbox.getUnreadCount());
		// Leaving the app pauses it, which saves the inbox.
		new Instrumentation().callActivityOnPause(MainApplication.getMainApplication());

		// Parsed in the default mode, the saved read list comes back as a Dictionary keyed by
		// message ID.
		Dictionary readList = (Dictionary) new PropertyList(Store.readData("CSInboxReadlist")).getRootObject();
		assertTrue(readList.getDictionary("welcome-1").getBoolean("read"));
	}

	/**
	 * The server's message list sends a message the inbox holds without its summary: the mail
	 * check takes the update.
	 */
	@Test
	public void mailCheckTakesAMessageThatLostItsSummary() throws Exception {
		if (ConcreteApplication.getConcreteApplication() == null) {
			Robolectric.buildActivity(MainApplication.class);
		}
		AppInstanceInfo.setCurrentAppInstanceInfo(new AppInstanceInfo("PBA", "androidmarket", (short) 0, AppStore.GOOGLE, null, null));
		Store.writeData(IOUtils.streamToByteArray(getClass().getResourceAsStream("inbox_items.plist")), "CSInboxItems");
		InboxManager inbox = InboxManager.getSharedManager();
		// The device's clock shows the real time, while the message is on.
		SystemClock.setCurrentTimeMillis(Instant.now().toEpochMilli());
		// Each value comes before its key. There is no summary key, and the far-off expiration
		// keeps the message current against the clock set above.
		Dictionary message = Dictionary.dictionaryWithObjectsAndKeys("welcome-1", "messageID", "Welcome to the lanes", "subject",
				"2024-01-02T10:00:00", "date", "2099-01-01T00:00:00", "expiration");
		// The message list sits under messages inside inbox.
		ConfigManager.setConfigManager(new FixedConfigManager(Dictionary.dictionaryWithObjectsAndKeys(
				Dictionary.dictionaryWithObjectsAndKeys(Collections.singletonList(message), "messages"), "inbox")));
		// The config manager is cleared even if the check throws, so no later test sees this fixed
		// config.
		try {
			inbox.checkForMailNow();
		} finally {
			ConfigManager.setConfigManager(null);
		}

		InboxItem item = inbox.getInboxItems().get(0);
		assertEquals("Welcome to the lanes", item.getSubject());
		// The item now holds the server's message, which has no summary.
		assertNull(item.getSummary());
	}
}
