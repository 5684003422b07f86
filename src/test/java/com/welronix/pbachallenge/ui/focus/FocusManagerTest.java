package com.welronix.pbachallenge.ui.focus;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.welronix.pbachallenge.MainApplication;
import com.welronix.pbachallenge.ui.focus.FocusDisplayer.NavigationType;
import com.welronix.ui.Font;
import com.welronix.ui.Image;
import com.welronix.ui.View;
import com.welronix.ui.event.KeyEvent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * On a game pad or remote, the FocusManager moves the focus from the focused item to the nearest
 * item of its group in the direction pressed, and keeps it where it is when there is none.
 */
@RunWith(RobolectricTestRunner.class)
public class FocusManagerTest {
	/** The focus rings load fonts and images, set up as the application does at its start. */
	@Before
	public void createApplication() {
		Robolectric.buildActivity(MainApplication.class);
		Font.initStatics();
		Image.initStatics();
	}

	private static FocusLeaf leaf(View root, String name, float x, float y) {
		View view = new View();
		view.setPositionAndSize(x, y, 100, 50);
		root.addSubview(view);
		FocusLeaf leaf = new FocusLeaf(name);
		leaf.setView(view);
		return leaf;
	}

	private static boolean press(FocusManager manager, int key) {
		return manager.keyEvent(new KeyEvent(KeyEvent.Phase.PRESSED, key, KeyEvent.MODIFIER_NONE, new int[4], 0));
	}

	@Test
	public void focusMovesInTheDirectionPressed() {
		FocusManager manager = FocusManager.getSharedManager();
		FocusLayer layer = manager.pushLayer();
		View root = new View();
		layer.addValidRootView(root);
		FocusGroup buttons = layer.getFocusGroup("buttons", true);
		FocusLeaf topLeft = leaf(root, "topLeft", 0, 0);
		FocusLeaf topRight = leaf(root, "topRight", 300, 0);
		FocusLeaf farRight = leaf(root, "farRight", 600, 0);
		FocusLeaf bottomLeft = leaf(root, "bottomLeft", 0, 200);
		for (FocusLeaf item : new FocusLeaf[] { topLeft, topRight, farRight, bottomLeft })
			buttons.addFocusableItem(item);
		layer.setFocus(topLeft, NavigationType.PROGRAMMATIC);

		assertTrue(press(manager, KeyEvent.KEY_RIGHT));
		assertSame("the nearest item to the right", topRight, layer.getFocus());
		assertTrue(press(manager, KeyEvent.KEY_LEFT));
		assertSame(topLeft, layer.getFocus());
		assertTrue(press(manager, KeyEvent.KEY_DOWN));
		assertSame(bottomLeft, layer.getFocus());
		assertFalse("nothing lies to the left", press(manager, KeyEvent.KEY_LEFT));
		assertSame(bottomLeft, layer.getFocus());
		assertTrue(press(manager, KeyEvent.KEY_UP));
		assertSame(topLeft, layer.getFocus());

		manager.popLayer();
	}

	/**
	 * A group nested in another counts as the area of all its items: DOWN from above reaches the
	 * group's top row before an item lying between its rows.
	 */
	@Test
	public void aGroupSpansAllItsItems() {
		FocusManager manager = FocusManager.getSharedManager();
		FocusLayer layer = manager.pushLayer();
		View root = new View();
		layer.addValidRootView(root);
		FocusGroup screen = layer.getFocusGroup("screen", true);
		FocusLeaf title = leaf(root, "title", 0, 0);
		screen.addFocusableItem(title);
		screen.addFocusableItem(leaf(root, "footer", 0, 300));
		FocusGroup list = screen.getFocusGroup("list", true);
		FocusLeaf top = leaf(root, "top", 0, 100);
		list.addFocusableItem(top);
		list.addFocusableItem(leaf(root, "bottom", 0, 500));
		layer.setFocus(title, NavigationType.PROGRAMMATIC);

		assertTrue(press(manager, KeyEvent.KEY_DOWN));
		assertSame("the list's top row lies nearest below", top, layer.getFocus());

		manager.popLayer();
	}
}
