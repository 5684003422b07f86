// Stand-in for brainCloud's BrainCloudWrapper (braincloud-java): the entry point to the client and
// its services. The brainCloud server is not reachable here.
package com.bitheads.braincloud.client;

import android.content.Context;

import com.bitheads.braincloud.services.AuthenticationService;
import com.bitheads.braincloud.services.EventService;
import com.bitheads.braincloud.services.FriendService;
import com.bitheads.braincloud.services.LobbyService;
import com.bitheads.braincloud.services.PlayerStateService;
import com.bitheads.braincloud.services.PresenceService;
import com.bitheads.braincloud.services.PushNotificationService;
import com.bitheads.braincloud.services.RelayService;
import com.bitheads.braincloud.services.RTTService;

public class BrainCloudWrapper {
	private final BrainCloudClient client = new BrainCloudClient();

	/** Takes the app's id, secret and version; nothing is sent with them, as the server is not reachable. */
	public void initialize(String appId, String secretKey, String appVersion) {
	}

	public void setContext(Context context) {
	}

	public BrainCloudClient getClient() {
		return client;
	}

	public AuthenticationService getAuthenticationService() {
		return client.getAuthenticationService();
	}

	public PlayerStateService getPlayerStateService() {
		return client.getPlayerStateService();
	}

	public PushNotificationService getPushNotificationService() {
		return client.getPushNotificationService();
	}

	public RTTService getRTTService() {
		return client.getRTTService();
	}

	public EventService getEventService() {
		return client.getEventService();
	}

	public FriendService getFriendService() {
		return client.getFriendService();
	}

	public PresenceService getPresenceService() {
		return client.getPresenceService();
	}

	public LobbyService getLobbyService() {
		return client.getLobbyService();
	}

	public RelayService getRelayService() {
		return client.getRelayService();
	}
}
