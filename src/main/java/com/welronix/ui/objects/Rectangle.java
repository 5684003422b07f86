/*
 * Draws a flat rectangle centred at the origin in the XY plane as a four-vertex triangle strip,
 * with optional texture coordinates. The unit corner tables are scaled by width and height into
 * two direct float buffers that each instance owns. createVertices refills both buffers whenever
 * the size or flip changes and attaches the vertex array. setTexture attaches the texture array
 * only while a texture is set. Width, height and flip are saved only when they differ from the
 * defaults.
 */
package com.welronix.ui.objects;

import android.opengl.GLES11;

import com.welronix.system.saving.StateSaverException;
import com.welronix.system.saving.propertylist.PLStateLoader;
import com.welronix.system.saving.propertylist.PLStateSaver;
import com.welronix.ui.Object3D;
import com.welronix.ui.gl.GLArray;
import com.welronix.ui.gl.GLBridge;
import com.welronix.ui.gl.Texture2D;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

/**
 * A two dimensional rectangle whose size can be set by created new Rectangle objects.
 */

public class Rectangle extends Object3D {
	private static final int VERTEX_COUNT = 4;
	/**
	 * Corner order bottom-left, bottom-right, top-left, top-right forms two triangles when drawn
	 * as a strip.
	 */
	private static final float[] UNIT_VERTICES = {
		-0.5f,  -0.5f,  
		0.5f,  -0.5f,  
		-0.5f,   0.5f,  
		0.5f,   0.5f
	};
	/**
	 * The same corners with x mirrored, which flips the rectangle horizontally.
	 */
	private static final float[] UNIT_VERTICES_FLIPPED = {
		0.5f,  -0.5f,  
		-0.5f,  -0.5f,  
		0.5f,   0.5f,  
		-0.5f,   0.5f
	};
	/**
	 * V runs from 1 at the bottom to 0 at the top, so the image is not drawn upside down.
	 */
	private static final float[] UNIT_TEXTURE_COORDINATES = {
		0, 1,
		1, 1,
		0, 0,
		1, 0
	};
	private static final float[] UNIT_TEXTURE_COORDINATES_FLIPPED = {
		1, 1,
		0, 1,
		1, 0,
		0, 0
	};

	private float width;
	private float height;
	private boolean flipped;
	
	private GLArray textureArray;
	
	/**
	 * Direct buffers in native byte order, as GL client arrays need; each holds 8 floats, two per
	 * corner.
	 */
	private final FloatBuffer VERTEX_BUFFER;
	
	private final FloatBuffer TEXTURE_BUFFER;
	
	public Rectangle(float width, float height, boolean flipped) {
		//32 bytes: 4 vertices with two floats (x and y) each
		ByteBuffer byteBuffer = ByteBuffer.allocateDirect(VERTEX_COUNT * Float.SIZE / 4);
		byteBuffer.order(ByteOrder.nativeOrder());
		VERTEX_BUFFER = byteBuffer.asFloatBuffer();
		
		
		byteBuffer = ByteBuffer.allocateDirect(VERTEX_COUNT * Float.SIZE / 4);
		byteBuffer.order(ByteOrder.nativeOrder());
		TEXTURE_BUFFER = byteBuffer.asFloatBuffer();
		
		this.width = width;
		this.height = height;
		this.flipped = flipped;
		createVertices();		
	}
	
	/**
	 * Allocates the buffers but leaves them empty; initWithStateLoader reads the size and calls
	 * createVertices.
	 */
	protected Rectangle(PLStateLoader loader) {
		super(loader);
		
		//32 bytes: 4 vertices with two floats (x and y) each
		ByteBuffer byteBuffer = ByteBuffer.allocateDirect(VERTEX_COUNT * Float.SIZE / 4);
		byteBuffer.order(ByteOrder.nativeOrder());
		VERTEX_BUFFER = byteBuffer.asFloatBuffer();
		
		
		byteBuffer = ByteBuffer.allocateDirect(VERTEX_COUNT * Float.SIZE / 4);
		byteBuffer.order(ByteOrder.nativeOrder());
		TEXTURE_BUFFER = byteBuffer.asFloatBuffer();
	}
    /**
     * Creates a new Rectangle with the given width and height.
     *
     * @param width The width of the Rectangle.
     * @param height The height of the Rectangle.
     */
	public Rectangle(float width, float height) {
		this(width, height, false);
	}
	
