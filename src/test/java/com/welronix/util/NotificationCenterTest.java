package com.welronix.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

/**
 * A notification posted through NotificationCenter reaches its observers with its name, sender and
 * user info, and no longer reaches an observer that was removed.
 */
public class NotificationCenterTest {
	/** Registered by method name, as the game's observers are. */
	public static class Observer {
		final List<Notification> received = new ArrayList<>();

		public void noteChanged(Notification notification) {
			received.add(notification);
		}
	}

	@Test
	public void postReachesObserversUntilRemoved() {
		NotificationCenter center = NotificationCenter.getDefaultCenter();
		Object sender = new Object();
		Observer byName = new Observer();
		Observer bySender = new Observer();
		Observer other = new Observer();
		center.addObserver(byName, "noteChanged", "TestChanged", null);
		center.addObserver(bySender, "noteChanged", "TestChanged", sender);
		center.addObserver(other, "noteChanged", "TestChanged", new Object());

		center.postNotification("TestChanged", sender, Dictionary.dictionaryWithObjectsAndKeys(3, "count"));

		assertEquals(1, byName.received.size());
		assertEquals(1, bySender.received.size());
		assertEquals(0, other.received.size());
		Notification n = bySender.received.get(0);
		assertEquals("TestChanged", n.getName());
		assertSame(sender, n.getObject());
		assertEquals(3, n.getUserInfo().getInt("count"));

		center.removeObserver(byName);
		center.postNotification("TestChanged", sender);

		assertEquals(1, byName.received.size());
		assertEquals(2, bySender.received.size());
		assertEquals(0, bySender.received.get(1).getUserInfo().size());
	}
}
