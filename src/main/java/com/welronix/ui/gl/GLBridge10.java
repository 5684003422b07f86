/*
 * Implements GLAPI for OpenGL ES 1.x: most GL calls are native methods resolved from the library
 * GLBridge loads, while a few Java methods record state before forwarding. Client-array pointers,
 * the enabled flags, the current colour and the blending flag live in static fields, so every
 * instance shares them and they persist until contextLost resets them. Calls that only make sense
 * on 2.0 do nothing, return a fixed value, fall back to the matching non-separate 1.x call, or
 * throw UnsupportedOperationException.
 */
package com.welronix.ui.gl;

import android.opengl.GLES11;

import java.nio.Buffer;

class GLBridge10 implements GLBridge.GLAPI {
	
	/**
	 * Slots in arrays and arrayEnabled, matching the slot the client-state methods compute by
	 * subtracting 0x8074 from the state code; slot 3 has no name.
	 */
	private static final int VERTEX_ARRAY = 0;
	private static final int NORMAL_ARRAY = 1;
	private static final int COLOR_ARRAY = 2;
	private static final int TEXTURE_COORD_ARRAY = 4;
	
	/**
	 * The last GLArray given to each pointer setter, by slot; getArrayState returns these.
	 */
	private static final GLArray[] arrays;
	/**
	 * Five flags, with only slot 0 set at first, the same defaults contextLost restores.
	 */
	private static final boolean[] arrayEnabled = new boolean[] {true, false, false, false, false};
	
	/**
	 * Mirror of the colour last passed to glColor4f, starting as opaque white.
	 */
	private static final float[] currentColor = new float[] {1,1,1,1};
	private static boolean currentBlendingEnabled;
	
	static {
		// One shared placeholder with zero fields and no buffer fills slots 0, 1, 2 and 4, so
		// getArrayState returns non-null there before any pointer is set; slot 3 stays null.
		GLArray emptyArray = new GLArray(0,0,0,0,null);
		arrays = new GLArray[] { emptyArray, emptyArray, emptyArray, null, emptyArray };
	}
	
	GLBridge10() {
		// Native setup runs on each construction, so the native library must already be loaded.
		bridgeInit();
	}
	
	private native void bridgeInit();

	private native void nativeColor4f(float r, float g, float b, float a);
	
	public native int glCheckFramebufferStatus(int target);
	public native void glGetFloatv(int pname, float[] data, int offset);
	public native void glGenRenderbuffers(int n, int[] renderbuffers, int offset);
	public native void glBindRenderbuffer(int target, int renderbuffer);
	public native void glRenderbufferStorage(int target, int internalformat, int width, int height);
	public native void glDeleteRenderbuffers(int n, int[] renderbuffers, int offset);
	public native void glGenFramebuffers(int n, int[] framebuffers, int offset);
	public native void glBindFramebuffer(int target, int framebuffer);
	public native void glFramebufferTexture2D(int target, int attachment, int textureTarget, int texture, int level);
	public native void glFramebufferRenderbuffer(int target, int attachment, int renderbuffertarget, int renderbuffer);
	public native void glDeleteFramebuffers(int n, int[] framebuffers, int offset);
	
	public native void glGetIntegerv(int pname, int[] data, int offset);
	public native void glScissor(int x, int y, int width, int height);
	public native void glViewport(int x, int y, int width, int height);
	public native void glDisable(int cap);
	public native void glEnable(int cap);
	public native int glGetError();
	public native void glDrawElements(int mode, int count, int type, int indexOffset);
	public native void glDrawElements(int mode, int count, int type, Buffer indices);
	
	public native void glTexSubImage2D(int target, int level, int x, int y, int w, int h, int format, int type, Buffer data);
	
	public native void glCopyTexSubImage2D(int target, int level, int xOffset, int yOffset, int x, int y, int w, int h);
	public native void glCopyTexImage2D(int target, int level, int internalformat, int x, int y, int w, int h, int border);
	
