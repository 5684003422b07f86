/*
 * Keeps one active real-time multiplayer room at a time and queues later rooms behind it. Joining
 * while a room is active makes that room leave, and roomStateChanged starts the next queued room
 * once the current one reaches LEFT. Each active room holds a connection lock in
 * GoogleGameServicesInterface while it is current. The opponent picker and the invitation accept
 * and decline paths create rooms or post notifications that describe the user's choice, and a
 * single shared instance receives activity results once getMultiplayer has been called.
 */
package com.welronix.pbachallenge.gameservices;

import android.app.Activity;
import android.content.Intent;

import com.welronix.system.ActivityResultListener;
import com.welronix.system.ConcreteApplication;
import com.welronix.util.Dictionary;
import com.welronix.util.Notification;
import com.welronix.util.NotificationCenter;
import com.google.android.gms.games.Games;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Map;

public class Multiplayer {

  public static final String 
      MULTIPLAYER_INVITATION_ACCEPTED_NOTIFICATION = "PBAMultiplayerInvitationAccepted",
      MULTIPLAYER_INVITATION_DECLINED_NOTIFICATION = "PBAMultiplayerInvitationDeclined",
      PLAYER_SELECT_FINISHED_NOTIFICATION = "PBAMultiplayerPlayerSelectFinished",
      PLAYER_SELECT_CANCELED_NOTIFICATION = "PBAMultiplayerPlayerSelectCanceled";

  private static final int RC_SELECT_PLAYERS = 10000;
  public static final String ROOM_INVITE_ID_KEY = "roomID",
      ROOM_KEY = "room";

  private MultiplayerRoom currentRoom;
  private ArrayDeque<MultiplayerRoom> waitingRooms = new ArrayDeque<MultiplayerRoom>();

  private static Multiplayer shared;
  /**
   * Creating the shared instance also registers it for activity results, so player-select results
   * are handled only after the first call.
   */
  public static Multiplayer getMultiplayer() {
    if (shared == null) {
      shared = new Multiplayer();
      ConcreteApplication.getConcreteApplication().runOnActivityResult(new ActivityResultListener() {
        @Override
        public void receivedActivityResult(int requestCode, int resultCode, Intent data) {
          shared.onActivityResult(requestCode, resultCode, data);
        }
      });
    }
    return shared;
  }

  private void onActivityResult(int requestCode, int resultCode, Intent data) {
    if (requestCode == RC_SELECT_PLAYERS) {
      // Any result code other than RESULT_OK is treated as a cancel.
      if (resultCode != Activity.RESULT_OK) {
        postNotificationOnMainThread(PLAYER_SELECT_CANCELED_NOTIFICATION);
      } else {
        // The picked player IDs and the auto-match bounds come from the returned intent's extras;
        // missing bounds default to 0.
        final ArrayList<String> invitees = data.getStringArrayListExtra("players");
        int minAutoMatchPlayers = data.getIntExtra("min_automatch_players", 0);
        int maxAutoMatchPlayers = data.getIntExtra("max_automatch_players", 0);

        MultiplayerRoom currentRoom = getCurrentRoom();
        if (currentRoom != null) {
          currentRoom.leave();
        }

        // The new room is created and handed to listeners under ROOM_KEY, but it is not joined
        // here; the previous room has already been asked to leave.
        PBARoom newRoom = new PBARoom(invitees, minAutoMatchPlayers, maxAutoMatchPlayers);
        postNotificationOnMainThread(PLAYER_SELECT_FINISHED_NOTIFICATION, Dictionary.dictionaryWithObjectsAndKeys(newRoom, ROOM_KEY));
      }
    }
  }

  private void postNotificationOnMainThread(String notificationName) {
    postNotificationOnMainThread(notificationName, null);
  }

  private void postNotificationOnMainThread(String notificationName, Map<String, ?> userInfo) {
    NotificationCenter.getDefaultCenter().postNotificationOnMainThread(notificationName, this, userInfo);
  }

