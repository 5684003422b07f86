package com.welronix.pbachallenge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.welronix.pbachallenge.game.StoreBehindCheck;

import org.junit.Test;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The start as the README's start command runs it (StartProgram), each start in a JVM of its own,
 * as each start on a device is a process of its own. Both share the device's data.
 */
public class StartTest {
	/**
	 * The player leaves the first start at once, which stops the Director and writes the
	 * preferences; the second start finds the build the first one ran, shows the splash with a tip
	 * while the Director runs its frames, and ends its process when the save manager makes the
	 * first save game without the store data (signed store data does not load here): that is its
	 * only uncaught exception, and no assertion of the program fails on the way.
	 */
	@Test
	public void startsFromMainApplicationShowsTheSplashAndEndsWithoutStoreData() throws Exception {
		Path data = Files.createTempDirectory("start-device");
		String first = start(data, 0);
		Matcher firstStart = Pattern.compile("Start: build (\\d+), CSApplicationLastBuildNumber was 0\n").matcher(first);
		assertTrue(first, firstStart.find());
		assertFalse(first, first.contains("AssertionFailureException"));

		String second = start(data, 30);
		assertTrue(second, second.contains("Start: build " + firstStart.group(1) + ", CSApplicationLastBuildNumber was " + firstStart.group(1) + "\n"));
		assertTrue(second, Pattern.compile("Scene stack: \\[GameSplashScene\\]\nVisible text:\n  [A-Z][a-zA-Z ]+\\.\\.\\.\\(\\d+%\\)\n").matcher(second).find());
		assertTrue(second, second.contains("The program ended its process: System.exit(0) on thread Director main\n"));
		assertFalse(second, second.contains("AssertionFailureException"));
		assertEquals(second, 1, second.split("E/Crash Reporting: Uncaught Exception in thread ", -1).length - 1);
		assertTrue(second, second.contains("E/Crash Reporting: Uncaught Exception in thread Director main\n"));
		assertTrue(second, second.contains("java.lang.NullPointerException: Cannot invoke \"com.welronix.util.Dictionary.getDictionary(String, boolean)\" because the return value of \"com.welronix.pbachallenge.game.StoreData.getStoreData()\" is null\n"));
	}

	/**
	 * Behind the store check, on an empty data folder: the splash gives way to the game scene and the
	 * intro dialog (sign-in stays signed out); its button starts the first game, the first
	 * tournament of the first circuit at its venue; the pause screen's main-menu action leaves it
	 * for the main menu with its rows. No assertion of the program fails and nothing is uncaught.
	 */
	@Test
	public void startBehindTheCheckReachesTheFirstGameThenTheMainMenu() throws Exception {
		Path data = Files.createTempDirectory("start-device");
		Path input = Files.createTempFile("start", ".txt");
		Files.write(input, String.join("\n", "show", "tap BOWL", "wait 15", "show", "tap NEXT", "wait 1", "tap NEXT", "wait 1",
				"tap OK", "wait 3", "tap Pause", "wait 3", "tap MAIN MENU", "wait 5", "").getBytes(StandardCharsets.UTF_8));
		String printed = start(data, 20, "start.storeData=" + StoreBehindCheck.STORE_DATA, "start.input=" + input);
		assertTrue(printed, printed.contains("Start: the try begins behind the store check"));
		assertTrue(printed, printed.contains("Input: show: the program shows\nScene stack: [GameScene]\nVisible text:\n"));
		assertTrue(printed, printed.contains("!\n  Bowl your way up the tournament circuits."));
		assertTrue(printed, printed.contains("GameController: NEW_GAME -> SETUP\n"));
		assertTrue(printed, printed.contains("generic: finished loading"));
		assertTrue(printed, Pattern.compile("Scene stack: \\[GameScene\\]\nVisible text:\n  Pause\n  1\n  2\n").matcher(printed).find());
		assertTrue(printed, printed.contains("\n  CONTROLS\n"));
		assertTrue(printed, printed.contains("Input: tap MAIN MENU: touched"));
		assertTrue(printed, printed.contains("Scene stack: [GameScene]\nVisible text:\n  Main Menu\n  Play\n  Events\n  Multiplayer\n  Profile, Stats, Trophies\n  Practice\n"));
		assertFalse(printed, printed.contains("AssertionFailureException"));
		assertFalse(printed, printed.contains("Uncaught Exception"));
	}

	/**
	 * Runs StartProgram for the given seconds of the program's time in a new JVM.
	 * @return what it printed.
	 */
	static String start(Path data, int seconds, String... properties) throws IOException, InterruptedException {
		List<String> command = new ArrayList<String>();
		command.add(System.getProperty("java.home") + File.separator + "bin" + File.separator + "java");
		for (String name : System.getProperties().stringPropertyNames()) {
			if (name.startsWith("robolectric.")) {
				command.add("-D" + name + "=" + System.getProperty(name));
			}
		}
		command.add("-Dstart.data=" + data);
		command.add("-Dstart.seconds=" + seconds);
		for (String property : properties) {
			command.add("-D" + property);
		}
		command.add("-cp");
		command.add(System.getProperty("java.class.path"));
		command.add("org.junit.runner.JUnitCore");
		command.add(StartProgram.class.getName());
		File output = Files.createTempFile("start", ".log").toFile();
		Process process = new ProcessBuilder(command).redirectErrorStream(true).redirectOutput(output).start();
		if (!process.waitFor(5, TimeUnit.MINUTES)) {
			process.destroyForcibly();
		}
		String printed = new String(Files.readAllBytes(output.toPath()), StandardCharsets.UTF_8);
		assertTrue(printed, printed.contains("\nOK (1 test)\n"));
		return printed;
	}
}
