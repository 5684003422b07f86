/*
 * Time frame with no start and no end, so it never reads active; the factory also returns it for
 * unknown or empty types.
 */
package com.welronix.util.timing;

import com.welronix.util.Dictionary;

import java.util.Date;
import java.util.TimeZone;

public class NeverTimeFrame extends AbstractTimeFrame {
	public NeverTimeFrame(Dictionary pList) {
	}

	@Override
	protected void calculateDates(Date[] outputDates, Date referenceDate) {
		outputDates[1] = null;
		outputDates[0] = null;
		timeZone = TimeZone.getTimeZone("US/Central");
	}
}
