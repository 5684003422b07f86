/*
 * Connects the game's multiplayer layer to Google Play Games real-time multiplayer. It opens the
 * opponent-select and invitation-inbox screens, then turns their activity results into
 * notifications or an invite acceptance. It also makes sure only one room is joined at a time. The
 * two Play Games clients are built lazily from the signed-in account and are dropped on sign-out.
 * joinRoom starts a room at once, or queues it and leaves the current room. roomStateChanged
 * watches the current room; when it reaches LEFT, it releases the connection lock and starts the
 * next queued room. currentRoom is written only while the waitingRooms lock is held.
 */
package com.welronix.pbachallenge.gameservices.google;

import android.app.Activity;
import android.content.Intent;

import androidx.annotation.NonNull;

import com.welronix.pbachallenge.MainApplication;
import com.welronix.pbachallenge.gameservices.PBARoom;
import com.welronix.pbachallenge.gameservices.ServicesManager;
import com.welronix.pbachallenge.userdata.SaveGame;
import com.welronix.pbachallenge.userdata.SaveManager;
import com.welronix.system.ActivityResultListener;
import com.welronix.system.ConcreteApplication;
import com.welronix.system.analytics.Analytics;
import com.welronix.ui.Director;
import com.welronix.util.Dictionary;
import com.welronix.util.Notification;
import com.welronix.util.NotificationCenter;
import com.welronix.util.ReflectionUtils;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.games.Games;
import com.google.android.gms.games.InvitationsClient;
import com.google.android.gms.games.RealTimeMultiplayerClient;
import com.google.android.gms.games.multiplayer.Invitation;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;

public class MultiplayerManager extends com.welronix.pbachallenge.gameservices.MultiplayerManager {

	private InvitationsClient _inviteClient;
	private RealTimeMultiplayerClient _mpClient;

	/**
	 * Returns the cached client, or builds one from the signed-in account. It stays null while no
	 * account is available, so every caller null-checks it. The cache is cleared in
	 * authenticationChanged.
	 */
	private RealTimeMultiplayerClient mpClient() {
		if (_mpClient != null) {
			return _mpClient;
		}
		GoogleSignInAccount account = GoogleGameServicesInterface.getAccount();
		if (account != null) {
			_mpClient = Games.getRealTimeMultiplayerClient(ConcreteApplication.getConcreteApplication(), account);
		}
		return _mpClient;
	}

	/**
	 * Same lazy, account-dependent caching as mpClient, for the invitations client.
	 */
	private InvitationsClient inviteClient() {
		if (_inviteClient != null) {
			return _inviteClient;
		}
		GoogleSignInAccount account = GoogleGameServicesInterface.getAccount();
		if (account != null) {
			_inviteClient = Games.getInvitationsClient(ConcreteApplication.getConcreteApplication(), account);
		}
		return _inviteClient;
	}

	/**
	 * Non-null from the moment a join starts until that room reports LEFT, so isInRoom also covers
	 * rooms that are still joining.
	 */
	private com.welronix.pbachallenge.gameservices.MultiplayerRoom currentRoom;
	/**
	 * Holds rooms requested while another room was active, in first-in, first-out order. The deque
	 * also serves as the lock object for currentRoom updates.
	 */
	private final ArrayDeque<com.welronix.pbachallenge.gameservices.MultiplayerRoom> waitingRooms = new ArrayDeque<>();

	public MultiplayerManager() {
		// The observer is registered by method name, so this string must keep matching the private
		// method below.
		NotificationCenter.getDefaultCenter().addObserver(this, "authenticationChanged", "CSServicesManagerAuthenticationChanged", null);
		ConcreteApplication.getConcreteApplication().runOnActivityResult(new ActivityResultListener() {
			public void receivedActivityResult(int requestCode, int resultCode, Intent data) {
				onActivityResult(requestCode, resultCode, data);
			}
		});
		ConcreteApplication.getConcreteApplication().runBeforePause(new Runnable() {
			@Override
			public void run() {
				if (isInRoom() == true) {
					Analytics.logEvent("Multiplayer Left App During Game");
				}
			}
		});
		ConcreteApplication.getConcreteApplication().runBeforeResume(new Runnable() {
			@Override
			public void run() {
				if (isInRoom() == true) {
					Analytics.logEvent("Multiplayer Returned to App During Game");
				}
			}
		});
	}

