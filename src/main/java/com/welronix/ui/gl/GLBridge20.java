/*
 * Forwards GL calls to native methods while keeping a Java-side copy of some fixed-function state:
 * the client array descriptors with their enabled flags, the current color, the blend flag and
 * three matrices. Setters first record the new value in static fields and then call native code.
 * The native side reads that state back through the public getters in the callback section, such
 * as getArrayState, getArrayEnabled and getColor. All cached state is static, so every instance
 * shares it. Array setters pick a buffer-object or client-memory native overload by whether the
 * descriptor's vbo is zero.
 */
package com.welronix.ui.gl;

import java.nio.Buffer;

import android.opengl.GLES11;

class GLBridge20 implements GLBridge.GLAPI {

	/**
	 * Cached blend flag. Within this class only setBlendingEnabled and contextLost write it, so
	 * glEnable or glDisable called directly with GL_BLEND do not change it.
	 */
	private static boolean currentBlendingEnabled;
	
	/**
	 * One descriptor per client array kind, indexed by the array enum minus 0x8074; slot 3 has no
	 * named constant and starts as null.
	 */
	private static final GLArray[] arrays;
	/**
	 * Enabled flags indexed the same way as arrays, so a slot's descriptor and its flag always
	 * share an index.
	 */
	private static final boolean[] arrayEnabled;
	private static final int VERTEX_ARRAY = 0;
	private static final int NORMAL_ARRAY = 1;
	private static final int COLOR_ARRAY = 2;
	/**
	 * Slot 4 rather than 3, because the slot number is the enum's offset from 0x8074 and not a
	 * packed counter.
	 */
	private static final int TEXTURE_COORD_ARRAY = 4;

	/**
	 * Output buffers reused by getMatrix: each call overwrites the same array, so a matrix a
	 * caller keeps changes the next time that type is read.
	 */
	private static final float[] modelview;
	private static final float[] projection;
	private static final float[] texture;
	/**
	 * Starts as opaque white; getColor hands out this live array rather than a copy.
	 */
	private static final float[] currentColor;
	
	static{
		// A single default descriptor is shared by the four filled slots. The setters replace slot
		// references and never mutate it, so sharing it is harmless.
		GLArray defaultArray = new GLArray(0, 0, 0, 0, null);
		arrays = new GLArray[]{defaultArray, defaultArray, defaultArray, null, defaultArray};
		// Only the vertex array starts enabled.
		arrayEnabled = new boolean[]{true,false,false,false,false};

		
		modelview = new float[16];
		projection = new float[16];
		texture = new float[16];
		currentColor = new float[] { 1, 1, 1, 1 };
	}
	
	GLBridge20()
	{
		// Runs on every construction, while the Java-side state is static and set up once per
		// class load.
		bridgeInit();
	}

	public void glEnableClientState(int array) {
		// Enum to slot: an argument of 0x8074 writes slot 0 and 0x8078 writes slot 4. Anything
		// outside 0x8074..0x8078 throws ArrayIndexOutOfBoundsException before the native call
		// runs.
		arrayEnabled[array - 0x8074] = true;
		nativeGLEnableClientState(array);
	}
	
	public void glDisableClientState(int array) {
		// Clears the flag but leaves the slot's descriptor in place, so getArrayState still
		// returns the last pointer set.
		arrayEnabled[array - 0x8074] = false;
		nativeGLDisableClientState(array);
	}
	
	public void glVertexPointer(GLArray array) {
		// The descriptor is stored before the native call, so a callback through getArrayState
		// already sees it. A vbo of 0 selects the overload taking inlineBuffer; any other value
		// passes the vbo id instead.
		arrays[VERTEX_ARRAY] = array;
		if (array.vbo == 0)
			glVertexPointer(array.size, array.type, array.stride, array.offset, array.inlineBuffer);
		else
			glVertexPointer(array.size, array.type, array.stride, array.offset, array.vbo);
	}

	public void glNormalPointer(GLArray array) {
		// Same record-then-dispatch as glVertexPointer, but the normal overloads take no size.
		arrays[NORMAL_ARRAY] = array;
		if (array.vbo == 0)
			glNormalPointer(array.type, array.stride, array.offset, array.inlineBuffer);
		else
			glNormalPointer(array.type, array.stride, array.offset, array.vbo);
	}

