package com.welronix.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.inputmethod.InputMethodManager;

import com.welronix.system.ConcreteApplication;
import com.welronix.system.layout.Layout;
import com.welronix.ui.action.CommonAction;
import com.welronix.ui.action.FadeAction;
import com.welronix.ui.event.Event;
import com.welronix.ui.event.TouchEvent;
import com.welronix.ui.gl.GLBridge;
import com.welronix.ui.gl.Texture2D;
import com.welronix.ui.view.BufferedView;
import com.welronix.ui.view.Label;
import com.welronix.ui.view.Scene;
import com.welronix.util.Assert;
import com.welronix.util.Log;
import com.welronix.util.Point;
import com.welronix.util.RGBAColor;
import com.welronix.util.Rect;
import com.welronix.util.Size;
import com.welronix.util.WeakOrderedCollection;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.PriorityQueue;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantLock;

import javax.microedition.khronos.opengles.GL10;

/**
 * The Director runs the engine. It owns the key {@link Window} and its scene stack, and the threads
 * the engine works on:
 * <ul>
 * <li>the Android UI thread, which receives input and lifecycle callbacks; input is only queued
 * here ({@link #queueEvent(Event)}), and {@link #runOnUiThread(Runnable, boolean)} sends work to it;</li>
 * <li>the main thread, which owns the scene graph. Once per frame it runs the work queued with
 * {@link #runOnMainThread(String, Runnable)} that is due, dispatches the queued input events to the
 * key window and updates the window by the time since the last frame;</li>
 * <li>the renderer thread, which does all GL work: it runs the work queued with
 * {@link #runOnRendererThread(Runnable)} and draws each updated frame through the {@link GLView};</li>
 * <li>background threads for {@link #runOnBackgroundThread(Runnable)}.</li>
 * </ul>
 * The main thread and the renderer thread take turns: a frame is drawn only between two updates, so
 * the scene graph never changes while it is drawn. Time is measured with
 * <code>SystemClock.uptimeMillis()</code>, and delays are given in seconds.
 * <p>
 * Setting up: create the Director on the UI thread, then call {@link #createView(boolean, int)} from
 * the activity's <code>onCreate</code>. The Director starts with the activity's <code>onResume</code>
 * and stops with its <code>onPause</code>; work queued before it starts runs on its first frames.
 */
public class Director implements GLView.Renderer {

	/**
	 * Told when the GL context was lost, so that GL objects can forget their names and be made
	 * again. Listeners are held weakly; called on the renderer thread before the next frame is drawn.
	 */
	public interface ContextLostListener {
		void contextLost();
	}

	/**
	 * Whether the chosen GL configuration is drawn by hardware or by a software renderer.
	 */
	public enum RendererClass {
		HARDWARE, SOFTWARE
	}

	/**
	 * Receives a bitmap read from the screen, on the renderer thread.
	 */
	public interface BitmapCallback {
		void callback(Bitmap bitmap);
	}

	/**
	 * The size the key window and the scenes use, chosen from the layouts for the display.
	 */
	public static Size screenSize = new Size();

	/**
	 * The size of the chosen layout group, which may be larger than the screen.
	 */
	public static Size nominalScreenSize = new Size();

	/**
	 * Target time between frames, in milliseconds (60 frames a second).
	 */
	private static final double FRAME_INTERVAL = 1000.0 / 60;

	private static Director director;
	private static GLView view;
	private static volatile Window keyWindow;
	private static boolean landscape;
	private static float screenMultiplier = 1;

	/**
	 * Guards the thread state, the main thread's queue and the event queue. Both loops wait on it.
	 * Nothing else is locked while holding it.
	 */
	private static final Object lock = new Object();
	private static Thread mainThread;
	private static Thread rendererThread;
	private static boolean running;
	/** True while the main thread waits for a start, or before it exists. */
	private static boolean mainThreadParked = true;
	/** Set to start the next frame without waiting for its time. */
	private static boolean awakened;
	/** Set by an update, cleared by the renderer when it starts drawing. */
	private static boolean frameReady;
	private static int modalDepth;
	private static final PriorityQueue<MainThreadTask> mainThreadTasks = new PriorityQueue<MainThreadTask>();
	private static long taskCount;
	private static final ArrayList<Event> events = new ArrayList<Event>();

