/*
 * Abstract entry point to the platform's multiplayer service, held in one static shared instance
 * set with setMultiplayerManager. It creates and joins rooms, shows matchmaking and invitation
 * inbox screens, accepts or declines invitations, and defines the notification names and keys used
 * around those events.
 */
package com.welronix.pbachallenge.gameservices.multiplayer;

public abstract class MultiplayerManager {
	public static final String ROOM_KEY = "room";
	public static final String ROOM_INVITE_ID_KEY = "roomID";
	
	public static final String PLAYER_SELECT_FINISHED_NOTIFICATION = "PBAMultiplayerPlayerSelectFinished";
	public static final String PLAYER_SELECT_CANCELED_NOTIFICATION = "PBAMultiplayerPlayerSelectCanceled";
	public static final String MULTIPLAYER_INVITATION_ACCEPTED_NOTIFICATION = "PBAMultiplayerInvitationAccepted";
	public static final String MULTIPLAYER_INVITATION_DECLINED_NOTIFICATION = "PBAMultiplayerInvitationDeclined";
	public static final String MULTIPLAYER_INVITATION_DECLINED_REMOTE_NOTIFICATION = "PBAMultiplayerInvitationDeclinedRemote";
	
	private static MultiplayerManager sharedManager;

	public static MultiplayerManager getMultiplayerManager() {
		return sharedManager;
	}
	
	public static void setMultiplayerManager(MultiplayerManager manager) {
		sharedManager = manager;
	}
	
	public abstract MultiplayerRoom getCurrentRoom();
	
	public abstract void showMatchmakingUI();
	
	public abstract MultiplayerRoom createRoom(RemoteParticipant opponent, String roomID);
	
	public abstract boolean isAuthenticated();

	public abstract void acceptInvitation(String roomID);
	
	public abstract void showInvitationInboxUI();
	
	public abstract boolean isInRoom();
	
	public abstract void declineInvitation(String roomID);
	
	/**
	 * Forwards to the shared instance, so it throws a NullPointerException if no manager has been
	 * set.
	 */
	public static boolean sendMessage(byte[] message, boolean highPriority) {
		return sharedManager.sendMessageImp(message, highPriority);
	}
	
	protected abstract boolean sendMessageImp(byte[] message, boolean highPriority);
	
	/**
	 * Called by MultiplayerRoom.join after the room has moved to WAITING_TO_JOIN.
	 */
	protected abstract void joinRoom(MultiplayerRoom room);
}
