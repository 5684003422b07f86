/*
 * Shares a tournament result to Twitter through the browser. ShareUtil fills the format string
 * with the share context's values and starts a view intent, which the test reads back from the
 * application's started activities.
 */
package com.welronix.pbachallenge.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.welronix.pbachallenge.MainApplication;
import com.welronix.pbachallenge.StartProgram;
import com.welronix.pbachallenge.userdata.BehindTheCheck;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ShareUtilTest {
	@Test
	public void aTweetOfTheResultGoesToTheBrowser() throws Exception {
		BehindTheCheck.start();
		MainApplication app = MainApplication.getMainApplication();
		StartProgram.installBrowser();

		// As the tournament overview shares a finished tournament: place, tournament, score.
		ShareUtil.shareTwitter(new ShareContext("4th", "Tournament 2", "70"), new String[]{"completed"}, "I got %s place in %s! %s");

		// The format's three %s take place, tournament and score in turn, giving the text that the
		// link's text parameter must hold.
		Intent opened = shadowOf(app).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, opened.getAction());
		assertTrue(opened.getDataString(), opened.getData().getQueryParameter("text").equals("I got 4th place in Tournament 2! 70"));
	}
}
