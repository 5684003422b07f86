/*
 * Backs the sound settings screen: an animation delegate picks up the music, sound effect and
 * vibration switches as the animation creates them. It seeds each switch from the current sound
 * and haptics state and passes the vibration switch to the settings menu. When a switch changes,
 * the matching handler applies the new state, and updateStates saves it to shared preferences. A
 * change is logged only when it differs from what was stored.
 */
package com.welronix.pbachallenge.ui.navcontent;

import com.welronix.pbachallenge.sounds.Haptics;
import com.welronix.pbachallenge.sounds.SoundManager;
import com.welronix.pbachallenge.ui.AnimationDelegate;
import com.welronix.pbachallenge.ui.MenuView;
import com.welronix.pbachallenge.ui.navmenus.SettingsMenu;
import com.welronix.pbachallenge.views.Switch;
import com.welronix.system.Preferences;
import com.welronix.ui.View;
import com.welronix.ui.animation.AnimatedViewInfo;
import com.welronix.ui.animation.AnimationView;
import com.welronix.util.Dictionary;

public class SoundSettings extends SettingsContent {

    private SettingsAnimationDelegate delegate = new SettingsAnimationDelegate();

    private MenuView menuView;

    private SettingsMenu settingsMenu;

    public SoundSettings(MenuView menuView, SettingsMenu settingsMenu){
        this.menuView = menuView;
        this.settingsMenu = settingsMenu;
    }

    public AnimationView.Delegate getDelegate() {
        return delegate;
    }

    private class SettingsAnimationDelegate extends AnimationDelegate {

        private Switch musicSwitch;

        private Switch sfxSwitch;

        private Switch vibrationSwitch;

        @Override
        protected View createCustomView(String className, Dictionary attributes, AnimationView animationView, AnimatedViewInfo viewInfo) {
            View view = super.createCustomView(className, attributes, animationView, viewInfo);
            String identifier = viewInfo.getIdentifier();
            if (identifier.equals("musicSwitch")) {
                musicSwitch = (Switch) view;
                musicSwitch.setSelected(!SoundManager.musicMuted());
                musicSwitch.logEventOnTap();
            } else if (identifier.equals("sfxSwitch")) {
                sfxSwitch = (Switch) view;
                sfxSwitch.setSelected(!SoundManager.sfxMuted());
                sfxSwitch.logEventOnTap();
            } else if (identifier.equals("vibrationSwitch")) {
                vibrationSwitch = (Switch) view;
                vibrationSwitch.setSelected(Haptics.getInstance().getHapticsEnabled());
                vibrationSwitch.logEventOnTap();

                settingsMenu.setHapticSwitch(this.vibrationSwitch);
            }

            return view;
        }

        private void changeMusic() {
            boolean musicMuted = !musicSwitch.getSelected();
            SoundManager.setMusicMuted(musicMuted);
            updateStates("musicMuted", musicMuted);
        }

        private void changeSoundEffects() {
            boolean sfxMuted = !sfxSwitch.getSelected();
            SoundManager.setSfxMuted(sfxMuted);
            updateStates("sfxMuted", sfxMuted);
        }

        /**
         * Applies the new haptics setting before calling play. The stored key is
         * "hapticsDisabled", so the inverse of the switch is saved.
         */
        private void changeVibration() {
            boolean vibrationEnabled = vibrationSwitch.getSelected();
            Haptics.getInstance().setHapticsEnabled(vibrationEnabled);
            Haptics.getInstance().play(100);
            updateStates("hapticsDisabled", !vibrationEnabled);
        }

        private void exitSettings() {
            menuView.popMenu();
        }

        /**
         * Writes and logs only when the stored value differs. The value is the new muted or
         * disabled flag, so true logs "on" to "off". For example, muting music passes true and
         * logs Music from "on" to "off".
         */
        private void updateStates(String key, boolean value) {
            Preferences preferences = Preferences.getSharedPreferences();

            if (preferences.getBoolean(key) != value) {
                preferences.set(key, value);

                String settingName;
                if (key == "musicMuted") {
                    settingName = "Music";
                } else if (key == "sfxMuted") {
                    settingName = "Sfx";
                } else {
                    settingName = "Vibration";
                }
                logSettingChanged("Sounds", settingName, "on", "off", value);
            }
        }
    }
}
