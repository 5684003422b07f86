// Stand-in for the Adjust SDK's AdjustEvent: an event to track. Events are never sent here.
package com.adjust.sdk;

public class AdjustEvent {
	public AdjustEvent(String eventToken) {
	}

	public void addCallbackParameter(String key, String value) {
	}
}
