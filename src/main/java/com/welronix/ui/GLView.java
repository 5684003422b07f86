package com.welronix.ui;

import android.content.Context;
import android.opengl.EGL14;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.ViewManager;
import android.view.ViewParent;

import com.welronix.system.ConcreteApplication;
import com.welronix.ui.gl.GLBridge;
import com.welronix.util.Log;
import com.welronix.util.Point;
import com.welronix.util.Rect;
import com.welronix.util.Size;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGL11;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.egl.EGLDisplay;
import javax.microedition.khronos.egl.EGLSurface;
import javax.microedition.khronos.opengles.GL10;

/**
 * A GLView is a SurfaceView that's intended to show an OpenGL rendering. It
 * connects standard Android View events to a DirectorEventHandler, and it
 * manages the creation of the EGL context and surface as well as pausing and
 * resuming when the view's window focus changes. To use it, you set the
 * {@link Renderer} that will actually do the GL calls.
 */
public class GLView extends SurfaceView implements SurfaceHolder.Callback {
	/**
	 * This ID is set in {@link #createAndInstallView(int, int)} and saved so
	 * that {@link #restoreDisplay()} can restore the original view.
	 */
	private static int contentViewLayoutID;

	/**
	 * The object consulted to choose the EGL configuration.
	 */
	private EGLConfigChooser configChooser;

	/**
	 * The EGL API object.
	 */
	private EGL10 egl;

	/**
	 * The EGL display we're rendering to.
	 */
	private EGLDisplay eglDisplay;

	/**
	 * The EGL config we chose.
	 */
	private EGLConfig eglConfig;

	/**
	 * The EGL context we created.
	 */
	private EGLContext eglContext;

	/**
	 * The EGL surface we created.
	 */
	private EGLSurface eglSurface;

	/**
	 * The lastWidth and lastHeight are the last known width and height of the
	 * surface.
	 */
	private int lastWidth = -1, lastHeight;

	/**
	 * <code>true</code> if this view's window currently has focus.
	 */
	private boolean hasFocus;

	/**
	 * <code>true</code> if our native surface has been created.
	 */
	private boolean haveNativeSurface;

	/**
	 * <code>true</code> if the surface's width and height match the expected
	 * orientation.
	 */
	private boolean hasProperOrientation;

	/**
	 * The <code>rendering</code> flag is true when we are inside
	 * {@link Renderer#render(GLView)}. This is used to enforce that clients
	 * must call swapBuffers inside their render callback.
	 */
	private boolean rendering;

	/**
	 * This is the renderer we're delegating rendering to.
	 */
	private Renderer renderer;

	/**
	 * This is the event handler that converts Android UI events to Concrete
	 * events.
	 */
	private DirectorEventHandler eventHandler = new DirectorEventHandler();

	/**
	 * The name of the renderer, as reported by GL_RENDERER.
	 */
	private String rendererName;

	/**
	 * <code>true</code> if the system is reporting that it is a PixelFlinger
	 * renderer, which is most likely software rendering.
	 */
	private boolean isPixelFlinger;

	/**
	 * In order to avoid recreating GL surfaces too frequently, we apply a
	 * timeout on surface recreation. We keep track of the earliest time at
	 * which we should recreate it, and we don't bother recreating until after
	 * that time. We use <code>SystemClock.elapsedRealtime()</code> for the time
	 * base, since it's going to be for use in relative time calculations.
	 */
	private long readyToRecreateContextTime;

	/**
	 * Whether surface recreation waits for readyToRecreateContextTime. It is
	 * turned off once that time has passed and turned on again by
	 * {@link #destroySurface(boolean)}.
	 * 
	 * @see #readyToRecreateContextTime
	 */
	private static boolean throttleSurfaceRecreation = true;

	/**
	 * This must be implemented by the class that draws frames in response the
	 * GLView. The GLView will set up the EGL context and surface, but the
	 * Renderer is responsible for any other GL calls.
	 */
	public interface Renderer {
		/**
		 * This is called when the {@link GLView} gains a (new) native surface
		 * that can be rendered into.
		 * 
		 * @param view
		 *            This is the view that gained a surface.
		 */
		void gainedNativeSurface(GLView view);

		/**
		 * This is called right before the native surface will be destroyed.
		 * 
		 * @param view
		 */
		void willLoseNativeSurface(GLView view);

