/*
 * Converts loosely typed plist values (numbers, booleans, dates, strings, byte arrays, lists and
 * key/value maps) into primitives and UI types, falling back to a caller-supplied missingValue
 * whenever a value is absent or unusable. The typed converters share a few private helpers:
 * isDictionary/getDictionary route Maps through one reusable Dictionary, parseNumbersFromString
 * pulls numbers out of text such as "1, 2, 3", and fromBytes decodes the big-endian float arrays
 * that PropertyListSetter writes. Many converters reuse convertToInt, convertToLong or
 * convertToFloat with an out-of-range sentinel to detect failure.
 */
package com.welronix.util;

import com.welronix.system.StringFetcher;
import com.welronix.ui.Font;
import com.welronix.ui.Image;
import com.welronix.ui.view.ImageView;

import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;

/**
 * This class is a single place for doing value extraction from plist-style
 * data. A plist might come from a Dictionary, which may be either a
 * com.welronix.util.Dictionary or a generic Map.
 */
public class PropertyListFetcher {
	/**
	 * Shared by every call of getDictionary: each Map is rebound into this one instance, so a
	 * Dictionary obtained for one Map is repointed by the next conversion of a Map; the converters
	 * here use it only within a single call.
	 */
	private final static Dictionary readerDictionary = new Dictionary();

	private PropertyListFetcher() {
	}

	/**
	 * Only the first non-blank character decides: '1' to '9', 'y' or 't' (any case) gives true;
	 * '0', 'f' or 'n' gives false. So " Yes" is true, "10" is true, but "-1" or "" returns
	 * missingValue.
	 */
	public static boolean convertToBoolean(Object value, boolean missingValue) {
		if (value != null) {
			String sValue = value.toString().trim();
			if (sValue.length() != 0) {
				char c = Character.toLowerCase(sValue.charAt(0));
				if ((c >= '1' && c <= '9') || c == 'y' || c == 't') {
					return true;
				} else if (c == '0' || c == 'f' || c == 'n') {
					return false;
				}
			}
		}

		return missingValue;
	}

	/**
	 * Number values are truncated by intValue, Booleans become 1 or 0, and a Date keeps only the
	 * low 32 bits of its epoch milliseconds. Text is trimmed and must be a plain integer, so "3.5"
	 * returns missingValue.
	 */
	public static int convertToInt(Object value, int missingValue) {
		if (value instanceof Number) {
			return ((Number) value).intValue();
		} else if (value instanceof Boolean) {
			return ((Boolean) value).booleanValue() ? 1 : 0;
		} else if (value instanceof Date) {
			return (int) ((Date) value).getTime();
		}
		if (value != null) {
			String sValue = value.toString();
			try {
				return Integer.parseInt(sValue.trim());
			} catch (NumberFormatException e) {
			}
		}

		return missingValue;
	}

	public static long convertToLong(Object value, long missingValue) {
		if (value instanceof Number) {
			return ((Number) value).longValue();
		} else if (value instanceof Boolean) {
			return (((Boolean) value).booleanValue()) ? 1 : 0;
		} else if (value instanceof Date) {
			return ((Date) value).getTime();
		}
		if (value != null) {
			String sValue = value.toString();
			try {
				return Long.parseLong(sValue.trim());
			} catch (NumberFormatException e) {
			}
		}

		return missingValue;
	}

	/**
	 * A Date's millisecond count becomes a float, which loses precision for current timestamps.
	 */
	public static float convertToFloat(Object value, float missingValue) {
		if (value instanceof Number) {
			return ((Number) value).floatValue();
		} else if (value instanceof Boolean) {
			return (((Boolean) value).booleanValue()) ? 1.0f : 0.0f;
		} else if (value instanceof Date) {
			return ((Date) value).getTime();
		}
		if (value != null) {
			String sValue = value.toString();
			try {
				return Float.parseFloat(sValue.trim());
			} catch (NumberFormatException e) {
			}
		}
		return missingValue;
	}

	public static double convertToDouble(Object value, double missingValue) {
		if (value instanceof Number) {
			return ((Number) value).doubleValue();
		} else if (value instanceof Boolean) {
			return (((Boolean) value).booleanValue()) ? 1.0 : 0.0;
		} else if (value instanceof Date) {
			return ((Date) value).getTime();
		}
		if (value != null) {
			String sValue = value.toString();
			try {
				return Double.parseDouble(sValue.trim());
			} catch (NumberFormatException e) {
			}
		}
		return missingValue;
	}

