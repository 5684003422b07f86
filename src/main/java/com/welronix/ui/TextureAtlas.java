/*
 * Loads named texture atlases from a binary file made of a tag, a version, an image name and a
 * table of named sub-rectangles. It turns that file into a texture plus, for each sprite, pixel
 * and normalized texture coordinates. getAtlasNamed checks a static cache first, then reads a
 * per-atlas scale from layout metadata. A scale of 1 loads the resource directly; any other scale
 * first tries a previously saved scaled copy in the cache store, and otherwise rescales the
 * original and saves the result. A private subclass presents a single image as an atlas whose
 * every sprite lookup returns the same rectangle.
 */
package com.welronix.ui;

import com.welronix.system.ResourceLoader;
import com.welronix.system.layout.Layout;
import com.welronix.system.saving.Store;
import com.welronix.system.saving.Store.StoreLocationType;
import com.welronix.system.saving.Store.StoreOutputStream;
import com.welronix.ui.gl.BitmapTextureDataProvider.Format;
import com.welronix.ui.gl.ScaledImageDataProvider;
import com.welronix.ui.gl.Texture2D;
import com.welronix.ui.gl.TextureDataProvider;
import com.welronix.util.Log;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

public class TextureAtlas {
	public static class SubtextureInfo {
		/**
		 * Pixel rectangle within the atlas texture, already multiplied by any scale applied at
		 * load time.
		 */
		public final int x, y, width, height;
		/**
		 * Normalized coordinates derived from the pixel rectangle in loadFromFile, where y is
		 * treated as the larger-valued edge.
		 */
		public final float texMinX, texMinY, texMaxX, texMaxY;
		
		public SubtextureInfo( int cX, int cY, int w, int h, float tMinX, float tMinY, float tMaxX, float tMaxY ) {
			x = cX;
			y = cY;
			width = w;
			height = h;
			
			texMinX = tMinX;
			texMinY = tMinY;
			texMaxX = tMaxX;
			texMaxY = tMaxY;
		}
	}
	
	/**
	 * The receiver's texture atlas cache
	 */
	protected static HashMap <String, TextureAtlas> cache = new HashMap<String, TextureAtlas>(  );
	
	/**
	 * The texture atlas's texture
	 */
	protected Texture2D texture;
	
	/**
	 * Maps sprite name to rectangle. It stays null in SingleImageTextureAtlas, which overrides the
	 * only method that reads it.
	 */
	protected Map<String, SubtextureInfo> textures;
	
	private String atlasName;
	private String imageName;
	
	/**
	 * This is marked protected so subclasses can skip initialization if they don't
	 * need it.
	 */
	protected TextureAtlas() { }
	
	/**
	 * The cached file already holds scaled rectangles, so it is loaded with the negated scale.
	 * That tells loadFromFile to scale the image but keep the coordinates as read. Only if this
	 * fails is the original resource rescaled and written back to the cache.
	 */
	private boolean initWithFile(String name, Format format, float scale) {
		atlasName = name;
		boolean success = false;
		String scaledName = cachedAtlasName(atlasName, scale);
		if (Store.dataExists(scaledName, StoreLocationType.CACHE)) {
			InputStream in = Store.openDataForReading(scaledName, StoreLocationType.CACHE, 0);
			if (in != null) {
				success = loadFromFile(in, atlasName, format, -scale);
				try {
					in.close();
				} catch (IOException e) {
				}
			}
		}
		if (!success) {
			success = createScaledAtlas(atlasName, format, scale);
		}
		
		if (!success) {
			Log.tagW("CSTextureAtlas", "Could not load scaled atlas: %s", name);
		}
		
		return success;
	}
	
	private boolean initWithFile(String name, Format format) {
		atlasName = name;
		InputStream in = ResourceLoader.getInstance().loadResourceNamed(name);
		if (in == null) {
			Log.tagW("TextureAtlas", "%s not found", name);
			return false;
		}
		
		boolean loadResult = loadFromFile(in, atlasName, format, 1);
		try {
			in.close();
		} catch (IOException e) {
		}
		
		return loadResult;
	}
	
	/**
	 * Example: "menu.atlas" at scale 0.5 gives "menu-0.50.atlas", and a name with no dot keeps its
	 * whole text as the base. Because of the two decimals, scales that round alike share one cache
	 * file.
	 */
	private String cachedAtlasName(String name, float scale) {
		int ext = name.lastIndexOf('.');
		String baseName;
		if (ext == -1) {
			baseName = name;
		} else {
			baseName = name.substring(0, ext);
		}
		return String.format("%s-%.2f.atlas", baseName, scale);
	}
	
