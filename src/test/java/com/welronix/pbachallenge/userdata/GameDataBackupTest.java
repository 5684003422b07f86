package com.welronix.pbachallenge.userdata;

import static org.junit.Assert.assertEquals;

import com.welronix.system.Preferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class GameDataBackupTest {
	@Test
	public void aBackupRefusedForWantOfSignInIsNotRecordedAndIsTriedAgain() {
		BehindTheCheck.start();
		SaveGame save = BehindTheCheck.currentSaveGame();
		GameDataBackup.Error[] answers = new GameDataBackup.Error[1];
		BehindTheCheck.onMain(() -> {
			GameDataBackup.backupIfNecessary(save);
			GameDataBackup.backupNow(save, (error, text) -> answers[0] = error);
			return null;
		});
		// Signed out, the upload is refused before it is sent; no backup time is kept, so the
		// next main menu tries again.
		assertEquals(GameDataBackup.Error.CLIENT_ERROR, answers[0]);
		assertEquals(0L, Preferences.getSharedPreferences().getLong("lastBackupTimestamp"));
	}
}
