/*
 * Lets code that expects a TextureAtlas draw one whole Texture2D: any sprite name yields the same
 * entry, built once from the texture's width and height.
 */
package com.welronix.pbachallenge.object;

import com.welronix.ui.TextureAtlas;
import com.welronix.ui.gl.Texture2D;

/**
 * A TextureAtlas which holds only one subtexture.
 * 
 */
public class SingletonTextureAtlas extends TextureAtlas
{
	private final TextureAtlas.SubtextureInfo singletonInfo;

	public SingletonTextureAtlas(Texture2D texture)
	{
		this.texture = texture;
		singletonInfo = new TextureAtlas.SubtextureInfo(0, 0, texture.getWidth(), texture.getHeight(), 0, 0, 1, 1);
	}

	/** {@inheritDoc} */
	@Override
	public TextureAtlas.SubtextureInfo getInfoForSprite(String spriteName)
	{
		return singletonInfo;
	}
}
