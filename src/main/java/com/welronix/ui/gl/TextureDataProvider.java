package com.welronix.ui.gl;

/**
 * The source of a {@link Texture2D}'s pixels. The texture calls {@link #load()} to read the image
 * size and data, and on the renderer thread {@link #setupTexture()} and {@link #copyTexture(int)}
 * to put the data into GL, then {@link #unload()} to free it. A provider may be loaded again when
 * the GL context is lost.
 */
public interface TextureDataProvider {
	/**
	 * Load the image data, if it is not loaded yet.
	 */
	void load();

	/**
	 * Free the loaded image data. A later {@link #load()} reads it again.
	 */
	void unload();

	/**
	 * @return the width of the image in pixels.
	 */
	int getImageWidth();

	/**
	 * @return the height of the image in pixels.
	 */
	int getImageHeight();

	/**
	 * @return the width of the texture in pixels, which may be larger than the image, e.g. padded
	 *         to a power of two.
	 */
	int getTextureWidth();

	/**
	 * @return the height of the texture in pixels, which may be larger than the image.
	 */
	int getTextureHeight();

	/**
	 * @return <code>true</code> if the image has no transparent pixels.
	 */
	boolean isOpaque();

	/**
	 * Let the provider change the texture coordinate transform, e.g. to flip its image.
	 * @param transform a 4x4 texture matrix, changed in place.
	 * @return <code>true</code> if the transform was changed.
	 */
	boolean adjustTransform(float[] transform);

	/**
	 * Create the GL texture name, if the provider makes its own. Called on the renderer thread.
	 * @return the texture name, or 0 to let the texture generate one.
	 */
	int setupTexture();

	/**
	 * Copy the loaded data into the bound texture. Called on the renderer thread.
	 * @param target the texture target, e.g. GL_TEXTURE_2D.
	 */
	void copyTexture(int target);
}
