// Stand-in for the Flurry Analytics SDK's FlurryAgentListener.
package com.flurry.android;

public interface FlurryAgentListener {
	void onSessionStarted();
}