		/**
		 * This is called when the {@link GLView}'s EGL surface has been created
		 * and can be rendered into.
		 * 
		 * @param view
		 *            This is the view whose surface was created, for
		 *            convenience. It will always be the receiver of this
		 *            message.
		 */
		void surfaceCreated(GLView view);

		/**
		 * This is called when the {@link GLView}'s native surface changes.
		 * <code>width</code> and <code>height</code> give the new size in
		 * pixels. A typical use for this method would be to update the
		 * viewport.
		 * 
		 * @param view
		 *            This is the view whose surface changed, for
		 *            convenience. It will always be the receiver of this
		 *            message.
		 * @param width
		 *            This is the new width in pixels of the surface.
		 * @param height
		 *            This is the new height in pixels of the surface.
		 */
		void surfaceChanged(GLView view, int width, int height);

		/**
		 * This is called when your context needs to be restored.
		 * 
		 * @param view
		 *            This is the view whose context was lost, for
		 *            convenience. It will always be the receiver of this
		 *            message.
		 */
		void contextLost(GLView view);

		/**
		 * This is called when the {@link GLView}'s window focus changes.
		 * 
		 * @see android.view.View#onWindowFocusChanged(boolean)
		 */
		void focusChanged(boolean hasFocus);

		/**
		 * Render in here!
		 */
		void render(GLView view);
	}

	/**
	 * This is used internally to choose the EGL configuration when the EGL
	 * context is created.
	 */
	interface EGLConfigChooser {
		EGLConfig chooseConfig(EGL10 egl, EGLDisplay display);
	}

	/**
	 * This is a standard constructor for View.
	 * 
	 * @see android.view.View#View(Context)
	 */
	public GLView(Context context) {
		// Both constructors run doInit, so a view built in code and one inflated from XML are set
		// up the same way.
		super(context);
		doInit();
	}

	/**
	 * This is a standard constructor for View, called when views are
	 * instantiated by inflating an XML layout.
	 * 
	 * @see android.view.View#View(Context, AttributeSet)
	 */
	public GLView(Context context, AttributeSet attrs) {
		super(context, attrs);
		doInit();
	}

	/**
	 * This does the work of setting up our view. It makes sure we can accept
	 * focus and set up the SurfaceHolder.
	 */
	private void doInit() {
		// The view must be focusable, or key events never reach onKeyDown and onKeyUp.
		setFocusable(true);
		setFocusableInTouchMode(true);
		requestFocus();

		SurfaceHolder holder = getHolder();
		// Registering this view as the callback routes the native surface's created, changed and
		// destroyed events to the methods below. Those methods wake the wait loops in
		// validateContext.
		holder.addCallback(this);
		holder.setType(SurfaceHolder.SURFACE_TYPE_GPU);
	}

	/**
	 * Install a GLView as the app's content view and return it. It is up to
	 * the caller to set up the config chooser and renderer. If both IDs are
	 * <code>0</code>, a new GLView is created and installed as the content
	 * view. Otherwise the layout is installed and the GLView with the given
	 * view ID is looked up in it.
	 * 
	 * @param layoutID
	 *            The resource ID of the layout to install as content view.
	 * @param viewID
	 *            The resource ID of a GLView that should already be in the
	 *            layout.
	 * @return The created or found view.
	 */
	public static GLView createAndInstallView(int layoutID, int viewID) {
		// This is stored statically so restoreDisplay knows whether to reinstall the whole
		// inflated tree or just this view. A value of 0 means the view was created in code.
		contentViewLayoutID = layoutID;
		GLView view;
		if (layoutID != 0 || viewID != 0) {
			ConcreteApplication.getConcreteApplication().setContentView(layoutID);
			// The cast throws ClassCastException if the found view is not a GLView. The result is
			// null if viewID is not in the layout.
			view = (GLView) ConcreteApplication.getConcreteApplication().findViewById(viewID);
		} else {
			view = new GLView(ConcreteApplication.getConcreteApplication().getApplicationContext());
			ConcreteApplication.getConcreteApplication().setContentView(view);
		}
		return view;
	}

