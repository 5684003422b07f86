/*
 * Wraps a native compressed-texture reader behind a long handle. Either constructor builds the
 * handle, from a named resource or from a buffer, and then doCommonInit rejects a zero handle and
 * ties it to this object with a destroyer that calls destroyCompressedTexture. Every getter passes
 * the handle to a native method, and getFormat also caches the result as an enum.
 */
package com.welronix.ui;

import com.welronix.system.NativeResource;
import com.welronix.util.NativeObjectDestroyer;
import com.welronix.util.NativeObjectDestructionReference;

import java.nio.Buffer;

public class CompressedTextureReader {
	/**
	 * The constructor argument is each format's palette entry size in bytes. The two PVRTC formats
	 * use 0.
	 */
	public static enum Format {
		RGBA8888 (4),
		RGB888 (3),
		RGB565 (2),
		RGBA5551 (2),
		RGBA4444 (2),
		PVRTCRGB (0),
		PVRTCRGBA (0),
		LA88 (2),
		L8 (1),
		A8 (1);

		private Format(int paletteEntrySizeInBytes) {
			this.paletteEntrySizeInBytes = paletteEntrySizeInBytes;
		}
		
		public int getPaletteEntrySize() {
			return paletteEntrySizeInBytes;
		}
		
		private final int paletteEntrySizeInBytes;
	}
	
	
	/**
	 * One shared destroyer for all readers. It receives the native handle, not the Java object, so
	 * it can free the texture without keeping the reader reachable.
	 */
	private static final NativeObjectDestroyer DESTROYER_OF_COMPRESSED_TEXTURES = new NativeObjectDestroyer() {
		@Override
		public void destroy(long nativeObject) {
			destroyCompressedTexture(nativeObject);
		}
	};
	
	public CompressedTextureReader (String filename) {
		textureReader = doNativeInitWithNativeResource(new NativeResource(filename));
		doCommonInit();
	}
	
	public CompressedTextureReader (Buffer data) {
		textureReader = doNativeInitWithBuffer(data);
		doCommonInit();
	}
	
	private void doCommonInit() {
		// A zero handle means native setup failed. Throwing here, before registration, means no
		// destroyer is ever attached to a zero handle.
		if(textureReader == 0)
			throw new RuntimeException("Native initialization failed.");
		
		new NativeObjectDestructionReference(this, textureReader, DESTROYER_OF_COMPRESSED_TEXTURES);
	}
	
	public int getImageWidth() {
		return getWidth(textureReader);
	}
	public int getImageHeight() {
		return getHeight(textureReader);
	}
	public int getTextureWidth() {
		return getTextureWidth(textureReader);
	}
	public int getTextureHeight() {
		return getTextureHeight(textureReader);
	}
	
	private Format format;
	public Format getFormat() {
		if(format == null) {
			int formatAsInteger = getFormat(textureReader);
			// The native integer is used as an index into the enum's declaration order, so
			// reordering Format changes the mapping. For example, 2 gives RGB565, and a value of
			// 10 or more throws ArrayIndexOutOfBoundsException.
			format = Format.values()[formatAsInteger];
		}
		return format;
	}
	
	public int getBitsPerPixel() {
		return getBitsPerPixel(textureReader);
	}
	
	public byte[] getPalette() {
		return getPalette(textureReader);
	}
	
	public byte[] getPaletteInternalFormat() {
		return getPaletteInternalFormat(textureReader);
	}
	
	public byte[] getImageData() {
		return getImageData(textureReader);
	}
	
	public byte[] getImageDataInternalFormat() {
		return getImageDataInternalFormat(textureReader);
	}
	
	public byte[] getImageDataIndexed() {
		return getImageDataIndexed(textureReader);
	}
	
	/**
	 * Returns the raw handle, which is only valid while this reader is reachable and its destroyer
	 * has not run.
	 */
	public long getNativeObject() {
		return textureReader;
	}
	
	private long textureReader;
	
	private static native void destroyCompressedTexture (long reader);
	
	private static native long doNativeInitWithNativeResource (NativeResource file);
	private static native long doNativeInitWithBuffer (Buffer data);
	private native int getWidth(long reader);
	private native int getHeight(long reader);
	private native int getTextureWidth(long reader);
	private native int getTextureHeight(long reader);
	private native int getFormat(long reader);
	private native int getBitsPerPixel(long reader);
	private native byte[] getPalette(long reader);
	private native byte[] getPaletteInternalFormat(long reader);
	private native byte[] getImageData(long reader);
	private native byte[] getImageDataInternalFormat(long reader);
	private native byte[] getImageDataIndexed(long reader);
}
