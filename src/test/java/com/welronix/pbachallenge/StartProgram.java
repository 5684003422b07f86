package com.welronix.pbachallenge;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.ConfigurationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.PixelFormat;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.DisplayMetrics;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.welronix.pbachallenge.game.StoreBehindCheck;
import com.welronix.pbachallenge.ui.focus.FocusManager;
import com.welronix.pbachallenge.ui.focus.FocusableItem;
import com.welronix.ui.Director;
import com.welronix.ui.GLView;
import com.welronix.ui.View;
import com.welronix.ui.control.AbstractButton;
import com.welronix.ui.control.AnimationButton;
import com.welronix.ui.view.Label;
import com.welronix.ui.view.Scene;
import com.welronix.util.Point;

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
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowSystem;
import org.robolectric.util.Function;

import java.io.IOException;
import java.io.PrintStream;
import java.net.URLDecoder;
import java.io.UncheckedIOException;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.nio.file.FileVisitResult;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.StandardCopyOption;
import java.nio.file.attribute.BasicFileAttributes;
import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.LockSupport;
import java.util.stream.Stream;

import stubs.contentserver.ContentServer;
import stubs.ntpserver.NtpServer;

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
 * <p>
 * With -Dstart.input=FILE the device's input follows start.seconds: touches, keys, typing, links,
 * broadcasts, alarms and the home button, one command a line (see Device), before the end.
 */
@RunWith(StartProgram.Runner.class)
@Config(qualifiers = StartProgram.DISPLAY)
@LazyApplication(LazyLoad.ON)
public class StartProgram {
	/** The device's display: a landscape phone of 1280x720 pixels. */
	static final String DISPLAY = "w1280dp-h720dp-land-mdpi";

	/** The time a frame of the device's display takes, in milliseconds. */
	private static final long FRAME_MILLIS = 16;

	/** The step of the clock while the app is away and the Director runs no frames, in milliseconds. */
	private static final long AWAY_STEP_MILLIS = 60_000;

	/** The time between two readings of the device's accelerometer, in milliseconds. */
	private static final long SENSOR_MILLIS = 20;

	/**
	 * What the device's accelerometer reads, in m/s² along the device's axes (x to the right of the
	 * screen, y to its top, z out of it): lying still, screen up, it reads gravity along z. The
	 * script's tilt and flick change it.
	 */
	static final float[] acceleration = {0, 0, SensorManager.STANDARD_GRAVITY};

	@Test
	public void start() {
		// The content server's replacement on this machine; its address goes to content.server,
		// which points the program at it.
		ContentServer.start();
		// The time servers' replacement; ntp.server and ntp.port point the program's clock at it.
		NtpServer.start();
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
		if ("tv".equals(System.getProperty("start.device"))) {
			television();
		}
		ActivityController<MainApplication> controller = launch();
		if (!controller.get().getDataDir().toPath().equals(dataDir)) {
			throw new IllegalStateException("The app's data folder is " + controller.get().getDataDir());
		}
		System.out.println("Start: build " + controller.get().getBuildNumberInt() + ", CSApplicationLastBuildNumber was " + controller.get().getLastBuildNumber());
		run(seconds);
		Device device = new Device(controller);
		String input = System.getProperty("start.input");
		if (input != null) {
			device.play(Paths.get(input));
		}
		// One print, so the program's threads' log lines stay out of it.
		System.out.print(shown(controller));
		device.end();
		// The kept folder becomes the device's data as it is now: a file the app deleted goes too.
		deleteTree(keptData);
		copyTree(dataDir, keptData);
	}

	/**
	 * What the end of the start prints: the scene stack, the visible text and buttons, the
	 * activities that were started and not brought to the front, and the end of the process.
	 */
	static String shown(ActivityController<MainApplication> controller) {
		Snapshot snapshot = Snapshot.take();
		StringBuilder shown = new StringBuilder("Scene stack: " + snapshot.scenes + "\n");
		if (snapshot.focus != null) {
			shown.append("Focus: ").append(snapshot.focus).append('\n');
		}
		shown.append("Visible text:\n");
		for (String text : snapshot.texts) {
			shown.append("  ").append(text).append('\n');
		}
		if (!snapshot.buttons.isEmpty()) {
			shown.append("Buttons: \"").append(String.join("\", \"", snapshot.buttons)).append("\"\n");
		}
		for (Intent intent = shadowOf(controller.get()).getNextStartedActivity(); intent != null; intent = shadowOf(controller.get()).getNextStartedActivity()) {
			shown.append("Started activity: ").append(intent.getComponent() == null ? intent : intent.getComponent().getClassName()).append('\n');
		}
		if (ProcessEnd.thread != null) {
			shown.append("The program ended its process: System.exit(" + ProcessEnd.status + ") on thread " + ProcessEnd.thread + "\n");
		}
		return shown.toString();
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
		installBrowser();
		// A phone has an accelerometer; a TV has none.
		if (!RuntimeEnvironment.getApplication().getPackageManager().hasSystemFeature(PackageManager.FEATURE_LEANBACK)) {
			accelerometer();
		}
		ActivityController<MainApplication> controller = Robolectric.buildActivity(MainApplication.class).create().start().resume().visible();
		surface(controller.get());
		controller.windowFocusChanged(true);
		return controller;
	}

