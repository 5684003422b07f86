/*
 * Holds a millisecond value tagged with the timeline it belongs to. Only ELAPSED_REALTIME values
 * can be converted: convert shifts them onto another timeline using a reference pair, or turns
 * them into a time-since-now span. elapsedRealtimeTimestamp records the elapsed-realtime origin a
 * value came from and is excluded from serialization.
 */
package com.welronix.system.time;

import android.os.SystemClock;

import com.welronix.util.Log;

public class Timestamp {
	
	public enum TimestampType
	{
		SERVER_TIME,
		WALL_CLOCK_TIME,
		TIME_SINCE_NOW,
		ELAPSED_REALTIME
	}
	
	private static final String TAG = "Timestamp";
	
	private long timestamp;
	private TimestampType timeType;
	private transient long elapsedRealtimeTimestamp; // Not serialized; SystemClock.elapsedRealtime is used locally.
	
	public static Timestamp elapsedRealtimeTimestamp()
	{
		return new Timestamp(SystemClock.elapsedRealtime(), TimestampType.ELAPSED_REALTIME);
	}
	
	public static Timestamp currentWallClockTimestamp()
	{
		return new Timestamp(System.currentTimeMillis(), TimestampType.WALL_CLOCK_TIME);
	}
	
	/**
	 * Sets elapsedRealtimeTimestamp if the type is ELAPSED_REALTIME, otherwise it is 0. 
	 */
	public Timestamp(long timestamp, TimestampType timestampType)
	{
		this(timestamp, 0, timestampType);
	}
	
	public Timestamp(long timestamp, long elapsedRealtime, TimestampType timestampType)
	{
		this.timestamp = timestamp;
		this.elapsedRealtimeTimestamp = elapsedRealtime;
		this.timeType = timestampType;
		
		// For elapsed-realtime values the origin is the value itself, which overrides any
		// elapsedRealtime argument.
		if (timestampType == TimestampType.ELAPSED_REALTIME)
		{
			elapsedRealtimeTimestamp = timestamp;
		}
	}
	
	public long getTimestamp() {
		return timestamp;
	}
	
	public TimestampType getTimeType()
	{
		return timeType;
	}
	
	public long getElapsedRealtimeTimestamp()
	{
		return elapsedRealtimeTimestamp;
	}
	
	public Timestamp convert(long referenceRealtimeTimestamp, long referenceTimestamp, TimestampType toType)
	{
		long timestamp;
		if (timeType == TimestampType.ELAPSED_REALTIME)
		{
			if (toType == TimestampType.TIME_SINCE_NOW)
			{
				// Example: reference 10000 and this 4000 give 6000.
				timestamp = referenceRealtimeTimestamp - this.timestamp;
			}
			else
			{
				timestamp = (this.timestamp - referenceRealtimeTimestamp) + referenceTimestamp;
			}
			// The result keeps this elapsed value as its origin.
			return new Timestamp(timestamp, this.timestamp, toType);
		}
		else
		{
			Log.tagW(TAG, "Attempt to covert non-ElapsedRealtime timestamp");
			// Returns this same instance, not a copy.
			return this;
		}
	}

	public long check()
	{
		// Type ordinal plus one, plus whole seconds: SERVER_TIME at 12345 ms gives 1 + 12 = 13.
		return timeType.ordinal() + 1 + (timestamp / 1000);		
	}
	
	@Override
	public String toString()
	{
		return "Timestamp: " + timestamp + " - " + (timeType.ordinal() + 1);
	}
	
	@Override
	public int hashCode()
	{
		return (int)check();
	}
	
	@Override
	public boolean equals(Object o)
	{
		if (o instanceof Timestamp)
		{
			Timestamp t = (Timestamp)o;
			// Values, types and elapsed-realtime origins must all match; hashCode ignores the
			// origin, so equal objects still hash alike.
			return timestamp == t.timestamp && timeType == t.timeType && elapsedRealtimeTimestamp == t.elapsedRealtimeTimestamp;
		}
		
		return false;
	}
}
