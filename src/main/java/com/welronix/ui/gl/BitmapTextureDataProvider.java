package com.welronix.ui.gl;

import android.graphics.Bitmap;
import android.graphics.Canvas;

import com.welronix.system.ResourceLoader;
import com.welronix.system.saving.propertylist.PLSavable;
import com.welronix.system.saving.propertylist.PLStateLoader;
import com.welronix.system.saving.propertylist.PLStateSaver;
import com.welronix.util.Log;
import com.welronix.util.MathUtilities;

import java.nio.ByteBuffer;

import javax.microedition.khronos.opengles.GL10;

/**
 * This is a base implementation of a {@link TextureDataProvider} that is backed by a {@link Bitmap}.
 */
public abstract class BitmapTextureDataProvider implements TextureDataProvider {
	/**
	 * This enumeration represents the known formats for textures.
	 */
	public static enum Format {
		/**
		 * Chooses a format automatically. The selection is {@link Format#OPAQUE} if the {@link Bitmap} is not <code>null</code>
		 * and doesn't have any alpha data, otherwise it's {@link Format#TRANSPARENT}.
		 */
		AUTO {
			// AUTO is built with the no-argument constructor, so its own glFormat and glType stay
			// 0; these overrides pick OPAQUE or TRANSPARENT for each bitmap instead.
			@Override
			public int getGLFormat(Bitmap bitmap) {
				// A null bitmap counts as transparent. OPAQUE's fields are read at call time, so
				// setDefaultFormats also changes what AUTO yields.
				if (bitmap != null && !bitmap.hasAlpha()) {
					return OPAQUE.glFormat;
				}
				return TRANSPARENT.glFormat;
			}

			@Override
			public int getGLType(Bitmap bitmap) {
				if (bitmap != null && !bitmap.hasAlpha()) {
					return OPAQUE.glType;
				}
				return TRANSPARENT.glType;
			}
		},
		/**
		 * A texture without alpha data, represented with OpenGL format/type of GL_RGB/GL_UNSIGNED_SHORT_5_6_5
		 */
		OPAQUE(GL10.GL_RGB, GL10.GL_UNSIGNED_SHORT_5_6_5),
		/**
		 * A texture with alpha data, represented with OpenGL format/type of GL_RGBA/GL_UNSIGNED_SHORT_4_4_4_4
		 */
		TRANSPARENT(GL10.GL_RGBA, GL10.GL_UNSIGNED_SHORT_4_4_4_4),
		/**
		 * A texture with alpha data, represented with OpenGL format/type of GL_RGBA/GL_UNSIGNED_SHORT_4_4_4_4
		 */
		RGBA4444(GL10.GL_RGBA, GL10.GL_UNSIGNED_SHORT_4_4_4_4),
		/**
		 * A texture with alpha data, represented with OpenGL format/type of GL_RGBA/GL_UNSIGNED_SHORT_5_5_5_1
		 */
		RGBA5551(GL10.GL_RGBA, GL10.GL_UNSIGNED_SHORT_5_5_5_1),
		/**
		 * A texture without alpha data, represented with OpenGL format/type of GL_RGB/GL_UNSIGNED_SHORT_5_6_5
		 */
		RGB565(GL10.GL_RGB, GL10.GL_UNSIGNED_SHORT_5_6_5),
		/**
		 * A texture with alpha data, represented with OpenGL format/type of GL_RGBA/GL_UNSIGNED_BYTE
		 */
		RGBA8888(GL10.GL_RGBA, GL10.GL_UNSIGNED_BYTE),
		/**
		 * A texture without alpha data, represented with OpenGL format/type of GL_RGB/GL_UNSIGNED_BYTE
		 */
		RGB888(GL10.GL_RGB, GL10.GL_UNSIGNED_BYTE),
		/**
		 * An alpha-only texture, represented with OpenGL format/type of GL_ALPHA/GL_UNSIGNED_BYTE
		 */
		A8(GL10.GL_ALPHA, GL10.GL_UNSIGNED_BYTE),
		/**
		 * A luminance+alpha texture, represented with OpenGL format/type of GL_LUMINANCE_ALPHA/GL_UNSIGNED_BYTE
		 */
		AL88(GL10.GL_LUMINANCE_ALPHA, GL10.GL_UNSIGNED_BYTE),
		/**
		 * A luminance-only texture, represented with OpenGL format/type of GL_LUMINANCE/GL_UNSIGNED_BYTE
		 */
		L8(GL10.GL_LUMINANCE, GL10.GL_UNSIGNED_BYTE);
		
