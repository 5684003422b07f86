// Stand-in for Android's com.google.android.gles_jni.EGLContextImpl under Robolectric. The real class
// makes a GLImpl, whose static initializer needs the device's native GL library; EGL10's constants
// (EGL_NO_CONTEXT) create one of these. This plain copy holds the native pointer only. It comes
// before android-all on the test class path.
package com.google.android.gles_jni;

import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.opengles.GL;

public class EGLContextImpl extends EGLContext {
	long mEGLContext;

	public EGLContextImpl(long ctx) {
		mEGLContext = ctx;
	}

	/** No GL object stands behind a stand-in context. */
	@Override
	public GL getGL() {
		return null;
	}
}