	/**
	 * Makes the device a TV, as a TV reports itself: the leanback feature and no touchscreen. Called
	 * before the application starts, which reads the features once.
	 */
	static void television() {
		ShadowPackageManager features = new ShadowPackageManager();
		features.setSystemFeature(PackageManager.FEATURE_LEANBACK, true);
		features.setSystemFeature(PackageManager.FEATURE_TOUCHSCREEN, false);
		features.setSystemFeature(PackageManager.FEATURE_FAKETOUCH, false);
	}

	/** Gives the GLView its surface, of the display's size in the orientation the Director wants. */
	static void surface(Activity activity) {
		GLView view = Director.getView();
		DisplayMetrics display = activity.getResources().getDisplayMetrics();
		int width = Math.max(display.widthPixels, display.heightPixels);
		int height = Math.min(display.widthPixels, display.heightPixels);
		if (!Director.isLandscape()) {
			int swap = width;
			width = height;
			height = swap;
		}
		view.surfaceCreated(view.getHolder());
		view.surfaceChanged(view.getHolder(), PixelFormat.RGB_565, width, height);
	}

	/**
	 * One frame of the device's display passes, and while the Director runs, the clock goes on a
	 * frame at a time, each after the Director's threads had the moment they wait in real time,
	 * until the Director has run a frame, so input reaches the program in order.
	 */
	static void frame() {
		double time = Director.getDirectorTime();
		run(FRAME_MILLIS / 1000f);
		for (int i = 1; i < 1000 && ProcessEnd.thread == null && Director.isRunning() && Director.getDirectorTime() == time; i++) {
			if (i % 10 == 0) {
				run(FRAME_MILLIS / 1000f);
			} else {
				shadowOf(Looper.getMainLooper()).idle();
				sleep(2);
			}
		}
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

	/**
	 * Gives the program's background work that is under way the real time it needs: the UI
	 * thread's work that is due runs, until neither the Director's main thread nor any of its
	 * background threads is busy (at most a second).
	 */
	static void settle() {
		// System.nanoTime() here is the program's clock, which stands still meanwhile: the second is
		// counted in sleeps of a millisecond.
		int millis = 0;
		do {
			sleep(1);
			shadowOf(Looper.getMainLooper()).idle();
		} while (backgroundBusy() && ++millis < 1000);
	}

	/** @return whether the Director's main thread or a thread of its background executors is running or about to. */
	private static boolean backgroundBusy() {
		ThreadGroup root = Thread.currentThread().getThreadGroup();
		while (root.getParent() != null) {
			root = root.getParent();
		}
		Thread[] threads = new Thread[root.activeCount() + 16];
		for (int i = root.enumerate(threads) - 1; i >= 0; i--) {
			Thread.State state = threads[i].getState();
			if ((threads[i].getName().equals("Director background") || threads[i].getName().equals("Director main")) && (state == Thread.State.RUNNABLE || state == Thread.State.BLOCKED || state == Thread.State.NEW)) {
				return true;
			}
		}
		return false;
	}

	private static void sleep(long millis) {
		try {
			Thread.sleep(millis);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}

	/**
	 * Copies a folder's files into another folder, replacing files of the same name. A file that
	 * vanishes meanwhile (a temporary file of a save still under way) is skipped.
	 */
	private static void copyTree(Path from, Path to) {
		if (!Files.isDirectory(from)) {
			return;
		}
		try {
			Files.walkFileTree(from, new SimpleFileVisitor<Path>() {
				@Override
				public FileVisitResult preVisitDirectory(Path dir, BasicFileAttributes attributes) throws IOException {
					Files.createDirectories(to.resolve(from.relativize(dir).toString()));
					return FileVisitResult.CONTINUE;
				}

				@Override
				public FileVisitResult visitFile(Path file, BasicFileAttributes attributes) throws IOException {
					try {
						Files.copy(file, to.resolve(from.relativize(file).toString()), StandardCopyOption.REPLACE_EXISTING);
					} catch (NoSuchFileException e) {
						// It vanished after the folder was listed.
					}
					return FileVisitResult.CONTINUE;
				}

				@Override
				public FileVisitResult visitFileFailed(Path file, IOException e) throws IOException {
					if (e instanceof NoSuchFileException) {
						return FileVisitResult.CONTINUE;
					}
					throw e;
				}
			});
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	/** Gives the device a browser for web links (another app: its intents are only printed). */
	public static void installBrowser() {
		ComponentName browser = new ComponentName("com.example.browser", "com.example.browser.Browser");
		IntentFilter links = new IntentFilter(Intent.ACTION_VIEW);
		links.addCategory(Intent.CATEGORY_DEFAULT);
		links.addDataScheme("http");
		links.addDataScheme("https");
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addActivityIfNotPresent(browser);
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addIntentFilterForActivity(browser, links);
	}

	/**
	 * Gives the device an accelerometer, as the phones the program is made for have one. While
	 * MainApplication is resumed, the listeners the program registered get its reading
	 * (acceleration) every SENSOR_MILLIS of the clock on the UI thread; an app that is not in
	 * front gets none.
	 */
	static void accelerometer() {
		SensorManager manager = (SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
		Sensor sensor = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
		shadowOf(manager).addSensor(sensor);
		Handler handler = new Handler(Looper.getMainLooper());
		Runnable reading = new Runnable() {
			@Override
			public void run() {
				shadowOf(manager).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(sensor).setValues(acceleration.clone()).setTimestamp(SystemClock.elapsedRealtimeNanos()).build());
				handler.postDelayed(this, SENSOR_MILLIS);
			}
		};
		RuntimeEnvironment.getApplication().registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
			@Override
			public void onActivityResumed(Activity activity) {
				if (activity instanceof MainApplication) {
					handler.removeCallbacks(reading);
					handler.post(reading);
				}
			}

			@Override
			public void onActivityPaused(Activity activity) {
				if (activity instanceof MainApplication) {
					handler.removeCallbacks(reading);
				}
			}

			@Override
			public void onActivityCreated(Activity activity, Bundle state) {
			}

			@Override
			public void onActivityStarted(Activity activity) {
			}

			@Override
			public void onActivityStopped(Activity activity) {
			}

			@Override
			public void onActivitySaveInstanceState(Activity activity, Bundle state) {
			}

			@Override
			public void onActivityDestroyed(Activity activity) {
			}
		});
	}

	/** Deletes a folder and what it holds, if it is there. */
	private static void deleteTree(Path folder) {
		if (!Files.isDirectory(folder)) {
			return;
		}
		try (Stream<Path> paths = Files.walk(folder)) {
			for (Path path : (Iterable<Path>) paths.sorted(Collections.reverseOrder())::iterator) {
				Files.delete(path);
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
	 * The device's input, from the script that -Dstart.input names: one command a line, and # starts
	 * a comment. Each command prints one line that says what it did, or that it found nothing to
	 * act on. Touches, keys and typing go to the front window: the front Android dialog, else the
	 * front activity of the app's task (an activity of the app that the program started comes to
	 * the front until it finishes), else the GLView of MainApplication. Another app's intents are
	 * only printed.
	 */
	static final class Device {
		private final ActivityController<MainApplication> main;
		/** The activities of the app's task: MainApplication first, the front one last. */
		private final List<ActivityController<? extends Activity>> task = new ArrayList<ActivityController<? extends Activity>>();
		/** The request code and intent each activity of the task was started with. */
		private final Map<Activity, IntentForResult> requests = new HashMap<Activity, IntentForResult>();
		/** The notifications that show has printed. */
		private final Set<Notification> notified = Collections.newSetFromMap(new IdentityHashMap<Notification, Boolean>());
		/** Whether the player has left the app with the home button. */
		private boolean left;

		Device(ActivityController<MainApplication> main) {
			this.main = main;
			task.add(main);
		}

		/** Runs the script's commands in order, printing a line for each. */
		void play(Path script) {
			List<String> lines;
			try {
				lines = Files.readAllLines(script);
			} catch (IOException e) {
				throw new UncheckedIOException(e);
			}
			String started = ProcessEnd.thread == null ? follow() : "";
			if (!started.isEmpty()) {
				System.out.print("Input: before the script" + started + "\n");
			}
			for (String line : lines) {
				String command = line.replaceAll("(^|\\s)#.*", "").trim();
				if (command.isEmpty()) {
					continue;
				}
				String[] words = command.split("\\s+", 2);
				String did;
				try {
					did = ProcessEnd.thread != null && !words[0].equals("show") ? "nothing to act on: the program's process has ended" : command(words[0], words.length > 1 ? words[1] : "");
					did += ProcessEnd.thread == null ? follow() : "";
				} catch (RuntimeException e) {
					did = "failed: " + e;
				}
				System.out.print("Input: " + command + ": " + did + "\n");
			}
		}

		private String command(String name, String arg) {
			switch (name) {
				case "wait":
					// What the program starts meanwhile comes to the front at once.
					String followed = "";
					if (left) {
						// The activity is stopped and the Director runs no frames: the clock goes on
						// in large steps, each after the program's background work had its moment.
						long millis = (long) (Float.parseFloat(arg) * 1000);
						for (long step; millis > 0 && ProcessEnd.thread == null; millis -= step) {
							settle();
							step = Math.min(millis, AWAY_STEP_MILLIS);
							shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(step));
							followed += follow();
						}
						settle();
						return arg + " s passed, away from the app" + followed;
					}
					// Each frame, the work of the Director's threads that is under way has the real time it needs.
					for (long i = (long) (Float.parseFloat(arg) * 1000 / FRAME_MILLIS); i > 0 && ProcessEnd.thread == null; i--) {
						run(FRAME_MILLIS / 1000f);
						if (backgroundBusy()) {
							settle();
						}
						followed += follow();
					}
					return arg + " s passed" + followed;
				case "show":
					// What the program started comes to the front first; the end's print lists the rest.
					return "the program shows" + follow() + "\n" + show();
				case "open":
					return open(arg);
				case "broadcast":
					return broadcast(arg);
				case "leave":
					return leave();
				case "return":
					return back();
				case "alarms":
					return alarms();
				default:
			}
			if (left) {
				return "nothing to act on: the app is not in front (leave)";
			}
			switch (name) {
				case "tap":
					String[] point = arg.split("\\s+");
					return point.length == 2 && arg.matches("[-\\d.\\s]+") ? tap(Float.parseFloat(point[0]), Float.parseFloat(point[1])) : tap(arg);
				case "drag":
					String[] p = arg.split("\\s+");
					return drag(Float.parseFloat(p[0]), Float.parseFloat(p[1]), Float.parseFloat(p[2]), Float.parseFloat(p[3]), Float.parseFloat(p[4]));
				case "key":
					return key(arg);
				case "type":
					return type(arg);
				case "tilt":
					return tilt(arg);
				case "flick":
					return flick(arg);
				default:
					return "no such command";
			}
		}

		private ActivityController<? extends Activity> front() {
			return task.get(task.size() - 1);
		}

		/** @return the front Android dialog, of the front activity or of the application, or null. */
		private Dialog dialog() {
			List<Dialog> dialogs = ShadowDialog.getShownDialogs();
			for (int i = dialogs.size() - 1; i >= 0; i--) {
				Dialog dialog = dialogs.get(i);
				if (dialog.isShowing() && (dialog.getOwnerActivity() == null || dialog.getOwnerActivity() == front().get())) {
					return dialog;
				}
			}
			return null;
		}

		/** @return the front window's name: the dialog's title or the activity's class. */
		private String where() {
			Dialog dialog = dialog();
			return dialog != null ? "dialog \"" + shadowOf(dialog).getTitle() + "\"" : front().get().getClass().getSimpleName();
		}

		/** @return the shown text views of a window's views, in drawing order. */
		private static List<TextView> texts(android.view.View view, List<TextView> found) {
			if (view.getVisibility() == android.view.View.VISIBLE) {
				if (view instanceof TextView) {
					found.add((TextView) view);
				}
				for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
					texts(((ViewGroup) view).getChildAt(i), found);
				}
			}
			return found;
		}

		private List<TextView> texts() {
			Dialog dialog = dialog();
			return texts((dialog != null ? dialog.getWindow() : front().get().getWindow()).getDecorView(), new ArrayList<TextView>());
		}

		/** A touch event to the front window, as the screen delivers it. */
		private void touch(int action, long downTime, float x, float y) {
			MotionEvent event = MotionEvent.obtain(downTime, SystemClock.uptimeMillis(), action, x, y, 0);
			event.setSource(InputDevice.SOURCE_TOUCHSCREEN);
			Dialog dialog = dialog();
			if (dialog != null) {
				dialog.dispatchTouchEvent(event);
			} else {
				front().get().dispatchTouchEvent(event);
			}
			event.recycle();
		}

		private String tap(float x, float y) {
			long down = SystemClock.uptimeMillis();
			touch(MotionEvent.ACTION_DOWN, down, x, y);
			frame();
			touch(MotionEvent.ACTION_UP, down, x, y);
			frame();
			return "touched (" + Math.round(x) + ", " + Math.round(y) + ") of the " + where();
		}

		/**
		 * Taps the front-most view that shows the text: in an Android window, clicks it, or focuses
		 * the text field that shows it or has it as its hint; on the GLView, touches the centre of the front-most label or button that shows it.
		 */
		private String tap(String text) {
			if (dialog() != null || front() != main) {
				String window = where();
				TextView found = null;
				for (TextView view : texts()) {
					boolean hint = view instanceof EditText && view.getHint() != null && text.equalsIgnoreCase(view.getHint().toString());
					found = hint || text.equalsIgnoreCase(view.getText().toString()) ? view : found;
				}
				if (found == null) {
					return "nothing in the " + window + " shows \"" + text + "\"";
				}
				if (found instanceof EditText) {
					// A touched text field takes the focus, so typing goes to it.
					found.requestFocus();
					frame();
					return "focused the EditText \"" + found.getText() + "\" (hint \"" + found.getHint() + "\") of the " + window;
				}
				found.performClick();
				frame();
				return "clicked the " + found.getClass().getSimpleName() + " \"" + found.getText() + "\" of the " + window;
			}
			float[] place = Snapshot.take().places.get(text);
			if (place == null) {
				return "nothing shows \"" + text + "\"";
			}
			int[] at = new int[2];
			Director.getView().getLocationInWindow(at);
			return tap(place[0] + at[0], place[1] + at[1]) + ", the centre of the view showing \"" + text + "\"";
		}

		private String drag(float x1, float y1, float x2, float y2, float millis) {
			long down = SystemClock.uptimeMillis();
			touch(MotionEvent.ACTION_DOWN, down, x1, y1);
			frame();
			// Each frame's move is where the line is at that frame's time.
			int frames = 0;
			for (float part = 0; part < 1; frames++) {
				part = Math.min(1, (SystemClock.uptimeMillis() - down) / Math.max(1, millis));
				touch(MotionEvent.ACTION_MOVE, down, x1 + (x2 - x1) * part, y1 + (y2 - y1) * part);
				frame();
			}
			touch(MotionEvent.ACTION_UP, down, x2, y2);
			frame();
			return "dragged from (" + Math.round(x1) + ", " + Math.round(y1) + ") to (" + Math.round(x2) + ", " + Math.round(y2) + ") in " + frames + " moves, on the " + where();
		}

		private String key(String name) {
			int code = KeyEvent.keyCodeFromString("KEYCODE_" + name.toUpperCase(Locale.ROOT));
			if (code == KeyEvent.KEYCODE_UNKNOWN) {
				return "no key " + name;
			}
			String window = where();
			long down = SystemClock.uptimeMillis();
			for (int action : new int[] {KeyEvent.ACTION_DOWN, KeyEvent.ACTION_UP}) {
				KeyEvent event = new KeyEvent(down, SystemClock.uptimeMillis(), action, code, 0);
				Dialog dialog = dialog();
				if (dialog != null) {
					dialog.dispatchKeyEvent(event);
				} else {
					front().get().dispatchKeyEvent(event);
				}
				frame();
			}
			return "pressed " + name.toUpperCase(Locale.ROOT) + " on the " + window;
		}

		/** The device turned and held: from now on the accelerometer reads "X Y Z" (m/s²). */
		private String tilt(String arg) {
			String[] xyz = arg.split("\\s+");
			for (int i = 0; i < 3; i++) {
				acceleration[i] = Float.parseFloat(xyz[i]);
			}
			frame();
			return "the accelerometer reads " + Arrays.toString(acceleration) + " m/s²";
		}

		/**
		 * A flick of the device: the accelerometer reads "X Y Z MS" (m/s²) for MS milliseconds, a
		 * frame at a time, then what it read before.
		 */
		private String flick(String arg) {
			String[] p = arg.split("\\s+");
			float[] held = acceleration.clone();
			for (int i = 0; i < 3; i++) {
				acceleration[i] = Float.parseFloat(p[i]);
			}
			long start = SystemClock.uptimeMillis();
			int frames = 0;
			for (; SystemClock.uptimeMillis() - start < Float.parseFloat(p[3]); frames++) {
				frame();
			}
			System.arraycopy(held, 0, acceleration, 0, 3);
			frame();
			return "the accelerometer read [" + p[0] + ", " + p[1] + ", " + p[2] + "] m/s² for " + frames + " frames, then " + Arrays.toString(acceleration) + " again";
		}

		/** Types the text into the focused text field, else the first one, of the front window. */
		private String type(String text) {
			Dialog dialog = dialog();
			android.view.View focus = (dialog != null ? dialog.getWindow() : front().get().getWindow()).getDecorView().findFocus();
			EditText field = focus instanceof EditText ? (EditText) focus : null;
			for (TextView view : texts()) {
				field = field == null && view instanceof EditText ? (EditText) view : field;
			}
			if (field == null) {
				return "nothing to act on: no text field in the " + where();
			}
			int start = Math.max(0, Math.min(field.getSelectionStart(), field.getSelectionEnd()));
			field.getText().replace(start, Math.max(start, Math.max(field.getSelectionStart(), field.getSelectionEnd())), text);
			frame();
			return "typed \"" + text + "\" into the text field of the " + where() + ", which now holds \"" + field.getText() + "\"";
		}

		/**
		 * @return what the end prints, the front activity's text, the front dialog's title, message
		 *         and buttons, and the notifications posted since the last show.
		 */
		private String show() {
			StringBuilder shown = new StringBuilder(shown(main));
			if (left) {
				shown.append("The app is not in front (leave)\n");
			}
			if (front() != main) {
				shown.append("Front activity: ").append(front().get().getClass().getSimpleName()).append('\n');
			}
			Dialog dialog = dialog();
			if (dialog instanceof AlertDialog) {
				List<CharSequence> buttons = new ArrayList<CharSequence>();
				for (int which : new int[] {DialogInterface.BUTTON_POSITIVE, DialogInterface.BUTTON_NEUTRAL, DialogInterface.BUTTON_NEGATIVE}) {
					android.widget.Button button = ((AlertDialog) dialog).getButton(which);
					if (button != null && button.getVisibility() == android.view.View.VISIBLE) {
						buttons.add(button.getText());
					}
				}
				ShadowAlertDialog alert = shadowOf((AlertDialog) dialog);
				shown.append("Dialog: title \"" + alert.getTitle() + "\", message \"" + alert.getMessage() + "\", buttons " + buttons + "\n");
			}
			if (dialog == null ? front() != main : !(dialog instanceof AlertDialog)) {
				List<CharSequence> texts = new ArrayList<CharSequence>();
				for (TextView view : texts()) {
					texts.add(view.getText());
				}
				shown.append("Text of the " + where() + ": " + texts + "\n");
			}
			NotificationManager notifications = RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class);
			for (Notification notification : shadowOf(notifications).getAllNotifications()) {
				if (notified.add(notification)) {
					shown.append("Notification: " + notification.extras.getCharSequence(Notification.EXTRA_TITLE) + ": " + notification.extras.getCharSequence(Notification.EXTRA_TEXT) + "\n");
				}
			}
			return shown.toString().trim();
		}

		/** A VIEW intent with the URI to the running MainApplication, as a tapped link does. */
		private String open(String uri) {
			Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(uri)).addCategory(Intent.CATEGORY_BROWSABLE);
			ActivityInfo own = own(intent);
			if (own == null || !own.name.equals(MainApplication.class.getName())) {
				return "nothing to act on: MainApplication does not open " + uri + (own == null ? "" : ", " + own.name + " does");
			}
			if (front() != main) {
				return "nothing to act on: " + front().get().getClass().getSimpleName() + " is in front of MainApplication";
			}
			String did = "MainApplication got the link " + uri + " (onNewIntent)" + (left ? " and came to the front" : "");
			if (left) {
				main.restart();
			} else {
				main.windowFocusChanged(false).pause();
			}
			main.newIntent(intent);
			reveal(main, null);
			return did;
		}

		/** @return the app's own activity that the intent starts, or null if it is another app's. */
		private static ActivityInfo own(Intent intent) {
			PackageManager packages = RuntimeEnvironment.getApplication().getPackageManager();
			String app = RuntimeEnvironment.getApplication().getPackageName();
			if (intent.getComponent() != null) {
				try {
					return intent.getComponent().getPackageName().equals(app) ? packages.getActivityInfo(intent.getComponent(), 0) : null;
				} catch (PackageManager.NameNotFoundException e) {
					return null;
				}
			}
			for (ResolveInfo info : packages.queryIntentActivities(intent, 0)) {
				if (info.activityInfo.packageName.equals(app)) {
					return info.activityInfo;
				}
			}
			return null;
		}

		private static String describe(Intent intent) {
			Bundle extras = intent.getExtras();
			if (extras != null) {
				extras.keySet();
			}
			return "action " + intent.getAction() + ", data " + intent.getData() + ", extras " + (extras == null ? "none" : extras);
		}

		/**
		 * The broadcast, with string extras, to the app's receivers, as the system sends it. A value
		 * is written URL-encoded, as in a link (so it holds no spaces), and sent decoded.
		 */
		private String broadcast(String arg) {
			String[] words = arg.split("\\s+");
			Intent intent = new Intent(words[0]);
			for (int i = 1; i < words.length; i++) {
				int is = words[i].indexOf('=');
				intent.putExtra(words[i].substring(0, is), URLDecoder.decode(words[i].substring(is + 1), StandardCharsets.UTF_8));
			}
			return send(intent);
		}

		/**
		 * Sends the intent to the app's receivers as the system does, each onReceive on the UI
		 * thread: a new instance of each of the manifest's receivers that takes it (named by the
		 * intent, or whose filter takes it), and unless the intent names its receiver, each receiver
		 * registered while the app runs whose filter takes it.
		 */
		private String send(Intent intent) {
			Application app = RuntimeEnvironment.getApplication();
			List<ActivityInfo> manifest = new ArrayList<ActivityInfo>();
			try {
				if (intent.getComponent() != null) {
					manifest.add(app.getPackageManager().getReceiverInfo(intent.getComponent(), 0));
				}
			} catch (PackageManager.NameNotFoundException e) {
				// Not one of the app's receivers.
			}
			for (ResolveInfo info : intent.getComponent() != null ? new ArrayList<ResolveInfo>() : app.getPackageManager().queryBroadcastReceivers(intent, 0)) {
				manifest.add(info.activityInfo);
			}
			List<String> receivers = new ArrayList<String>();
			for (ActivityInfo receiver : manifest) {
				if (receiver.packageName.equals(app.getPackageName())) {
					try {
						((BroadcastReceiver) load(receiver.name).getDeclaredConstructor().newInstance()).onReceive(app, new Intent(intent).setComponent(new ComponentName(app, receiver.name)));
					} catch (ReflectiveOperationException e) {
						throw new IllegalStateException(e);
					}
					receivers.add(receiver.name + " (manifest)");
				}
			}
			for (ShadowApplication.Wrapper registered : intent.getComponent() != null ? new ArrayList<ShadowApplication.Wrapper>() : shadowOf(app).getRegisteredReceivers()) {
				// Robolectric registers the manifest's receivers as well; those have theirs above.
				String name = registered.broadcastReceiver.getClass().getName();
				if (!receivers.contains(name + " (manifest)") && registered.intentFilter.match(app.getContentResolver(), intent, false, "StartProgram") >= 0) {
					registered.broadcastReceiver.onReceive(registered.context, intent);
					receivers.add(name + " (registered)");
				}
			}
			frame();
			return receivers.isEmpty() ? "nothing to act on: no receiver of the app takes " + describe(intent) : "sent " + describe(intent) + " to " + receivers;
		}

		/** The home button: the front activity loses the focus, pauses and stops. */
		private String leave() {
			if (left) {
				return "nothing to act on: the app is not in front";
			}
			front().windowFocusChanged(false).pause();
			hide(front());
			left = true;
			return "home: " + front().get().getClass().getSimpleName() + " paused and stopped";
		}

		/** Back to the app: the front activity restarts, starts, resumes and gets the focus. */
		private String back() {
			if (!left) {
				return "nothing to act on: the app is in front";
			}
			reveal(front().restart(), null);
			return front().get().getClass().getSimpleName() + " restarted, started and resumed";
		}

		/** Stops an activity that the player no longer sees; MainApplication's GLView loses its surface. */
		private void hide(ActivityController<? extends Activity> controller) {
			if (controller == main) {
				Director.getView().surfaceDestroyed(Director.getView().getHolder());
			}
			controller.stop();
		}

		/**
		 * Resumes a restarted activity, after the result of the activity that finished over it;
		 * MainApplication's GLView gets its surface; the window gets the focus.
		 */
		private void reveal(ActivityController<? extends Activity> controller, ActivityController<? extends Activity> finished) {
			IntentForResult request = finished == null ? null : requests.remove(finished.get());
			if (request != null && request.requestCode >= 0) {
				shadowOf(controller.get()).receiveResult(request.intent, shadowOf(finished.get()).getResultCode(), shadowOf(finished.get()).getResultIntent());
			}
			controller.resume();
			if (controller == main) {
				surface(main.get());
			}
			controller.windowFocusChanged(true);
			left = false;
			frame();
		}

		/**
		 * Brings the app's own activities that the program started to the front and starts its own
		 * services, as the device does, and prints another app's intents; an activity that
		 * finished leaves the front to the one under it.
		 * @return what it did, each part after "; ".
		 */
		private String follow() {
			StringBuilder did = new StringBuilder();
			Application app = RuntimeEnvironment.getApplication();
			for (IntentForResult started = shadowOf(front().get()).getNextStartedActivityForResult(); started != null; started = shadowOf(front().get()).getNextStartedActivityForResult()) {
				ActivityInfo own = own(started.intent);
				if (own == null) {
					did.append("; another app's intent, only printed: ").append(describe(started.intent));
					continue;
				}
				ActivityController<? extends Activity> under = front();
				under.windowFocusChanged(false).pause();
				ActivityController<? extends Activity> next = Robolectric.buildActivity(load(own.name).asSubclass(Activity.class), started.intent).create().start().resume().visible().windowFocusChanged(true);
				hide(under);
				task.add(next);
				requests.put(next.get(), started);
				did.append("; the app's ").append(own.name).append(" came to the front");
				frame();
			}
			for (Intent service = shadowOf(app).getNextStartedService(); service != null; service = shadowOf(app).getNextStartedService()) {
				ResolveInfo info = app.getPackageManager().resolveService(service, 0);
				if (info == null || !info.serviceInfo.packageName.equals(app.getPackageName())) {
					did.append("; another app's service intent, only printed: ").append(describe(service));
				} else {
					Robolectric.buildService(load(info.serviceInfo.name).asSubclass(Service.class), service).create().startCommand(0, 1);
					did.append("; the app's service ").append(info.serviceInfo.name).append(" started");
				}
			}
			while (task.size() > 1 && front().get().isFinishing()) {
				ActivityController<? extends Activity> finished = task.remove(task.size() - 1);
				finished.windowFocusChanged(false).pause();
				reveal(front().restart(), finished);
				finished.stop().destroy();
				did.append("; ").append(finished.get().getClass().getSimpleName()).append(" finished, ").append(front().get().getClass().getSimpleName()).append(" is in front");
			}
			return did.toString();
		}

		private static Class<?> load(String name) {
			try {
				return Class.forName(name);
			} catch (ClassNotFoundException e) {
				throw new IllegalStateException(e);
			}
		}

		/**
		 * Each AlarmManager alarm that is due on the program's clock goes to its target
		 * PendingIntent, as the system delivers it; broadcasts go to the app's receivers.
		 */
		private String alarms() {
			AlarmManager manager = RuntimeEnvironment.getApplication().getSystemService(AlarmManager.class);
			ShadowAlarmManager alarms = shadowOf(manager);
			List<String> fired = new ArrayList<String>();
			String next = "";
			for (ShadowAlarmManager.ScheduledAlarm alarm : alarms.getScheduledAlarms()) {
				boolean wallClock = alarm.type == AlarmManager.RTC || alarm.type == AlarmManager.RTC_WAKEUP;
				long in = alarm.triggerAtTime - (wallClock ? ShadowSystem.currentTimeMillis() : SystemClock.elapsedRealtime());
				if (alarm.operation == null || in > 0) {
					next += "; not due for " + in / 1000 + " s: " + (alarm.operation == null ? alarm.onAlarmListener : describe(shadowOf(alarm.operation).getSavedIntent()));
					continue;
				}
				// An activity or service PendingIntent is sent (the device starts what it starts); a
				// broadcast is sent to the app's receivers here, after the alarm is taken off.
				Intent intent = shadowOf(alarm.operation).getSavedIntent();
				if (shadowOf(alarm.operation).isBroadcast()) {
					manager.cancel(alarm.operation);
					if (alarm.interval > 0) {
						manager.setRepeating(alarm.type, alarm.triggerAtTime + alarm.interval, alarm.interval, alarm.operation);
					}
					fired.add(send(intent));
				} else {
					alarms.fireAlarm(alarm);
					fired.add("started " + describe(intent));
					frame();
				}
			}
			return (fired.isEmpty() ? "nothing to act on: no alarm is due" : "fired " + fired) + next;
		}

		/** The end of the start: the player leaves the app, as today. */
		void end() {
			if (ProcessEnd.thread == null && !left) {
				front().pause().stop();
			}
		}
	}

