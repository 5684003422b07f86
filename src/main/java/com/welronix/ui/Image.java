package com.welronix.ui;

import com.welronix.system.layout.Layout;
import com.welronix.ui.gl.BitmapTextureDataProvider;
import com.welronix.ui.gl.ScaledImageDataProvider;
import com.welronix.ui.gl.Texture2D;
import com.welronix.ui.gl.TextureDataProvider;
import com.welronix.util.Dictionary;
import com.welronix.util.Log;
import com.welronix.util.Rect;
import com.welronix.util.Size;
import com.welronix.util.WeakOrderedCollection;
import com.welronix.util.WeakValueHashMap;

import java.util.Collection;
import java.util.HashMap;
import java.util.ListIterator;

/**
 * <p>
 * An Image is an object that represents a 2D image: a region of a
 * Texture2D object.
 * </p><p>
 * Images can be retrieved by name using {@link #getImage(String)}. The names
 * of images and their subimages can be read from the {@link Layout}, as well.
 * </p><p>
 * You can instantiate Image objects directly, too. The subclass
 * {@link Image.InvalidImage} is used when no image can be found for a name.
 */
public class Image {
	/**
	 * Sources are tried newest first, and the first non-null result wins.
	 */
	public static interface ImageSource {
		/**
		 * Creates a new image using the specified name.
		 * @param name The name of the image being created.
		 * @return The newly created image or <code>null</code> if a
		 * 	newly created image is not available.
		 */
		public Image createImage(String name);
	}
	/**
	 * This holds metadata from the layout, keyed by file name. DefaultImageSource reads scale and
	 * format from it.
	 */
	private static Dictionary bitmapMetadata;
	
	/**
	 * This records where a named subimage lies within its parent image, in pixels.
	 */
	private static class ImageRect {
		public int x;
		public int y;
		public int w;
		public int h;
		public String cacheName;
		public String parentCommonName;
		
		public ImageRect(String parent, int x, int y, int w, int h) {
			this.parentCommonName = parent;
			this.x = x;
			this.y = y;
			this.w = w;
			this.h = h;
			
			// Example: if the file map gives "a" for the parent, a rect at (4, 8) sized 16x32
			// yields "a/4/8/16/32".
			this.cacheName = Layout.getUniversalFileMap().getString(parent)+"/"+x+"/"+y+"/"+w+"/"+h;
		}
		@Override
		public String toString() {
			return "ImageRect: "+ cacheName;
		}
	}
	/**
	 * This maps each subimage name to its rect and is filled by loadFromLayout.
	 */
	private static final HashMap<String, ImageRect> imageRects = new HashMap<String, ImageRect>();
	private static WeakValueHashMap<String,Image> cache;
	private static ImageSource invalidImageSource;
	private static ImageSource defaultImageSource;
	private static WeakOrderedCollection<ImageSource> imageSources;

	private static Image invalidImage;

	/**
	 * Initializes the image statics: reads the subimages from the layout and
	 * sets up the cache and the image sources.
	 */
	public static void initStatics() {
		// Subimage rects are read before any lookup. InvalidImageSource is added first, so with
		// newest-first lookup it is tried last as the fallback.
		loadFromLayout();
		cache = new WeakValueHashMap<String,Image>();
		
		imageSources = new WeakOrderedCollection<ImageSource>();
		invalidImageSource = new InvalidImageSource();
		addImageSource(invalidImageSource);
		defaultImageSource = new DefaultImageSource();
		addImageSource(defaultImageSource);
	}
	private synchronized static void loadFromLayout() {
		bitmapMetadata = Layout.getUniversalMetadataMap();

		// For each file in the layout, register the subimages listed in its
		// metadata.
		Collection<String> premultis = Layout.getUniversalFileMap().keySet();
		// Files without metadata or without a subimages dictionary are skipped. A subimage name
		// found in several files keeps the last one read. Rect values are truncated to int.
		for (String premulti : premultis) {
			Dictionary pMDict = bitmapMetadata.getDictionary(premulti);

			if (pMDict == null)	continue;

			Dictionary subimages = pMDict.getDictionary("subimages");
			
			if (subimages == null) continue;

			Collection<String> subimageNames = subimages.keySet();

			for (String subimageName : subimageNames) {
				Rect imageRect = subimages.getRect(subimageName);

				if (imageRect != null) {
					ImageRect realIR = new ImageRect(premulti, (int)imageRect.x, (int)imageRect.y, (int)imageRect.width, (int)imageRect.height);
					imageRects.put(subimageName, realIR);
				} else {
					Log.tagW("Image", "Found stray key-value pair in subimage dictionary for %s: %s=%s",
							premulti, subimageName, subimages.getObject(subimageName));
				}
			}
		}
	}

