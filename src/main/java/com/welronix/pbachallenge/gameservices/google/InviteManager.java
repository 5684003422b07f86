package com.welronix.pbachallenge.gameservices.google;

import androidx.annotation.NonNull;

import com.welronix.pbachallenge.MainApplication;
import com.welronix.ui.Director;
import com.welronix.util.Dictionary;
import com.welronix.util.IterableList;
import com.welronix.util.Notification;
import com.welronix.util.NotificationCenter;
import com.crashlytics.android.Crashlytics;
import com.google.android.gms.common.data.DataBufferUtils;
import com.google.android.gms.games.AnnotatedData;
import com.google.android.gms.games.Games;
import com.google.android.gms.games.Player;
import com.google.android.gms.games.multiplayer.Invitation;
import com.google.android.gms.games.multiplayer.InvitationBuffer;
import com.google.android.gms.games.multiplayer.Participant;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;

import java.util.ArrayList;
import java.util.List;

/**
 * Holds at most one pending invitation per inviter, ignores the room last accepted, and re-checks
 * against the server's list after a delay while any remain. pendingInvitations is the lock for the
 * list; this object guards the scheduling flags.
 */
public class InviteManager extends com.welronix.pbachallenge.gameservices.InviteManager implements OnCompleteListener<AnnotatedData<InvitationBuffer>> {
	private static final float CHECK_INVITATIONS_DELAY = 60.0f;
	private String lastAcceptedInviteID;
	private final IterableList<InvitationInfo> pendingInvitations = new IterableList<InvitationInfo>(InvitationInfo.class);
	private boolean checkInvitationsValidScheduled, checkingInvitationsValid;
	private Object checkInvitationsRunReceipt;
	
	InviteManager() {
		// Each observer string names a handler method below, so rename both together.
		NotificationCenter.getDefaultCenter().addObserver(this, "inviteReceived", "CSGoogleGameServicesMultiplayerInviteReceived", null);
		NotificationCenter.getDefaultCenter().addObserver(this, "inviteRemoved", "CSGoogleGameServicesMultiplayerInviteRemoved", null);
		NotificationCenter.getDefaultCenter().addObserver(this, "inviteAccepted", "PBAMultiplayerInvitationAccepted", null);
		NotificationCenter.getDefaultCenter().addObserver(this, "inviteDeclined", "PBAMultiplayerInvitationDeclined", null);
		NotificationCenter.getDefaultCenter().addObserver(this, "authenticationChanged", "CSServicesManagerAuthenticationChanged", null);
	}
	
	private InvitationInfo createInvitationInfo(Invitation invitation) {
		String inviteID = invitation.getInvitationId();
		String inviterID = getInviterID(invitation);
		RemoteParticipant p = new RemoteParticipant(invitation.getInviter(), false);
		long time = invitation.getCreationTimestamp();
		return new InvitationInfo(inviteID, inviterID, time, p);
	}
	
	private void inviteReceived(Notification notification){
		final Invitation invite = (Invitation) notification.getUserInfo().get("invite");
		Director.runOnMainThread("inviteReceived", () -> {
			addInvitation(invite);
			scheduleInvitationCheck();
		});
	}
	
	private void inviteAccepted(Notification notification){
		// Remembered so that addInvitation ignores a later copy of the accepted invitation.
		String id = lastAcceptedInviteID = (String) notification.getUserInfo().get("roomID");
		synchronized (pendingInvitations) {
			// Every other pending invitation is declined before the list is emptied, so accepting
			// one room leaves none open.
			for(InvitationInfo info : pendingInvitations) {
				String invitationID = info.inviteID;
				if(!invitationID.equals(id)) {
					com.welronix.pbachallenge.gameservices.MultiplayerManager.getMultiplayerManager().declineInvitation(invitationID);
				}
			}
			pendingInvitations.clear();
			noteClearedInvites();
		}
	}

