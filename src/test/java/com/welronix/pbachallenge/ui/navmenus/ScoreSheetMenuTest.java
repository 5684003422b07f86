package com.welronix.pbachallenge.ui.navmenus;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.welronix.pbachallenge.MainApplication;
import com.welronix.pbachallenge.game.HumanPlayer;
import com.welronix.pbachallenge.game.data.Circuit;
import com.welronix.pbachallenge.game.data.Tournament;
import com.welronix.pbachallenge.gameservices.ServicesManager;
import com.welronix.pbachallenge.ui.TrophyDialogView;
import com.welronix.pbachallenge.userdata.BehindTheCheck;
import com.welronix.pbachallenge.userdata.SaveGame;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

/**
 * Profile, Stats, Trophies as the program opens it: the profile asks for a name and for sign-in,
 * which the sign-in stand-in refuses; once named, the career stats and the trophy room show, and a
 * trophy won in a tournament is shown in the trophy room and its dialog.
 */
@RunWith(RobolectricTestRunner.class)
public class ScoreSheetMenuTest {
	@Test
	public void theProfileStaysSignedOutAndAWonTrophyShowsInTheTrophyRoom() {
		BehindTheCheck.start();
		SaveGame saveGame = BehindTheCheck.currentSaveGame();
		// As the profile's sign-in does before signing in: the game scene is reloaded onto the profile.
		BehindTheCheck.onMain(() -> {
			MainApplication.getMainApplication().returnToProfilePageOnReload();
			MainApplication.getMainApplication().reloadGameScene();
			return null;
		});
		BehindTheCheck.pass(1000);
		assertTrue(BehindTheCheck.shown().toString(), BehindTheCheck.shown().contains("Your name"));
		BehindTheCheck.tap("Sign in with Google");
		assertFalse(ServicesManager.getInstance().getSignedIn());
		assertTrue(BehindTheCheck.shown().contains("Sign in with Google"));

		// A name entered (as the name field saves it) gives the login the stats and trophies need.
		BehindTheCheck.onMain(() -> {
			HumanPlayer.getSharedHumanPlayer().setName("Tester");
			return null;
		});
		BehindTheCheck.tap("Profile");
		assertTrue(HumanPlayer.hasLoginInfo());
		assertTrue(BehindTheCheck.shown().contains("Tester"));
		BehindTheCheck.tap("Career Stats");
		List<String> stats = BehindTheCheck.shown();
		assertTrue(stats.toString(), stats.contains("Career Tournaments Completed") && stats.contains("Best Game Score"));

		// First place in a trophy tournament, as the tournament's end records it.
		Tournament won = null;
		for (int c = 0; c < Circuit.getCircuitCount() && won == null; c++) {
			Circuit circuit = Circuit.getCircuit(c);
			for (int t = 0; t < circuit.getTournamentCount() && won == null; t++) {
				if (circuit.getTournament(t).hasTrophy() && !circuit.isHidden()) {
					won = circuit.getTournament(t);
				}
			}
		}
		Tournament tournament = won;
		BehindTheCheck.onMain(() -> {
			saveGame.tournamentResults.updateBestPlace(tournament.getIdentifier(), 1);
			return null;
		});
		BehindTheCheck.tap("Trophy Room");
		List<String> room = BehindTheCheck.shown();
		assertTrue(room.toString(), room.stream().anyMatch(s -> s.startsWith("Total Gold: 1/")));
		// The dialog the trophy's button opens (TrophyRoom.displayTrophyInfo).
		BehindTheCheck.onMain(() -> {
			new TrophyDialogView(saveGame, tournament).display();
			return null;
		});
		BehindTheCheck.pass(500);
		List<String> dialog = BehindTheCheck.shown();
		assertTrue(dialog.toString(), dialog.contains("GOLD | FIRST PLACE") && dialog.contains(tournament.getName()));
	}
}
