// Stand-in for brainCloud's PlayerStateService (braincloud-java): the signed-in user's state. The server is not
// reachable here, so each request's callback gets a network error (see BrainCloudClient).
package com.bitheads.braincloud.services;

import com.bitheads.braincloud.client.BrainCloudClient;
import com.bitheads.braincloud.client.IServerCallback;
import com.bitheads.braincloud.client.ServiceName;
import com.bitheads.braincloud.client.ServiceOperation;

public class PlayerStateService {
	private final BrainCloudClient client;

	public PlayerStateService(BrainCloudClient client) {
		this.client = client;
	}

	public void updateAttributes(String jsonAttributes, boolean wipeExisting, IServerCallback callback) {
		client.sendRequest(ServiceName.playerState, ServiceOperation.UPDATE_ATTRIBUTES, callback);
	}

	public void updateName(String name, IServerCallback callback) {
		client.sendRequest(ServiceName.playerState, ServiceOperation.UPDATE_NAME, callback);
	}
}
