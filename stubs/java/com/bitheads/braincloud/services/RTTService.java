// Stand-in for brainCloud's RTTService (braincloud-java): real-time messaging. The server is not
// reachable here, so connecting fails (at the next runCallbacks()) and no message ever arrives.
package com.bitheads.braincloud.services;

import com.bitheads.braincloud.client.BrainCloudClient;
import com.bitheads.braincloud.client.IRTTCallback;
import com.bitheads.braincloud.client.IRTTConnectCallback;

public class RTTService {
	private final BrainCloudClient client;

	public RTTService(BrainCloudClient client) {
		this.client = client;
	}

	public void enableRTT(IRTTConnectCallback callback) {
		client.deliver(() -> callback.rttConnectFailure("Unable to connect: the brainCloud server is not reachable"));
	}

	public void disableRTT() {
	}

	/** Always false: no connection is ever made. */
	public boolean getRTTEnabled() {
		return false;
	}

	/** The connection's id: null, as there is no connection. */
	public String getRTTConnectionId() {
		return null;
	}

	public void registerRTTEventCallback(IRTTCallback callback) {
	}

	public void registerRTTLobbyCallback(IRTTCallback callback) {
	}
}
