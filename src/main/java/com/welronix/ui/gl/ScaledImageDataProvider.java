/*
 * Produces a texture from a scaled-down copy of an image file, backed by a native provider object
 * whose handle is kept in provider. load first tries a .stex file already in the cache store.
 * Failing that, it decodes the source through a compressed .ctx reader, a native JPEG reader below
 * API 29, or an Android Bitmap, has native code scale it, and writes the result back to the cache.
 * Sizes and pixel format are read from the native object, so the getters and isOpaque only hold
 * real values after a successful load, and copyTexture throws before one. unload frees the native
 * object early, while the static helpers check for and delete cached files by name and scale.
 */
package com.welronix.ui.gl;

import android.graphics.Bitmap;
import android.os.Build;

import com.welronix.system.NativeResource;
import com.welronix.system.ResourceLoader;
import com.welronix.system.saving.Store;
import com.welronix.system.saving.propertylist.PLSavable;
import com.welronix.system.saving.propertylist.PLStateLoader;
import com.welronix.system.saving.propertylist.PLStateSaver;
import com.welronix.ui.CompressedTextureReader;
import com.welronix.util.CollectionUtil;
import com.welronix.util.Log;
import com.welronix.util.NativeObjectDestroyer;
import com.welronix.util.NativeObjectDestructionReference;

import java.io.File;
import java.util.HashSet;

/**
 * This is a texture data provider that generates a smaller version of another image.
 * 
 */
public class ScaledImageDataProvider implements TextureDataProvider, PLSavable {
	/**
	 * provider points to the native scaled image provider object.
	 * destructionReference destroys provider through DESTROYER_OF_SCALED_PROVIDERS when the Java object is garbage collected.
	 */
	private long provider;
	private NativeObjectDestructionReference destructionReference;
	/**
	 * The destroy routine is static and captures no instance, so the garbage-collection cleanup
	 * can run after the Java object is gone.
	 */
	private static NativeObjectDestroyer DESTROYER_OF_SCALED_PROVIDERS = new NativeObjectDestroyer() {
		public void destroy(long nativePointer) {
			nativeDestroy(nativePointer);
		}
	};
	public static boolean cachingEnabled = true;

	/** The name of the image file that will be scaled. */
	private String fileName;

	/**
	 * The factor by which the new texture will be scaled.
	 */
	private float textureScale;

	private int imageWidth;

	private int imageHeight;

	private int textureWidth;

	private int textureHeight;

	private CompressedTextureReader.Format format;

	private boolean loaded;

	private static final int STEX_HEADER_LENGTH = 12;

	public static long scaleTime;

	public static long cacheWriteTime;

	/**
	 * Resolves the name through AutomaticTextureDataProvider.automaticName and returns null when
	 * that yields null or an empty string, so callers must check the result.
	 */
	public static ScaledImageDataProvider createWithName(String filename, float scale) {
		String name = AutomaticTextureDataProvider.automaticName(filename);
		return name == null || name.length() == 0 ? null : new ScaledImageDataProvider(name, scale);
	}

	/**
	 * Uses the same naming as the load path, so a true result means load will find the file
	 * through loadScaledTextureFromCache.
	 */
	public static boolean checkScaledDataExists(String filename, float scale) {
		if (scale == 1.0f) {
			// No scaled copy is needed at scale 1.
			return true;
		}
		String scaledName = cachedImageName(filename, scale);
		return Store.dataExists(scaledName, Store.StoreLocationType.CACHE);
	}

	private ScaledImageDataProvider(String fileName, float scale) {
		this.fileName = fileName;
		this.textureScale = scale;
		loaded = false;
	}

	/**
	 * Constructor for restoring from saved state; the fields are filled in by initWithStateLoader.
	 * 
	 * @param loader
	 */
	private ScaledImageDataProvider(PLStateLoader loader) {
	}

	/**
	 * Restores the file name and scale from saved state.
	 */
	public void initWithStateLoader(PLStateLoader loader) {
		fileName = loader.getString("filename");
		textureScale = loader.getFloat("scale");
	}

