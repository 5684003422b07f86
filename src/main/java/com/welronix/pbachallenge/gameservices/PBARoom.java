/*
 * Game-level wrapper around a MultiplayerRoom that the manager creates either from an invitation
 * or from a list of invited players. It snapshots the entry fee and payouts from the save game,
 * and watches the room's participant changes to build a RemotePlayer for the opponent. Once the
 * room is past JOINING, it sends the player-order and player-info messages and registers itself as
 * the room's listener, forwarding every message to that RemotePlayer. Static helpers decide
 * whether pausing abandons a live match and ask the user to confirm leaving.
 */
package com.welronix.pbachallenge.gameservices;

import com.welronix.pbachallenge.game.Game;
import com.welronix.pbachallenge.game.GameSeries;
import com.welronix.pbachallenge.game.RemotePlayer;
import com.welronix.pbachallenge.ui.dialogs.AnimationDialog;
import com.welronix.pbachallenge.userdata.SaveGame;
import com.welronix.ui.Director;
import com.welronix.ui.control.DialogView;
import com.welronix.util.Log;
import com.welronix.util.Notification;
import com.welronix.util.NotificationCenter;

import java.util.ArrayList;

public class PBARoom implements MultiplayerRoom.MultiplayerRoomMessageListener {
	public static final String OPPONENT_CHANGED_NOTIFICATION = "PBARoomOpponentChanged";
	private MultiplayerRoom room;
	RemotePlayer remotePlayer;
	public final SaveGame saveGame;
	int winPayout;
	int losePayout;
	int entryFee;
	private int gamesCompleted;

	public PBARoom(SaveGame saveGame, String invitationID) {
		this.saveGame = saveGame;
		this.room = MultiplayerManager.getMultiplayerManager().createRoom(invitationID);
		finishInit();
	}

	public PBARoom(SaveGame saveGame, ArrayList<String> playerIDs, int minWinnings, int maxWinnings) {
		this.saveGame = saveGame;
		this.room = MultiplayerManager.getMultiplayerManager().createRoom(playerIDs, minWinnings, maxWinnings);
		finishInit();
	}

	private void finishInit() {
		updateFeesAndPayouts();
		// Passing the room as sender limits this to participant changes in this room.
		NotificationCenter.getDefaultCenter().addObserver(this, "participantsConfigured", MultiplayerRoom.PARTICIPANTS_CHANGED_NOTIFICATION, room);
	}

	private void participantsConfigured(Notification notification) {
		setupRoomAfterConnection();
	}
	
	private void setupRoomAfterConnection() {
		RemoteParticipant opponent = room.getOpponent();
		// The RemotePlayer is created once; later participant changes keep the first opponent.
		if (remotePlayer == null && opponent != null) {
			remotePlayer = new RemotePlayer(saveGame, opponent);
			NotificationCenter.getDefaultCenter().postNotificationOnMainThread(OPPONENT_CHANGED_NOTIFICATION, this);
		}
		// This requires JOINED or a later state. Every qualifying participant change resends both
		// setup messages and re-registers the listener.
		if (remotePlayer != null && room.getRoomState().ordinal() > MultiplayerRoom.State.JOINING.ordinal()) {
			RemotePlayer.sendDeterminePlayerOrderMessage();
			// The order message is sent immediately, while the player-info message is deferred to
			// the main thread.
			Director.runOnMainThread("setupRoomAfterConnection", new Runnable() {
				public void run() {
					RemotePlayer.sendPlayerInfoMessage(saveGame, remotePlayer);
                }
			});
			// Registered last, when remotePlayer is known to be non-null, so replayed queued
			// messages in receiveMessage always have a player to go to.
			room.setMessageListener(this);
		} else {
			Log.d("Can't send messages yet - remotePlayer = " + remotePlayer + " and room.getRoomState() = " + room.getRoomState());
		}
	}
	
	/**
	 * The "Original" getters return these snapshots; calling this again refreshes them from the
	 * save game.
	 */
	public void updateFeesAndPayouts() {
		this.entryFee = saveGame.multiplayer.getEntryFee();
		this.winPayout = saveGame.multiplayer.getWinPayout();
		this.losePayout = saveGame.multiplayer.getLosePayout();		
	}
	
	public int getOriginalEntryFee() {
		return entryFee;
	}
	
	public int getOriginalWinPayout() {
		return winPayout;
	}
	
	public int getOriginalLosePayout() {
		return losePayout;
	}

	public RemotePlayer getRemotePlayer() {
		return remotePlayer;
	}
	
	public static boolean pausingActivityWillLeaveMultiplayerRoom(SaveGame saveGame) {
		// For an online game that is not over, the method returns true. If that game is over, it
		// returns false regardless of the room. With no current game, or an offline one, the
		// result is true only when a manager exists and its current room is CONNECTED.
		boolean stillPlaying = false; //if the game is over don't worry about leaving
		Game currentGame = saveGame.gameStates.getCurrentGame(GameSeries.Category.Normal);
		if (currentGame != null && currentGame.isOnlineMultiplayer()) {
			stillPlaying = currentGame.isGameOver();
			if (!stillPlaying) {
				return true;
			}
		}
		return (!stillPlaying && MultiplayerManager.getMultiplayerManager() != null && MultiplayerManager.getMultiplayerManager().getCurrentRoom() != null && MultiplayerManager.getMultiplayerManager().getCurrentRoom().getRoomState() == MultiplayerRoom.State.CONNECTED);
	}

	@Override
	public void receiveMessage(byte[] message) {
		remotePlayer.receiveMessage(message);
	}
	
	public static boolean confirmLeaveGame(String reason) {
		// A null reason is treated as empty. A missing leading space is added, so "to shop" gives
		// "...if you leave to shop." and an empty reason gives "...if you leave."
		if (reason == null) {
			reason = "";
		}
		
		if (reason.length() > 0 && reason.charAt(0) != ' ') {
			reason = " " + reason;
		}
		// Returns true only when the dialog result is OK, the "Leave" button; any other result
		// counts as cancel.
		return AnimationDialog.showDialog(
				null,
				"Leaving game",
				"You will be disconnected from this multiplayer match if you leave" + reason + ".",
				"Leave game now?",
				"Leave", "Cancel"
				) == DialogView.DialogResult.OK;
	}
	
	public int getGamesCompleted() {
		return this.gamesCompleted;
	}
	
	public void incrementGamesCompleted() {
		// A plain unsynchronized counter; it is never reset within this class.
		this.gamesCompleted++;
	}

	public void sendMessage(byte[] message, boolean reliable) {
		room.sendMessage(message, reliable);
	}
	
	public MultiplayerRoom getRoom() {
		return room;
	}
}
