/*
 * Stores and reads the testDevice boolean in shared preferences; isTestDevice returns whatever
 * getBoolean yields for that key.
 */
package com.welronix.pbachallenge.util;

import com.welronix.system.Preferences;

public class TestDevice
{
    public static void setTestDeviceValue(boolean value)
    {
        Preferences.getSharedPreferences().set("testDevice", value);
    }

    public static boolean isTestDevice()
    {
        return Preferences.getSharedPreferences().getBoolean("testDevice");
    }
}
