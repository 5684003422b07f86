/*
 * Wraps a native JPEG handle as a texture data source. load opens the named file resource once and
 * registers a destruction reference that can close the handle through DESTROYER_OF_JPEGS; unload
 * closes it directly and drops that reference. Image and texture sizes are 0 until the file is
 * loaded, and copyTexture needs a prior load. Only the file name is saved and restored through the
 * property-list state.
 */
package com.welronix.ui.gl;

import com.welronix.system.NativeResource;
import com.welronix.system.saving.propertylist.PLSavable;
import com.welronix.system.saving.propertylist.PLStateLoader;
import com.welronix.system.saving.propertylist.PLStateSaver;
import com.welronix.util.MathUtilities;
import com.welronix.util.NativeObjectDestroyer;
import com.welronix.util.NativeObjectDestructionReference;

/**
 * Provides data for a texture from a JPEG image file.
 */
public class JPEGTextureDataProvider implements TextureDataProvider, PLSavable {
	/**
	 * Native handle, where 0 means not open; every method checks it before making a native call.
	 */
	private long jpeg;
	private String name;

	/**
	 * This constructor sets nothing, so name stays null until initWithStateLoader runs.
	 */
	protected JPEGTextureDataProvider(PLStateLoader loader)
	{

	}

	@Override
	public void initWithStateLoader(PLStateLoader loader) {
		name = loader.getString("filename");
	}

	@Override
	public void saveState(PLStateSaver saver) {
		saver.putString("filename", name);
	}

	private NativeObjectDestructionReference destructionReference;

	/**
	 * Static, so the destroyer holds no enclosing provider and closes a handle from its native
	 * value alone.
	 */
	private static NativeObjectDestroyer DESTROYER_OF_JPEGS = new NativeObjectDestroyer(){
		@Override
		public void destroy(long nativeRef) {
			closeJPEG(nativeRef);
		}};



	/**
	 * Creates a new TextureDataProvider that provides texture data from a JPEG image file.
	 *
	 * @param filename The name of the JPEG file resource.
	 * @return The new TextureDataProvider.
	 */
	public static TextureDataProvider createWithName(String filename)
	{
		return new JPEGTextureDataProvider(filename);
	}

	public JPEGTextureDataProvider(String filename)
	{
		this.name = filename;
	}

	@Override
	public void load() 
	{
		// The zero check means repeated load calls open the file only once.
		if (jpeg == 0) {
			jpeg = openJPEG(new NativeResource(name));
			destructionReference = new NativeObjectDestructionReference(this, jpeg, DESTROYER_OF_JPEGS);
		}
	}

	@Override
	public void unload()
	{
		if (jpeg != 0)
		{
			// The handle is closed here directly, so the destruction reference is invalidated and
			// dropped along with it.
			closeJPEG(jpeg);
			jpeg = 0;
			destructionReference.invalidate();
			destructionReference = null;
		}
	}

	@Override
	public int getImageWidth()
	{
		if (jpeg == 0) {
			return 0;
		} else {
			return getImageWidth(jpeg);
		}
	}

	@Override
	public int getImageHeight()
	{
		if (jpeg == 0) {
			return 0;
		} else {
			return getImageHeight(jpeg);
		}
	}

	@Override
	public int getTextureWidth()
	{
		// With non-power-of-two support the texture is exactly the image size; otherwise the size
		// goes through nextPowerOfTwo.
		if (Texture2D.getNonPowerOfTwoTexturesSupported()) {
			return getImageWidth();
		}
		return MathUtilities.nextPowerOfTwo(getImageWidth()); 
	}

	@Override
	public int getTextureHeight()
	{
		if (Texture2D.getNonPowerOfTwoTexturesSupported()) {
			return getImageHeight();
		}
		return MathUtilities.nextPowerOfTwo(getImageHeight());
	}

	@Override
	public boolean isOpaque()
	{
		return true;
	}

	@Override
	public boolean adjustTransform(float[] transform)
	{
		return false;
	}

	@Override
	public int setupTexture()
	{
		return 0;
	}

	@Override
	public void copyTexture(int name)
	{
		if (jpeg == 0) {
			// An unopened handle is reported as a NullPointerException instead of passing 0 to
			// native code.
			throw new NullPointerException("JPEG not loaded.");
		} else {
			nativeCopyTexture(jpeg, name);
		}
	}

	private static native long openJPEG(NativeResource resource);
	private static native void closeJPEG(long jpeg);
	private static native int getImageWidth(long jpeg);
	private static native int getImageHeight(long jpeg);
	private static native void nativeCopyTexture(long jpeg, int destinationTexture);

}
