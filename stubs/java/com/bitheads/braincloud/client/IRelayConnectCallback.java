// Stand-in for brainCloud's IRelayConnectCallback (braincloud-java): the outcome of connecting to
// a relay server.
package com.bitheads.braincloud.client;

import org.json.JSONObject;

public interface IRelayConnectCallback {
	void relayConnectSuccess(JSONObject jsonData);

	void relayConnectFailure(String errorMessage);
}