		/**
		 * Not final: setDefaultFormats rewrites the values held by OPAQUE and TRANSPARENT, and
		 * since enum constants are shared the change reaches every user in the process.
		 */
		private int glFormat, glType;
		Format() {}
		Format(int glFormat, int glType) {
			this.glFormat = glFormat;
			this.glType = glType;
		}
		public int getGLFormat(Bitmap bitmap) {
			return glFormat;
		}
		public int getGLType(Bitmap bitmap) {
			return glType;
		}
		
		/**
		 * Rejects an opaque format that carries alpha and a transparent one without it. A glFormat
		 * of 0 means AUTO, which is rejected for both. Only the GL values are copied, so
		 * OPAQUE.name() is unchanged and still maps back through getFormatFromString.
		 */
		public static void setDefaultFormats(Format opaqueFormat, Format transparentFormat) {
			if (opaqueFormat.glFormat == GL10.GL_RGBA || opaqueFormat.glFormat == GL10.GL_ALPHA || opaqueFormat.glFormat == GL10.GL_LUMINANCE_ALPHA || opaqueFormat.glFormat == 0) {
				throw new IllegalArgumentException("opaqueFormat is not opaque");
			}
			if (transparentFormat.glFormat == GL10.GL_RGB || transparentFormat.glFormat == GL10.GL_LUMINANCE || transparentFormat.glFormat == 0) {
				throw new IllegalArgumentException("transparentFormat is not transparent");
			}

			OPAQUE.glFormat = opaqueFormat.glFormat;
			OPAQUE.glType = opaqueFormat.glType;
			TRANSPARENT.glFormat = transparentFormat.glFormat;
			TRANSPARENT.glType = transparentFormat.glType;
		}
		
		public static Format getFormatFromString(String formatName) {
			if (formatName == null)
				return AUTO;
			// Interning lets the == comparisons below match the literal names, which are interned
			// constants. Matching ignores case, and a name written by Format.name() maps back to
			// the same constant.
			formatName = formatName.toUpperCase().intern();
			if (formatName == "RGBA8888")
				return RGBA8888;
			else if (formatName == "RGB888")
				return RGB888;
			else if (formatName == "AUTO")
				return AUTO;
			else if (formatName == "TRANSPARENT")
				return TRANSPARENT;
			else if (formatName == "L8")
				return L8;
			else if (formatName == "AL88")
				return AL88;
			else if (formatName == "A8")
				return A8;
			else if (formatName == "RGBA4444")
				return RGBA4444;
			else if (formatName == "RGB565")
				return RGB565;
			else if (formatName == "RGBA5551")
				return RGBA5551;
			else if (formatName == "OPAQUE")
				return OPAQUE;
			// Unknown names fall back to AUTO after a warning instead of failing; null returns
			// AUTO with no warning.
			Log.tagW("BitmapTextureDataProvider", "Unrecognized format string: \"%s\"", formatName);
			return AUTO;
		}
	}

	/**
	 * Loads its bitmap from a named resource each time load() runs and recycles it when done, so
	 * it can be unloaded and loaded again.
	 */
	private static class BitmapFileTextureDataProvider extends BitmapTextureDataProvider implements PLSavable {
		private static ResourceLoader resourceLoader = ResourceLoader.getInstance();
		private String imageName;
		
		@Override
		protected String getImageName() {
			return imageName;
		}

		public BitmapFileTextureDataProvider(Format representation, String imageName) {
			super(representation);
			this.imageName = imageName;
		}
		
		/**
		 * Only the format is read here; the file name is set afterwards in initWithStateLoader.
		 */
		BitmapFileTextureDataProvider(PLStateLoader stateLoader) {
			super(Format.getFormatFromString(stateLoader.getString("format")));
		}
		@Override
		public void initWithStateLoader(PLStateLoader stateLoader) {
			imageName = stateLoader.getString("filename");
		}
		@Override
		public void saveState(PLStateSaver stateSaver) {
			stateSaver.put("format", representation.name());
			stateSaver.put("filename", imageName);
		}

