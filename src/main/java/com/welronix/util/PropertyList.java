package com.welronix.util;

import android.util.Base64;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

/**
 * Reads a property list into Java objects. Both forms are read: the binary form ("bplist00"),
 * which PropertyListWriter writes, and the XML form. Values come back as follows: dict as
 * Dictionary, array as List, string as String, integer as Integer (Long when it does not fit an
 * int), real as Float or Double, true and false as Boolean, data as byte[] and date as Date. The
 * binary null marker becomes null.
 * <p>
 * In raw mode, which PLStateLoader uses, dicts come back as plain Maps and the null marker as
 * Null.NULL, so that a stored null can be told apart from a missing key.
 */
public class PropertyList {
	/**
	 * The same reference time PropertyListWriter measures binary dates from, in milliseconds, so
	 * that a date written there reads back unchanged.
	 */
	private static final long DATE_OFFSET = -945343488L;

	private Object rootObject;

	// State while reading a binary property list
	private byte[] data;
	private long[] offsets;
	private int referenceSize;
	private boolean raw;

	public PropertyList(InputStream in) throws IOException {
		this(in, false);
	}

	public PropertyList(InputStream in, boolean raw) throws IOException {
		this(in, true, raw);
	}

	/**
	 * Reads the whole stream. With closeStream set the stream is closed afterwards, also on
	 * failure; otherwise closing it is left to the caller.
	 */
	public PropertyList(InputStream in, boolean closeStream, boolean raw) throws IOException {
		try {
			ByteArrayOutputStream buffer = new ByteArrayOutputStream();
			byte[] chunk = new byte[16 * 1024];
			int count;
			while ((count = in.read(chunk)) >= 0) {
				buffer.write(chunk, 0, count);
			}
			parse(buffer.toByteArray(), buffer.size(), raw);
		} finally {
			if (closeStream) {
				in.close();
			}
		}
	}

	public PropertyList(byte[] data) throws IOException {
		this(data, data.length, false);
	}

	/**
	 * Reads the first length bytes of data.
	 */
	public PropertyList(byte[] data, int length, boolean raw) throws IOException {
		parse(data, length, raw);
	}

	public Object getRootObject() {
		return rootObject;
	}

	/**
	 * Data that cannot be read, or is cut short, throws IOException.
	 */
	private void parse(byte[] bytes, int length, boolean raw) throws IOException {
		this.raw = raw;
		try {
			if (length >= 8 && new String(bytes, 0, 8, StandardCharsets.US_ASCII).startsWith("bplist")) {
				rootObject = parseBinary(bytes, length);
			} else {
				rootObject = parseXML(bytes, length);
			}
		} catch (IOException e) {
			throw e;
		} catch (Exception e) {
			throw new IOException("Malformed property list", e);
		} finally {
			data = null;
			offsets = null;
		}
	}

	// Binary form

	/**
	 * The last 32 bytes are the trailer: six unused bytes, the size of each offset and of each
	 * object reference, then the object count, the index of the top object and the position of
	 * the offset table, 8 bytes each.
	 */
	private Object parseBinary(byte[] bytes, int length) throws IOException {
		if (length < 8 + 32) {
			throw new IOException("Property list too short");
		}
		data = bytes;
		int trailer = length - 32;
		int offsetSize = bytes[trailer + 6] & 0xFF;
		referenceSize = bytes[trailer + 7] & 0xFF;
		int objectCount = (int) readNumber(trailer + 8, 8);
		int topObject = (int) readNumber(trailer + 16, 8);
		int offsetTable = (int) readNumber(trailer + 24, 8);
		offsets = new long[objectCount];
		for (int i = 0; i < objectCount; i++) {
			offsets[i] = readNumber(offsetTable + i * offsetSize, offsetSize);
		}
		return readObject(topObject);
	}

	/**
	 * Reads a big-endian number of 1 to 8 bytes. Those of fewer than 8 bytes are unsigned.
	 */
	private long readNumber(int position, int bytes) {
		long value = 0;
		for (int i = 0; i < bytes; i++) {
			value = (value << 8) | (data[position + i] & 0xFF);
		}
		return value;
	}

