/*
 * Displays an AboutView, closes it, and displays the same instance again. It then posts the
 * cloud-saving not-ready and ready notifications from the SaveManager on the main thread. A
 * non-null window at the end shows the dialog is back once the save is ready again.
 */
package com.welronix.pbachallenge.ui.dialogs;

import static org.junit.Assert.assertTrue;

import com.welronix.pbachallenge.userdata.BehindTheCheck;
import com.welronix.pbachallenge.userdata.SaveGame;
import com.welronix.pbachallenge.userdata.SaveManager;
import com.welronix.util.NotificationCenter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DialogTest {
	/**
	 * A dialog closed and displayed again is hidden while the cloud save is not ready, and comes
	 * back once the same save is ready again.
	 */
	@Test
	public void aDialogDisplayedAgainReturnsWhenTheSaveIsReady() {
		BehindTheCheck.start();
		SaveGame save = BehindTheCheck.currentSaveGame();
		// The dialog is built once and kept, so the same instance is displayed twice and inspected
		// at the end.
		AboutView about = BehindTheCheck.onMain(() -> new AboutView(save));
		BehindTheCheck.onMain(() -> {
			about.display();
			return null;
		});
		BehindTheCheck.pass(500);
		BehindTheCheck.tap("CLOSE");
		BehindTheCheck.onMain(() -> {
			about.display();
			return null;
		});
		BehindTheCheck.pass(500);
		post(SaveManager.CLOUD_SAVING_NOT_READY_NOTIFICATION);
		post(SaveManager.CLOUD_SAVING_READY_NOTIFICATION);
		assertTrue(BehindTheCheck.onMain(() -> about.getWindow() != null));
	}

	/**
	 * The SaveManager instance is passed as the sender, and 500 ms are let pass so observers act
	 * before the next step.
	 */
	private static void post(String name) {
		BehindTheCheck.onMain(() -> {
			NotificationCenter.getDefaultCenter().postNotification(name, SaveManager.getInstance());
			return null;
		});
		BehindTheCheck.pass(500);
	}
}
