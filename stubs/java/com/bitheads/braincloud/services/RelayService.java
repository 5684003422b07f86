// Stand-in for brainCloud's RelayService (braincloud-java): messages between the players of a
// room through a relay server. The server is not reachable here, so connecting fails (at the next
// runCallbacks()) and no message is sent or received.
package com.bitheads.braincloud.services;

import com.bitheads.braincloud.client.BrainCloudClient;
import com.bitheads.braincloud.client.IRelayCallback;
import com.bitheads.braincloud.client.IRelayConnectCallback;
import com.bitheads.braincloud.client.IRelaySystemCallback;
import com.bitheads.braincloud.client.RelayConnectionType;

import org.json.JSONObject;

public class RelayService {
	public static final int CHANNEL_HIGH_PRIORITY_1 = 0;

	private final BrainCloudClient client;

	public RelayService(BrainCloudClient client) {
		this.client = client;
	}

	public void connect(RelayConnectionType connectionType, JSONObject options, IRelayConnectCallback callback) {
		client.deliver(() -> callback.relayConnectFailure("Unable to connect: the relay server is not reachable"));
	}

	public void disconnect() {
	}

	public void registerRelayCallback(IRelayCallback callback) {
	}

	public void registerSystemCallback(IRelaySystemCallback callback) {
	}

	public void deregisterRelayCallback() {
	}

	public void deregisterSystemCallback() {
	}

	public void sendToAll(byte[] data, boolean reliable, boolean ordered, int channel) {
	}
}