	/**
	 * Held by the main thread while it works, and by the renderer thread while it draws, so the two
	 * take turns on the scene graph. The main thread lets go of it only while it waits for a frame.
	 */
	private static final ReentrantLock frameLock = new ReentrantLock();

	private static ArrayList<Runnable> rendererTasks = new ArrayList<Runnable>();
	private static final ArrayList<BitmapCallback> screenBitmapCallbacks = new ArrayList<BitmapCallback>();
	private static final WeakOrderedCollection<ContextLostListener> contextLostListeners = new WeakOrderedCollection<ContextLostListener>();
	private static volatile boolean contextWasLost;

	private static Handler uiHandler;
	private static final ThreadFactory BACKGROUND_THREADS = runnable -> {
		Thread thread = new Thread(runnable, "Director background");
		thread.setDaemon(true);
		return thread;
	};
	private static final ExecutorService backgroundExecutor = Executors.newCachedThreadPool(BACKGROUND_THREADS);
	private static final ScheduledExecutorService backgroundScheduler = Executors.newSingleThreadScheduledExecutor(BACKGROUND_THREADS);

	/** Main thread only. */
	private static long lastFrameTime;
	private static double directorTime;
	private static long statisticsStartTime;
	private static int updatesSinceStatistics;
	/** Guarded by lock. */
	private static int rendersSinceStatistics;
	private static volatile float apparentFrameRate, actualFrameRate, renderTime, swapTime;
	private static Label fpsLabel;
	private static View fadeView;

	/**
	 * Create the Director. There is one Director in an application; it must exist before the
	 * {@link GLView}, whose event handler queues input to it.
	 */
	public Director() {
		director = this;
	}

	/**
	 * Create the {@link GLView}, install it as the activity's content view and choose the layout for
	 * the display, which sets {@link #screenSize} and {@link #nominalScreenSize}. The Director is
	 * then started and stopped with the activity (resumed and paused). Call on the UI thread, in
	 * <code>onCreate</code>, before the layout is used.
	 * 
	 * @param needDepthBuffer whether the screen needs a depth buffer.
	 * @param needStencilBits the number of stencil bits the screen needs.
	 * @return the view.
	 */
	public GLView createView(boolean needDepthBuffer, int needStencilBits) {
		ConcreteApplication application = ConcreteApplication.getConcreteApplication();
		GLView newView = GLView.createAndInstallView(0, 0);
		GLConfiguration configuration = ConfigChooser.create();
		configuration.needDepthBuffer = needDepthBuffer;
		configuration.needStencilBits = needStencilBits;
		newView.setConfigChooser(configuration);
		newView.setRenderer(this);
		Texture2D.setFilter(configuration.textureFilter);

		// Before the surface exists this is the display's size.
		Size displaySize = newView.getScreenSize();
		if (!application.getLayoutSize(displaySize, screenSize, nominalScreenSize)) {
			Log.tagW("Director", "No layout for a screen of %s; using the whole screen", displaySize);
			screenSize.set(displaySize);
			nominalScreenSize.set(displaySize);
		}
		screenMultiplier = Layout.DEFAULT_IMAGE_SCALE;
		landscape = screenSize.width > screenSize.height;
		view = newView;

		// These run on the UI thread before the lifecycle work, which expects the Director paused.
		application.runOnPauseBeforeUpdateState(Director::stop);
		application.runOnResumeBeforeUpdateState(Director::start);
		return newView;
	}

	/**
	 * @return the Director, or null if none was created yet.
	 */
	public static Director getDirector() {
		return director;
	}

	/**
	 * @return the view the Director draws into, or null before {@link #createView(boolean, int)}.
	 */
	public static GLView getView() {
		return view;
	}

	/* ******************************* Life cycle ******************************* */

	/**
	 * Start running frames. The first start creates the main thread, which creates the key window,
	 * and the renderer thread if there is a view.
	 */
	public static void start() {
		synchronized (lock) {
			running = true;
			if (mainThread == null) {
				mainThread = new Thread(Director::runMainThread, "Director main");
				mainThread.setDaemon(true);
				mainThread.start();
			}
			if (rendererThread == null && view != null) {
				rendererThread = new Thread(Director::runRendererThread, "Director renderer");
				rendererThread.setDaemon(true);
				rendererThread.start();
			}
			lock.notifyAll();
		}
	}

