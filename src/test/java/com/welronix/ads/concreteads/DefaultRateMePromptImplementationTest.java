package com.welronix.ads.concreteads;

import static com.welronix.pbachallenge.userdata.BehindTheCheck.onMain;
import static com.welronix.pbachallenge.userdata.BehindTheCheck.pass;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;

import java.time.Duration;

import com.welronix.ads.adapters.RateMePromptAdapter;
import com.welronix.pbachallenge.MainApplication;
import com.welronix.pbachallenge.userdata.BehindTheCheck;
import com.welronix.system.Preferences;
import com.welronix.ui.Director;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * The rate prompt of the game's rate ad point (MainApplication.showRateInterstitial, as at the end
 * of a tournament): it shows the app's question, and the answers do what the prompt says.
 */
@RunWith(RobolectricTestRunner.class)
public class DefaultRateMePromptImplementationTest {
	/**
	 * Asks the rate ad point for its prompt as the game does: the first ask loads it, the next
	 * shows it.
	 */
	private static AlertDialog showPrompt() {
		for (int ask = 0; ask < 2 && ShadowAlertDialog.getLatestAlertDialog() == null; ask++) {
			onMain(() -> {
				MainApplication.getMainApplication().showRateInterstitial();
				return null;
			});
			// The prompt stops the Director while it shows; the ad point works on the UI thread.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(31));
		}
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	@Test
	public void lovedAppGoesToTheStoreAndTurnsThePromptOff() {
		BehindTheCheck.start();
		// The prompt's own condition (a session of the configured length, 20 minutes) fails in
		// the first minute; the ad point's retry loads it once the session is long enough.
		assertNull(showPrompt());
		pass(20 * 60 * 1000);
		AlertDialog first = showPrompt();
		assertNotNull(first);
		assertEquals("What do you think of our app?", shadowOf(first).getTitle().toString());

		shadowOf(first).clickOnItem(0);
		shadowOf(Looper.getMainLooper()).idle();
		AlertDialog second = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Would you be so kind as to rate our app in the store?", shadowOf(second).getMessage().toString());
		second.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();

		assertTrue(Preferences.getSharedPreferences().getBoolean(RateMePromptAdapter.DONT_SHOW_AGAIN_KEY));
		// The Director runs on after the prompt.
		pass(100);
		assertFalse(second.isShowing());
	}

	@Test
	public void backingOutOfTheRatePromptLetsTheGameRunOn() {
		BehindTheCheck.start();
		// The prompt on its own, as the rate ad point hands it its callbacks.
		new DefaultRateMePromptImplementation(new RateMePromptAdapter.RateMePromptDelegate() {
			public String getRateURL() { return null; }
			public void didShowModalView() {}
			public void willHideModalView() {}
			public void didHideModalView() {}
			public void disallowPopupInThisVersion() {}
			public void disallowPopupForever() {}
		}).showPrompt();
		shadowOf(Looper.getMainLooper()).idle();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		shadowOf(Looper.getMainLooper()).idle();
		AlertDialog second = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Would you be so kind as to rate our app in the store?", shadowOf(second).getMessage().toString());

		// The back key cancels the rate prompt; the game runs on as after "Later".
		second.cancel();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(Director.isRunning());
	}
}