	public void glColorPointer(GLArray array) {
		// Same record-then-dispatch as glVertexPointer, stored in the COLOR_ARRAY slot.
		arrays[COLOR_ARRAY] = array;
		if (array.vbo == 0)
			glColorPointer(array.size, array.type, array.stride, array.offset, array.inlineBuffer);
		else
			glColorPointer(array.size, array.type, array.stride, array.offset, array.vbo);
	}

	public void glTexCoordPointer(GLArray array) {
		// Same record-then-dispatch as glVertexPointer, stored in slot 4.
		arrays[TEXTURE_COORD_ARRAY] = array;
		if (array.vbo == 0)
			glTexCoordPointer(array.size, array.type, array.stride, array.offset, array.inlineBuffer);
		else
			glTexCoordPointer(array.size, array.type, array.stride, array.offset, array.vbo);
	}

	public void glColor4f(float red, float green, float blue, float alpha)
	{
		// Cached before forwarding, so getColor reflects the latest value even during the native
		// call.
		currentColor[0] = red;
		currentColor[1] = green;
		currentColor[2] = blue;
		currentColor[3] = alpha;
		nativeColor4f(red, green, blue, alpha);
	}
	
	/**
	 * Picks the static buffer for the type, lets native code fill it in place, and returns that
	 * same array. For example, two GL_MODELVIEW calls return the identical object, the second
	 * having overwritten the first's values.
	 */
	public float[] getMatrix(int type)
	{
		float[] matrix;
		switch(type)
		{
		case GLES11.GL_MODELVIEW:
			matrix = modelview;
			break;
		case GLES11.GL_PROJECTION:
			matrix = projection;
			break;
		case GLES11.GL_TEXTURE:
			matrix = texture;
			break;
		default:
			// Thrown before any native call, so an invalid type leaves all three buffers
			// untouched.
			throw new IllegalArgumentException("getMatrix(): matrix must be one of GL_MODELVIEW, GL_PROJECTION and GL_TEXTURE");
		}
		getMatrix(type, matrix);
		return matrix;
	}
	
	/* begin Java -> native private methods */
	
	private native void bridgeInit();
	private native void nativeGLEnableClientState(int array);
	private native void nativeGLDisableClientState(int array);
	/**
	 * Public attribute-pointer overloads, reached through glVertexAttribPointer(int, GLArray,
	 * boolean) at the end of the class.
	 */
	public native void glVertexAttribPointer(int index, int size, int type,
			boolean normalized, int stride, int offset, int vbo);
	public native void glVertexAttribPointer(int index, int size, int type,
			boolean normalized, int stride, int offset, Buffer buffer);
	
	private native void glVertexPointer(int size, int type, int stride, int offset, int vbo);
	private native void glVertexPointer(int size, int type, int stride, int offset, Buffer inlineBuffer);

	private native void glColorPointer(int size, int type, int stride, int offset, int vbo);
	private native void glColorPointer(int size, int type, int stride, int offset, Buffer inlineBuffer);

	private native void glNormalPointer(int type, int stride, int offset, int vbo);
	private native void glNormalPointer(int type, int stride, int offset, Buffer inlineBuffer);

	private native void glTexCoordPointer(int size, int type, int stride, int offset, int vbo);
	private native void glTexCoordPointer(int size, int type, int stride, int offset, Buffer inlineBuffer);

	private native void nativeColor4f(float red, float green, float blue, float alpha);
	/**
	 * Native fill step for getMatrix; it writes into the passed array instead of returning a new
	 * one.
	 */
	private native void getMatrix(int type, float[] matrix);
	
	/* end Java -> native private methods */

	/* begin native -> Java callbacks */

	public GLArray getArrayState(int array) {
		// Returns the recorded descriptor, which is the shared default until a setter replaces it.
		// An offset of 3 yields null.
		return arrays[array - 0x8074];
	}
	
	public boolean getArrayEnabled(int array) {
		// Reports the cached flag only; it is not a query of the live GL state.
		return arrayEnabled[array - 0x8074];
	}

	public float[] getColor() {
		// The live array is returned, so a caller that writes into it changes the cached color
		// without any native call.
		return currentColor;
	}

