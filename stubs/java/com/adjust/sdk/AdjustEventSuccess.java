// Stand-in for the Adjust SDK's AdjustEventSuccess: an event was tracked.
package com.adjust.sdk;

public class AdjustEventSuccess {
	public String message;
}
