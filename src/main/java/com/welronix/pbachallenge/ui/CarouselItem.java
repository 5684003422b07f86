/*
 * Draws the view as one or two horizontal quads whose vertex alpha fades across the width between
 * the two x positions given to setFadePoints. On each render, setupVertices picks the quad layout
 * and calls addQuad to fill the static vertex and index arrays, returning how many indices to
 * draw. doRender then copies those arrays into direct buffers and issues one indexed triangle
 * draw. All instances write the same static arrays, so each render fills and draws them before
 * another render reuses them.
 */
package com.welronix.pbachallenge.ui;

import com.welronix.ui.gl.GLArray;
import com.welronix.ui.gl.GLBridge;
import com.welronix.ui.view.BufferedView;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.nio.ShortBuffer;

import javax.microedition.khronos.opengles.GL10;

public class CarouselItem extends BufferedView {
	/**
	 * Each vertex uses five 4-byte slots: x, y, a packed colour, u and v, giving a 20-byte stride.
	 */
	private static final int VERTEX_FLOAT_SIZE = 5; // X, Y, Color, U, V
	/**
	 * Room for at most two quads of six indices each.
	 */
	private static final short[] indices = new short[12];
	/**
	 * At most six vertices: quad 0 writes four, and quad 1 writes two more because it shares quad
	 * 0's right edge.
	 */
	private static final float[] vertices = new float[5 * 6];
	private static final FloatBuffer vertexBuffer = ByteBuffer.allocateDirect(vertices.length * 4)
			.order(ByteOrder.nativeOrder()).asFloatBuffer();
	private static final ShortBuffer indicesBuffer = ByteBuffer.allocateDirect(indices.length * 2)
			.order(ByteOrder.nativeOrder()).asShortBuffer();
	private static final GLArray vertexArray = new GLArray(2, GL10.GL_FLOAT, VERTEX_FLOAT_SIZE * 4, 0, vertexBuffer);
	/**
	 * The colour is read as four unsigned bytes from the third slot (byte offset 8), so the bits
	 * of the packed float become the RGBA channels.
	 */
	private static final GLArray colorArray = new GLArray(4, GL10.GL_UNSIGNED_BYTE, VERTEX_FLOAT_SIZE * 4, 2 * 4,
			vertexBuffer);
	private static final GLArray textureCoordArray = new GLArray(2, GL10.GL_FLOAT, VERTEX_FLOAT_SIZE * 4, 3 * 4,
			vertexBuffer);

	private float zeroX;
	private float oneX;

	public CarouselItem() {
		super();

		setColorArray(GLArray.DUMMY_ARRAY);
		setActiveChanges(getActiveChanges() & ~0x80);
		setClobberMask(getClobberMask() | 0x80);
		setElementArrayBuffer(null);
		setAlwaysUpdateBuffer(false);
		setBufferNeedsUpdateOnUpdateChildren(true);
	}

	public void setFadePoints(float zeroX, float oneX) {
		this.zeroX = zeroX;
		this.oneX = oneX;
	}

	private int setupVertices() {
		float width = getWidth();
		// When oneX is not strictly inside the view, one quad covers the view and no fully opaque
		// section is needed.
		if (oneX <= 0 || oneX >= width) {
			if (zeroX >= 0 && zeroX <= width) {
				float endX = oneX <= 0 ? 0 : width;
				// Opacity is 0 at zeroX and rises linearly toward 1 at oneX. For example, with
				// width 100, zeroX 50 and oneX 150, endX is 100 and the right edge gets
				// (100-50)/(150-50) = 0.5.
				addQuad(zeroX, 0, endX, (endX - zeroX) * (1 / (oneX - zeroX)), 0);
			} else {
				float opacity;
				// Both points lie outside the view, so it gets one uniform opacity: 1 if it is
				// wholly on the opaque side, otherwise 0. The pair (-1, 0) gives opacity 1 because
				// zeroX < 0 and zeroX < oneX.
				if (zeroX > width && zeroX > oneX) {
					opacity = 1;
				} else if (zeroX < 0 && zeroX < oneX) {
					opacity = 1;
				} else {
					opacity = 0;
				}
				addQuad(0, opacity, width, opacity, 0);
			}
			return 6;
		}

		// oneX lies inside the view. An opaque quad runs from the far edge to oneX, and a fading
		// quad runs from oneX toward zeroX, clipped to [0, width].
		float clipZeroX, clipOneX;
		if (oneX > zeroX) {
			clipZeroX = width;
			clipOneX = zeroX > 0 ? zeroX : 0;
		} else {
			clipZeroX = 0;
			clipOneX = zeroX < width ? zeroX : width;
		}

		// This is the opacity at the clipped end of the fade. For example, zeroX -20, oneX 30 and
		// width 100 give clipOneX 0 and an opacity of 1 - 30/50 = 0.4 at x = 0.
		float appliedOneOpacity = 1 - (oneX - clipOneX) * (1 / (oneX - zeroX));
		addQuad(clipZeroX, 1, oneX, 1, 0);
		// Quad 1 reuses quad 0's right-edge vertices as its left edge, so its zeroOpacity argument
		// is never read.
		addQuad(oneX, 1, clipOneX, appliedOneOpacity, 1);
		return 12;
	}

