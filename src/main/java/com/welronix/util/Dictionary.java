package com.welronix.util;

import com.welronix.system.FileUtils;
import com.welronix.system.ResourceLoader;
import com.welronix.ui.Font;
import com.welronix.ui.Image;
import com.welronix.ui.view.ImageView;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * A map from String keys to plist-style values: numbers, strings, booleans, dates, data, lists and
 * nested dictionaries. The typed getters convert through PropertyListFetcher and return the given
 * default (0, false or null when none is given) when the key is missing or its value cannot be
 * converted. The typed putters store values in the form PropertyListSetter gives them, which is
 * the form the getters read back.
 * <p>
 * A Dictionary wraps its storage map rather than copying it, so a Dictionary made from a nested
 * map writes through to the map it came from.
 */
public class Dictionary implements Map<String, Object> {
	/**
	 * A shared empty dictionary. It cannot be modified.
	 */
	public static final Dictionary EMPTY_DICTIONARY = new Dictionary(Collections.<String, Object>emptyMap());

	protected Map<String, Object> storage;

	public Dictionary() {
		storage = new HashMap<String, Object>();
	}

	public Dictionary(int capacity) {
		storage = new HashMap<String, Object>(capacity);
	}

	/**
	 * Wraps the given map; it is not copied.
	 */
	public Dictionary(Map<String, Object> storage) {
		this.storage = storage;
	}

	/**
	 * Makes a shallow copy: nested lists and dictionaries are shared with the original.
	 */
	public Dictionary(Dictionary dictionary) {
		storage = new HashMap<String, Object>(dictionary.storage);
	}

	/**
	 * Wraps the given map; it is not copied.
	 */
	@SuppressWarnings("unchecked")
	public static Dictionary wrap(Map<String, ?> map) {
		return new Dictionary((Map<String, Object>) map);
	}

	/**
	 * Copies the map into a new Dictionary, turning every nested map, also inside lists, into a
	 * Dictionary. Used for parsed JSON, whose nested objects come back as plain maps.
	 */
	public static Dictionary deepWrap(Map<?, ?> map) {
		Dictionary result = new Dictionary(map.size());
		for (Map.Entry<?, ?> entry : map.entrySet()) {
			result.put(String.valueOf(entry.getKey()), deepWrapValue(entry.getValue()));
		}
		return result;
	}

	private static Object deepWrapValue(Object value) {
		if (value instanceof Map) {
			return deepWrap((Map<?, ?>) value);
		} else if (value instanceof List) {
			List<Object> list = new ArrayList<Object>(((List<?>) value).size());
			for (Object element : (List<?>) value) {
				list.add(deepWrapValue(element));
			}
			return list;
		}
		return value;
	}

	/**
	 * Takes values and keys in turn: value1, key1, value2, key2, ...
	 */
	public static Dictionary dictionaryWithObjectsAndKeys(Object... objectsAndKeys) {
		Dictionary result = new Dictionary(objectsAndKeys.length / 2);
		for (int i = 0; i + 1 < objectsAndKeys.length; i += 2) {
			result.put((String) objectsAndKeys[i + 1], objectsAndKeys[i]);
		}
		return result;
	}

	/**
	 * Loads the plist resource of that name through the ResourceLoader. Returns null if the
	 * resource is missing, cannot be parsed or does not hold a dictionary.
	 */
	public static Dictionary getDictionaryNamed(String name) {
		InputStream in = ResourceLoader.getInstance().loadResourceNamed(name);
		if (in == null) {
			return null;
		}
		try {
			Object root = new PropertyList(in).getRootObject();
			return (root instanceof Dictionary) ? (Dictionary) root : null;
		} catch (IOException e) {
			Log.tagE("Dictionary", "Could not read property list %s", e, name);
			return null;
		}
	}

	/**
	 * Returns null if the file cannot be read or does not hold a dictionary.
	 */
	public static Dictionary getDictionaryWithContentsOfFile(File file) {
		return FileUtils.createDictionaryWithContentsOfFile(file);
	}

	public Map<String, Object> getStorage() {
		return storage;
	}

	public void setStorage(Map<String, Object> storage) {
		this.storage = storage;
	}

	// Map

	@Override
	public int size() {
		return storage.size();
	}

