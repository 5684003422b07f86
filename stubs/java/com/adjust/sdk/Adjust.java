// Stand-in for the Adjust SDK (v4) entry point. The Adjust servers are not reachable here: events
// are taken but never sent, so no tracking callback is ever called.
package com.adjust.sdk;

public final class Adjust {
	private Adjust() {
	}

	public static void onCreate(AdjustConfig config) {
	}

	public static void onResume() {
	}

	public static void onPause() {
	}

	public static void trackEvent(AdjustEvent event) {
	}
}
