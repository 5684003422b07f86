package com.welronix.ui.gl;

import com.welronix.system.saving.propertylist.PLSavable;
import com.welronix.system.saving.propertylist.PLStateLoader;
import com.welronix.system.saving.propertylist.PLStateSaver;
import com.welronix.ui.CompressedTextureReader;
import com.welronix.util.MathUtilities;
import com.welronix.util.NativeObjectDestroyer;
import com.welronix.util.NativeObjectDestructionReference;

import java.nio.Buffer;

import javax.microedition.khronos.opengles.GL10;

/**
 * This class implements a {@link TextureDataProvider} that loads textures, PVRTC-compressed or not, through a
 * {@link CompressedTextureReader}.
 *
 * Only the file name is saved in its state, so a saved instance reloads from that file rather than from a buffer
 * returned by an overridden {@link #loadBuffer()}.
 */
public class CompressedTextureDataProvider implements TextureDataProvider, PLSavable {

	/**
	 * Format and sizes are recomputed from the reader on every load(); only the file name
	 * persists.
	 */
	private String fileName;
	
	private CompressedTextureReader readFile;
	/**
	 * Set only for PVRTC data. glFormat is then left 0 and glType holds the compressed format
	 * constant.
	 */
	boolean compressed;
	private int glFormat, glType;
	private int textureWidth, textureHeight;
	private int imageWidth, imageHeight;
	
	private int unpackAlignment;
	
	private int mipMapLevels;
	
	/**
	 * 0 when no padded copy was made; the upload then reads straight from the reader.
	 */
	private long preparedNativeData;
	private NativeObjectDestructionReference currentDestructionReference;

	/**
	 * Creates a CompressedTextureDataProvider from saved state. The file name is read in {@link #initWithStateLoader(PLStateLoader)}.
	 * @param load the state loader
	 */
	protected CompressedTextureDataProvider(PLStateLoader load) {
		
	}
	
	protected CompressedTextureDataProvider() {
		
	}

	public void initWithStateLoader(PLStateLoader stateLoader) {
		fileName = stateLoader.getString("filename");
	}
	
	public void saveState(PLStateSaver stateSaver) {
		stateSaver.putString("filename", fileName);
	}

	/**
	 * Creates a CompressedTextureDataProvider that loads data from a file.
	 * @param filename The name of the file to load
	 * @return a new {@link CompressedTextureDataProvider} that loads data from a file.
	 */
	public static CompressedTextureDataProvider createWithName(String filename) {
		CompressedTextureDataProvider result = new CompressedTextureDataProvider();
		result.fileName = filename;
		return result;
	}
	
	public int setupTexture() {
		return 0;
	}
	
	/**
	 * Subclasses return in-memory data here; null means load from fileName.
	 */
	public Buffer loadBuffer() {
		return null;
	}

	/**
	 * A non-null reader means already loaded; unload() clears it.
	 */
	synchronized public void load() {
		if (readFile != null) {
			return;
		}
		
		Buffer buffer = loadBuffer();
		if (buffer != null) {
			readFile = new CompressedTextureReader(buffer);
		} else {
			readFile = new CompressedTextureReader(fileName);
		}
		
		CompressedTextureReader.Format format;
		imageWidth = readFile.getImageWidth();
		imageHeight = readFile.getImageHeight();
		textureWidth = readFile.getTextureWidth();
		textureHeight = readFile.getTextureHeight();
		format = readFile.getFormat();

		switch (format) {
		case RGBA8888:
		case RGB888:
		case LA88:
		case L8:
		case A8:
			glType = GL10.GL_UNSIGNED_BYTE;
			break;
		case RGB565:
			glType = GL10.GL_UNSIGNED_SHORT_5_6_5;
			break;
		case RGBA5551:
			glType = GL10.GL_UNSIGNED_SHORT_5_5_5_1;
			break;
		case RGBA4444:
			glType = GL10.GL_UNSIGNED_SHORT_4_4_4_4;
			break;
		// For PVRTC, glType holds the compressed format constant: the 4bpp one when the reader
		// reports 4 bits per pixel, else the 2bpp one.
		case PVRTCRGB:
			if (readFile.getBitsPerPixel() == 4) {
				glType = GL_COMPRESSED_RGB_PVRTC_4BPPV1_IMG;
			} else {
				glType = GL_COMPRESSED_RGB_PVRTC_2BPPV1_IMG;
			}
			break;
		case PVRTCRGBA:
			if (readFile.getBitsPerPixel() == 4) {
				glType = GL_COMPRESSED_RGBA_PVRTC_4BPPV1_IMG;
			} else {
				glType = GL_COMPRESSED_RGBA_PVRTC_2BPPV1_IMG;
			}
			break;
		default:
			break;
		}

		switch (format) {
		case RGBA8888:
		case RGBA5551:
		case RGBA4444:
			glFormat = GL10.GL_RGBA;
			break;
		case RGB888:
		case RGB565:
			glFormat = GL10.GL_RGB;
			break;
		case LA88:
			glFormat = GL10.GL_LUMINANCE_ALPHA;
			break;
		case L8:
			glFormat = GL10.GL_LUMINANCE;
			break;
		case A8:
			glFormat = GL10.GL_ALPHA;
			break;
		case PVRTCRGB:
		case PVRTCRGBA:
			compressed = true;
			break;
		default:
			break;
		}
		
		boolean nonPowerOfTwoSupported = Texture2D.getNonPowerOfTwoTexturesSupported();
		boolean powerOfTwo = !nonPowerOfTwoSupported;
		// PVRTC data, and 8-bit L8 or A8 data needing no power-of-two padding, upload from the
		// reader with 1-byte alignment and no prepared copy.
		if (compressed
				|| ((format == CompressedTextureReader.Format.L8 || format == CompressedTextureReader.Format.A8) && readFile.getBitsPerPixel() == 8 && (nonPowerOfTwoSupported || (MathUtilities.isPowerOfTwo(imageWidth) && MathUtilities.isPowerOfTwo(imageHeight))))) {
			unpackAlignment = 1;
		} else {
			int bytesPerPixel = format.getPaletteEntrySize();
			int textureWidthInBytes, textureHeightInPixels;
			if (!nonPowerOfTwoSupported) {
				textureWidthInBytes = bytesPerPixel*MathUtilities.nextPowerOfTwo(imageWidth);
				// With 3 bytes per pixel and width 5, 15 bytes per row pad to 16. Without
				// non-power-of-two support the width first rises from 5 to 8, giving 24 bytes.
				if ((textureWidthInBytes) % 4 != 0) { // Pad each row to a multiple of 4 bytes.
					textureWidthInBytes += 4-(textureWidthInBytes) % 4;
				}
				textureHeightInPixels = MathUtilities.nextPowerOfTwo(imageHeight);
			} else {
				textureWidthInBytes = bytesPerPixel*imageWidth;
				if ((textureWidthInBytes) % 4 != 0) { // Pad each row to a multiple of 4 bytes.
					textureWidthInBytes += 4-(textureWidthInBytes) % 4;
				}
				textureHeightInPixels = imageHeight;
			}

			int totalSize = textureWidthInBytes*textureHeightInPixels;
			unpackAlignment = 4;
			
			// powerOfTwo asks the native side to expand the image to power-of-two size; totalSize
			// is the padded buffer size computed above.
			preparedNativeData = prepareNativeData(readFile.getNativeObject(), totalSize, powerOfTwo);
			// Frees the native data if this object is collected without unload(). unload()
			// invalidates the reference so the data is not freed twice.
			currentDestructionReference = new NativeObjectDestructionReference(this, preparedNativeData, DESTROYER_OF_PREPARED_DATA);
			// Sizes reported to GL follow the padded copy rather than the reader's values.
			if (!nonPowerOfTwoSupported) {
				textureWidth = MathUtilities.nextPowerOfTwo(imageWidth);
				textureHeight = MathUtilities.nextPowerOfTwo(imageHeight);
			} else {
				textureWidth = imageWidth;
				textureHeight = imageHeight;
			}
		}
	}