	public void initWithStateLoader(PLStateLoader loader) throws StateSaverException {
		width = loader.getFloat("width", 1);
		height = loader.getFloat("height", 1);
		flipped = loader.getBoolean("flipped");
		createVertices();
		super.initWithStateLoader(loader);
	}
	
	public void saveState(PLStateSaver saver) throws StateSaverException {
		super.saveState(saver);
		// Defaults are not written, because the loader falls back to a width and height of 1 when
		// a key is absent.
		if (width != 1)
			saver.putFloat("width", width);
		if (height != 1)
			saver.putFloat("height", height);
		if (flipped)
			saver.putBoolean("flipped", flipped);
	}
	
	/**
	 * Both the unit positions and the texture coordinates are multiplied by width and height. A 2
	 * by 3 rectangle therefore gets corners at plus or minus 1 and plus or minus 1.5, and texture
	 * coordinates up to 2 and 3.
	 */
	private void createVertices() {
		float[] vertices = new float[UNIT_VERTICES.length];
		float[] textureCoords = new float[UNIT_TEXTURE_COORDINATES.length];
		
		if (flipped) {
			System.arraycopy(UNIT_VERTICES_FLIPPED, 0, vertices, 0, UNIT_VERTICES_FLIPPED.length);
			System.arraycopy(UNIT_TEXTURE_COORDINATES_FLIPPED, 0, textureCoords, 0, UNIT_TEXTURE_COORDINATES_FLIPPED.length);
		} else {
			System.arraycopy(UNIT_VERTICES, 0, vertices, 0, UNIT_VERTICES.length);
			System.arraycopy(UNIT_TEXTURE_COORDINATES, 0, textureCoords, 0, UNIT_TEXTURE_COORDINATES.length);
		}
		
		for (int i = 0; i < VERTEX_COUNT; i++) {
			int element = i * 2; //two elements (x and y) for each vertex
			vertices[element] = width * vertices[element];
			vertices[element + 1] = height * vertices[element + 1];
			textureCoords[element] = textureCoords[element] * width;
			textureCoords[element + 1] = textureCoords[element + 1] * height;
		}
		((Buffer) VERTEX_BUFFER).rewind();
		VERTEX_BUFFER.put(vertices);
		((Buffer) VERTEX_BUFFER).rewind();
		
		// Stride 0 means the x and y pairs are tightly packed.
		setVertexArray(new GLArray(2, GLES11.GL_FLOAT, 0, 0, VERTEX_BUFFER));
		((Buffer) TEXTURE_BUFFER).rewind();
		TEXTURE_BUFFER.put(textureCoords);
		((Buffer) TEXTURE_BUFFER).rewind();
	}
	
	public void setTexture(Texture2D texture) {
		super.setTexture(texture);
		if (texture == null)
			setTextureArray(null);
		else {
			// One descriptor is made lazily and reused; it wraps TEXTURE_BUFFER, so later calls to
			// createVertices update the coordinates it points to.
			if (textureArray == null) {
				textureArray = new GLArray(2, GLES11.GL_FLOAT, 0, 0, TEXTURE_BUFFER);
			}
			setTextureArray(textureArray);

		}
	}
	
	public float getWidth() {
		return width;
	}
	
	public float getHeight() {
		return height;
	}
	
	public boolean isFlipped() {
		return flipped;
	}
	
	/**
	 * The bounds follow from the unit square being centred on the origin: each side extends half
	 * the size in each direction.
	 */
	public float getMinX() {
		return -width/2;
	}
	
	public float getMaxX() {
		return width / 2;
	}
	
	public float getMinY() {
		return -height/2;
	}
	
	public float getMaxY() {
		return height / 2;
	}
	
	@Override
	public float getMaxZ() {
		return 0;
	}
	
	@Override
	public float getMinZ() {
		return 0;
	}

	@Override
	protected void doRender() {
		GLBridge.gl.prepareToDraw();
		
		GLBridge.gl.glDrawArrays(GLES11.GL_TRIANGLE_STRIP, 0, 4);
	}
	
	@Override
	protected boolean getHasContent() {
		return true;
	}
	
}
