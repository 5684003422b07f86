package com.welronix.pbachallenge.ui.dialogs;

import static com.welronix.pbachallenge.userdata.BehindTheCheck.onMain;
import static com.welronix.pbachallenge.userdata.BehindTheCheck.pass;
import static com.welronix.pbachallenge.userdata.BehindTheCheck.shown;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.EditText;

import com.welronix.pbachallenge.game.data.OnlineTournament;
import com.welronix.pbachallenge.userdata.BehindTheCheck;
import com.welronix.pbachallenge.userdata.SaveGame;
import com.welronix.ui.Director;
import com.welronix.ui.view.NativeViewWrapper;

import java.net.UnknownHostException;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

/**
 * The entry of a qualifying online tournament game, as the dialog after the game takes it: the
 * player's email and name are submitted to the tournament's game server, which is unreachable
 * here, so the send fails in the code's error path and the player is not told.
 */
@RunWith(RobolectricTestRunner.class)
public class OnlineTournamentSubmissionDialogTest {
	private static final String FAILED = "Unable to send online tournament entry";

	@Test
	public void aSubmittedEntryMeetsTheUnreachableServer() throws InterruptedException {
		BehindTheCheck.start();
		SaveGame saveGame = BehindTheCheck.currentSaveGame();
		// The shipped configuration's contest, as OnlineTournament.completedGame opens the dialog.
		OnlineTournament tournament = OnlineTournament.getActiveOnlineTournament();
		onMain(() -> {
			new OnlineTournamentSubmissionDialog(saveGame, tournament).display();
			return null;
		});
		pass(500);
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(shown().toString(), shown().containsAll(Arrays.asList("Email", "First and last name", "submit")));

		// The player types into both fields.
		field("emailTextField").setText("tester@mail.example");
		field("nameTextField").setText("Test Bowler");
		BehindTheCheck.tap("submit");
		assertFalse(shown().toString(), shown().contains("submit") || shown().contains("Incorrect Information"));
		for (int i = 0; i < 200 && ShadowLog.getLogsForTag("CSLog").stream().noneMatch(log -> log.msg.equals(FAILED)); i++) {
			Thread.sleep(50);
		}
		assertTrue(ShadowLog.getLogsForTag("CSLog").stream().anyMatch(log -> log.msg.equals(FAILED) && log.throwable instanceof UnknownHostException));
	}

	/** A first name with a trailing space is no first and last name: the entry is refused. */
	@Test
	public void aFirstNameAloneIsRefused() {
		BehindTheCheck.start();
		SaveGame saveGame = BehindTheCheck.currentSaveGame();
		OnlineTournament tournament = OnlineTournament.getActiveOnlineTournament();
		onMain(() -> {
			new OnlineTournamentSubmissionDialog(saveGame, tournament).display();
			return null;
		});
		pass(500);
		shadowOf(Looper.getMainLooper()).idle();

		field("emailTextField").setText("tester@mail.example");
		field("nameTextField").setText("Anne ");
		BehindTheCheck.tap("submit");
		assertTrue(shown().toString(), shown().contains("Incorrect Information"));
		BehindTheCheck.tap("ok");
		BehindTheCheck.tap("cancel");
	}

	private static EditText field(String id) {
		EditText field = onMain(() -> (EditText) ((NativeViewWrapper<?>) Director.getKeyWindow().getViewWithID(id)).getNativeView());
		shadowOf(Looper.getMainLooper()).idle();
		return field;
	}
}
