/*
 * Maps the type string of a time frame dictionary to a constructor from a fixed table and builds
 * the frame. An unknown, empty or missing type, or a constructor that throws, all yield a
 * NeverTimeFrame.
 */
package com.welronix.util.timing;

import com.welronix.util.Assert;
import com.welronix.util.Dictionary;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.util.HashMap;

public class TimeFrameFactory {
	private static HashMap<String, TimingTypeCreator> timeFrameCreators;
	static {
		timeFrameCreators = new HashMap<>();
		timeFrameCreators.put("weekly", WeeklyTimeFrame::new);
		timeFrameCreators.put("annual", AnnualTimeFrame::new);
		timeFrameCreators.put("daily", DailyTimeFrame::new);
		timeFrameCreators.put("once", OnceTimeFrame::new);
		timeFrameCreators.put("monthly", MonthlyTimeFrame::new);
		timeFrameCreators.put("never", NeverTimeFrame::new);
	}

	public static TimeFrame createTimeFrame(Dictionary pList) {
		String type = pList.getString("type", "");
		TimingTypeCreator timingTypeCreator = timeFrameCreators.get(type);
		if (timingTypeCreator != null) {
			try {
				return timingTypeCreator.Create(pList);
			} catch (Exception e) {
				// The exception is only recorded and control falls through, so a failing known
				// type also hits the invalid-type assertion below.
				FirebaseCrashlytics.getInstance().recordException(e);
			}
		}

		// An empty type skips the assertion and quietly yields NeverTimeFrame.
		if (!type.isEmpty()) {
			Assert.isTrue(false, "Invalid time frame type: %s", type);
		}
		return new NeverTimeFrame(pList);
	}

	private interface TimingTypeCreator {
		TimeFrame Create(Dictionary pList);
	}
}