	/**
	 * Gets the image for the specified name, from the cache if possible.
	 * Otherwise subimages are cut from their parent image, and other images
	 * are created by the image sources, the most recently added first.
	 * @param name The name of the image.
	 * @return The image, an invalid image if none can be found, or
	 * 	<code>null</code> if name is <code>null</code>.
	 */
	public synchronized static Image getImage(String name) {
		if (name == null) {
			return null;
		}
		
		ImageRect realImage = imageRects.get(name);

		Image image = cache.get(name);
		if (image == null) {
			if (realImage == null) {
				synchronized (imageSources) {
					// Iterating backwards gives later sources precedence. InvalidImageSource, held
					// in a static field, returns a new image on every call, so the loop ends with
					// a non-null image.
					ListIterator<ImageSource> it = imageSources.listIterator(true);
					while (it.hasPrevious()) {
						ImageSource source = it.previous();
						image = source.createImage(name);
						if (image != null) break;
					}
				}
			} else {
				// The parent is looked up by name, which may create and cache it. The subimage is
				// then cut relative to the parent's own offset.
				image =  getImage(realImage.parentCommonName).getSubimage(realImage.x, realImage.y, realImage.w, realImage.h);
			}
		
			// Naming the image puts it in the cache under that name.
			image.setImageName(name);
		}
		return image;
	}
	
	/**
	 * Sets the image whose texture invalid images use.
	 */
	public static void setInvalidImage(Image image) {
		invalidImage = image;
	}
	
	/**
	 * Get the image whose texture invalid images use.
	 * @return The image for invalid images. May be <code>null</code> if
	 * 	it has not been set.
	 */
	public static Image getInvalidImage() {
		return invalidImage;
	}

	/**
	 * @param name The name of the image. @see Layout
	 * @return If the image is in cache, return the image represented by name. If not, null.
	 */
	public synchronized static Image getCachedImage(String name) {
		return cache.get(name);
	}
	
	private static void addImageSource(ImageSource source) {
		synchronized (imageSources) {
			imageSources.add(source);
		}
	}
	
	private static void removeImageSource(ImageSource source) {
		synchronized (imageSources) {
			imageSources.remove(source);
		}
	}

	private Texture2D texture;
	private float left, right, top, bottom;
	private int w, h;
	private int x, y;
	private String imageName;

	/**
	 * Creates an image covering its whole texture.
	 */
	private Image() {
		left = 0;
		right = 1;
		top = 0;
		bottom = 1;
	}

	/**
	 * Creates an image wrapped around the specified texture.
	 * @param texture Non-null texture to wrap.
	 */
	public Image(Texture2D texture) {
		this();
		this.texture = texture;
		this.w = texture.getWidth();
		this.h = texture.getHeight();
	}

	/**
	 * Create an image from a region of a texture.
	 * @param texture The base texture.
	 * @param x The x position in the texture.
	 * @param y The y position in the texture.
	 * @param w The width of the region in pixels.
	 * @param h The height of the region in pixels.
	 */
	public Image(Texture2D texture, int x, int y, int w, int h) {
		this.texture = texture;
		float width = texture.getWidth();
		float height = texture.getHeight();
		// Float division gives texture coordinates. Example: width 256, x 64 and w 32 give left
		// 0.25 and right 0.375.
		left = x/width;
		right = (x + w)/width;
		top = y/height;
		bottom = (y + h)/height;

		this.w = w;
		this.h = h;
		this.x = x;
		this.y = y;
	}

	public Image getSubimage(int x, int y, int width, int height) {
		// Offsets are relative to this image, so a subimage of a subimage still lands in the right
		// place in the shared texture.
		Image image = new Image(texture, this.x+x, this.y+y, width, height);
		image.imageName = imageName;
		return image;
	}

