/*
 * Time frame with no next start and a fixed far-future end, so every earlier reference date reads
 * active.
 */
package com.welronix.util.timing;

import com.welronix.util.Dictionary;

import java.util.Date;
import java.util.TimeZone;

public class AlwaysTimeFrame extends AbstractTimeFrame {

	public AlwaysTimeFrame(Dictionary pList) {
	}

	@Override
	protected void calculateDates(Date[] outputDates, Date referenceDate) {
		outputDates[0] = null;
		// Far-future end date: Jan 1, 3000 UTC.
		outputDates[1] = new Date(32503680000000L);
		// The zone is assigned only during a calculation, so getTimeZone returns null until a date
		// query has run.
		timeZone = TimeZone.getTimeZone("US/Central");
	}
}
