// Stand-in for the Adjust SDK's AdjustSessionFailure: a session failed to be tracked.
package com.adjust.sdk;

public class AdjustSessionFailure {
	public String message;
}
