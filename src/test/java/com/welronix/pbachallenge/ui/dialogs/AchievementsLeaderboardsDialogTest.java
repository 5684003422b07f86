package com.welronix.pbachallenge.ui.dialogs;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.welronix.pbachallenge.userdata.BehindTheCheck;
import com.welronix.pbachallenge.userdata.SaveGame;
import com.welronix.ui.Director;
import com.welronix.ui.control.AbstractButton;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

/**
 * The main menu's game services dialog, signed out: its achievements button asks for the Google
 * Play Games sign-in instead of showing achievements, and the sign-in can be put off.
 */
@RunWith(RobolectricTestRunner.class)
public class AchievementsLeaderboardsDialogTest {
	@Test
	public void signedOutTheAchievementsButtonAsksForSignIn() {
		BehindTheCheck.start();
		SaveGame saveGame = BehindTheCheck.currentSaveGame();
		// As MainMenuButtonsTab.achievementsLeaderboards opens it.
		BehindTheCheck.onMain(() -> {
			new AchievementsLeaderboardsDialog(saveGame).display();
			return null;
		});
		BehindTheCheck.pass(1000);
		List<String> shown = BehindTheCheck.shown();
		assertTrue(shown.toString(), shown.contains("Game Services") && shown.contains("Leaderboards"));

		boolean clicked = BehindTheCheck.onMain(() -> {
			AbstractButton<?> button = Director.getKeyWindow().getViewWithID("button_achievements");
			return button.click();
		});
		assertTrue(clicked);
		BehindTheCheck.pass(1000);
		assertTrue(BehindTheCheck.shown().toString(), BehindTheCheck.shown().contains("Google Play Games Sign-in Required"));
		BehindTheCheck.tap("Not now");
		assertFalse(BehindTheCheck.shown().contains("Google Play Games Sign-in Required"));
	}
}