	/**
	 * Starts as 4 bytes for the tag and is grown by readString; every access holds the
	 * TextureAtlas class lock. readString relies on loadFromFile having allocated it first.
	 */
	private static byte[] buffer;
	
	private boolean loadFromFile(InputStream in, String name, Format format, float scale) {
		DataInputStream input = new DataInputStream(in);
		try {
			synchronized (TextureAtlas.class) {
				if (buffer == null) {
					buffer = new byte[4];
				}
				input.read(buffer, 0, 4);
				if (buffer[0] != 'A' || buffer[1] != 'T' || buffer[2] != 'L' || buffer[3] != 'S') {
					Log.tagW("TextureAtlas", "%s is not an atlas file", name);
					return false;
				}
			}
			
			// Only version 1 is accepted; createScaledAtlas writes the same value.
			int version = input.readInt();
			if (version != 1) {
				Log.tagW("TextureAtlas", "Unsupported archive version: %d", version);
				return false;
			}
			imageName = readString(input);
			
			TextureDataProvider imageProvider;
			
			// we dynamically scale the image; a negative scale means the cached atlas is already scaled
			if (scale != 1) {
				// Math.abs turns the cached-file marker back into the real factor for image
				// scaling, and resetting scale to 1 then skips coordinate scaling below. Example:
				// a cached 0.5 atlas arrives as -0.5, so the image is scaled by 0.5 and the stored
				// rectangles are used unchanged.
				imageProvider = ScaledImageDataProvider.createWithName(imageName, Math.abs(scale));
				if (scale < 0) {
					scale = 1;
				}
			} else {
				imageProvider = Texture2D.textureProviderForFilename(imageName, format);
			}
			
			if (imageProvider != null) {
				texture = Texture2D.createTextureWithProvider(imageProvider, imageName);
			} else {
				texture = Texture2D.getInvalidTexture();
			}
			
			float textureWidth = texture.getWidth();
			float textureHeight = texture.getHeight();
			
			// A zero-size texture, including a zero-size invalid-texture fallback, ends the load
			// before the rectangle table is read.
			if (textureWidth == 0 || textureHeight == 0) {
				//error loading the image
				Log.tagW("TextureAtlas", "Could not load texture: %s", imageName);
				return false;
			}

			int textureCount = input.readInt();

			textures = new HashMap<String, SubtextureInfo>(textureCount);

			for (int i=0; i < textureCount; i++) {
				String subtextureName = readString(input);
				
				int x = input.readInt();
				int y = input.readInt();
				int w = input.readInt();
				int h = input.readInt();
				
				// Sizes are clamped to at least one pixel: w=1 at scale 0.4 rounds to 0 and
				// becomes 1. At scale 0.5, x=10, y=50, w=20, h=30 become 5, 25, 10, 15.
				if (scale != 1) {
					x = Math.round(x * scale);
					y = Math.round(y * scale);
					w = Math.max(1, Math.round(w * scale));
					h = Math.max(1, Math.round(h * scale));
				}
				
				// Min y is y - h, so y is the rectangle's larger edge. Example: x=10, y=50, w=20,
				// h=30 in a 100x100 texture give a min of (0.10, 0.20) and a max of (0.30, 0.50).
				SubtextureInfo subtexture = new SubtextureInfo(x, y, w, h,
						x / textureWidth, (y - h) / textureHeight,
						(x + w) / textureWidth, y / textureHeight);
				textures.put(subtextureName, subtexture);
			}
			
			return true;
		} catch (IOException e) {
			Log.tagE("TextureAtlas", "Unexpected exception reading atlas file", e);
			return false;
		}
		
	}

