/*
 * Shows the About screen as a full-screen scrolling dialog: display() logs an analytics event,
 * then has its delegate fill in the version line and device ID text and drop the acknowledgements
 * button on TV builds. A hidden cheat prompt opens in two ways. The delegate swaps the scroll
 * view's focus item for a leaf that records directional input in a ring buffer and matches it
 * against a fixed sequence, and swaps the logo image for a view that counts taps. Both routes call
 * the shared static showCheatPrompt.
 */
package com.welronix.pbachallenge.ui.dialogs;

import android.os.SystemClock;

import com.welronix.pbachallenge.MainApplication;
import com.welronix.pbachallenge.game.CheatCodes;
import com.welronix.pbachallenge.game.StoreData;
import com.welronix.pbachallenge.gamedata.UnityContentDistributionConfig;
import com.welronix.pbachallenge.ui.focus.FocusDisplayer;
import com.welronix.pbachallenge.ui.focus.FocusableItem;
import com.welronix.pbachallenge.ui.focus.ScrollViewFocusLeaf;
import com.welronix.pbachallenge.userdata.SaveGame;
import com.welronix.pbachallenge.userdata.SaveManager;
import com.welronix.pbachallenge.util.AnimationUtils;
import com.welronix.pbachallenge.util.TimeUtils;
import com.welronix.system.ConcreteApplication;
import com.welronix.system.analytics.Analytics;
import com.welronix.system.analytics.concrete.AppInstanceInfo;
import com.welronix.system.layout.Layout;
import com.welronix.ui.View;
import com.welronix.ui.animation.AnimatedViewInfo;
import com.welronix.ui.animation.Animation;
import com.welronix.ui.animation.AnimationSequence;
import com.welronix.ui.animation.AnimationView;
import com.welronix.ui.event.Touch;
import com.welronix.ui.event.TouchEvent;
import com.welronix.ui.view.ImageView;
import com.welronix.util.Dictionary;

import java.util.Calendar;
import java.util.Locale;

public class AboutView extends FullScreenScrollingDialog {
	/**
	 * Milliseconds of elapsedRealtime allowed between the oldest and newest of the ten recorded
	 * inputs.
	 */
	private static final int MAX_ENTRY_TIME = 3000;

	/**
	 * Expected inputs, oldest first; checkInput reads code[i] for every i below HISTORY_LENGTH, so
	 * this array must be at least that long.
	 */
	private static final FocusDisplayer.NavigationType[] code = new FocusDisplayer.NavigationType[] {FocusDisplayer.NavigationType.UP, //0
			FocusDisplayer.NavigationType.DOWN, //1
			FocusDisplayer.NavigationType.UP, //2
			FocusDisplayer.NavigationType.DOWN, //3
			FocusDisplayer.NavigationType.LEFT, //4
			FocusDisplayer.NavigationType.LEFT, //5
			FocusDisplayer.NavigationType.RIGHT, //6
			FocusDisplayer.NavigationType.RIGHT, //7
			FocusDisplayer.NavigationType.CONFIRM, //8
			FocusDisplayer.NavigationType.CANCEL}; //9

	/**
	 * One recorded navigation input and the elapsedRealtime at which it arrived.
	 */
	private static class Entry
	{
		FocusDisplayer.NavigationType type;
		long timestamp;

		public void set(FocusDisplayer.NavigationType type, long timestamp)
		{
			this.type = type;
			this.timestamp = timestamp;
		}
	}
	private static class CheatingFocusLeaf extends ScrollViewFocusLeaf
	{
		private final static int HISTORY_LENGTH = 10;

		/**
		 * Ring buffer of the last HISTORY_LENGTH inputs; slots start with a null type, so no match
		 * is possible until all ten are filled.
		 */
		private Entry[] entries = new Entry[HISTORY_LENGTH];
		/**
		 * Slot the next input is written to; between calls this is also the oldest entry.
		 */
		int entryIndex = 0;

		public CheatingFocusLeaf(String subviewName) {
			super(subviewName);
			for (int i = 0; i < entries.length; i++)
			{
				entries[i] = new Entry();
			}
		}

		@Override
		public boolean navigate(FocusDisplayer.NavigationType input) {
			entries[entryIndex].set(input, SystemClock.elapsedRealtime());
			if (checkInput())
			{
				showCheatPrompt();
				return true;
			}
			else
			{
				//only increment this if we're not doing anything in response to the new input so we don't check the same stuff twice
				entryIndex = (entryIndex + 1) % entries.length;
			}
			// On a match the input is consumed and never reaches the scroll view.
			return super.navigate(input);
		}

		/**
		 * Reads the buffer from oldest (entryIndex+1) to newest (entryIndex). For example, with
		 * entryIndex 3 it compares slots 4..9 then 0..3 against code[0..9].
		 */
		private boolean checkInput()
		{
			// Rejects the sequence if it took longer than MAX_ENTRY_TIME from first to last input.
			if (entries[entryIndex].timestamp - entries[(entryIndex+1)%HISTORY_LENGTH].timestamp > MAX_ENTRY_TIME)
			{
				return false;
			}
			for (int i =0; i < HISTORY_LENGTH; i++)
			{
				int historyIndex = (entryIndex + 1 + i) %HISTORY_LENGTH;
				if (entries[historyIndex].type != code[i])
				{
					return false;
				}
			}
			return true;
		}

	}

