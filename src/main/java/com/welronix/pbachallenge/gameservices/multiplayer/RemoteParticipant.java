/*
 * Abstract view of another player in a multiplayer session: IDs, display name, picture and whether
 * they were automatched or invited, plus the notification name for image changes.
 */
package com.welronix.pbachallenge.gameservices.multiplayer;

import com.welronix.ui.Image;

public abstract class RemoteParticipant {
	public static final String PARTICIPANT_IMAGE_CHANGED_NOTIFICATION = "RemoteParticipantImageChanged";
	
	public abstract String getRivalID();
	
	public abstract String getDisplayName();
	
	public abstract String getPlayerID();
	
	public abstract Image getImage();
	
	public abstract boolean getAutomatched();
	
	public abstract boolean getInvited();

}