	/**
	 * Reinstall the original view as the content view, removing it from its
	 * old parent first if necessary.
	 */
	public void restoreDisplay() {
		android.view.View redrawView = this;
		if (contentViewLayoutID != 0) {
			// We were inflated from a layout, so the whole tree is reinstalled.
			redrawView = getRootView();
		}

		// A view that still has a parent cannot be set as the content view again, so it is
		// detached first. If the parent cannot remove it, setContentView is still attempted.
		ViewParent parent = redrawView.getParent();
		if (parent != null) {
			Log.i("restoreDisplay: already had view parent. Parent is "
					+ parent);
			if (parent instanceof ViewManager) {
				((ViewManager) parent).removeView(redrawView);
			} else {
				Log.i("Couldn't remove view from old parent because it wasn't a ViewManager.");
			}
		}
		ConcreteApplication.getConcreteApplication().setContentView(redrawView);
		// Focus is requested again so key events keep reaching this view after it is reinstalled.
		requestFocus();
	}

	/**
	 * Return the screen's size.
	 * 
	 * @return A size object containing width and height in pixels.
	 */
	Size getScreenSize() {
		Size screenSize;
		// Until surfaceChanged accepts a first size, lastWidth stays -1 and the display metrics
		// are used instead. After that the last accepted surface size is returned. A new Size is
		// built on each call.
		if (lastWidth == -1) {
			screenSize = new Size();
			final DisplayMetrics displayMetrics = new DisplayMetrics();
			Display display = ConcreteApplication
					.getConcreteApplication().getWindowManager()
					.getDefaultDisplay();
			display.getMetrics(displayMetrics);
			screenSize.width = displayMetrics.widthPixels;
			screenSize.height = displayMetrics.heightPixels;
		} else {
			screenSize = new Size(lastWidth, lastHeight);
		}

		return screenSize;
	}

	/**
	 * Set the renderer whose render method will be called. See {@link Renderer}
	 * for more information.
	 * 
	 * @param renderer
	 */
	public void setRenderer(Renderer renderer) {
		this.renderer = renderer;
	}

	public Renderer getRenderer() {
		return renderer;
	}

	/**
	 * The configuration chooser is an object that is consulted to choose the
	 * EGL configuration in {@link #initializeEGL()}. See
	 * {@link EGLConfigChooser} for more information.
	 * 
	 * @param chooser
	 */
	public void setConfigChooser(EGLConfigChooser chooser) {
		configChooser = chooser;
	}

	public EGLConfigChooser getConfigChooser() {
		return configChooser;
	}

	public String getRendererName() {
		return rendererName;
	}

	/**
	 * Set up the EGL display, config and context. This needs to be called on
	 * the renderer thread; {@link #validateContext()} calls it when there is
	 * no context.
	 */
	public void initializeEGL() {
		Log.tagD("GLView", "creating eglcontext");
		egl = (EGL10) EGLContext.getEGL();
		eglDisplay = egl.eglGetDisplay(EGL10.EGL_DEFAULT_DISPLAY);
		if (eglDisplay == EGL10.EGL_NO_DISPLAY) {
			throw new RuntimeException("eglGetDisplay failed: "
					+ egl.eglGetError());
		}

		int[] version = new int[2];
		// On success, eglInitialize fills version with the major and minor EGL version.
		if (!egl.eglInitialize(eglDisplay, version)) {
			throw new RuntimeException(
					"Unbelievable! eglInitialize actually failed!");
		}

		// choose an EGL configuration
		if (configChooser == null) {
			throw new NullPointerException(
					"You must call setConfigChooser before initializeEGL");
		}
		// A chooser failure is logged, not thrown. terminate starts the five second delay and
		// leaves eglContext null, so validateContext retries initialization after the delay.
		try {
			eglConfig = configChooser.chooseConfig(egl, eglDisplay);
		} catch (Exception e) {
			Log.tagE("GLView", "Caught exception while choosing context. Ignoring.", e);
			terminate();
			return;
		}

		// create the EGL context we'll be using
		int[] contextAttribs = null;
		// For OpenGL ES 2 the client version attribute must be 2, since an EGL context defaults to
		// version 1. The attribute list always ends with EGL_NONE.
		if (GLBridge.OPEN_GL_VERSION >= 20) {
			contextAttribs = new int[] {
				EGL14.EGL_CONTEXT_CLIENT_VERSION, 2,
				EGL10.EGL_NONE,
			};
		} else {
			contextAttribs = new int[] {
				EGL10.EGL_NONE,
			};
		}
		eglContext = egl.eglCreateContext(eglDisplay, eglConfig,
				EGL10.EGL_NO_CONTEXT, contextAttribs);

		// Both null and EGL_NO_CONTEXT count as failure. Failure tears down the display and starts
		// the recreation delay.
		if (eglContext == null || eglContext == EGL10.EGL_NO_CONTEXT) {
			Log.tagW("GLView", "Failed to create eglContext: %d", egl.eglGetError());
			terminate();
		}
	}

