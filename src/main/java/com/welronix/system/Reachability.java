/*
 * Tracks the device's network connection type as one of the TYPE_ constants and posts
 * REACHABILITY_CHANGED_NOTIFICATION when it changes. startNotifier and stopNotifier are reference
 * counted: the first start registers a connectivity broadcast receiver and the last stop
 * unregisters it. Hooks installed on the first start unregister the receiver before the app pauses
 * and register it again on resume while the count is above zero. While the receiver is running,
 * getCurrentConnectionType returns the cached type; otherwise it queries ConnectivityManager on
 * each call.
 */
package com.welronix.system;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.welronix.util.NotificationCenter;

public class Reachability
{

	/**
	 * Negative values mark states with no mobile subtype; the values from 1 to 15 line up with the
	 * mobile network subtype numbers Android reports, so determineCurrentConnectionType can store
	 * getSubtype() directly.
	 */
	public static final int TYPE_NONE = -2;
	public static final int TYPE_WIFI = -1;
	public static final int TYPE_UNKNOWN = 0;
	public static final int TYPE_GPRS = 1;
	public static final int TYPE_EDGE = 2;
	public static final int TYPE_UMTS = 3;
	public static final int TYPE_CDMA = 4;
	public static final int TYPE_EVDO_0 = 5;
	public static final int TYPE_EVDO_A = 6;
	public static final int TYPE_1xRTT = 7;
	public static final int TYPE_HSDPA = 8;
	public static final int TYPE_HSUPA = 9;
	public static final int TYPE_HSPA = 10;
	public static final int TYPE_IDEN = 11;
	public static final int TYPE_EVDO_B = 12;
	public static final int TYPE_LTE = 13;
	public static final int TYPE_EHRPD = 14;
	public static final int TYPE_HSPAP = 15;

	public static final String REACHABILITY_CHANGED_NOTIFICATION = "kNetworkReachabilityChangedNotification";

	/**
	 * Number of outstanding startNotifier calls, guarded by the class lock. Example: two starts
	 * and one stop leave it at 1 with the receiver still registered.
	 */
	private static int notifierRunningCount = 0;
	private static BroadcastReceiver receiver;
	private static boolean receiverRegistered = false;
	private static boolean pauseResumeListenersInstalled = false;
	private static int currentConnectionType;

	public static void startNotifier()
	{
		synchronized (Reachability.class)
		{
			notifierRunningCount++;
			if (notifierRunningCount == 1)
			{
				doStartNotifier();
				determineCurrentConnectionType();
			}
		}
	}

	public static void stopNotifier()
	{
		synchronized (Reachability.class)
		{
			notifierRunningCount--;
			if (notifierRunningCount == 0)
			{
				doStopNotifier();
			}
		}
	}

	private static void doStartNotifier()
	{
		// The pause and resume runnables are registered only once and check the count themselves,
		// so they act only while some caller has a notifier running.
		if (!pauseResumeListenersInstalled)
		{
			pauseResumeListenersInstalled = true;
			ConcreteApplication.getConcreteApplication().runBeforePause(new Runnable()
			{

				@Override
				public void run()
				{
					synchronized (Reachability.class)
					{
						if (notifierRunningCount > 0)
						{
							doStopNotifier();
						}
					}
				}
			});
			ConcreteApplication.getConcreteApplication().runBeforeResume(new Runnable()
			{
				@Override
				public void run()
				{
					synchronized (Reachability.class)
					{
						if (notifierRunningCount > 0)
						{
							doStartNotifier();
						}
					}
				}
			});
		}
		// The receiver object is created once and reused across every later registration.
		if (receiver == null)
		{
			receiver = new BroadcastReceiver()
			{
				@Override
				public void onReceive(Context context, Intent intent)
				{
					determineCurrentConnectionType();
				}
			};
		}
		ConcreteApplication.getConcreteApplication().registerReceiver(receiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
		receiverRegistered = true;
	}

	private static void doStopNotifier()
	{
		if (receiverRegistered)
		{
			ConcreteApplication.getConcreteApplication().unregisterReceiver(receiver);
			receiverRegistered = false;
		}
	}

	public static int getCurrentConnectionType()
	{
		if (notifierRunningCount <= 0)
		{
			determineCurrentConnectionType();
		}
		return currentConnectionType;
	}

	/**
	 * No manager or no active network gives TYPE_UNKNOWN, an active network that is not connected
	 * or connecting gives TYPE_NONE, Wi-Fi gives TYPE_WIFI, and any other network gives its
	 * subtype. The notification is posted only when a manager was obtained and the type differs
	 * from the stored one.
	 */
	private static void determineCurrentConnectionType()
	{
		int newType = TYPE_UNKNOWN;

		ConnectivityManager connectivityManager = (ConnectivityManager) ConcreteApplication.getConcreteApplication().getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
		if (connectivityManager != null)
		{
			NetworkInfo activeInfo = connectivityManager.getActiveNetworkInfo();
			if (activeInfo != null)
			{
				if (!activeInfo.isConnectedOrConnecting())
				{
					newType = TYPE_NONE;
				} 
				else
				{
					int type = activeInfo.getType();
					if (type == ConnectivityManager.TYPE_WIFI)
					{
						newType = TYPE_WIFI;
					} 
					else
					{
						newType = activeInfo.getSubtype();
					}
				}
			}

			if (newType != currentConnectionType)
			{
				currentConnectionType = newType;
				NotificationCenter.getDefaultCenter().postNotification(REACHABILITY_CHANGED_NOTIFICATION, null);
			}
		}
		currentConnectionType = newType;
	}

	public static boolean isNetworkReachable()
	{
		int currentType = getCurrentConnectionType();
		// No active network maps to TYPE_UNKNOWN, so it counts as unreachable the same as
		// TYPE_NONE.
		return currentType != TYPE_NONE && currentType != TYPE_UNKNOWN;
	}

	/**
	 * 
	 * @return The approximate speed of the current connection, in kbps.
	 *         Since it's a rough approximation based on the
	 *         network type, the actual speed of the network could be much
	 *         greater or lesser than this. If there is no reachable network
	 *         connection, this returns zero.
	 */
	public static int getApproximateSpeedOfCurrentConnection()
	{
		// Android devices don't tell us how fast the network connection
		// actually is, so these are rough figures per network type.
		switch (getCurrentConnectionType())
		{
			case TYPE_UNKNOWN:
				// Basically, we're probably on a GPRS network, so it's kind
				// of slow.
				return 1;
			case TYPE_GPRS:
				return 56;
			case TYPE_EDGE:
				return 56;
			case TYPE_UMTS:
				return 384;
			case TYPE_CDMA:
				return 14;
			case TYPE_EVDO_0:
				return 20;
			case TYPE_EVDO_A:
				return 500;
			case TYPE_EVDO_B:
				return 5000;
			case TYPE_HSDPA:
				return 700;
			case TYPE_HSUPA:
				return 384;
			case TYPE_HSPA:
				return 700;
			case TYPE_LTE:
				return 2000;
			case TYPE_HSPAP:
				return 3000;
			case TYPE_1xRTT:
				return 60;
			case TYPE_IDEN:
				return 25;
			case TYPE_WIFI:
				// OK, let's assume you're on wifi.
				return 1024;
			case TYPE_NONE:
				return 0;
			// Codes with no case, such as TYPE_EHRPD (14), fall here and are reported as 1000.
			default:
				// Have no idea what it is, so let's assume it's really fast.
				return 1000;
		}
	}

}
