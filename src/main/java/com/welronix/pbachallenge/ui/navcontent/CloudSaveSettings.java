/*
 * Backs the cloud save settings panel with a delegate that prepares its switch and applies changes
 * to the snapshot cloud save mode. When the animation creates the cloudSaveSwitch view, the
 * delegate sets it from the current mode. It disables the switch without Google sign-in and warns
 * when data recovery turned cloud save off. changeCloudSave asks for confirmation before
 * re-enabling after such a recovery, then forces a local save. It then stores the new mode, clears
 * the recovery flag and reopens the save backing. menuView is read only inside these callbacks,
 * after the constructor has set it.
 */
package com.welronix.pbachallenge.ui.navcontent;

import com.welronix.pbachallenge.gameservices.google.GoogleGameServicesInterface;
import com.welronix.pbachallenge.gameservices.google.SnapshotsSaveBacking;
import com.welronix.pbachallenge.ui.AnimationDelegate;
import com.welronix.pbachallenge.ui.MenuView;
import com.welronix.pbachallenge.ui.dialogs.AnimationDialog;
import com.welronix.pbachallenge.userdata.SaveManager;
import com.welronix.pbachallenge.util.AnimationUtils;
import com.welronix.pbachallenge.views.Switch;
import com.welronix.system.Preferences;
import com.welronix.ui.View;
import com.welronix.ui.animation.AnimatedViewInfo;
import com.welronix.ui.animation.AnimationSequence;
import com.welronix.ui.animation.AnimationView;
import com.welronix.ui.control.DialogView;
import com.welronix.util.Dictionary;

public class CloudSaveSettings extends SettingsContent
{
	private class CloudSaveSettingsAnimationDelegate extends AnimationDelegate
	{
		private Switch cloudSaveSwitch;
		
		@Override
		protected View createCustomView(String animationName, Dictionary dictionary, AnimationView animationView, AnimatedViewInfo info)
		{
			View v = super.createCustomView(animationName, dictionary, animationView, info);
			// Only the switch view is changed; every other view is returned as the base delegate
			// built it.
			if (info.getIdentifier().equals("cloudSaveSwitch"))
			{
				this.cloudSaveSwitch = (Switch)v;
				this.cloudSaveSwitch.setSelected(SnapshotsSaveBacking.getCloudSaveMode() == SnapshotsSaveBacking.CloudSaveMode.ON);
				// Sign-in is checked after the mode, so a signed-out player sees the switch off
				// and locked even when the stored mode is ON.
				if (!GoogleGameServicesInterface.getInstance().getSignedIn())
				{
					this.cloudSaveSwitch.setSelected(false);
					this.cloudSaveSwitch.setDisabled(true);
					AnimationUtils.setProperty(animationView.getSequence().getAnimation(), "slideout_settingsCloudSave", "cloudSaveText", AnimationSequence.Property.TEXT, "Cloud save requires sign in with Google. You can sign in and sign out on the profile screen.");
				}
				else if (SnapshotsSaveBacking.getCloudSaveMode() == SnapshotsSaveBacking.CloudSaveMode.OFF && Preferences.getSharedPreferences().getBoolean("cloudSaveDisabledViaDataRecovery"))
				{
					this.cloudSaveSwitch.setSelected(false);
					AnimationUtils.setProperty(animationView.getSequence().getAnimation(), "slideout_settingsCloudSave", "cloudSaveText", AnimationSequence.Property.TEXT, "Cloud save was disabled when recovering your save data. Re-enabling may cause issues with your save data.");
				}
			}
			return v;
		}
		
		private void changeCloudSave()
		{
			// Re-enabling after a data recovery needs a modal confirmation; declining puts the
			// switch back off and leaves the mode unchanged.
			if (SnapshotsSaveBacking.getCloudSaveMode() == SnapshotsSaveBacking.CloudSaveMode.OFF && Preferences.getSharedPreferences().getBoolean("cloudSaveDisabledViaDataRecovery"))
			{
				AnimationDialog dialog = AnimationDialog.createDialog(menuView.saveGame, "Are you sure?", "Cloud save was disabled when recovering your save data. Re-enabling may cause issues with your save data.", null, "YES", "Cancel");
				DialogView.DialogResult result = dialog.showModal().getResult();
				if (result != DialogView.DialogResult.OK)
				{
					this.cloudSaveSwitch.setSelected(false);
					return;
				}
			}
			boolean state = cloudSaveSwitch.getSelected();
			// Turning off asks for TURN_OFF_AUTOMATICALLY rather than OFF.
			SnapshotsSaveBacking.CloudSaveMode newMode = state ? SnapshotsSaveBacking.CloudSaveMode.ON : SnapshotsSaveBacking.CloudSaveMode.TURN_OFF_AUTOMATICALLY;
			
			SnapshotsSaveBacking.CloudSaveMode currentMode = SnapshotsSaveBacking.getCloudSaveMode();
			// This acts only on a real change: on when not already ON, off when neither OFF nor
			// TURN_OFF_AUTOMATICALLY; e.g. switching off while TURN_OFF_AUTOMATICALLY is set does
			// nothing.
			if ((newMode == SnapshotsSaveBacking.CloudSaveMode.ON && currentMode != SnapshotsSaveBacking.CloudSaveMode.ON) ||
					(newMode == SnapshotsSaveBacking.CloudSaveMode.TURN_OFF_AUTOMATICALLY && currentMode != SnapshotsSaveBacking.CloudSaveMode.OFF && currentMode != SnapshotsSaveBacking.CloudSaveMode.TURN_OFF_AUTOMATICALLY))
			{
				logSettingChanged("Cloud Save", "Cloud Save Enabled", "Off", "On", state);
				
				// force a save before switching the cloud save mode
				if (SaveManager.getInstance().saveData(false) == SaveManager.SaveResult.ERROR)
				{
					AnimationDialog dialog = AnimationDialog.createDialog(menuView.saveGame, "Save Failed", "Unable to save your current game. Please try again later.", "Save failed", "OK", null);
					dialog.showNonModal(null);
					// The mode stays as it was, so the switch is flipped back to match it.
					cloudSaveSwitch.setSelected(!state);
					return;
				}
				SnapshotsSaveBacking.setCloudSaveMode(newMode);
				Preferences.getSharedPreferences().set("cloudSaveDisabledViaDataRecovery", false);
				// The backing is closed and reopened only after the new mode is stored, so it
				// reopens under that mode.
				SaveManager.getInstance().closeAndReopenBacking(false, true);
			}
		}
		
		private void exitSettings()
		{
			menuView.popMenu();
		}
		
	}

	private CloudSaveSettingsAnimationDelegate delegate = new CloudSaveSettingsAnimationDelegate();
	private MenuView menuView;
	
	public CloudSaveSettings(MenuView menuView)
	{
		this.menuView = menuView;
	}

	public AnimationView.Delegate getDelegate()
	{
		return delegate;
	}

}
