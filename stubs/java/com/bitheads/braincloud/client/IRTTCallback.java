// Stand-in for brainCloud's IRTTCallback (braincloud-java): a real-time message.
package com.bitheads.braincloud.client;

import org.json.JSONObject;

public interface IRTTCallback {
	void rttCallback(JSONObject message);
}
