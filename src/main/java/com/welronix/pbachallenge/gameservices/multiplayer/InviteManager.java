/*
 * Abstract source of pending multiplayer invitations, reached through one static shared instance
 * that is installed with setInviteManager. It also defines the notification names and the
 * user-info key under which an InvitationInfo is posted, which InviteDisplayer reads.
 */
package com.welronix.pbachallenge.gameservices.multiplayer;

public abstract class InviteManager {
	public static class InvitationInfo {
		public final String inviteID;
		public final long creationTimestamp;
		public final RemoteParticipant participant;
		
		public InvitationInfo(String _inviteID, long _creationTimestamp, RemoteParticipant _participant) {
			inviteID = _inviteID;
			creationTimestamp = _creationTimestamp;
			participant = _participant;
		}
	}

	public static final String INVITATION_ADDED_NOTIFICATION = "PBAInviteManagerAdded";
	public static final String INVITATION_ADDED_ON_LAUNCH_NOTIFICATION = "PBAInviteManagerAddedOnLaunch";
	public static final String INVITATION_REMOVED_NOTIFICATION = "PBAInviteManagerRemoved";
	public static final String INVITATIONS_CLEARED_NOTIFICATION = "PBAInviteManagerCleared";
	
	public static final String INVITATION_INFO_KEY = "inviteInfo";

	
	/**
	 * Null until setInviteManager is called, and getInviteManager returns null until then.
	 */
	private static InviteManager sharedManager;
	
	public static void setInviteManager(InviteManager manager) {
		sharedManager = manager;
	}
	
	public static InviteManager getInviteManager() {
		return sharedManager;
	}
	
	public abstract boolean invitationsAvailable();

	public abstract InvitationInfo[] getPendingInvitations();

	public abstract InvitationInfo getInfoForInvite(String invitationID);

}
