package com.welronix.util.timing;

import java.util.Date;
import java.util.TimeZone;

/**
 * The Interface for code to determine "when" something is active/valid/etc. Things that have event like behaviors can
 * use an instance of this to determine current/all upcoming active dates.
 */
public interface TimeFrame {
	/**
	 * True if the dictionary is currently in a valid period according to the data we were constructed with
	 * 
	 * @param date
	 *            The date we want to reference
	 * @return True if the dictionary is currently in a valid period
	 */
	boolean isActive(Date date);

	/**
	 * Gets the end time of the current or most recent period according to the data we were constructed with
	 * 
	 * @param date
	 *            The date we want to reference
	 * @return the Date when the period ends, or null if there is none. This returns when the period ends, not
	 *         when the schedule ends.
	 */
	Date getEndDate(Date date);

	/**
	 * Gets the start of the next period according to the data we were constructed with
	 * 
	 * @return the Date when the next valid period starts or null if there is none
	 */
	Date getNextStartDate(Date date);

	/**
	 * Gets an integer that identifies the period (for example, the day of the week, or month). Daily events give the
	 * dayOfWeek (for example Sunday:0, Monday: 1, etc. and Monthly events make January: 0, February:1, etc)
	 */
	int getIndex(Date date);

	/**
	 * Zone in which the configured start days and hours are interpreted.
	 */
	TimeZone getTimeZone();
}