		@Override
		protected Bitmap loadBitmap() {
			// A missing or unreadable image becomes an exception rather than a null, so load()
			// never receives null from this subclass.
			Bitmap result = resourceLoader.loadBitmapNamed(imageName);
			if (result == null)
				throw new RuntimeException("The specified image file ("+imageName+") does not exist or could not be loaded.");
			return result;
		}
		
		@Override
		protected void unloadBitmap(Bitmap bitmap) {
			bitmap.recycle();
		}
	}
	
	/**
	 * Creates a TextureDataProvider from the given file name using the given format.
	 */
	public static BitmapTextureDataProvider createWithName(String filename, Format representation) {
		return new BitmapFileTextureDataProvider(representation, filename);
	}

	/**
	 * Creates a TextureDataProvider from the given bitmap using the given format.
	 */
	public static BitmapTextureDataProvider createWithBitmap(final Bitmap bitmap, Format representation) {
		// Hands back the same caller-owned bitmap on every load. The default unloadBitmap does
		// nothing, so this bitmap is never recycled here.
		return new BitmapTextureDataProvider(representation) {
			@Override
			protected Bitmap loadBitmap() {
				return bitmap;
			}
		};
	}
	
	/**
	 * width and height stay 0 until load() runs. format and type are the GL values actually
	 * uploaded, which load() may change from those of representation.
	 */
	Format representation;
	private int width, height;
	private byte[] data;
	private Bitmap preparedBitmap;
	private int format, type;
	
	protected String getImageName() {
		return "<bitmap>";
	}
	
	/**
	 * Creates a BitmapTextureDataProvider backed by a particular bitmap with the given format. The bitmap is not yet loaded.
	 * Of course, the provided format must be legal (e.g. if you specify {@link Format#RGB888} with a bitmap that has
	 * alpha data, the alpha data will be lost).
	 * @param format The format of the data to store in the texture
	 */
	public BitmapTextureDataProvider(Format format) {
		this.representation = format;
	}

	abstract protected Bitmap loadBitmap();

	/* (non-Javadoc)
	 * @see com.welronix.ui.gl.TextureDataProvider#getImageHeight()
	 */
	public int getImageHeight() {
		return height;
	}

	/* (non-Javadoc)
	 * @see com.welronix.ui.gl.TextureDataProvider#getImageWidth()
	 */
	public int getImageWidth() {
		return width;
	}
	
	/* (non-Javadoc)
	 * @see com.welronix.ui.gl.TextureDataProvider#getTextureHeight()
	 */
	public int getTextureHeight() {
		// Without non-power-of-two support the texture is padded up, e.g. an image 100 high gets a
		// texture 128 high.
		if (Texture2D.getNonPowerOfTwoTexturesSupported()) {
			return height;
		} else {
			return MathUtilities.nextPowerOfTwo(height);
		}
	}

	/* (non-Javadoc)
	 * @see com.welronix.ui.gl.TextureDataProvider#getTextureWidth()
	 */
	public int getTextureWidth() {
		if (Texture2D.getNonPowerOfTwoTexturesSupported()) {
			return width;
		} else {
			return MathUtilities.nextPowerOfTwo(width);
		}
	}