	/**
	 * Writes the same two keys that initWithStateLoader reads; neither the loaded flag nor the
	 * native object is saved, so a restored provider must be loaded again.
	 */
	public void saveState(PLStateSaver saver) {
		saver.putString("filename", fileName);
		saver.putFloat("scale", textureScale);
	}

	/**
	 * Synchronized so that concurrent callers do not both build a native provider; once loaded,
	 * further calls return at once until unload clears the flag.
	 */
	public synchronized void load() {
		if (loaded) {
			return;
		}
		// The cache is tried first because a hit skips decoding and scaling the full-size source.
		boolean ready = loadScaledTextureFromCache();
		if (!ready) {
			ready = createScaledTexture();
		}
		if (!ready) {
			Log.tagW("ScaledImageDataProvider", "Could not retrieve scaled image %s", fileName);
		}
		// On failure loaded stays false, so the next call tries both the cache and the source
		// again.
		loaded = ready;
	}

	public void unload() {
		if (provider != 0) {
			// Invalidating first keeps the garbage-collection cleanup from destroying the same
			// pointer a second time after the direct destroy below.
			destructionReference.invalidate();
			nativeDestroy(provider);
			provider = 0;
		}
		loaded = false;
	}

	public int getTextureWidth() {
		return textureWidth;
	}

	public int getTextureHeight() {
		return textureHeight;
	}

	public int getImageWidth() {
		return imageWidth;
	}

	public int getImageHeight() {
		return imageHeight;
	}

	public int setupTexture() {
		return 0;
	}

	public boolean isOpaque() {
		boolean opaque = false;
		// Requires a prior successful load, because format is null until then and switching on
		// null throws; the three listed formats have no alpha channel.
		switch (format) {
		case L8:
		case RGB565:
		case RGB888:
			opaque = true;
			break;
		default:
			opaque = false;
		}
		return opaque;
	}

	public boolean adjustTransform(float[] matrix3x3) {
		return false;
	}

	public void copyTexture(int textureUnit) {
		if (provider == 0) {
			throw new IllegalStateException("You must not call copyTexture on a ScaledImageDataProvider that is not loaded!");
		}
		copyTexture(provider, textureUnit);
	}

	private native void copyTexture(long nativePointer, int textureUnit);

	public interface CachedImageFilter {
		/**
		 * Determines whether a cached file should be deleted.
		 */
		public boolean deleteCacheFile(String filename, String scaleDescriptor);
	}

	private boolean loadScaledTextureFromCache() {
		File scaledImageFile = Store.getFileIfDataExists(cachedImageName(fileName, textureScale), Store.StoreLocationType.CACHE);
		if (scaledImageFile == null) {
			return false;
		}
		provider = createProviderFromCache(scaledImageFile.getAbsolutePath());
		if (provider != 0) {
			destructionReference = new NativeObjectDestructionReference(this, provider, DESTROYER_OF_SCALED_PROVIDERS);
			imageWidth = getImageWidth(provider);
			imageHeight = getImageHeight(provider);
			textureWidth = getTextureWidth(provider);
			textureHeight = getTextureHeight(provider);
			// The native format code is used as an ordinal into CompressedTextureReader.Format, so
			// the native numbering must follow the enum order.
			format = CompressedTextureReader.Format.values()[getFormat(provider)];
		}
		return (provider != 0);
	}

