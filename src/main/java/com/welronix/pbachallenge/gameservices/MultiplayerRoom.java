/*
 * Base class for a network room whose lifecycle is a forward-only state machine. setRoomState
 * ignores any move to an earlier State and posts STATE_CHANGED_NOTIFICATION on the main thread.
 * join marks the room WAITING_TO_JOIN and hands it to the manager's joinRoom; subclasses begin the
 * actual join with startJoin, which calls doJoin. leave chooses between closing immediately,
 * deferring through leaveOnJoin, or calling doLeave. Incoming messages are buffered until a
 * listener is set, then replayed.
 */
package com.welronix.pbachallenge.gameservices;

import com.welronix.ui.Director;
import com.welronix.util.Log;
import com.welronix.util.NotificationCenter;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public abstract class MultiplayerRoom {
	public enum State {
		/**
		 * Declaration order is significant because transitions are checked by ordinal.
		 */
		NOT_JOINED, WAITING_TO_JOIN, JOINING, JOINED, CONNECTED, DISCONNECTED, LEAVING, LEFT;
	}

	private State state = State.NOT_JOINED;
	
	public static final String CONNECTED_NOTIFICATION = "PBARoomConnected";
	public static final String FAILED_TO_CONNECT_NOTIFICATION = "PBARoomConnectFailed";
	public static final String JOINED_NOTIFICATION = "PBARoomJoined";
	public static final String FAILED_TO_JOIN_NOTIFICATION = "PBARoomJoinFailed";
	public static final String FAILURE_REASON_KEY = "reason";
	public static final String LEFT_NOTIFICATION = "PBARoomLeft";
	public static final String PEER_LEFT_NOTIFICATION = "PBARoomPeerLeft";
	public static final String PARTICIPANTS_CHANGED_NOTIFICATION = "PBARoomParticipantsChanged";
	public static final String STATE_CHANGED_NOTIFICATION = "PBARoomStateChanged";
	public static final String PEER_DECLINED_NOTIFICATION = "PBARoomPeerDeclined";
	
	public interface MultiplayerRoomMessageListener {
		void receiveMessage(byte[] message);
	}


	protected boolean createdLocally;
	protected List<String> invitedPlayerIDs;
	/**
	 * Set when leave() is called during JOINING. This class never reads it; subclasses must act on
	 * it.
	 */
	protected boolean leaveOnJoin;

	private MultiplayerRoomMessageListener listener;
	/**
	 * Messages received while no listener is set. It is null whenever nothing is buffered.
	 */
	private ArrayList<byte[]> queuedMessages;

	
	public State getRoomState() {
		return state;
	}
	
	protected void setRoomState(State roomState) {
		if (this.state != roomState) {
			// For example, JOINED (ordinal 3) to JOINING (2) is ignored, and so is DISCONNECTED
			// (5) to CONNECTED (4). Once LEFT, the last state, is reached, the state cannot change
			// again.
			if (this.state.ordinal() > roomState.ordinal()) {
				Log.w("%s: Ignoring attempt to transition room backwards from %s to %s", this, this.state, roomState);
				return;
			}
			this.state = roomState;
			postNotificationOnMainThread(STATE_CHANGED_NOTIFICATION);
		}
	}
	
	/**
	 * Tells the multiplayer manager we're ready to join. This is distinct from the actual joining
	 */
	public void join() {
		// Checking and setting the state under the lock stops two concurrent join calls from both
		// passing. The manager call happens outside the lock.
		synchronized (this) {
			if (state != State.NOT_JOINED) {
				throw new IllegalStateException("join(): requires room state NOT_JOINED, but was " + state);
			}
			setRoomState(State.WAITING_TO_JOIN);
		}
		MultiplayerManager.getMultiplayerManager().joinRoom(this);
	}
	
	public void leave() {
		synchronized (this) {
			// A room that never reached JOINING goes straight to LEFT without doLeave. A room
			// already LEAVING calls doLeave again, because setting the same state is a no-op. A
			// LEFT room is untouched.
			if (state == State.NOT_JOINED || state == State.WAITING_TO_JOIN) {
				setRoomState(State.LEFT);
			} else if (state == State.JOINING) {
				leaveOnJoin = true;
			} else if (state == State.JOINED || state == State.CONNECTED || state == State.DISCONNECTED || state == State.LEAVING) {
				setRoomState(State.LEAVING);
				doLeave();
			}			
		}
	}
	
	protected abstract void doJoin();

	protected void startJoin() {
		// Not synchronized, unlike join and leave.
		setRoomState(State.JOINING);
		doJoin();
	}
	
	protected abstract void doLeave();
	public abstract RemoteParticipant getOpponent();

	protected void postNotificationOnMainThread(String notificationName) {
		postNotificationOnMainThread(notificationName, null);
	}
	
	protected void postNotificationOnMainThread(final String notificationName, final Map<String, ?> userInfo) {
		// Delivery is asynchronous on the main thread. The room is passed as sender, so observers
		// that filter by room, as PBARoom does, receive it.
		Director.runOnMainThread("postNotificationOnMainThread", new Runnable() {
			
			@Override
			public void run() {
				Log.d("%s: Posting notification: %s", MultiplayerRoom.this, notificationName);
				NotificationCenter.getDefaultCenter().postNotification(notificationName, MultiplayerRoom.this, userInfo);
				
			}
		});
	}
	
	public List<String> getInvitedPlayers() {
		return invitedPlayerIDs;
	}
	
	public boolean createdLocally() {
		return createdLocally;
	}
	
	public abstract void sendMessage(byte[] message, boolean reliable);
	
	public abstract int getConnectedPeerCount();
	
	protected synchronized void receiveMessage(byte[] message) {
		// Runs under the room's lock on the caller's thread. Messages are discarded in
		// DISCONNECTED, LEAVING and LEFT and kept in every other state.
		switch (getRoomState()) {
		default:
			if (listener != null) {
				listener.receiveMessage(message);
			} else {
				if (queuedMessages == null) {
					queuedMessages = new ArrayList<byte[]>();
				}
				queuedMessages.add(message);
			}
			break;
		case DISCONNECTED: 			// Don't worry about receiving messages in these states
		case LEAVING:
		case LEFT:
		}
	}
	
	public synchronized void setMessageListener(MultiplayerRoomMessageListener listener) {
		this.listener = listener;
		// Buffered messages are replayed in arrival order. Because both methods lock the room, no
		// new message can slip in between them. Setting a null listener keeps the buffer for a
		// later listener.
		if (this.listener != null && queuedMessages != null) {
			for (byte[] message : queuedMessages) {
				this.listener.receiveMessage(message);
			}
			queuedMessages = null;
		}
	}
}
