/*
 * sample() builds a new dictionary on each call, so a test can remove keys from its copy. The
 * binary test writes it with writeObjectToStream, parses it back and compares it whole. The XML
 * test writes getXMLPropertyList text and checks each key. The last test checks that a key holding
 * markup characters survives the XML round trip.
 */
package com.welronix.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import org.junit.Test;

/**
 * A property list written by PropertyListWriter, as the savers write one, and read back by
 * PropertyList.
 */
public class PropertyListTest {
	/**
	 * Values come before their keys; inner is used twice, directly and inside list, so a
	 * dictionary is nested both in a dictionary and in an array.
	 */
	private static Dictionary sample() {
		Dictionary inner = Dictionary.dictionaryWithObjectsAndKeys("lane", "name", 300, "score");
		// 5000000000 is above the int range and stays a long; the 0xFF byte checks the top of the
		// byte range.
		return Dictionary.dictionaryWithObjectsAndKeys(
				inner, "inner",
				Arrays.asList("a", 2, inner), "list",
				"hello wörld", "string",
				42, "integer",
				5000000000L, "long",
				1.5, "real",
				true, "yes",
				false, "no",
				new byte[]{1, 2, 3, (byte) 0xFF}, "data",
				new Date(1700000000000L), "date");
	}

	@Test
	public void binaryPlistReadsBackTheSameDictionary() throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		PropertyListWriter.writeObjectToStream(sample(), out);

		Dictionary read = (Dictionary) new PropertyList(out.toByteArray()).getRootObject();

		Dictionary expected = sample();
		// A byte array's equals compares identity, so "data" is taken out of both dictionaries and
		// compared with assertArrayEquals before the rest is compared as whole dictionaries.
		byte[] data = (byte[]) read.remove("data");
		assertArrayEquals((byte[]) expected.remove("data"), data);
		assertEquals(expected, read);
		assertTrue(read.get("inner") instanceof Dictionary);
		List<Object> list = read.getList("list");
		assertTrue(list.get(2) instanceof Dictionary);
	}

	@Test
	public void xmlPlistReadsBackTheSameValues() throws Exception {
		Dictionary written = sample();
		// The XML writer has no form for dates
		written.remove("date");
		byte[] xml = PropertyListWriter.getXMLPropertyList(written).getBytes(StandardCharsets.UTF_8);

		Dictionary read = (Dictionary) new PropertyList(xml).getRootObject();

		assertEquals("lane", read.getDictionary("inner").getString("name"));
		assertEquals(300, read.getDictionary("inner").getInt("score"));
		// The third list element must equal the written inner dictionary, so the dictionary nested
		// in the array is read back too.
		assertEquals(Arrays.asList("a", 2, written.get("inner")), read.getList("list"));
		assertEquals("hello wörld", read.getString("string"));
		// equals between boxed numbers needs the same class, so 42 must read back as an Integer
		// and 5000000000 as a Long.
		assertEquals(42, read.get("integer"));
		assertEquals(5000000000L, read.get("long"));
		assertEquals(1.5, read.getDouble("real"), 0);
		assertEquals(Boolean.TRUE, read.get("yes"));
		assertEquals(Boolean.FALSE, read.get("no"));
		assertArrayEquals((byte[]) written.get("data"), read.getData("data"));
	}

	@Test
	public void xmlPlistKeepsKeysWithMarkupCharacters() throws Exception {
		// The key holds & and <, which XML must escape; the value is then found again under the
		// key as written.
		Dictionary written = Dictionary.dictionaryWithObjectsAndKeys(7, "R&D <lane>");
		byte[] xml = PropertyListWriter.getXMLPropertyList(written).getBytes(StandardCharsets.UTF_8);

		Dictionary read = (Dictionary) new PropertyList(xml).getRootObject();

		assertEquals(7, read.get("R&D <lane>"));
	}
}
