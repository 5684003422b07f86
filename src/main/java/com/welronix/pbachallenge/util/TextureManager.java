/*
 * Loads textures through a cache keyed by path and the current global scale factor, falling back
 * to an invalid texture when nothing can be loaded.
 */
package com.welronix.pbachallenge.util;

import com.welronix.ui.gl.BitmapTextureDataProvider;
import com.welronix.ui.gl.ScaledImageDataProvider;
import com.welronix.ui.gl.Texture2D;
import com.welronix.ui.gl.TextureDataProvider;

public class TextureManager
{
	public static float textureScaleFactor = 1;
	
	public static Texture2D getTexture(String texturePath)
	{
		return getTexture(texturePath, BitmapTextureDataProvider.Format.RGB565);
	}
	
	public static Texture2D getTexture(String texturePath, BitmapTextureDataProvider.Format format)
	{
		if(texturePath == null)
			return Texture2D.getInvalidTexture();
		// The scale is part of the key, so "bg.png" at scale 1 is cached as "bg.png-1.0", and a
		// later scale change loads a fresh texture.
		return getTexture(texturePath, format, texturePath + "-" + textureScaleFactor);
	}
	
	public static Texture2D getTexture(String texturePath, BitmapTextureDataProvider.Format format, String key)
	{
		Texture2D ret = Texture2D.getTextureForKey(key);
		if(ret != null)
			return ret;
		
		TextureDataProvider provider;
		// Only at a scale of exactly 1 is the requested pixel format used; scaled images go
		// through ScaledImageDataProvider, which is not given the format.
		if(textureScaleFactor == 1)
			provider = Texture2D.textureProviderForFilename(texturePath, format);
		else
			provider = ScaledImageDataProvider.createWithName(texturePath, textureScaleFactor);
		// When no provider can be made, the shared invalid texture is returned and nothing is
		// created under the key.
		if(provider != null)
			ret = Texture2D.createTextureWithProvider(provider, key);
		else
			ret = Texture2D.getInvalidTexture();
		return ret;
	}
}