	/**
	 * Stop running frames after the current one. Queued work waits until the next start.
	 */
	public static void stop() {
		stop(false);
	}

	/**
	 * Stop running frames after the current one.
	 * @param waitUntilStopped if true and called from another thread, return only once the main
	 *            thread has finished its frame.
	 */
	public static void stop(boolean waitUntilStopped) {
		synchronized (lock) {
			running = false;
			lock.notifyAll();
			if (waitUntilStopped && !isMainThread()) {
				while (!mainThreadParked) {
					waitOn(lock, 0);
				}
			}
		}
	}

	/**
	 * @return true between {@link #start()} and {@link #stop()}.
	 */
	public static boolean isRunning() {
		synchronized (lock) {
			return running;
		}
	}

	/**
	 * @return true if the Director is stopped, as it is while the activity is paused.
	 */
	public static boolean isPaused() {
		return !isRunning();
	}

	/**
	 * Start the next frame now instead of at its time.
	 */
	public static void awaken() {
		synchronized (lock) {
			awakened = true;
			lock.notifyAll();
		}
	}

	/**
	 * @return the time the Director has run, in seconds: the sum of the frame times of all updates.
	 */
	public static double getDirectorTime() {
		return directorTime;
	}

	/* ******************************* Threads ******************************* */

	/**
	 * @return true on the main thread, which owns the scene graph.
	 */
	public static boolean isMainThread() {
		return Thread.currentThread() == mainThread;
	}

	/**
	 * @return true on the renderer thread, the only one that may make GL calls.
	 */
	public static boolean isRendererThread() {
		return Thread.currentThread() == rendererThread;
	}

	/**
	 * @return true on the Android UI thread.
	 */
	public static boolean isUIThread() {
		return Thread.currentThread() == Looper.getMainLooper().getThread();
	}

	/**
	 * Report a failed assertion unless called on the main thread.
	 */
	public static void assertMainThread() {
		Assert.isTrue(isMainThread(), "Must be called on the Director's main thread, not %s", Thread.currentThread().getName());
	}

	/**
	 * Run on the main thread on its next frame.
	 * @return a receipt for {@link #cancelRunOnMainThread(Object)}.
	 */
	public static Object runOnMainThread(Runnable runnable) {
		return runOnMainThread(null, runnable, 0f);
	}

	/**
	 * Run on the main thread on its next frame.
	 * @param name names the work in logs and debuggers.
	 * @return a receipt for {@link #cancelRunOnMainThread(Object)}.
	 */
	public static Object runOnMainThread(String name, Runnable runnable) {
		return runOnMainThread(name, runnable, 0f);
	}

	/**
	 * Run on the main thread on its first frame after the delay. Work that is due runs in the order
	 * of its time, and work queued while the queue is run waits for the next frame.
	 * @param name names the work in logs and debuggers.
	 * @param delay the delay in seconds.
	 * @return a receipt for {@link #cancelRunOnMainThread(Object)}.
	 */
	public static Object runOnMainThread(String name, Runnable runnable, float delay) {
		return queueMainThreadTask(new MainThreadTask(name, runnable, SystemClock.uptimeMillis() + (long) (delay * 1000)));
	}

	/**
	 * Run on the main thread on its next frame, and optionally wait until it has run. On the main
	 * thread, waiting work runs at once; from another thread, the wait lasts until the Director runs
	 * and starts a frame at once for it.
	 * @param name names the work in logs and debuggers.
	 * @param waitUntilDone whether to return only after the work has run.
	 * @return a receipt for {@link #cancelRunOnMainThread(Object)}.
	 */
	public static Object runOnMainThread(String name, Runnable runnable, boolean waitUntilDone) {
		if (!waitUntilDone) {
			return runOnMainThread(name, runnable, 0f);
		}
		MainThreadTask task = new MainThreadTask(name, runnable, SystemClock.uptimeMillis());
		if (isMainThread()) {
			task.run();
		} else {
			queueMainThreadTask(task);
			// The caller is blocked, so the frame is not left to wait for its time.
			awaken();
			task.completion.await();
		}
		return task;
	}

	/**
	 * Run on the main thread on its next frame, before all other queued work.
	 * @param name names the work in logs and debuggers.
	 * @return a receipt for {@link #cancelRunOnMainThread(Object)}.
	 */
	public static Object runOnMainThreadFirst(String name, Runnable runnable) {
		return queueMainThreadTask(new MainThreadTask(name, runnable, Long.MIN_VALUE));
	}

