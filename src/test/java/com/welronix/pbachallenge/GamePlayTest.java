package com.welronix.pbachallenge;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;

import com.welronix.pbachallenge.game.GameController;
import com.welronix.pbachallenge.game.GameController.GameControllerState;
import com.welronix.pbachallenge.game.GameControllerFactory;
import com.welronix.pbachallenge.game.GameSeries;
import com.welronix.pbachallenge.game.Location;
import com.welronix.pbachallenge.game.OilPattern;
import com.welronix.pbachallenge.game.Scores;
import com.welronix.pbachallenge.game.StoreBehindCheck;
import com.welronix.pbachallenge.game.StoreData;
import com.welronix.pbachallenge.gamedata.VenuePackageLoader;
import com.welronix.pbachallenge.ui.InteractiveControlsTutorial;
import com.welronix.pbachallenge.userdata.GameState;
import com.welronix.pbachallenge.userdata.SaveGame;
import com.welronix.pbachallenge.userdata.SaveManager;
import com.welronix.pbachallenge.util.AlleyDecorationsHelper;
import com.welronix.system.Preferences;
import com.welronix.system.time.TimeManager;
import com.welronix.system.time.Timestamp;
import com.welronix.ui.Director;
import com.welronix.ui.View;
import com.welronix.ui.animation.AnimationSequence;
import com.welronix.ui.animation.AnimationView;
import com.welronix.ui.view.Label;
import com.welronix.util.Point;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.annotation.experimental.LazyApplication.LazyLoad;
import org.robolectric.shadows.ShadowLog;

import stubs.contentserver.ContentServer;

import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A game played from the start behind the store check, with the device's touches and keys, in a
 * JVM of its own (as StartTest runs a start): the first game's throws, pause and resume, the
 * mulligan offer and forfeit, then a practice game at a venue with its own component. Each test
 * checks the lines its part of the play printed.
 */
public class GamePlayTest {
	private static String played;

	/** The play's output, from one start shared by the tests. */
	private static synchronized String played() throws IOException, InterruptedException {
		if (played == null) {
			List<String> command = new ArrayList<String>();
			command.add(System.getProperty("java.home") + File.separator + "bin" + File.separator + "java");
			for (String name : System.getProperties().stringPropertyNames()) {
				if (name.startsWith("robolectric.")) {
					command.add("-D" + name + "=" + System.getProperty(name));
				}
			}
			command.add("-Dstart.data=" + Files.createTempDirectory("play-device"));
			command.add("-cp");
			command.add(System.getProperty("java.class.path"));
			command.add("org.junit.runner.JUnitCore");
			command.add(Device.class.getName());
			File output = Files.createTempFile("play", ".log").toFile();
			Process process = new ProcessBuilder(command).redirectErrorStream(true).redirectOutput(output).start();
			if (!process.waitFor(10, TimeUnit.MINUTES)) {
				process.destroyForcibly();
			}
			played = new String(Files.readAllBytes(output.toPath()), StandardCharsets.UTF_8);
			assertTrue(played, played.contains("\nOK (1 test)\n"));
		}
		return played;
	}

	private static Matcher line(String regex) throws IOException, InterruptedException {
		Matcher matcher = Pattern.compile(regex).matcher(played());
		assertTrue(regex, matcher.find());
		return matcher;
	}

	/** A throw at the head pin knocks pins down and they are counted and scored; one into the gutter scores nothing. */
	@Test
	public void bowlsAFrameWhoseStraightThrowScoresAndGutterThrowDoesNot() throws Exception {
		Matcher straight = line("Play: straight throw: frame 0 ball 0 knocked (\\d+), score (\\d+), gutter false\n");
		assertTrue(Integer.parseInt(straight.group(1)) > 0);
		assertTrue(straight.group(1).equals(straight.group(2)) || straight.group(1).equals("10"));
		line("Play: gutter throw: frame \\d ball \\d knocked 0, score \\d+, gutter true\n");
		assertFalse(played(), played().contains("AssertionFailureException"));
	}

