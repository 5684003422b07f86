/*
 * Yearly recurring window: each year it starts at a fixed month, day and hour in the configured
 * zone. It ends either after a fixed duration or at a configured month, day and hour.
 * calculateDates places this year's start against the reference date and steps back a year if the
 * reference falls before it. It then derives the end from whichever start is current.
 */
package com.welronix.util.timing;

import com.welronix.util.Dictionary;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Locale;

class AnnualTimeFrame extends AbstractTimeFrame {

	// monthOfYear values are zero-based: January is 0, etc.
	private final int monthOfYearStart;
	private final int monthOfYearEnd;
	private final int hourOfDayStart;
	private final int hourOfDayEnd;
	private final int dayOfMonthStart;
	private final int dayOfMonthEnd;
	private final long duration;

	AnnualTimeFrame(Dictionary pList) {
		int startMonth = pList.getInt("startMonth");
		this.monthOfYearStart = startMonth - 1;
		this.dayOfMonthStart = pList.getInt("startDay", 1);
		this.hourOfDayStart = pList.getInt("startHour", 0);
		// Duration is read in seconds and stored in milliseconds; the default 0 selects the
		// end-field path in calculateDates.
		this.duration = (long) (pList.getDouble("duration", 0.0) * 1000);

		// Without an end month, the event ends in the start month if an end day is given,
		// otherwise in the month after the start month.
		this.monthOfYearEnd = (pList.getInt("endMonth", !pList.containsKey("endDay") ? startMonth + 1 : startMonth) - 1) % 12;

		this.dayOfMonthEnd = pList.getInt("endDay", 1);
		this.hourOfDayEnd = pList.getInt("endHour", 0);

		timeZone = getTimeZoneForTimeframeDict(pList);
	}

	@Override
	protected void calculateDates(Date[] outputDates, Date referenceDate) {
		Calendar calendar = new GregorianCalendar(timeZone, Locale.US);

		calendar.setTimeInMillis(referenceDate.getTime());
		calendar.set(Calendar.MONTH, monthOfYearStart);
		calendar.set(Calendar.DAY_OF_MONTH, dayOfMonthStart);
		calendar.set(Calendar.HOUR_OF_DAY, hourOfDayStart);
		calendar.set(Calendar.MINUTE, 0);
		calendar.set(Calendar.SECOND, 0);
		calendar.set(Calendar.MILLISECOND, 0);
		Date date = calendar.getTime();

		// Before this year's start, that start is the next one and the running period began a year
		// earlier; otherwise the next start is a year ahead.
		if (referenceDate.before(date)) {
			outputDates[0] = date;
			calendar.add(Calendar.YEAR, -1);
			date = calendar.getTime();
		} else {
			calendar.add(Calendar.YEAR, +1);
			outputDates[0] = calendar.getTime();
		}

		if (duration == 0) {
			calendar.setTimeInMillis(date.getTime());
			calendar.set(Calendar.MONTH, monthOfYearEnd);
			calendar.set(Calendar.DAY_OF_MONTH, dayOfMonthEnd);
			calendar.set(Calendar.HOUR_OF_DAY, hourOfDayEnd);
			// An end earlier than the start belongs to the following year: start Dec 20 with end
			// Jan 5 first yields Jan 5 of the start's year, which is rolled forward to the next
			// January.
			if (calendar.getTime().before(date))
				calendar.add(Calendar.YEAR, 1);
			outputDates[1] = calendar.getTime();
		} else {
			// A non-zero duration takes precedence over endDay and endMonth.
			outputDates[1] = new Date(date.getTime() + duration);
		}
	}
}