	/**
	 * Keep queued work from running. Work that has run already, or a null receipt, is ignored.
	 * @param receipt what a runOnMainThread method returned.
	 */
	public static void cancelRunOnMainThread(Object receipt) {
		synchronized (lock) {
			mainThreadTasks.remove(receipt);
		}
	}

	private static Object queueMainThreadTask(MainThreadTask task) {
		synchronized (lock) {
			task.sequence = taskCount++;
			mainThreadTasks.add(task);
		}
		return task;
	}

	/**
	 * Run on the UI thread; on the UI thread, run at once.
	 * @param waitUntilDone whether to return only after the work has run.
	 */
	public static void runOnUiThread(Runnable runnable, boolean waitUntilDone) {
		if (isUIThread()) {
			runnable.run();
		} else if (!waitUntilDone) {
			getUiHandler().post(runnable);
		} else {
			final Completion completion = new Completion();
			getUiHandler().post(() -> {
				try {
					runnable.run();
				} finally {
					completion.finish();
				}
			});
			completion.await();
		}
	}

	/**
	 * Run on the UI thread after the delay.
	 * @param delay the delay in seconds.
	 */
	public static void runOnUiThread(Runnable runnable, float delay) {
		getUiHandler().postDelayed(runnable, (long) (delay * 1000));
	}

	private static synchronized Handler getUiHandler() {
		if (uiHandler == null) {
			uiHandler = new Handler(Looper.getMainLooper());
		}
		return uiHandler;
	}

	/**
	 * Run on the renderer thread at the start of its next frame, after any work queued before.
	 * Work may be queued before the renderer thread exists.
	 */
	public static void runOnRendererThread(Runnable runnable) {
		synchronized (rendererTasks) {
			rendererTasks.add(runnable);
		}
	}

	/**
	 * Run on a background thread.
	 */
	public static void runOnBackgroundThread(Runnable runnable) {
		backgroundExecutor.execute(runnable);
	}

	/**
	 * Run on a background thread after the delay.
	 * @param delay the delay in seconds.
	 */
	public static void runOnBackgroundThread(Runnable runnable, float delay) {
		backgroundScheduler.schedule(() -> backgroundExecutor.execute(runnable), (long) (delay * 1000), TimeUnit.MILLISECONDS);
	}

	/**
	 * Compute a result on a background thread.
	 * @return the future result.
	 */
	public static <T> Future<T> runOnBackgroundThread(Callable<T> callable) {
		return backgroundExecutor.submit(callable);
	}

	/* ******************************* The main thread ******************************* */

	private static void runMainThread() {
		frameLock.lock();
		keyWindow = new Window();
		if (view != null) {
			keyWindow.alignToDirector();
		}
		lastFrameTime = SystemClock.uptimeMillis();
		statisticsStartTime = lastFrameTime;
		while (true) {
			runFrame();
		}
	}

	/**
	 * One frame of the main thread: wait for its time, then run the work that is due, dispatch the
	 * queued events and update the key window.
	 */
	private static void runFrame() {
		waitForNextFrame();
		long now = SystemClock.uptimeMillis();
		float dt = (now - lastFrameTime) / 1000f;
		lastFrameTime = now;
		directorTime += dt;

		runMainThreadTasks(now);
		dispatchEvents();
		keyWindow.update(dt);
		updateStatistics(now);

		synchronized (lock) {
			frameReady = true;
			lock.notifyAll();
		}
	}

	/**
	 * Let go of the scene graph, wait until the Director runs and the next frame is due or the
	 * Director is awakened, and take the scene graph back. Time spent stopped does not count as
	 * frame time.
	 */
	private static void waitForNextFrame() {
		// A modal input handler runs frames from inside a frame, so the lock may be held more than
		// once; it is let go completely so the renderer can draw meanwhile.
		int holds = frameLock.getHoldCount();
		for (int i = 0; i < holds; i++) {
			frameLock.unlock();
		}
		synchronized (lock) {
			while (true) {
				if (!running) {
					mainThreadParked = true;
					lock.notifyAll();
					waitOn(lock, 0);
					continue;
				}
				if (mainThreadParked) {
					mainThreadParked = false;
					lastFrameTime = SystemClock.uptimeMillis();
				}
				long wait = (long) Math.ceil(lastFrameTime + FRAME_INTERVAL) - SystemClock.uptimeMillis();
				if (awakened || wait <= 0) {
					break;
				}
				waitOn(lock, wait);
			}
			awakened = false;
		}
		for (int i = 0; i < holds; i++) {
			frameLock.lock();
		}
	}

