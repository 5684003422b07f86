/*
 * Turns brainCloud "invite" events into pending invitations. Each received event is deleted on the
 * server and dropped if its sender already has a pending invite. The rest of the steps are chained
 * callbacks: a presence lookup for the lobby id, a Google Play id lookup, and a Google player load
 * for the icon. After those, the invitation is stored on the main thread and
 * "PBAInviteManagerAdded" is posted. Accept and decline notifications remove entries and post
 * cleared or removed notifications.
 */
package com.welronix.pbachallenge.gameservices.braincloud;

import com.welronix.pbachallenge.gameservices.google.GoogleGameServicesInterface;
import com.welronix.pbachallenge.util.IssueManager;
import com.welronix.system.ConcreteApplication;
import com.welronix.ui.Director;
import com.welronix.util.Log;
import com.welronix.util.Notification;
import com.welronix.util.NotificationCenter;
import com.google.android.gms.games.Games;
import com.google.android.gms.games.Player;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class InviteManager extends com.welronix.pbachallenge.gameservices.multiplayer.InviteManager {

    private static final String TAG = "PBA-brainCloud";
    private static final boolean ALLOW_LAUNCH_TO_MULTIPLAYER = false;

    /**
     * Keyed by each InvitationInfo's inviteID, and added to only on the main thread.
     */
    private HashMap<String, InvitationInfo> pendingInvitations = new HashMap<>();

    /**
     * Package-private, and created only by BrainCloudInterface.initialize; the strings name the
     * private handlers below.
     */
    InviteManager() {
        NotificationCenter.getDefaultCenter().addObserver(this, "eventReceived", "EventManagerEventReceived", null);
        NotificationCenter.getDefaultCenter().addObserver(this, "inviteAccepted", "PBAMultiplayerInvitationAccepted", null);
        NotificationCenter.getDefaultCenter().addObserver(this, "inviteDeclined", "PBAMultiplayerInvitationDeclined", null);
    }

    @Override
    public InvitationInfo getInfoForInvite(String inviteID) {
        return pendingInvitations.get(inviteID);
    }

    @Override
    public boolean invitationsAvailable() {
        return !pendingInvitations.isEmpty();
    }

    @Override
    public InvitationInfo[] getPendingInvitations() {
        return pendingInvitations.values().toArray(new InvitationInfo[0]);
    }

    private void eventReceived(Notification notification) {
        IssueManager.LogIssue(IssueManager.IssueType.BRAINCLOUD, "InviteManager event received");
        BrainCloudEvent event = (BrainCloudEvent)notification.getUserInfo().get("event");

        if (event == null) {
            Log.tagW(TAG, "No event provided in event received notification!");
            IssueManager.LogIssue(IssueManager.IssueType.BRAINCLOUD, "No event provided in event received notification!");
            return;
        }
        String type = event.eventType;
        if (!"invite".equals(type)) {
            IssueManager.LogIssue(IssueManager.IssueType.BRAINCLOUD, "InviteManager event was not an invitation. Event type: " + type);
            return;
        }
        // The event is deleted as soon as it is known to be an invite, before the duplicate check
        // and lookups. It is therefore not redelivered even if a later step drops it.
        BrainCloudEventManager.getInstance().DeleteEvent(event);

        //check whether an invitation from this player is already pending
        final boolean[] duplicate = {false};
        Director.runOnMainThread("eventReceivedCheckForDuplicates", () -> {
            for(InvitationInfo info : pendingInvitations.values()) {
                // Duplicates are matched by sender only, so a second invite from the same player
                // is ignored even when it names a different lobby.
                if (info.participant.getPlayerID().equals(event.fromPlayerId)) {
                    IssueManager.LogIssue(IssueManager.IssueType.BRAINCLOUD, "Disregarding invite because we already have an invite from this player");
                    duplicate[0] = true;
                    return;
                }
            }
        }, true);
        if (duplicate[0]) {
            return;
        }

        //get the lobby ID from the inviter's presence
        BrainCloudPresenceManager.getInstance().getPresence(event.fromPlayerId, true, (presenceOrError) -> {
            if (presenceOrError.error != null) {
                IssueManager.LogIssue(IssueManager.IssueType.BRAINCLOUD,
                        "Error getting presence for player: " + event.fromPlayerId + ". Error: " + presenceOrError.error);
                return;
            }
            BrainCloudPresence presence = presenceOrError.result;
            // optString returns "" for a missing key, so the empty check covers both a missing
            // lobby and a cleared one.
            String lobbyID = presence.activity.optString("lobby");
            if (lobbyID == null || lobbyID.isEmpty()) {
                IssueManager.LogIssue(IssueManager.IssueType.BRAINCLOUD, "The lobby is empty. The inviter must have left!");
                return;
            }
            BrainCloudPresence.User userFromPresence = presence.user;
            BrainCloudFriendManager.getInstance().getGooglePlayIDFromBrainCloudID(
                    event.fromPlayerId, (googlePlayId) -> {
                        // A null id means no Google Play mapping was found, and the invite is
                        // dropped.
                        if (googlePlayId == null) {
                            IssueManager.LogIssue(IssueManager.IssueType.BRAINCLOUD, "Could not find Google Play ID for " + event.fromPlayerId);
                            return;
                        }
                        Games.getPlayersClient(ConcreteApplication.getConcreteApplication(),
                                GoogleGameServicesInterface.getAccount())
                                .loadPlayer(googlePlayId)
                                .addOnSuccessListener(player -> {
                                    // The loaded player may be null, in which case the participant
                                    // is built with no icon.
                                    Player player2 = player.get();
                                    InvitationInfo invitationInfo = new InvitationInfo(lobbyID, event.createdAt, new RemoteParticipant(
                                            event.fromPlayerId,
                                            null,
                                            userFromPresence.name,
                                            true,
                                            player2 == null ? null : player2.getIconImageUri()
                                    ));
                                    Director.runOnMainThread("inviteReceived", () -> {
                                        //register the invite on the main thread
                                        IssueManager.LogIssue(IssueManager.IssueType.BRAINCLOUD, "Invite received. InviteID: " + invitationInfo.inviteID);
                                        // put replaces any entry that has the same inviteID.
                                        pendingInvitations.put(invitationInfo.inviteID, invitationInfo);
                                        Map<String, Object> userInfo = Collections.singletonMap("inviteInfo", invitationInfo);
                                        NotificationCenter.getDefaultCenter().postNotification("PBAInviteManagerAdded", this, userInfo);
                                    });
                                });
                    });

        });
    }

    private void inviteRemoved(Notification notification) {
        String inviteID = (String)notification.getUserInfo().get("roomID");
        removeInvitation(inviteID);
    }

    private void inviteAccepted(Notification notification) {
        String inviteID = (String)notification.getUserInfo().get("roomID");
        // Every other pending invite is declined through the multiplayer manager. The whole map is
        // then cleared, including the accepted one, and a single cleared notification is posted
        // instead of one removed notification per invite.
        for (String id : pendingInvitations.keySet()) {
            if (!id.equals(inviteID)) {
                com.welronix.pbachallenge.gameservices.multiplayer.MultiplayerManager.getMultiplayerManager().declineInvitation(id);
            }
        }
        pendingInvitations.clear();
        noteClearedInvites();
    }

    private void noteClearedInvites() {
        NotificationCenter.getDefaultCenter().postNotificationOnMainThread("PBAInviteManagerCleared", this);
    }

    private void inviteDeclined(Notification notification) {
        String inviteID = (String)notification.getUserInfo().get("roomID");
        removeInvitation(inviteID);

    }

    /**
     * Posts the removed notification only when an entry was actually present; an unknown or null
     * id changes nothing and posts nothing.
     */
    private void removeInvitation(String inviteID) {
        InvitationInfo info = pendingInvitations.remove(inviteID);
        if (info != null) {
            Map<String, Object> userInfo = Collections.singletonMap("inviteInfo", info);
            NotificationCenter.getDefaultCenter().postNotificationOnMainThread("PBAInviteManagerRemoved", this, userInfo);
        }
    }
}
