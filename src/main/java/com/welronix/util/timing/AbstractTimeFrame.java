/*
 * Shared caching layer for the time frames: each public query first runs the private
 * calculateDates with its reference date. That method asks the subclass to fill a two-slot array
 * with the next start and the current period's end, then stores both with an active flag. Results
 * are reused while the same reference date (by equals) is passed again. Subclasses must therefore
 * set index inside their own calculateDates for getIndex to stay in step. Subclass constructors
 * resolve their zone through getTimeZoneForTimeframeDict.
 */
package com.welronix.util.timing;

import com.welronix.util.Assert;
import com.welronix.util.Dictionary;

import java.util.Date;
import java.util.TimeZone;

/**
 * This class is an abstract base class for {@link TimeFrame}s, to allow us to cache the start/stop dates if we want.
 */
public abstract class AbstractTimeFrame implements TimeFrame {
	private boolean active;
	private Date endDate;
	private Date nextStartDate;
	private Date lastReferenceDate;
	protected int index;
	protected TimeZone timeZone;

	public boolean isActive(Date referenceDate) {
		calculateDates(referenceDate);

		return active;
	}

	public Date getEndDate(Date referenceDate) {
		calculateDates(referenceDate);

		return endDate;
	}

	public Date getNextStartDate(Date referenceDate) {
		calculateDates(referenceDate);

		return nextStartDate;
	}

	private void calculateDates(Date referenceDate) {
		if (lastReferenceDate != null && lastReferenceDate.equals(referenceDate))
			return;

		// Slot 0 receives the next start, slot 1 the end of the current or most recent period.
		Date dates[] = new Date[2];
		calculateDates(dates, referenceDate);
		nextStartDate = dates[0];
		endDate = dates[1];
		// Active means the subclass reported an end and the reference is strictly before it; a
		// null end always reads inactive.
		active = endDate != null && referenceDate.before(endDate);
		lastReferenceDate = referenceDate;
	}

	protected abstract void calculateDates(Date[] outputDates, Date referenceDate);

	public int getIndex(Date referenceDate) {
		calculateDates(referenceDate);
		return index;
	}

	public TimeZone getTimeZone() {
		return timeZone;
	}

	public static TimeZone getTimeZoneForTimeframeDict(Dictionary pList) {
		// A missing key defaults to US/Central; the value Local uses the cached JVM default zone
		// from TimeZoneManager.
		String timeZoneString = pList.getString("timeZone", "US/Central");
		TimeZone timeZone;
		if (timeZoneString.equals("Local")) {
			timeZone = TimeZoneManager.getDefaultTimeZone();
		} else {
			timeZone = TimeZone.getTimeZone(timeZoneString);
		}
		// An Etc/GMT id that resolves to plain GMT is treated as invalid; fall back to US/Central.
		if (timeZone.getID().equals("GMT") && (timeZoneString.equals("Etc/GMT") || timeZoneString.equals("Etc/GMT+0"))) {
			Assert.fail("Invalid time zone provided for TimeFrame. Defaulting US/Central");
			timeZone = TimeZone.getTimeZone("US/Central");
		}
		return timeZone;
	}
}
