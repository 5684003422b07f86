/*
 * Wraps a real-time multiplayer room with one remote opponent. The constructors build one
 * RoomConfig, either to accept an invitation or to invite players and optionally auto-match.
 * doJoin then creates or joins the room with it. The two inner callback classes feed the room ID,
 * the chosen opponent, the connected-peer list and the room state back into this object, and post
 * notifications as they go. Messages go only to the opponent's participant ID. Each send failure
 * schedules a delayed move to DISCONNECTED. Leaving goes through the client when a room ID exists;
 * the LEFT state also unregisters the authentication observer.
 */
package com.welronix.pbachallenge.gameservices.google;

import android.os.Bundle;

import androidx.annotation.NonNull;

import com.welronix.system.ConcreteApplication;
import com.welronix.ui.Director;
import com.welronix.util.Dictionary;
import com.welronix.util.Log;
import com.welronix.util.Notification;
import com.welronix.util.NotificationCenter;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.games.Games;
import com.google.android.gms.games.Player;
import com.google.android.gms.games.RealTimeMultiplayerClient;
import com.google.android.gms.games.multiplayer.Participant;
import com.google.android.gms.games.multiplayer.realtime.OnRealTimeMessageReceivedListener;
import com.google.android.gms.games.multiplayer.realtime.RealTimeMessage;
import com.google.android.gms.games.multiplayer.realtime.Room;
import com.google.android.gms.games.multiplayer.realtime.RoomConfig;
import com.google.android.gms.games.multiplayer.realtime.RoomStatusUpdateCallback;
import com.google.android.gms.games.multiplayer.realtime.RoomUpdateCallback;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.Task;

import java.util.ArrayList;
import java.util.List;

public class MultiplayerRoom extends com.welronix.pbachallenge.gameservices.MultiplayerRoom implements OnRealTimeMessageReceivedListener, RealTimeMultiplayerClient.ReliableMessageSentCallback {
    /**
     * IDs of peers reported as connected. onPeersConnected adds them, and peer-left or
     * peer-disconnected events remove them. getConnectedPeerCount reads this list only while the
     * state is CONNECTED.
     */
    private ArrayList<String> connectedParticipantIDs = new ArrayList<String>();
    /**
     * Wrapped form of the opponent, returned by getOpponent. The raw Participant in the opponent
     * field is what supplies the participant ID for sends.
     */
    private RemoteParticipant wrappedOpponent;
    /**
     * Stays null until a create, join or connect callback supplies it. doLeave uses null to mean
     * there is nothing to leave on the server.
     */
    private String roomID;
    /**
     * Created lazily by mpClient. Stays null while no signed-in account is available.
     */
    private RealTimeMultiplayerClient _mpClient;
    private String myID;
    private Participant opponent;
    /**
     * Built once in a constructor and reused for create, join and leave, so the same update
     * callbacks and message listener stay attached for the room's whole life.
     */
    private RoomConfig createConfig;

    /**
     * Invitation path: createdLocally is false, so doJoin calls join with this config instead of
     * create.
     */
    public MultiplayerRoom(String invitationID) {
        createdLocally = false;

        RoomConfig.Builder builder = RoomConfig.builder(new PBARoomUpdateCallback());
        builder.setInvitationIdToAccept(invitationID)
            .setRoomStatusUpdateCallback(new PBARoomStatusUpdateCallback())
            .setOnMessageReceivedListener(this);
        createConfig = builder.build();
    }

    /**
     * Creation path: createdLocally is true. For example, minPlayers 1 and maxPlayers 1 give
     * auto-match criteria for one to one players with exclusive mask 0. If both are 0, no criteria
     * are set and only the invited players are asked.
     */
    public MultiplayerRoom(ArrayList<String> playerIDs, int minPlayers, int maxPlayers) {
        createdLocally = true;
        // Kept so that setupRoomAfterConnection can mark the opponent as invited when their player
        // ID is in this list.
        this.invitedPlayerIDs = playerIDs;
        Bundle autoMatchCriteria = (minPlayers > 0 || maxPlayers > 0) ? RoomConfig.createAutoMatchCriteria(minPlayers, maxPlayers, 0) : null;
        RoomConfig.Builder builder = RoomConfig.builder(new PBARoomUpdateCallback());
        builder.addPlayersToInvite(playerIDs);
        if (autoMatchCriteria!=null) {
            builder.setAutoMatchCriteria(autoMatchCriteria);
        }

        builder.setOnMessageReceivedListener(this);
        builder.setRoomStatusUpdateCallback(new PBARoomStatusUpdateCallback());
        createConfig = builder.build();
    }

