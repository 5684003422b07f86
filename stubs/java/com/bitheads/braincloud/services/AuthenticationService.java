// Stand-in for brainCloud's AuthenticationService (braincloud-java): signing in. The server is not
// reachable here, so each request's callback gets a network error (see BrainCloudClient).
package com.bitheads.braincloud.services;

import com.bitheads.braincloud.client.BrainCloudClient;
import com.bitheads.braincloud.client.IServerCallback;
import com.bitheads.braincloud.client.ServiceName;
import com.bitheads.braincloud.client.ServiceOperation;

public class AuthenticationService {
	private final BrainCloudClient client;

	public AuthenticationService(BrainCloudClient client) {
		this.client = client;
	}

	public void authenticateGoogle(String googleUserId, String serverAuthCode, boolean forceCreate, IServerCallback callback) {
		client.sendRequest(ServiceName.authenticationV2, ServiceOperation.AUTHENTICATE, callback);
	}

	/** The profile id of the signed-in user: null, as no one is signed in. */
	public String getProfileId() {
		return null;
	}
}