	private static void showCheatPrompt()
	{
        switch(AnimationDialog.showDialog(null, "Cheats", "Cheaters never prosper.", "Enable Cheats?", "Enable", "Disable"))
        {
        // Only asks for the password when cheats are not already on; choosing Enable while they
        // are on does nothing.
        case OK:
            if(!CheatCodes.getCheatsEnabled())
            {
                new EnableCheatPasswordDialog(SaveManager.getCurrentSaveGameOrNull()).display();
            }
            break;
        // Disable turns cheats off directly, with no password.
        case CANCEL:
            CheatCodes.setCheatsEnabled(false);
        default:
            break;
        }
	}

	public AboutView(SaveGame save)
	{
		super(save);
	}

	@Override
	public void display() {
		Analytics.logEvent("View Shown", "About", "view");
		super.display();
		((AboutViewDelegate)delegate).setupAboutAnimation(getAnimation());
	}

	@Override
	protected String getAnimationFileName() {
		return "about.animation";
	}

	@Override
	protected String getContentSequenceName() {
		return "aboutInfo";
	}
	
	@Override
	protected DialogDelegateInterface createDelegate() {
		return new AboutViewDelegate(this);
	}

	private static class ClickableImageView extends ImageView
	{
		/**
		 * Counts completed taps; each tenth one resets it to 0 and opens the cheat prompt.
		 */
		int clickCount = 0;
		public ClickableImageView()
		{
			setInteractionEnabled(true);
		}

		@Override
		public boolean touchBegan(Touch touch, TouchEvent event)
		{
			// Accepts every touch start and reports it as handled.
			return true;
		}

		@Override
		public boolean touchEnded(Touch touch, TouchEvent event)
		{
			clickCount++;
			if (clickCount == 10)
			{
				clickCount = 0;
				showCheatPrompt();
			}
			return true;
		}
	}

	public static class AboutViewDelegate extends StaticFullScreenScrollingAnimationDelegate
	{
		public AboutViewDelegate(Dialog parentDialog)
		{
			super(parentDialog);
		}

		/**
		 * Builds the version line from the app version name, build letter, build version, the
		 * target's first letter joined to the store version, and a year. It then writes the device
		 * ID text and removes the acknowledgements button on TV variants.
		 */
		public void setupAboutAnimation(Animation animation)
		{
			String version = StoreData.getStoreVersion();
			Calendar currentDate = Calendar.getInstance(Locale.ENGLISH);
			currentDate.setTime(TimeUtils.currentDate());
			Calendar agreedDate = Calendar.getInstance(Locale.ENGLISH);
			agreedDate.setTimeInMillis(1794655229264L);
			int year = Math.max(agreedDate.get(Calendar.YEAR), currentDate.get(Calendar.YEAR));
			// First character of the current distribution target's enum name.
			char rail = UnityContentDistributionConfig.GetCurrentTarget().name().charAt(0);
	        String buildString = String.format(Locale.US, "Version %s %s %s %s%s - (C) 2012-%d Example Games Ltd.",
	                MainApplication.getMainApplication().getVersionName(),
	                getBuildLetter(),
	                Layout.getBuild().getString("buildversion"),
	                rail,
	                version,
	                year);
			
			AnimationUtils.setProperty(animation, "aboutInfo", "versionText",
					AnimationSequence.Property.TEXT, buildString);
			ConcreteApplication.DeviceUIDInfo uidInfo = MainApplication.getMainApplication().getDeviceUID();
			// Uses the advertising ID only when it is in use and the user has not opted out,
			// otherwise the persistent ID. Each ID must contain a colon, and only the text between
			// its first and second colon is shown, e.g. "a:b:c" gives "b".
			String deviceIDString = uidInfo.usingAdvertisingID && !uidInfo.optedOut ? "A-ID: " + MainApplication.getMainApplication().getDeviceUID().deviceUID.split(":")[1] : "U-ID: " + MainApplication.getMainApplication().getPersistentID().split(":")[1];
			deviceIDString += "; S-ID: " + AppInstanceInfo.getCurrentAppInstanceInfo().getUserID();
			AnimationUtils.setProperty(animation, "aboutInfo", "deviceIDText",
					AnimationSequence.Property.TEXT, deviceIDString);

			if (MainApplication.getMainApplication().isTVVariant())
			{
				AnimationUtils.removeView(animation, "button_acknowledgements");
			}
		}

		private String getBuildLetter() {
			// Maps the build name to a short code; any name not listed gives "X".
			switch (Layout.getBuildName("androidmarket")) {
				case "clean":
					return "C";
				case "mobiroo":
					return "M";
				case "amazon":
					return "A";
				case "androidmarket":
					return "GP";
				case "fuhu":
					return "F";
				case "amazonfree":
					return "AF";
				default:
					return "X";
			}
		}
		
		@Override
		public View willLoadView(AnimationView animationView, AnimatedViewInfo viewInfo) {
			// Only the logo view is replaced, giving it the tap-counting cheat trigger.
			if(viewInfo.getIdentifier().equals("cs_logo_about_xhdpi_500w_png"))
				return new ClickableImageView();
			
			return super.willLoadView(animationView, viewInfo);
		}
		
		private void acknowledgements()
		{
			
		}
		
		private void survey()
		{
			MainApplication.getMainApplication().showSurvey();
		}

		@Override
		protected FocusableItem updateFocusItem(AnimationView animationView,
				AnimatedViewInfo viewInfo, View view,
				Dictionary sequenceProperties, FocusableItem item,
				String identifier) {
			// The instanceof check keeps an existing CheatingFocusLeaf on repeat updates, so its
			// input history is not lost.
			if (identifier.equals("scrollView") && !(item instanceof CheatingFocusLeaf))
				item = new CheatingFocusLeaf(identifier);
			return super.updateFocusItem(animationView, viewInfo, view,
					sequenceProperties, item, identifier);
		}
	}
}
