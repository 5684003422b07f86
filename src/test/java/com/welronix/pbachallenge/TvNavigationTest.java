package com.welronix.pbachallenge;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.welronix.pbachallenge.game.StoreBehindCheck;

import org.junit.Test;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

/**
 * The main menu on a TV: the start reaches it with its first row focused, and the remote's DPAD
 * moves the focus down the rows, right into the menu tab, up into the top bar and along it; from
 * there the remote opens settings and the instructions, and places a favourite ball in the pro
 * shop.
 */
public class TvNavigationTest {
	private static final String SHOWS = "Input: show: the program shows\nScene stack: [GameScene]\nFocus: ";

	/**
	 * Then LEFT and DOWN twice lead back to the first row; the remote opens Settings from the menu
	 * tab, RIGHT goes into its content and BACK leaves it; the instructions show the remote's
	 * controls and BACK closes them.
	 */
	@Test
	public void mainMenuWithTheRemote() throws Exception {
		Path data = Files.createTempDirectory("start-device");
		Path input = Files.createTempFile("start", ".txt");
		Files.write(input, String.join("\n", "key DPAD_CENTER", "wait 15", "tap NEXT", "tap NEXT", "tap NEXT", "tap OK", "wait 2",
				"tap Pause", "wait 3", "tap MAIN MENU", "wait 5", "show", "key DPAD_DOWN", "show", "key DPAD_RIGHT", "show",
				"key DPAD_UP", "show", "key DPAD_LEFT", "show", "key DPAD_LEFT", "key DPAD_DOWN", "key DPAD_DOWN",
				"key DPAD_DOWN", "key DPAD_DOWN", "key DPAD_DOWN", "key DPAD_DOWN", "key DPAD_RIGHT", "key DPAD_LEFT", "key DPAD_LEFT",
				"key DPAD_CENTER", "wait 3", "key DPAD_RIGHT", "show", "key BACK", "wait 3", "show",
				"key DPAD_DOWN", "key DPAD_DOWN", "key DPAD_DOWN", "key DPAD_DOWN", "key DPAD_RIGHT", "key DPAD_LEFT",
				"key DPAD_CENTER", "wait 2", "show", "key BACK", "wait 2", "show", "").getBytes(StandardCharsets.UTF_8));
		String printed = StartTest.start(data, 20, "start.device=tv", "start.storeData=" + StoreBehindCheck.STORE_DATA, "start.input=" + input);
		assertTrue(printed, printed.contains(SHOWS + "menuItem0\nVisible text:\n  Main Menu\n  Play\n"));
		assertTrue(printed, printed.contains("Input: key DPAD_DOWN: pressed DPAD_DOWN on the MainApplication\n" + SHOWS + "menuItem1\n"));
		assertTrue(printed, printed.contains("Input: key DPAD_RIGHT: pressed DPAD_RIGHT on the MainApplication\n" + SHOWS + "button_info\n"));
		assertTrue(printed, printed.contains("Input: key DPAD_UP: pressed DPAD_UP on the MainApplication\n" + SHOWS + "button_plus2\n"));
		assertTrue(printed, printed.contains("Input: key DPAD_LEFT: pressed DPAD_LEFT on the MainApplication\n" + SHOWS + "button_plus1\n"));
		assertTrue(printed, printed.contains(SHOWS + "musicSwitch\nVisible text:\n  Back\n  Settings\n  Sounds & Vibration\n"));
		assertTrue(printed, printed.substring(printed.indexOf("musicSwitch")).contains(SHOWS + "menuItem0\nVisible text:\n  Main Menu\n"));
		assertTrue(printed, printed.contains(SHOWS + "closeButton\n"));
		assertTrue(printed, printed.contains("\n  Press the center button to bowl. Use the arrows to aim.\n"));
		assertTrue(printed, printed.contains(SHOWS + "instructionsButton\nVisible text:\n  Main Menu\n"));
		assertFalse(printed, printed.contains("AssertionFailureException"));
		assertFalse(printed, printed.contains("Uncaught Exception"));
	}

	/**
	 * The remote places a favourite in the pro shop: the top bar's pro shop button opens it,
	 * Bowling Balls its balls screen, where the first slot is unlocked (free at level 0); the owned
	 * ball's Favorite asks for a slot (SET FAVORITE HERE on the first), and CENTER there sets it,
	 * which hands the focus back to the ball info and marks the slot as holding the selected ball.
	 */
	@Test
	public void favoriteOnTv() throws Exception {
		Path data = Files.createTempDirectory("start-device");
		Path input = Files.createTempFile("start", ".txt");
		Files.write(input, String.join("\n", "key DPAD_CENTER", "wait 15", "tap NEXT", "tap NEXT", "tap NEXT", "tap OK", "wait 2",
				"tap Pause", "wait 3", "tap MAIN MENU", "wait 5", "key DPAD_RIGHT", "key DPAD_UP", "key DPAD_RIGHT",
				"key DPAD_CENTER", "wait 3", "key DPAD_CENTER", "wait 3", "tap OK", "wait 1", "key DPAD_RIGHT",
				"key DPAD_CENTER", "wait 1", "key DPAD_CENTER", "wait 2", "tap OK", "wait 1", "key DPAD_LEFT", "key DPAD_CENTER",
				"key DPAD_CENTER", "show", "key DPAD_CENTER", "wait 1", "show", "").getBytes(StandardCharsets.UTF_8));
		String printed = StartTest.start(data, 20, "start.device=tv", "start.storeData=" + StoreBehindCheck.STORE_DATA, "start.input=" + input);
		String placing = "Scene stack: [GameScene, ProShopScene]\nFocus: favorite0\n";
		assertTrue(printed, printed.contains(placing));
		assertTrue(printed, printed.substring(printed.indexOf(placing)).contains("\n  SET FAVORITE HERE\n"));
		String set = printed.substring(printed.lastIndexOf("Input: show"));
		assertTrue(set, set.contains("Focus: favorite\n"));
		assertTrue(set, set.contains("\"favorite0 (selected)\""));
		assertFalse(set, set.contains("SET FAVORITE HERE"));
		assertFalse(printed, printed.contains("AssertionFailureException"));
		assertFalse(printed, printed.contains("Uncaught Exception"));
	}
}