	/**
	 * Does nothing if already loaded. unload() clears both data and preparedBitmap, so a later
	 * call loads again.
	 */
	public synchronized void load() {
		if (data != null || preparedBitmap != null) {
			return;
		}

		Bitmap bitmap = loadBitmap();
		
		// The GL format is chosen only after loading because AUTO inspects the bitmap's alpha. The
		// bitmap must not be null, since it is dereferenced just below.
		format = representation.getGLFormat(bitmap);
		type = representation.getGLType(bitmap);
		
		width = bitmap.getWidth();
		height = bitmap.getHeight();
		
		// Types an Android bitmap config can hold are uploaded from a bitmap through GLUtils. The
		// rest (5551, RGB888, luminance, luminance-alpha) and bitmaps one pixel wide or narrower
		// are packed into a byte array.
		boolean makePreparedBitmap = true;
		if (type == GL10.GL_UNSIGNED_SHORT_4_4_4_4 ||
				type == GL10.GL_UNSIGNED_SHORT_5_6_5 ||
				(type == GL10.GL_UNSIGNED_BYTE && (format == GL10.GL_RGBA || format == GL10.GL_ALPHA))) {
			if (width <= 1) {
				makePreparedBitmap = false;
			}
		} else {
			makePreparedBitmap = false;
		}
		
		if (!makePreparedBitmap) {
			data = createImageDataFromBitmap(bitmap, representation);
		} else {
			Bitmap.Config config;
			if (type == GL10.GL_UNSIGNED_SHORT_5_6_5) {
				config = Bitmap.Config.RGB_565;
			} else if (type == GL10.GL_UNSIGNED_BYTE && format == GL10.GL_ALPHA) {
				config = Bitmap.Config.ALPHA_8;
			} else {
				// Only 4444 and RGBA8888 reach here. Both are drawn into an ARGB_8888 bitmap and
				// uploaded at 8 bits per channel, so a 4444 request keeps full precision on this
				// path.
				config = Bitmap.Config.ARGB_8888;
				format = GL10.GL_RGBA;
				type = GL10.GL_UNSIGNED_BYTE;
			}
			
			// The source bitmap is reused only when no power-of-two padding is needed and its
			// config already matches; otherwise it is drawn into a new bitmap of texture size.
			if (Texture2D.getNonPowerOfTwoTexturesSupported() && bitmap.getConfig() == config) {
				preparedBitmap = bitmap;
			} else {
				preparedBitmap = Bitmap.createBitmap(getTextureWidth(), getTextureHeight(), config);
				// Density 0 turns off density scaling, so drawBitmap copies pixels one to one at
				// the top-left and the padding to the right and below keeps the cleared value.
				preparedBitmap.setDensity(0);
				Canvas canvas = new Canvas(preparedBitmap);
				if (type != GL10.GL_UNSIGNED_SHORT_5_6_5) {
					// Clear to transparent black before drawing the source bitmap.
					canvas.drawARGB(0, 0, 0, 0);
				}
				canvas.drawBitmap(bitmap, 0, 0, null);
			}
		}
		
		// Release the source unless it became the prepared bitmap, which is then held until
		// unload().
		if (preparedBitmap != bitmap) {
			unloadBitmap(bitmap);
		}
	}
	

	/* (non-Javadoc)
	 * @see com.welronix.ui.gl.TextureDataProvider#copyTexture(int)
	 */
	public void copyTexture(int textureTarget) {
		if (data != null) {
			// GL reads from native memory, so the array is copied into a new direct buffer on
			// every call.
			// Packed rows use an even pixel stride for 1- and 2-byte pixels and no padding
			// otherwise, so the unpack alignment is set to match and restored afterwards.
			int bpp = getOutputBytesPerPixel(format, type);
			int alignment = bpp == 1 ? 2 : (bpp == 3 ? 1 : 4);
			if (alignment != 4) {
				GLBridge.gl.glPixelStorei(GL10.GL_UNPACK_ALIGNMENT, alignment);
			}
			GLBridge.gl.glTexImage2D(textureTarget, 0, format, getTextureWidth(), getTextureHeight(), 0, format, type, ByteBuffer.allocateDirect(data.length).put(data).position(0));
			if (alignment != 4) {
				GLBridge.gl.glPixelStorei(GL10.GL_UNPACK_ALIGNMENT, 4);
			}
		} else if (preparedBitmap != null) {
			// E.g. a 3-pixel-wide RGB565 bitmap has 6-byte rows, not a multiple of 4, so alignment
			// is set to 1 for this upload and restored afterwards.
			boolean changePixelStore = (preparedBitmap.getWidth() * getOutputBytesPerPixel(format, type)) % 4 != 0;

			if (changePixelStore) {
				// OpenGL defaults to assuming each row in the texture is a multiple of 4 bytes. Since we may not meet that requirement,
				// we need to let OpenGL know that our rows are not necessarily that long.
				GLBridge.gl.glPixelStorei(GL10.GL_UNPACK_ALIGNMENT, 1);
			}
			
			android.opengl.GLUtils.texImage2D(textureTarget, 0, format, preparedBitmap, type, 0);
			
			if (changePixelStore) {
				// Set the GL_UNPACK_ALIGNMENT back to the OpenGL default of 4.
				GLBridge.gl.glPixelStorei(GL10.GL_UNPACK_ALIGNMENT, 4);
			}
		} else {
			throw new IllegalStateException("Don't call copyTexture() without first calling load!");
		}		
	}
	
