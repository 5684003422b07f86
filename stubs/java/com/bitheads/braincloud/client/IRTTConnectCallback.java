// Stand-in for brainCloud's IRTTConnectCallback (braincloud-java): the outcome of connecting to
// real-time messaging.
package com.bitheads.braincloud.client;

public interface IRTTConnectCallback {
	void rttConnectSuccess();

	void rttConnectFailure(String errorMessage);
}