	private static native long prepareNativeData(long nativeObject, int totalSize, boolean expandToPowerOfTwo);
	
	private static final NativeObjectDestroyer DESTROYER_OF_PREPARED_DATA = new NativeObjectDestroyer() {
		public void destroy(long nativeData) {
			if (nativeData != 0) {
				deleteNativeData(nativeData);
			}
		}
	};

	private static native void deleteNativeData(long nativeData);

	public void unload() {
		if (preparedNativeData != 0) {
			final long nativeData = preparedNativeData;
			deleteNativeData(nativeData);
			preparedNativeData = 0;
			currentDestructionReference.invalidate();
		}
		readFile = null;
		// Runs even when nothing was loaded, so a subclass's unloadBuffer must tolerate that.
		unloadBuffer();
	}

	/**
	 * If the texture was loaded from a Buffer, it will not be able to reload itself if unload() and load() are called.
	 * Therefore, if it should be reloadable, a subclass should use this method to do any necessary cleanup for the Buffer
	 * that was returned by loadBuffer() (such as releasing references to it).
	 */
	public void unloadBuffer() { }
	
	public int getImageHeight() {
		return imageHeight;
	}
	
	public int getImageWidth() {
		return imageWidth;
	}

	public int getTextureHeight() {
		return textureHeight;
	}

	public int getTextureWidth() {
		return textureWidth;
	}

	/**
	 * load() must have run first; the reader is dereferenced here.
	 */
	public void copyTexture(int textureTarget) {
		nativeCopyTexture(readFile.getNativeObject(), preparedNativeData, compressed, textureTarget, textureWidth, textureHeight, unpackAlignment, glFormat, glType);
	}

	private static native void nativeCopyTexture(long nativeCompressedReader, long preparedNativeData, boolean compressed, int textureTarget, int textureWidth, int textureHeight, int unpackAlignment, int glFormat, int glType);

	public boolean isOpaque() {
		// PVRTC leaves glFormat 0, so its opacity is read from glType.
		return glFormat == GL10.GL_RGB || glFormat == GL10.GL_LUMINANCE || glType == GL_COMPRESSED_RGB_PVRTC_2BPPV1_IMG || glType == GL_COMPRESSED_RGB_PVRTC_4BPPV1_IMG;
	}
	
	public boolean adjustTransform(float[] textureTransform) {
		return false;
	}
	
	/**
	 * Enum values of the GL_IMG_texture_compression_pvrtc extension, which GL10 does not define.
	 */
	private static final int GL_COMPRESSED_RGB_PVRTC_4BPPV1_IMG = 0x8C00;
	private static final int GL_COMPRESSED_RGB_PVRTC_2BPPV1_IMG = 0x8C01;
	private static final int GL_COMPRESSED_RGBA_PVRTC_4BPPV1_IMG = 0x8C02;
	private static final int GL_COMPRESSED_RGBA_PVRTC_2BPPV1_IMG = 0x8C03;
}
