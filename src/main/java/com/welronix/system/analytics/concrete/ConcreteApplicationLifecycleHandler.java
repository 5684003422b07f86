/*
 * Supplies the lifecycle handler that hooks analytics into the application's pause, resume and
 * shutdown callbacks. It also gathers version, OS, device and screen values for the app-instance
 * record, letting shared preferences override the version and OS names for testing.
 */
package com.welronix.system.analytics.concrete;

import android.os.Build;

import com.welronix.system.ConcreteApplication;
import com.welronix.system.Preferences;
import com.welronix.ui.Director;
import com.welronix.util.Size;

public class ConcreteApplicationLifecycleHandler extends LifecycleHandler
{
	
	@Override
	protected void initInternal()
	{
		// The pause hook is registered at low pause priority; the resume and shutdown hooks take
		// no priority argument.
		ConcreteApplication.getConcreteApplication().runBeforePause(new Runnable()
		{
			public void run()
			{
				appPaused();
			}
		}, ConcreteApplication.PAUSE_PRIORITY_LOW);
		ConcreteApplication.getConcreteApplication().runBeforeResume(new Runnable()
		{
			public void run()
			{
				appResumed();
			}
		});
		ConcreteApplication.getConcreteApplication().runBeforeShutdown(new Runnable()
		{
			public void run()
			{
				appDestroyed();
			}
		});
		
	}
	
	// For automated tests, the version/os can be overridden through shared prefs.
	public static final String TESTING_OVERRIDE_VERSION_PREFERENCE = "VersionOverride";
	public static final String TESTING_OVERRIDE_VERSION_VALUE = "VersionValue";
	public static final String TESTING_OVERRIDE_OS_PREFERENCE = "OSOverride";
	public static final String TESTING_OVERRIDE_OS_VALUE = "OSValue";
	
	@Override
	public AppInstanceValues getCurrentAppInstanceValues()
	{
		AppInstanceValues result = new AppInstanceValues();
		// The override string is read only when its boolean preference is set; otherwise the
		// application's own version name is used.
		result.setVersionName(Preferences.getSharedPreferences().getBoolean(TESTING_OVERRIDE_VERSION_PREFERENCE) ?
			Preferences.getSharedPreferences().getString(TESTING_OVERRIDE_VERSION_VALUE) : 
			ConcreteApplication.getConcreteApplication().getVersionName());
		// The numeric version is encoded from the name just set, so it follows any override.
		result.setVersion(AppInstanceValues.encodeVersion(result.getVersionName()));
		
		result.setDeviceType(Build.DEVICE);
		
		result.setOsVersionName(Preferences.getSharedPreferences().getBoolean(TESTING_OVERRIDE_OS_PREFERENCE) ?
				Preferences.getSharedPreferences().getString(TESTING_OVERRIDE_OS_VALUE) : 
				Build.VERSION.RELEASE);
		result.setOsVersion(AppInstanceValues.encodeVersion(result.getOsVersionName()));

		// Screen size comes from Director.screenSize and device size from getDisplaySize; both are
		// truncated to int.
		result.setScreenWidth((int)Director.screenSize.width);
		result.setScreenHeight((int)Director.screenSize.height);

		Size s = Director.getDisplaySize();
		result.setDeviceWidth((int)s.width);
		result.setDeviceHeight((int)s.height);
		
		return result;
	}

}