	private void noteClearedInvites() {
		NotificationCenter.getDefaultCenter().postNotificationOnMainThread("PBAInviteManagerCleared", this);
	}
	
	private void inviteDeclined(Notification notification) {
		removeInvitation((String) notification.getUserInfo().get("roomID"));
	}
	
	private void inviteRemoved(Notification notification) {
		removeInvitation((String) notification.getUserInfo().get("roomID"));
	}
	
	private void authenticationChanged(Notification notification) {
		if(GoogleGameServicesInterface.getInstance().getSignedIn())
			checkInvitationsValidNow();
		else {
			// Signing out cancels any delayed re-check and drops all pending invitations, and
			// listeners get one cleared notification.
			if(checkInvitationsRunReceipt != null) {
				Director.cancelRunOnMainThread(checkInvitationsRunReceipt);
				checkInvitationsRunReceipt = null;
			}
			
			synchronized (pendingInvitations) {
				pendingInvitations.clear();
			}

			noteClearedInvites();
		}
	}
	
	private static String getInviterID(Invitation matchInvite) {
		Participant p = matchInvite.getInviter();
		Player player = p.getPlayer();
		// Falls back to the participant ID when the inviter has no Player.
		return player != null ? player.getPlayerId() : p.getParticipantId();
	}
	
	private void addInvitation(Invitation invitation){
		// Ignore the invitation for the room that was last accepted
		if(invitation.getInvitationId().equals(lastAcceptedInviteID))
			return;
		String inviterID = getInviterID(invitation);
		
		InvitationInfo invite;
		synchronized (pendingInvitations) {
			for(InvitationInfo info : pendingInvitations){
				// For the same inviter, only the newer invitation is kept. An equal timestamp
				// keeps the existing one, so a repeat delivery is not added twice.
				if(info.inviterID.equals(inviterID)){
					//Don't add the invitation if it's an older one
					if(info.creationTimestamp >= invitation.getCreationTimestamp())
						return;
					
					//Otherwise, remove the older one and continue adding the new one
					removeInvitation(info.inviteID);
					// The removal changed the list being iterated, so the loop must stop here.
					break;
				}
			}
			invite = createInvitationInfo(invitation);
			pendingInvitations.add(invite);
		}
		NotificationCenter.getDefaultCenter().postNotificationOnMainThread("PBAInviteManagerAdded", this, Dictionary.dictionaryWithObjectsAndKeys(invite, "inviteInfo"));
		scheduleInvitationCheck();
	}
	
	private void removeInvitation(String inviteID){
		synchronized (pendingInvitations) {
			// Only the first match is removed. An unknown ID does nothing and posts no
			// notification.
			for(int i = 0;  i < pendingInvitations.size(); i++){
				if(pendingInvitations.get(i).inviteID.equals(inviteID)){
					InvitationInfo info = pendingInvitations.remove(i);
					NotificationCenter.getDefaultCenter().postNotificationOnMainThread("PBAInviteManagerRemoved", this, Dictionary.dictionaryWithObjectsAndKeys(info, "inviteInfo"));
					break;
				}
			}
		}
	}
	
	private void scheduleInvitationCheck(){
		synchronized (this) {
			// At most one delayed check is pending at a time. checkInvitationsValidNow clears this
			// flag.
			if(checkInvitationsValidScheduled)
				return;
			checkInvitationsValidScheduled = true;
		}
		checkInvitationsRunReceipt = Director.runOnMainThread("scheduleInvitationCheck", checkInvitationsRunnable, CHECK_INVITATIONS_DELAY);
	}
	
