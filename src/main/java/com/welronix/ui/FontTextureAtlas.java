package com.welronix.ui;

import com.welronix.ui.gl.BitmapTextureDataProvider.Format;
import com.welronix.ui.gl.Texture2D;
import com.welronix.ui.gl.TextureDataProvider;

import java.util.HashMap;
import java.util.Map;

/**
 * The texture atlas of a {@link Font}: its texture is the font's glyph image, and each glyph is a
 * subtexture at the place the font file gives for it. A Label draws its characters as sprites of
 * this atlas.
 */
public class FontTextureAtlas extends TextureAtlas {
	/**
	 * One atlas per font. Fonts are themselves cached, so this keeps one texture per font image.
	 */
	private static final Map<Font, FontTextureAtlas> fontAtlases = new HashMap<Font, FontTextureAtlas>();

	private final Font font;

	/**
	 * Built as glyphs are first asked for, indexed by glyph.
	 */
	private final SubtextureInfo[] glyphInfos;

	private FontTextureAtlas(Font font) {
		this.font = font;
		TextureDataProvider provider = Texture2D.textureProviderForFilename(font.getImageName(), Format.TRANSPARENT);
		if (provider != null) {
			texture = Texture2D.createTextureWithProvider(provider, font.getImageName());
		} else {
			texture = Texture2D.getInvalidTexture();
		}
		// infoForGlyph accepts glyph == glyphCount, so there is one slot more than glyphs.
		glyphInfos = new SubtextureInfo[font.getGlyphCount() + 1];
	}

	/**
	 * Get the atlas of a font, creating it the first time.
	 * @param font The font, or null.
	 * @return The font's atlas, or null for a null font.
	 */
	public static FontTextureAtlas getAtlasForFont(Font font) {
		if (font == null) {
			return null;
		}
		synchronized (fontAtlases) {
			FontTextureAtlas atlas = fontAtlases.get(font);
			if (atlas == null) {
				atlas = new FontTextureAtlas(font);
				fontAtlases.put(font, atlas);
			}
			return atlas;
		}
	}

	/**
	 * Get the subtexture of a glyph. The font gives the glyph's upper left corner in the image,
	 * with y growing downwards, so the glyph spans y to y + height. Like the atlas files, the
	 * returned y is the larger vertical edge.
	 * @param glyph The glyph number in the font.
	 * @return The subtexture information of the glyph.
	 */
	public SubtextureInfo getInfoForGlyph(short glyph) {
		SubtextureInfo info = glyphInfos[glyph];
		if (info == null) {
			Font.GlyphInfo glyphInfo = font.infoForGlyph(glyph);
			// The font stores unsigned shorts in short fields.
			int x = glyphInfo.x & 0xFFFF;
			int y = glyphInfo.y & 0xFFFF;
			int w = glyphInfo.width & 0xFFFF;
			int h = glyphInfo.height & 0xFFFF;
			float textureWidth = texture.getWidth();
			float textureHeight = texture.getHeight();
			info = new SubtextureInfo(x, y + h, w, h, x / textureWidth, y / textureHeight, (x + w) / textureWidth, (y + h) / textureHeight);
			glyphInfos[glyph] = info;
		}
		return info;
	}
}
