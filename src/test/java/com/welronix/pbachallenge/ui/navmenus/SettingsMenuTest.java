package com.welronix.pbachallenge.ui.navmenus;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import com.welronix.pbachallenge.sounds.SoundManager;
import com.welronix.pbachallenge.ui.SettingsMenuView;
import com.welronix.pbachallenge.userdata.BehindTheCheck;
import com.welronix.pbachallenge.userdata.SaveGame;
import com.welronix.ui.Director;
import com.welronix.ui.View;
import com.welronix.ui.control.AbstractButton;
import com.welronix.system.Preferences;

/**
 * The settings menu as the main menu's settings button opens it: a switch tapped is saved, and the
 * code that uses the setting reads it back.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsMenuTest {

	@Test
	public void switchesAreSavedAndReadBack() {
		BehindTheCheck.start();
		SaveGame saveGame = BehindTheCheck.currentSaveGame();
		BehindTheCheck.onMain(() -> {
			SettingsMenuView settings = new SettingsMenuView(saveGame);
			saveGame.gameScene.addSubview(settings);
			settings.setOnScreen(true);
			return null;
		});
		BehindTheCheck.pass(1000);
		assertFalse(Preferences.getSharedPreferences().getBoolean("notificationsEnergy"));
		tapSwitch("energySwitch");
		// The energy reminder is off: LocalNotificationsManager.scheduleAlarms reads this key.
		assertTrue(Preferences.getSharedPreferences().getBoolean("notificationsEnergy"));

		BehindTheCheck.tap("Sounds & Vibration");
		tapSwitch("sfxSwitch");
		assertTrue(Preferences.getSharedPreferences().getBoolean("sfxMuted"));
		// At the next start the sound manager reads the saved state back, and plays nothing.
		assertTrue(BehindTheCheck.onMain(() -> {
			SoundManager.setSfxMuted(false);
			SoundManager.initializeSoundStates();
			return SoundManager.sfxMuted();
		}));
	}

	private static void tapSwitch(String id) {
		assertTrue(id, BehindTheCheck.onMain(() -> {
			AbstractButton<?> button = find(Director.getKeyWindow(), id);
			assertNotNull(id + " in " + BehindTheCheck.shown(), button);
			return button.click();
		}));
		BehindTheCheck.pass(500);
	}

	private static AbstractButton<?> find(View view, String id) {
		if (view instanceof AbstractButton && id.equals(view.getID())) {
			return (AbstractButton<?>) view;
		}
		for (View subview : new ArrayList<View>(view.getSubviews())) {
			AbstractButton<?> button = find(subview, id);
			if (button != null) {
				return button;
			}
		}
		return null;
	}
}
