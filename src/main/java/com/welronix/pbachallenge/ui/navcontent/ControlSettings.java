/*
 * Shows the control-scheme settings, which are two stored preferences: the bowl method and the
 * hook method, each 0 for the default mode or 1 for the special mode. Each preference is shown by
 * two buttons and one switch. The inner delegate keeps each widget as the animation creates it and
 * sets its selection from the stored value. Every toggle action goes through updateStates, which
 * keeps the three widgets of one group in step, writes the preference only when it changes, and
 * logs the change. exitSettings pops this screen off the MenuView given to the constructor.
 */
package com.welronix.pbachallenge.ui.navcontent;

import com.welronix.pbachallenge.ui.AnimationDelegate;
import com.welronix.pbachallenge.ui.MenuView;
import com.welronix.pbachallenge.views.Switch;
import com.welronix.system.Preferences;
import com.welronix.ui.View;
import com.welronix.ui.animation.AnimatedViewInfo;
import com.welronix.ui.animation.AnimationView;
import com.welronix.ui.control.AnimationButton;
import com.welronix.util.Dictionary;

public class ControlSettings extends SettingsContent {

	private SettingsAnimationDelegate delegate = new SettingsAnimationDelegate();
	
	private MenuView menuView;

	public ControlSettings(MenuView view) {
		menuView = view;
	}

	public AnimationView.Delegate getDelegate() {
		return delegate;
	}
	
	private class SettingsAnimationDelegate extends AnimationDelegate {

		private AnimationButton swipeButton;
		private AnimationButton flickButton;
		private Switch toBowlSwitch;
		
		private AnimationButton turnButton;
		private AnimationButton screenButton;
		private Switch addHookSwitch;
		
		@Override
		protected View createCustomView(String containerName, Dictionary userInfo, AnimationView container, AnimatedViewInfo viewInfo) {
			// The superclass builds the view; this override only keeps references to the control
			// widgets and sets their starting selection.
			View view = super.createCustomView(containerName, userInfo, container, viewInfo);
			String name = viewInfo.getIdentifier();
			
			//Bowl method: 0 = swipe, 1 = flick
			int useSwipeCommands = Preferences.getSharedPreferences().getInt("controlsBowlMethod");
			// The switch is on whenever flick (value 1) is stored, so it always agrees with the
			// flick button.
			if(name.equals("button_swipe")) {
				swipeButton = (AnimationButton)view;
				swipeButton.setSelected(useSwipeCommands==0);
			} else if (name.equals("button_flickDevice")) {
				flickButton = (AnimationButton)view;
				flickButton.setSelected(useSwipeCommands==1);
			} else if (name.equals("toBowlSwitch")) {
				toBowlSwitch = (Switch)view;
				toBowlSwitch.setSelected(useSwipeCommands==1);
			}
			
			//Hook method: 0 = turn, 1 = screen buttons
			int useTurnToHook = Preferences.getSharedPreferences().getInt("controlsHookMethod");
			// The hook group follows the same pattern: the switch is on only when screen buttons
			// (value 1) are stored.
			if(name.equals("button_turn")) {
				turnButton = (AnimationButton)view;
				turnButton.setSelected(useTurnToHook==0);
			} else if (name.equals("button_tapAndHold")) {
				screenButton = (AnimationButton)view;
				screenButton.setSelected(useTurnToHook==1);
			} else if (name.equals("addHookSwitch")) {
				addHookSwitch = (Switch)view;
				addHookSwitch.setSelected(useTurnToHook==1);
			}
			
			return view;
		}
		
		private void toggleSwipeToBowl() {
			updateStates("controlsBowlMethod", false);
		}
		
		private void toggleFlickToBowl() {
			updateStates("controlsBowlMethod", true);
		}
		
		private void toggleTurnToHook() {
			updateStates("controlsHookMethod", false);
		}
		
		private void toggleScreenControls() {
			updateStates("controlsHookMethod", true);
		}
		
		private void changeToBowlInput() {
			updateStates("controlsBowlMethod", toBowlSwitch.getSelected());
		}
		
		private void changeAddHookInput() {
			updateStates("controlsHookMethod", addHookSwitch.getSelected());
		}
		
		private void exitSettings() {
			menuView.popMenu();
		}
		
		private void updateStates(String typeOfControl, boolean isSpecialMode) {
			// Any key other than the bowl key picks the hook group's widgets and labels.
			boolean isToBowl = typeOfControl == "controlsBowlMethod";
			
			String switchLabel = isToBowl ? "To Bowl" : "Add Hook";
			String sliderDefaultText = isToBowl ? "Swipe" : "Tilt";
			String sliderSpecialText = isToBowl ? "Flick" : "Buttons";
			
			AnimationButton defaultButton = isToBowl ? swipeButton : turnButton;
			AnimationButton specialButton = isToBowl ? flickButton : screenButton;
			Switch toggle = isToBowl ? toBowlSwitch : addHookSwitch;
			
			// All three widgets of the group must already have been set by createCustomView; until
			// then these references are null. For example, toggleFlickToBowl passes true, which
			// deselects swipe, selects flick, turns the switch on and stores 1.
			defaultButton.setSelected(!isSpecialMode);
			specialButton.setSelected(isSpecialMode);
			toggle.setSelected(isSpecialMode);
			
			Preferences prefs = Preferences.getSharedPreferences();
			int oldValue = prefs.getInt(typeOfControl);
			int newValue = isSpecialMode ? 1 : 0;
			// Writing only on a real change means tapping the option that is already selected
			// neither writes the preference nor logs anything.
			if(oldValue != newValue) {
				prefs.set(typeOfControl, newValue);
				logSettingChanged("Controls", switchLabel, sliderDefaultText, sliderSpecialText, isSpecialMode);
			}
		}
	}
}