	/** Once the first game's tutorial screens are closed, the drag arrows show over the ball to be placed. */
	@Test
	public void theFirstThrowShowsTheDragArrows() throws Exception {
		line("Play: interactive tutorial shows \\[controlDrag\\]\n");
	}

	/** The same straight throw with a hook button held while the ball rolls ends elsewhere: its spin moves the ball sideways. */
	@Test
	public void aHookButtonHeldChangesTheThrow() throws Exception {
		String straight = line("Play: straight throw: frame 0 ball 0 knocked (\\d+), ").group(1);
		Matcher hooked = line("Play: hooked throw: frame 1 ball 0 knocked (\\d+), score \\d+, gutter (\\w+)\n");
		assertTrue(hooked.group() + " after a straight throw that knocked " + straight, !hooked.group(1).equals(straight) || hooked.group(2).equals("true"));
	}

	/** The pause button pauses the game and shows the pause screen; resuming goes on with the same throw. */
	@Test
	public void pauseThenResumeKeepsTheFrame() throws Exception {
		Matcher paused = line("Play: paused: (SETUP_PAUSED), frame (\\d) ball (\\d), pause screen shown\n");
		line("Play: resumed: SETUP, frame " + paused.group(2) + " ball " + paused.group(3) + "\n");
	}

	/** Forfeiting from the pause screen ends the game as FORFEITED and the main menu shows. */
	@Test
	public void forfeitEndsTheGameForfeitedAndShowsTheMainMenu() throws Exception {
		line("Play: forfeited: FORFEITED, controller DISPOSED, main menu shown\n");
	}

	/** A bad throw brings the mulligan offer; with no video to watch the game goes on, and the offer's date is saved. */
	@Test
	public void mulliganWithoutAVideoGoesOnAndSavesTheCooldown() throws Exception {
		line("Play: mulligan offered: [^\n]*Retry that throw to get a strike![^\n]*\n");
		line("Play: mulligan declined without video: state (SWEEP_PINS|ADVANCE_AFTER_BOWLING|SETUP), cooldown saved true\n");
	}

	/**
	 * A venue's own components are loaded by their class names and run in a game there: Temple
	 * Strike's animations; Lucky Lanes' slots, whose payouts the store data sets.
	 */
	@Test
	public void venuesLoadTheirSpecialComponentsByName() throws Exception {
		line("Play: venue templestrike: animations GameAnimationsTempleStrike, state SETUP\n");
		line("Play: venue luckylanes: \\[[^\n]*Welcome to Lucky Lanes![^\n]*, 100, [^\n]*, 50, [^\n]*\n");
		line("Play: venue luckylanes: components \\[[^\n]*LuckySlotsComponent[^\n]*\\], slot machine shown\n");
	}