	/**
	 * @return The X position in the texture this image is drawn from.
	 */
	public int getX() {
		return x;
	}

	/**
	 * @return The Y position in the texture this image is drawn from.
	 */
	public int getY() {
		return y;
	}

	/**
	 * @return The width in pixels of this image.
	 */
	public int getWidth() {
		return w;
	}

	/**
	 * @return The height in pixels of this image.
	 */
	public int getHeight() {
		return h;
	}

	/**
	 * @return The Size of this image.
	 */
	public Size getSize() {
		return new Size(w, h);
	}

	/**
	 * @return The left position of this image's texture, from 0 to 1.
	 */
	public float getLeft() {
		return left;
	}

	/**
	 * @return The top position of this image's texture, from 0 to 1.
	 */
	public float getTop() {
		return top;
	}

	/**
	 * @return The bottom position of this image's texture, from 0 to 1.
	 */
	public float getBottom() {
		return bottom;
	}

	/**
	 * @return The right position of this image's texture, from 0 to 1.
	 */
	public float getRight() {
		return right;
	}

	/**
	 * @return The bound texture.
	 */
	public Texture2D getTexture() {
		return texture;
	}

	/**
	 * @return The name of this image.
	 */
	public String getImageName() {
		return imageName;
	}
	
	public synchronized void setImageName(String newName) {
		// The old name is removed from the cache if it maps to this image, and the new one added,
		// so a name maps to the image that last took it.
		if (imageName != null && cache.get(imageName) == this) {
			cache.remove(imageName);
		}
		imageName = newName;
		if (imageName != null) {
			cache.put(imageName, this);
		}
	}

	@Override
	public String toString() {
		return imageName + getSize();
	}

	private static class InvalidImageSource implements ImageSource {

		@Override
		public Image createImage(String name) {
			Log.tagW("Image", "No image found for image named %s", name);
			return new InvalidImage();
		}
		
	}
	private static class DefaultImageSource implements ImageSource {
		@Override
		public Image createImage(String keyName) {
			Texture2D tex;
			if ((tex = Texture2D.getTextureForKey(keyName)) == null) {
				Dictionary metaData = bitmapMetadata.getDictionary(keyName, true);
				
				float scale = metaData.getFloat("scale", Layout.DEFAULT_IMAGE_SCALE);
				TextureDataProvider provider;
				// Scaled images go through ScaledImageDataProvider. Only unscaled images use the
				// format from the metadata.
				if (scale != 1) {
					provider = ScaledImageDataProvider.createWithName(keyName, scale);
				} else {
					String formatStr = metaData.getString("format", null);
					BitmapTextureDataProvider.Format format = BitmapTextureDataProvider.Format.getFormatFromString(formatStr);
					provider = Texture2D.textureProviderForFilename(keyName, format);
				}
				
				if (provider != null) {
					tex = Texture2D.createTextureWithProvider(provider, keyName);
				}
			}
			if (tex != null) {
				return new Image(tex);
			}
			// Returning null lets getImage fall through to the next source.
			return null;
		}
	}

	/**
	 * A special Image used when an image can't be found. It uses the invalid
	 * image's texture, or the invalid texture if no invalid image is set, and
	 * any subimage is another InvalidImage.
	 */
	public static class InvalidImage extends Image {
		@Override
		public Image getSubimage(int x, int y, int width, int height) {
			// Any region of an invalid image is again a whole invalid image, with no offsets.
			return new InvalidImage();
		}

		@Override
		public Texture2D getTexture() {
			// The texture is resolved on each call, so a later setInvalidImage also affects
			// existing invalid images.
			if (invalidImage == null) {
				return Texture2D.getInvalidTexture();
			}
			return invalidImage.texture;
		}

		@Override
		public int getWidth() {
			// The size follows the texture, since the private constructor leaves w and h at 0.
			return getTexture().getWidth();
		}

		@Override
		public int getHeight() {
			return getTexture().getHeight();
		}

		@Override
		public Size getSize() {
			return new Size(getWidth(), getHeight());
		}
	}
}
