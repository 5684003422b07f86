package com.welronix.pbachallenge.gameservices;

import com.welronix.pbachallenge.userdata.SaveGame;

import java.util.ArrayList;

/**
 * Platform-specific multiplayer service, installed once with setMultiplayerManager and reached
 * through static accessors.
 */
public abstract class MultiplayerManager {
	public static final String ROOM_KEY = "room";
	public static final String ROOM_INVITE_ID_KEY = "roomID";
	public static final String MULTIPLAYER_INVITATION_ACCEPTED_NOTIFICATION = "PBAMultiplayerInvitationAccepted";
	public static final String MULTIPLAYER_INVITATION_DECLINED_NOTIFICATION = "PBAMultiplayerInvitationDeclined";
	public static final String PLAYER_SELECT_FINISHED_NOTIFICATION = "PBAMultiplayerPlayerSelectFinished";
	public static final String PLAYER_SELECT_CANCELED_NOTIFICATION = "PBAMultiplayerPlayerSelectCanceled";	
	private static MultiplayerManager sharedManager;
	
	public static MultiplayerManager getMultiplayerManager() {
		return sharedManager;
	}
	
	public static void setMultiplayerManager(MultiplayerManager manager) {
		sharedManager = manager;
	}
	
	/**
	 * Requires an installed manager. The implementation's result is returned unchanged.
	 */
	public static boolean sendMessage(byte[] data, boolean reliable) {
		return sharedManager.sendMessageImp(data, reliable);
	}

	public abstract void showInvitationInboxUI();
	public abstract void showSelectPlayersUI();
	public abstract MultiplayerRoom getCurrentRoom();
	public abstract void declineInvitation(String invitationID);
	/**
	 * PBARoom passes an invitation ID here when joining from an invite.
	 */
	public abstract MultiplayerRoom createRoom(String inviteKey);
	/**
	 * Creates a room for the given invitees with a winnings range.
	 */
	public abstract MultiplayerRoom createRoom(ArrayList<String> inviteeIDs, int minWinnings, int maxWinnings);
	protected abstract boolean sendMessageImp(byte[] data, boolean reliable);

	/**
	 * @return a PBARoom object representing the room to join
	 */
	public abstract PBARoom acceptInvitation(SaveGame saveGame, String invitationID);

	/**
	 *  
	 * @return true if the player is in a room and not just waiting to join one
	 */
	public abstract boolean isInRoom();
	
	/**
	 * Called to ask the MultiplayerManager to join a room already created with createRoom().
	 * @param room room to join
	 */
	protected abstract void joinRoom(MultiplayerRoom room);
}
