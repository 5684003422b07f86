/*
 * Shows the about screen as a full-screen scrolling animation and fills in the version line and
 * device ID after display. Its delegate swaps the logo for a tappable image; after ten taps, that
 * image offers to enable or disable cheats. The delegate can also build an error report that
 * bundles cloud-save data, stored preferences and the log file.
 */
package com.welronix.pbachallenge.ui;

import android.util.Base64;

import com.welronix.pbachallenge.MainApplication;
import com.welronix.pbachallenge.game.CheatCodes;
import com.welronix.pbachallenge.game.Statistics;
import com.welronix.pbachallenge.gameservices.CloudSave;
import com.welronix.pbachallenge.util.AnimationUtils;
import com.welronix.system.Preferences;
import com.welronix.system.analytics.Analytics;
import com.welronix.system.crashreport.ErrorReport;
import com.welronix.system.layout.Layout;
import com.welronix.system.saving.Store;
import com.welronix.ui.View;
import com.welronix.ui.animation.AnimatedViewInfo;
import com.welronix.ui.animation.AnimationSequence;
import com.welronix.ui.animation.AnimationView;
import com.welronix.ui.event.Touch;
import com.welronix.ui.event.TouchEvent;
import com.welronix.ui.view.ImageView;
import com.welronix.util.Dictionary;
import com.welronix.util.Log;

import java.io.ByteArrayOutputStream;

public class AboutView extends FullScreenScrollingDialog {
	private class AboutViewDelegate extends FullScreenScrollingAnimationDelegate {
		@Override
		protected View createView(AnimationView animationView, AnimatedViewInfo viewInfo, View example) {
			// Only the logo identifier gets the tap-counting view; every other view comes from the
			// default factory.
			if (viewInfo.getIdentifier().equals("cs_logo_about_xhdpi_500w_png")) {
				return new ClickableImageView();
			}
			return super.createView(animationView, viewInfo, example);
		}
		
		private void acknowledgements() {
			MainApplication.getMainApplication().showAcknowledgments();
			
		}
		public void sendReport() {
				ErrorReport rep = new ErrorReport();
				// Preferences and statistics are saved first so the data read back below reflects
				// the current state.
				Preferences.getSharedPreferences().savePreferences();
				Statistics.saveNow();
				// Stored preference bytes are Base64-encoded with default flags so they fit in a
				// string entry of the report.
				Dictionary extraData = Dictionary.dictionaryWithObjectsAndKeys(CloudSave.createErrorReportData(), "CloudSaveData", Base64.encodeToString(Store.readData("Preferences"), 0), "Preferences");
				ByteArrayOutputStream bytes = new ByteArrayOutputStream();
				// A four-byte "...\n" prefix is written before the log, so a size above 4 means
				// the log file contributed data.
				bytes.write('.');
				bytes.write('.');
				bytes.write('.');
				bytes.write('\n');
				Log.copyLogFile(bytes);
				if (bytes.size() > 4) {
					extraData.putString("CSLogs", new String(bytes.toByteArray()));
				}
				rep.setExtraData(extraData);
				rep.setMessage("Use this form to send us data relevant to your game.  We can use this data to help diagnose issues, and hopefully fix them.");
				rep.setDetailHint("Enter any additional comments here");
				rep.setTitle("Contact Us");
				rep.showErrorReporter();
		}
	}
	
	private class ClickableImageView extends ImageView {
		int clickCount;
		
		public ClickableImageView() {
			setInteractionEnabled(true);
		}
		
		@Override
		public boolean touchBegan(Touch touch, TouchEvent event) {
			// Accepts every touch start; the tap counting happens when the touch ends.
			return true;
		}
		
		@Override
		public boolean touchEnded(Touch touch, TouchEvent event) {
			clickCount++;
			// Every tenth completed tap resets the count and asks the question. Enable is the
			// right button (button 0) and maps to OK; Disable is the left button (button 1) and
			// maps to CANCEL.
			if (clickCount == 10) {
				clickCount = 0;
				switch (AnimationDialog.showDialog("Cheats", "Cheaters never prosper.", "Enable Cheats?", "Enable", "Disable")) {
				case OK:
					// The password dialog appears only when cheats are off. Any other result, such
					// as a dismissal or escape, changes nothing.
					if (!CheatCodes.getCheatsEnabled()) {
						EnableCheatPasswordDialog dialog = new EnableCheatPasswordDialog();
						dialog.display();
					}
					break;
				case CANCEL:
					CheatCodes.setCheatsEnabled(false);
					break;
				}
			}
			return true;
		}
		
	}
	
	@Override
	protected String getAnimationFileName() {
		return "about.animation";
	}

	@Override
	protected FullScreenScrollingAnimationDelegate createDelegate() {
		return new AboutViewDelegate();
	}

	@Override
	protected String getContentSequenceName() {
		return "aboutInfo";
	}
	
	@Override
	public void display() {
		Analytics.logEvent("View Shown", "About", "view");
		super.display();
		// The build code and the build version are joined with spaces and appended after the
		// version name.
		String buildName = " " + getBuildLetter() + " " + Layout.getBuild().getString("buildversion");
		String versionText = "Version " + MainApplication.getMainApplication().getVersionName() + buildName;
		versionText += " - \u00A9" + "2012-2013 Sample Studio LLC";
		AnimationUtils.setProperty(animation, "aboutInfo", "versionText", AnimationSequence.Property.TEXT, versionText);
		
		// Shows the part of the user ID between its first and second colons; an ID with no colon
		// makes index 1 out of range.
		String androidID = "ID: "+MainApplication.getMainApplication().getUserID().split(":")[1];
		AnimationUtils.setProperty(animation, "aboutInfo", "deviceIDText", AnimationSequence.Property.TEXT, androidID);
	}
	
	private String getBuildLetter() {
		// Maps each recognised build name to a short code; any other name gives X.
		String buildName = Layout.getBuildName("androidmarket");
		String buildLetter = "X";
		if (buildName.equals("androidmarket")) {
			buildLetter = "GP"; /*Google Play*/
		} else if (buildName.equals("amazon")) {
			buildLetter = "A"; /*Amazon*/
		} else if (buildName.equals("amazonfree")) {
			buildLetter = "AF"; /*Amazon Free*/
		} else if (buildName.equals("nook")) {
			buildLetter = "N"; /*Nook*/
		} else if (buildName.equals("clean")) {
			buildLetter = "C"; /*Clean*/
		} else if (buildName.equals("mobiroo")) {
			buildLetter = "M"; /*Mobiroo*/
		} else if (buildName.equals("fuhu")) {
			buildLetter = "F"; /*Fuhu*/
		}
		return buildLetter;
	}
}
