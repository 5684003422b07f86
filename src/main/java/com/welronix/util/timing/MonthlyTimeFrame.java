/*
 * Monthly recurring window whose start day, start hour and duration may differ per month, each
 * held as a 12-entry list indexed by zero-based month. getStartDate builds one month's start, and
 * optionally its end, normalizing month offsets across year boundaries. calculateDates uses it for
 * the reference month and its neighbour to pick the next start, the current end and the index.
 */
package com.welronix.util.timing;

import com.welronix.util.Dictionary;
import com.welronix.util.PropertyListFetcher;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Locale;

class MonthlyTimeFrame extends AbstractTimeFrame {

	private final List dayOfMonthStart;
	private final List hourOfDayStart;
	private final List duration;

	MonthlyTimeFrame(Dictionary pList) {
		dayOfMonthStart = fillOutList(pList.getList("startDay", Collections.emptyList()), 1);
		hourOfDayStart = fillOutList(pList.getList("startHour", Collections.emptyList()), 0);
		// The -1 default makes every month last until the next month's start.
		duration = fillOutList(pList.getList("duration", Collections.emptyList()), -1L);

		timeZone = getTimeZoneForTimeframeDict(pList);
	}

	/**
	 * Pads to exactly 12 entries by repeating the last given value, or the default when empty, and
	 * drops entries past the twelfth. For example, startDay [1, 15] becomes 1 for January and 15
	 * for every later month; a 12-entry input is returned as is.
	 */
	private static <T> List<T> fillOutList(List<T> input, T defaultObject) {
		if (input.size() == 12)
			return input;
		List<T> list = new ArrayList(input);
		if (input.size() > 12) {
			list = list.subList(0, 12);
		} else {
			if (input.size() != 0)
				defaultObject = input.get(input.size() - 1);
			for (int i = input.size(); i < 12; i++)
				list.add(defaultObject);
		}
		return list;
	}

	private Date getStartDate(int month, int year, Date outputDates[]) {
		// Brings month into 0..11 while shifting the year: month -1 of 2024 becomes 11 of 2023.
		while (month < 0) {
			month += 12;
			year--;
		}
		while (month > 11) {
			month -= 12;
			year++;
		}
		Calendar calendar = new GregorianCalendar(timeZone, Locale.US);

		calendar.set(Calendar.YEAR, year);
		calendar.set(Calendar.MONTH, month);
		calendar.set(Calendar.DAY_OF_MONTH, PropertyListFetcher.convertToInt(dayOfMonthStart.get(month), 1));
		calendar.set(Calendar.HOUR_OF_DAY, PropertyListFetcher.convertToInt(hourOfDayStart.get(month), 0));
		calendar.set(Calendar.MINUTE, 0);
		calendar.set(Calendar.SECOND, 0);
		calendar.set(Calendar.MILLISECOND, 0);
		Date date = calendar.getTime();

		// Callers pass null when only the start is needed, which also stops the recursion below
		// after one level.
		if (outputDates != null) {
			// Durations are in seconds; entries are converted through PropertyListFetcher, falling
			// back to 0.
			long durationToUse = 1000 * PropertyListFetcher.convertToLong(duration.get(month), 0);
			if (durationToUse < 0) {
				// A negative duration lasts until the next month's start.
				outputDates[0] = getStartDate(month + 1, year, null);
			} else {
				outputDates[0] = new Date(date.getTime() + durationToUse);
			}
		}

		return date;
	}

	@Override
	protected void calculateDates(Date[] outputDates, Date referenceDate) {
		Calendar calendar = new GregorianCalendar(TimeZoneManager.getDefaultTimeZone(), Locale.US);

		calendar.setTimeInMillis(referenceDate.getTime());
		int month = calendar.get(Calendar.MONTH);
		int year = calendar.get(Calendar.YEAR);

		Date startOfMonth[] = new Date[1];
		Date date = getStartDate(month, year, startOfMonth);
		Date endOfMonth[] = new Date[1];

		// Before this month's start, that start is next and the current period is last month's;
		// the recursive call overwrites startOfMonth with last month's end. Otherwise next month's
		// start is next and this month's end stands.
		if (referenceDate.before(date)) {
			outputDates[0] = date;
			endOfMonth[0] = startOfMonth[0];
			date = getStartDate(month - 1, year, startOfMonth);
		} else {
			outputDates[0] = getStartDate(month + 1, year, endOfMonth);
		}
		outputDates[1] = startOfMonth[0];

		calendar.setTime(date);
		// Index is the zero-based month of the period's start, not of the reference date.
		index = calendar.get(Calendar.MONTH);
	}
}
