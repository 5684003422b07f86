package com.welronix.pbachallenge.ui.dialogs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.welronix.pbachallenge.MainApplication;
import com.welronix.pbachallenge.StartProgram;
import com.welronix.pbachallenge.userdata.BehindTheCheck;
import com.welronix.pbachallenge.userdata.SaveGame;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

/**
 * The about and instructions views as the main menu opens them: their pages show, and the survey
 * and privacy policy buttons send their links out. (Instructions' SUPPORT opening the support form
 * is EntryPointsStartTest's.)
 */
@RunWith(RobolectricTestRunner.class)
public class AboutViewTest {
	@Test
	public void aboutAndInstructionsShowTheirPagesAndSendTheirLinks() {
		BehindTheCheck.start();
		SaveGame save = BehindTheCheck.currentSaveGame();
		MainApplication app = MainApplication.getMainApplication();
		StartProgram.installBrowser();
		// As the main menu's about button opens it (MainMenuButtonsTab.aboutScreen).
		BehindTheCheck.onMain(() -> {
			new AboutView(save).display();
			return null;
		});
		BehindTheCheck.pass(500);
		List<String> about = BehindTheCheck.shown();
		assertTrue(about.toString(), about.stream().anyMatch(s -> s.startsWith("Version ")));
		BehindTheCheck.tap("SURVEY");
		Intent survey = shadowOf(app).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, survey.getAction());
		assertTrue(survey.getDataString(), survey.getDataString().endsWith("_survey.html"));
		BehindTheCheck.tap("CLOSE");

		BehindTheCheck.onMain(() -> {
			new InstructionsView(save).display();
			return null;
		});
		BehindTheCheck.pass(500);
		assertTrue(BehindTheCheck.shown().toString(), BehindTheCheck.shown().contains("SUPPORT"));
		BehindTheCheck.tap("PRIVACY POLICY");
		Intent privacy = shadowOf(app).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, privacy.getAction());
		assertTrue(privacy.getDataString(), privacy.getDataString().contains("privacy-policy"));
	}
}
