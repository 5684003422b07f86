/*
 * Chooses an OpenGL ES 2.0 or ES 1.x back end when the class loads, loads the matching native
 * library, and exposes one instance of the chosen back end through the static gl field, typed as
 * GLAPI. The static initializer compares the device's reported GL ES version, plus a few emulator
 * product names, with the versions the application declares. It then sets OPEN_GL_VERSION,
 * OPEN_GL_20 and GL_STREAM_DRAW, loads and links the library, and instantiates the implementation
 * class by name. Link errors and instantiation exceptions are caught and kept as a message in
 * initializationError instead of being thrown. The package-private validate helpers throw Java
 * exceptions for arguments they reject.
 */
package com.welronix.ui.gl;

import android.app.ActivityManager;
import android.content.Context;
import android.opengl.GLES11;
import android.opengl.GLES20;
import android.os.Build;

import com.welronix.system.ConcreteApplication;
import com.welronix.util.Log;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.DoubleBuffer;
import java.nio.FloatBuffer;
import java.nio.IntBuffer;
import java.nio.LongBuffer;
import java.nio.ShortBuffer;
import java.util.EnumSet;

public class GLBridge {
	
	/**
	 * Either 20 or 11, set once by the static initializer; the 1.x path reports 11 even when the
	 * application lists only OpenGLES10.
	 */
	public static int OPEN_GL_VERSION;
	/**
	 * True exactly when OPEN_GL_VERSION is 20.
	 */
	public static boolean OPEN_GL_20;
	
	/**
	 * Usage hint for often rewritten buffer data: GLES20.GL_STREAM_DRAW on 2.0, otherwise
	 * GLES11.GL_DYNAMIC_DRAW, since ES 1.1 defines no stream usage.
	 */
	public static int GL_STREAM_DRAW;
	
	/**
	 * Null when setup succeeded; otherwise a user-facing message from the last step that failed,
	 * because a later failure overwrites an earlier message.
	 */
	public static final String initializationError;
	
	/**
	 * The single back-end instance; null if reflective instantiation failed, in which case
	 * initializationError is set.
	 */
	public static final GLAPI gl;
	
	/**
	 * Any other mode throws here rather than reaching GL.
	 */
	static void validateGLMatrixMode(int mode) {
		if (mode != GLES11.GL_MODELVIEW && mode != GLES11.GL_PROJECTION && mode != GLES11.GL_TEXTURE) {
			throw new IllegalArgumentException("glMatrixMode(): mode must be GL_MODELVIEW, GL_PROJECTION, or GL_TEXTURE (got "+mode+")");
		}
	}
	
	/**
	 * Only the length is checked, so arrays longer than 16 pass; a null array fails with
	 * NullPointerException on m.length.
	 */
	static void validateGLMultMatrixf(float[] m) {
		if (m.length < 16)
			throw new IndexOutOfBoundsException("glMultMatrixf: matrix too short ("+m.length+", 16 required)");
	}
	
	/**
	 * The enable flag only picks the method name in the message; enabling and disabling accept the
	 * same four arrays.
	 */
	static void validateSetClientState(int state, boolean enable) {
		if (state != GLES11.GL_VERTEX_ARRAY && state != GLES11.GL_TEXTURE_COORD_ARRAY && state != GLES11.GL_NORMAL_ARRAY && state != GLES11.GL_COLOR_ARRAY)
			throw new IllegalArgumentException((enable?"glEnableClientState":"glDisableClientState")+": array must be GL_VERTEX_ARRAY, GL_TEXTURE_COORD_ARRAY, GL_NORMAL_ARRAY, or GL_COLOR_ARRAY, but it was "+state);
	}
	
	/**
	 * Implemented in the native library, so it can only be called after System.loadLibrary
	 * succeeds; it receives the chosen version and the absolute path of the library file.
	 */
	static native void linkNativeBridge(int glVersion, String nativeLibDir);
	
