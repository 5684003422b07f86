/*
 * Turns colors, fonts, images and geometry into the plist forms PropertyListFetcher reads back:
 * packed ARGB ints, a face/size dictionary, an image name, and big-endian float byte arrays
 * decoded by its fromBytes.
 */
package com.welronix.util;

import com.welronix.ui.Font;
import com.welronix.ui.Image;

import java.util.List;

/**
 * This class is a single place for doing value serialization for use with plist-style data.
 * It matches up with PropertyListFetcher, which extracts values from a data structure.
 */
public class PropertyListSetter {
	public static Object convertColor(float r, float g, float b, float a) {
		// Channels in 0 to 1 are scaled and truncated, alpha in the top byte: (1, 0.5, 0, 1) packs
		// a=255, r=255, g=127, b=0.
		return (int)(r * 255) << 16 | (int)(a * 255) << 24 | (int)(g * 255) << 8 | (int)(b * 255);
	}
	
	public static Object convertFont(Font font) {
		if (font == null) return null;
		Dictionary d = new Dictionary();
		d.put("face", font.getFace());
		d.put("size", Float.valueOf(font.getSize()));
		return d;
	}
	
	public static Object convertImage(Image image) {
		if (image == null) {
			return null;
		}
		return image.getImageName();
	}
	
	public static Object convertInsets(float left, float top, float right, float bottom) {
		// Stores left, top, right, bottom in that order.
		return toBytes(left, top, right, bottom);
	}
	
	public static Object convertList(List<?> list) {
		throw new UnsupportedOperationException();
	}
	
	public static Object convertPoint(float x, float y) {
		return toBytes(x, y);
	}
	
	public static Object convertPoint3D(float x, float y, float z) {
		return toBytes(x, y, z);
	}
	
	public static Object convertRect(float x, float y, float w, float h) {
		return toBytes(x, y, w, h);
	}
	
	public static Object convertSize(float w, float h) {
		return toBytes(w, h);
	}
	
	/**
	 * Writes each float's IEEE bits as four big-endian bytes, so n floats give 4n bytes.
	 */
	private static byte[] toBytes(float... args) {
		byte[] result = new byte[args.length*4];
		int index = 0;
		for (float f : args) {
			int bits = Float.floatToIntBits(f);
			result[index] = (byte)((bits >> 24) & 0xff);
			result[index+1] = (byte)((bits >> 16) & 0xff);
			result[index+2] = (byte)((bits >> 8) & 0xff);
			result[index+3] = (byte)(bits & 0xff);
			index += 4;
		}
		return result;
	}
}
