// Stand-in for brainCloud's PresenceService (braincloud-java): users' presence. The server is not
// reachable here, so each request's callback gets a network error (see BrainCloudClient).
package com.bitheads.braincloud.services;

import com.bitheads.braincloud.client.BrainCloudClient;
import com.bitheads.braincloud.client.IServerCallback;
import com.bitheads.braincloud.client.ServiceName;
import com.bitheads.braincloud.client.ServiceOperation;

import java.util.ArrayList;

public class PresenceService {
	private final BrainCloudClient client;

	public PresenceService(BrainCloudClient client) {
		this.client = client;
	}

	public void getPresenceOfUsers(ArrayList<String> profileIds, boolean includeOffline, IServerCallback callback) {
		client.sendRequest(ServiceName.presence, ServiceOperation.GET_PRESENCE_OF_USERS, callback);
	}

	public void updateActivity(String jsonActivity, IServerCallback callback) {
		client.sendRequest(ServiceName.presence, ServiceOperation.UPDATE_ACTIVITY, callback);
	}
}