	/**
	 * Create (or recreate) the EGL surface. This can only be called on the
	 * renderer thread. After the surface has been created, the renderer's
	 * {@link Renderer#surfaceCreated(GLView) surfaceCreated} method will be
	 * called.
	 * 
	 * @see #destroySurface(boolean)
	 */
	public void createSurface() {
		Log.tagD("GLView", "creating eglsurface");
		// make sure we don't leak the old one
		if (eglSurface != null && eglSurface != EGL10.EGL_NO_SURFACE) {
			// The old surface is unbound from the context before it is destroyed.
			egl.eglMakeCurrent(eglDisplay, EGL10.EGL_NO_SURFACE,
					EGL10.EGL_NO_SURFACE, EGL10.EGL_NO_CONTEXT);
			egl.eglDestroySurface(eglDisplay, eglSurface);
		}

		// create a new one
		try {
			eglSurface = egl.eglCreateWindowSurface(eglDisplay, eglConfig,
					getHolder(), null);
		} catch (IllegalArgumentException e) {
			// A failed creation is handled by the check below.
			e.printStackTrace();
		}

		// Both null and EGL_NO_SURFACE count as failure. destroySurface(true) turns on the
		// throttle, so the next attempt waits for readyToRecreateContextTime.
		if (eglSurface == null || eglSurface == EGL10.EGL_NO_SURFACE) {
			Log.tagW("GLView", "eglCreateWindowSurface failed: %d", egl.eglGetError());
			destroySurface(true);
			return;
		}

		// turn on this surface
		if (!egl.eglMakeCurrent(eglDisplay, eglSurface, eglSurface, eglContext)) {
			int error = egl.eglGetError();
			// A lost context cannot be reused. Both surface and context are torn down, and
			// validateContext rebuilds them after the delay.
			if (error == EGL11.EGL_CONTEXT_LOST) {
				Log.tagW("GLView", "Context lost (in createSurface)");
				destroySurface(true);
				terminate();
				return;
			}
			Log.tagW("GLView", "eglMakeCurrent failed:%d", error);
			destroySurface(true);
			return;
		}

		// GL_RENDERER can only be queried once a context is current, so this query must follow
		// eglMakeCurrent.
		rendererName = GLBridge.gl.glGetString(GL10.GL_RENDERER);
		isPixelFlinger = rendererName != null
				&& rendererName.startsWith("Android PixelFlinger");
		if (isPixelFlinger) {
			Log.tagI("GLView", "GL_VENDOR = %s; GL_RENDERER = %s; GL_VERSION = %s",
					GLBridge.gl.glGetString(GL10.GL_VENDOR), rendererName, GLBridge.gl.glGetString(GL10.GL_VERSION));
			Log.tagW("GLView", "PixelFlinger software renderer detected. Either this is a simulator, your hardware manufacturer couldn't be bothered to put in support for hardware accelerated graphics, or config selection couldn't find a compatible fast config. Whatever the reason, this is going to be slow and glitchy...");
		}

		// surfaceCreated is reached only once the surface is current, so the renderer may issue GL
		// calls in it.
		if (renderer != null) {
			renderer.surfaceCreated(this);
		}
	}

	/**
	 * Make sure that we have a valid OpenGL context to render into. If there
	 * is no focus, native surface or proper orientation, this method will
	 * block, possibly for an indeterminate amount of time. It will set up the
	 * EGL context and surface if necessary.
	 * 
	 * @return <code>true</code> on success, <code>false</code> if we are
	 *         still waiting before the context may be recreated.
	 */
	public boolean validateContext() {
		// State shared with the UI thread callbacks is guarded by the renderer's monitor. The
		// renderer must be set before this is called, because synchronizing on null throws
		// NullPointerException.
		synchronized (renderer) {
			while (!tryMakeCurrent()) {
				// Each wait releases the monitor, so after any wait every condition is checked
				// again. The loop ends only when focus, native surface and orientation all hold
				// without a wait. While throttled, false is returned at once instead of blocking.
				do {
					if (waitToRestoreContext()) {
						return false;
					}
				} while (waitForFocus() || waitForNativeSurface()
						|| waitForProperOrientation());

				// Only the missing parts are rebuilt. tryMakeCurrent then checks the result, and
				// the outer loop retries on failure.
				if (eglContext == null) {
					initializeEGL();
				}
				if (eglSurface == null) {
					createSurface();
				}
			}
			return true;
		}
	}

