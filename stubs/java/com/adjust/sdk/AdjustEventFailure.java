// Stand-in for the Adjust SDK's AdjustEventFailure: an event failed to be tracked.
package com.adjust.sdk;

public class AdjustEventFailure {
	public String message;
}
