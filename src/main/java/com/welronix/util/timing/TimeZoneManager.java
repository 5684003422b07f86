/*
 * Returns the JVM default time zone, reusing the last read value for ten minutes, so a change to
 * the default is seen only after the cached value expires.
 */
package com.welronix.util.timing;

import java.util.TimeZone;

public class TimeZoneManager {
	private static final long CACHE_LIFETIME_MILLIS = 10 * 60 * 1000; // Cache the result for 10 minutes.
	private static TimeZone cachedDefaultTimeZone;
	private static long cacheExpirationTime;

	public static TimeZone getDefaultTimeZone() {
		long currentTime = System.currentTimeMillis();
		if (cachedDefaultTimeZone == null || currentTime > cacheExpirationTime) {
			cachedDefaultTimeZone = TimeZone.getDefault();
			cacheExpirationTime = currentTime + CACHE_LIFETIME_MILLIS;
		}
		return cachedDefaultTimeZone;
	}

}