	/**
	 * An empty String counts as missing; any other object yields its toString, so Integer 5 gives
	 * "5".
	 */
	public static String convertToString(Object value, String missingValue) {
		if (value instanceof String && ((String) value).length() == 0) {
			value = null;
		}
		if (value == null)
			return missingValue;
		else
			return value.toString();
	}

	public static String convertToLocalizedString(Object value) {
		return convertToLocalizedString(value, null);
	}

	/**
	 * Convert to a localized string. If the value is a String, just return it.
	 * If it's a dictionary, look for the most appropriate string.
	 * 
	 * @return the localized string
	 */
	public static String convertToLocalizedString(Object value, String missingValue) {
		// Any non-String, non-map value, such as a number, falls through to missingValue.
		if (value instanceof String) {
			return (String) value;
		}

		if (isDictionary(value)) {
			Dictionary dictionary = getDictionary(value);

			String s;
			// Lookup order is the full language, then the plain language, then "en"; the first key
			// with a string wins.
			String language = StringFetcher.getFullLanguage();
			if (language != null) {
				s = dictionary.getString(language);
				if (s != null)
					return s;
			}

			language = StringFetcher.getLanguage();
			if (language != null) {
				s = dictionary.getString(language);
				if (s != null)
					return s;
			}

			s = dictionary.getString("en");
			if (s != null)
				return s;
		}

		return missingValue;
	}

	public static <T> List<T> convertToList(Object value, List<T> missingValue) {
		if (value == null) {
			return missingValue;
		}
		try {
			if (value instanceof List) {
				List<?> list = (List<?>) value;
				// An empty list is treated like a missing one.
				return list.size() == 0 ? missingValue : (List<T>) list;
			}
			// We assume, here, that because it's supposed to be a list, it will not have the wrong type.
			return (List<T>) Collections.singletonList(value);
		} catch (ClassCastException e) {
			// Just in case an incorrect list was passed quietly avoid a crash.
			return missingValue;
		}
	}

	public static Date convertToDate(Object value, Date missingValue) {
		if (value == null) {
			return missingValue;
		}
		if (value instanceof Date) {
			return (Date) value;
		}
		// Numbers and numeric strings are read as epoch milliseconds; Long.MIN_VALUE marks a
		// failed conversion, so that exact value also yields missingValue.
		long longValue = convertToLong(value, Long.MIN_VALUE);
		return longValue == Long.MIN_VALUE ? missingValue : new Date(longValue);
	}

	public static byte[] convertToData(Object value, byte[] missingValue) {
		if (value == null) {
			return missingValue;
		} else if (value instanceof byte[]) {
			return (byte[]) value;
		} else if (value instanceof String) {
			// Encodes with the platform default charset because no charset is given.
			return ((String) value).getBytes();
		}

		return missingValue;
	}

	public static RGBAColor convertToColor(Object value, RGBAColor missingValue) {
		if (value == null) {
			return missingValue;
		}
		if (isDictionary(value)) {
			Dictionary dictionary = getDictionary(value);
			// A map holding "h" is read as hue/saturation/value rather than r/g/b.
			if (dictionary.containsKey("h")) {
				float h = dictionary.getFloat("h");
				float s = dictionary.getFloat("s");
				float v = dictionary.getFloat("v");
				float a = dictionary.getFloat("a");
				// an alpha greater than 1 is taken to be on a 0-255 scale
				if (a > 1) {
					a = a / 255.0f;
				}
				return RGBAColor.createRGBAColorFromHSV(h, s, v, a);
			}
			float r = dictionary.getFloat("r");
			float g = dictionary.getFloat("g");
			float b = dictionary.getFloat("b");
			float a = dictionary.getFloat("a");
			// If any channel exceeds 1, all four are treated as 0-255: {r:255, g:128, b:0, a:255}
			// becomes 1, about 0.502, 0, 1.
			if (r > 1 || g > 1 || b > 1 || a > 1) {
				r = r / 255;
				g = g / 255;
				b = b / 255;
				a = a / 255;
			}
			return new RGBAColor(r, g, b, a);
		}
		if (value instanceof String) {
			float[] components = new float[4];
			// Fewer than three numbers in the text falls through to missingValue.
			int numFound = parseNumbersFromString((String) value, components);
			if (numFound >= 3) {
				if (numFound < 4) {
					if (components[0] > 1 || components[1] > 1 || components[2] > 1) {
						components[0] = components[0] / 255;
						components[1] = components[1] / 255;
						components[2] = components[2] / 255;
					}
					// With exactly three numbers, alpha comes from missingValue, or 1.0 if none is
					// given: "255,128,0" gives 1, about 0.502, 0, 1.
					components[3] = missingValue != null ? missingValue.a : 1.0f;
				} else {
					if (components[0] > 1 || components[1] > 1 || components[2] > 1 || components[3] > 1) {
						components[0] = components[0] / 255;
						components[1] = components[1] / 255;
						components[2] = components[2] / 255;
						components[3] = components[3] / 255;
					}
				}
				return new RGBAColor(components[0], components[1], components[2], components[3]);
			}
		} else {
			// A number is taken as a packed int color, the form PropertyListSetter.convertColor
			// produces; -1 is the failure sentinel, so a stored -1 also returns missingValue.
			long colorLong = convertToLong(value, -1);
			if (colorLong != -1) {
				return new RGBAColor((int) colorLong);
			}
		}

		return missingValue;
	}

