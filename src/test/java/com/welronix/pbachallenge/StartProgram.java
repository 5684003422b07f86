package com.welronix.pbachallenge;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.PixelFormat;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.ConfigurationInfo;
import android.util.DisplayMetrics;

import com.welronix.pbachallenge.game.StoreBehindCheck;
import com.welronix.ui.Director;
import com.welronix.ui.GLView;
import com.welronix.ui.View;
import com.welronix.ui.view.Label;
import com.welronix.ui.view.Scene;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.model.InitializationError;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.annotation.experimental.LazyApplication.LazyLoad;
import org.robolectric.internal.bytecode.Interceptor;
import org.robolectric.internal.bytecode.MethodRef;
import org.robolectric.internal.bytecode.MethodSignature;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.util.Function;

import java.io.IOException;
import java.io.PrintStream;
import java.io.UncheckedIOException;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.LockSupport;
import java.util.stream.Stream;

/**
 * The start of the program under Robolectric: it plays the device's part and nothing else. It
 * keeps the app's data folder between runs (in the folder named by the system property
 * start.data, target/start-device by default) and puts it in place before the application
 * starts, gives the device free storage, creates MainApplication through create, start and
 * resume, gives the GLView its surface in the orientation the Director wants and the window its
 * focus, and lets time pass so the Director's frames run. The device's log goes to the output.
 * At the end it prints the scene stack and the text of the visible views, and pauses and stops
 * the activity, as leaving the app does.
 * <p>
 * When the program ends its process (System.exit, as its crash handler does after an uncaught
 * exception), the run stops there as the device's process would, and the data written until then
 * is kept. The program's statics belong to one process, so each start needs a JVM of its own.
 * <p>
 * Run with: mvn -B -q test -Dtest=StartProgram -Dsurefire.failIfNoSpecifiedTests=false
 * (-Dstart.seconds=N sets how long the program runs, 30 seconds of its time by default; with 0
 * the player leaves at once, before the Director's first frame).
 * <p>
 * With -Dstart.storeData=FILE the try begins behind the store check: once the program's own
 * load of the store data has been refused, the file's plain dictionary is handed on where a
 * verified load hands it on (StoreBehindCheck), before the first save game is made.
 */
@RunWith(StartProgram.Runner.class)
@Config(qualifiers = StartProgram.DISPLAY)
@LazyApplication(LazyLoad.ON)
public class StartProgram {
	/** The device's display: a landscape phone of 1280x720 pixels. */
	static final String DISPLAY = "w1280dp-h720dp-land-mdpi";

	/** The time a frame of the device's display takes, in milliseconds. */
	private static final long FRAME_MILLIS = 16;

	@Test
	public void start() {
		ShadowLog.stream = System.out;
		String storeData = System.getProperty("start.storeData");
		if (storeData != null) {
			ShadowLog.stream = new StoreBehindCheckLog(storeData);
		}
		Path keptData = Paths.get(System.getProperty("start.data", "target/start-device"));
		float seconds = Float.parseFloat(System.getProperty("start.seconds", "30"));
		// The app's data folder as Robolectric names it; the data is there before the app starts.
		Path dataDir = RuntimeEnvironment.getTempDirectory().createIfNotExists(BuildConfig.APPLICATION_ID + "-dataDir");
		copyTree(keptData, dataDir);
		ActivityController<MainApplication> controller = launch();
		if (!controller.get().getDataDir().toPath().equals(dataDir)) {
			throw new IllegalStateException("The app's data folder is " + controller.get().getDataDir());
		}
		System.out.println("Start: build " + controller.get().getBuildNumberInt() + ", CSApplicationLastBuildNumber was " + controller.get().getLastBuildNumber());
		run(seconds);
		// One print, so the program's threads' log lines stay out of it.
		Snapshot snapshot = Snapshot.take();
		StringBuilder shown = new StringBuilder("Scene stack: " + snapshot.scenes + "\nVisible text:\n");
		for (String text : snapshot.texts) {
			shown.append("  ").append(text).append('\n');
		}
		for (Intent intent = shadowOf(controller.get()).getNextStartedActivity(); intent != null; intent = shadowOf(controller.get()).getNextStartedActivity()) {
			shown.append("Started activity: ").append(intent.getComponent().getClassName()).append('\n');
		}
		if (ProcessEnd.thread != null) {
			shown.append("The program ended its process: System.exit(" + ProcessEnd.status + ") on thread " + ProcessEnd.thread + "\n");
		}
		System.out.print(shown);
		if (ProcessEnd.thread == null) {
			controller.pause().stop();
		}
		copyTree(dataDir, keptData);
	}

	/**
	 * Starts the program as the device does: the clock shows the real time, the device has free
	 * storage, the application starts, the activity is created, started and resumed, its GLView
	 * gets a surface of the display's size in the orientation the Director wants, and the window
	 * gets the focus.
	 */
	static ActivityController<MainApplication> launch() {
		SystemClock.setCurrentTimeMillis(Instant.now().toEpochMilli());
		ShadowStatFs.registerStats(Environment.getDataDirectory(), 1 << 20, 1 << 19, 1 << 19);
		ConfigurationInfo gles20 = new ConfigurationInfo();
		gles20.reqGlEsVersion = 0x20000;
		shadowOf((ActivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.ACTIVITY_SERVICE)).setDeviceConfigurationInfo(gles20);
		ActivityController<MainApplication> controller = Robolectric.buildActivity(MainApplication.class).create().start().resume().visible();
		GLView view = Director.getView();
		DisplayMetrics display = controller.get().getResources().getDisplayMetrics();
		int width = Math.max(display.widthPixels, display.heightPixels);
		int height = Math.min(display.widthPixels, display.heightPixels);
		if (!Director.isLandscape()) {
			int swap = width;
			width = height;
			height = swap;
		}
		view.surfaceCreated(view.getHolder());
		view.surfaceChanged(view.getHolder(), PixelFormat.RGB_565, width, height);
		controller.windowFocusChanged(true);
		return controller;
	}

