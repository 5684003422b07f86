package com.welronix.pbachallenge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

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
	 * Runs StartProgram for the given seconds of the program's time in a new JVM.
	 * @return what it printed.
	 */
	private static String start(Path data, int seconds) throws IOException, InterruptedException {
		List<String> command = new ArrayList<String>();
		command.add(System.getProperty("java.home") + File.separator + "bin" + File.separator + "java");
		for (String name : System.getProperties().stringPropertyNames()) {
			if (name.startsWith("robolectric.")) {
				command.add("-D" + name + "=" + System.getProperty(name));
			}
		}
		command.add("-Dstart.data=" + data);
		command.add("-Dstart.seconds=" + seconds);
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