	/**
	 * Waits for the window to gain focus.
	 *
	 * @return <code>true</code> if we had to wait.
	 */
	private boolean waitForFocus() {
		boolean waitedForFocus = false;
		// An interrupt is swallowed and the wait resumes. Only onWindowFocusChanged setting
		// hasFocus ends the loop.
		while (!hasFocus) {
			try {
				// This wait will release the monitor.
				renderer.wait();
			} catch (InterruptedException e) {
			}
			waitedForFocus = true;
		}
		return waitedForFocus;
	}

	/**
	 * Tries to setup OpenGL by making it current
	 *
	 * @return <code>false</code> if we were unable to make OpenGL
	 *         current, <code>true</code> if we are ready to render.
	 */
	private boolean tryMakeCurrent() {
		// Any missing piece sends validateContext back into its wait and rebuild loop.
		if (eglContext == null) {
			return false;
		}

		if (eglSurface == null) {
			return false;
		}

		if (!hasProperOrientation) {
			return false;
		}

		// eglMakeCurrent is skipped on PixelFlinger renderers.
		if (!isPixelFlinger
				&& !egl.eglMakeCurrent(eglDisplay, eglSurface, eglSurface,
						eglContext)) {
			// A lost context is torn down to be rebuilt. Any other EGL error is thrown.
			int errcode = egl.eglGetError();
			if (errcode == EGL11.EGL_CONTEXT_LOST) {
				Log.tagW("GLView", "Context lost");
				destroySurface(true);
				terminate();
				return false;
			} else if (errcode == EGL10.EGL_SUCCESS) {
				// A failure that reports success is treated as success.
			} else {
				throw new RuntimeException(
						"Unexpected error in eglMakeCurrent: " + errcode);
			}
		}
		return true;
	}

	/**
	 * Waits for a native surface to be available.
	 *
	 * @return <code>true</code> if we had to wait.
	 */
	private boolean waitForNativeSurface() {
		boolean waitedForSurface = false;
		while (!haveNativeSurface) {
			try {
				// This wait will release the monitor.
				renderer.wait();
			} catch (InterruptedException e) {
			}
			waitedForSurface = true;
		}
		return waitedForSurface;
	}

	/**
	 * Waits for the surface to have the proper orientation.
	 *
	 * @return <code>true</code> if we had to wait.
	 */
	private boolean waitForProperOrientation() {
		boolean waitedForOrientation = false;
		while (!hasProperOrientation) {
			try {
				// This wait will release the monitor.
				renderer.wait();
			} catch (InterruptedException e) {
			}
			waitedForOrientation = true;
		}
		return waitedForOrientation;
	}

	/**
	 * When there is no context, or no surface while throttling is on, we wait
	 * until readyToRecreateContextTime before trying to restore it.
	 *
	 * @return <code>true</code> if we are waiting.
	 */
	private boolean waitToRestoreContext() {
		// Example: focus lost at elapsedRealtime 100000 ms sets readyToRecreateContextTime to
		// 105000. Calls before 105000 return true, and validateContext returns false.
		if (eglContext == null || (throttleSurfaceRecreation && eglSurface == null)) {
			long now = SystemClock.elapsedRealtime();
			if (now < readyToRecreateContextTime) {
				return true;
			} else {
				// The wait is over; surfaces are recreated as soon as they
				// become available until the throttle is turned on again.
				throttleSurfaceRecreation = false;
			}
		}
		return false;
	}

	/**
	 * Calls the renderer's {@link Renderer#render(GLView) render} method,
	 * marking that we are inside it so that {@link #swapBuffers()} may be
	 * called.
	 */
	public void render() {
		synchronized (renderer) {
			// rendering is true only while renderer.render runs, which is what swapBuffers checks.
			rendering = true;
			renderer.render(this);
			rendering = false;
		}
	}