	public native void glBindTexture(int target, int texture);
	public native void glDrawArrays(int mode, int start, int count);
	public native void glTexImage2D(int target, int level, int internalformat, int width, int height, int border, int format, int type, Buffer pixels);
	public native void glTexParameteri(int target, int pname, int param);
	public native void glPixelStorei(int pname, int param);

	public native void glGenTextures(int n, int[] textures, int offset);
	public native void glDeleteTextures(int n, int[] textures, int offset);

	public native void glLoadIdentity();
	public native void glMatrixMode(int mode);
	public native void glPushMatrix();
	public native void glPopMatrix();
	public native void glMultMatrixf(float[] matrix);
	public native void glLoadMatrixf(float[] matrix);
	public native void glScalef(float xScale, float yScale, float zScale);
	public native void glTranslatef(float x, float y, float z);

	public native void glRotatef(float angle, float x, float y, float z);
	public native void glFrontFace(int mode);
	public native void glCullFace(int mode);
	
	public native void glReadPixels(int x, int y, int width, int height, int format, int type, Buffer pixels);
	
	public native void glClearColor(float r, float g, float b, float a);
	public native void glClear(int mask);
	
	public native void glGetBooleanv(int pname, boolean[] data, int offset);
	public native void glFlush();
	public native void glFinish();
	public native void glGetBufferParameteriv(int target, int pname, int[] data, int offset);
	public native boolean glIsBuffer(int buffer);
	public native void glBufferData(int target, int size, Buffer data, int usage);
	public native void glBufferSubData(int target, int offset, int size, Buffer data, int dataOffset);
	public native void glBindBuffer(int target, int buffer);
	public native void glDeleteBuffers(int n, int[] bufferIds, int offset);
	public native void glGenBuffers(int n, int[] bufferIds, int offset);
	public native void glOrthof(float left, float right, float bottom, float top, float zNear, float zFar);
	public native String glGetString(int name);
	
	public native void glActiveTexture(int texture);
	public native void glBlendFunc(int src, int dst);
	public native void glLineWidth(float width);
	public native void glHint(int target, int mode);
	
	public native void glClearDepthf(float depth);
	public native void glClearStencil(int s);
	public native void glColorMask(boolean red, boolean green, boolean blue, boolean alpha);
	public native void glCompressedTexImage2D(int target, int level, int internalformat, int width, int height, int border, int imageSize, Buffer data);
	public native void glCompressedTexSubImage2D(int target, int level, int x, int y, int width, int height, int format, int imageSize, Buffer data);
	public native void glDepthFunc(int func);
	public native void glDepthMask(boolean flag);
	public native void glDepthRangef(float zNear, float zFar);
	public native void glGetTexParameterfv(int target, int pname, float[] data, int offset);
	public native void glGetTexParameteriv(int target, int pname, int[] data, int offset);
	public native boolean glIsEnabled(int cap);
	public native void glPolygonOffset(float factor, float units);
	public native void glSampleCoverage(float value, boolean invert);
	public native void glStencilFunc(int func, int ref, int mask);
	public native void glStencilMask(int mask);
	public native void glStencilOp(int fail, int zfail, int zpass);
	public native boolean glIsFramebuffer(int framebuffer);
	public native boolean glIsRenderbuffer(int renderbuffer);
	public native void glGetFramebufferAttachmentParameteriv(int target, int attachment, int pname, int[] params, int offset);
	public native void glGetRenderbufferParameteriv(int target, int pname, int[] params, int offset);
	public native boolean glIsTexture(int texture);
	
	/**
	 * Private overloads: the Buffer form passes client memory and the int form a buffer-object id;
	 * the public GLArray setters choose between them.
	 */
	private native void glVertexPointer(int size, int type, int stride, int offset, Buffer data);
	private native void glNormalPointer(int type, int stride, int offset, Buffer data);
	private native void glColorPointer(int size, int type, int stride, int offset, Buffer data);
	private native void glTexCoordPointer(int size, int type, int stride, int offset, Buffer data);
	