	/**
	 * What the program shows at one moment: the scene stack, the text of the labels and the
	 * buttons whose views and superviews are visible, and where each text is on the screen.
	 */
	static final class Snapshot {
		final List<String> scenes = new ArrayList<String>();
		final List<String> texts = new ArrayList<String>();
		/**
		 * The visible buttons' titles, or for a button without one, its ID, else its animation file; a
		 * selected one's is followed by " (selected)".
		 */
		final List<String> buttons = new ArrayList<String>();
		/** The point of the screen at the centre of the front-most label or button that shows each text. */
		final Map<String, float[]> places = new TreeMap<String, float[]>(String.CASE_INSENSITIVE_ORDER);
		/** With focus navigation, the identifier of the item that has the focus in the current layer. */
		String focus;

		/**
		 * Reads on the Director's main thread, which owns the views, while time passes and the UI
		 * thread's work goes on (the main thread may wait for it). Before the first frame, while the
		 * Director is paused and once the process has ended, nothing changes the views, and they
		 * are read on the calling thread.
		 */
		static Snapshot take() {
			Snapshot snapshot = new Snapshot();
			if (Director.getDirector() == null || Director.getKeyWindow() == null) {
				return snapshot;
			}
			if (ProcessEnd.thread != null || Director.getDirectorTime() == 0 || Director.isPaused()) {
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
			if (MainApplication.getMainApplication().hasFocusNavigation()) {
				FocusableItem item = FocusManager.getSharedManager().getCurrentLayer().getFocus();
				focus = item == null ? "none" : item.getIdentifier();
			}
		}

		/** Notes the point of the screen at the view's centre as the place of the text. */
		private void place(String text, View view) {
			Point centre = View.convertPoint(new Point(view.getWidth() / 2, view.getHeight() / 2), view, Director.getKeyWindow(), new Point());
			places.put(text, new float[] {centre.x - Director.touchOffsetX(), centre.y - Director.touchOffsetY()});
		}

		private void collect(View view) {
			if (!view.isVisible()) {
				return;
			}
			if (view instanceof Label) {
				CharSequence text = ((Label) view).getText();
				if (text != null && text.length() > 0) {
					texts.add(text.toString());
					place(text.toString(), view);
				}
			}
			if (view instanceof AbstractButton) {
				CharSequence title = ((AbstractButton<?>) view).getTitle();
				String word = title != null && title.length() > 0 ? title.toString() : view.getID();
				if (word == null && view instanceof AnimationButton) {
					word = ((AnimationButton) view).getAnimationFile();
				}
				if (word != null) {
					buttons.add(((AbstractButton<?>) view).getSelected() ? word + " (selected)" : word);
					place(word, view);
				}
			}
			for (View subview : new ArrayList<View>(view.getSubviews())) {
				collect(subview);
			}
		}
	}
}
