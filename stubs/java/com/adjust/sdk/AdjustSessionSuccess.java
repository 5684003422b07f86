// Stand-in for the Adjust SDK's AdjustSessionSuccess: a session was tracked.
package com.adjust.sdk;

public class AdjustSessionSuccess {
	public String message;
}