	private native void glVertexPointer(int size, int type, int stride, int offset, int vbo);
	private native void glNormalPointer(int type, int stride, int offset, int vbo);
	private native void glColorPointer(int size, int type, int stride, int offset, int vbo);
	private native void glTexCoordPointer(int size, int type, int stride, int offset, int vbo);
	
	private native void nativeGLEnableClientState(int state);
	private native void nativeGLDisableClientState(int state);

	/**
	 * Records the flag before the native call. A state code below 0x8074, or more than 4 above it,
	 * throws ArrayIndexOutOfBoundsException before GL sees it.
	 */
	public void glEnableClientState(int state) {
		arrayEnabled[state-0x8074] = true;
		nativeGLEnableClientState(state);
	}
	
	/**
	 * Uses the same slot rule as glEnableClientState.
	 */
	public void glDisableClientState(int state) {
		arrayEnabled[state-0x8074] = false;
		nativeGLDisableClientState(state);
	}
	
	/**
	 * Stores the array first so getArrayState reflects it, then forwards the VBO id when it is
	 * non-zero and the inline buffer otherwise, so vbo 0 always means client memory.
	 */
	public void glVertexPointer(GLArray array) {
		arrays[VERTEX_ARRAY] = array;
		if (array.vbo == 0) {
			glVertexPointer(array.size, array.type, array.stride, array.offset, array.inlineBuffer);
		} else {
			glVertexPointer(array.size, array.type, array.stride, array.offset, array.vbo);
		}
	}
	
	/**
	 * Same store-then-dispatch as glVertexPointer, but the normal call takes no size argument.
	 */
	public void glNormalPointer(GLArray array) {
		arrays[NORMAL_ARRAY] = array;
		if (array.vbo == 0) {
			glNormalPointer(array.type, array.stride, array.offset, array.inlineBuffer);
		} else {
			glNormalPointer(array.type, array.stride, array.offset, array.vbo);
		}
	}
	
	/**
	 * Same store-then-dispatch, into the COLOR_ARRAY slot.
	 */
	public void glColorPointer(GLArray array) {
		arrays[COLOR_ARRAY] = array;
		if (array.vbo == 0) {
			glColorPointer(array.size, array.type, array.stride, array.offset, array.inlineBuffer);
		} else {
			glColorPointer(array.size, array.type, array.stride, array.offset, array.vbo);
		}
	}
	
	/**
	 * Same store-then-dispatch, into slot 4.
	 */
	public void glTexCoordPointer(GLArray array) {
		arrays[TEXTURE_COORD_ARRAY] = array;
		if (array.vbo == 0) {
			glTexCoordPointer(array.size, array.type, array.stride, array.offset, array.inlineBuffer);
		} else {
			glTexCoordPointer(array.size, array.type, array.stride, array.offset, array.vbo);
		}
	}
	
	/**
	 * Caches the colour before forwarding so getColor can answer without querying GL.
	 */
	public void glColor4f(float r, float g, float b, float a) {
		currentColor[0] = r;
		currentColor[1] = g;
		currentColor[2] = b;
		currentColor[3] = a;
		nativeColor4f(r, g, b, a);
	}
	
	/**
	 * Reads the matrix from GL through GLES11 instead of a cached copy; each call returns a new
	 * 16-element array, or null for any other mode.
	 */
	public float[] getMatrix(int matrixMode) {
		float[] matrix = new float[16];
		switch (matrixMode) {
		case GLES11.GL_MODELVIEW:
			GLES11.glGetFloatv(GLES11.GL_MODELVIEW_MATRIX, matrix, 0);
			break;
		case GLES11.GL_PROJECTION:
			GLES11.glGetFloatv(GLES11.GL_PROJECTION_MATRIX, matrix, 0);
			break;
		case GLES11.GL_TEXTURE:
			GLES11.glGetFloatv(GLES11.GL_TEXTURE_MATRIX, matrix, 0);
			break;
		default:
			matrix = null;
		}
		return matrix;
	}
	