	@Override
	public boolean isEmpty() {
		return storage.isEmpty();
	}

	@Override
	public boolean containsKey(Object key) {
		return storage.containsKey(key);
	}

	@Override
	public boolean containsValue(Object value) {
		return storage.containsValue(value);
	}

	/**
	 * The plist null marker, Null.NULL, reads as null.
	 */
	@Override
	public Object get(Object key) {
		Object value = storage.get(key);
		return value == Null.NULL ? null : value;
	}

	@Override
	public Object put(String key, Object value) {
		return storage.put(key, value);
	}

	@Override
	public Object remove(Object key) {
		return storage.remove(key);
	}

	@Override
	public void putAll(Map<? extends String, ?> map) {
		storage.putAll(map);
	}

	@Override
	public void clear() {
		storage.clear();
	}

	@Override
	public Set<String> keySet() {
		return storage.keySet();
	}

	@Override
	public Collection<Object> values() {
		return storage.values();
	}

	@Override
	public Set<Map.Entry<String, Object>> entrySet() {
		return storage.entrySet();
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof Map && storage.equals(o instanceof Dictionary ? ((Dictionary) o).storage : o);
	}

	@Override
	public int hashCode() {
		return storage.hashCode();
	}

	@Override
	public String toString() {
		return storage.toString();
	}

	// Nested dictionaries

	public Dictionary getDictionary(String key) {
		return getDictionary(key, false);
	}

	/**
	 * A nested map is returned as a Dictionary that writes through to it. When the key holds no
	 * dictionary, emptyIfMissing gives a new empty Dictionary (which is not stored here) instead
	 * of null.
	 */
	public Dictionary getDictionary(String key, boolean emptyIfMissing) {
		Dictionary result = PropertyListFetcher.convertToDictionary(get(key), null);
		return (result == null && emptyIfMissing) ? new Dictionary() : result;
	}

	/**
	 * Follows a dotted key path through nested dictionaries: "camera.intro" is the "intro"
	 * dictionary inside the "camera" dictionary.
	 */
	public Dictionary getChildDictionary(String keyPath, boolean emptyIfMissing) {
		Dictionary result = PropertyListFetcher.convertToDictionary(getValueForKeyPath(keyPath), null);
		return (result == null && emptyIfMissing) ? new Dictionary() : result;
	}

	/**
	 * Returns the value at a dotted key path, such as "groupinfo.imageScale", or null if any step
	 * is missing or is not a dictionary.
	 */
	public Object getValueForKeyPath(String keyPath) {
		Dictionary dictionary = this;
		int start = 0;
		int dot;
		while ((dot = keyPath.indexOf('.', start)) >= 0) {
			dictionary = dictionary.getDictionary(keyPath.substring(start, dot));
			if (dictionary == null) {
				return null;
			}
			start = dot + 1;
		}
		return dictionary.get(keyPath.substring(start));
	}

	/**
	 * Returns a live view in which the other dictionary's values take priority over this one's;
	 * nested dictionaries present in both are merged the same way (see MergedMap). The view cannot
	 * be modified. A null argument returns this dictionary.
	 */
	public Dictionary getMergedDictionary(Dictionary other) {
		if (other == null) {
			return this;
		}
		return wrap(new MergedMap<String, Object>(other.storage, storage));
	}

	/**
	 * Returns the style dictionary at a dotted key path merged over the style it inherits from:
	 * the one named by its "parent" entry, or else parentKeyPath (which may be null). The
	 * inherited style is itself merged with its own parent, and values of the child win. Never
	 * returns null: with nothing found the result is empty.
	 */
	public Dictionary getMergedChildDictionary(String keyPath, String parentKeyPath) {
		Dictionary child = getChildDictionary(keyPath, false);
		String parent = (child == null) ? parentKeyPath : child.getString("parent", parentKeyPath);
		Dictionary inherited = (parent == null || parent.equals(keyPath)) ? null : getMergedChildDictionary(parent, null);
		if (child == null) {
			return (inherited == null) ? new Dictionary() : inherited;
		}
		return (inherited == null) ? child : inherited.getMergedDictionary(child);
	}

	// Typed getters

	public Object getObject(String key) {
		return get(key);
	}

