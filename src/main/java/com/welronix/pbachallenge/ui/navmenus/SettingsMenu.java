/*
 * Builds a settings menu whose rows depend on the device and build. Controls appear only with an
 * accelerometer on non-TV builds, and notifications only on non-TV builds that are not superclean.
 * Sounds always appear, and advertising appears only when the consent library reports that privacy
 * options are required. Because rows are optional, each row's position is recorded as it is added
 * and is used to keep the selection in step with the shown panel. Content panels are created on
 * first use and reused, while the advertising row opens the consent library's privacy form on the
 * UI thread. A haptic switch handed in through setHapticSwitch is added to the application's
 * ignored-haptic-button list, and removed when it is replaced or the menu disappears.
 */
package com.welronix.pbachallenge.ui.navmenus;

import com.welronix.pbachallenge.MainApplication;
import com.welronix.pbachallenge.sounds.Haptics;
import com.welronix.pbachallenge.ui.MainNavMenu;
import com.welronix.pbachallenge.ui.MenuView;
import com.welronix.pbachallenge.ui.dialogs.AnimationDialog;
import com.welronix.pbachallenge.ui.focus.ButtonFocusLeaf;
import com.welronix.pbachallenge.ui.focus.FocusDisplayer;
import com.welronix.pbachallenge.ui.focus.FocusableItem;
import com.welronix.pbachallenge.ui.navcontent.CloudSaveSettings;
import com.welronix.pbachallenge.ui.navcontent.ControlSettings;
import com.welronix.pbachallenge.ui.navcontent.NotificationSettings;
import com.welronix.pbachallenge.ui.navcontent.SoundSettings;
import com.welronix.pbachallenge.ui.navcontent.VibrationSettings;
import com.welronix.pbachallenge.util.ConsentManager;
import com.welronix.system.sensors.Accelerometer;
import com.welronix.ui.Director;
import com.welronix.ui.control.AnimationButton;
import com.welronix.util.Log;
import com.google.android.ump.ConsentInformation;
import com.google.android.ump.UserMessagingPlatform;

public class SettingsMenu extends MainNavMenu {
	private ControlSettings settings;
	private NotificationSettings notificationSettings;
	private CloudSaveSettings cloudSaveSettings;
	private AnimationButton hapticSwitch;
	private SoundSettings soundSettings;

	/**
	 * Row positions of the optional rows; -1 means the row was not added.
	 */
	private int notificationsIdx = -1;
	private int soundsIdx = -1;
	private int cloudSaveIdx = -1;
	private int advertisingIdx = -1;
	private VibrationSettings vibrationSettings;

	private int controlsIdx = 0;

	public SettingsMenu(MenuView view) {
		super("Settings", view);

		// idx counts the rows added so far, so each recorded index is that row's real position.
		// For example, a TV build has no controls or notifications row, so sounds becomes row 0
		// and advertising, if required, becomes row 1.
		int idx = 0;
		
		if (Accelerometer.isSupported() && !MainApplication.getMainApplication().isTVVariant()) {
			addItem("Controls", null, null, this::controls).setSelectable(true);
			controlsIdx = idx;
			idx++;
		}
		if (!MainApplication.getMainApplication().isTVVariant() && !MainApplication.getMainApplication().isSuperclean()) {
			addItem("Notifications", null, null, this::notifications).setSelectable(true);
			notificationsIdx = idx;
			idx++;
		}
		// Only the label depends on haptics support; both labels open the same sounds() handler.
		addItem(Haptics.getInstance().getHapticsSupported() ? "Sounds & Vibration" : "Sounds", null, null, this::sounds).setSelectable(true);
		soundsIdx = idx;
		idx++;
		
		if (ConsentManager.getConsentInformation().getPrivacyOptionsRequirementStatus() ==
				ConsentInformation.PrivacyOptionsRequirementStatus.REQUIRED) {
			addItem("Advertising", null, null, this::updateConsent).setSelectable(true);
			// idx is not incremented because advertising is the last row added.
			advertisingIdx = idx;
		}

		setScrolls(true);
		setSelectedItemIndex(0, false);
	}

	@Override
	public void menuDidReappear() {
		// Reopens the panel for row 0: sounds when it is first (e.g. on TV), otherwise
		// notifications when that is first, otherwise controls.
		if (this.soundsIdx == 0) {
			sounds();
		} else if (this.notificationsIdx == 0) {
			notifications();
		} else {
			controls();
		}
		super.menuDidReappear();
	}

