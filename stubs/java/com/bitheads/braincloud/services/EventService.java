// Stand-in for brainCloud's EventService (braincloud-java): events sent between users. The server is not
// reachable here, so each request's callback gets a network error (see BrainCloudClient).
package com.bitheads.braincloud.services;

import com.bitheads.braincloud.client.BrainCloudClient;
import com.bitheads.braincloud.client.IServerCallback;
import com.bitheads.braincloud.client.ServiceName;
import com.bitheads.braincloud.client.ServiceOperation;

public class EventService {
	private final BrainCloudClient client;

	public EventService(BrainCloudClient client) {
		this.client = client;
	}

	public void getEvents(IServerCallback callback) {
		client.sendRequest(ServiceName.event, ServiceOperation.GET_EVENTS, callback);
	}

	public void sendEvent(String toProfileId, String eventType, String jsonEventData, IServerCallback callback) {
		client.sendRequest(ServiceName.event, ServiceOperation.SEND, callback);
	}

	public void deleteIncomingEvent(String evId, IServerCallback callback) {
		client.sendRequest(ServiceName.event, ServiceOperation.DELETE_INCOMING, callback);
	}
}