	public Object getObject(String key, Object missingValue) {
		Object value = get(key);
		return (value == null) ? missingValue : value;
	}

	public boolean getBoolean(String key) {
		return PropertyListFetcher.convertToBoolean(get(key), false);
	}

	public boolean getBoolean(String key, boolean missingValue) {
		return PropertyListFetcher.convertToBoolean(get(key), missingValue);
	}

	public byte getByte(String key) {
		return (byte) PropertyListFetcher.convertToInt(get(key), 0);
	}

	public short getShort(String key) {
		return (short) PropertyListFetcher.convertToInt(get(key), 0);
	}

	public int getInt(String key) {
		return PropertyListFetcher.convertToInt(get(key), 0);
	}

	public int getInt(String key, int missingValue) {
		return PropertyListFetcher.convertToInt(get(key), missingValue);
	}

	public long getLong(String key) {
		return PropertyListFetcher.convertToLong(get(key), 0);
	}

	public long getLong(String key, long missingValue) {
		return PropertyListFetcher.convertToLong(get(key), missingValue);
	}

	public float getFloat(String key) {
		return PropertyListFetcher.convertToFloat(get(key), 0);
	}

	public float getFloat(String key, float missingValue) {
		return PropertyListFetcher.convertToFloat(get(key), missingValue);
	}

	public double getDouble(String key) {
		return PropertyListFetcher.convertToDouble(get(key), 0);
	}

	public double getDouble(String key, double missingValue) {
		return PropertyListFetcher.convertToDouble(get(key), missingValue);
	}

	/**
	 * Any value other than a string is given as its toString(); an empty string counts as missing.
	 */
	public String getString(String key) {
		return PropertyListFetcher.convertToString(get(key), null);
	}

	public String getString(String key, String missingValue) {
		return PropertyListFetcher.convertToString(get(key), missingValue);
	}

	public Date getDate(String key) {
		return PropertyListFetcher.convertToDate(get(key), null);
	}

	public Date getDate(String key, Date missingValue) {
		return PropertyListFetcher.convertToDate(get(key), missingValue);
	}

	public byte[] getData(String key) {
		return PropertyListFetcher.convertToData(get(key), null);
	}

	/**
	 * An empty list counts as missing, and a single value that is not a list is returned as a
	 * list of one.
	 */
	public <T> List<T> getList(String key) {
		return PropertyListFetcher.convertToList(get(key), null);
	}

	public <T> List<T> getList(String key, List<T> missingValue) {
		return PropertyListFetcher.convertToList(get(key), missingValue);
	}

	public AnchorAlignment getAlignment(String key) {
		return PropertyListFetcher.convertToAlignment(get(key), null);
	}

	public AnchorAlignment getAlignment(String key, AnchorAlignment missingValue) {
		return PropertyListFetcher.convertToAlignment(get(key), missingValue);
	}

	public RGBAColor getColor(String key) {
		return PropertyListFetcher.convertToColor(get(key), null);
	}

	public RGBAColor getColor(String key, RGBAColor missingValue) {
		return PropertyListFetcher.convertToColor(get(key), missingValue);
	}

	public RGBAColor getColor(String key, float r, float g, float b, float a) {
		return PropertyListFetcher.convertToColor(get(key), r, g, b, a);
	}

	public ImageView.DrawMode getDrawMode(String key) {
		return PropertyListFetcher.convertToDrawMode(get(key));
	}

	public ImageView.DrawMode getDrawMode(String key, ImageView.DrawMode missingValue) {
		return PropertyListFetcher.convertToDrawMode(get(key), missingValue);
	}

	public Font getFont(String key) {
		return PropertyListFetcher.convertToFont(get(key), null);
	}

	public Image getImage(String key) {
		return PropertyListFetcher.convertToImage(get(key), null);
	}

	public Insets getInsets(String key) {
		return PropertyListFetcher.convertToInsets(get(key), null);
	}

	public Insets getInsets(String key, float left, float top, float right, float bottom) {
		return PropertyListFetcher.convertToInsets(get(key), left, top, right, bottom);
	}

	public Point getPoint(String key) {
		return PropertyListFetcher.convertToPoint(get(key), null);
	}