	/**
	 * Clears the cached clients only when signed out. After the next sign-in, the accessors
	 * rebuild the clients on first use.
	 */
	private void authenticationChanged(Notification notification) {
		if (!GoogleGameServicesInterface.getInstance().getSignedIn()) {
			_mpClient = null;
			_inviteClient = null;
		}
	}

	// 10000: select-opponents screen, 10001: invitation inbox
	private void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == 10000) {
			// A canceled screen posts a notification and returns before data is read, so a null
			// data Intent on cancel is never touched.
			if (resultCode != Activity.RESULT_OK) {
				NotificationCenter.getDefaultCenter().postNotificationOnMainThread("PBAMultiplayerPlayerSelectCanceled", this, null);
				return;
			}
			final ArrayList<String> playerIds = data.getStringArrayListExtra("players");
			// Missing automatch extras default to 0.
			final int minPlayers = data.getIntExtra("min_automatch_players", 0);
			final int maxPlayers = data.getIntExtra("max_automatch_players", 0);
			// The old room is left before the new PBARoom is announced. Listeners receive the
			// room; it is not joined here.
			com.welronix.pbachallenge.gameservices.MultiplayerRoom room = getCurrentRoom();
			if(room != null)
					room.leave();
			// If no save game is loaded when this runs on the main thread, the selection is
			// silently dropped.
			Director.runOnMainThread("onActivityResult1", () -> {
						SaveGame game = SaveManager.getCurrentSaveGameOrNull();
						if (game != null) {
							NotificationCenter.getDefaultCenter().postNotification("PBAMultiplayerPlayerSelectFinished", MultiplayerManager.this, Dictionary.dictionaryWithObjectsAndKeys(new PBARoom(game, playerIds, minPlayers, maxPlayers), "room"));
						}
			}, false);
		} else if (requestCode == 10001) {
			// A canceled inbox posts nothing, unlike the opponent-select screen.
			if(resultCode != Activity.RESULT_OK) {
				return;
			}
			Invitation invitation = (Invitation) data.getParcelableExtra("invitation");
			if (invitation != null) {
				Director.runOnMainThread("onActivityResult2", () -> {
						SaveGame game = SaveManager.getCurrentSaveGameOrNull();
						if (game != null) {
							MainApplication.getMainApplication().acceptMultiplayerGameInvite(game, invitation.getInvitationId(), false, false);
						}
				});
			}
		}
	}

	@Override
	public void showSelectPlayersUI() {
		// Without a client, a sign-in dialog is shown that re-runs this method by name afterwards.
		// The arguments 1, 1 limit the screen to exactly one opponent.
		if (mpClient() == null) {
			new GoogleSignInDialog().display(new ReflectionUtils.MethodRunner(this, "showSelectPlayersUI"));
		} else {
			mpClient().getSelectOpponentsIntent(1, 1).addOnSuccessListener(new OnSuccessListener<Intent>() {
				@Override
				public void onSuccess(Intent intent) {
					ConcreteApplication.getConcreteApplication().startActivityForResult(intent, 10000);
				}
			}).addOnFailureListener(new OnFailureListener() {
				@Override
				public void onFailure(@NonNull Exception e) {
					// A failed intent request is treated as a sign-in problem and offers the same
					// sign-in-then-retry path on the main thread.
					Director.runOnMainThread("showSelectPlayersUI", () -> new GoogleSignInDialog().display(new ReflectionUtils.MethodRunner(MultiplayerManager.this, "showSelectPlayersUI")));
				}
			});
		}
	}

	@Override
	public void showInvitationInboxUI() {
		// Same sign-in-then-retry pattern as showSelectPlayersUI, for the invitation inbox.
		if (inviteClient() == null) {
			new GoogleSignInDialog().display(new ReflectionUtils.MethodRunner(this, "showInvitationInboxUI"));
		} else {
			inviteClient().getInvitationInboxIntent().addOnSuccessListener(new OnSuccessListener<Intent>() {
				@Override
				public void onSuccess(Intent intent) {
					ConcreteApplication.getConcreteApplication().startActivityForResult(intent, 10001);
				}
			}).addOnFailureListener(new OnFailureListener() {
				@Override
				public void onFailure(@NonNull Exception e) {
					Director.runOnMainThread("showInvitationInboxUI", () -> new GoogleSignInDialog().display(new ReflectionUtils.MethodRunner(MultiplayerManager.this, "showInvitationInboxUI")));
				}
			});
		}
	}



	@Override
	protected void joinRoom(com.welronix.pbachallenge.gameservices.MultiplayerRoom room) {
		// For example, if room A is current and B is requested, B is queued and A is told to
		// leave. B starts only when roomStateChanged sees A reach LEFT.
		synchronized (waitingRooms) {
			if (currentRoom == null) {
				beginJoiningRoom(room);
			} else {
				waitingRooms.add(room);
				currentRoom.leave();
			}
		}
	}

	/**
	 * The caller must hold the waitingRooms lock. The "Multiplayer" connection lock taken here is
	 * released in roomStateChanged. The cast means rooms must come from this class's createRoom.
	 */
	private void beginJoiningRoom(com.welronix.pbachallenge.gameservices.MultiplayerRoom room) {
		ServicesManager.getInstance().lockConnection("Multiplayer");
		currentRoom = room;
		NotificationCenter.getDefaultCenter().addObserver(this, "roomStateChanged", "PBARoomStateChanged", room);
		((MultiplayerRoom) room).startJoin();
	}

	private void roomStateChanged(Notification notification) {
		// Only the current room reaching LEFT matters here; every other state change is ignored.
		if (currentRoom.getRoomState() == com.welronix.pbachallenge.gameservices.MultiplayerRoom.State.LEFT && currentRoom == notification.getObject()) {
			ServicesManager.getInstance().unlockConnection("Multiplayer");
			NotificationCenter.getDefaultCenter().removeObserver(this, "PBARoomStateChanged", currentRoom);
			synchronized (waitingRooms) {
				currentRoom = null;
				// Queued rooms that have already left are discarded. The first live one is
				// started, and any rooms behind it stay queued for its own LEFT.
				while (!waitingRooms.isEmpty()) {
					com.welronix.pbachallenge.gameservices.MultiplayerRoom room = waitingRooms.remove();
					if (room.getRoomState() != com.welronix.pbachallenge.gameservices.MultiplayerRoom.State.LEFT) {
						beginJoiningRoom(room);
						break;
					}
				}
				// The save is unlocked for multiplayer only when no queued room took over.
				if (currentRoom == null) {
					SaveManager.getInstance().setLockedOpenForMultiplayer(false);
				}
			}
		}
	}

	@Override
	public PBARoom acceptInvitation(SaveGame game, String roomID) {
		// Leaves any active room, then announces the new PBARoom with its ID. Joining is left to
		// whoever receives the notification.
		com.welronix.pbachallenge.gameservices.MultiplayerRoom currentRoom = getCurrentRoom();
		if (currentRoom != null) {
			currentRoom.leave();
		}
		PBARoom room = new PBARoom(game, roomID);
		NotificationCenter.getDefaultCenter().postNotification("PBAMultiplayerInvitationAccepted", null, Dictionary.dictionaryWithObjectsAndKeys(roomID, "roomID", room, "room"));
		return room;
	}

	@Override
	public void declineInvitation(String roomID) {
		// The decline notification is posted even when signed out. The service is told only if a
		// client exists.
		NotificationCenter.getDefaultCenter().postNotification("PBAMultiplayerInvitationDeclined", null, Collections.singletonMap("roomID", roomID));
		if (mpClient() != null) {
			mpClient().declineInvitation(roomID);
		}
	}

	@Override
	public boolean isInRoom() {
		return currentRoom != null;
	}

	@Override
	public com.welronix.pbachallenge.gameservices.MultiplayerRoom getCurrentRoom() {
		return currentRoom;
	}

	@Override
	public boolean sendMessageImp(byte[] bytes, boolean guarantee) {
		com.welronix.pbachallenge.gameservices.MultiplayerRoom room = getCurrentRoom();
		if (room != null) {
			room.sendMessage(bytes, guarantee);
			return true;
		} else {
			return false;
		}
	}

	@Override
	public com.welronix.pbachallenge.gameservices.MultiplayerRoom createRoom(String roomID) {
		// Both factories return this package's room type, which beginJoiningRoom casts to.
		return new MultiplayerRoom(roomID);
	}

	@Override
	public com.welronix.pbachallenge.gameservices.MultiplayerRoom createRoom(ArrayList<String> idsToInvite, int minPlayers, int maxPlayers) {
		return new MultiplayerRoom(idsToInvite, minPlayers, maxPlayers);
	}
}