    /**
     * Returns the cached client once one exists. Without an account it returns null and tries
     * again on the next call.
     */
    private RealTimeMultiplayerClient mpClient() {
        if (_mpClient!=null) {
            return _mpClient;
        }

        GoogleSignInAccount account = GoogleGameServicesInterface.getAccount();
        if (account!=null) {
            _mpClient = Games.getRealTimeMultiplayerClient(ConcreteApplication.getConcreteApplication(), account);
        }
        return _mpClient;
    }

    @Override
    protected void setRoomState(State newState) {
        // The observer added in doJoin is dropped on LEFT, so later authentication changes no
        // longer reach authenticationChanged.
        if (newState == State.LEFT) {
            NotificationCenter.getDefaultCenter().removeObserver(this, "CSServicesManagerAuthenticationChanged", null);
        }
        super.setRoomState(newState);
    }

    @Override
    protected void doLeave() {
        // With an ID, the client's leave ends in onLeftRoom, which sets LEFT. Without one, the
        // state moves to LEFT at once.
        if (roomID!=null) {
            mpClient().leave(createConfig, roomID);
        }
        else {
            setRoomState(State.LEFT);
        }
    }

    @Override
    protected void startJoin() {
        super.startJoin();
    }

    @Override
    protected void doJoin() {
        // Registered before create or join so that an authentication change while JOINING is
        // caught. It is removed again when the state becomes LEFT.
        NotificationCenter.getDefaultCenter().addObserver(this, "authenticationChanged", "CSServicesManagerAuthenticationChanged", null);
        if (createdLocally) {
            mpClient().create(createConfig);
        }
        else {
            mpClient().join(createConfig);
        }
    }

    /**
     * Runs under the room's lock and maps each state to an outcome. JOINING becomes LEFT with
     * failure code 7000, which getFailureReason turns into the connection-failed text. The joined
     * and active states become LEFT and post PBARoomLeft. States with nothing to leave are only
     * logged.
     */
    private void authenticationChanged(Notification notification) {
        synchronized (this) {
            State state = getRoomState();

            switch (state) {
                case NOT_JOINED:
                case WAITING_TO_JOIN:
                case LEFT:
                    Log.w("%s: authenticationChanged called on room with state %s",this,state);
                    break; // cannot leave room. or of course they already did. or we haven't even joined yet.

                case JOINING:
                    setRoomState(State.LEFT);
                    postFailureNotification("PBARoomJoinFailed", 7000);
                    break;

                case LEAVING:
                case JOINED:
                case CONNECTED:
                case DISCONNECTED:
                    setRoomState(State.LEFT);
                    postNotificationOnMainThread("PBARoomLeft");
                    break;
            }
        }
    }

    /**
     * Receives the results of create, join, leave and full connection. A status of 0 takes the
     * success branch; any other value posts a failure with a reason.
     */
    private class PBARoomUpdateCallback extends RoomUpdateCallback {
        @Override
        public void onRoomCreated(int statusCode, Room room) {
            Log.d("%s: onRoomCreated(%d)", this, statusCode);
            if (statusCode == 0) {
                roomID = room.getRoomId();
                setupRoomAfterConnection(room);
                setRoomState(State.JOINED);
                postNotificationOnMainThread("PBARoomJoined");
            } else {
                if (room!=null)
                    roomID = room.getRoomId();
                setRoomState(State.DISCONNECTED);
                postFailureNotification("PBARoomJoinFailed", statusCode);
            }
            if (leaveOnJoin) {
                leave();
            }
        }

        @Override
        public void onJoinedRoom(int statusCode, Room room) {
            Log.d("%s: onJoinedRoom(%d)", this, statusCode);
            if (statusCode == 0) {
                roomID = room.getRoomId();
                setRoomState(State.JOINED);
                postNotificationOnMainThread("PBARoomJoined");
            } else {
                setRoomState(State.DISCONNECTED);
                postFailureNotification("PBARoomJoinFailed", statusCode);
            }
            if (leaveOnJoin) {
                leave();
            }
        }

        @Override
        public void onLeftRoom(int statusCode, @NonNull String roomID) {
            Log.d("%s: onLeftRoom(%d)", this, statusCode);
            setRoomState(State.LEFT);
            postNotificationOnMainThread("PBARoomLeft");
        }