	public static RGBAColor convertToColor(Object value, float r, float g, float b, float a) {
		RGBAColor converted = convertToColor(value, null);
		return converted == null ? new RGBAColor(r, g, b, a) : converted;
	}

	public static Image convertToImage(Object value, Image missingValue) {
		// Any non-empty value's text is used as the image name.
		String imageName = convertToString(value, null);
		if (imageName != null) {
			return Image.getImage(imageName);
		} else {
			return missingValue;
		}
	}

	public static Rect convertToRect(Object value, Rect missingValue) {
		if (isDictionary(value)) {
			Dictionary dictionary = getDictionary(value);
			float x, y, w, h;
			x = dictionary.getFloat("x");
			y = dictionary.getFloat("y");
			w = dictionary.getFloat("w");
			h = dictionary.getFloat("h");
			// A Rect is built from any map, whatever keys it holds; missing keys are left to
			// Dictionary.getFloat.
			return new Rect(x, y, w, h);
		}
		if (value instanceof String) {
			float[] components = new float[4];
			int numFound = parseNumbersFromString((String) value, components);
			// The string needs at least four numbers; "10 20 30 40" gives x 10, y 20, w 30, h 40.
			if (numFound >= 4) {
				float x, y, w, h;
				x = components[0];
				y = components[1];
				w = components[2];
				h = components[3];
				return new Rect(x, y, w, h);
			}
		} else if (value instanceof byte[]) {
			float[] components = fromBytes((byte[]) value);
			// Only exactly 16 bytes (four floats) are accepted, the output of
			// PropertyListSetter.convertRect.
			if (components.length == 4) {
				missingValue = new Rect(components[0], components[1], components[2], components[3]);
			}
		}

		return missingValue;
	}

	public static Rect convertToRect(Object value, float x, float y, float width, float height) {
		Rect converted = convertToRect(value, null);
		return converted == null ? new Rect(x, y, width, height) : converted;
	}

	public static Size convertToSize(Object value, Size missingValue) {
		if (isDictionary(value)) {
			Dictionary dictionary = getDictionary(value);
			float w, h;
			w = dictionary.getFloat("w");
			h = dictionary.getFloat("h");
			return new Size(w, h);
		}
		if (value instanceof String) {
			float[] components = new float[2];
			int numFound = parseNumbersFromString((String) value, components);
			if (numFound >= 2) {
				float w, h;
				w = components[0];
				h = components[1];
				return new Size(w, h);
			}
		} else if (value instanceof byte[]) {
			float[] components = fromBytes((byte[]) value);
			// Exactly 8 bytes, as written by PropertyListSetter.convertSize.
			if (components.length == 2) {
				missingValue = new Size(components[0], components[1]);
			}
		}

		return missingValue;
	}

	public static Size convertToSize(Object value, float width, float height) {
		Size converted = convertToSize(value, null);
		return converted == null ? new Size(width, height) : converted;
	}

	public static Point convertToPoint(Object value, Point missingValue) {
		if (isDictionary(value)) {
			Dictionary dictionary = getDictionary(value);
			float x, y;
			x = dictionary.getFloat("x");
			y = dictionary.getFloat("y");
			return new Point(x, y);
		}
		if (value instanceof String) {
			float[] components = new float[2];
			int numFound = parseNumbersFromString((String) value, components);
			if (numFound >= 2) {
				float w, h;
				w = components[0];
				h = components[1];
				return new Point(w, h);
			}
		} else if (value instanceof byte[]) {
			float[] components = fromBytes((byte[]) value);
			// Exactly 8 bytes, as written by PropertyListSetter.convertPoint.
			if (components.length == 2) {
				missingValue = new Point(components[0], components[1]);
			}
		}

		return missingValue;
	}