	/**
	 * The device: starts the program behind the store check, then plays with touches and keys,
	 * printing what each part of the play reached.
	 */
	@RunWith(StartProgram.Runner.class)
	@Config(qualifiers = "w1280dp-h720dp-land-mdpi")
	@LazyApplication(LazyLoad.ON)
	public static class Device {
		@Test
		public void play() {
			ShadowLog.stream = new PrintStream(System.out, true) {
				@Override
				public void println(String line) {
					super.println(line);
					if (line.contains("Unable to load store data. This is very bad.")) {
						StoreBehindCheck.handOn(StoreBehindCheck.STORE_DATA);
					}
				}
			};
			ContentServer.start();
			StartProgram.launch();
			runUntil(() -> find("BOWL") != null, 60);
			tap("BOWL");
			runUntil(() -> state() == GameControllerState.SETUP, 60);
			closeTutorials();
			print("interactive tutorial shows %s", onMain(() -> hints(Director.getKeyWindow(), new ArrayList<String>())));

			// A straight throw from the middle of the lane, then one from its right edge to the right.
			bowl("straight throw", 640, 650, 640, 300);
			bowl("gutter throw", 1200, 650, 1279, 300);
			// The straight throw again, with the left hook button held while the ball rolls: the
			// device has an accelerometer, so the player chooses hooking by the screen's buttons
			// (Settings, Controls, Buttons) over turning the device.
			onMain(() -> {
				Preferences.getSharedPreferences().set("controlsHookMethod", 1);
				return null;
			});
			bowl("hooked throw", 640, 650, 640, 300);

			tap("Pause");
			runUntil(() -> state().isPaused(), 5);
			print("paused: %s, frame %d ball %d, pause screen %s", state(), controller().getFrame(), controller().getBall(), find("RESUME") != null ? "shown" : "missing");
			tap("RESUME");
			runUntil(() -> state() == GameControllerState.SETUP, 10);
			print("resumed: %s, frame %d ball %d", state(), controller().getFrame(), controller().getBall());

			GameState firstGame = onMain(() -> SaveManager.getInstance().getCurrentSaveGame().gameStates.getCurrentState(GameSeries.Category.Normal));
			GameController firstController = controller();
			tap("Pause");
			runUntil(() -> find("FORFEIT") != null, 5);
			tap("FORFEIT");
			runUntil(() -> find("OK") != null, 5);
			tap("OK");
			run(3);
			print("forfeited: %s, controller %s, main menu %s", firstGame.getValidity(), firstController.getState(), onMain(() -> SaveManager.getInstance().getCurrentSaveGame().gameScene.getMainMenu().isOnScreen()) ? "shown" : "hidden");

			// A practice game at a venue whose animations are its own; the rules offer a mulligan
			// for any bad throw, as they do once the server's time is known.
			onMain(() -> {
				TimeManager.getInstance().setActualTimestamp(new Timestamp(System.currentTimeMillis(), Timestamp.TimestampType.SERVER_TIME), SystemClock.elapsedRealtime(), "device");
				StoreData.getStoreData().getDictionary("mulligan").put("minimumStrikes", 0);
				return null;
			});
			startPractice(onMain(() -> Location.getLocation("templestrike")));
			runUntil(() -> state() == GameControllerState.SETUP, 30);
			print("venue templestrike: animations %s, state %s", controller().getAnimations().getClass().getSimpleName(), state());
			closeTutorials();
			drag(1200, 650, 1279, 300);
			runUntil(() -> find("Retry that throw to get a strike!") != null, 30);
			print("mulligan offered: %s", onMain(() -> texts(Director.getKeyWindow(), new ArrayList<String>())));
			tap("Watch");
			runUntil(() -> find("Cancel") != null, 30);
			tap("Cancel");
			runUntil(() -> state() != GameControllerState.RAKE_ADDED, 10);
			print("mulligan declined without video: state %s, cooldown saved %s", state(), onMain(() -> SaveManager.getInstance().getCurrentSaveGame().gameData.mulligan.lastBadThrowMulliganDate.getTime() > 0));

			// Lucky Lanes, downloaded from the content server's replacement, with its slot machine.
			runUntil(() -> state() == GameControllerState.SETUP, 30);
			closeTutorials();
			tap("Pause");
			runUntil(() -> find("FORFEIT") != null, 5);
			tap("FORFEIT");
			runUntil(() -> find("OK") != null, 5);
			tap("OK");
			run(3);
			Location luckyLanes = onMain(() -> Location.getLocation("luckylanes"));
			onMain(() -> {
				VenuePackageLoader.getInstance().download(luckyLanes);
				return null;
			});
			runUntil(() -> VenuePackageLoader.getInstance().canLoadLocation(luckyLanes), 60);
			startPractice(luckyLanes);
			// A tutorial that shows on entering the first throw comes before the slots' welcome.
			runUntil(() -> state() == GameControllerState.SETUP, 30);
			closeTutorials();
			runUntil(() -> find("Welcome to Lucky Lanes!") != null, 30);
			print("venue luckylanes: %s", onMain(() -> texts(Director.getKeyWindow(), new ArrayList<String>())));
			tap("OK <");
			runUntil(() -> state() == GameControllerState.SETUP, 10);
			print("venue luckylanes: components %s, slot machine %s", onMain(() -> {
				List<String> names = new ArrayList<String>();
				for (GameController.GameComponent component : controller().getComponents()) {
					names.add(component.getClass().getSimpleName());
				}
				return names;
			}), onMain(() -> {
				boolean[] found = new boolean[1];
				controller().getAlley().getAlleyView().getReflectedGroup().iterateNodes(node -> (found[0] |= node instanceof AlleyDecorationsHelper.SlotMachine) ? -1 : 0);
				return found[0] ? "shown" : "missing";
			}));
		}