	public int setupTexture() {
		return 0;
	}

	protected void unloadBitmap(Bitmap bitmap) {
		// Hook for subclasses to unload the bitmap when we're done with it.
	}

	/* (non-Javadoc)
	 * @see com.welronix.ui.gl.TextureDataProvider#unload()
	 */
	public void unload() {
		data = null;
		if (preparedBitmap != null) {
			// With non-power-of-two support the prepared bitmap may be the source bitmap itself,
			// so it goes back through unloadBitmap. Without that support it is always a copy made
			// in load().
			if (Texture2D.getNonPowerOfTwoTexturesSupported()) {
				unloadBitmap(preparedBitmap);
			} else {
				preparedBitmap.recycle();
			}
			preparedBitmap = null;
		}
	}

	public boolean isOpaque() {
		// Reflects the uploaded format, so it is false before load().
		return format == GL10.GL_RGB || format == GL10.GL_LUMINANCE;
	}

	private static byte[] createImageDataFromBitmap(Bitmap bitmap, BitmapTextureDataProvider.Format representation) {
		int width = bitmap.getWidth();
		int height = bitmap.getHeight();
		int textureWidth, textureHeight;
		if (!Texture2D.getNonPowerOfTwoTexturesSupported()) {
			textureWidth = MathUtilities.nextPowerOfTwo(width);
			textureHeight = MathUtilities.nextPowerOfTwo(height);
		} else {
			textureWidth = width;
			textureHeight = height;
		}
		
		// getPixels yields one int per pixel packed as ARGB, alpha in the top byte; all packing
		// below depends on that layout.
		int intData[] = new int[width*height];
		bitmap.getPixels(intData, 0, width, 0, 0, width, height);
		
		if (representation == Format.AUTO) {
			if (bitmap.hasAlpha()) {
				representation = Format.TRANSPARENT;
			} else {
				representation = Format.OPAQUE;
			}
		}
		
		return packIntToByte(intData, representation.getGLFormat(bitmap), representation.getGLType(bitmap), width, height, textureWidth, textureHeight);
	}
	
