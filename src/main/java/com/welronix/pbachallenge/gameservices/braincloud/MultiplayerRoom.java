package com.welronix.pbachallenge.gameservices.braincloud;

import com.bitheads.braincloud.client.IRelayConnectCallback;
import com.bitheads.braincloud.client.RelayConnectionType;
import com.bitheads.braincloud.services.RelayService;
import com.welronix.system.ConcreteApplication;
import com.welronix.ui.Director;
import com.welronix.util.Dictionary;
import com.welronix.util.Log;
import com.welronix.util.Notification;
import com.welronix.util.NotificationCenter;

import java.util.Collections;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A game with one opponent in a full brainCloud lobby. The lobby's ROOM_READY event names the relay
 * server; once joined, this room connects to it, and game messages travel through the relay. The
 * room is CONNECTED while the opponent is connected to the same relay.
 */
public class MultiplayerRoom extends com.welronix.pbachallenge.gameservices.multiplayer.MultiplayerRoom {
	private static final String TAG = "PBA-brainCloud";

	private final RemoteParticipant opponent;
	/**
	 * The ROOM_READY data for this lobby, or null until it arrives.
	 */
	private JSONObject server;
	private boolean opponentConnected;
	private boolean appInBackground;
	private boolean disconnectedInBackground;
	private final Runnable onPause = () -> appInBackground = true;
	private final Runnable onResume = () -> appInBackground = false;

	/**
	 * The room observes its lobby from creation on, because ROOM_READY may arrive before join().
	 */
	MultiplayerRoom(RemoteParticipant opponent, String roomID) {
		this.opponent = opponent;
		this.roomID = roomID;
		if (opponent.getInvited()) {
			invitedPlayerIDs = Collections.singletonList(opponent.getRivalID());
		}
		NotificationCenter.getDefaultCenter().addObserver(this, "roomReady", MultiplayerManager.ROOM_READY_NOTIFICATION, null);
		NotificationCenter.getDefaultCenter().addObserver(this, "lobbyDisbanded", MultiplayerManager.LOBBY_DISBANDED_NOTIFICATION, null);
		ConcreteApplication.getConcreteApplication().runBeforePause(onPause);
		ConcreteApplication.getConcreteApplication().runBeforeResume(onResume);
	}

	private RelayService relay() {
		return BrainCloudInterface.getInstance().getBcWrapper().getRelayService();
	}

	/**
	 * Made reachable from the MultiplayerManager of this package, which starts the join.
	 */
	@Override
	protected void startJoin() {
		super.startJoin();
	}

	private void roomReady(Notification notification) {
		JSONObject data = (JSONObject) notification.getUserInfo().get("data");
		if (data == null || !roomID.equals(data.optString("lobbyId"))) {
			return;
		}
		server = data;
		if (getRoomState() == State.JOINING) {
			connect();
		}
	}

	/**
	 * The lobby is disbanded once its room is ready, too. Without the room's server, the game
	 * could not start.
	 */
	private void lobbyDisbanded(Notification notification) {
		if (server == null && getRoomState().ordinal() < State.JOINED.ordinal()) {
			fail(FAILED_TO_JOIN_NOTIFICATION, "The game could not be started.");
		}
	}

	@Override
	protected void doJoin() {
		if (server != null) {
			connect();
		}
	}

	private void connect() {
		JSONObject options = new JSONObject();
		try {
			JSONObject connectData = server.getJSONObject("connectData");
			options.put("ssl", false);
			options.put("host", connectData.getString("address"));
			options.put("port", connectData.getJSONObject("ports").getInt("tcp"));
			options.put("passcode", server.getString("passcode"));
			options.put("lobbyId", roomID);
		} catch (JSONException e) {
			Log.tagE(TAG, "Bad room server data", e);
			fail(FAILED_TO_JOIN_NOTIFICATION, "The server sent bad data.");
			return;
		}
		relay().registerRelayCallback((netId, data) -> Director.runOnMainThread("relayMessage", () -> receiveMessage(data)));
		relay().registerSystemCallback(message -> Director.runOnMainThread("relaySystemMessage", () -> systemMessage(message)));
		relay().connect(RelayConnectionType.TCP, options, new IRelayConnectCallback() {
			@Override
			public void relayConnectSuccess(JSONObject jsonData) {
				Director.runOnMainThread("relayConnectSuccess", () -> {
					if (getRoomState() == State.JOINING) {
						setRoomState(State.JOINED);
						postNotificationOnMainThread(JOINED_NOTIFICATION);
					}
				});
			}

			@Override
			public void relayConnectFailure(String errorMessage) {
				Log.tagW(TAG, "Relay connection failure: %s", errorMessage);
				Director.runOnMainThread("relayConnectFailure", () -> {
					if (getRoomState() == State.JOINING) {
						fail(FAILED_TO_JOIN_NOTIFICATION, errorMessage);
					} else if (getRoomState() != State.DISCONNECTED) {
						disconnectedInBackground = appInBackground;
						setRoomState(State.DISCONNECTED);
					}
				});
			}
		});
	}

	/**
	 * CONNECT and NET_ID name a member on the relay; DISCONNECT names one that left it.
	 */
	private void systemMessage(JSONObject message) {
		if (!opponent.getPlayerID().equals(message.optString("profileId"))) {
			return;
		}
		String op = message.optString("op");
		if (("CONNECT".equals(op) || "NET_ID".equals(op)) && !opponentConnected && getRoomState() == State.JOINED) {
			opponentConnected = true;
			setRoomState(State.CONNECTED);
			postNotificationOnMainThread(PARTICIPANTS_CHANGED_NOTIFICATION);
			postNotificationOnMainThread(CONNECTED_NOTIFICATION);
		} else if ("DISCONNECT".equals(op) && opponentConnected) {
			opponentConnected = false;
			postNotificationOnMainThread(PEER_LEFT_NOTIFICATION);
		}
	}

	private void fail(String notification, String reason) {
		setRoomState(State.DISCONNECTED);
		postNotificationOnMainThread(notification, Dictionary.dictionaryWithObjectsAndKeys(reason, FAILURE_REASON_KEY));
	}

	@Override
	protected void doLeave() {
		NotificationCenter.getDefaultCenter().removeObserver(this);
		ConcreteApplication.getConcreteApplication().removeRunnablePauseListener(onPause);
		ConcreteApplication.getConcreteApplication().removeRunnableResumeListener(onResume);
		relay().deregisterRelayCallback();
		relay().deregisterSystemCallback();
		relay().disconnect();
		BrainCloudInterface.getInstance().getBcWrapper().getLobbyService().leaveLobby(roomID, null);
		postNotificationOnMainThread(LEFT_NOTIFICATION);
	}

	@Override
	public int getConnectedPeerCount() {
		return getRoomState() == State.CONNECTED && opponentConnected ? 1 : 0;
	}

	@Override
	public RemoteParticipant getOpponent() {
		return opponent;
	}

	/**
	 * A relay connection lost while the app was in the background was most likely lost because the
	 * player left the app.
	 */
	@Override
	public boolean wasDisconnectProbablyCausedByUser() {
		return disconnectedInBackground;
	}

	/**
	 * Messages go to the opponent, in order; reliable ones are resent until they arrive.
	 */
	@Override
	public void sendMessage(byte[] message, boolean reliable) {
		if (getRoomState() != State.CONNECTED) {
			Log.tagW(TAG, "Not sending message in room state %s", getRoomState());
			return;
		}
		relay().sendToAll(message, reliable, true, RelayService.CHANNEL_HIGH_PRIORITY_1);
	}
}
