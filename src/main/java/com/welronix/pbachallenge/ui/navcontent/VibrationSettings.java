/*
 * Settings screen with one vibration switch: when the switch view is created, the delegate sets it
 * from the current haptics setting, and the switch action writes the new value back and logs the
 * change.
 */
package com.welronix.pbachallenge.ui.navcontent;

import com.welronix.pbachallenge.sounds.Haptics;
import com.welronix.pbachallenge.ui.AnimationDelegate;
import com.welronix.pbachallenge.ui.MenuView;
import com.welronix.pbachallenge.views.Switch;
import com.welronix.ui.View;
import com.welronix.ui.animation.AnimatedViewInfo;
import com.welronix.ui.animation.AnimationView;
import com.welronix.util.Dictionary;

public class VibrationSettings extends SettingsContent {
	//the delegate for the settings screen
	private SettingsAnimationDelegate delegate = new SettingsAnimationDelegate();
	private MenuView menuView;
	
	public VibrationSettings(MenuView m){
		menuView = m;
	}

	public AnimationView.Delegate getDelegate() {
		return delegate;
	}
	
	private class SettingsAnimationDelegate extends AnimationDelegate {
		/**
		 * Captured in createCustomView; changeVibrationEnabled relies on that view having been
		 * created first.
		 */
		private Switch vibrationSwitch;
		
		@Override
		protected View createCustomView(String customClass, Dictionary userInfo, AnimationView previousAnimationView, AnimatedViewInfo viewInfo) {
			View view = super.createCustomView(customClass, userInfo, previousAnimationView, viewInfo);
			if(viewInfo.getIdentifier().equals("vibrationSwitch")){
				vibrationSwitch = (Switch)view;
				vibrationSwitch.setSelected(Haptics.getInstance().getHapticsEnabled());
			}
			return view;
		}
		
		private void changeVibrationEnabled() {
			updateStates(vibrationSwitch.getSelected());
		}

		private void exitSettings(){
			// Leaves the screen by popping this menu off the menu view.
			menuView.popMenu();
		}
		
		private void updateStates(boolean enabled) {
			// Only a real change sets the value, plays haptics with 100 as feedback and logs the
			// change, so repeated toggle events to the same state have no effect.
			if(Haptics.getInstance().getHapticsEnabled() != enabled) {
				Haptics.getInstance().setHapticsEnabled(enabled);
				Haptics.getInstance().play(100);
				logSettingChanged("Vibration", "Vibration Enabled", "off", "on", enabled);
			}
		}
	}
}