  public void showSelectPlayersUI() {
    // The two 1s are the minimum and maximum number of opponents the picker allows.
    Intent intent = Games.RealTimeMultiplayer.getSelectOpponentsIntent(GoogleGameServicesInterface.getApiClient(),
        1, 1);
    ConcreteApplication.getConcreteApplication().startActivityForResult(intent, RC_SELECT_PLAYERS);
  }

  /**
   * Only one room is active at a time. When a room is already current, the new room is queued and
   * the current one is told to leave; the queued room starts from roomStateChanged once that leave
   * completes.
   */
  void joinRoom(MultiplayerRoom room) {
    synchronized (waitingRooms) {
      if (currentRoom == null) {
        beginJoiningRoom(room);
      } else {
        waitingRooms.add(room);
        currentRoom.leave();
      }
    }
  }

  private void beginJoiningRoom(MultiplayerRoom room) {
    GoogleGameServicesInterface.lockConnection("Multiplayer");
    this.currentRoom = room;
    // The observer is registered under the method name roomStateChanged, given as a string, and
    // only for notifications whose object is this room.
    NotificationCenter.getDefaultCenter().addObserver(this, "roomStateChanged", "PBARoomStateChanged", room);
    room.startJoin();
  }

  private void roomStateChanged(Notification note) {
    MultiplayerRoom room = currentRoom;
    // This acts only when the current room has reached LEFT and the notification came from that
    // room; state changes from other rooms are ignored.
    if (room != null && room.getRoomState() == MultiplayerRoom.State.LEFT) {
      if (room == note.getObject()) {
        GoogleGameServicesInterface.unlockConnection("Multiplayer");
        NotificationCenter.getDefaultCenter().removeObserver(this, "PBARoomStateChanged", room);
        synchronized (waitingRooms) {
          currentRoom = null;
          // Rooms that left while waiting are dropped, and at most one room is started, which
          // takes the connection lock again.
          while (!waitingRooms.isEmpty()) {
            MultiplayerRoom nextRoom = waitingRooms.remove();
            if (nextRoom.getRoomState() != MultiplayerRoom.State.LEFT) {
              beginJoiningRoom(nextRoom);
              break;
            }
          }
        }
      }
    }
  }

  public PBARoom acceptInvitation(String roomID) {
    // The new room is created but not joined here; its ID and the room itself go to listeners
    // under ROOM_INVITE_ID_KEY and ROOM_KEY.
    MultiplayerRoom currentRoom = getCurrentRoom();
    if (currentRoom != null) {
      currentRoom.leave();
    }
    PBARoom room = new PBARoom(roomID);
    NotificationCenter.getDefaultCenter().postNotification(MULTIPLAYER_INVITATION_ACCEPTED_NOTIFICATION, null, Dictionary.dictionaryWithObjectsAndKeys(roomID, ROOM_INVITE_ID_KEY, room, ROOM_KEY));
    return room;
  }

  public void declineInvitation(String invitationId) {
    NotificationCenter.getDefaultCenter().postNotification(MULTIPLAYER_INVITATION_DECLINED_NOTIFICATION, null, Collections.singletonMap(ROOM_INVITE_ID_KEY, (Object) invitationId));
    Games.RealTimeMultiplayer.declineInvitation(GoogleGameServicesInterface.getApiClient(), invitationId);
  }

  public boolean isInRoom() {
    return currentRoom != null;
  }

  public MultiplayerRoom getCurrentRoom() {
    return currentRoom;
  }

  public static boolean sendMessage(byte[] data, boolean reliable) {
    // Returns false without sending when there is no current room; true means only that the
    // message was handed to the room.
    MultiplayerRoom currentRoom = getMultiplayer().getCurrentRoom();
    if (currentRoom != null) {
      currentRoom.sendMessage(data, reliable);
      return true;
    }
    return false;
  }
}