	private static void runMainThreadTasks(long now) {
		long limit;
		synchronized (lock) {
			limit = taskCount;
		}
		while (true) {
			MainThreadTask task;
			synchronized (lock) {
				task = mainThreadTasks.peek();
				if (task == null || task.time > now || task.sequence >= limit) {
					return;
				}
				mainThreadTasks.poll();
			}
			task.run();
		}
	}

	private static void dispatchEvents() {
		Event[] pending;
		synchronized (lock) {
			if (events.isEmpty()) {
				return;
			}
			pending = events.toArray(new Event[events.size()]);
			events.clear();
		}
		for (Event event : pending) {
			event.dispatch(keyWindow);
		}
	}

	/**
	 * Queue an input event; it is dispatched to the key window on the next frame.
	 */
	public void queueEvent(Event event) {
		synchronized (lock) {
			events.add(event);
		}
	}

	/**
	 * Cancel every touch in progress. The cancel event goes out before any other queued event.
	 */
	public static void cancelAllTouches() {
		TouchEvent event = TouchEvent.cancelAllTouches();
		if (event != null) {
			synchronized (lock) {
				events.add(0, event);
			}
		}
	}

	/**
	 * Run frames on the main thread until {@link #stopRunningModalInputHandler()} is called, so that
	 * input, updates and queued work go on while the caller waits, e.g. for a dialog's answer.
	 */
	public static void startRunningModalInputHandler() {
		startRunningModalInputHandler(null);
	}

	/**
	 * Run frames on the main thread until {@link #stopRunningModalInputHandler()} is called, then
	 * run <code>runAfterClose</code>. Handlers nest: a stop ends the innermost one.
	 * @param runAfterClose run on the main thread when the handler stops; may be null.
	 */
	public static void startRunningModalInputHandler(Runnable runAfterClose) {
		assertMainThread();
		int level;
		synchronized (lock) {
			level = ++modalDepth;
		}
		while (true) {
			synchronized (lock) {
				if (modalDepth < level) {
					break;
				}
			}
			runFrame();
		}
		if (runAfterClose != null) {
			runAfterClose.run();
		}
	}

	/**
	 * End the innermost modal input handler. May be called on any thread.
	 */
	public static void stopRunningModalInputHandler() {
		synchronized (lock) {
			if (modalDepth > 0) {
				modalDepth--;
			}
			awakened = true;
			lock.notifyAll();
		}
	}

	/**
	 * Measure the frame rates over about a second at a time.
	 */
	private static void updateStatistics(long now) {
		updatesSinceStatistics++;
		long elapsed = now - statisticsStartTime;
		if (elapsed >= 1000) {
			int renders;
			synchronized (lock) {
				renders = rendersSinceStatistics;
				rendersSinceStatistics = 0;
			}
			apparentFrameRate = updatesSinceStatistics * 1000f / elapsed;
			actualFrameRate = renders * 1000f / elapsed;
			updatesSinceStatistics = 0;
			statisticsStartTime = now;
			if (fpsLabel != null) {
				fpsLabel.setText(String.format(Locale.US, "%.1f fps", actualFrameRate));
			}
		}
	}

	/**
	 * @return the frames updated per second.
	 */
	public static float getApparentFrameRate() {
		return apparentFrameRate;
	}

	/**
	 * @return the frames drawn per second. It is lower than the apparent frame rate when updated
	 *         frames were not drawn.
	 */
	public static float getActualFrameRate() {
		return actualFrameRate;
	}

	/**
	 * @return the time the last frame took to draw, in milliseconds, without the buffer swap.
	 */
	public static float getRenderTime() {
		return renderTime;
	}

	/**
	 * @return the time the last buffer swap took, in milliseconds.
	 */
	public static float getSwapTime() {
		return swapTime;
	}

	/**
	 * Show or hide the frame rate in the upper left corner. Call on the main thread.
	 */
	public static void setShowFPS(boolean showFPS) {
		if (!showFPS) {
			fpsLabel = null;
		} else if (fpsLabel == null) {
			fpsLabel = new Label("ui.Label");
		}
	}