	/**
	 * Objects are a marker byte, its high nibble the type and its low nibble a size, then the
	 * value. Strings, data and collections with 15 or more entries put 0xF in the low nibble and
	 * the true count, as an integer object, after the marker.
	 */
	private Object readObject(int index) throws IOException {
		int position = (int) offsets[index];
		int marker = data[position] & 0xFF;
		int info = marker & 0xF;
		switch (marker >> 4) {
			case 0x0:
				if (marker == 0x08) {
					return Boolean.FALSE;
				} else if (marker == 0x09) {
					return Boolean.TRUE;
				}
				return raw ? Null.NULL : null;
			case 0x1: {
				// 16-byte integers keep their low 8 bytes
				int bytes = 1 << info;
				long value = readNumber(position + 1 + Math.max(0, bytes - 8), Math.min(bytes, 8));
				return (value >= Integer.MIN_VALUE && value <= Integer.MAX_VALUE) ? (Object) Integer.valueOf((int) value) : (Object) Long.valueOf(value);
			}
			case 0x2:
				if (info == 2) {
					return Float.intBitsToFloat((int) readNumber(position + 1, 4));
				}
				return Double.longBitsToDouble(readNumber(position + 1, 8));
			case 0x3: {
				double seconds = Double.longBitsToDouble(readNumber(position + 1, 8));
				return new Date(Math.round(seconds * 1000) + DATE_OFFSET);
			}
			case 0x4: {
				int[] countAndStart = readCount(position, info);
				byte[] value = new byte[countAndStart[0]];
				System.arraycopy(data, countAndStart[1], value, 0, value.length);
				return value;
			}
			case 0x5: {
				int[] countAndStart = readCount(position, info);
				return new String(data, countAndStart[1], countAndStart[0], StandardCharsets.US_ASCII);
			}
			case 0x6: {
				// The count is in UTF-16 units of two bytes
				int[] countAndStart = readCount(position, info);
				return new String(data, countAndStart[1], countAndStart[0] * 2, StandardCharsets.UTF_16BE);
			}
			case 0xA: {
				int[] countAndStart = readCount(position, info);
				List<Object> list = new ArrayList<Object>(countAndStart[0]);
				for (int i = 0; i < countAndStart[0]; i++) {
					list.add(readObject((int) readNumber(countAndStart[1] + i * referenceSize, referenceSize)));
				}
				return list;
			}
			case 0xD: {
				// All the key references come first, then the value references in the same order
				int[] countAndStart = readCount(position, info);
				int count = countAndStart[0];
				Map<String, Object> map = newMap(count);
				for (int i = 0; i < count; i++) {
					Object key = readObject((int) readNumber(countAndStart[1] + i * referenceSize, referenceSize));
					Object value = readObject((int) readNumber(countAndStart[1] + (count + i) * referenceSize, referenceSize));
					map.put(String.valueOf(key), value);
				}
				return map;
			}
			default:
				throw new IOException("Unsupported object type in property list: " + Integer.toHexString(marker));
		}
	}

	/**
	 * Returns the entry count and the position where the entries start.
	 */
	private int[] readCount(int position, int info) {
		if (info != 0xF) {
			return new int[]{info, position + 1};
		}
		int bytes = 1 << (data[position + 1] & 0xF);
		return new int[]{(int) readNumber(position + 2, bytes), position + 2 + bytes};
	}

	/**
	 * A Dictionary, or in raw mode a plain map.
	 */
	private Map<String, Object> newMap(int capacity) {
		return raw ? new HashMap<String, Object>(capacity) : new Dictionary(capacity);
	}

	// XML form

	private Object parseXML(byte[] bytes, int length) throws Exception {
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		DocumentBuilder builder = factory.newDocumentBuilder();
		// The plist DTD is never fetched
		builder.setEntityResolver((publicId, systemId) -> new InputSource(new StringReader("")));
		Element plist = builder.parse(new ByteArrayInputStream(bytes, 0, length)).getDocumentElement();
		Element root = "plist".equals(plist.getTagName()) ? firstElement(plist.getFirstChild()) : plist;
		if (root == null) {
			throw new IOException("Empty property list");
		}
		return readElement(root);
	}

	private static Element firstElement(Node node) {
		while (node != null && node.getNodeType() != Node.ELEMENT_NODE) {
			node = node.getNextSibling();
		}
		return (Element) node;
	}

	private Object readElement(Element element) throws IOException, ParseException {
		String tag = element.getTagName();
		String text = element.getTextContent();
		switch (tag) {
			case "dict": {
				Map<String, Object> map = newMap(8);
				Element key = firstElement(element.getFirstChild());
				while (key != null) {
					Element value = firstElement(key.getNextSibling());
					if (!"key".equals(key.getTagName()) || value == null) {
						throw new IOException("Malformed dict in property list at " + key.getTagName());
					}
					map.put(key.getTextContent(), readElement(value));
					key = firstElement(value.getNextSibling());
				}
				return map;
			}
			case "array": {
				List<Object> list = new ArrayList<Object>();
				for (Element child = firstElement(element.getFirstChild()); child != null; child = firstElement(child.getNextSibling())) {
					list.add(readElement(child));
				}
				return list;
			}
			case "string":
				return text;
			case "integer": {
				long value = Long.parseLong(text.trim());
				return (value >= Integer.MIN_VALUE && value <= Integer.MAX_VALUE) ? (Object) Integer.valueOf((int) value) : (Object) Long.valueOf(value);
			}
			case "real":
				return Double.valueOf(text.trim());
			case "true":
				return Boolean.TRUE;
			case "false":
				return Boolean.FALSE;
			case "data":
				return Base64.decode(text, Base64.DEFAULT);
			case "date": {
				SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
				format.setTimeZone(TimeZone.getTimeZone("UTC"));
				return format.parse(text.trim());
			}
			default:
				throw new IOException("Unsupported element in property list: " + tag);
		}
	}
}
