/*
 * Serializes a tree of maps, lists, Dictionary wrappers and scalar values into the binary property
 * list layout that starts with "bplist00", and can also render the same tree as XML property list
 * text. The constructor flattens the tree into the objects array breadth-first: scalars are
 * deduplicated through globalObjectTable, while every collection gets its own slot. writeToStream
 * then writes the slots in index order, recording each start offset, and follows them with the
 * offset table and a trailer. writeReference finds a collection's index only by counting, so
 * writeObject must visit children in the same order collectObjects appended them. currentOffset
 * and writtenCount are never reset, so one instance serves one write.
 */
package com.welronix.util;

import android.util.Base64;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class PropertyListWriter {
	/**
	 * Flattening happens in the constructor and the bytes are written right away.
	 */
	public static void writeObjectToStream(Object object, OutputStream stream) throws IOException {
		new PropertyListWriter(object).writeToStream(stream);
	}
	
	/**
	 * The root goes to index 0 without a globalObjectTable entry, which is why writtenCount starts
	 * at 1 and the trailer names 0 as the top object.
	 */
	public PropertyListWriter(Object object) {
		appendObject(object);
		
		// collect all objects in the tree
		// Objects appended while traversing the array are visited too, so the tree is walked breadth-first.
		for (int q = 0; q < objectCount; q++)
			collectObjects(objects[q]);
	}
	
	/**
	 * Doubles the array when it is full; it starts with 8 slots, so the new length is never zero.
	 * A Dictionary is stored as whatever getStorage returns, so later type checks see that value
	 * and not the wrapper.
	 */
	private void appendObject(Object object) {
		if (objects.length == objectCount) {
			Object[] newArray = new Object[objectCount * 2];
			System.arraycopy(objects, 0, newArray, 0, objectCount);
			objects = newArray;
		}
		if(object instanceof Dictionary) {
			object = canonicalize(object);
		}
		objects[objectCount] = object;
		objectCount++;
	}
	
	private void appendObjectIfNecessary(Object object) {
		// Collections are appended each time they are met, with no lookup, so a list reached twice
		// gets two slots and is written twice.
		if (object instanceof Map || object instanceof List || object instanceof Dictionary) {
			appendObject(object);
			return;
		}
		// Integer types are canonicalized first, so Long 5 and Integer 5 become the same key and
		// share one slot.
		if (object instanceof Long || object instanceof Integer || object instanceof Short || object instanceof Byte) {
			object = canonicalize(object);
		} else if (!(object instanceof Float || object instanceof Double || object instanceof Date || object instanceof byte[] || object instanceof String || object instanceof Boolean)) {
			// null and Null both map to the single NULL instance; any other type without a branch
			// here, such as a Character, is rejected.
			if (object != null && !(object instanceof Null))
				throw new IllegalArgumentException("Object " + object + " cannot be stored in a plist.");
			object = NULL;
		}
		
		// Scalars are deduplicated by equals and hashCode; the table records objectCount, which is
		// the index appendObject is about to give this value.
		Integer index = globalObjectTable.get(object);
		if (index == null) {
			globalObjectTable.put(object, objectCount);
			appendObject(object);
		}
		// If not, don't do anything; it's already been added.
	}
	
	/**
	 * Long, Short and Byte values that fit in an int become Integer: Long 42 turns into Integer
	 * 42, while 1L<<40 stays a Long. A Dictionary yields its storage, null becomes NULL, and
	 * anything else passes through unchanged.
	 */
	private Object canonicalize(Object object) {
		if (object instanceof Dictionary) {
			return ((Dictionary)object).getStorage();
		}
		if (object instanceof Long || object instanceof Integer || object instanceof Short || object instanceof Byte) {
			if (!(object instanceof Integer)) {
				long v;
				if (object instanceof Long)
					v = ((Long)object).longValue();
				else if (object instanceof Short)
					v = ((Short)object).shortValue();
				else
					v = ((Byte)object).byteValue();
				if (v >= Integer.MIN_VALUE && v <= Integer.MAX_VALUE)
					object = new Integer((int)v);
			}
		} else if (object == null) {
			object = NULL;
		}
		return object;
	}
	
	/**
	 * Appends every direct child of a Map or List, all keys before all values; scalars add
	 * nothing. writeObject later emits references in the same order, so the keySet iteration order
	 * must match between the two passes.
	 */
	private void collectObjects(Object parent) {
		if (parent instanceof Map) {
			Map<Object,Object> map = (Map<Object,Object>)parent;
			for (Object key: map.keySet()) {
				appendObjectIfNecessary(key);
			}
			for (Object key: map.keySet()) {
				Object value = map.get(key);
				appendObjectIfNecessary(value);
			}
		} else if (parent instanceof List) {
			for (Object o: (List<Object>)parent) {
				appendObjectIfNecessary(o);
			}
		}
	}
	
	public void writeToStream(OutputStream stream) throws IOException {
		// Write the magic bytes and version number
		buffer[0] = 'b';
		buffer[1] = 'p';
		buffer[2] = 'l';
		buffer[3] = 'i';
		buffer[4] = 's';
		buffer[5] = 't';
		buffer[6] = '0';
		buffer[7] = '0';
		
		stream.write(buffer, 0, buffer.length);
		
		// One entry per object, filled by writeObject as each object is written.
		offsetTable = new long[objectCount];
		// References are as wide as the largest index needs: with 300 objects the top index 299
		// needs 2 bytes.
		referenceSize = getBytesNeededForInt(objectCount-1);
		
		for (int i = 0; i < objectCount; i++)
			writeObject(stream, i);
		
		// Offsets only grow as objects are written, so the last one is the largest and sets the
		// width of every offset entry.
		int offsetFieldSize = getBytesNeededForInt(offsetTable[objectCount-1]);
		for (int i = 0; i < objectCount; i++)
			writeLong(stream, offsetTable[i], offsetFieldSize);
		
		// Trailer: six zero bytes, then the offset and reference widths, then three 8-byte values.
		buffer[0] = 0;
		buffer[1] = 0;
		buffer[2] = 0;
		buffer[3] = 0;
		buffer[4] = 0;
		buffer[5] = 0;
		buffer[6] = (byte)offsetFieldSize;
		buffer[7] = (byte)referenceSize;
		
		stream.write(buffer, 0, buffer.length);
		writeLong(stream, objectCount, 8); // Number of objects in the table
		writeLong(stream, 0, 8); // index of the top-level object in the object table
		writeLong(stream, currentOffset, 8); // offset in the file where the offset table begins
	}
	
	private void writeVariableLengthLong(OutputStream stream, long val) throws IOException {
		// Variable-length integers are encoded as follows:
		// 0x10 followed by a one-byte integer
		// 0x11 followed by a two-byte integer
		// 0x12 followed by a four-byte integer
		// 0x13 followed by an eight-byte integer
		
		int bytes = MathUtilities.nextPowerOfTwo(getBytesNeededForInt(val));
		// The byte count goes through MathUtilities.nextPowerOfTwo so that log2 can supply the
		// marker's low nibble. For val 300, 2 bytes are needed, log2 gives 1 and the marker is
		// 0x11. A negative val needs 8 bytes under the unsigned shift.
		stream.write((log2(bytes) & 0xF) | 0x10);
		writeLong(stream, val, bytes);
		currentOffset += 1 + bytes; // +1 for the marker byte
	}
	
	/**
	 * Records the object's start offset, then writes a marker byte and payload. currentOffset must
	 * advance by exactly the bytes written, because that is how every following offset is known.
	 */
	private void writeObject(OutputStream stream, int object) throws IOException {
		offsetTable[object] = currentOffset;
		Object tempObject = objects[object];
		
		// An identity test is enough because every null was replaced by the single NULL instance.
		if (tempObject == NULL) {
			stream.write(0);
			currentOffset++;
		} else if (tempObject.equals(Boolean.FALSE)) {
			stream.write(8);
			currentOffset++;
		} else if (tempObject.equals(Boolean.TRUE)) {
			stream.write(9);
			currentOffset++;
		} else if (tempObject instanceof Integer || tempObject instanceof Long) {
			long val;
			if (tempObject instanceof Integer)
				val = ((Integer)tempObject).intValue();
			else
				val = ((Long)tempObject).longValue();
			writeVariableLengthLong(stream, val);
		} else if (tempObject instanceof Float) {
			float val = ((Float)tempObject).floatValue();
			stream.write(0x22);
			writeInt(stream, Float.floatToIntBits(val));
			currentOffset += 5; // 1 for the marker byte, 4 for the value
		} else if (tempObject instanceof Double) {
			double val = ((Double)tempObject).doubleValue();
			stream.write(0x23);
			writeLong(stream, Double.doubleToLongBits(val), 8);
			currentOffset += 9; // 1 for the marker byte, 8 for the value
		} else if (tempObject instanceof Date) {
			Date date = (Date)tempObject;
			stream.write(0x33);
			// Milliseconds minus DATE_OFFSET, divided by 1000, stored as the bits of a double
			// count of seconds.
			double ti = ((double)(date.getTime()-DATE_OFFSET)) / 1000;
			writeLong(stream, Double.doubleToLongBits(ti), 8);
			currentOffset += 9; // 1 for the marker byte, 8 for the value
		} else if (tempObject instanceof byte[]) {
			byte[] buffer = (byte[])tempObject;
			int count = buffer.length;
			// The low nibble holds lengths 0 to 14; at 15 or more it is set to 0xF and the real
			// length follows as an integer, so 20 bytes give 0x4F, 0x10, 0x14. The local buffer
			// shadows the shared field, which writeLong still uses.
			int tag = 0x40 | (count > 0xF ? 0xF : count);
			stream.write(tag);
			currentOffset++;
			if (count >= 0xF)
				writeVariableLengthLong(stream, count);
			stream.write(buffer);
			currentOffset += count;
		} else if (tempObject instanceof String) {
			String str = (String)tempObject;
			byte[] bytes = str.getBytes("US-ASCII");
			int tag;
			
			// getBytes replaces characters outside ASCII, so the round trip equals the original
			// only for pure ASCII text.
			if (str.equals(new String(bytes, "US-ASCII"))) {
				// It's an ASCII string
				int length = bytes.length;
				tag = 0x50 | (length > 0xF ? 0xF : length);
				stream.write(tag);
				currentOffset++;
				if (length >= 0xF)
					writeVariableLengthLong(stream, bytes.length);
				stream.write(bytes);
				currentOffset += bytes.length;
			} else {
				bytes = str.getBytes("UTF-16BE");
				// It's a UTF-16 string
				
				int tempCount = bytes.length / 2;
				stream.write(0x60 | (tempCount > 0xF ? 0xF : tempCount) ); // marker byte with count appended for certain object types
				currentOffset++;
				if (tempCount >= 0xF)
					writeVariableLengthLong(stream, bytes.length / 2);

				stream.write(bytes);
				currentOffset += bytes.length;
			}
		} else if (tempObject instanceof List) {
			List<Object> list = (List<Object>)tempObject;
			int count = list.size();
			// count is capped at 15 for the marker, so the test below holds for any size of 15 or
			// more, and the uncapped size is then written.
			count = (count > 0xF ? 0xF : count);
			stream.write(0xA0 | count);
			currentOffset++;
			if (count >= 0xF)
				writeVariableLengthLong(stream, list.size());
			for (Object o: list) {
				writeReference(stream, o);
			}
		} else if (tempObject instanceof Map) {
			Map<Object,Object> map = (Map<Object, Object>)tempObject;
			int count = map.size();
			count = (count > 0xF ? 0xF : count);
			stream.write(0xD0 | count);
			currentOffset++;
			if (count >= 0xF)
				writeVariableLengthLong(stream, map.size());
			// Keys first, then values, matching the order in which collectObjects appended them.
			for (Object key: map.keySet())
				writeReference(stream, key);
			for (Object key: map.keySet())
				writeReference(stream, map.get(key));
		} else {
			// Reached for a root of an unsupported type, because the root is appended without the
			// type check that children get.
			throw new RuntimeException("Bad object in table.");
		}
	}
	
	/**
	 * Collections are not in globalObjectTable, so their index comes from writtenCount. Each
	 * collection and each newly appended scalar took the next slot, and raising writtenCount past
	 * every scalar index seen keeps the two sequences aligned. For root {"a": [1]}: "a" is 1, the
	 * list is 2 and Integer 1 is 3; the root writes 1 and 2, and the list writes 3.
	 */
	private void writeReference(OutputStream stream, Object object) throws IOException {
		// The reference width is counted up front, before either return path.
		currentOffset += referenceSize;
		if (object instanceof Dictionary) {
			object = canonicalize(object);
		}
		if (object instanceof Map || object instanceof List) { // collections are referenced in the order they were written
			// The slot must hold this exact collection instance, not merely an equal one.
			if (objects[writtenCount] != object) {
				throw new RuntimeException("This code is broken - reference index doesn't actually reference expected object");
			}
			writeLong(stream, writtenCount, referenceSize);
			writtenCount++;
			return;
		}
		object = canonicalize(object);
		// Unboxing throws NullPointerException for a scalar that was never collected.
		int index = globalObjectTable.get(object);
		if (!objects[index].equals(object))
			throw new RuntimeException("This code is broken - reference index doesn't actually reference expected object");
		writeLong(stream, index, referenceSize);
		if (index >= writtenCount)
			writtenCount = index+1;
	}
	
	/**
	 * Writes the low bytes of value big-endian: fall-through fills buffer from the chosen position
	 * to the end, and only that tail is sent. For 0x1234 with 2 bytes, buffer[6] is 0x12 and
	 * buffer[7] is 0x34. Widths outside 1 to 8 throw.
	 */
	private void writeLong(OutputStream stream, long value, int bytes) throws IOException {
		switch (bytes) {
		//The switch has fall-through
			case 8: buffer[0] = (byte)(value >>> 56);
			case 7:	buffer[1] = (byte)(value >>> 48); 
			case 6: buffer[2] = (byte)(value >>> 40); 
			case 5: buffer[3] = (byte)(value >>> 32); 
			case 4: buffer[4] = (byte)(value >>> 24); 
			case 3: buffer[5] = (byte)(value >>> 16); 
			case 2: buffer[6] = (byte)(value >>> 8); 
			case 1: buffer[7] = (byte)(value & 0xFF);
				 break; 
			default: throw new IllegalArgumentException("invalid number of bytes (" + bytes + ") in long.");
		};
		stream.write(buffer, 8-bytes, bytes);
	}
	
	/**
	 * The caller adds the 4 bytes to currentOffset itself.
	 */
	private void writeInt(OutputStream stream, int value) throws IOException {
		// big-endian
		buffer[0] = (byte)(value >>> 24);
		buffer[1] = (byte)(value >>> 16);
		buffer[2] = (byte)(value >>> 8);
		buffer[3] = (byte)(value & 0xFF);
		stream.write(buffer, 0, 4);
	}
	
	
	/**
	 * Returns the position of the lowest set bit, which is the exponent for a power of two (8
	 * gives 3); 0 yields Integer.MIN_VALUE, whose low nibble is 0.
	 */
	private static int log2(int bytes) {
		for (int q = 0; q < 31; q++) {
			if (((bytes >> q) & 1) != 0) {
				return q;
			}
		}
		return Integer.MIN_VALUE;
	}
	
	/**
	 * Counts bytes by unsigned shifting and is at least 1: 0 and 255 need 1, 256 needs 2, and any
	 * negative value needs 8.
	 */
	private int getBytesNeededForInt(long value) {
		int needed = 0;
		do {
			needed++;
			value >>>= 8;
		} while (value != 0);
		return needed;
	}
	
	
	/**
	 * Wraps the fragment in the XML declaration, the plist DOCTYPE and the plist root element.
	 */
	public static String getXMLPropertyList(Object o) {
		return new StringBuffer()
				.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n")
				.append("<!DOCTYPE plist PUBLIC \"-//Apple//DTD PLIST 1.0//EN\" \"http://www.apple.com/DTDs/PropertyList-1.0.dtd\">\n")
				.append("<plist version=\"1.0\">\n")
				.append(getXMLFragment(o))
				.append("</plist>")
				.toString();
	}
	
	/**
	 * Renders one value recursively. A Boolean identical to Boolean.TRUE becomes <true />, and any
	 * other Boolean becomes <false />. Types with no branch here, such as Date, Short, Byte and
	 * null, yield an empty string.
	 */
	public static String getXMLFragment(Object o) {
		if (o instanceof Boolean) {
			if (o == Boolean.TRUE)
				return "<true />";
			return "<false />";
		}
		
		StringBuffer buffer = new StringBuffer();
		if (o instanceof Integer) {
			int v = ((Integer)o).intValue();
			buffer.append("<integer>");
			buffer.append(v);
			buffer.append("</integer>");
		} else if (o instanceof Long) {
			long v = ((Long)o).longValue();
			buffer.append("<integer>");
			buffer.append(v);
			buffer.append("</integer>");
		} else if (o instanceof Float) {
			float v = ((Float)o).floatValue();
			buffer.append("<real>");
			buffer.append(v);
			buffer.append("</real>");
		} else if (o instanceof Double) {
			double v = ((Double)o).doubleValue();
			buffer.append("<real>");
			buffer.append(v);
			buffer.append("</real>");
		} else if (o instanceof String) {
			buffer.append("<string>");
			// & is replaced first so the & in the inserted &lt; and &gt; is not escaped again.
			String s = ((String)o).replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
			buffer.append(s);
			buffer.append("</string>");
		} else if (o instanceof byte[]) {
			buffer.append("<data>");
			// NO_WRAP keeps the Base64 text on a single line.
			buffer.append(Base64.encodeToString((byte[])o, Base64.NO_WRAP));
			buffer.append("</data>");
		} else if (o instanceof List) {
			List<Object> list = (List<Object>)o;
			buffer.append("<array>\n");
			for (Object element: list) {
				buffer.append(getXMLFragment(element));
				buffer.append("\n");
			}
			buffer.append("</array>");
		} else if (o instanceof Map) {
			buffer.append("<dict>\n");
			Map<Object,Object> map = (Map<Object,Object>)o;
			for (Object key: map.keySet()) {
				buffer.append("<key>");
				// Keys become text through String.valueOf, so a null key renders as the word null;
				// they are escaped the same way as strings.
				buffer.append(String.valueOf(key).replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;"));
				buffer.append("</key>\n");
				buffer.append(getXMLFragment(map.get(key)));
				buffer.append("\n");
			}
			buffer.append("</dict>");
		} else if (o instanceof Dictionary) {
			buffer.append(getXMLFragment(((Dictionary)o).getStorage()));
		}
		return buffer.toString();
	}
	
	/**
	 * Number of filled slots, and also the index the next append receives.
	 */
	private int objectCount;
	private long[] offsetTable;
	private int referenceSize;
	/**
	 * Scratch space shared by the header, the trailer, writeLong and writeInt; each use fills it
	 * before writing.
	 */
	private byte[] buffer = new byte[8];
	private int writtenCount = 1; // even though we haven't written anything yet, we know that index 0 is the root object
	private static final long DATE_OFFSET = -945343488L;
	private static final Null NULL = Null.NULL;
	/**
	 * Maps each canonical scalar to its slot index; collections are never entered here.
	 */
	private Map<Object, Integer> globalObjectTable = new HashMap<Object, Integer>();
	private Object[] objects = new Object[8];
	/**
	 * Starts at 8 to count the header; after the objects are written it is where the offset table
	 * begins.
	 */
	private long currentOffset = 8;
}
