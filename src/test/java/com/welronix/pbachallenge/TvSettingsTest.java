package com.welronix.pbachallenge;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.welronix.pbachallenge.game.StoreBehindCheck;

import org.junit.Test;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

/**
 * Settings and instructions on a TV, reached from the main menu with the remote: the focus goes
 * into the settings' content and BACK leaves it, the instructions show the remote's controls and
 * BACK closes them.
 */
public class TvSettingsTest {
	private static final String SHOWS = "Input: show: the program shows\nScene stack: [GameScene]\nFocus: ";

	@Test
	public void settingsAndInstructionsWithTheRemote() throws Exception {
		Path data = Files.createTempDirectory("start-device");
		Path input = Files.createTempFile("start", ".txt");
		Files.write(input, String.join("\n", "key DPAD_CENTER", "wait 15", "tap NEXT", "tap NEXT", "tap NEXT", "tap OK", "wait 2",
				"tap Pause", "wait 3", "tap MAIN MENU", "wait 5",
				"key DPAD_DOWN", "key DPAD_DOWN", "key DPAD_DOWN", "key DPAD_DOWN", "key DPAD_RIGHT", "key DPAD_LEFT", "key DPAD_LEFT",
				"key DPAD_CENTER", "wait 3", "key DPAD_RIGHT", "show", "key BACK", "wait 3", "show",
				"key DPAD_DOWN", "key DPAD_DOWN", "key DPAD_DOWN", "key DPAD_DOWN", "key DPAD_RIGHT", "key DPAD_LEFT",
				"key DPAD_CENTER", "wait 2", "show", "key BACK", "wait 2", "show", "").getBytes(StandardCharsets.UTF_8));
		String printed = StartTest.start(data, 20, "start.device=tv", "start.storeData=" + StoreBehindCheck.STORE_DATA, "start.input=" + input);
		assertTrue(printed, printed.contains(SHOWS + "musicSwitch\nVisible text:\n  Back\n  Settings\n  Sounds & Vibration\n"));
		assertTrue(printed, printed.contains(SHOWS + "menuItem0\nVisible text:\n  Main Menu\n"));
		assertTrue(printed, printed.contains(SHOWS + "closeButton\n"));
		assertTrue(printed, printed.contains("\n  Press the center button to bowl. Use the arrows to aim.\n"));
		assertTrue(printed, printed.contains(SHOWS + "instructionsButton\nVisible text:\n  Main Menu\n"));
		assertFalse(printed, printed.contains("AssertionFailureException"));
		assertFalse(printed, printed.contains("Uncaught Exception"));
	}
}
