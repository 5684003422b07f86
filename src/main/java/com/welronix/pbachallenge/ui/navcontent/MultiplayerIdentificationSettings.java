/*
 * Settings page for the automatch identification choice, giving the animation a delegate that
 * saves and logs real changes and can pop back to the previous menu.
 */
package com.welronix.pbachallenge.ui.navcontent;

import com.welronix.pbachallenge.ui.MenuView;
import com.welronix.pbachallenge.ui.MultiplayerIdentificationAnimationDelegate;
import com.welronix.ui.animation.AnimationView;

public class MultiplayerIdentificationSettings extends SettingsContent {

	private SettingsAnimationDelegate delegate = new SettingsAnimationDelegate();
	private MenuView menuView;
	
	public MultiplayerIdentificationSettings(MenuView menuView) {
		this.menuView = menuView;
	}
	
	public AnimationView.Delegate getDelegate() {
		return delegate;
	}

	
	private class SettingsAnimationDelegate extends MultiplayerIdentificationAnimationDelegate {
		
		@Override
		protected void setValue (boolean value) {
			// Reselecting the current option writes and logs nothing, so the prompted flag is set
			// only by a real change; for example, with true stored, pressing full name again
			// returns here.
			if (getValue() != value) {
				super.setValue(value);
				logSettingChanged("Multiplayer", "Automatch Identification",
						"Anonymous", "Full Name", value);
			}
		}
		
		private void exitSettings() {
			menuView.popMenu();
		}
		
	}
}