	/**
	 * Swap front and back buffers. This must be called inside the renderer's
	 * render method.
	 * 
	 * @return <code>true</code> on success.
	 */
	public boolean swapBuffers() {
		if (!rendering) {
			throw new IllegalStateException(
					"Must only call swapBuffers inside render");
		}
		// After terminate eglDisplay is null, so false is returned. With no surface there is
		// nothing to swap, so true is returned.
		if (eglDisplay == null) {
			return false;
		}
		if (eglSurface == null) {
			return true;
		}
		egl.eglSwapBuffers(eglDisplay, eglSurface);

		// eglGetError also clears the error flag. Only a lost context is reported as failure.
		return egl.eglGetError() != EGL11.EGL_CONTEXT_LOST;
	}

	/**
	 * Destroy the EGL surface so it can be recreated later.
	 * 
	 * @param throttle
	 *            whether or not to turn on the throttle mechanism.
	 * @see #createSurface()
	 */
	public void destroySurface(boolean throttle) {
		Log.tagD("GLView", "destroying eglsurface");

		// Don't turn off the throttle if it was already on or if we were
		// explicitly asking it be on.
		throttleSurfaceRecreation = throttleSurfaceRecreation || throttle;
		// eglSurface is set to null so validateContext creates a new surface. The old one is
		// unbound before it is destroyed.
		if (eglSurface != null && eglSurface != EGL10.EGL_NO_SURFACE) {
			egl.eglMakeCurrent(eglDisplay, EGL10.EGL_NO_SURFACE,
					EGL10.EGL_NO_SURFACE, EGL10.EGL_NO_CONTEXT);
			egl.eglDestroySurface(eglDisplay, eglSurface);
			eglSurface = null;
		}
	}

	@Override
	public void onWindowFocusChanged(boolean newHasFocus) {
		Log.tagD("GLView", "has focus: %b", newHasFocus);
		// A notification with an unchanged value is ignored, so the delay starts only on a real
		// loss of focus.
		if (hasFocus != newHasFocus) {
			this.hasFocus = newHasFocus;

			// Losing focus starts a 5000 ms delay before a lost context, or a surface while
			// throttled, may be recreated.
			if (!hasFocus) {
				// Set up for the earliest we will be allowed to recreate the
				// context
				readyToRecreateContextTime = SystemClock.elapsedRealtime()
						+ 5 * 1000;
			}

			if (renderer != null) {
				// focusChanged runs outside the monitor. notifyAll must hold the monitor, or it
				// throws IllegalMonitorStateException.
				renderer.focusChanged(newHasFocus);
				// Wake up anything waiting for focus.
				synchronized (renderer) {
					renderer.notifyAll();
				}
			}
		}
	}

	/**
	 * Destroy the EGL context object so it can be recreated later.
	 * <p>
	 * This also sets <code>readyToRecreateContextTime</code> 5 seconds in the
	 * future.
	 * 
	 * @see #initializeEGL()
	 */
	public void terminate() {
		Log.tagD("GLView", "destroying eglcontext");

		// The delay is set even when there is nothing to destroy.
		readyToRecreateContextTime = SystemClock.elapsedRealtime() + 5 * 1000;

		if (eglContext != null) {
			egl.eglDestroyContext(eglDisplay, eglContext);
			eglContext = null;
			// contextLost is sent only when a context was actually destroyed.
			if (renderer != null) {
				renderer.contextLost(this);
			}
		}

		// With eglDisplay null, swapBuffers returns false until initializeEGL runs again.
		if (eglDisplay != null) {
			egl.eglTerminate(eglDisplay);
			eglDisplay = null;
		}
	}

	/**
	 * Clean up the GL view after a context has been lost. This will destroy and
	 * release both the surface and the context, so that they can be recreated
	 * later.
	 */
	public void cleanUpAfterLostContext() {
		Log.tagD("GLView", "cleaning up after lost context");
		// The surface goes first because destroySurface uses eglDisplay, which terminate sets to
		// null.
		destroySurface(true);
		terminate();
	}

