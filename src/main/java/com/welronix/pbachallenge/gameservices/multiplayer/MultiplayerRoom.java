package com.welronix.pbachallenge.gameservices.multiplayer;

import com.welronix.ui.Director;
import com.welronix.util.Log;
import com.welronix.util.NotificationCenter;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public abstract class MultiplayerRoom {
	public static final String LEFT_NOTIFICATION = "PBARoomLeft";
	public static final String STATE_CHANGED_NOTIFICATION = "PBARoomStateChanged";
	public static final String PEER_LEFT_NOTIFICATION = "PBARoomPeerLeft";
	public static final String FAILED_TO_JOIN_NOTIFICATION = "PBARoomJoinFailed";
	public static final String FAILED_TO_CONNECT_NOTIFICATION = "PBARoomConnectFailed";
	public static final String JOINED_NOTIFICATION = "PBARoomJoined";
	public static final String CONNECTED_NOTIFICATION = "PBARoomConnected";
	protected static final String PARTICIPANTS_CHANGED_NOTIFICATION = "PBARoomParticipantsChanged";
	public static final String FAILURE_REASON_KEY = "reason";

	/**
	 * Represents the current state of this room. See the description of the
	 * different values for details about specific states.
	 */
	public enum State {
		/**
		 * We haven't attempted to join this room.
		 * This is the initial state.
		 */
		NOT_JOINED,
		/**
		 * join() has been called, but we have not yet asked the game services manager
		 * to try to join us to the room.
		 */
		WAITING_TO_JOIN,
		/**
		 * We have asked the game services manager to join us to the room, but
		 * have not yet been notified that we have either successfully joined, or
		 * failed to join.
		 */
		JOINING,
		/**
		 * We have successfully joined the room (as notified by the game services
		 * manager), but have not yet received all of the notifications from the
		 * manager for peers joining, etc.
		 */
		JOINED,
		/**
		 * We have successfully joined the room, and recieved the notifications
		 * we were expecting from the manager.
		 */
		CONNECTED,
		/**
		 * We have left the room. Messages received in this state are ignored.
		 */
		DISCONNECTED,
	}
	
	public interface MultiplayerRoomMessageListener {
		public void receiveMessage(byte[] message);
	}

	private State state = State.NOT_JOINED;

	protected String roomID;
	protected boolean createdLocally;
	protected List<String> invitedPlayerIDs;
	/**
	 * Null until the first message is queued, and reset to null once the queue is flushed.
	 */
	private ArrayList<byte[]> queuedMessages;
	private MultiplayerRoomMessageListener listener;

	public State getRoomState() {
		return state;
	}

	/**
	 * States only move forward in declaration order, so reordering the enum changes which
	 * transitions are allowed. For example, CONNECTED to JOINED is logged and ignored. Setting the
	 * current state again posts nothing.
	 */
	protected void setRoomState(State newState) {
		if (state != newState) {
			if (state.ordinal() > newState.ordinal()) {
				Log.w("%s: Ignoring attempt to transition room backwards from %s to %s", this, state, newState);
				return;
			}
			state = newState;
			postNotificationOnMainThread(STATE_CHANGED_NOTIFICATION);
		}
	}
	
	public String getRoomID() {
		return roomID;
	}

	/**
	 * Valid only once, from NOT_JOINED, and a second call throws. The lock covers the check and
	 * the state change, but not the manager call.
	 */
	public void join() {
		// We can't be joining the room if we've already joined the room
		synchronized (this) {
			if (state != State.NOT_JOINED) {
				throw new IllegalStateException("join(): requires room state NOT_JOINED, but was " + state);
			}
			
			// We haven't actually joined yet; the multiplayer manager starts the join.
			setRoomState(State.WAITING_TO_JOIN);
		}
		
		MultiplayerManager.getMultiplayerManager().joinRoom(this);
	}
	
	/**
	 * A room never handed to the manager only switches to DISCONNECTED. JOINING, JOINED, CONNECTED
	 * and DISCONNECTED rooms also call doLeave.
	 */
	public void leave() {
		synchronized (this) {
			if (state == State.NOT_JOINED || state == State.WAITING_TO_JOIN) {
				setRoomState(State.DISCONNECTED);
			} else if (state == State.JOINING || state == State.JOINED || state == State.CONNECTED || state == State.DISCONNECTED) {
				setRoomState(State.DISCONNECTED);
				// Only actually try to leave the room when appropriate
				doLeave();
			}
		}
	}
	
	/**
	 * Performs the setup for joining this room.
	 */
	protected void startJoin() {
		// We are now joining the room.
		setRoomState(State.JOINING);
		
		doJoin();
	}
	
	protected void postNotificationOnMainThread(final String name) {
		postNotificationOnMainThread(name, null);
	}
	
	/**
	 * Posts asynchronously on the main thread with this room as the sender, so observers that
	 * filter on the room, as PBARoom does, receive it.
	 */
	protected void postNotificationOnMainThread(final String name, final Map<String, ?> userInfo) {
		Director.runOnMainThread("postNotificationOnMainThread", () -> {
		    Log.d("%s: Posting notification: %s", this, name);
		    NotificationCenter.getDefaultCenter().postNotification(name, this, userInfo);
		});
	}
	
	/**
	 * Returns a list of player IDs who were specifically invited to this room. Also may be empty if
	 * we accepted a random match request.
	 */
	public List<String> getInvitedPlayers() {
		return invitedPlayerIDs;
	}
	
	public boolean createdLocally() {
		return createdLocally;
	}
	
	public abstract int getConnectedPeerCount();
	
	public abstract RemoteParticipant getOpponent();
	
	protected abstract void doJoin();
	
	protected abstract void doLeave();
	
	public abstract boolean wasDisconnectProbablyCausedByUser();
	
	public abstract void sendMessage(byte[] message, boolean highPriority);
	
	/**
	 * Messages that arrive before a listener is set are queued in arrival order. Both methods are
	 * synchronized so no message can slip between queueing and flushing.
	 */
	protected synchronized void receiveMessage(byte[] message) {
		// Ignore messages if we're disconnected
		if (getRoomState() == State.DISCONNECTED) {
			return;
		}
		if (listener != null) {
			// Forward the message to the listener.
			listener.receiveMessage(message);
		} else {
			// If we haven't set up a listener yet, save the message so that we can send it to the listener when it gets set up.
			if (queuedMessages == null) {
				queuedMessages = new ArrayList<byte[]>();
			}
			queuedMessages.add(message);
		}
	}
	
	/**
	 * Setting a listener delivers the queue and then drops it. Setting null makes later messages
	 * queue again.
	 */
	public synchronized void setMessageListener(MultiplayerRoomMessageListener messageListener) {
		listener = messageListener;
		if (listener != null && queuedMessages != null) {
			// There are queued messages, send them off to listener.
			for (byte[] message : queuedMessages) {
				listener.receiveMessage(message);
			}
			queuedMessages = null;
		}
	}
}