	static {
		String libNamePrefix;
		String libName;
		String className;
		
		String bridgeError = null;
		ConcreteApplication app = ConcreteApplication.getConcreteApplication();
		ActivityManager am = (ActivityManager) app.getSystemService( Context.ACTIVITY_SERVICE );
		// The emulator products named here count as 2.0-capable whatever reqGlEsVersion they
		// report.
		boolean supports20 = am.getDeviceConfigurationInfo().reqGlEsVersion >= 0x20000
				|| "sdk_x86".equals(Build.PRODUCT) || "google_sdk".equals(Build.PRODUCT) || "sdk_gphone_x86".equals(Build.PRODUCT);
		
		// The application's declared versions also gate the choice: a 2.0-capable device still
		// falls back to the 1.x bridge when OpenGLES20 is missing from this set.
		EnumSet<ConcreteApplication.GLAPIVersion> supportedVersions = app.getSupportedGLVersion();
		if (supports20 && supportedVersions.contains(ConcreteApplication.GLAPIVersion.OpenGLES20)) {
			OPEN_GL_VERSION = 20;
			GL_STREAM_DRAW = GLES20.GL_STREAM_DRAW;
			libNamePrefix = "csglbridge20";
			className = "com.welronix.ui.gl.GLBridge20";
			OPEN_GL_20 = true;
		} else {
			OPEN_GL_VERSION = 11;
			GL_STREAM_DRAW = GLES11.GL_DYNAMIC_DRAW;
			// Without OpenGLES10 the device is reported unsupported, but loading continues so the
			// remaining fields are still assigned.
			if (!supportedVersions.contains(ConcreteApplication.GLAPIVersion.OpenGLES10)) {
				bridgeError = "This device is unsupported: application requires OpenGL ES 2.0 or better.";
			}
			libNamePrefix = "csglbridge10";
			className = "com.welronix.ui.gl.GLBridge10";
			OPEN_GL_20 = false;
		}
		GLAPI api = null;
		// The library is loaded before the reflection below because GLBridge10's constructor calls
		// a native method.
		try {
			libName = libNamePrefix;
			System.loadLibrary(libName);
			String libraryDir = app.getApplicationInfo().nativeLibraryDir;
			// The path repeats the platform naming loadLibrary uses: prefix csglbridge20 gives
			// nativeLibraryDir + "/libcsglbridge20.so".
			linkNativeBridge(OPEN_GL_VERSION, libraryDir+"/lib"+libNamePrefix+".so");
		} catch (UnsatisfiedLinkError e) {
			Log.e("Couldn't load GLBridge library", e);
			// Replaces any unsupported-device message set above; instantiation is still attempted
			// afterwards.
			bridgeError = "Your installation appears to be corrupt. Please uninstall and reinstall or contact support@vendor.example for assistance.";
		}
		try {
			// newInstance needs a no-argument constructor reachable from this class; GLBridge10's
			// package-private constructor qualifies because both share a package.
			api = (GLAPI) Class.forName(className).newInstance();
		} catch (Exception e) {
			e.printStackTrace();
			// Overwrites any earlier message, and api stays null.
			bridgeError = "Unexpected error initializing OpenGL. ("+e+")";
		}
		// Assigned on every path so each final field receives exactly one value, even after a
		// failure.
		gl = api;
		initializationError = bridgeError;
	}
	
	/**
	 * The common surface of both back ends: GL entry points under their standard names, plus
	 * cached state (colour, blending, client arrays, matrices) and hooks that GLBridge10 turns
	 * into no-ops or UnsupportedOperationException.
	 */
	public interface GLAPI {
		
		public abstract void clearProgramHistory();
		public abstract void bindStandardAttributeToLocation(int attrib, int location);
		public abstract void setCustomPrepareToDraw(Runnable prepareToDraw);
		public abstract void prepareToDraw();
		public abstract float[] getColor();
		
		public abstract int getMaxActiveAttribute();
		public abstract void setMaxActiveAttribute(int maxAttribute);
		
		/**
		 * Resets the implementation's cached state to defaults; in GLBridge10 it touches only Java
		 * fields and makes no GL call.
		 */
		public abstract void contextLost();

		public abstract void setVerboseLoggingEnabled(boolean enabled);

		public abstract GLArray getArrayState(int state);
		
		public abstract float[] getMatrix(int matrixMode);
		
		public abstract void getNormalMatrix(float[] dest);
		public abstract void getProjectionModelViewMatrix(float[] dest);

