// Stand-in for Google Analytics v4's Tracker. The service is retired, so hits are taken but never
// sent.
package com.google.android.gms.analytics;

import java.util.Map;

public class Tracker {
	Tracker() {
	}

	public void setAnonymizeIp(boolean anonymize) {
	}

	public void enableAdvertisingIdCollection(boolean enabled) {
	}

	public void setScreenName(String screenName) {
	}

	public void send(Map<String, String> params) {
	}
}