	public void setBlendingEnabled(boolean enabled) {
		// Cached before the native toggle, so getBlendingEnabled matches the last request.
		currentBlendingEnabled = enabled;
		if (enabled)
			glEnable(GLES11.GL_BLEND);
		else
			glDisable(GLES11.GL_BLEND);
	}

	public boolean getBlendingEnabled() {
		return currentBlendingEnabled;
	}
	
	/**
	 * Indicate whether or not we want to have a customPrepareToDrawRunnable.
	 * If true, then we will call back into Java with an indication to run the custom runnable.
	 * If false, we will not call into Java.
	 */
	private native void setCustomPrepareToDraw(boolean set);
	
	/**
	 * This allows a client to specify a runnable or to set it to null.
	 */
	public void setCustomPrepareToDraw(Runnable customRunnable) {
		// Stored in a public static field, so it is shared by all instances. Native code is told
		// to call back only when a non-null runnable is given.
		customPrepareToDrawRunnable = customRunnable;
		setCustomPrepareToDraw(customPrepareToDrawRunnable != null);
	}
	
	/**
	 * This just runs the same runnable that's passed in when you call
	 * setCustomPrepareToDraw.
	 */
	private static void runCustomPrepareToDrawRunnable() {
		// Runs whatever the static field holds when native code calls back, which may differ from
		// the runnable originally passed if the public field was reassigned.
		customPrepareToDrawRunnable.run();
	}
	
	/* end native -> Java callbacks */

	/**
	 * Runnable run on draw when set through setCustomPrepareToDraw.
	 */
	public static Runnable customPrepareToDrawRunnable = null;

