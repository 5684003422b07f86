// Stand-in for brainCloud's PushNotificationService (braincloud-java): push notification registration. The server is not
// reachable here, so each request's callback gets a network error (see BrainCloudClient).
package com.bitheads.braincloud.services;

import com.bitheads.braincloud.client.BrainCloudClient;
import com.bitheads.braincloud.client.IServerCallback;
import com.bitheads.braincloud.client.Platform;
import com.bitheads.braincloud.client.ServiceName;
import com.bitheads.braincloud.client.ServiceOperation;

public class PushNotificationService {
	private final BrainCloudClient client;

	public PushNotificationService(BrainCloudClient client) {
		this.client = client;
	}

	public void registerPushNotificationToken(Platform platform, String token, IServerCallback callback) {
		client.sendRequest(ServiceName.pushNotification, ServiceOperation.REGISTER, callback);
	}
}
