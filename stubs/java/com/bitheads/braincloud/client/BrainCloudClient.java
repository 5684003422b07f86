// Stand-in for brainCloud's BrainCloudClient (braincloud-java). The brainCloud server is not
// reachable here: every request fails with a network error, delivered like a real response by the
// next runCallbacks() on the thread that calls it.
package com.bitheads.braincloud.client;

import com.bitheads.braincloud.services.AuthenticationService;
import com.bitheads.braincloud.services.EventService;
import com.bitheads.braincloud.services.FriendService;
import com.bitheads.braincloud.services.LobbyService;
import com.bitheads.braincloud.services.PlayerStateService;
import com.bitheads.braincloud.services.PresenceService;
import com.bitheads.braincloud.services.PushNotificationService;
import com.bitheads.braincloud.services.RelayService;
import com.bitheads.braincloud.services.RTTService;

import java.util.ArrayList;
import java.util.List;

public class BrainCloudClient {
	/** brainCloud's status code for a request that got no answer from the server. */
	private static final int CLIENT_NETWORK_ERROR = 900;
	/** brainCloud's reason code for a request that timed out. */
	private static final int CLIENT_NETWORK_ERROR_TIMEOUT = 90001;
	private static final String NETWORK_ERROR = "{\"status\":900,\"reason_code\":90001,\"status_message\":\"Network error: the brainCloud server is not reachable\"}";

	private final List<Runnable> responses = new ArrayList<>();
	private final AuthenticationService authenticationService = new AuthenticationService(this);
	private final PlayerStateService playerStateService = new PlayerStateService(this);
	private final PushNotificationService pushNotificationService = new PushNotificationService(this);
	private final RTTService rttService = new RTTService(this);
	private final EventService eventService = new EventService(this);
	private final FriendService friendService = new FriendService(this);
	private final PresenceService presenceService = new PresenceService(this);
	private final LobbyService lobbyService = new LobbyService(this);
	private final RelayService relayService = new RelayService(this);

	BrainCloudClient() {
	}

	public void enableLogging(boolean enable) {
	}

	/** Always false: no authentication reaches the server. */
	public boolean isAuthenticated() {
		return false;
	}

	/** Drops the session and any response not yet delivered. */
	public void resetCommunication() {
		synchronized (responses) {
			responses.clear();
		}
	}

	/** Delivers the responses that have arrived since the last call, on the calling thread. */
	public void runCallbacks() {
		List<Runnable> due;
		synchronized (responses) {
			due = new ArrayList<>(responses);
			responses.clear();
		}
		for (Runnable response : due) {
			response.run();
		}
	}

	/** Sends a request: its callback, if any, gets the network error at the next runCallbacks(). */
	public void sendRequest(ServiceName service, ServiceOperation operation, IServerCallback callback) {
		if (callback != null) {
			deliver(() -> callback.serverError(service, operation, CLIENT_NETWORK_ERROR, CLIENT_NETWORK_ERROR_TIMEOUT, NETWORK_ERROR));
		}
	}

	/** Queues a response for the next runCallbacks(). */
	public void deliver(Runnable response) {
		synchronized (responses) {
			responses.add(response);
		}
	}

	public AuthenticationService getAuthenticationService() {
		return authenticationService;
	}

	public PlayerStateService getPlayerStateService() {
		return playerStateService;
	}

	public PushNotificationService getPushNotificationService() {
		return pushNotificationService;
	}

	public RTTService getRTTService() {
		return rttService;
	}

	public EventService getEventService() {
		return eventService;
	}

	public FriendService getFriendService() {
		return friendService;
	}

	public PresenceService getPresenceService() {
		return presenceService;
	}

	public LobbyService getLobbyService() {
		return lobbyService;
	}

	public RelayService getRelayService() {
		return relayService;
	}
}
