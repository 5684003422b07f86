// Stand-in for Android's javax.microedition.khronos.egl.EGLContext under Robolectric, and with it the
// device's EGL. Robolectric never instruments javax.* classes, so a shadow cannot reach getEGL(), and
// the real class starts the native EGLImpl. This copy comes before android-all on the test class path;
// getEGL() gives a plain EGL with one display, one config (R5 G6 B5 A0, depth 16, stencil 8), contexts
// and surfaces, where every call succeeds and eglGetError() is EGL_SUCCESS.
package javax.microedition.khronos.egl;

import javax.microedition.khronos.opengles.GL;

public abstract class EGLContext {
	private static final EGL EGL_INSTANCE = new StandInEGL();

	public static EGL getEGL() { return EGL_INSTANCE; }

	public abstract GL getGL();
}

/** The plain EGL that getEGL() gives. */
final class StandInEGL implements EGL11 {
	private static final EGLDisplay DISPLAY = new EGLDisplay() {
	};
	private static final EGLConfig CONFIG = new EGLConfig() {
	};
	private EGLContext currentContext = EGL_NO_CONTEXT;
	private EGLSurface currentDraw = EGL_NO_SURFACE;
	private EGLSurface currentRead = EGL_NO_SURFACE;
	private EGLDisplay currentDisplay = EGL_NO_DISPLAY;

	@Override
	public boolean eglChooseConfig(EGLDisplay display, int[] attribList, EGLConfig[] configs, int configSize, int[] numConfig) {
		// The attribute list is ignored here and the one config is always given, whereas EGL gives
		// only the configs that match the requested attributes.
		return eglGetConfigs(display, configs, configSize, numConfig);
	}

	@Override
	public boolean eglGetConfigs(EGLDisplay display, EGLConfig[] configs, int configSize, int[] numConfig) {
		if (configs != null && configSize > 0) {
			configs[0] = CONFIG;
		}
		if (numConfig != null) {
			numConfig[0] = 1;
		}
		return true;
	}

	@Override
	public boolean eglGetConfigAttrib(EGLDisplay display, EGLConfig config, int attribute, int[] value) {
		switch (attribute) {
		case EGL_RED_SIZE:
		case EGL_BLUE_SIZE:
			value[0] = 5;
			break;
		case EGL_GREEN_SIZE:
			value[0] = 6;
			break;
		case EGL_BUFFER_SIZE:
		case EGL_DEPTH_SIZE:
			value[0] = 16;
			break;
		case EGL_STENCIL_SIZE:
			value[0] = 8;
			break;
		case EGL_CONFIG_CAVEAT:
		case EGL_TRANSPARENT_TYPE:
			value[0] = EGL_NONE;
			break;
		case EGL_CONFIG_ID:
			value[0] = 1;
			break;
		case EGL_SURFACE_TYPE:
			value[0] = EGL_WINDOW_BIT | EGL_PBUFFER_BIT;
			break;
		case EGL_RENDERABLE_TYPE:
			value[0] = 1 | 4; // EGL_OPENGL_ES_BIT | EGL_OPENGL_ES2_BIT
			break;
		default:
			value[0] = 0;
		}
		return true;
	}

	@Override
	public EGLContext eglCreateContext(EGLDisplay display, EGLConfig config, EGLContext shareContext, int[] attribList) {
		// The context made here gives null from getGL(), while Android's EGL gives a GL object for
		// each context it creates.
		return new EGLContext() {
			@Override
			public GL getGL() { return null; }
		};
	}

	@Override
	public EGLSurface eglCreatePbufferSurface(EGLDisplay display, EGLConfig config, int[] attribList) {
		return new EGLSurface() {
		};
	}

	@Override
	public EGLSurface eglCreatePixmapSurface(EGLDisplay display, EGLConfig config, Object nativePixmap, int[] attribList) {
		return new EGLSurface() {
		};
	}

	@Override
	public EGLSurface eglCreateWindowSurface(EGLDisplay display, EGLConfig config, Object nativeWindow, int[] attribList) {
		return new EGLSurface() {
		};
	}

	@Override
	public boolean eglCopyBuffers(EGLDisplay display, EGLSurface surface, Object nativePixmap) { return true; }

	@Override
	public boolean eglDestroyContext(EGLDisplay display, EGLContext context) { return true; }

	@Override
	public boolean eglDestroySurface(EGLDisplay display, EGLSurface surface) { return true; }

	@Override
	public synchronized EGLContext eglGetCurrentContext() { return currentContext; }

	@Override
	public synchronized EGLDisplay eglGetCurrentDisplay() { return currentDisplay; }

	@Override
	public synchronized EGLSurface eglGetCurrentSurface(int readdraw) { return readdraw == EGL_READ ? currentRead : currentDraw; }

	@Override
	public EGLDisplay eglGetDisplay(Object nativeDisplay) { return DISPLAY; }

	/**
	 * Always success here, even after a call given bad arguments; real EGL reports the error of
	 * the last call on the thread.
	 */
	@Override
	public int eglGetError() { return EGL_SUCCESS; }

	@Override
	public boolean eglInitialize(EGLDisplay display, int[] majorMinor) {
		if (majorMinor != null && majorMinor.length >= 2) {
			majorMinor[0] = 1;
			majorMinor[1] = 4;
		}
		return true;
	}

	@Override
	public synchronized boolean eglMakeCurrent(EGLDisplay display, EGLSurface draw, EGLSurface read, EGLContext context) {
		currentDisplay = display;
		currentDraw = draw;
		currentRead = read;
		currentContext = context;
		return true;
	}

	@Override
	public boolean eglQueryContext(EGLDisplay display, EGLContext context, int attribute, int[] value) {
		value[0] = 0;
		return true;
	}

	@Override
	public String eglQueryString(EGLDisplay display, int name) {
		switch (name) {
		case EGL_VENDOR:
			return "Stand-in";
		case EGL_VERSION:
			return "1.4 Stand-in";
		default:
			return "";
		}
	}

	@Override
	public boolean eglQuerySurface(EGLDisplay display, EGLSurface surface, int attribute, int[] value) {
		// Every surface attribute, width and height included, reads 0 here; real EGL gives the
		// surface's actual values.
		value[0] = 0;
		return true;
	}

	@Override
	public boolean eglReleaseThread() { return true; }

	@Override
	public boolean eglSwapBuffers(EGLDisplay display, EGLSurface surface) { return true; }

	@Override
	public boolean eglTerminate(EGLDisplay display) { return true; }

	@Override
	public boolean eglWaitGL() { return true; }

	@Override
	public boolean eglWaitNative(int engine, Object bindTarget) { return true; }
}
