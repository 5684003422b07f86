/*
 * Resolves a texture name to an existing resource, trying the other listed image extensions when
 * the name is not found, then chooses a texture data provider from the resolved name's extension.
 * createWithName chains the two steps, and null from resolution gives a null provider.
 */
package com.welronix.ui.gl;

import android.os.Build;

import com.welronix.system.ResourceLoader;

import java.util.ArrayList;
import java.util.List;

public class AutomaticTextureDataProvider {
	/**
	 * Sets the candidate order; the search wraps around this list, starting just after the given
	 * extension.
	 */
	static List<String> EXTENSIONS;
	static {
		EXTENSIONS = new ArrayList<String>();
		EXTENSIONS.add("ctx");
		EXTENSIONS.add("png");
		EXTENSIONS.add("jpg");
		EXTENSIONS.add("jpeg");
	}

	public static TextureDataProvider createWithName(String name, BitmapTextureDataProvider.Format format) {
		return createFromExtension(automaticName(name), format);
	}

	public static String automaticName(String name) {
		if (name == null)
			return null;

		ResourceLoader rl = ResourceLoader.getInstance();
		// Remote names and names that exist locally are returned unchanged, with no extension
		// search.
		if (rl.isRemoteResource(name) || rl.localResourceExists(name)) {
			return name;
		}

		String extension;
		String base;
		int extStart = name.lastIndexOf('.');
		if (extStart == -1) {
			extension = "";
			// With no dot, the whole name becomes the base and a dot is appended, so candidates
			// read name.ext.
			base = name+".";
		} else {
			extension = name.substring(extStart+1).toLowerCase();
			base = name.substring(0, extStart+1);
		}

		int extIndex = EXTENSIONS.indexOf(extension);
		int original = extIndex;
		if (original < 0)
			original = 0;

		int count = EXTENSIONS.size();
		// Unknown extensions start the search at the first entry
		int index = (extIndex+1) % count;
		boolean first = true;
		while (first || index != original) {
			String candidate = base + EXTENSIONS.get(index);
			if (ResourceLoader.getInstance().fileNameForResourceNamed(candidate) != null)
				return candidate;
			index = (index+1) % count;
			first = false;
		}
		return null;
	}

	private static TextureDataProvider createFromExtension(String name, BitmapTextureDataProvider.Format format) {
		if (name == null)
			return null;

		String lowerName = name.toLowerCase();
		// Below API level Q, JPEG names go to the JPEG provider. Every other name, including JPEG
		// on Q and later, goes to the bitmap provider with the requested format.
		if (lowerName.endsWith(".ctx")) {
			return CompressedTextureDataProvider.createWithName(name);
		} else if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q && (lowerName.endsWith(".jpg") || lowerName.endsWith(".jpeg"))) {
			return JPEGTextureDataProvider.createWithName(name);
		} else {
			return BitmapTextureDataProvider.createWithName(name, format);
		}
	}
}
