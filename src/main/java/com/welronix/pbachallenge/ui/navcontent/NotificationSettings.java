/*
 * Backs the notification settings menu: a delegate binds three switches to boolean preferences and
 * logs each change. Each switch is shown inverted, selected when its preference is false, and the
 * change handlers invert the value back before calling updateStates. updateStates writes the
 * preference only when it differs and logs it under a readable name. exitSettings pops this menu
 * from the MenuView given to the constructor.
 */
package com.welronix.pbachallenge.ui.navcontent;

import com.welronix.pbachallenge.ui.AnimationDelegate;
import com.welronix.pbachallenge.ui.MenuView;
import com.welronix.pbachallenge.views.Switch;
import com.welronix.system.Preferences;
import com.welronix.ui.View;
import com.welronix.ui.animation.AnimatedViewInfo;
import com.welronix.ui.animation.AnimationView;
import com.welronix.util.Dictionary;

public class NotificationSettings extends SettingsContent {

	private MenuView menuView;
	private SettingsAnimationDelegate delegate = new SettingsAnimationDelegate();

	public AnimationView.Delegate getDelegate() {
		return delegate;
	}

	public NotificationSettings(MenuView menuView) {
		this.menuView = menuView;
	}

	private class SettingsAnimationDelegate extends AnimationDelegate {

		private Switch energySwitch;
		private Switch bombBallSwitch;
		private Switch dailySpinnerSwitch;

		@Override
		protected View createCustomView(String name, Dictionary info, AnimationView parentView,
										AnimatedViewInfo viewInfo) {
			View view = super.createCustomView(name, info, parentView, viewInfo);

			String identifier = viewInfo.getIdentifier();
			if(identifier.equals("energySwitch")){
				// The switches are cached here so the change handlers can read them later; those
				// handlers need these views to have been created first.
				energySwitch = (Switch) view;
				energySwitch.setSelected(!Preferences.getSharedPreferences().getBoolean("notificationsEnergy"));
				return view;
			}else if(identifier.equals("bombBallSwitch1")){
				bombBallSwitch = (Switch) view;
				bombBallSwitch.setSelected(!Preferences.getSharedPreferences().getBoolean("notificationsBomb"));
				return view;
			}else if(identifier.equals("dailyRewardsSwitch")){
				dailySpinnerSwitch = (Switch) view;
				dailySpinnerSwitch.setSelected(!Preferences.getSharedPreferences().getBoolean("notificationsSpinner"));
			}

			return view;
		}

		private void changeEnergyNotification(){
			// Negates the switch state back to the stored preference value.
			updateStates("notificationsEnergy", !energySwitch.getSelected());
		}

		private void changeBombBallNotification(){
			updateStates("notificationsBomb", !bombBallSwitch.getSelected());
		}

		private void changeDailyRewardsNotification(){
			updateStates("notificationsSpinner", !dailySpinnerSwitch.getSelected());
		}

		private void exitSettings(){
			menuView.popMenu();
		}

		private void updateStates(String settings, boolean value){
			boolean oldValue = Preferences.getSharedPreferences().getBoolean(settings);
			// An unchanged value skips both the write and the analytics log.
			if (oldValue == value) return;
			Preferences.getSharedPreferences().set(settings, value);
			String settingName;
			switch(settings){
				case "notificationsEnergy":
					settingName = "Energy Recharged";
					break;
				case "notificationsBomb":
					settingName = "Bomb Ball Recharged";
					break;
				case "notificationsSpinner":
					settingName = "Daily Spin Recharged";
					break;
				default:
					// Only the three keys used by the handlers are mapped; any other key throws,
					// after the preference write above.
					throw new IllegalStateException("Unexpected value: " + settings);
			}
			// Passes the value together with both labels, leaving the choice of label to
			// logSettingChanged.
			logSettingChanged("Notifications", settingName, "on", "off", value);
		}
	}
}
