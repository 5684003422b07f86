/*
 * Recurring daily window that starts at a fixed hour in the configured zone and lasts a fixed
 * duration in seconds, 24 hours unless set.
 */
package com.welronix.util.timing;

import com.welronix.util.Dictionary;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Locale;

class DailyTimeFrame extends AbstractTimeFrame {
	/**
	 * hourOfDayStart is 24-hour based. 4 means 4 AM.
	 */
	private final int hourOfDayStart;
	private final long duration;

	public DailyTimeFrame(Dictionary pList) {
		this.hourOfDayStart = pList.getInt("startHour");
		this.duration = (long) (pList.getDouble("duration", 24 * 60 * 60) * 1000);
		timeZone = getTimeZoneForTimeframeDict(pList);
	}

	@Override
	protected void calculateDates(Date[] outputDates, Date referenceDate) {
		Calendar calendar = new GregorianCalendar(timeZone, Locale.US);

		calendar.setTimeInMillis(referenceDate.getTime());
		// Index is the weekday of the reference date itself, Sunday 0 through Saturday 6.
		index = calendar.get(Calendar.DAY_OF_WEEK) - 1;
		calendar.set(Calendar.HOUR_OF_DAY, hourOfDayStart);
		calendar.set(Calendar.MINUTE, 0);
		calendar.set(Calendar.SECOND, 0);
		calendar.set(Calendar.MILLISECOND, 0);
		Date date = calendar.getTime();

		// Example with startHour 4: a 2 AM reference lies before today's 4 AM, so today's 4 AM is
		// next and the running period began yesterday at 4 AM. With the default duration it ends
		// today at 4 AM.
		if (referenceDate.before(date)) {
			outputDates[0] = date;
			calendar.add(Calendar.DAY_OF_YEAR, -1);
			date = calendar.getTime();
		} else {
			calendar.add(Calendar.DAY_OF_YEAR, +1);
			outputDates[0] = calendar.getTime();
		}

		outputDates[1] = new Date(date.getTime() + duration);
	}
}
