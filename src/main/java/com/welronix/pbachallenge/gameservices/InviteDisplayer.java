/*
 * Keeps a vertical stack of InviteView banners in step with the invite manager's pending
 * invitations. The constructor subscribes to the added, removed and cleared notifications, then
 * shows every invite already pending. The order of invitationViews is the on-screen order: each
 * new view goes below the last one, and after a removal the views that followed move up one slot.
 * stopDisplayingInvitations dismisses the views and unsubscribes this object.
 */
package com.welronix.pbachallenge.gameservices;

import com.welronix.pbachallenge.MainApplication;
import com.welronix.pbachallenge.gameservices.InviteManager.InvitationInfo;
import com.welronix.pbachallenge.userdata.SaveGame;
import com.welronix.ui.Director;
import com.welronix.util.Notification;
import com.welronix.util.NotificationCenter;

import java.util.ArrayList;
import java.util.List;

public class InviteDisplayer {
	public final SaveGame saveGame;
	
	private List<InviteView> invitationViews = new ArrayList<InviteView>();
	public InviteDisplayer(SaveGame saveGame) {
		this.saveGame = saveGame;
		NotificationCenter center = NotificationCenter.getDefaultCenter();
		// Handlers are named by string and match the private methods below, so renaming one of
		// those methods requires changing the string here.
		center.addObserver(this, "inviteAdded", InviteManager.INVITATION_ADDED_NOTIFICATION, null);
		center.addObserver(this, "inviteRemoved", InviteManager.INVITATION_REMOVED_NOTIFICATION, null);
		center.addObserver(this, "invitesCleared", InviteManager.INVITATIONS_CLEARED_NOTIFICATION, null);

		InviteManager manager = InviteManager.getInviteManager();
		// Shows invites that arrived before this displayer existed; later ones come through
		// inviteAdded.
		InvitationInfo[] invites = manager.getPendingInvitations();
		for (InvitationInfo invite : invites) {
			addInvite(invite);
		}
	}

	public void stopDisplayingInvitations() {
		for (InviteView view : this.invitationViews) {
			view.dismiss();
		}
		this.invitationViews.clear();
		NotificationCenter.getDefaultCenter().removeObserver(this);
	}

	private void inviteAdded(Notification note) {
		final InvitationInfo invite = (InvitationInfo) note.getUserInfo().get(InviteManager.INVITATION_INFO_KEY);
		addInvite(invite);
		// On TV the banner is hidden after 10 seconds. The hide goes through setInviteVisible by
		// ID, so it does nothing if the invite was already removed or the manager no longer knows
		// it.
		if (MainApplication.getMainApplication().isTVVariant()) {
			// Keep the invite from being displayed indefinitely
			Director.runOnMainThread("inviteAdded", new Runnable() {
				@Override
				public void run() {
					setInviteVisible(invite.inviteID, false);
				}
			}, 10.0f);
		}
	}

	protected void addInvite(InvitationInfo invite) {
		InviteView view = new InviteView(saveGame, invite);
		// The first view is anchored under the top bar by passing null; each later view sits below
		// the current bottom one.
		if (invitationViews.size() > 0) {
			view.displayBelow(invitationViews.get(invitationViews.size() - 1));
		} else {
			view.displayBelow(null);
		}
		invitationViews.add(view);		
	}
	
	private void inviteRemoved(Notification note) {
		InvitationInfo invite = (InvitationInfo) note.getUserInfo().get(InviteManager.INVITATION_INFO_KEY);
		removeInvite(invite);
	}
	
	protected void removeInvite(InvitationInfo invite) {
		int count = invitationViews.size();
		int i = 0;
		for (i = 0; i < count; i++) {
			InviteView view = invitationViews.get(i);
			// Matches by object identity, not by ID, so only the exact InvitationInfo instance
			// that was displayed is removed.
			if (view.getInvitationInfo() == invite) {
				view.dismiss();
				invitationViews.remove(i);
				break;
			}
		}
		// count becomes the new list size. With no match, i already equals the old size, so the
		// loop below does nothing. For example, with three views and index 1 removed, count is 2
		// and the view now at index 1 moves below index 0.
		count--;
		
		for (; i < count; i++) {
			if (i > 0) {				
				invitationViews.get(i).moveToBelow(invitationViews.get(i-1));
			} else {
				invitationViews.get(i).moveToBelow(null);
			}
		}
	}
	
	/**
	 * Unlike stopDisplayingInvitations, observers stay registered, so later invites still appear.
	 */
	private void invitesCleared(Notification note) {
		for (InviteView view : invitationViews) {
			view.dismiss();
		}
		invitationViews.clear();		
	}
	
	/**
	 * Showing only happens if the manager still knows the invite and it is not already on screen.
	 * Hiding only happens if it is on screen, so repeated calls have no effect.
	 */
	public void setInviteVisible(String inviteID, boolean visible) {
		InviteManager manager = InviteManager.getInviteManager();
		InvitationInfo invite = manager.getInfoForInvite(inviteID);
		if (invite != null) {
			if (visible) {
				if (!isInviteVisible(inviteID)) {
					addInvite(invite);
				}
			} else if (!visible) {
				if (isInviteVisible(inviteID)) {
					removeInvite(invite);
				}
			}
		}
	}
	
	private boolean isInviteVisible(String inviteID) {
		// Compares by ID, unlike removeInvite's identity check.
		for (InviteView view : invitationViews) {
			if (view.getInvitationInfo().inviteID.equals(inviteID)) {
				return true;
			}
		}
		return false;
	}
}
