package com.welronix.pbachallenge;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.welronix.pbachallenge.game.StoreBehindCheck;

import org.junit.Test;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.regex.Pattern;

/**
 * The first game on a TV behind the store check, bowled with the remote (MultistepBallRollView) or
 * with a game controller (GamePadBallRollView).
 */
public class TvGameTest {
	/** The pins the first ball knocked down, as the game logs its score. */
	private static final Pattern COUNT = Pattern.compile("scores=\\[\\(?\\d+");

	/**
	 * SELECT starts the first game and steps through the remote's tutorial; the ball is placed,
	 * its power and angle set and the meter stopped, and its pins are counted. BACK pauses with
	 * RESUME focused, resumes, and pauses again with RESUME focused; RIGHT moves to MAIN MENU, which
	 * leads to the main menu.
	 */
	@Test
	public void theRemoteBowlsTheFirstBallThenPausesForTheMainMenu() throws Exception {
		String printed = start(false, "key DPAD_CENTER", "wait 15", "show", "key DPAD_CENTER", "key DPAD_CENTER",
				"key DPAD_CENTER", "key DPAD_CENTER", "wait 2", "key DPAD_LEFT", "key DPAD_CENTER", "key DPAD_UP", "key DPAD_CENTER",
				"wait 0.3", "key DPAD_CENTER", "wait 8", "key BACK", "wait 1", "show", "key BACK", "wait 1", "key BACK", "wait 1", "show",
				"key DPAD_RIGHT", "show", "key DPAD_CENTER", "wait 5");
		assertTrue(printed, printed.contains("Focus: nextButton\n"));
		assertTrue(printed, printed.contains("\n  Press left or right to line up your throw.\n"));
		assertTrue(printed, printed.contains("GameController: SETUP -> BOWLING\n"));
		assertTrue(printed, COUNT.matcher(printed).find());
		assertTrue(printed, printed.split("Focus: pauseMenuButton\n", -1).length == 3);
		assertTrue(printed, printed.contains("Input: key DPAD_RIGHT: pressed DPAD_RIGHT on the MainApplication\nInput: show: the program shows\nScene stack: [GameScene]\nFocus: pauseMenuButton2\n"));
		assertTrue(printed, printed.contains("\n  Main Menu\n  Play\n"));
		assertFalse(printed, printed.contains("Uncaught Exception"));
	}

	/** With a controller attached, its D-pad pulled back and pushed forward throws the first ball. */
	@Test
	public void aControllerThrowsWithItsDpad() throws Exception {
		String printed = start(true, "key BUTTON_A", "wait 15", "show", "key BUTTON_A", "key BUTTON_A",
				"key BUTTON_A", "wait 2", "key DPAD_DOWN", "key DPAD_UP", "wait 8");
		assertTrue(printed, printed.contains("\n  Use the stick to line up your throw.\n"));
		assertTrue(printed, printed.contains("GameController: SETUP -> BOWLING\n"));
		assertTrue(printed, COUNT.matcher(printed).find());
		assertFalse(printed, printed.contains("Uncaught Exception"));
	}

	/** A TV start on a new device, with a controller attached or not, running the script's lines. */
	private static String start(boolean gamepad, String... script) throws Exception {
		Path input = Files.createTempFile("start", ".txt");
		Files.write(input, (String.join("\n", script) + "\n").getBytes(StandardCharsets.UTF_8));
		return StartTest.start(Files.createTempDirectory("start-device"), 20, "start.device=tv", "start.controller=" + (gamepad ? "gamepad" : ""),
				"start.storeData=" + StoreBehindCheck.STORE_DATA, "start.input=" + input);
	}
}
