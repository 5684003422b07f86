package com.welronix.pbachallenge.gameservices.questevents;

import com.welronix.util.Dictionary;

/**
 * Builds the EventInfo for one quest event read from the quest configuration.
 */
interface EventInfoFactory {
	/**
	 * Returns null when the settings do not describe a usable event.
	 */
	EventInfo createEventInfo(String eventName, int uniquesBits, Dictionary settings);
}