		public abstract boolean getArrayEnabled(int state);
		
		public abstract void setBlendingEnabled(boolean enabled);
		public abstract boolean getBlendingEnabled();

		public abstract void glActiveTexture(int texture);
		public abstract void glBindBuffer(int target, int buffer);
		public abstract void glBindFramebuffer(int target, int framebuffer);
		public abstract void glBindRenderbuffer(int target, int renderBuffer);
		public abstract void glBindTexture(int target, int texture);
		public abstract void glBlendFunc(int sfactor, int dfactor);
		public abstract void glBlendFuncSeparate(int srcRGB, int dstRGB, int srcAlpha, int dstAlpha);
		public abstract void glBufferData(int target, int size, Buffer data, int usage);
		public abstract void glBufferSubData(int target, int offset, int size, Buffer data, int dataOffset);
		public abstract int  glCheckFramebufferStatus(int target);
		public abstract void glClear(int mask);
		public abstract void glClearColor(float red, float green, float blue, float alpha);
		public abstract void glClearDepthf(float depth);
		public abstract void glClearStencil(int s);
		public abstract void glColor4f(float red, float green, float blue, float alpha);
		public abstract void glColorMask(boolean red, boolean green, boolean blue, boolean alpha);
		/**
		 * The pointer setters take a GLArray carrying size, type, stride, offset and either a
		 * buffer-object id or an inline buffer.
		 */
		public abstract void glColorPointer(GLArray array);
		public abstract void glCompressedTexImage2D(int target, int level, int internalformat, int width, int height, int border, int imageSize, Buffer data);
		public abstract void glCompressedTexSubImage2D(int target, int level, int xoffset, int yoffset, int width, int height, int format, int imageSize, Buffer data);
		public abstract void glCopyTexImage2D(int target, int level, int internalformat, int x, int y, int width, int height, int border);
		public abstract void glCopyTexSubImage2D(int target, int level, int xoffset, int yoffset, int x, int y, int width, int height);
		public abstract void glCullFace(int mode);
		public abstract void glDeleteBuffers(int n, int[] buffers, int offset);
		public abstract void glDeleteFramebuffers(int n, int[] framebuffers, int offset);
		public abstract void glDeleteRenderbuffers(int n, int[] renderbuffers, int offset);
		public abstract void glDeleteTextures(int n, int[] textures, int offset);
		public abstract void glDepthFunc(int func);
		public abstract void glDepthMask(boolean flag);
		public abstract void glDepthRangef(float zNear, float zFar);
		public abstract void glDisable(int cap);
		public abstract void glDisableClientState(int array);
		public abstract void glDrawArrays(int mode, int first, int count);
		/**
		 * One overload takes an int offset in place of indices, the other a client-side index
		 * buffer.
		 */
		public abstract void glDrawElements(int mode, int count, int type, int indexOffset);
		public abstract void glDrawElements(int mode, int count, int type, Buffer indices);
		public abstract void glEnable(int cap);
		public abstract void glEnableClientState(int array);
		public abstract void glFinish();
		public abstract void glFlush();
		public abstract void glFramebufferRenderbuffer(int target, int attachment, int renderbuffertarget, int renderbuffer);
		public abstract void glFramebufferTexture2D(int target, int attachment, int textarget, int texture, int level);
		public abstract void glFrontFace(int mode);
		public abstract void glGenBuffers(int n, int[] buffers, int offset);
		public abstract void glGenFramebuffers(int n, int[] framebuffers, int offset);
		public abstract void glGenRenderbuffers(int n, int[] renderbuffers, int offset);
		public abstract void glGenTextures(int n, int[] textures, int offset);
		public abstract void glGetBooleanv(int pname, boolean[] params, int offset);
		public abstract void glGetBufferParameteriv(int target, int pname, int[] params, int offset);
		public abstract int  glGetError();
		public abstract void glGetFloatv(int pname, float[] params, int offset);
		public abstract void glGetFramebufferAttachmentParameteriv(int target, int attachment, int pname, int[] params, int offset);
		public abstract void glGetIntegerv(int pname, int[] params, int offset);
		public abstract void glGetRenderbufferParameteriv(int target, int pname, int[] params, int offset);
		public abstract String glGetString(int name);
		public abstract void glGetTexParameterfv(int target, int pname, float[] params, int offset);
		public abstract void glGetTexParameteriv(int target, int pname, int[] params, int offset);
		public abstract void glHint(int target, int mode);
		public abstract boolean glIsBuffer(int buffer);
		public abstract boolean glIsEnabled(int cap);
		public abstract boolean glIsFramebuffer(int framebuffer);
		public abstract boolean glIsRenderbuffer(int renderbuffer);
		public abstract boolean glIsTexture(int texture);
		public abstract void glLineWidth(float width);
		public abstract void glLoadIdentity();
		public abstract void glLoadMatrixf(float[] m);
		public abstract void glMatrixMode(int mode);
		public abstract void glMultMatrixf(float[] m);
		public abstract void glNormalPointer(GLArray array);
		public abstract void glOrthof(float left, float right, float bottom, float top, float zNear, float zFar);
		public abstract void glPixelStorei(int pname, int param);
		public abstract void glPolygonOffset(float factor, float units);
		public abstract void glPopMatrix();
		public abstract void glPushMatrix();
		public abstract void glReadPixels(int x, int y, int width, int height, int format, int type, Buffer pixels);
		public abstract void glRenderbufferStorage(int target, int internalformat, int width, int height);
		public abstract void glRotatef(float angle, float x, float y, float z);
		public abstract void glSampleCoverage(float value, boolean invert);
		public abstract void glScalef(float x, float y, float z);
		public abstract void glScissor(int x, int y, int width, int height);
		public abstract void glStencilFunc(int func, int ref, int mask);
		public abstract void glStencilFuncSeparate(int face, int func, int ref, int mask);
		public abstract void glStencilMask(int mask);
		public abstract void glStencilMaskSeparate(int face, int mask);
		public abstract void glStencilOp(int sfail, int dpfail, int dppass);
		public abstract void glStencilOpSeparate(int face, int sfail, int dpfail, int dppass);
		public abstract void glTexCoordPointer(GLArray array);
		public abstract void glTexImage2D(int target, int level, int internalformat, int width, int height, int border, int format, int type, Buffer pixels);
		public abstract void glTexParameteri(int target, int pname, int param);
		public abstract void glTexSubImage2D(int target, int level, int xoffset, int yoffset, int width, int height, int format, int type, Buffer pixels);
		public abstract void glTranslatef(float x, float y, float z);
		public abstract void glVertexAttribPointer(int index, GLArray array, boolean normalized);
		public abstract void glVertexPointer(GLArray array);
		public abstract void glViewport(int x, int y, int width, int height);

	}
	