	/**
	 * @return the label showing the frame rate, or null if it is hidden. The key window draws it
	 *         above everything else.
	 */
	public static Label getFPSLabel() {
		return fpsLabel;
	}

	/* ******************************* The renderer thread ******************************* */

	private static void runRendererThread() {
		while (true) {
			synchronized (lock) {
				while (!running || !frameReady) {
					waitOn(lock, 0);
				}
				frameReady = false;
			}
			if (!view.validateContext()) {
				// The context may not be made again yet; try again a frame later.
				synchronized (lock) {
					frameReady = true;
					waitOn(lock, (long) FRAME_INTERVAL);
				}
				continue;
			}
			frameLock.lock();
			try {
				view.render();
			} finally {
				frameLock.unlock();
			}
		}
	}

	private static void runRendererThreadTasks() {
		ArrayList<Runnable> tasks;
		synchronized (rendererTasks) {
			if (rendererTasks.isEmpty()) {
				return;
			}
			// Work queued while these run waits for the next frame.
			tasks = rendererTasks;
			rendererTasks = new ArrayList<Runnable>();
		}
		for (Runnable task : tasks) {
			task.run();
		}
	}

	/**
	 * Draw a frame; called by the view on the renderer thread while the main thread waits.
	 */
	@Override
	public void render(GLView glView) {
		if (contextWasLost) {
			contextWasLost = false;
			AbstractRenderableNode.handleContextLost();
			Object[] listeners;
			synchronized (contextLostListeners) {
				listeners = contextLostListeners.toArray();
			}
			for (Object listener : listeners) {
				((ContextLostListener) listener).contextLost();
			}
		}
		runRendererThreadTasks();

		long start = SystemClock.elapsedRealtimeNanos();
		BufferedView.renderBuffers();
		keyWindow.render();
		BitmapCallback[] callbacks = null;
		synchronized (screenBitmapCallbacks) {
			if (!screenBitmapCallbacks.isEmpty()) {
				callbacks = screenBitmapCallbacks.toArray(new BitmapCallback[screenBitmapCallbacks.size()]);
				screenBitmapCallbacks.clear();
			}
		}
		if (callbacks != null) {
			Point position = getWindowPosition(keyWindow);
			Bitmap bitmap = readScreen((int) position.x, (int) position.y, (int) screenSize.width, (int) screenSize.height);
			for (BitmapCallback callback : callbacks) {
				callback.callback(bitmap);
			}
		}
		long rendered = SystemClock.elapsedRealtimeNanos();
		if (!glView.swapBuffers()) {
			glView.cleanUpAfterLostContext();
		}
		renderTime = (rendered - start) / 1e6f;
		swapTime = (SystemClock.elapsedRealtimeNanos() - rendered) / 1e6f;
		synchronized (lock) {
			rendersSinceStatistics++;
		}
	}

	/**
	 * The objects are told on the renderer thread, before the next frame is drawn in the new
	 * context.
	 */
	@Override
	public void contextLost(GLView glView) {
		contextWasLost = true;
	}

	/**
	 * Be told when the GL context is lost. The listener is held weakly, so it must be kept by its
	 * owner.
	 */
	public static void addContextLostListener(ContextLostListener listener) {
		synchronized (contextLostListeners) {
			contextLostListeners.add(listener);
		}
	}

	/**
	 * The window is moved to the middle of the new surface.
	 */
	@Override
	public void surfaceChanged(GLView glView, int width, int height) {
		runOnMainThread("surfaceChanged", () -> keyWindow.alignToDirector());
	}

	@Override
	public void gainedNativeSurface(GLView glView) {
		// The view makes its EGL surface when it next validates its context.
	}

	@Override
	public void willLoseNativeSurface(GLView glView) {
		// The view destroys its EGL surface itself.
	}

	@Override
	public void surfaceCreated(GLView glView) {
		// GL objects survive a new surface on the same context.
	}

	@Override
	public void focusChanged(boolean hasFocus) {
		// The view waits for focus itself; pausing follows the activity.
	}

	/**
	 * @return the GL_RENDERER string, or null before the first surface.
	 */
	public static String getRendererName() {
		return view == null ? null : view.getRendererName();
	}

