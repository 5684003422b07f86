package com.welronix.ui.view;

import android.opengl.GLES20;

import com.welronix.system.saving.StateSaverException;
import com.welronix.system.saving.propertylist.PLSavable;
import com.welronix.system.saving.propertylist.PLStateLoader;
import com.welronix.system.saving.propertylist.PLStateSaver;
import com.welronix.ui.Director;
import com.welronix.ui.OpenGLState;
import com.welronix.ui.View;
import com.welronix.ui.gl.GLArray;
import com.welronix.ui.gl.GLBridge;
import com.welronix.ui.gl.VertexBufferObject;
import com.welronix.util.Point;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/** Draw a shape that writes only to the depth buffer. The depth range is set to 0.5 and the depth test always passes,
 * so the area covered by the shape gets a depth of 0.5 while nothing is written to the color buffer. A
 * <code>MaskedView</code> drawn afterwards uses that depth to be visible only inside or only outside the masked area.
 */
public class Mask extends View implements PLSavable, Director.ContextLostListener {
	/**
	 * Builds triangle-list indices from a strip: 4 vertices give 0,1,2 then 2,1,3. The winding
	 * flips on every other triangle so all triangles keep one orientation. Fewer than 2 vertices
	 * makes a negative array size and throws; exactly 2 gives no triangles.
	 */
	private static short[] makeTriangleStripIndices(int numIndices) {
		int numTriangles = numIndices - 2;
		short indices[] = new short[numTriangles * 3];
		boolean reverseWinding = false;
		int pos = 0;
		int i = 0;
		while (pos < indices.length) {
			if (reverseWinding) {
				indices[pos++] = (short) (i + 1);
				indices[pos++] = (short) i;
				indices[pos++] = (short) (i + 2);
			} else {
				indices[pos++] = (short) i;
				indices[pos++] = (short) (i + 1);
				indices[pos++] = (short) (i + 2);
			}
			reverseWinding = !reverseWinding;
			++i;
		}

		return indices;
	}

	protected Mask(PLStateLoader key) throws StateSaverException {
		super(key);
	}

	public void initWithStateLoader(PLStateLoader key) throws StateSaverException {
		super.initWithStateLoader(key);

		byte vertexData[] = key.getData("vertices");
		byte indexData[] = key.getData("indices");

		// Indices are 16-bit shorts, so the count is half the byte length.
		indexCount = indexData.length / 2;
		vertexBuffer = ByteBuffer.allocateDirect(vertexData.length).order(ByteOrder.nativeOrder());
		indexBuffer = ByteBuffer.allocateDirect(indexData.length).order(ByteOrder.nativeOrder());
		((Buffer) vertexBuffer.put(vertexData)).rewind();
		((Buffer) indexBuffer.put(indexData)).rewind();
		doMaskInit();
	}

	/**
	 * Create a mask with the supplied array of points. The triangle strip indices will be automatically constructed for
	 * you
	 * 
	 * @param vertices the verticies in the triangle strip
	 */
	public Mask(Point vertices[]) {
		this(vertices, makeTriangleStripIndices(vertices.length));
	}

	/**
	 * Create a mask with the supplied triangles
	 * 
	 * @param vertices The vertices in the mask
	 * @param indices the indices from the supplied vertices that define the triangles in the mask
	 */
	public Mask(Point vertices[], short indices[]) {
		loadMask(vertices, indices);
	}

	private void loadMask(Point vertices[], short indices[]) {
		float newVert[] = new float[vertices.length * 2];
		{
			int i = 0;
			for (Point point : vertices) {
				newVert[i * 2] = point.x;
				newVert[i * 2 + 1] = point.y;
				i++;
			}
		}
		// Two floats per point at 4 bytes each: 4 points take 8 floats, or 32 bytes. A put through
		// a view buffer leaves this buffer's position at 0, so no rewind is needed here.
		vertexBuffer = ByteBuffer.allocateDirect(newVert.length * 4).order(ByteOrder.nativeOrder());
		vertexBuffer.asFloatBuffer().put(newVert);
		indexCount = indices.length;
		indexBuffer = ByteBuffer.allocateDirect(indexCount * 2).order(ByteOrder.nativeOrder());
		indexBuffer.asShortBuffer().put(indices);

		doMaskInit();
	}

	private void doMaskInit() {
		Director.addContextLostListener(this);
		OpenGLState glState = getOpenGLState();
		// Every fragment gets depth 0.5 and always passes, so the covered area is overwritten with
		// 0.5 whatever was there.
		glState.setDepthTestEnabled(true);
		glState.setDepthFunction(GLES20.GL_ALWAYS);
		glState.setDepthRange(0.5f, 0.5f);
		// In order to keep this from wrecking other drawing we should prevent writing to the color buffer
		glState.setColorMask(false, false, false, false);
		arrayBuffer = new VertexBufferObject(new VertexBufferObject.BufferDataProvider(vertexBuffer,
				GLES20.GL_STATIC_DRAW), GLES20.GL_ARRAY_BUFFER);
		// The vertex array refers to the GL buffer name, so it is built on the renderer thread.
		updateVertexArray();
		setElementArrayBuffer(new VertexBufferObject(new VertexBufferObject.BufferDataProvider(indexBuffer,
				GLES20.GL_STATIC_DRAW), GLES20.GL_ELEMENT_ARRAY_BUFFER));
		
		// The mask is invisible, so it takes no touches.
		setInteractionEnabled(false);
	}

	private void updateVertexArray() {
		Director.runOnRendererThread(new Runnable() {
			public void run() {
				// Stride 8 is two 4-byte floats per vertex, starting at offset 0.
				setVertexArray(new GLArray(2, GLES20.GL_FLOAT, 8, 0, arrayBuffer.getBufferName()));
			}
		});
	}

	public void contextLost() {
		// Buffer names from the lost context are no longer valid, so the vertex array is rebuilt
		// against the new one.
		updateVertexArray();
	}

	@Override
	public void setBackgroundColor(float a, float r, float g, float b) {
		super.setBackgroundColor(a, r, g, b);
	}

	public void saveState(PLStateSaver key) throws StateSaverException {
		super.saveState(key);

		byte[] vertexData = new byte[vertexBuffer.capacity()];
		((Buffer) vertexBuffer.get(vertexData)).rewind();
		byte indexData[] = new byte[indexBuffer.capacity()];
		((Buffer) indexBuffer.get(indexData)).rewind();

		key.putData("vertices", vertexData);
		key.putData("indices", indexData);
	}

	private VertexBufferObject arrayBuffer;
	private int indexCount;
	private ByteBuffer vertexBuffer;
	private ByteBuffer indexBuffer;

	@Override
	public void doRender() {
		GLBridge.gl.prepareToDraw();
		// Draws indexCount shorts from the bound element buffer, starting at offset 0.
		GLBridge.gl.glDrawElements(GLES20.GL_TRIANGLES, indexCount, GLES20.GL_UNSIGNED_SHORT, 0);
	}

	@Override
	public boolean getHasContent() {
		return true;
	}

	@Override
	public boolean needsBlending() {
		// Nothing is written to color, so blending has no effect.
		return false;
	}
}
