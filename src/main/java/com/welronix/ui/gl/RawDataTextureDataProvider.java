/*
 * Supplies texture pixels from a caller-held buffer that is already in GL format. copyTexture
 * uploads the whole buffer as mip level 0 with glTexImage2D, using the same value for the internal
 * and the pixel format. Image and texture sizes are kept separately, so the image may fill only
 * part of a larger texture, and the load, unload and setup steps do nothing.
 */
package com.welronix.ui.gl;

import java.nio.Buffer;

import javax.microedition.khronos.opengles.GL10;

public class RawDataTextureDataProvider implements TextureDataProvider {

    private final Buffer imageData;
    private final int imageWidth;
    private final int imageHeight;
    private final int textureWidth;
    private final int textureHeight;
    /**
     * Used as both the internal format and the pixel format; GLES 2 requires the two to match.
     */
    private final int format;
    private final int type;

    public RawDataTextureDataProvider(Buffer imageData, int imageWidth, int imageHeight,
            int textureWidth, int textureHeight, int format, int type) {
        super();
        this.imageData = imageData;
        this.imageWidth = imageWidth;
        this.imageHeight = imageHeight;
        this.textureWidth = textureWidth;
        this.textureHeight = textureHeight;
        this.format = format;
        this.type = type;
    }

    @Override
    public boolean adjustTransform(float[] matrix) {
        return false;
    }

    @Override
    public void copyTexture(int target) {
        // Uploads at texture dimensions, so the buffer must hold textureWidth by textureHeight
        // pixels of this format and type, not just the image area.
        GLBridge.gl.glTexImage2D(target,
                0, // level
                this.format, // internal format
                this.textureWidth, this.textureHeight,
                0, // border
                this.format, // format
                this.type, // type
                this.imageData);
    }

    @Override
    public int getImageHeight() {
        return this.imageHeight;
    }

    @Override
    public int getImageWidth() {
        return this.imageWidth;
    }

    @Override
    public int getTextureHeight() {
        return this.textureHeight;
    }

    @Override
    public int getTextureWidth() {
        return this.textureWidth;
    }

    @Override
    public boolean isOpaque() {
        // Only formats without an alpha channel count as opaque; GL_RGBA or GL_ALPHA data is
        // treated as possibly transparent.
        return (this.format == GL10.GL_RGB) || (this.format == GL10.GL_LUMINANCE);
    }

    @Override
    public void load() {
    }

    @Override
    public int setupTexture() {
        // Returns 0 and creates no GL texture of its own.
        return 0;
    }

    @Override
    public void unload() {
    }

}