	public Point getPoint(String key, Point missingValue) {
		return PropertyListFetcher.convertToPoint(get(key), missingValue);
	}

	public Point getPoint(String key, float x, float y) {
		return PropertyListFetcher.convertToPoint(get(key), x, y);
	}

	public Point3D getPoint3D(String key) {
		return PropertyListFetcher.convertToPoint3D(get(key), null);
	}

	public Point3D getPoint3D(String key, float x, float y, float z) {
		return PropertyListFetcher.convertToPoint3D(get(key), x, y, z);
	}

	public Rect getRect(String key) {
		return PropertyListFetcher.convertToRect(get(key), null);
	}

	public Rect getRect(String key, Rect missingValue) {
		return PropertyListFetcher.convertToRect(get(key), missingValue);
	}

	public Size getSize(String key) {
		return PropertyListFetcher.convertToSize(get(key), null);
	}

	public Size getSize(String key, Size missingValue) {
		return PropertyListFetcher.convertToSize(get(key), missingValue);
	}

	// Typed putters

	public void putObject(String key, Object value) {
		put(key, value);
	}

	public void putBoolean(String key, boolean value) {
		put(key, Boolean.valueOf(value));
	}

	public void putByte(String key, byte value) {
		put(key, Byte.valueOf(value));
	}

	public void putShort(String key, short value) {
		put(key, Short.valueOf(value));
	}

	public void putInt(String key, int value) {
		put(key, Integer.valueOf(value));
	}

	public void putLong(String key, long value) {
		put(key, Long.valueOf(value));
	}

	public void putFloat(String key, float value) {
		put(key, Float.valueOf(value));
	}

	public void putDouble(String key, double value) {
		put(key, Double.valueOf(value));
	}

	public void putString(String key, String value) {
		put(key, value);
	}

	public void putDate(String key, Date value) {
		put(key, value);
	}

	public void putData(String key, byte[] value) {
		put(key, value);
	}

	public void putList(String key, List<?> list) {
		put(key, list);
	}

	public void putDictionary(String key, Dictionary dictionary) {
		put(key, dictionary);
	}

	/**
	 * Stored as the alignment's anchor value, which getAlignment reads back.
	 */
	public void putAlignment(String key, AnchorAlignment alignment) {
		put(key, (alignment == null) ? null : Integer.valueOf(alignment.getAnchorValue()));
	}

	/**
	 * Stored as the mode's ordinal, which getDrawMode reads back.
	 */
	public void putDrawMode(String key, ImageView.DrawMode mode) {
		put(key, (mode == null) ? null : Integer.valueOf(mode.ordinal()));
	}

	public void putColor(String key, RGBAColor color) {
		put(key, (color == null) ? null : PropertyListSetter.convertColor(color.r, color.g, color.b, color.a));
	}

	public void putColor(String key, float r, float g, float b, float a) {
		put(key, PropertyListSetter.convertColor(r, g, b, a));
	}

	public void putFont(String key, Font font) {
		put(key, PropertyListSetter.convertFont(font));
	}

	public void putImage(String key, Image image) {
		put(key, PropertyListSetter.convertImage(image));
	}

	public void putInsets(String key, Insets insets) {
		put(key, (insets == null) ? null : PropertyListSetter.convertInsets(insets.top, insets.left, insets.bottom, insets.right));
	}

	/**
	 * The order is that of the Insets constructor: top, left, bottom, right.
	 */
	public void putInsets(String key, float top, float left, float bottom, float right) {
		put(key, PropertyListSetter.convertInsets(top, left, bottom, right));
	}

	public void putPoint(String key, Point point) {
		put(key, (point == null) ? null : PropertyListSetter.convertPoint(point.x, point.y));
	}

	public void putPoint(String key, float x, float y) {
		put(key, PropertyListSetter.convertPoint(x, y));
	}

	public void putPoint3D(String key, Point3D point) {
		put(key, (point == null) ? null : PropertyListSetter.convertPoint3D(point.x, point.y, point.z));
	}

	public void putPoint3D(String key, float x, float y, float z) {
		put(key, PropertyListSetter.convertPoint3D(x, y, z));
	}

	public void putRect(String key, float x, float y, float width, float height) {
		put(key, PropertyListSetter.convertRect(x, y, width, height));
	}
}