		/** Starts a practice game at the venue as the practice menu does once the venue's alley is loaded. */
		private static void startPractice(Location venue) {
			onMain(() -> {
				SaveManager.getInstance().getCurrentSaveGame().gameScene.setLocation(venue);
				return null;
			});
			run(5);
			onMain(() -> {
				SaveGame saveGame = SaveManager.getInstance().getCurrentSaveGame();
				saveGame.gameScene.getMainMenu().setOnScreen(false);
				GameState state = new GameState(saveGame, new GameSeries.PracticeGameSeries(null, OilPattern.BLOCK, venue, false));
				state.startNextGame();
				saveGame.gameStates.addCurrentState(state);
				saveGame.gameScene.setController(GameControllerFactory.makeController(state));
				return null;
			});
		}

		/** Throws with a drag, waits for the pins to be counted and the next throw, and prints the throw's count. */
		private static void bowl(String name, float x1, float y1, float x2, float y2) {
			int frame = controller().getFrame(), ball = controller().getBall();
			drag(x1, y1, x2, y2);
			runUntil(() -> state() == GameControllerState.BOWLING, 5);
			if (name.startsWith("hooked")) {
				// The left hook button, at the screen's left edge halfway down, held while the ball
				// rolls (the Director's frames run on its own thread, so not for a fixed time).
				long down = SystemClock.uptimeMillis();
				touch(MotionEvent.ACTION_DOWN, 48, 400, down);
				runUntil(() -> state() != GameControllerState.BOWLING, 10);
				touch(MotionEvent.ACTION_UP, 48, 400, down);
			}
			boolean[] gutter = new boolean[1];
			runUntil(() -> {
				gutter[0] |= controller().getSimulation().getSimulation().getGutterBall();
				return state() == GameControllerState.SETUP || state() == GameControllerState.GAME_OVER;
			}, 60);
			Scores scores = controller().getGame().getScoresForPlayer(controller().getGame().getPlayer(0));
			print("%s: frame %d ball %d knocked %d, score %d, gutter %s", name, frame, ball, scores.getSubscore(frame, ball), scores.getScoreThroughFrame(frame), gutter[0]);
			closeTutorials();
		}

		/** Taps through the tutorials that show on the way. */
		private static void closeTutorials() {
			for (int i = 0; i < 5; i++) {
				run(1);
				if (find("NEXT") != null) {
					tap("NEXT");
				} else if (find("OK") != null && state() != null && !state().isPaused()) {
					tap("OK");
				} else {
					return;
				}
			}
		}

		private static void print(String format, Object... args) {
			System.out.println("Play: " + String.format(format, args));
		}

		private static GameController controller() {
			return MainApplication.getMainApplication().getCurrentGameController();
		}

		private static GameControllerState state() {
			GameController controller = controller();
			return controller == null ? null : controller.getState();
		}

		/** Runs a tenth of a second at a time until the condition holds, or the time is up. */
		private static void runUntil(BooleanSupplier condition, float seconds) {
			for (float time = 0; time < seconds; time += 0.1f) {
				if (condition.getAsBoolean()) {
					return;
				}
				run(0.1f);
			}
		}

