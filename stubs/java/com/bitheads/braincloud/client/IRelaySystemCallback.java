// Stand-in for brainCloud's IRelaySystemCallback (braincloud-java): a relay server event.
package com.bitheads.braincloud.client;

import org.json.JSONObject;

public interface IRelaySystemCallback {
	void relaySystemCallback(JSONObject jsonData);
}