	@Override
	public void menuWillDisappear() {
		// Clearing the switch removes it from the application's ignored list before the menu goes
		// away.
		setHapticSwitch(null);
	}
	public void setHapticSwitch(AnimationButton hapticSwitch) {
		// The previous switch is removed before it is replaced, so this menu keeps at most one
		// switch registered. Passing null only removes the old one.
		if (this.hapticSwitch != null) {
			MainApplication.getMainApplication().removeIgnoredHapticButton(this.hapticSwitch);
		}
		this.hapticSwitch = hapticSwitch;
		if (this.hapticSwitch != null) {
			MainApplication.getMainApplication().addIgnoredHapticButton(this.hapticSwitch);
		}
	}
	@Override
	public FocusableItem createMenuFocusItem(int tag, AnimationButton button, FocusableItem left) {
		ButtonFocusLeaf leaf = (ButtonFocusLeaf)super.createMenuFocusItem(tag, button, left);
		// Focusing a row opens its panel, and pressing right moves into the shared "contentGroup".
		leaf.setClickOnFocus(true);
		leaf.setNextFocus(FocusDisplayer.NavigationType.RIGHT, "contentGroup");
		return leaf;
	}
	private void controls() {
		setSelectedItemIndex(controlsIdx, true);
		showSlideoutContent("slideout_settingsControls", getControlSettings().getDelegate());
	}
	private void notifications() {
		setSelectedItemIndex(notificationsIdx, true);
		showSlideoutContent("slideout_settingsNotifications", getNotificationSettings().getDelegate());
	}
	private void sounds() {
		setSelectedItemIndex(soundsIdx, true);
		// The sequence name matches the label chosen in the constructor. The same SoundSettings
		// instance backs both layouts.
		if (Haptics.getInstance().getHapticsSupported()) {
			showSlideoutContent("slideout_settingsSoundVibration", getSoundSettings().getDelegate());
		} else {
			showSlideoutContent("slideout_settingsSound", getSoundSettings().getDelegate());
		}
	}
	private void cloudSave() {
		setSelectedItemIndex(cloudSaveIdx, true);
		showSlideoutContent("slideout_settingsCloudSave", getCloudSaveSettings().getDelegate());
	}

	@Override
	public String getUpFocusItem() {
		return "backButton";
	}

	private void updateConsent() {
		// The advertising row is briefly selected with the true flag, then the previous selection
		// is restored with false. This leaves the highlighted row unchanged while the privacy form
		// takes over.
		int oldSelection = this.getSelectedItemIndex();
		this.setSelectedItemIndex(advertisingIdx,true);
		this.setSelectedItemIndex(oldSelection,false);
		// The form has to be shown on the UI thread. Its callback either reports an error or, on
		// success, applies the additional consent settings.
		Director.runOnUiThread(() -> {
			UserMessagingPlatform.showPrivacyOptionsForm(
					MainApplication.getMainApplication(),
					formError -> {
						if (formError != null) {
							Log.w("Error showing privacy form: " + formError.getMessage());
							// The error dialog is raised through the main-thread runner, not
							// directly from the form callback.
							Director.runOnMainThread("Privacy Form Error", () -> AnimationDialog.showDialog(
									null, "Error",
									"An error occurred trying to show the settings. Please contact customer support at support@company.example for assistance.",
									null, "OK", null));

						} else {
							ConsentManager.applyAdditionalConsent();
						}
					});
		}, false);
	}
	/**
	 * Each getter builds its panel once and returns the same instance afterwards.
	 */
	private ControlSettings getControlSettings() {
		if (settings == null) {
			this.settings = new ControlSettings(view);
		}
		return this.settings;
	}
	private NotificationSettings getNotificationSettings() {
		if (notificationSettings == null) {
			this.notificationSettings = new NotificationSettings(view);
		}
		return this.notificationSettings;
	}
	private SoundSettings getSoundSettings() {
		if (soundSettings == null) {
			this.soundSettings = new SoundSettings(view, this);
		}
		return soundSettings;
	}
	private CloudSaveSettings getCloudSaveSettings() {
		if (cloudSaveSettings == null) {
			this.cloudSaveSettings = new CloudSaveSettings(view);
		}
		return cloudSaveSettings;
	}
	private VibrationSettings getVibrationSettings() {
		if (vibrationSettings == null) {
			this.vibrationSettings = new VibrationSettings(view);
		}
		return vibrationSettings;
	}
}