		private static void run(float seconds) {
			StartProgram.run(seconds);
		}

		/** Runs work on the Director's main thread while the device's time passes, and gives its result. */
		@SuppressWarnings("unchecked")
		private static <T> T onMain(Callable<T> work) {
			AtomicReference<Object[]> result = new AtomicReference<Object[]>();
			Director.runOnMainThread("GamePlayTest", () -> {
				try {
					result.set(new Object[] {work.call()});
				} catch (Exception e) {
					result.set(new Object[] {new RuntimeException(e)});
				}
			});
			while (result.get() == null) {
				shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
				try {
					Thread.sleep(2);
				} catch (InterruptedException e) {
					Thread.currentThread().interrupt();
				}
			}
			if (result.get()[0] instanceof RuntimeException) {
				throw (RuntimeException) result.get()[0];
			}
			return (T) result.get()[0];
		}

		private static List<String> texts(View view, List<String> texts) {
			if (view.isVisible()) {
				if (view instanceof Label && ((Label) view).getText() != null) {
					texts.add(((Label) view).getText().toString());
				}
				for (View subview : new ArrayList<View>(view.getSubviews())) {
					texts(subview, texts);
				}
			}
			return texts;
		}

		/** The sequences of the interactive controls tutorial's hints in the view tree. */
		private static List<String> hints(View view, List<String> hints) {
			for (View subview : new ArrayList<View>(view.getSubviews())) {
				if (view instanceof InteractiveControlsTutorial) {
					AnimationSequence sequence = ((AnimationView) subview).getSequence();
					hints.add(sequence == null ? null : sequence.getName());
				} else {
					hints(subview, hints);
				}
			}
			return hints;
		}

		/** The screen position of the middle of the visible label with the text, or null. */
		private static Point find(String text) {
			return onMain(() -> find(Director.getKeyWindow(), text));
		}

		private static Point find(View view, String text) {
			if (!view.isVisible()) {
				return null;
			}
			if (view instanceof Label && ((Label) view).getText() != null && text.equals(((Label) view).getText().toString())) {
				return View.convertPoint(new Point(view.getWidth() / 2, view.getHeight() / 2), view, Director.getKeyWindow(), new Point());
			}
			List<View> subviews = new ArrayList<View>(view.getSubviews());
			for (int i = subviews.size() - 1; i >= 0; i--) {
				Point point = find(subviews.get(i), text);
				if (point != null) {
					return point;
				}
			}
			return null;
		}

		private static void tap(String text) {
			Point point = find(text);
			if (point == null) {
				print("no %s to tap among %s", text, onMain(() -> texts(Director.getKeyWindow(), new ArrayList<String>())));
				return;
			}
			long down = SystemClock.uptimeMillis();
			touch(MotionEvent.ACTION_DOWN, point.x, point.y, down);
			run(0.1f);
			touch(MotionEvent.ACTION_UP, point.x, point.y, down);
			run(0.5f);
		}

		/** A finger moving from one point to another in 150 ms, a frame at a time. */
		private static void drag(float x1, float y1, float x2, float y2) {
			long down = SystemClock.uptimeMillis();
			touch(MotionEvent.ACTION_DOWN, x1, y1, down);
			for (int i = 1; i <= 10; i++) {
				run(0.016f);
				touch(MotionEvent.ACTION_MOVE, x1 + (x2 - x1) * i / 10, y1 + (y2 - y1) * i / 10, down);
			}
			touch(MotionEvent.ACTION_UP, x2, y2, down);
		}

		private static void touch(int action, float x, float y, long down) {
			MotionEvent event = MotionEvent.obtain(down, SystemClock.uptimeMillis(), action, x, y, 0);
			Director.getView().dispatchTouchEvent(event);
			event.recycle();
		}

	}
}