	public native void bindStandardAttributeToLocation(int attrib, int location);
	public native void clearProgramHistory();
	public native int getMaxActiveAttribute();
	public native void getNormalMatrix(float[] matrix);
	public native void getProjectionModelViewMatrix(float[] matrix);
	public native void glActiveTexture(int texture);
	public native void glBindBuffer(int target, int buffer);
	public native void glBindFramebuffer(int target, int framebuffer);
	public native void glBindRenderbuffer(int target, int renderbuffer);
	public native void glBindTexture(int target, int texture);
	public native void glBlendFunc(int srcFactor, int dstFactor);
	public native void glBlendFuncSeparate(int srcRGB, int dstRGB, int srcAlpha, int dstAlpha);
	public native void glBufferData(int target, int size, Buffer data, int usage);
	public native void glBufferSubData(int target, int offset, int size, Buffer data, int dataStart); 
	public native int glCheckFramebufferStatus(int target);
	public native void glClear(int mask);
	public native void glClearColor(float red, float green, float blue, float alpha);
	public native void glClearDepthf(float depth);
	public native void glClearStencil(int s);
	public native void glColorMask(boolean red, boolean green, boolean blue, boolean alpha);
	public native void glCompressedTexImage2D(int target, int level, int internalformat, int width,
			int height, int border, int imageSize, Buffer data);
	public native void glCompressedTexSubImage2D(int target, int level, int xoffset, int yoffset,
			int width, int height, int format, int imageSize, Buffer data);
	public native void glCopyTexImage2D(int target, int level, int internalformat, int x, int y,
			int width, int height, int border);
	public native void glCopyTexSubImage2D(int target, int level, int xoffset, int yoffset, int x,
			int y, int width, int height);
	public native void glCullFace(int mode);
	public native void glDeleteBuffers(int n, int[] buffers, int offset);
	public native void glDeleteFramebuffers(int n, int[] framebuffers, int offset);
	public native void glDeleteRenderbuffers(int n, int[] renderbuffers, int offset);
	public native void glDeleteTextures(int n, int[] textures, int offset);
	public native void glDepthFunc(int func);
	public native void glDepthMask(boolean flag);
	public native void glDepthRangef(float zNear, float zFar);
	public native void glDisable(int cap);
	public native void glDrawArrays(int mode, int first, int count);
	/**
	 * Two overloads: the int form passes an offset, while the Buffer form below passes index data
	 * from client memory.
	 */
	public native void glDrawElements(int mode, int count, int type, int offset);
	public native void glDrawElements(int mode, int count, int type, Buffer buffer);
	public native void glEnable(int cap);
	public native void glFinish();
	public native void glFlush();
	public native void glFramebufferRenderbuffer(int target, int attachment, int renderbuffertarget,
			int renderbuffer);
	public native void glFramebufferTexture2D(int target, int attachment, int textarget,
			int texture, int level);
	public native void glFrontFace(int mode);
	public native void glGenBuffers(int n, int[] buffers, int offset);
	public native void glGenFramebuffers(int n, int[] framebuffers, int offset);
	public native void glGenRenderbuffers(int n, int[] renderbuffers, int offset);
	public native void glGenTextures(int n, int[] textures, int offset);
	public native void glGetBooleanv(int pname, boolean[] params, int offset);
	public native void glGetBufferParameteriv(int target, int pname, int[] params, int offset);
	public native int glGetError();
	public native void glGetFloatv(int pname, float[] params, int offset);
	public native void glGetFramebufferAttachmentParameteriv(int target, int attachment,
			int pname, int[] params, int offset);
	public native void glGetIntegerv(int pname, int[] params, int offset);
	public native void glGetRenderbufferParameteriv(int target, int pname, int[] params,
			int offset);
	public native String glGetString(int name);
	public native void glGetTexParameterfv(int target, int pname, float[] params, int offset);
	public native void glGetTexParameteriv(int target, int pname, int[] params, int offset);
	public native void glHint(int target, int mode);
	public native boolean glIsBuffer(int buffer);
	public native boolean glIsEnabled(int cap);
	public native boolean glIsFramebuffer(int framebuffer);
	public native boolean glIsRenderbuffer(int renderbuffer);
	public native boolean glIsTexture(int texture);
	public native void glLineWidth(float width);
	public native void glLoadIdentity();
	public native void glLoadMatrixf(float[] matrix);
	public native void glMatrixMode(int matrix);
	public native void glMultMatrixf(float[] matrix);
	public native void glOrthof(float left, float right, float bottom, float top, float zNear,
			float zFar);
	public native void glPixelStorei(int pname, int param);
	public native void glPolygonOffset(float factor, float units);
	public native void glPopMatrix();
	public native void glPushMatrix();
	public native void glReadPixels(int x, int y, int width, int height, int format, int type,
			Buffer pixels);
	public native void glRenderbufferStorage(int target, int internalformat, int width, int height);
	public native void glRotatef(float angle, float x, float y, float z);
	public native void glSampleCoverage(float value, boolean invert);
	public native void glScalef(float x, float y, float z);
	public native void glScissor(int x, int y, int width, int height);
	public native void glStencilFunc(int func, int ref, int mask);
	public native void glStencilFuncSeparate(int face, int func, int ref, int mask);
	public native void glStencilMask(int mask);
	public native void glStencilMaskSeparate(int face, int mask);
	public native void glStencilOp(int fail, int zfail, int zpass);
	public native void glStencilOpSeparate(int face, int fail, int zfail, int zpass);
	public native void glTexImage2D(int target, int level, int internalformat, int width, int height,
			int border, int format, int type, Buffer pixels);
	public native void glTexParameteri(int target, int pname, int param);
	public native void glTexSubImage2D(int target, int level, int xoffset, int yoffset, int width,
			int height, int format, int type, Buffer pixels);
	public native void glTranslatef(float x, float y, float z);
	public native void glViewport(int x, int y, int width, int height);
	public native void prepareToDraw();
	public native void setMaxActiveAttribute(int maxAttrib);
	public native void setVerboseLoggingEnabled(boolean value);
	
	public void contextLost() {
		// Only the blend flag is reset. Array descriptors, enabled flags, color and matrices keep
		// their last values across a lost context.
		currentBlendingEnabled = false;
	}

	public void glVertexAttribPointer(int index, GLArray array, boolean normalized) {
		// Dispatches on vbo like the fixed-function pointer setters but records nothing in arrays,
		// so getArrayState does not reflect attribute pointers set this way.
		if (array.vbo == 0)
			glVertexAttribPointer(index, array.size, array.type, normalized, array.stride, array.offset, array.inlineBuffer);
		else
			glVertexAttribPointer(index, array.size, array.type, normalized, array.stride, array.offset, array.vbo);
	}
}
