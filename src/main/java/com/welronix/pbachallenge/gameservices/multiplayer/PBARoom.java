/*
 * Wraps one room from the multiplayer manager and tracks the match played in it against a single
 * opponent. On construction it takes a snapshot of the entry fee and payouts and listens for
 * participant changes on its own room. Once the opponent is known and the room has moved past
 * JOINING, it sends the opening messages and becomes the room's message listener, after which
 * incoming messages go to the RemotePlayer. Static helpers decide whether pausing would drop the
 * match and ask the user to confirm leaving.
 */
package com.welronix.pbachallenge.gameservices.multiplayer;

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

/**
 * This class represents a game session as a whole between the local player and one opponent.
 */
public class PBARoom implements MultiplayerRoom.MultiplayerRoomMessageListener {

	public static final String OPPONENT_CHANGED_NOTIFICATION = "PBARoomOpponentChanged";
	private MultiplayerRoom room;
	private int gamesCompleted;
	RemotePlayer remotePlayer;
	int entryFee;
	int winPayout;
	int losePayout;
	public final SaveGame saveGame;

	
	public PBARoom(SaveGame _saveGame, RemoteParticipant participant, String roomID) {
		saveGame = _saveGame;
		room = MultiplayerManager.getMultiplayerManager().createRoom(participant, roomID);
		finishInit();
	}
	
	/**
	 * Builds a fresh room through the manager from the given room's opponent and ID; the passed
	 * room itself is not kept.
	 */
	public PBARoom(SaveGame _saveGame, MultiplayerRoom _room) {
		saveGame = _saveGame;
		room = MultiplayerManager.getMultiplayerManager().createRoom(_room.getOpponent(), _room.getRoomID());
		finishInit();
	}
	
	private void finishInit() {
		updateFeesAndPayouts();
		// The sender filter limits this to notifications from this wrapper's own room.
		NotificationCenter.getDefaultCenter().addObserver(this, "participantsConfigured", MultiplayerRoom.PARTICIPANTS_CHANGED_NOTIFICATION, room);
	}
	
	private void participantsConfigured(Notification notification) {
		setupRoomAfterConnection();
	}

	private void setupRoomAfterConnection() {
		RemoteParticipant opponent = room.getOpponent();
		
		// remotePlayer is created only once, and later participant changes do not replace it.
		if (remotePlayer == null && opponent != null) {
			// We have just found the opponent, send them their player info
			remotePlayer = new RemotePlayer(saveGame, opponent);
			NotificationCenter.getDefaultCenter().postNotificationOnMainThread(OPPONENT_CHANGED_NOTIFICATION, this);
		}
		// Passes for JOINED, CONNECTED and DISCONNECTED. The listener is registered only here,
		// after remotePlayer exists, so the queued messages it flushes never reach a null
		// remotePlayer.
		if (remotePlayer != null && room.getRoomState().ordinal() > MultiplayerRoom.State.JOINING.ordinal()) {
			RemotePlayer.sendDeterminePlayerOrderMessage();
			Director.runOnMainThread("setupRoomAfterConnection",() -> RemotePlayer.sendPlayerInfoMessage(saveGame, remotePlayer));
			room.setMessageListener(this);
		} else {
			Log.d("Can't send messages yet - remotePlayer = " + remotePlayer + " and room.getRoomState() = " + room.getRoomState());
		}
	}
	
	/**
	 * The values read here are what the getOriginal methods return until this is called again.
	 */
	public void updateFeesAndPayouts() {
		entryFee = saveGame.multiplayer.getEntryFee();
		winPayout = saveGame.multiplayer.getWinPayout();
		losePayout = saveGame.multiplayer.getLosePayout();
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
	
	/**
	 * Returns whether we're going to disconnect from the multiplayer game if some action happens.
	 * @return	Whether we are going to disconnect.
	 */
	public static boolean pausingActivityWillLeaveMultiplayerRoom(SaveGame saveGame) {
		// Cases: an unfinished online game returns true and a finished one returns false;
		// otherwise the result is true only when a manager exists and its current room is
		// CONNECTED.
		boolean gameFinished = false;
		Game currentGame = saveGame.gameStates.getCurrentGame(GameSeries.Category.Normal);
		if (currentGame != null) {
			if (currentGame.isOnlineMultiplayer()) {
				if (!currentGame.isGameOver()) {
					return true;
				} else {
					gameFinished = true;
				}
			}
		}
		return !gameFinished && MultiplayerManager.getMultiplayerManager() != null
				&& MultiplayerManager.getMultiplayerManager().getCurrentRoom() != null
				&& MultiplayerManager.getMultiplayerManager().getCurrentRoom().getRoomState() == MultiplayerRoom.State.CONNECTED;
	}

	@Override
	public void receiveMessage(byte[] message) {
		// We only use one room at the moment, so this is always in the context of that room
		remotePlayer.receiveMessage(message);
	}
	
	/**
	 * Asks the user to confirm leaving the multiplayer match; returns true if they chose to leave.
	 */
	public static boolean confirmLeaveGame(String message) {
		// Example: "to the menu" becomes " to the menu", giving "...if you leave to the menu.";
		// null or "" gives "...if you leave.".
		if (message == null) {
			message = "";
		}
		if (message.length() > 0 && message.charAt(0) != ' ') {
			message = " " + message;
		}
		return AnimationDialog.showDialog(null, "Leaving game", "You will be disconnected from this multiplayer match if you leave" + message + ".", "Leave game now?", "Leave", "Cancel") == DialogView.DialogResult.OK;
	}

	public int getGamesCompleted() {
		return gamesCompleted;
	}
	
	public void incrementGamesCompleted() {
		gamesCompleted ++;
	}
	
	public void sendMessage(byte[] message, boolean highPriority) {
		room.sendMessage(message, highPriority);
	}
	
	public MultiplayerRoom getRoom() {
		return room;
	}
}