	/**
	 * Lets the program's time pass, a frame at a time, until the time is up or the process has
	 * ended. Each step moves the clock on, runs the UI thread's work that is due and gives the
	 * Director's threads, which wait in real time, the moment they need for a frame.
	 */
	static void run(float seconds) {
		long steps = (long) (seconds * 1000 / FRAME_MILLIS);
		for (long i = 0; i < steps && ProcessEnd.thread == null; i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(FRAME_MILLIS));
			sleep(2);
		}
	}

	private static void sleep(long millis) {
		try {
			Thread.sleep(millis);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}

	/** Copies a folder's files into another folder, replacing files of the same name. */
	private static void copyTree(Path from, Path to) {
		if (!Files.isDirectory(from)) {
			return;
		}
		try (Stream<Path> files = Files.walk(from)) {
			for (Path file : (Iterable<Path>) files::iterator) {
				Path target = to.resolve(from.relativize(file).toString());
				if (Files.isDirectory(file)) {
					Files.createDirectories(target);
				} else {
					Files.copy(file, target, StandardCopyOption.REPLACE_EXISTING);
				}
			}
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	/**
	 * The device's log, which hands the plain store dictionary on when the program logs that its
	 * own load of the store data was refused. It runs on the thread that loads the store, so the
	 * dictionary is there before that thread goes on.
	 */
	private static final class StoreBehindCheckLog extends PrintStream {
		private final String storeData;

		StoreBehindCheckLog(String storeData) {
			super(System.out, true);
			this.storeData = storeData;
		}

		@Override
		public void println(String line) {
			super.println(line);
			if (line.contains("Unable to load store data. This is very bad.")) {
				StoreBehindCheck.handOn(storeData);
				super.println("Start: the try begins behind the store check: StoreData is handed " + storeData);
			}
		}
	}

	/**
	 * Robolectric with the device's process end: the program's System.exit does not end the JVM.
	 */
	public static final class Runner extends RobolectricTestRunner {
		public Runner(Class<?> testClass) throws InitializationError {
			super(testClass);
		}

		@Override
		protected Collection<Interceptor> findInterceptors() {
			List<Interceptor> interceptors = new ArrayList<Interceptor>(super.findInterceptors());
			interceptors.add(new ProcessEnd());
			return interceptors;
		}
	}

	/**
	 * The end of the device's process. The program's System.exit (its crash handler ends the
	 * process after an uncaught exception) is recorded with its thread instead of ending the JVM.
	 * The thread then stops for good, as all of the process would; on the UI thread, which
	 * plays the device here, an exception stops the program's code instead.
	 */
	public static final class ProcessEnd extends Interceptor {
		/** The thread that ended the process, or null while it runs. */
		static volatile String thread;
		static volatile int status;

		public ProcessEnd() {
			super(new MethodRef(System.class, "exit"));
		}

		static void exit(int exitStatus) {
			status = exitStatus;
			thread = Thread.currentThread().getName();
			if (Looper.getMainLooper().isCurrentThread()) {
				throw new IllegalStateException("The device's process has ended");
			}
			while (true) {
				LockSupport.park();
			}
		}

		@Override
		public Function<Object, Object> handle(MethodSignature methodSignature) {
			return (theClass, value, params) -> {
				exit((Integer) params[0]);
				return null;
			};
		}

		@Override
		public MethodHandle getMethodHandle(String methodName, MethodType type) throws NoSuchMethodException, IllegalAccessException {
			return MethodHandles.lookup().findStatic(ProcessEnd.class, "exit", type);
		}
	}

	/**
	 * What the program shows at one moment: the scene stack, and the text of the labels whose
	 * views and superviews are visible.
	 */
	static final class Snapshot {
		final List<String> scenes = new ArrayList<String>();
		final List<String> texts = new ArrayList<String>();

		/**
		 * Reads on the Director's main thread, which owns the views, while time passes and the UI
		 * thread's work goes on (the main thread may wait for it). Before the first frame and once
		 * the process has ended, nothing changes the views, and they are read on the calling
		 * thread.
		 */
		static Snapshot take() {
			Snapshot snapshot = new Snapshot();
			if (Director.getDirector() == null || Director.getKeyWindow() == null) {
				return snapshot;
			}
			if (ProcessEnd.thread != null || Director.getDirectorTime() == 0) {
				snapshot.collect();
				return snapshot;
			}
			CountDownLatch done = new CountDownLatch(1);
			Director.runOnMainThread("StartProgram snapshot", () -> {
				try {
					snapshot.collect();
				} finally {
					done.countDown();
				}
			});
			try {
				while (!done.await(2, TimeUnit.MILLISECONDS)) {
					if (ProcessEnd.thread != null) {
						return take();
					}
					shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(FRAME_MILLIS));
				}
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
			return snapshot;
		}

		private void collect() {
			for (Scene scene : Director.getSceneStack()) {
				scenes.add(scene.getClass().getSimpleName());
			}
			collect(Director.getKeyWindow());
		}

		private void collect(View view) {
			if (!view.isVisible()) {
				return;
			}
			if (view instanceof Label) {
				CharSequence text = ((Label) view).getText();
				if (text != null && text.length() > 0) {
					texts.add(text.toString());
				}
			}
			for (View subview : new ArrayList<View>(view.getSubviews())) {
				collect(subview);
			}
		}
	}
}
