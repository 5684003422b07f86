/*
 * Abstract source of pending multiplayer invitations, reached through one shared instance
 * installed with setInviteManager. The notification names and the user-info key below are the ones
 * InviteDisplayer subscribes to and reads the InvitationInfo from. InvitationInfo is an immutable
 * record of an invite's IDs, creation time and remote participant.
 */
package com.welronix.pbachallenge.gameservices;

public abstract class InviteManager 
{
	public static final String INVITATION_ADDED_NOTIFICATION = "PBAInviteManagerAdded";
	public static final String INVITATION_REMOVED_NOTIFICATION = "PBAInviteManagerRemoved";
	public static final String INVITATIONS_CLEARED_NOTIFICATION = "PBAInviteManagerCleared";
	public static final String INVITATION_INFO_KEY = "inviteInfo"; //of type InvitationInfo
	
	/**
	 * Null until setInviteManager is called. InviteDisplayer uses getInviteManager without a null
	 * check, so the manager must be installed first.
	 */
	private static InviteManager sharedManager = null;
	
	public static void setInviteManager(InviteManager invMan) {
		sharedManager = invMan;
	}
	
	public static InviteManager getInviteManager() {
		return sharedManager;
	}
	
	/**
	 * All fields are final and set only in the constructor.
	 */
	public static class InvitationInfo
	{
		public InvitationInfo(String inviteID, String inviterID, long creationTimestamp, RemoteParticipant participant) {
			this.inviteID = inviteID;
			this.inviterID = inviterID;
			this.creationTimestamp = creationTimestamp;
			this.participant = participant;
		}
		
		public final String inviteID;
		public final String inviterID;
		public final long creationTimestamp;
		public final RemoteParticipant participant;
	}
	
	public abstract boolean invitationsAvailable();
	public abstract InvitationInfo[] getPendingInvitations();
	public abstract InvitationInfo getInfoForInvite(String invitationID);
}
