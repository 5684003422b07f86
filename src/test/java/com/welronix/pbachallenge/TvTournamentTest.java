package com.welronix.pbachallenge;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.welronix.pbachallenge.game.StoreBehindCheck;

import org.junit.Test;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

/**
 * A TV start behind the store check: once the first game is forfeited, the remote alone names the
 * player on the profile that Play opens, then opens Circuit 1, a tournament and its overview.
 */
public class TvTournamentTest {
	/**
	 * RIGHT on the profile row focuses its name field; ENTER keeps the typed name. Play then opens
	 * the circuits, CENTER the first circuit's tournaments, RIGHT the tournament's ENTER, whose
	 * CENTER shows the overview with its play button focused; LEFT moves to its back button.
	 */
	@Test
	public void theRemoteNamesThePlayerAndOpensATournamentsOverview() throws Exception {
		Path data = Files.createTempDirectory("start-device");
		Path input = Files.createTempFile("start", ".txt");
		Files.write(input, String.join("\n", "tap BOWL", "wait 15", "tap NEXT", "wait 1", "tap NEXT", "wait 1", "tap NEXT",
				"wait 1", "tap NEXT", "wait 1", "tap OK", "wait 2", "tap Pause", "wait 3", "tap FORFEIT", "wait 2", "tap OK",
				"wait 5", "key DPAD_CENTER", "wait 3", "key DPAD_RIGHT", "wait 1", "show", "type Tester", "key ENTER", "wait 3",
				"key DPAD_CENTER", "wait 3", "key DPAD_CENTER", "wait 5", "key DPAD_RIGHT", "show", "key DPAD_CENTER", "wait 5",
				"show", "key DPAD_LEFT", "show", "").getBytes(StandardCharsets.UTF_8));
		String printed = StartTest.start(data, 20, "start.device=tv", "start.storeData=" + StoreBehindCheck.STORE_DATA,
				"start.input=" + input);
		assertTrue(printed, printed.contains("Focus: nameField\n"));
		assertTrue(printed, printed.contains("Input: key DPAD_RIGHT: pressed DPAD_RIGHT on the MainApplication\n"
				+ "Input: show: the program shows\nScene stack: [GameScene]\nFocus: buttonEnter\n"));
		assertTrue(printed, printed.contains("Focus: button_blue_R\nVisible text:\n  Tournament 1 - Hometown\n  Standings\n  1\n  Tester\n"));
		assertTrue(printed, printed.contains("Focus: button_grey_L2\n"));
		assertFalse(printed, printed.contains("Uncaught Exception"));
	}
}