        @Override
        public void onRoomConnected(int statusCode, Room room) {
            Log.d("%s: onRoomConnected(%d)", this, statusCode);
            if (statusCode == 0) {
                roomID = room.getRoomId();
                setupRoomAfterConnection(room);
                setRoomState(State.CONNECTED);
                postNotificationOnMainThread("PBARoomConnected");
            } else {
                setRoomState(State.DISCONNECTED);
                postFailureNotification("PBARoomConnectFailed", statusCode);
            }
        }
    }

    /**
     * Finds our own participant ID from the current user ID, then takes the first other
     * participant as the opponent. If any of these calls throws a RuntimeException, the state
     * becomes DISCONNECTED and PBARoomParticipantsChanged is not posted.
     */
    protected void setupRoomAfterConnection(Room room) {
        try {
            ArrayList<Participant> participants = room.getParticipants();
            this.myID = room.getParticipantId(GoogleGameServicesInterface.getCurrentUserID());

            Log.d("Room ID: "+ roomID);
            Log.d("Participants, count " + participants.size());
            for (Participant participant : participants) {
                Log.d(" - " + participant.getDisplayName() + ", id " + participant.getParticipantId());
            }
            Log.d("My ID " + this.myID);

            // The first participant other than ourselves becomes the opponent.
            for (Participant participant : participants) {
                if (!participant.getParticipantId().equals(this.myID)) {
                    this.opponent = participant;
                    Player player = participant.getPlayer();
                    boolean invited = false;
                    // Example: with invitedPlayerIDs ["p1"] and an opponent whose player ID is
                    // "p1", invited is true. An opponent with no Player object gets false.
                    if (player != null && this.invitedPlayerIDs != null) {
                        invited = this.invitedPlayerIDs.contains(player.getPlayerId());
                    }
                    wrappedOpponent = new RemoteParticipant(participant, invited);
                    break;
                }
            }
            // Posted on the calling thread, unlike the other room notifications, which go through
            // postNotificationOnMainThread.
            NotificationCenter.getDefaultCenter().postNotification("PBARoomParticipantsChanged", this);
        }

        catch (RuntimeException ex) {
            setRoomState(State.DISCONNECTED);
        }
    }



    /**
     * Handles per-peer and connection events. Only room disconnect, decline, peer-left and the
     * peer connect and disconnect lists change anything; the other handlers only log.
     */
    private class PBARoomStatusUpdateCallback extends RoomStatusUpdateCallback {

        @Override
        public void onConnectedToRoom(@NonNull Room room) {
            Log.d("%s: onConnectedToRoom", this);

        }

        @Override
        public void onDisconnectedFromRoom(@NonNull Room room) {
            Log.d("%s: onDisconnectedFromRoom", this);
            disconnectRoomAfterDelay();
        }

        @Override
        public void onPeerDeclined(@NonNull Room room, @NonNull List<String> list) {
            Log.d("%s: onPeerDeclined(%s)", this, list);

            // Example: [myID] posts nothing, [other] posts, and [myID, other] posts.
            if (!list.contains(myID) || list.size()>1) {
                // Only report this notification if someone else declined rather than ourselves.
                // (If there are more than 1, count ourselves as one of the decliners.)
                postNotificationOnMainThread("PBARoomPeerDeclined");
            }
        }

        @Override
        public void onPeerInvitedToRoom(@NonNull Room room, @NonNull List<String> list) {
            Log.d("%s: onPeerInvitedToRoom(%s)", this, list);
        }

        @Override
        public void onPeerJoined(@NonNull Room room, @NonNull List<String> list) {
            Log.d("%s: onPeerJoined(%s)", this, list);
        }

        @Override
        public void onPeerLeft(@NonNull Room room, @NonNull List<String> list) {
            Log.d("%s: onPeerLeft(%s)", this, list);
            // removeAll drops every occurrence of each listed ID, so duplicates added earlier do
            // not survive.
            connectedParticipantIDs.removeAll(list);
            postNotificationOnMainThread("PBARoomPeerLeft");
        }

        @Override
        public void onPeersConnected(@NonNull Room room, @NonNull List<String> list) {
            Log.d("%s: onPeersConnected(%s)", this, list);
            connectedParticipantIDs.addAll(list);

        }

        @Override
        public void onPeersDisconnected(@NonNull Room room, @NonNull List<String> list) {
            Log.d("%s: onPeersDisconnected(%s)", this, list);
            connectedParticipantIDs.removeAll(list);
        }

        @Override
        public void onRoomAutoMatching(@NonNull Room room) {
            Log.d("%s: onRoomAutoMatching", this);
        }

        @Override
        public void onRoomConnecting(@NonNull Room room) {
            Log.d("%s: onRoomConnecting", this);
        }

