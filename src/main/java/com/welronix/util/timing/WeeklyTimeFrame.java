/*
 * Recurring weekly window that starts on a fixed weekday and hour in the configured zone and lasts
 * a duration in seconds, which is read without a default.
 */
package com.welronix.util.timing;

import com.welronix.util.Dictionary;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Locale;

public class WeeklyTimeFrame extends AbstractTimeFrame {
    /**
     * dayOfWeekStart is 1-7. 1 means Sunday.
     */
    private final int dayOfWeekStart;

    /**
     * hourOfDayStart is 24-hour based. 4 means 4 AM.
     */
    private final int hourOfDayStart;
    private final long duration;

    public WeeklyTimeFrame(Dictionary pList) {
        this.dayOfWeekStart = pList.getInt("startDay");
        this.hourOfDayStart = pList.getInt("startHour");
        this.duration = (long) (pList.getDouble("duration") * 1000);
        timeZone = getTimeZoneForTimeframeDict(pList);
    }

    @Override
    protected void calculateDates(Date[] outputDates, Date referenceDate) {
        Calendar calendar = new GregorianCalendar(timeZone, Locale.US);

        calendar.setTimeInMillis(referenceDate.getTime());
        // Index is the zero-based week of the month containing the reference date.
        index = calendar.get(Calendar.WEEK_OF_MONTH) - 1;
        // Moves to the given weekday within the reference date's calendar week, which for
        // Locale.US runs Sunday to Saturday.
        calendar.set(Calendar.DAY_OF_WEEK, dayOfWeekStart);
        calendar.set(Calendar.HOUR_OF_DAY, hourOfDayStart);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        Date date = calendar.getTime();

        // Example with startDay 2 and startHour 9: a Sunday reference lies before that week's
        // Monday 9 AM, so that Monday is next and the running period began the previous Monday.
        if (referenceDate.before(date)) {
            outputDates[0] = date;
            calendar.add(Calendar.WEEK_OF_YEAR, -1);
            date = calendar.getTime();
        } else {
            calendar.add(Calendar.WEEK_OF_YEAR, +1);
            outputDates[0] = calendar.getTime();
        }

        outputDates[1] = new Date(date.getTime() + duration);
    }
}
