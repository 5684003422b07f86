/*
 * Single fixed window parsed from local date-time strings in the configured zone. It ends at an
 * explicit end or after a duration in seconds, one day by default. Before the start only the next
 * start is reported, within the window only the end, and afterwards neither.
 */
package com.welronix.util.timing;

import com.welronix.util.Dictionary;
import com.welronix.util.Log;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

class OnceTimeFrame extends AbstractTimeFrame {

	private Date startDate;
	private long duration;

	OnceTimeFrame(Dictionary pList) {
		DateFormat inFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.ROOT);
		try {
			String dateString = pList.getString("start");
			String endDateString = pList.getString("end");
			timeZone = getTimeZoneForTimeframeDict(pList);
			inFormat.setTimeZone(timeZone);
			Date date = inFormat.parse(dateString);
			startDate = date;
			if (endDateString != null) {
				duration = inFormat.parse(endDateString).getTime() - date.getTime();
			} else {
				duration = (long) (pList.getDouble("duration", 24 * 60 * 60) * 1000);
			}
		} catch (ParseException e) {
			// Any parse failure, of start or end, moves the start to the epoch with duration left
			// at 0, so later reference dates get no next start and no end.
			Log.tagE("OnceTimeFrame", "Invalid start date in time frame: %s", e, pList.getString("start"));
			startDate = new Date(0);
		}

	}

	@Override
	protected void calculateDates(Date[] outputDates, Date referenceDate) {

		if (referenceDate.before(startDate)) {
			// We haven't started yet.
			outputDates[0] = startDate;
			outputDates[1] = null;
		} else {
			// In the fixed frame
			outputDates[0] = null;
			Date endDate = new Date(startDate.getTime() + duration);
			if (referenceDate.before(endDate))
				outputDates[1] = endDate;
			else
				outputDates[1] = null;
		}
	}
}