	private void checkInvitationsValidNow(){
		synchronized (this) {
			// Cancelling the delayed run and clearing the flag lets scheduleInvitationCheck arm a
			// fresh one afterwards.
			if(checkInvitationsRunReceipt != null) {
				Director.cancelRunOnMainThread(checkInvitationsRunReceipt);
				checkInvitationsRunReceipt = null;
			}
			checkInvitationsValidScheduled = false;
			if(checkingInvitationsValid)
				return;
			checkingInvitationsValid = true;
		}
		if(GoogleGameServicesInterface.getInstance().getSignedIn()){
			Games.getInvitationsClient(MainApplication.getMainApplication(), GoogleGameServicesInterface.getAccount()).loadInvitations().addOnCompleteListener(this);
		}
		checkingInvitationsValid = false;
	}
	
	@Override
	public void onComplete(@NonNull Task<AnnotatedData<InvitationBuffer>> task) {
		final boolean success = task.isSuccessful();
		// The buffer is read only on success. A failed task passes null.
		final InvitationBuffer result = success ? task.getResult().get() : null;
		onInvitationsLoaded(success, result);
	}
	
	private void onInvitationsLoaded(boolean success, InvitationBuffer result) {
		if(success){
			List<Invitation> invitations = null;
			try {
				// freezeAndClose copies the entries into a list and closes the buffer. On
				// IllegalArgumentException the list is empty, so the pass below removes every
				// pending invitation.
				invitations = DataBufferUtils.freezeAndClose(result);
			} catch(IllegalArgumentException e) {
				Crashlytics.log("Unable to load multiplayer invite: " + result + " with " + pendingInvitations.size() + " pending invitations");
				Crashlytics.logException(e);
				invitations = new ArrayList<Invitation>();
			}
			final List<Invitation> finalInvitations = invitations;
			Director.runOnMainThread("onInvitationsLoaded", () -> {
				synchronized (pendingInvitations) {
					// Uses snapshot iteration because removeInvitation shrinks the list inside
					// this loop. finishIteration must follow.
					IterableList.FastIterator iter = pendingInvitations.safeEnumerate();
					for(InvitationInfo info : (InvitationInfo[]) iter.get()){
						String inviteID = info.inviteID;
						boolean foundInviteID = false;
						for(Invitation invitation : finalInvitations) {
							String liveInviteID = invitation.getInvitationId();
							if(liveInviteID.equals(inviteID)){
								foundInviteID = true;
								break;
							}
						}
						if(!foundInviteID) {
							removeInvitation(inviteID);
						}
					}
					iter.finishIteration();
					// Adds server invitations that are not yet pending, and addInvitation still
					// applies the last-accepted and one-per-inviter rules. For example, with
					// pending {A, B} and server {A, C}, B is removed and then C is offered to
					// addInvitation.
					for(Invitation invitation : finalInvitations){
						String inviteID = invitation.getInvitationId();
						boolean foundInviteID = false;
						for(InvitationInfo info : pendingInvitations){
							if(info.inviteID.equals(inviteID)){
								foundInviteID = true;
								break;
							}
						}
						if(!foundInviteID){
							addInvitation(invitation);
						}
					}
				}
				checkingInvitationsValid = false;
				// Polling continues only while invitations remain. A failed load below likewise
				// retries only if any are pending.
				if(pendingInvitations.size() > 0)
					scheduleInvitationCheck();
			});
		} else if(pendingInvitations.size() > 0) {
			scheduleInvitationCheck();
		}
	}
	
	@Override
	public InvitationInfo getInfoForInvite(String inviteID) {
		for(InvitationInfo info : pendingInvitations){
			if(info.inviteID.equals(inviteID)){
				return info;
			}
		}
		return null;
	}

	@Override
	public boolean invitationsAvailable() {
		return pendingInvitations.size() > 0;
	}

	@Override
	public InvitationInfo[] getPendingInvitations() {
		return pendingInvitations.toArray(new InvitationInfo[pendingInvitations.size()]);
	}

	private final Runnable checkInvitationsRunnable = new Runnable(){
		public void run() {
			// Cleared first so that checkInvitationsValidNow does not cancel the run that is
			// already executing.
			checkInvitationsRunReceipt = null;
			checkInvitationsValidNow();
		}
	};
}