	/**
	 * Returns false when the source has a zero dimension or native scaling yields no provider; the
	 * finally block frees a JPEG reader if an exception leaves it open.
	 */
	private boolean createScaledTexture() {
		Bitmap bitmap = null;
		CompressedTextureReader reader = null;
		long jpegReader = 0;
		try {
			String name = fileName.toLowerCase();
			int origWidth, origHeight;
			if (name.endsWith(".ctx")) {
				reader = new CompressedTextureReader(fileName);
				origWidth = reader.getImageWidth();
				origHeight = reader.getImageHeight();
			} else if (Build.VERSION.SDK_INT < 29 && (name.endsWith(".jpg") || name.endsWith(".jpeg"))) {
				// Below API 29, JPEG files go through the native reader; on newer releases they
				// take the Bitmap branch below.
				jpegReader = openJPEG(new NativeResource(fileName));
				if (jpegReader == 0) {
					throw new RuntimeException("Couldn't load jpeg");
				}
				origWidth = getJPEGWidth(jpegReader);
				origHeight = getJPEGHeight(jpegReader);
			} else {
				bitmap = ResourceLoader.getInstance().loadBitmapNamed(fileName);
				origWidth = bitmap.getWidth();
				origHeight = bitmap.getHeight();
				// A bitmap with no reported config is copied to ARGB_8888 so the native scaler
				// receives a known pixel layout.
				if (bitmap.getConfig() == null) {
					bitmap = bitmap.copy(Bitmap.Config.ARGB_8888, false);
				}
			}
			if (origWidth == 0 || origHeight == 0) {
				Log.tagW("ScaledImageDataProvider", "Image to be scaled has a dimension of 0. (perhaps it failed to load?)");
				return false;
			}
			// Rounds to the nearest pixel: 1000x750 at scale 0.33 gives (int)330.5 = 330 and
			// (int)248.0 = 248.
			imageWidth = (int) (origWidth * textureScale + 0.5f);
			imageHeight = (int) (origHeight * textureScale + 0.5f);
			// A result of 0 is raised to 1, e.g. a 1-pixel edge at scale 0.3 gives (int)0.8 = 0,
			// so native code never gets an empty dimension.
			if (imageWidth == 0) {
				imageWidth = 1;
			}
			if (imageHeight == 0) {
				imageHeight = 1;
			}
			if (bitmap != null) {
				provider = createProviderFromBitmap(bitmap, imageWidth, imageHeight);
			} else if (reader != null) {
				provider = createProviderFromCTX(reader.getNativeObject(), imageWidth, imageHeight);
				reader.getNativeObject();
			} else {
				provider = createProviderFromJPEG(jpegReader, imageWidth, imageHeight);
				destroyJPEG(jpegReader);
				// Reset to 0 so the finally block does not destroy the same reader again.
				jpegReader = 0;
			}
			if (bitmap != null) {
				bitmap.recycle();
			}
			if (provider != 0) {
				textureWidth = getTextureWidth(provider);
				textureHeight = getTextureHeight(provider);
				format = CompressedTextureReader.Format.values()[getFormat(provider)];
				destructionReference = new NativeObjectDestructionReference(this, provider, DESTROYER_OF_SCALED_PROVIDERS);
				String cachedImageName = cachedImageName(fileName, textureScale);
				// The written file is what a later load finds through loadScaledTextureFromCache.
				writeImageToCacheDirectory(provider, Store.getFile(cachedImageName, Store.StoreLocationType.CACHE).getAbsolutePath());
			}
			return provider != 0;
		} finally {
			if (jpegReader != 0) {
				destroyJPEG(jpegReader);
			}
		}
	}

	private native long createProviderFromBitmap(Bitmap bitmap, int width, int height);

	private native long createProviderFromJPEG(long nativeJPEGReader, int width, int height);

	private native long createProviderFromCTX(long nativeCTXReader, int width, int height);

	private native int getImageWidth(long nativePointer);

	private native int getImageHeight(long nativePointer);

	private native int getTextureWidth(long nativePointer);

	private native int getTextureHeight(long nativePointer);

	private native int getFormat(long nativePointer);

	private native boolean writeImageToCacheDirectory(long nativePointer, String fileName);

	private native long createProviderFromCache(String fileName);

	private static native void nativeDestroy(long nativePointer);

	private native int getJPEGWidth(long pointerToRead);

	private native int getJPEGHeight(long pointerToRead);

	private native long openJPEG(NativeResource buffer);

	private native void destroyJPEG(long pointerToRead);