	/** Inherited from SurfaceHolder.Callback */
	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int w, int h) {
		Log.tagD("GLView", "native surface changed (%d, %d)", w, h);
		synchronized (renderer) {
			// Example for a landscape director: 800x480 is accepted, while 480x800 is ignored and
			// the render thread keeps waiting. The renderer is not told about this first size.
			if (lastWidth == -1) {
				// The first size is only accepted if it matches the
				// orientation of the director.
				if ((Director.isLandscape() && w >= h)
						|| (!Director.isLandscape() && w <= h)) {
					lastWidth = w;
					lastHeight = h;
					hasProperOrientation = true;
				}
			} else {
				// While orientation is proper, every new size is passed to the renderer and
				// stored. Otherwise the size is not stored. Orientation becomes proper again only
				// if the new size is landscape exactly when the stored one is. Example: with
				// 800x480 stored, 1280x720 restores it and 720x1280 does not.
				if (hasProperOrientation && lastWidth == w && lastHeight == h) {
					renderer.surfaceChanged(this, w, h);
				} else if (hasProperOrientation) {
					renderer.surfaceChanged(this, w, h);
					lastWidth = w;
					lastHeight = h;
				}

				hasProperOrientation = ((lastWidth > lastHeight) == (w > h));
			}
			// This wakes validateContext so it rechecks orientation.
			renderer.notifyAll();
		}
	}

	/** Inherited from SurfaceHolder.Callback */
	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		Log.tagD("GLView", "native surface created");
		synchronized (renderer) {
			// The flag is set under the monitor and followed by notifyAll, so waitForNativeSurface
			// wakes.
			haveNativeSurface = true;
			renderer.gainedNativeSurface(this);
			renderer.notifyAll();
		}
	}

	/** Inherited from SurfaceHolder.Callback */
	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		Log.tagD("GLView", "native surface destroyed");

		synchronized (renderer) {
			// The flag is cleared first so the render thread does not start using the going
			// surface.
			haveNativeSurface = false;
		}

		// willLoseNativeSurface runs outside the monitor, before the EGL surface is destroyed.
		renderer.willLoseNativeSurface(this);

		// The EGL surface must be gone before this callback returns, since the native surface is
		// released afterwards. Passing false leaves the throttle as it was.
		synchronized (renderer) {
			// Destroy the EGL surface without turning on the throttle.
			destroySurface(false);
		}
	};

	/** Inherited from View */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		return eventHandler.onKeyDown(keyCode, event);
	}

	/** Inherited from View */
	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		// A key-up also reports a press to the handler, before the key-up itself.
		eventHandler.onKeyPress(keyCode, event);
		return eventHandler.onKeyUp(keyCode, event);
	}

	/** Inherited from View */
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		return eventHandler.onTouchEvent(event);
	}

	/** Inherited from View */
	@Override
	public boolean dispatchGenericMotionEvent(MotionEvent ev) {
		// Joystick move events go to the event handler
		if (((ev.getSource() & InputDevice.SOURCE_CLASS_JOYSTICK) != 0)
				&& (ev.getAction() == MotionEvent.ACTION_MOVE))
			return eventHandler.onJoystickEvent(ev);

		// All other generic motion events get the default dispatch.
		return super.dispatchGenericMotionEvent(ev);
	}

	/**
	 * Convert a point in the receiver's coordinate space (0,0 is in the upper
	 * left corner of the view) to be in the destination view's coordinate
	 * space. The return value and the input are both modified, since a
	 * {@link Point} is mutable.
	 * 
	 * @param point
	 *            The point to convert.
	 * @param toView
	 *            the destination view.
	 * @return The result of setting the converted coordinates on point.
	 */
	public Point convertPoint(Point point, android.view.View toView) {
		int[] parentXY = new int[2];
		int[] myXY = new int[2];
		// Example: with this view at screen (100, 50) and toView at (20, 10), point (5, 5) becomes
		// (85, 45).
		getLocationOnScreen(parentXY);
		toView.getLocationOnScreen(myXY);

		return point.set(parentXY[0] - myXY[0] + point.x, parentXY[1]
				- myXY[1] + point.y);
	}

	/**
	 * Convert a rect in the receiver's coordinate space (0,0 is in the upper
	 * left corner of the view) to be in the destination view's coordinate
	 * space. The return value and the input are both modified, since a
	 * {@link Rect} is mutable.
	 * 
	 * @param rect
	 *            The rect to convert.
	 * @param toView
	 *            the destination view.
	 * @return The same object that was passed in for rect.
	 */
	public Rect convertRect(Rect rect, android.view.View toView) {
		int[] parentXY = new int[2];
		int[] myXY = new int[2];
		getLocationOnScreen(parentXY);
		toView.getLocationOnScreen(myXY);
		// Only the origin moves; width and height are unchanged.
		rect.x += parentXY[0] - myXY[0];
		rect.y += parentXY[1] - myXY[1];
		return rect;
	}

}
