/*
 * Keeps one reference point per named time source and uses it to turn monotonic elapsed-realtime
 * readings into times on that source's timeline. Each reference pairs a Timestamp from the source
 * with the SystemClock.elapsedRealtime value taken when it was recorded. A reading is converted by
 * adding how much elapsed time has passed since that point. The wall clock is recorded when the
 * instance is built. NTP readings arrive through NTPNetworkClock notifications and are stored
 * under SOURCE_NTP, and every store posts a change notification with the source name through
 * Director.runOnMainThread.
 */
package com.welronix.system.time;

import android.os.SystemClock;

import com.welronix.system.time.Timestamp.TimestampType;
import com.welronix.ui.Director;
import com.welronix.util.Notification;
import com.welronix.util.NotificationCenter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class TimeManager {

	public static final String SOURCE_WALL_CLOCK = " wallClock";
	public static final String SOURCE_NTP = "ntp";
	
	public static final String TIMESTAMP_CHANGED_NOTIFICATION = "CSTimeManagerTimestampChanged";
	public static final String TIMESTAMP_SOURCE_KEY = "source";

	private static final TimeManager instance = new TimeManager();
	
	public static TimeManager getInstance()
	{
		return instance;
	}
	
	private static class ReferenceTimestamp
	{
		Timestamp actualTimestamp; // this is the time submitted in setActualTimestamp
		long referenceTimestamp; // the elapsed real time recorded for actualTimestamp
		
		public ReferenceTimestamp(Timestamp actualTimestamp, long referenceTimestamp) {
			super();
			this.actualTimestamp = actualTimestamp;
			this.referenceTimestamp = referenceTimestamp;
		}
	}
	
	/**
	 * Holds one entry per source name, so a later set for the same source replaces the earlier
	 * one; access is guarded by locking the map itself, not the TimeManager.
	 */
	private Map<String, ReferenceTimestamp> references;
	private boolean registeredForNTPNotifications = false;
	/**
	 * Volatile because ntpClockStopped writes it without holding the TimeManager lock.
	 */
	private volatile boolean ntpClockRunning;
	
	
	private TimeManager()
	{
		// Start with the device's wall clock as a reference.
		references = new HashMap<String, ReferenceTimestamp>();
		// Seeding the wall clock gives convertElapsedRealtime an entry to fall back to when a
		// caller names an unknown source.
		setActualTimestamp(Timestamp.currentWallClockTimestamp(), SystemClock.elapsedRealtime(), SOURCE_WALL_CLOCK);
	}

	public synchronized void startNTPTimeUpdates()
	{
		// The observers are added only once and the flag is never cleared, so repeated start/stop
		// cycles don't register duplicate observers.
		if (!registeredForNTPNotifications)
		{
			registeredForNTPNotifications  = true;
			NotificationCenter.getDefaultCenter().addObserver(this, "ntpTimeUpdated", NTPNetworkClock.TIME_UPDATED_NOTIFICATION, null);
			NotificationCenter.getDefaultCenter().addObserver(this, "ntpClockStopped", NTPNetworkClock.CLOCK_STOPPED_NOTIFICATION, null);
		}
		
		// Guards against a second createAssociations call while NTP is running; stop or a
		// clock-stopped notification clears it so a later start can create associations again.
		if (!ntpClockRunning)
		{
			ntpClockRunning = true;
			NTPNetworkClock.getSharedNetworkClock().createAssociations();
		}
	}
	
	public synchronized void stopNTPTimeUpdates()
	{
		if (ntpClockRunning)
		{
			ntpClockRunning = false;
			NTPNetworkClock.getSharedNetworkClock().finishAssociations();
		}
	}
	
	void ntpTimeUpdated(Notification notification)
	{
		Director.runOnMainThread("ntpTimeUpdated", 
				new Runnable() {
					@Override
					public void run() {
						// The NTP time is the current wall clock plus the network offset, paired
						// with the elapsed realtime read at the same moment inside the runnable.
						setActualTimestamp(new Timestamp(System.currentTimeMillis() + NTPNetworkClock.getSharedNetworkClock().networkTimeOffset(), TimestampType.SERVER_TIME), SystemClock.elapsedRealtime(), SOURCE_NTP);
					}
				});	
	}

	void ntpClockStopped(Notification notification)
	{
		// Posted when the network clock shuts down, including after it drops its last association,
		// so the next startNTPTimeUpdates recreates associations.
		ntpClockRunning = false;
	}
	
	public boolean hasServerTime()
	{
		synchronized (references) {
			for (ReferenceTimestamp ref : references.values())
			{
				if (ref.actualTimestamp.getTimeType() == TimestampType.SERVER_TIME)
				{
					return true;
				}
			}
			
			return false;
		}
	}
	
	public Timestamp convertAnyTimestamp(Timestamp timestampToConvert, Long futureTime, String floatingTimeSource)
	{
		if (timestampToConvert == null)
		{
			return null;
		}
		
		if (timestampToConvert.getTimeType() == TimestampType.ELAPSED_REALTIME)
		{
			// With no server-time reference yet and a futureTime given, the result is
			// TIME_SINCE_NOW: futureTime minus the timestamp, e.g. 10000 and 4000 give 6000.
			if (!hasServerTime() && futureTime != null)
			{
				return timestampToConvert.convert(futureTime, 0, TimestampType.TIME_SINCE_NOW);
			}
			
			return convertElapsedRealtime(timestampToConvert, floatingTimeSource);
		}
		// Timestamps of any other type are returned unchanged.
		return timestampToConvert;
	}
	
	public Timestamp convertElapsedRealtime(Timestamp timestampToConvert, String floatingTimeSource)
	{
		if (timestampToConvert == null)
		{
			return null;
		}
		
		ReferenceTimestamp ref;
		synchronized (references)
		{
			// Fall back to the wall clock when the source is unknown.
			if (!references.containsKey(floatingTimeSource))
			{
				floatingTimeSource = SOURCE_WALL_CLOCK;
			}
			
			ref = references.get(floatingTimeSource);
		}
		// Example: a reference of actual 50000 recorded at elapsed 1000, with input elapsed 4000,
		// gives 53000 of the reference's type.
		return timestampToConvert.convert(ref.referenceTimestamp, ref.actualTimestamp.getTimestamp(), ref.actualTimestamp.getTimeType());
	}
	
	public long currentTimeMillis(String timeSource)
	{
		Timestamp elapsed = Timestamp.elapsedRealtimeTimestamp();
		// The current elapsed realtime is mapped through the source's reference, so the result
		// moves with the monotonic clock between updates.
		return convertElapsedRealtime(elapsed, timeSource).getTimestamp();
	}
	
	public void setActualTimestamp(Timestamp actualTimestamp, long referenceTimestamp, String source)
	{
		ReferenceTimestamp newRef = new ReferenceTimestamp(actualTimestamp, referenceTimestamp);
		synchronized (references)
		{
			references.put(source, newRef);
		}
		
		Runnable postNotification = new Runnable()
		{
			@Override
			public void run()
			{
				NotificationCenter.getDefaultCenter().postNotification(TIMESTAMP_CHANGED_NOTIFICATION, TimeManager.this, Collections.singletonMap(TIMESTAMP_SOURCE_KEY, source));
			}
		};
		// The map is updated before the notification is queued, so observers that read the source
		// see the new reference.
		Director.runOnMainThread("setActualTimestamp", postNotification);
	}
	
	public void removeTimestamp(String source)
	{
		synchronized (references)
		{
			references.remove(source);
		}
	}

	public List<String> getAllTimeSources()
	{
		synchronized (references)
		{
			// Returns a copy so callers can iterate without holding the map's lock.
			return new ArrayList<String>(references.keySet());
		}
	}
	/**
	 * Finds any source associated with a given Timestamp type. this source isn't guaranteed to be used
	 * in any converting later. It should just be used to get a floating time source (e.g. wallclock)
	 * not to get something you are synced to (like NTP).
	 *
	 * @param type The type to find associated.
	 * @return the source
	 */
	public String anySourceForTimestampType(TimestampType type) 
	{
		synchronized (references)
		{
			for (String source : references.keySet())
			{
				if (references.get(source).actualTimestamp.getTimeType() == type)
				{
					return source;
				}
			}
		}
		// Returns null when no source has that type; with several matches, which one is returned
		// follows HashMap iteration order.
		return null;
	}
}
