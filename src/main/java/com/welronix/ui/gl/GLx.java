package com.welronix.ui.gl;

/**
 * GL constants that are not in GL10, with the same values under OpenGL ES 1.1 and 2.0, so code can
 * use them with either bridge.
 */
public final class GLx {
	/** The vertex attribute buffer target. */
	public static final int GL_ARRAY_BUFFER = 0x8892;
	/** The index buffer target. */
	public static final int GL_ELEMENT_ARRAY_BUFFER = 0x8893;

	private GLx() {
	}
}
