/*
 * Works out at startup whether the app runs with touch or focus (remote or controller) navigation
 * and whether the inbox is offered, then starts analytics. onCreate briefly sets this application
 * as the default context, reads the build name and the capability inputs, and then clears the
 * context again. The results are kept in static flags, which the static getters expose to the rest
 * of the program.
 */
package com.welronix.pbachallenge;

import androidx.multidex.MultiDexApplication;

import com.welronix.system.ConcreteApplication;
import com.welronix.system.Preferences;
import com.welronix.system.analytics.AppsFlyerAnalytics;
import com.welronix.system.layout.Layout;
import com.welronix.util.Log;

public class ApplicationWrapper extends MultiDexApplication {
	private static boolean hasFocusNavigation;
	private static boolean hasTouchNavigation = true;
    private static boolean hasInbox = true;
    private static boolean isTVVariant;

	@Override
    public void onCreate() {
        super.onCreate();
		ConcreteApplication.setDefaultContext(this);
		String buildName = Layout.getBuildName("androidmarket");
		if(buildName.equals("fuhu")){
		    hasInbox=false;
        }
		determineCapabilities();
		ConcreteApplication.setDefaultContext(null);

		AppsFlyerAnalytics.Init(this);

	}

	private void determineCapabilities() {
		try {
			boolean hasTouch = getPackageManager().hasSystemFeature("android.hardware.touchscreen");
			boolean hasFakeTouch = getPackageManager().hasSystemFeature("android.hardware.faketouch");
			boolean forceConsoleMode = Preferences.getSharedPreferences().getBoolean("cheatForceConsole");
			// TV devices (or the console cheat) are treated as having no touch input.
			if(getPackageManager().hasSystemFeature("android.software.leanback") || forceConsoleMode) {
                hasTouch = false;
                hasFakeTouch = false;
            }
			// Example: a phone with a touchscreen gives focus false, touch true and TV false,
			// while a leanback device gives focus true, touch false and TV true.
			hasFocusNavigation = !hasTouch;
            hasTouchNavigation = hasTouch || hasFakeTouch;
            isTVVariant = !hasTouch;
		} catch(Exception ex) {
			// On failure the flags keep their initial values: touch navigation on, focus
			// navigation and TV off.
			Log.e("Error determining capabilities.", ex);
		}
	}

	public static boolean hasFocusNavigation() {
		return hasFocusNavigation;
	}

	public static boolean hasTouchNavigation() {
		return hasTouchNavigation;
	}

	public static boolean isTVVariant() {
		return isTVVariant;
	}

	public static boolean hasInbox(){
        // The inbox is offered only when the build name did not turn it off and touch navigation
        // is available.
        return hasInbox && hasTouchNavigation();
    }

}