	private boolean createScaledAtlas(String name, Format format, float scale) {
		InputStream in = ResourceLoader.getInstance().loadResourceNamed(name);
		if (in == null) {
			Log.tagW("TextureAtlas", "%s not found", name);
			return false;
		}

		boolean success = loadFromFile(in, name, format, scale);
		try {
			in.close();
		} catch (IOException e) {
		}
		
		if (!success) {
			return false;
		}
		
		if (texture.getWidth() == 0 || texture.getHeight() == 0) {
			Log.tagW("TextureAtlas", "Could not load texture: %s", imageName);
			return false;
		}
		
		int textureCount = textures.size();

		// Saves the scaled rectangles so a later load can take the cached path in initWithFile. If
		// the cache cannot be opened or written, the method still returns true, because the
		// in-memory atlas is already complete.
		StoreOutputStream out = Store.openDataForWriting(cachedAtlasName(name, scale), StoreLocationType.CACHE, 0);
		if (out == null) {
			Log.tagW("TextureAtlas", "Could not save scaled atlas to cache: %s", atlasName);
			return true;
		}
		
		DataOutputStream output = new DataOutputStream(out);
		try {
			// Uses the same layout loadFromFile reads: tag, version, image name, count, then a
			// name and four ints per sprite. Texture coordinates are not stored and are recomputed
			// on load.
			output.write(new byte[] {'A', 'T', 'L', 'S'});
			output.writeInt(1); // version
			writeString(output, imageName);
			
			output.writeInt(textureCount);
			for( String subtextureName : textures.keySet() ) {
				writeString(output, subtextureName);
				
				SubtextureInfo subtexture = textures.get(subtextureName);
				output.writeInt(subtexture.x);
				output.writeInt(subtexture.y);
				output.writeInt(subtexture.width);
				output.writeInt(subtexture.height);
			}
			output.close();
		} catch (IOException e) {
			Log.tagE("TextureAtlas", "An error occurred while trying to save the scaled atlas \"%s\" to the cache", e, atlasName);
			out.abort();
		}
		
		return true;
	}
	
	// Writes the UTF-8 byte length followed by the bytes, matching readString
	private void writeString(DataOutputStream output, String string) throws IOException {
		byte[] bytes = string.getBytes("UTF-8");
		output.writeInt(bytes.length);
		output.write(bytes);
	}

	public static TextureAtlas getAtlasNamed(String name) {
		return getAtlasNamed(name, Format.TRANSPARENT);
	}
	
	public static TextureAtlas getAtlasForImage(Image image) {
		return new SingleImageTextureAtlas(image);
	}

	/**
	 * The cache key is the name alone, so a later call with a different format gets the atlas
	 * first loaded under that name. Failed loads are not cached, so each call retries and returns
	 * null again on failure.
	 */
	public static TextureAtlas getAtlasNamed(String name, Format format) {
		TextureAtlas atlas = cache.get(name);
		if (atlas == null) {
			// see if we can find a scaling factor for the image
			float scale = Layout.getUniversalMetadataMap().getDictionary(name, true).getFloat("scale", Layout.DEFAULT_IMAGE_SCALE);
			
			boolean success;
			atlas = new TextureAtlas();
			if (scale != 1) {
				success = atlas.initWithFile(name, format, scale);
			} else {
				success = atlas.initWithFile(name, format);
			}
			if (success) {
				cache.put(name, atlas);
			} else {
				atlas = null;
			}
		}
		return atlas;
	}
	
	private static String readString(DataInputStream input) throws IOException {
		synchronized (TextureAtlas.class) {
			int length = input.readInt();
			// The buffer only grows, so one long name keeps the larger array for later reads. The
			// decoded String does not share the buffer's storage.
			if (buffer.length < length) {
				buffer = new byte[length];
			}
			input.readFully(buffer, 0, length);
			return new String(buffer, 0, length, "UTF-8");
		}
	}
	/**
	 * Get the texture that represents a texture atlas.
	 * @return The texture that represents a texture atlas.
	 */
	public Texture2D getTexture() {
		return texture;
	}
	
	/**
	 * Get the subtexture information for a given sprite. If the sprite was not found, null is returned.
	 * @param spriteName The name of the sprite to find.
	 * @return The subtexture information for a given sprite or null if the sprite is not available.
	 */
	public SubtextureInfo getInfoForSprite(String spriteName) {
		return textures.get(spriteName);
	}

	public String getAtlasName() {
		return atlasName;
	}

	/**
	 * Wraps one Image; every sprite name maps to that image's rectangle.
	 */
	private static class SingleImageTextureAtlas extends TextureAtlas {
		
		private final SubtextureInfo info;
		
		public SingleImageTextureAtlas(Image image) {
			if (image != null) {
				texture = image.getTexture();
			}
			// Without an image texture, the invalid texture is used, with 0 to 1 coordinates
			// covering its whole size.
			if (texture == null) {
				texture = Texture2D.getInvalidTexture();
				info = new SubtextureInfo(0, 0, texture.getWidth(), texture.getHeight(), 0, 0, 1, 1);
			} else {
				info = new SubtextureInfo(image.getX(), image.getY(), image.getWidth(), image.getHeight(), image.getLeft(), image.getTop(), image.getRight(), image.getBottom());
			}
		}

		@Override
		public SubtextureInfo getInfoForSprite(String spriteName) {
			return info;
		}
		
	}
}
