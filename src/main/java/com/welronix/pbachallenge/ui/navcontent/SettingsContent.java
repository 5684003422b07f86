/*
 * Base for settings screens that logs each setting change as a "Setting Changed" analytics event
 * with category, name, old value and new value.
 */
package com.welronix.pbachallenge.ui.navcontent;

import com.welronix.system.analytics.Analytics;

public class SettingsContent {

    /**
     * Turns a boolean into old and new labels. For example, formerValue true with "on" and "off"
     * logs old "on" and new "off"; false logs the reverse.
     */
    protected void logSettingChanged(String settingCategory, String settingName, String onString, String offString, boolean formerValue) {
        String oldValue;
        String newValue;

        oldValue = formerValue ? onString : offString;
        newValue = formerValue ? offString : onString;

        logSettingChanged(settingCategory, settingName, oldValue, newValue);
    }

    protected void logSettingChanged(String settingCategory, String settingName, String oldValue, String newValue) {
        Analytics.logEvent("Setting Changed",
                settingCategory, "settingCategory",
                settingName, "settingName",
                oldValue, "oldValue",
                newValue, "newValue");
    }
}