	/**
	 * Read the next drawn frame's window area and give it to the callback, on the renderer thread.
	 */
	public static void createBitmapFromScreenLazily(BitmapCallback callback) {
		synchronized (screenBitmapCallbacks) {
			screenBitmapCallbacks.add(callback);
		}
	}

	/**
	 * Read the lower left area of the current framebuffer. Call on the renderer thread.
	 */
	public static Bitmap createBitmapFromScreenImmediate(int width, int height) {
		return readScreen(0, 0, width, height);
	}

	private static Bitmap readScreen(int x, int y, int width, int height) {
		ByteBuffer pixels = ByteBuffer.allocateDirect(width * height * 4);
		GLBridge.gl.glReadPixels(x, y, width, height, GL10.GL_RGBA, GL10.GL_UNSIGNED_BYTE, pixels);
		// GL rows start at the bottom and hold R, G, B, A bytes; bitmap rows start at the top and
		// hold ARGB ints.
		int[] colors = new int[width * height];
		for (int row = 0; row < height; row++) {
			int destination = (height - 1 - row) * width;
			for (int column = 0; column < width; column++) {
				int source = (row * width + column) * 4;
				colors[destination + column] = (pixels.get(source + 3) & 0xFF) << 24 | (pixels.get(source) & 0xFF) << 16
						| (pixels.get(source + 1) & 0xFF) << 8 | (pixels.get(source + 2) & 0xFF);
			}
		}
		return Bitmap.createBitmap(colors, width, height, Bitmap.Config.ARGB_8888);
	}

	/* ******************************* Display ******************************* */

	/**
	 * @return true if the screen is wider than high; the view accepts only surfaces of this
	 *         orientation.
	 */
	public static boolean isLandscape() {
		return landscape;
	}

	/**
	 * @return how many pixels of the screen make one unit of the layout's art, for distances given
	 *         in units.
	 */
	public static float getScreenMultiplier() {
		return screenMultiplier;
	}

	/**
	 * @return the size of the surface in pixels, or the screen size if there is no view.
	 */
	public static Size getDisplaySize() {
		return view == null ? new Size(screenSize.width, screenSize.height) : view.getScreenSize();
	}

	/**
	 * The window is centered in the display. GL coordinates: the position of its lower left corner.
	 * @return the window's position in the display.
	 */
	public static Point getWindowPosition(Window window) {
		Size display = getDisplaySize();
		return new Point((int) ((display.width - screenSize.width) / 2), (int) ((display.height - screenSize.height) / 2));
	}

	/**
	 * @return the amount to add to a touch's x in the view to get its x in the window.
	 */
	public static float touchOffsetX() {
		return -getWindowPosition(keyWindow).x;
	}

	/**
	 * @return the amount to add to a touch's y in the view, which grows downwards, to get its y in
	 *         the window.
	 */
	public static float touchOffsetY() {
		return -(getDisplaySize().height - screenSize.height - getWindowPosition(keyWindow).y);
	}

	/**
	 * Convert a rect in the window, whose y grows downwards, to the display in GL coordinates, whose
	 * y grows upwards.
	 * @return a new rect.
	 */
	public static Rect convertRect(Rect rectInWindow) {
		Point position = getWindowPosition(keyWindow);
		return new Rect(position.x + rectInWindow.x, position.y + screenSize.height - rectInWindow.y - rectInWindow.height, rectInWindow.width, rectInWindow.height);
	}

	/**
	 * Put the view back as the content view, e.g. after a video.
	 */
	public static void restoreDisplay() {
		runOnUiThread(() -> view.restoreDisplay(), false);
	}

	/**
	 * Hide the soft keyboard, if it is showing.
	 */
	public static void hideKeyboard() {
		runOnUiThread(() -> {
			InputMethodManager inputMethodManager = (InputMethodManager) view.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
			inputMethodManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
		}, false);
	}

	/* ******************************* Scenes ******************************* */

	/**
	 * @return the root view of the display, or null before the main thread has run.
	 */
	public static Window getKeyWindow() {
		return keyWindow;
	}

	/** The scene methods act on the key window; call them on the main thread. */
	public static Scene getCurrentScene() {
		return keyWindow.getCurrentScene();
	}

	/**
	 * @return the scene stack, root first and the current scene last; it follows later changes.
	 */
	public static List<Scene> getSceneStack() {
		return keyWindow.getSceneStack();
	}