	private void addQuad(float zeroX, float zeroOpacity, float oneX, float oneOpacity, int quad) {
		float opacity = getOpacity();
		float height = getHeight();
		float width = getWidth();
		// Quad 0 uses vertices 0 to 3 and quad 1 uses vertices 2 to 5. The float offset steps by
		// ten floats, one vertex pair, per quad.
		int vertexIndex = quad * 2;
		int vertexFloatIndex = quad * (VERTEX_FLOAT_SIZE * 2);

		if (quad == 0) {
			// The same alpha byte goes into all four channels, so the colour components equal the
			// alpha. The cast truncates: 0.5 × 1 × 255 gives 127.
			int alpha = (int) (zeroOpacity * opacity * 255);
			float color = Float.intBitsToFloat((alpha << 24) | (alpha << 16) | (alpha << 8) | alpha);

			// u maps x onto the texture's width. v is 0 on the top vertex and 1 on the vertex at
			// the full height.
			float u = zeroX / width;
			vertices[vertexFloatIndex] = zeroX;
			vertices[vertexFloatIndex + 1] = 0;
			vertices[vertexFloatIndex + 2] = color;
			vertices[vertexFloatIndex + 3] = u;
			vertices[vertexFloatIndex + 4] = 0;
			vertices[vertexFloatIndex + 5] = zeroX;
			vertices[vertexFloatIndex + 6] = height;
			vertices[vertexFloatIndex + 7] = color;
			vertices[vertexFloatIndex + 8] = u;
			vertices[vertexFloatIndex + 9] = 1;
		}

		int alpha = (int) (oneOpacity * opacity * 255);
		float color = Float.intBitsToFloat((alpha << 24) | (alpha << 16) | (alpha << 8) | alpha);
		float u = oneX / width;
		vertices[vertexFloatIndex + 10] = oneX;
		vertices[vertexFloatIndex + 11] = 0;
		vertices[vertexFloatIndex + 12] = color;
		vertices[vertexFloatIndex + 13] = u;
		vertices[vertexFloatIndex + 14] = 0;
		vertices[vertexFloatIndex + 15] = oneX;
		vertices[vertexFloatIndex + 16] = height;
		vertices[vertexFloatIndex + 17] = color;
		vertices[vertexFloatIndex + 18] = u;
		vertices[vertexFloatIndex + 19] = 1;

		int indexIndex = quad * 6;
		// Two triangles, (v0, v1, v2) and (v2, v1, v3), span the quad between its left and right
		// edge pairs.
		indices[indexIndex] = (short) vertexIndex;
		indices[indexIndex + 1] = (short) (vertexIndex + 1);
		indices[indexIndex + 2] = (short) (vertexIndex + 2);
		indices[indexIndex + 3] = (short) (vertexIndex + 2);
		indices[indexIndex + 4] = (short) (vertexIndex + 1);
		indices[indexIndex + 5] = (short) (vertexIndex + 3);
	}

	@Override
	public void setBufferingEnabled(boolean bufferingEnabled) {
		super.setBufferingEnabled(bufferingEnabled);
	}

	@Override
	protected void doRender() {
		// The count is 6 for one quad or 12 for two.
		int count = setupVertices();

		((Buffer) vertexBuffer.put(vertices)).rewind();
		((Buffer) indicesBuffer.put(indices)).rewind();
		// put advances each buffer's position to its end, so the rewind just above it is what lets
		// GL read from index 0.
		GLBridge.gl.glVertexPointer(vertexArray);
		GLBridge.gl.glTexCoordPointer(textureCoordArray);
		GLBridge.gl.glColorPointer(colorArray);
		GLBridge.gl.prepareToDraw();
		GLBridge.gl.glDrawElements(GL10.GL_TRIANGLES, count, GL10.GL_UNSIGNED_SHORT, indicesBuffer);
	}
}