        @Override
        public void onP2PConnected(@NonNull String participantID) {
            Log.d("%s: onP2PConnected(%s)", this, participantID);
        }

        @Override
        public void onP2PDisconnected(@NonNull String participantID) {
            Log.d("%s: onP2PDisconnected(%s)", this, participantID);
        }
    }

    /**
     * Example: after onPeersConnected(["a"]) this returns 1 while CONNECTED, but 0 while JOINED.
     */
    @Override
    public int getConnectedPeerCount() {
        if (getRoomState()==State.CONNECTED) {
            return connectedParticipantIDs.size();
        }
        return 0;
    }

    @Override
    public com.welronix.pbachallenge.gameservices.RemoteParticipant getOpponent() {
        return wrappedOpponent;
    }

    /**
     * Puts the readable reason into the notification dictionary under the key "reason".
     */
    private void postFailureNotification(String notification, int statusCode) {
        postNotificationOnMainThread(notification, Dictionary.dictionaryWithObjectsAndKeys(getFailureReason(statusCode), "reason"));
    }

    /**
     * Codes that are not listed fall through to the generic text with the code appended; for
     * example, 42 gives "... (42)".
     */
    private String getFailureReason(int statusCode) {
        switch (statusCode) {
            case 1: // internal error
                return "An internal error has occurred.";
            case 26504:
                return "A network error occurred and no cached data is available.";
            // A network operation failed.
            case 26506:
                return "A network operation failed. Please ensure that you are connected and try again.";
            case 7000:
                return "The connection failed. Check that you are connected to the internet and try again.";
            // joining/creating games is unavailable
            case 26580:
                return "New games can't be started right now because the service is unavailable. Please try again later.";
            // you're not a tester for this app
            case 26581:
                return "You do not have access to this game. This error should only occur during testing. Your account must be added as a tester for this app.";
            // invalid room
            case 26602:
                return "The room is invalid.";
            // participant not connected
            case 26603:
                return "The participant is not connected.";
            // other player has already left the room
            case 26605:
                return "The person that invited you has already left the room.";
        }
        return "An unexpected or unknown error has occurred. (" + statusCode + ")";
    }

    @Override
    public void sendMessage(byte[] data, boolean reliable) {
        State currentRoomState = getRoomState();

        // Both branches schedule the same delayed disconnect. Status code 26601 is only logged as
        // a warning instead of an error.
        OnFailureListener sendFail = new OnFailureListener() {
            @Override
            public void onFailure(@NonNull Exception e) {
                if (e instanceof ApiException && ((ApiException) e).getStatusCode() == 26601) {
                    Log.w("RealTimeMessage failed to send; disconnecting room");
                    disconnectRoomAfterDelay();
                } else {
                    Log.e("Exception sending RealTimeMessage; disconnecting room", e);
                    disconnectRoomAfterDelay();
                }
            }
        };

        // Discard the message unless the room state is at most CONNECTED.
        if (currentRoomState==null || currentRoomState.ordinal() > State.CONNECTED.ordinal()) {
            Log.w("Discarding message because room state is %s", currentRoomState);
            return;
        }

        // Reliable sends pass this object as the callback, so onRealTimeMessageSent also sees
        // their delivery status. Unreliable sends report only through the task failure.
        if (reliable) {
            Task<Integer> task = mpClient().sendReliableMessage(data, roomID, opponent.getParticipantId(), this);
            task.addOnFailureListener(sendFail);
        } else {
            Task<Void> task = mpClient().sendUnreliableMessage(data, roomID, opponent.getParticipantId());
            task.addOnFailureListener(sendFail);
        }
    }

    @Override
    public void onRealTimeMessageSent(int statusCode, int tokenId, String recipientParticipantId) {
        // Any non-zero delivery status for a reliable message is treated like a send failure.
        if (statusCode != 0) {
            Log.w("RealTimeMessage failed to send with status %d; disconnecting room", statusCode);
            disconnectRoomAfterDelay();
        }
    }

    @Override
    public void onRealTimeMessageReceived(@NonNull RealTimeMessage realTimeMessage) {
        // Passes only the raw payload bytes to the base class's receiveMessage.
        receiveMessage(realTimeMessage.getMessageData());
    }

    /**
     * Room disconnects and every kind of send failure all come through here, so DISCONNECTED is
     * set on the main thread after the delay rather than inside the client callback.
     */
    private void disconnectRoomAfterDelay() {
        // Wait a second before passing on a disconnect event.
        Director.runOnMainThread("disconnectRoomAfterDelay", () -> setRoomState(State.DISCONNECTED), 1f);
    }

}