	/**
	 * Replace the scene stack; its last scene becomes the current scene.
	 */
	public static void setSceneStack(List<Scene> sceneStack) {
		keyWindow.setSceneStack(sceneStack);
	}

	/**
	 * Show a scene, keeping the current one on the stack below it.
	 */
	public static void pushScene(Scene scene) {
		keyWindow.pushScene(scene);
	}

	/**
	 * Show a scene through a transition, keeping the current one on the stack below it.
	 */
	public static void pushScene(Scene scene, Transition transition) {
		keyWindow.pushScene(scene, transition);
	}

	/**
	 * Go back to the scene below the current one; with no scene below, the application ends.
	 * @return the scene that was left.
	 */
	public static Scene popScene() {
		return keyWindow.popScene();
	}

	/**
	 * Go back to the scene below the current one through a transition.
	 * @return the scene that was left.
	 */
	public static Scene popScene(Transition transition) {
		return keyWindow.popScene(transition);
	}

	/**
	 * Show a scene in place of the current one on the stack.
	 */
	public static void replaceScene(Scene scene) {
		keyWindow.replaceScene(scene);
	}

	/**
	 * Go back to the first scene on the stack.
	 * @return the scene that was left.
	 */
	public static Scene popToRootScene() {
		return keyWindow.popToRootScene();
	}

	/**
	 * Show a view above the scene and all views added before it.
	 */
	public static void addOverlayView(View overlay) {
		keyWindow.addSubview(overlay);
	}

	/**
	 * Take away a view added with {@link #addOverlayView(View)}.
	 */
	public static void removeOverlayView(View overlay) {
		keyWindow.removeSubview(overlay);
	}

	/**
	 * Cover the screen with a color over the given time, then run <code>whenDone</code>. The cover
	 * stays until {@link #fadeIn(float)}.
	 * @param duration in seconds.
	 * @param color the color to fade to.
	 * @param whenDone run on the main thread once the screen is covered.
	 */
	public static void fadeOut(float duration, RGBAColor color, Runnable whenDone) {
		if (fadeView == null) {
			fadeView = new View();
			fadeView.setOpacity(0);
		}
		fadeView.setSize(screenSize);
		fadeView.setBackgroundColor(color);
		fadeView.removeAllActions();
		addOverlayView(fadeView);
		fadeView.addAction(new FadeAction(fadeView, duration, 1).thenRun(whenDone));
	}

	/**
	 * Uncover the screen covered by {@link #fadeOut(float, RGBAColor, Runnable)} over the given time.
	 * @param duration in seconds.
	 */
	public static void fadeIn(float duration) {
		fadeView.removeAllActions();
		fadeView.addAction(new FadeAction(fadeView, duration, 0).then(new CommonAction.RemoveFromParentAction(fadeView)));
	}

	/* ******************************* Helpers ******************************* */

	/**
	 * Work for the main thread, ordered by its time and then by when it was queued.
	 */
	private static class MainThreadTask implements Comparable<MainThreadTask>, Runnable {
		final String name;
		final Runnable runnable;
		final long time;
		long sequence;
		final Completion completion = new Completion();

		MainThreadTask(String name, Runnable runnable, long time) {
			this.name = name;
			this.runnable = runnable;
			this.time = time;
		}

		@Override
		public void run() {
			try {
				runnable.run();
			} finally {
				completion.finish();
			}
		}

		@Override
		public int compareTo(MainThreadTask other) {
			if (time != other.time) {
				return time < other.time ? -1 : 1;
			}
			return Long.compare(sequence, other.sequence);
		}

		@Override
		public String toString() {
			return name + " (" + runnable + ")";
		}
	}

	/**
	 * Lets a thread wait until work on another thread has run.
	 */
	private static class Completion {
		private boolean done;

		synchronized void finish() {
			done = true;
			notifyAll();
		}

		synchronized void await() {
			while (!done) {
				waitOn(this, 0);
			}
		}
	}

	/**
	 * Wait on a monitor the caller holds. Callers check their condition again afterwards, so an
	 * interrupt is swallowed and the wait resumes.
	 * @param millis the longest wait, or 0 for no limit.
	 */
	private static void waitOn(Object monitor, long millis) {
		try {
			monitor.wait(millis);
		} catch (InterruptedException e) {
		}
	}
}