	public static Point convertToPoint(Object value, float x, float y) {
		Point converted = convertToPoint(value, null);
		return converted == null ? new Point(x, y) : converted;
	}

	public static Point3D convertToPoint3D(Object value, Point3D missingValue) {
		if (isDictionary(value)) {
			Dictionary dictionary = getDictionary(value);
			float x, y, z;
			x = dictionary.getFloat("x");
			y = dictionary.getFloat("y");
			z = dictionary.getFloat("z");
			return new Point3D(x, y, z);
		}
		if (value instanceof String) {
			float[] components = new float[3];
			int numFound = parseNumbersFromString((String) value, components);
			if (numFound >= 3) {
				float w, h, d;
				w = components[0];
				h = components[1];
				d = components[2];
				return new Point3D(w, h, d);
			}
		} else if (value instanceof byte[]) {
			float[] components = fromBytes((byte[]) value);
			// Exactly 12 bytes, as written by PropertyListSetter.convertPoint3D.
			if (components.length == 3) {
				missingValue = new Point3D(components[0], components[1], components[2]);
			}
		}

		return missingValue;
	}

	public static Point3D convertToPoint3D(Object value, float x, float y, float z) {
		Point3D converted = convertToPoint3D(value, null);
		return converted == null ? new Point3D(x, y, z) : converted;
	}

	public static Insets convertToInsets(Object value, Insets missingValue) {
		if (isDictionary(value)) {
			Dictionary dictionary = getDictionary(value);
			float top, left, bottom, right;
			left = dictionary.getFloat("left");
			right = dictionary.getFloat("right");
			top = dictionary.getFloat("top");
			bottom = dictionary.getFloat("bottom");
			// The map branch passes top, left, bottom, right, while the string and byte branches
			// below pass their values in the order they were stored.
			return new Insets(top, left, bottom, right);
		}
		if (value instanceof String) {
			float[] components = new float[4];
			int numFound = parseNumbersFromString((String) value, components);
			// Example: "4,8" sets left 4 and right 8, then top repeats 4 and bottom repeats 8,
			// giving (4, 8, 4, 8).
			if (numFound >= 1) {
				float top, left, bottom, right;
				left = components[0];
				right = components[1];
				top = components[2];
				bottom = components[3];

				if (numFound == 1) {
					// a single number applies to all four sides
					right = left;
				}
				if (numFound < 3) {
					// without a third number, the third value repeats the first
					top = left;
				}
				if (numFound < 4) {
					// without a fourth number, the fourth value repeats the second
					bottom = right;
				}
				return new Insets(left, right, top, bottom);
			}
		} else if (value instanceof byte[]) {
			float[] components = fromBytes((byte[]) value);
			if (components.length == 4) {
				// The four decoded floats go straight through in stored order;
				// PropertyListSetter.convertInsets stores left, top, right, bottom.
				return new Insets(components[0], components[1], components[2], components[3]);
			}
		} else if (!Float.isNaN(convertToFloat(value, Float.NaN))) {
			float param = convertToFloat(value, 0.0f);
			return new Insets(param, param, param, param);
		}
		return missingValue;
	}

	public static Insets convertToInsets(Object value, float left, float top, float right, float bottom) {
		Insets converted = convertToInsets(value, null);
		return converted == null ? new Insets(left, top, right, bottom) : converted;
	}

	public static AnchorAlignment convertToAlignment(Object value, AnchorAlignment missingValue) {

		if (value instanceof String) {
			// Strings go only to the name lookup, so "3" is looked up as a name, not as an index.
			AnchorAlignment alignment = AnchorAlignment.getAlignment((String) value);
			if (alignment != null) {
				return alignment;
			}
		} else {
			int valueInt = convertToInt(value, -1);
			if (valueInt != -1) {
				AnchorAlignment alignment = AnchorAlignment.getAlignment(valueInt);
				if (alignment != null) {
					return alignment;
				}
			}
		}

		return missingValue;
	}

	public static ImageView.DrawMode convertToDrawMode(Object value) {
		return convertToDrawMode(value, ImageView.DrawMode.CROP);
	}

