/*
 * Tests InboxDialog against the shipped inbox and against messages added to the cached
 * configuration. The first test registers a browser for the message's link in Robolectric's
 * package manager. It then clicks the first InboxViewRow found by a depth-first walk of the key
 * window, and expects the unread count to drop from 1 to 0 and a VIEW intent for the link to
 * start. The second test appends JSON-summary messages, renames the player and refreshes the
 * inbox. It restores the name and configuration in finally, so later tests see the shipped inbox.
 */
package com.welronix.pbachallenge.ui.dialogs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;

import com.welronix.inbox.InboxManager;
import com.welronix.pbachallenge.MainApplication;
import com.welronix.pbachallenge.game.HumanPlayer;
import com.welronix.pbachallenge.userdata.BehindTheCheck;
import com.welronix.pbachallenge.userdata.SaveGame;
import com.welronix.ui.Director;
import com.welronix.ui.View;
import com.welronix.util.ConfigManager;
import com.welronix.util.Dictionary;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class InboxDialogTest {
	@Test
	public void theShippedMessageOpensItsLinkAndIsRead() {
		BehindTheCheck.start();
		SaveGame save = BehindTheCheck.currentSaveGame();
		// The device has a browser for the message's link.
		String url = "https://www.example.com/bowling-tips";
		// This ResolveInfo is registered for a VIEW intent on the link, so that intent resolves to
		// an activity on the device.
		ResolveInfo browser = new ResolveInfo();
		browser.activityInfo = new ActivityInfo();
		browser.activityInfo.packageName = "com.example.browser";
		browser.activityInfo.name = "com.example.browser.Browser";
		MainApplication app = MainApplication.getMainApplication();
		shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(url)), browser);

		InboxManager inbox = BehindTheCheck.onMain(InboxManager::getSharedManager);
		// The shipped configuration holds one unread message, the one this test opens.
		assertEquals(1, inbox.getUnreadCount());
		BehindTheCheck.onMain(() -> {
			new InboxDialog(save).display();
			return null;
		});
		BehindTheCheck.pass(500);
		assertTrue(BehindTheCheck.shown().contains("Welcome to the lanes"));

		// Clicks the first row in view order, which here is the only message.
		BehindTheCheck.onMain(() -> find(Director.getKeyWindow()).click());
		BehindTheCheck.pass(500);
		assertEquals(0, inbox.getUnreadCount());
		Intent opened = shadowOf(app).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, opened.getAction());
		assertEquals(url, opened.getDataString());
	}

	/**
	 * Messages whose words come as JSON in the summary: the player's name goes in whatever it holds,
	 * and a summary with no words at all still makes a row.
	 */
	@Test
	public void summariesInJsonShowTheirMessage() {
		BehindTheCheck.start();
		SaveGame save = BehindTheCheck.currentSaveGame();
		InboxManager inbox = BehindTheCheck.onMain(InboxManager::getSharedManager);
		Dictionary config = ConfigManager.getCachedConfiguration();
		Dictionary shipped = config.getDictionary("inbox", false);
		// The list is copied, so adding to it leaves the shipped dictionary's list unchanged for
		// the restore in finally.
		List<Object> messages = new ArrayList<Object>(shipped.getList("messages"));
		// The summary is a JSON object whose message contains the %NAME% placeholder that the
		// player's name replaces.
		messages.add(Dictionary.dictionaryWithObjectsAndKeys("greeting-1", "messageID", "Good game", "subject",
				"{\"message\":\"Well bowled, %NAME%!\"}", "summary", "2024-01-03T10:00:00", "date", "2099-01-01T00:00:00", "expiration"));
		// A summary of "{}" carries no message text, yet the row still appears, as shown by its
		// subject being checked below.
		messages.add(Dictionary.dictionaryWithObjectsAndKeys("notice-1", "messageID", "Lane notice", "subject",
				"{}", "summary", "2024-01-04T10:00:00", "date", "2099-01-01T00:00:00", "expiration"));
		// The current name is kept so finally can put it back.
		String name = BehindTheCheck.onMain(() -> HumanPlayer.getSharedHumanPlayer().getName());
		try {
			BehindTheCheck.onMain(() -> {
				// The quote marks in this name check that they reach the row unchanged even though
				// the summary is JSON.
				HumanPlayer.getSharedHumanPlayer().setName("Dave \"The Hammer\" Smith");
				config.put("inbox", Dictionary.dictionaryWithObjectsAndKeys(messages, "messages"));
				// Reloads the messages from the changed configuration before the dialog reads
				// them.
				inbox.checkForMailNow();
				new InboxDialog(save).display();
				return null;
			});
			BehindTheCheck.pass(500);
			List<String> shown = BehindTheCheck.shown();
			assertTrue(shown.toString(), shown.contains("Well bowled, Dave \"The Hammer\" Smith!") && shown.contains("Lane notice"));
			BehindTheCheck.tap("Close");
		} finally {
			BehindTheCheck.onMain(() -> {
				HumanPlayer.getSharedHumanPlayer().setName(name);
				config.put("inbox", shipped);
				inbox.checkForMailNow();
				return null;
			});
		}
	}

	private static InboxViewRow find(View view) {
		if (view instanceof InboxViewRow) {
			return (InboxViewRow) view;
		}
		// Walks a copy of each subview list, depth first, returning the first InboxViewRow or
		// null.
		for (View subview : new ArrayList<View>(view.getSubviews())) {
			InboxViewRow row = find(subview);
			if (row != null) {
				return row;
			}
		}
		return null;
	}
}