	/**
	 * Byte width of one element of the buffer's concrete type; any other Buffer subclass throws.
	 */
	private static int getBufferElementSize(Buffer buffer) {
		if (buffer instanceof ByteBuffer)
			return 1;
		if (buffer instanceof ShortBuffer)
			return 2;
		if (buffer instanceof IntBuffer)
			return 4;
		if (buffer instanceof FloatBuffer)
			return 4;
		if (buffer instanceof DoubleBuffer)
			return 8;
		if (buffer instanceof LongBuffer)
			return 8;
		if (buffer instanceof CharBuffer)
			return 2;
		throw new IllegalArgumentException("Unsupported buffer type: "+buffer);
	}
	
	/**
	 * Requires a direct buffer whose capacity times element width is at least size; for example a
	 * FloatBuffer of capacity 100 gives 400 bytes, so size 400 passes and 401 throws. Position and
	 * limit are ignored, and only capacity counts.
	 */
	static void validateBufferSize(Buffer buffer, int size) {
		// Checked before the size, so a heap buffer fails here even when it is large enough.
		if (!buffer.isDirect())
			throw new IllegalArgumentException("Buffers used with OpenGL MUST be allocated using ByteBuffer.allocateDirect.");
		int numBytes = buffer.capacity() * getBufferElementSize(buffer);
		if (numBytes < size) {
			throw new IndexOutOfBoundsException("Buffer too short to buffer "+size+" bytes from this buffer: "+buffer);
		}
	}
}
