// Stand-in for brainCloud's FriendService (braincloud-java): finding other users. The server is not
// reachable here, so each request's callback gets a network error (see BrainCloudClient).
package com.bitheads.braincloud.services;

import com.bitheads.braincloud.client.AuthenticationType;
import com.bitheads.braincloud.client.BrainCloudClient;
import com.bitheads.braincloud.client.IServerCallback;
import com.bitheads.braincloud.client.ServiceName;
import com.bitheads.braincloud.client.ServiceOperation;

/**
 * Every method here ignores all of its arguments except the callback, while brainCloud puts them
 * into the request it sends.
 */
public class FriendService {
	private final BrainCloudClient client;

	public FriendService(BrainCloudClient client) {
		this.client = client;
	}

	public void findUsersByExactName(String searchText, int maxResults, IServerCallback callback) {
		client.sendRequest(ServiceName.friend, ServiceOperation.FIND_USERS_BY_EXACT_NAME, callback);
	}

	public void getExternalIdForProfileId(String profileId, String authenticationType, IServerCallback callback) {
		client.sendRequest(ServiceName.friend, ServiceOperation.GET_EXTERNAL_ID_FOR_PROFILE_ID, callback);
	}

	public void getProfileInfoForCredential(String externalId, AuthenticationType authenticationType, IServerCallback callback) {
		client.sendRequest(ServiceName.friend, ServiceOperation.GET_PROFILE_INFO_FOR_CREDENTIAL, callback);
	}

	public void getUsersOnlineStatus(String[] profileIds, IServerCallback callback) {
		client.sendRequest(ServiceName.friend, ServiceOperation.GET_USERS_ONLINE_STATUS, callback);
	}
}