	public static ImageView.DrawMode convertToDrawMode(Object value, ImageView.DrawMode missingValue) {
		if (value instanceof String) {
			try {
				// valueOf needs the exact, case-sensitive constant name.
				return ImageView.DrawMode.valueOf(value.toString());
			} catch (Exception e) {
				return missingValue;
			}
		}

		int valueInt = convertToInt(value, -1);
		if (valueInt != -1) {
			try {
				// Non-strings are read as an ordinal; a negative or too-large index throws, and
				// the exception is turned into missingValue.
				return ImageView.DrawMode.values()[valueInt];
			} catch (Exception e) {
				return missingValue;
			}
		}
		return missingValue;
	}

	public static Font convertToFont(Object value, Font missingValue) {
		if (value == null) {
			return missingValue;
		}
		if (value instanceof String) {
			// The name result is returned as-is, with no missingValue fallback.
			return Font.getFont((String) value);
		}
		if (isDictionary(value)) {
			Dictionary dict = getDictionary(value);
			// Reads the same "face" and "size" keys that PropertyListSetter.convertFont writes.
			String fontName = dict.getString("face");
			int fontSize = dict.getInt("size");
			Font font = Font.getFont(fontName, fontSize);
			return font != null ? font : missingValue;
		}

		return missingValue;
	}

	public static Dictionary convertToDictionary(Object value, Dictionary missingValue) {
		if (value instanceof Dictionary) {
			return (Dictionary) value;
		} else if (value instanceof Map) {
			// A fresh wrapper is made here instead of the shared readerDictionary, so the result
			// stays valid after later conversions.
			return new Dictionary((Map<String, Object>) value);
		}

		return missingValue;
	}

	private static boolean isDictionary(Object o) {
		return o instanceof Map || o instanceof Dictionary;
	}

	@SuppressWarnings("unchecked")
	private static Dictionary getDictionary(Object value) {
		if (value instanceof Dictionary) {
			return (Dictionary) value;
		} else if (value instanceof Map) {
			Dictionary readerDictionary = PropertyListFetcher.readerDictionary;
			readerDictionary.setStorage((Map<String, Object>) value);
			return readerDictionary;
		}
		return null;
	}

	/**
	 * Inverse of PropertyListSetter.toBytes: each four bytes form one big-endian IEEE float. A
	 * length not divisible by 4 gives an empty array, which every caller's exact length check
	 * rejects.
	 */
	private static float[] fromBytes(byte[] data) {
		int len = data.length;
		if (len % 4 != 0)
			return new float[0];

		float[] res = new float[len / 4];

		int j = 0;
		for (int i = 0; i < len; i += 4) {
			int bits = 0;
			bits |= (data[i] & 0xff) << 24;
			bits |= (data[i + 1] & 0xff) << 16;
			bits |= (data[i + 2] & 0xff) << 8;
			bits |= (data[i + 3] & 0xff);
			res[j++] = Float.intBitsToFloat(bits);
		}

		return res;
	}

	/**
	 * Fills result with successive runs of digits, '.' and '-', and returns how many were found.
	 * Once the array is full it returns 4 whatever the array's length, so callers compare with >=
	 * their needed count. A run that fails to parse, such as "-" or "1.2.3", is skipped without
	 * using a slot, and each pass still moves the offset forward. "1e5" yields 1 and 5 because 'e'
	 * splits the run.
	 */
	private static int parseNumbersFromString(String s, float[] result) {
		final int length = s.length();
		int offset = 0;
		int tokenStart, tokenEnd, nextOffset;
		for (int n = 0; n < result.length; n++) {
			for (tokenStart = offset; tokenStart < length; tokenStart++) {
				if (isNumeric(s.charAt(tokenStart))) {
					break;
				}
			}
			if (tokenStart >= length) {
				// no number
				return n;
			}

			// certainly this number has at least one char in it.
			for (tokenEnd = tokenStart + 1; tokenEnd < length; tokenEnd++) {
				if (!isNumeric(s.charAt(tokenEnd))) {
					break;
				}
			}
			// the next search starts after the character that ended this token
			nextOffset = tokenEnd < length ? tokenEnd + 1 : tokenEnd;
			try {
				String subString = s.substring(tokenStart, tokenEnd);
				result[n] = Float.parseFloat(subString);
			} catch (NumberFormatException e) {
				// just skip this and adjust the output index
				n--;
			}
			offset = nextOffset;
		}
		return 4;
	}

	private final static boolean isNumeric(char chr) {
		// '+', 'e' and ',' are separators, not parts of numbers.
		return ((chr >= '0' && chr <= '9') || chr == '.' || chr == '-');
	}

}