	public void setVerboseLoggingEnabled(boolean enabled) {}

	/**
	 * Returns the last array stored in that slot or the placeholder; slot 3 yields null.
	 */
	public GLArray getArrayState(int state) {
		return arrays[state-0x8074];
	}
	
	public boolean getArrayEnabled(int state) {
		return arrayEnabled[state-0x8074];
	}

	public void prepareToDraw() {}

	public void getNormalMatrix(float[] dest) {
		throw new UnsupportedOperationException("normalMatrix is only available in OpenGL ES 2.0.");
	}

	public void getProjectionModelViewMatrix(float[] dest) {
		throw new UnsupportedOperationException("projectionModelViewMatrix is only available in OpenGL ES 2.0.");
	}
	
	/**
	 * Returns the live static array, not a copy, so a caller's writes change the cached colour
	 * without reaching GL.
	 */
	public float[] getColor() {
		return currentColor;
	}
	
	public void clearProgramHistory() {
	}
	
	/**
	 * The cached flag only follows calls through this method; a direct glEnable or glDisable of
	 * GL_BLEND does not update it.
	 */
	public void setBlendingEnabled(boolean enabled) {
		currentBlendingEnabled = enabled;
		if (enabled) {
			glEnable(GLES11.GL_BLEND);
		} else {
			glDisable(GLES11.GL_BLEND);
		}
	}
	
	public boolean getBlendingEnabled() {
		return currentBlendingEnabled;
	}
	
	/**
	 * ES 1.x exposes no generic attributes here, so this returns 0 and setMaxActiveAttribute
	 * ignores its argument.
	 */
	public int getMaxActiveAttribute() {
		return 0;
	}
	
	public void setMaxActiveAttribute(int maxAttribute) {
	}
	
	public void bindStandardAttributeToLocation(int attribute, int location) {
	}
	
	public void setCustomPrepareToDraw(Runnable prepareToDraw) {
		throw new UnsupportedOperationException("Custom programs not supported in OpenGL ES 1.0");
	}
	
	/**
	 * Resets only the Java-side caches; one new placeholder GLArray is shared by the four named
	 * slots, while slot 3 is never written and stays null.
	 */
	public void contextLost() {
		
		// State
		arrays[TEXTURE_COORD_ARRAY] = arrays[COLOR_ARRAY] = arrays[NORMAL_ARRAY] = arrays[VERTEX_ARRAY] = new GLArray(0,0,0,0,null);
		// Same defaults as the static initializers: vertex slot enabled, the other slots disabled.
		arrayEnabled[VERTEX_ARRAY] = true;
		arrayEnabled[TEXTURE_COORD_ARRAY] = arrayEnabled[COLOR_ARRAY] = arrayEnabled[NORMAL_ARRAY] = false;
		
		// Misc. state
		currentColor[3] = currentColor[2] = currentColor[1] = currentColor[0] = 1;
		
		// Records blending as off without calling glDisable.
		currentBlendingEnabled = false;
	}
	
	
	/**
	 * Only the RGB factors are passed on, so alpha blends with the same factors as colour.
	 */
	public void glBlendFuncSeparate(int srcRGB, int dstRGB, int srcAlpha, int dstAlpha) {
		glBlendFunc(srcRGB, dstRGB);	// Not supported in OpenGL ES 1.0
	}
	
	/**
	 * The face argument is dropped, so the setting applies to both faces; the two calls below do
	 * the same.
	 */
	public void glStencilFuncSeparate(int face, int func, int ref, int mask) {
		glStencilFunc(func, ref, mask);
	}
	
	public void glStencilMaskSeparate(int face, int mask) {
		glStencilMask(mask);
	}
	
	public void glStencilOpSeparate(int face, int sfail, int dpfail, int dppass) {
		glStencilOp(sfail, dpfail, dppass);
	}

	public void glVertexAttribPointer(int index, GLArray array, boolean normalized) {
		throw new UnsupportedOperationException("glVertexAttribPointer is only supported on OpenGL ES 2.0");
	}
}
