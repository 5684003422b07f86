/*
 * Keeps one on-screen InviteView per pending multiplayer invitation, stacked downward from the top
 * bar in arrival order. The constructor subscribes to the invite manager's added, removed and
 * cleared notifications, then builds views for invitations already pending, so the shared
 * InviteManager must be set first. A removal shifts the views below the gap up, and
 * stopDisplayingInvitations dismisses every view and unsubscribes.
 */
package com.welronix.pbachallenge.gameservices.multiplayer;

import com.welronix.pbachallenge.MainApplication;
import com.welronix.pbachallenge.gameservices.multiplayer.InviteManager.InvitationInfo;
import com.welronix.pbachallenge.userdata.SaveGame;
import com.welronix.util.Notification;
import com.welronix.util.NotificationCenter;

import java.util.ArrayList;
import java.util.List;

public class InviteDisplayer {
	/**
	 * Ordered top to bottom, and each view is placed below the one before it, so list order must
	 * match screen order.
	 */
	private List<InviteView> invitationViews = new ArrayList<InviteView>();
	
	public final SaveGame saveGame;
	
	public InviteDisplayer(SaveGame _saveGame) {
		saveGame = _saveGame;
	    
	    NotificationCenter center = NotificationCenter.getDefaultCenter();
	    center.addObserver(this, "inviteAdded", InviteManager.INVITATION_ADDED_NOTIFICATION, null);
	    center.addObserver(this, "inviteRemoved", InviteManager.INVITATION_REMOVED_NOTIFICATION, null);
	    center.addObserver(this, "invitesCleared", InviteManager.INVITATIONS_CLEARED_NOTIFICATION, null);
	
		InviteManager.InvitationInfo[] invites = InviteManager.getInviteManager().getPendingInvitations();
		for (InviteManager.InvitationInfo invite : invites) {
			addInvite(invite);
		}
	}
	
	public List<InviteView> getInvitationViews() {
		return invitationViews;
	}
	
	public void stopDisplayingInvitations() {
		for (InviteView invite : invitationViews) {
			invite.dismiss();
		}
		invitationViews.clear();
		NotificationCenter.getDefaultCenter().removeObserver(this);
	}
	
	private void inviteAdded(Notification notification) {
		InvitationInfo invite = (InvitationInfo) notification.getUserInfo().get(InviteManager.INVITATION_INFO_KEY);
		
		if(MainApplication.getMainApplication().isTVVariant()) {
			// ATV only shows one invite at a time
			for (InviteView inviteView : invitationViews)
				inviteView.dismiss();
			invitationViews.clear();
		}
		addInvite(invite);
	}

	/**
	 * Stacks the new view under the current last view, or under the top bar when no views are
	 * shown.
	 */
	private void addInvite(InvitationInfo invite) {
		InviteView invitationView = new InviteView(saveGame, invite);
		if (invitationViews.size() > 0) {
			invitationView.displayBelow(invitationViews.get(invitationViews.size() - 1));
		} else {
			invitationView.displayBelow(null);
		}
		invitationViews.add(invitationView);
	}
	
	private void inviteRemoved(Notification notification) {
		InvitationInfo invite = (InvitationInfo) notification.getUserInfo().get(InviteManager.INVITATION_INFO_KEY);
		removeInvite(invite);
	}
	
	/**
	 * Matches by reference, not by inviteID. After the match is removed, each later view moves
	 * below its new predecessor: with [A, B, C] and B removed, the list becomes [A, C] and C moves
	 * below A. With no match, index ends at viewCount and nothing moves.
	 */
	private void removeInvite(InvitationInfo invite) {
		int viewCount = invitationViews.size();
		int index;
		for (index = 0; index < viewCount; index++) {
			InviteView view = invitationViews.get(index);
			if (view.getInvitationInfo() == invite) {
				view.dismiss();
				invitationViews.remove(index);
				break;
			}
		}
		for (; index < viewCount-1; index++) {
			if (index > 0) {
				invitationViews.get(index).moveToBelow(invitationViews.get(index-1));
			} else {
				invitationViews.get(index).moveToBelow(null);
			}
		}
	}
	
	private void invitesCleared(Notification notification) {
		for (InviteView invite : invitationViews) {
			invite.dismiss();
		}
		invitationViews.clear();
	}
	
	/**
	 * Does nothing for an ID the invite manager does not know, and showing an invite already shown
	 * or hiding one not shown changes nothing.
	 */
	public void setInviteVisible(String inviteID, boolean visible) {
		InvitationInfo info = InviteManager.getInviteManager().getInfoForInvite(inviteID);
		if (info == null) {
			return;
		}
		
		if (visible) {
			// Add the invite if we're not already displaying it
			if (!isInviteVisible(inviteID)) {
				addInvite(info);
			}
		} else {
			// Remove the invite if we're displaying it
			if (isInviteVisible(inviteID)) {
				removeInvite(info);
			}
		}
	}

	/**
	 * Compares inviteID strings, unlike removeInvite, which compares InvitationInfo references.
	 */
	private boolean isInviteVisible(String inviteID) {
		for (InviteView info : invitationViews) {
			if (info.getInvitationInfo().inviteID.equals(inviteID)) {
				return true;
			}
		}
		
		return false;
	}
	
	
}