	/**
	 * Drops the text after the last dot, turns '/' and ':' into '_' to make a flat file name, and
	 * appends the scale with two decimals, so ui/icons/star.png at 0.5 becomes
	 * ui_icons_star-0.50.stex.
	 */
	private static String cachedImageName(String sourceFileName, float scale) {
		int extensionStart = sourceFileName.lastIndexOf('.');
		if (extensionStart == -1) {
			extensionStart = sourceFileName.length();
		}
		String realFileName = sourceFileName.substring(0, extensionStart);
		realFileName = realFileName.replace('/', '_');
		realFileName = realFileName.replace(':', '_');
		return String.format("%s-%.2f.stex", realFileName, scale);
	}

	/**
	 * Deletes cached images. A cached file is deleted if its scale is not among the given scales,
	 * or if its name is in the given list of images.
	 * 
	 * @param cachedImagesToKeep
	 */
	public static void clearCachedImages(String[] cachedImagesToKeep, float[] imagesScalesToClear) {
		// With a null scale list every .stex file is deleted through a null filter; otherwise each
		// scale is formatted with the same %.2f pattern as cachedImageName so it compares equal to
		// the scale part of file names.
		String[] cachedImagesToClear = null;
		String[] cachedScales = null;
		if (imagesScalesToClear != null) {
			cachedScales = new String[imagesScalesToClear.length];
		}
		if (imagesScalesToClear != null) {
			for (int i = 0; i < imagesScalesToClear.length; i++) {
				cachedScales[i] = String.format("%.2f", imagesScalesToClear[i]);
			}
			if (cachedImagesToKeep == null) {
				cachedImagesToClear = null;
			} else {
				// The names copied here are matched against the cached name without its scale
				// suffix, and a match means the file is deleted.
				cachedImagesToClear = new String[cachedImagesToKeep.length];
			}
			if (cachedImagesToKeep != null) {
				for (int i = 0; i < cachedImagesToKeep.length; i++) {
					cachedImagesToClear[i] = cachedImagesToKeep[i];
				}
			}
			final String[] cachedScalesAsStrings = cachedScales;
			final String[] cachedImagesAsStrings = cachedImagesToClear;
			clearCachedImages(new CachedImageFilter() {
				public boolean deleteCacheFile(String filename, String scaleDescriptor) {
					if (!CollectionUtil.arrayContainsObjectEqualTo(cachedScalesAsStrings, scaleDescriptor)) {
						// Files with a scale that is not listed are deleted.
						return true;
					}
					if (cachedImagesAsStrings != null && CollectionUtil.arrayContainsObjectEqualTo(cachedImagesAsStrings, filename)) {
						return true;
					}
					return false;
				}
			});
		} else {
			clearCachedImages(null);
		}
	}

	/**
	 * Deletes the cache files that pass the filter criteria.
	 * 
	 * @param filter
	 */
	public static void clearCachedImages(CachedImageFilter filter) {
		// Only .stex entries are considered, and with a null filter every one of them is deleted.
		String[] cachedImages = Store.getFiles(null, Store.StoreLocationType.CACHE);
		int count = 0;
		for (int i = 0; i < cachedImages.length; i++) {
			String cachedImage = cachedImages[i];
			if (!cachedImage.endsWith(".stex")) {
				continue;
			}
			if (filter != null) {
				// lastIndexOf keeps hyphens in the base name intact: a-b-0.50.stex gives the base
				// a-b and the scale 0.50.
				int scaleStart = cachedImage.lastIndexOf('-');
				// Names without a recognizable scale part are deleted without asking the filter.
				if (scaleStart >= 1 && scaleStart < cachedImage.length() - 5) {
					String scale = cachedImage.substring(scaleStart + 1, cachedImage.length() - ".stex".length());
					if (!filter.deleteCacheFile(cachedImage.substring(0, scaleStart), scale)) {
						continue;
					}
				}
			}
			// Collect the files to delete at the front of the array.
			cachedImages[count] = cachedImage;
			count++;
		}
		// Deletion runs after the scan, using the collected names kept at the front of the listing
		// array.
		for (int i = 0; i < count; i++) {
			Store.getFile(cachedImages[i], Store.StoreLocationType.CACHE).delete();
		}
	}
}
