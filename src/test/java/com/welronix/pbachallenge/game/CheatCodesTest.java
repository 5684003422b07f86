package com.welronix.pbachallenge.game;

import static com.welronix.pbachallenge.userdata.BehindTheCheck.onMain;
import static com.welronix.pbachallenge.userdata.BehindTheCheck.pass;
import static com.welronix.pbachallenge.userdata.BehindTheCheck.shown;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.welronix.pbachallenge.ui.dialogs.AnimationDialog;
import com.welronix.pbachallenge.ui.dialogs.EnableCheatPasswordDialog;
import com.welronix.pbachallenge.userdata.BehindTheCheck;
import com.welronix.pbachallenge.userdata.SaveGame;
import com.welronix.system.Preferences;
import com.welronix.ui.Director;
import com.welronix.ui.View;
import com.welronix.ui.control.AbstractButton;
import com.welronix.ui.control.DialogView;
import com.welronix.ui.view.Scene;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSystemClock;

/**
 * The cheats: the password check stays in force, and behind it the console's commands change the
 * save.
 */
@RunWith(RobolectricTestRunner.class)
public class CheatCodesTest {
	@Before
	public void setUp() {
		BehindTheCheck.start();
	}

	/**
	 * A password that is not the right one (here none at all) is refused: the incorrect-password
	 * alert comes up, cheats stay off and nothing is kept for the build.
	 */
	@Test
	public void wrongPasswordIsRefused() throws Exception {
		onMain(() -> {
			DialogView.setDialogViewFactory(AnimationDialog.FACTORY);
			Director.setSceneStack(Collections.singletonList(new Scene()));
			new EnableCheatPasswordDialog(null).display();
			return null;
		});
		pass(1000);
		// The refusal is a modal alert that holds the main thread until it is closed, so the tap
		// is not waited for.
		Director.runOnMainThread("tap", () -> button(Director.getKeyWindow(), "Enable").click(), false);
		// Frames run until the tap has brought the alert up; then the player closes it (a stop
		// before the alert is up does nothing).
		for (int frame = 0; frame < 60; frame++) {
			ShadowSystemClock.advanceBy(Duration.ofMillis(50));
			Thread.sleep(50);
			Director.stopRunningModalInputHandler();
		}
		assertFalse(CheatCodes.getCheatsEnabled());
		assertEquals(0, Preferences.getSharedPreferences().getInt("cheatsEnabledBuild"));
		pass(1000);
		assertTrue(shown().toString(), shown().contains("The password was incorrect."));
	}

	/**
	 * Behind the check, the console's commands change the save: pins and tickets to the given
	 * balance, the level, and every quickplay opponent unlocked.
	 */
	@Test
	public void consoleCommandsChangeTheSave() {
		SaveGame saveGame = BehindTheCheck.currentSaveGame();
		assertTrue(onMain(() -> CheatCodes.doCheat("pins=1234") && CheatCodes.doCheat("tickets=5000") && CheatCodes.doCheat("setLevel=12")
				&& CheatCodes.doCheat("unlockAllQuickplayItems")));

		assertEquals(1234, saveGame.currency.premium.getBalance());
		assertEquals(5000, saveGame.currency.basic.getBalance());
		assertEquals(12, (int) onMain(() -> saveGame.experienceManager.getLevel()));
		List<String> opponents = new ArrayList<String>();
		ComputerPlayer.getPlayerIdentifierIterator().forEachRemaining(id -> {
			if (ComputerPlayer.isPlayerAvailableForQuickplay(id)) {
				opponents.add(id);
			}
		});
		assertFalse(opponents.isEmpty());
		for (String opponent : opponents) {
			assertTrue(opponent, onMain(() -> Unlockables.isUnlocked(saveGame, Unlockables.Type.OPPONENT, opponent)));
		}
	}

	private static AbstractButton<?> button(View view, String title) {
		if (view instanceof AbstractButton && title.equals(String.valueOf(((AbstractButton<?>) view).getTitle()))) {
			return (AbstractButton<?>) view;
		}
		for (View subview : new ArrayList<View>(view.getSubviews())) {
			AbstractButton<?> found = button(subview, title);
			if (found != null) {
				return found;
			}
		}
		return null;
	}
}
