/*
 * Node saves each field under a key and reads it back under the same key in initWithStateLoader.
 * The test encodes a root Node whose child, a leaf, also sits first in the root's items list. It
 * then decodes the data and checks each field, the null and the shared reference.
 */
package com.welronix.system.saving.propertylist;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import com.welronix.system.saving.StateSaverException;
import com.welronix.util.Insets;
import com.welronix.util.Point;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;

/**
 * An object graph saved by PLStateSaver comes back from PLStateLoader: values, a null, a list, and
 * an object referenced twice that is rebuilt once.
 */
public class PLStateSaverTest {
	public static class Node implements PLSavable {
		String name;
		String nothing;
		Point position;
		Insets insets;
		Node child;
		List<Object> items;

		public Node() {
		}

		/** The constructor the loader looks for first; initWithStateLoader then reads the state. */
		Node(PLStateLoader loader) {
		}

		@Override
		public void initWithStateLoader(PLStateLoader loader) throws StateSaverException {
			// Every Node this test saves has a name, root and leaf alike, so the required read
			// finds it on both.
			name = loader.getRequiredString("name");
			nothing = loader.getString("nothing");
			position = loader.getPoint("position");
			insets = loader.getInsets("insets");
			child = loader.getSavable("child");
			items = loader.getSavedList("items");
		}

		@Override
		public void saveState(PLStateSaver saver) throws StateSaverException {
			saver.putString("name", name);
			saver.putString("nothing", nothing);
			saver.putPoint("position", position);
			saver.putInsets("insets", insets);
			saver.putSavable("child", child);
			// The list holds a Node, a String, an Integer and a null, and the test expects the
			// loaded list to keep that order with the null in place.
			saver.putEncodedList("items", items);
		}
	}

	@Test
	public void savedGraphLoadsBack() throws Exception {
		Node leaf = new Node();
		leaf.name = "leaf";
		Node root = new Node();
		root.name = "root";
		root.position = new Point(1.5f, -2);
		root.insets = new Insets(1, 2, 3, 4);
		root.child = leaf;
		// leaf is both root.child and items[0]; the assertSame after loading shows this shared
		// reference comes back as one object.
		root.items = Arrays.asList(leaf, "text", 7, null);

		Node loaded = PLStateLoader.decodeObjectWithData(PLStateSaver.encodedDataWithRootObject(root));

		assertEquals("root", loaded.name);
		assertNull(loaded.nothing);
		// Point fields are compared as floats with zero tolerance; the -2 passed as an int reads
		// back as -2f.
		assertEquals(1.5f, loaded.position.x, 0);
		assertEquals(-2f, loaded.position.y, 0);
		// Going by these assertions, Insets takes top as its first argument and right as its
		// fourth, so (1, 2, 3, 4) gives top 1 and right 4.
		assertEquals(1, loaded.insets.top, 0);
		assertEquals(4, loaded.insets.right, 0);
		assertEquals("leaf", loaded.child.name);
		assertSame(loaded.child, loaded.items.get(0));
		assertEquals(Arrays.asList(loaded.child, "text", 7, null), loaded.items);
	}
}
