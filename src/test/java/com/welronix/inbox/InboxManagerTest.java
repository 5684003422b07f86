package com.welronix.inbox;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.welronix.pbachallenge.MainApplication;
import com.welronix.system.ConcreteApplication;
import com.welronix.system.analytics.concrete.AppInstanceInfo;
import com.welronix.system.analytics.concrete.AppStore;
import com.welronix.system.saving.Store;
import com.welronix.util.Dictionary;
import com.welronix.util.IOUtils;
import com.welronix.util.PropertyList;

import android.app.Instrumentation;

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
		Store.writeData(IOUtils.streamToByteArray(getClass().getResourceAsStream("inbox_items.plist")), "CSInboxItems");

		InboxManager inbox = InboxManager.getSharedManager();
		InboxItem item = inbox.getInboxItems().get(0);
		assertEquals("Welcome to the lanes", item.getSubject());
		assertEquals(1, inbox.getUnreadCount());

		item.setRead(true);
		assertEquals(0, inbox.getUnreadCount());
		// Leaving the app pauses it, which saves the inbox.
		new Instrumentation().callActivityOnPause(MainApplication.getMainApplication());

		Dictionary readList = (Dictionary) new PropertyList(Store.readData("CSInboxReadlist")).getRootObject();
		assertTrue(readList.getDictionary("welcome-1").getBoolean("read"));
	}
}
