/*
 * One dictionary, built from pairs with the value before the key, holds one value of each type the
 * getters read, plus "wrong", a non-numeric string. The first block reads each key with the
 * matching getter. The second block reads missing or mistyped keys and expects the default or
 * null.
 */
package com.welronix.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;

/**
 * Typed getters give the stored value, and the default when the key is missing or holds a value of
 * the wrong type.
 */
public class DictionaryTest {
	@Test
	public void typedGettersReturnStoredValueOrDefault() {
		Map<String, Object> nested = new HashMap<>();
		nested.put("depth", 2);
		Date date = new Date(1700000000000L);
		// Each value comes before its key, so 7 is stored under "int" and the nested map under
		// "nested".
		Dictionary d = Dictionary.dictionaryWithObjectsAndKeys(
				7, "int", 2.5f, "float", 9000000000L, "long", true, "bool", "text", "string",
				date, "date", new byte[]{4, 5}, "data", Arrays.asList(1, 2), "list", nested, "nested",
				"not a number", "wrong");

		assertEquals(7, d.getInt("int"));
		assertEquals(2.5f, d.getFloat("float"), 0);
		// 9000000000 is above the int range, so only the long getter can return it whole.
		assertEquals(9000000000L, d.getLong("long"));
		assertTrue(d.getBoolean("bool"));
		assertEquals("text", d.getString("string"));
		assertSame(date, d.getDate("date"));
		assertArrayEquals(new byte[]{4, 5}, d.getData("data"));
		assertEquals(Arrays.asList(1, 2), d.getList("list"));
		assertEquals(2, d.getChildDictionary("nested", false).getInt("depth"));
		// A dotted key path reaches into the nested map and returns its depth, 2.
		assertEquals(2, d.getValueForKeyPath("nested.depth"));

		assertEquals(-1, d.getInt("missing", -1));
		assertEquals(-1, d.getInt("wrong", -1));
		assertEquals(0.5f, d.getFloat("wrong", 0.5f), 0);
		assertEquals(-1L, d.getLong("wrong", -1L));
		assertEquals(-1.0, d.getDouble("wrong", -1.0), 0);
		assertTrue(d.getBoolean("missing", true));
		// "list" holds a List, not a Boolean, so the default true comes back.
		assertTrue(d.getBoolean("list", true));
		assertEquals("default", d.getString("missing", "default"));
		assertNull(d.getDate("wrong"));
		assertNull(d.getDictionary("string"));
		assertNull(d.getChildDictionary("nested.depth", false));
		// With true, getDictionary returns an empty dictionary for the missing key, and the next
		// assertion shows that call did not add the key.
		assertEquals(0, d.getDictionary("missing", true).size());
		assertFalse(d.containsKey("missing"));
	}
}
