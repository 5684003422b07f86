package com.welronix.ui.gl;

import java.nio.Buffer;

/**
 * Describes one vertex attribute array for the gl*Pointer calls: its component count, GL type,
 * stride and offset, and where the data lives. With a non-zero <code>vbo</code> the offset is into
 * that buffer object; otherwise the data is read from <code>inlineBuffer</code>, starting at the
 * offset. Instances are immutable, so one can be shared by many nodes.
 */
public class GLArray {
	/**
	 * An empty array. A node sets it where the array is enabled but its data is supplied another
	 * way, for example by a native particle system or at render time.
	 */
	public static final GLArray DUMMY_ARRAY = new GLArray(0, 0, 0, 0, null);

	/** Number of components per vertex. */
	public final int size;
	/** GL type of each component, e.g. GL_FLOAT. */
	public final int type;
	/** Byte distance between consecutive vertices; 0 means tightly packed. */
	public final int stride;
	/** Byte offset of the first vertex. */
	public final int offset;
	/** Name of the buffer object holding the data, or 0 for inline data. */
	public final int vbo;
	/** Client-side data, used when vbo is 0. */
	public final Buffer inlineBuffer;

	/**
	 * An array whose data is in client memory.
	 */
	public GLArray(int size, int type, int stride, int offset, Buffer inlineBuffer) {
		this.size = size;
		this.type = type;
		this.stride = stride;
		this.offset = offset;
		this.vbo = 0;
		this.inlineBuffer = inlineBuffer;
	}

	/**
	 * An array whose data is in the buffer object <code>vbo</code>.
	 */
	public GLArray(int size, int type, int stride, int offset, int vbo) {
		this.size = size;
		this.type = type;
		this.stride = stride;
		this.offset = offset;
		this.vbo = vbo;
		this.inlineBuffer = null;
	}
}