	/**
	 * Packs ARGB ints into rows of textureWidth pixels (made even when bpp is 1 or 2), bpp bytes each. Padding starts
	 * at 0, then the last row and column are repeated into it. Returns null for a format/type pair
	 * it cannot pack.
	 */
	private static byte[] packIntToByte(int[] intData, int glFormat, int glType, int w, int h, int textureWidth, int textureHeight) {
		int bpp = getOutputBytesPerPixel(glFormat, glType);

		if (bpp <= 2 && textureWidth%2 == 1) { // The textureWidth is used to calculate the rowLength in the texture; for 1- and 2-byte pixels it is made a multiple of 2.
			// We actually don't need the extra pixel to exist in the data, but the stride must match the unpack alignment used in copyTexture.
			textureWidth += 1;
		}
		// Example: a 5x3 RGB565 image without non-power-of-two support gets textureWidth 8,
		// textureHeight 4, and 8*4*2 = 64 bytes.
		byte[] result = new byte[textureWidth*textureHeight*bpp];
		
		int p, input_stride, output_stride, x, y;
		
		switch (glFormat) {
			case GL10.GL_ALPHA:
				if (glType == GL10.GL_UNSIGNED_BYTE) {
					p = 0;
					input_stride = 0;
					output_stride = 0;
					for (y = 0; y < h; y++) {
						input_stride = y*w;
						output_stride = y*textureWidth;
						for (x = 0; x < w; x++) {
							p = input_stride+x;
							result[output_stride+x] = (byte)(intData[p] >>> 24);
						}
					}
				} else {
					Log.tagW("BitmapTextureDataProvider", "Unsupported type for GL_ALPHA: %d", glType);
					return null;
				}
				break;
			case GL10.GL_LUMINANCE:
				if (glType == GL10.GL_UNSIGNED_BYTE) {
					p = 0;
					input_stride = 0;
					output_stride = 0;
					final int oneThird = 85; // About 256/3, so (sum*oneThird)>>>8 averages the three channels.
					int red, green, blue;
					for (y = 0; y < h; y++) {
						input_stride = y*w;
						output_stride = y*textureWidth;
						for (x = 0; x < w; x++) {
							p = input_stride+x;
							red =   (intData[p] >>> 16)&0xFF;
							green = (intData[p] >>> 8)&0xFF;
							blue =  (intData[p] >>> 0)&0xFF;
							// (r+g+b+3)*85>>>8 maps white to (768*85)>>>8 = 255 and black to
							// (3*85)>>>8 = 0.
							result[output_stride+x] = (byte)(((red+green+blue+3)*oneThird)>>>8);
						}
					}
				} else {
					Log.tagW("BitmapTextureDataProvider", "Unsupported type for GL_LUMINANCE: %d", glType);
					return null;
				}
				break;
			case GL10.GL_LUMINANCE_ALPHA:
				if (glType == GL10.GL_UNSIGNED_BYTE) {
					p = 0;
					input_stride = 0;
					output_stride = 0;
					final int oneThird = 85; // About 256/3, so (sum*oneThird)>>>8 averages the three channels.
					int red, green, blue, alpha;
					for (y = 0; y < h; y++) {
						input_stride = y*w;
						output_stride = y*textureWidth*2;
						for (x = 0; x < w; x++) {
							p = input_stride+x;
							red =   (intData[p] >>> 16)&0xFF;
							green = (intData[p] >>> 8)&0xFF;
							blue =  (intData[p] >>> 0)&0xFF;
							alpha =  (intData[p] >>> 24);
							// Luminance is premultiplied by (alpha+1)/256: opaque white gives
							// 768*85*256>>>16 = 255, and alpha 0 gives 0.
							result[output_stride+2*x] = (byte)(((red+green+blue+3)*oneThird*(alpha+1))>>>16);
							result[output_stride+2*x+1] = (byte)(alpha);
						}
					}
				} else {
					Log.tagW("BitmapTextureDataProvider", "Unsupported type for GL_LUMINANCE_ALPHA: %d", glType);
					return null;
				}
				break;
			case GL10.GL_RGB:
				if (glType == GL10.GL_UNSIGNED_SHORT_5_6_5) {
					p = 0;
					input_stride = 0;
					output_stride = 0;
					byte red, green, blue;
					for (y = 0; y < h; y++) {
						input_stride = y*w;
						output_stride = y*textureWidth*2;
						for (x = 0; x < w; x++) {
							p = input_stride+x;
							// Builds the 5-6-5 short RRRRRGGG GGGBBBBB from the top bits of each
							// channel, stored low byte first as a little-endian short.
							red = (byte)(((intData[p]>>>16)&0xF8) | ((intData[p]>>>13)&0x7));
							green = (byte)(((intData[p]>>>3)&0x1F) | ((intData[p]>>>5)&0xE0));
							result[output_stride+2*x] = green;
							result[output_stride+2*x+1] = red;
						}
					}
				} else if (glType == GL10.GL_UNSIGNED_BYTE) {
					p = 0;
					input_stride = 0;
					output_stride = 0;
					for (y = 0; y < h; y++) {
						input_stride = y*w;
						output_stride = y*textureWidth*3;
						for (x = 0; x < w; x++) {
							p = input_stride+x;
							result[output_stride+3*x] = (byte)((intData[p] >>> 16)&0xFF);
							result[output_stride+3*x+1] = (byte)((intData[p] >>> 8)&0xFF);
							result[output_stride+3*x+2] = (byte)(intData[p]&0xFF);
						}
					}
				} else {
					Log.tagW("BitmapTextureDataProvider", "Unsupported type for GL_RGB: %d", glType);
					return null;
				}
				break;
			case GL10.GL_RGBA:
				if (glType == GL10.GL_UNSIGNED_SHORT_4_4_4_4) {
					int b0, b1;
					input_stride = 0;
					output_stride = 0;
					for (y = 0; y < h; y++) {
						input_stride = y*w;
						output_stride = y*textureWidth*2;
						for (x = 0; x < w; x++) {
							p = input_stride+x;
							// Each colour nibble is premultiplied by (a+1)/16, where a is the
							// 4-bit alpha: opaque white packs to 0xFF, 0xFF, and a = 0 forces the
							// colour to 0. The short is RRRRGGGG BBBBAAAA, low byte first.
							final int a = intData[p]>>>28;//alpha
							final int alpha = a+1;
							b0 = ((intData[p]>>>4)&0xF)*alpha&0xF0|intData[p]>>>28&0xF;//blue+alpha
							b1 = ((intData[p]>>>20)&0xF)*alpha&0xF0|(intData[p]&0xF000)*alpha>>>16;//red+green
							
							result[output_stride+2*x] = (byte)(b0);
							result[output_stride+2*x+1] = (byte)(b1);
						}
					}
				} else if (glType == GL10.GL_UNSIGNED_SHORT_5_5_5_1) {
					int b0, b1;
					input_stride = 0;
					output_stride = 0;
					for (y = 0; y < h; y++) {
						input_stride = y*w;
						output_stride = y*textureWidth*2;
						for (x = 0; x < w; x++) {
							p = input_stride+x;
							// mask is all ones when alpha is at least 128 and 0 otherwise, so
							// pixels below half alpha become transparent black. The alpha bit is
							// always set before masking.
							final int mask = -(intData[p]>>>31);
							// Low byte GGBBBBBA, high byte RRRRRGGG of the 5-5-5-1 short.
							b0 = ((intData[p]>>>2)&0x3E)|((intData[p]>>>5)&0xC0)|1;//green+blue+alpha
							b1 = ((intData[p]>>>16)&0xF8)|((intData[p]>>>13)&0x7);//red+green
							
							result[output_stride+2*x] = (byte)(b0&mask);
							result[output_stride+2*x+1] = (byte)(b1&mask);
						}
					}
				} else {
					Log.tagW("BitmapTextureDataProvider", "Unsupported type for GL_RGBA: %d", glType);
					return null;
				}
				break;
			default:
				Log.tagW("BitmapTextureDataProvider", "Unsupported format: %d", glFormat);
				return null;
		}
		
		// Sampling just past the image edge then reads edge pixels rather than zero padding. Only
		// one row and one column are repeated.
		if (textureHeight > h) { // The row below the image repeats the last row of pixels.
			System.arraycopy(result, bpp*textureWidth*(h-1), result, bpp*textureWidth*h, bpp*w);
		}
		
		if (textureWidth > w) { // The column right of the image repeats the last column of pixels.
			// The row pass runs first, so when the column pass covers row h it also fills the
			// corner pixel.
			if (textureHeight > h) {
				y = h+1;
			} else {
				y = h;
			}
			// y --> 0 reads as y-- > 0, visiting rows y-1 down to 0.
			for (; y --> 0;) {
				System.arraycopy(result, bpp*(y*textureWidth+w-1), result, bpp*(y*textureWidth+w), bpp);
			}
		}
		return result;
	}
	
	/**
	 * Any packed 16-bit type is 2 bytes. Among UNSIGNED_BYTE formats, GL_ALPHA and GL_LUMINANCE
	 * fall to 1.
	 */
	private static int getOutputBytesPerPixel(int glFormat, int glType) {
		if (glType == GL10.GL_UNSIGNED_BYTE) {
			if (glFormat == GL10.GL_RGB) {
				return 3;
			} else if (glFormat == GL10.GL_RGBA) {
				return 4;
			} else if (glFormat == GL10.GL_LUMINANCE_ALPHA) {
				return 2;
			} else {
				return 1;
			}
		} else {
			return 2;
		}
	}	

	public boolean adjustTransform(float[] textureTransform) {
		return false;
	}

}
