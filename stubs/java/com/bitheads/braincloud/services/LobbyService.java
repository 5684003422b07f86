// Stand-in for brainCloud's LobbyService (braincloud-java): matchmaking lobbies. The server is not
// reachable here, so each request's callback gets a network error (see BrainCloudClient).
package com.bitheads.braincloud.services;

import com.bitheads.braincloud.client.BrainCloudClient;
import com.bitheads.braincloud.client.IServerCallback;
import com.bitheads.braincloud.client.ServiceName;
import com.bitheads.braincloud.client.ServiceOperation;

import java.util.ArrayList;

/**
 * Each lobby method drops all of its arguments except the callback, whereas brainCloud sends them
 * as the request's data to the server.
 */
public class LobbyService {
	private final BrainCloudClient client;

	public LobbyService(BrainCloudClient client) {
		this.client = client;
	}

	public void createLobby(String lobbyType, int rating, ArrayList<String> otherUserCxIds, boolean isReady, String extraJson, String teamCode, String jsonSettings, IServerCallback callback) {
		client.sendRequest(ServiceName.lobby, ServiceOperation.CREATE_LOBBY, callback);
	}

	public void findOrCreateLobby(String lobbyType, int rating, int maxSteps, String jsonAlgo, String jsonFilter, ArrayList<String> otherUserCxIds, String jsonSettings, boolean isReady, String extraJson, String teamCode, IServerCallback callback) {
		client.sendRequest(ServiceName.lobby, ServiceOperation.FIND_OR_CREATE_LOBBY, callback);
	}

	public void joinLobby(String lobbyId, boolean isReady, String extraJson, String teamCode, ArrayList<String> otherUserCxIds, IServerCallback callback) {
		client.sendRequest(ServiceName.lobby, ServiceOperation.JOIN_LOBBY, callback);
	}

	public void leaveLobby(String lobbyId, IServerCallback callback) {
		client.sendRequest(ServiceName.lobby, ServiceOperation.LEAVE_LOBBY, callback);
	}

	public void cancelFindRequest(String lobbyType, String cxId, IServerCallback callback) {
		client.sendRequest(ServiceName.lobby, ServiceOperation.CANCEL_FIND_REQUEST, callback);
	}
}
