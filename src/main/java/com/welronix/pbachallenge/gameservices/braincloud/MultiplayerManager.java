/*
 * Runs two-player matchmaking and invitations through brainCloud lobbies, reached over the RTT
 * connection. Each search shows the search dialog, stores the lobby request in
 * toRunWhenRttConnected and resets RTT. When the connected notification arrives, that request
 * runs: find-or-create for automatch, create for an invite, or join for an accepted invite. Lobby
 * messages come back through LobbyCallbacks on the main thread; at two members, addMember loads
 * the opponent's Google profile and posts a PBARoom, while ready and disbanded events wait in a
 * queue until then. searchDialog, activeInvite, currentLobbyId, currentRoom and startingRoom
 * describe the single search in progress, and cancelSearch resets the search-related ones.
 */
package com.welronix.pbachallenge.gameservices.braincloud;

import android.app.Activity;
import android.net.Uri;

import com.bitheads.braincloud.client.IRTTCallback;
import com.bitheads.braincloud.client.IServerCallback;
import com.bitheads.braincloud.client.ServiceName;
import com.bitheads.braincloud.client.ServiceOperation;
import com.bitheads.braincloud.services.LobbyService;
import com.welronix.pbachallenge.gameservices.google.GoogleGameServicesInterface;
import com.welronix.pbachallenge.gameservices.google.GoogleSignInDialog;
import com.welronix.pbachallenge.gameservices.multiplayer.PBARoom;
import com.welronix.pbachallenge.ui.dialogs.AnimationDialog;
import com.welronix.pbachallenge.ui.dialogs.ContentDialog;
import com.welronix.pbachallenge.ui.dialogs.Dialog;
import com.welronix.pbachallenge.userdata.SaveGame;
import com.welronix.pbachallenge.userdata.SaveManager;
import com.welronix.system.ConcreteApplication;
import com.welronix.system.analytics.Analytics;
import com.welronix.ui.Director;
import com.welronix.ui.control.DialogView;
import com.welronix.util.ConfigManager;
import com.welronix.util.Log;
import com.welronix.util.Notification;
import com.welronix.util.NotificationCenter;
import com.welronix.util.ReflectionUtils;
import com.google.android.gms.games.Games;
import com.google.android.gms.games.Player;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MultiplayerManager extends com.welronix.pbachallenge.gameservices.multiplayer.MultiplayerManager {
    /**
     * Posted by LobbyCallbacks, and only after any room being built has been announced. They are
     * package-visible so other classes in this package can observe them.
     */
    static final String ROOM_READY_NOTIFICATION = "BrainCloudInterfaceRoomReady";
    static final String LOBBY_DISBANDED_NOTIFICATION = "BrainCloudInterfaceLobbyDisbanded";

    private static final String TAG = "PBA-brainCloud";

    private static final String LOBBY_TYPE_MATCHMAKING = "Matchmaking";
    private static final String LOBBY_TYPE_INVITE = "Invite";
    /**
     * addMember compares the lobby's numMembers with this value, and only an exact match starts
     * building the room.
     */
    private static final int fullLobbyMemberCount = 2;

    /**
     * Sent by finishInvitation to the invited player. Decline events carry the lobby id under
     * EVENT_INVITE_KEY, and eventReceived compares that id with currentLobbyId.
     */
    static final String EVENT_TYPE_INVITE = "invite";
    private static final String EVENT_TYPE_DECLINE = "decline";
    private static final String EVENT_INVITE_KEY = "invite";

    /**
     * Key in a member's lobby extras holding that player's Google Play ID. generateExtras writes
     * our own ID here, and addMember reads the opponent's to load their profile.
     */
    private static final String LOBBY_EXTRAS_RIVAL_ID_KEY = "rivalID";

    /**
     * getMaxAutoMatchSearchSteps looks this key up under the config root and falls back to
     * maxAutoMatchSearchSteps when the cached configuration lacks it.
     */
    private static final String MAX_AUTO_MATCH_SEARCH_STEPS_KEY = "max_auto_match_search_steps";
    private static final int maxAutoMatchSearchSteps = 1;

    private static final String SEARCH_ALGORITHM_KEY = "search_algorithm";
    /**
     * Fallback passed to findOrCreateLobby when the cached configuration has no value under
     * SEARCH_ALGORITHM_KEY.
     */
    private static final String searchAlgorithm = "{\"strategy\":\"ranged-absolute\",\"alignment\":\"center\",\"ranges\":[20]}";

    /**
     * lobbyJoined stores the current lobby id under this key in the player's presence activity.
     */
    static final String PRESENCE_ACTIVITY_LOBBY_ID_KEY = "lobby";


    /**
     * Only activity results carrying this request code are handled by the listener registered in
     * the constructor.
     */
    private static final int RC_SELECT_PLAYERS = 11237;

    /**
     * Set by startInvitation and cleared only in cancelSearch. Every asynchronous step of the
     * invite path rechecks it, so an invite cancelled from the dialog stops at its next callback.
     */
    private boolean activeInvite;
    /**
     * brainCloud profile id of the invited player. handlePlayerSelected resolves it, and
     * finishInvitation reads it and then nulls it.
     */
    private String invitingPlayerBcId;

    /**
     * A non-null value marks a search in progress. The RTT handlers and the runnable built by
     * startLobbySearch use it as that signal.
     */
    private AnimationDialog searchDialog;
    /**
     * Set by startLobbySearch, and run once then cleared by onRttConnected. While it is non-null,
     * RTT is still connecting on behalf of a search.
     */
    private Runnable toRunWhenRttConnected;
    /**
     * True after one RTT connection error. A second error while a search is still connecting
     * cancels that search instead of retrying.
     */
    private boolean secondTryReconnectingRtt;

    /**
     * Set from server data in lobbyJoined. cancelSearch leaves this lobby, and
     * removeLobbyFromPresence forgets it.
     */
    private String currentLobbyId;
    private com.welronix.pbachallenge.gameservices.multiplayer.MultiplayerRoom currentRoom;

    private boolean startingRoom;
    /**
     * Lobby event actions held back while startingRoom is true.
     * LobbyCallbacks.runWhenRoomAvailable fills the list, and onRoomAvailable runs and empties it.
     */
    private List<Runnable> toRunWhenRoomAvailable = new ArrayList<Runnable>();

    /**
     * Static and never reset, so the constructor succeeds only once per process and throws on any
     * later call.
     */
    private static boolean initialized;

    public MultiplayerManager() {
        if (initialized)
            throw new IllegalStateException("Only one MultiplayerManager may be created.");
        initialized = true;

        // Observers are registered by method name, so these strings must keep matching the private
        // handler methods below.
        NotificationCenter.getDefaultCenter().addObserver(this, "onRttConnected", "BrainCloudInterfaceRttConnected", null);
        NotificationCenter.getDefaultCenter().addObserver(this, "onRttDisconnected", "BrainCloudInterfaceRttDisconnected", null);
        NotificationCenter.getDefaultCenter().addObserver(this, "onRttConnectionError", "BrainCloudInterfaceRttConnectionError", null);
        NotificationCenter.getDefaultCenter().addObserver(this, "eventReceived", "EventManagerEventReceived", null);

        // Logs analytics only when a room is held at the moment the app pauses or resumes.
        ConcreteApplication.getConcreteApplication().runBeforePause(() -> {
            if (isInRoom()) {
                Analytics.logEvent("Multiplayer Left App During Game");
            }
        });
        ConcreteApplication.getConcreteApplication().runBeforeResume(() -> {
            if (isInRoom()) {
                Analytics.logEvent("Multiplayer Returned to App During Game");
            }
        });

        // A result is acted on only if it is RC_SELECT_PLAYERS with RESULT_OK and exactly one
        // selected player. A cancelled picker or any other count is ignored.
        ConcreteApplication.getConcreteApplication().runOnActivityResult((requestCode, resultCode, data) -> {
            if (requestCode == RC_SELECT_PLAYERS) {
                if (resultCode == Activity.RESULT_OK) {
                    final ArrayList<Player> playerList = data.getParcelableArrayListExtra("player_search_results");
                    if (playerList == null || playerList.size() != 1) {
                        return;
                    }

                    // Passed to the main thread because handlePlayerSelected shows dialogs and
                    // changes the shared search state.
                    Director.runOnMainThread("handlePlayerSelectedCallback", () -> handlePlayerSelected(playerList.get(0)));
                }
            }
        });
    }

    /**
     * The lobby service is fetched from the wrapper on every call rather than cached.
     */
    private LobbyService lobbyService() {
        return BrainCloudInterface.getInstance().getBcWrapper().getLobbyService();
    }

    @Override
    public boolean isAuthenticated() {
        return BrainCloudInterface.getInstance().getSignedIn();
    }

    @Override
    public void showInvitationInboxUI() {
        // Not used
    }

    /**
     * The flag is cleared on every connect, so a later error during the next pending connect
     * retries once before cancelling. The lobby callback is registered again on each connect.
     */
    private void onRttConnected(Notification notification) {
        secondTryReconnectingRtt = false;
        BrainCloudInterface.getInstance().getBcWrapper().getRTTService().registerRTTLobbyCallback(new LobbyCallbacks());
        if (toRunWhenRttConnected != null) {
            // Cleared before running, so the action runs once even if another connected
            // notification arrives later.
            Runnable toRun = toRunWhenRttConnected;
            toRunWhenRttConnected = null;
            toRun.run();
        }
    }

    /**
     * A search is cancelled only when RTT had already finished connecting; a disconnect while a
     * connect is still pending leaves the search alone. Any room still short of DISCONNECTED is
     * left.
     */
    private void onRttDisconnected(Notification notification) {
        secondTryReconnectingRtt = false;
        if (searchDialog != null && toRunWhenRttConnected == null) {
            // Only cancel the search if we've finished connecting RTT.
            cancelSearch("Disconnected from lobby service while trying to start the game");
        }

        // Compares enum ordinals, so this relies on the declaration order of State: every state
        // declared before DISCONNECTED counts as still connected.
        if (currentRoom != null && currentRoom.getRoomState().ordinal() < com.welronix.pbachallenge.gameservices.multiplayer.MultiplayerRoom.State.DISCONNECTED.ordinal()) {
            currentRoom.leave();
        }
    }

    /**
     * Outside a pending search, this only sets the flag. During a pending search, the first error
     * schedules resetRTT after 0.5 s and the second cancels the search. A flag left true by an
     * earlier error makes the first error of the next search cancel it at once, unless a connect
     * or disconnect clears the flag first.
     */
    private void onRttConnectionError(Notification notification) {
        if (searchDialog == null || toRunWhenRttConnected == null) {
            secondTryReconnectingRtt = true;
            return;
        }

        if (secondTryReconnectingRtt) {
            secondTryReconnectingRtt = false;
            cancelSearch("Unable to connect. Please check your internet connection, restart the app, and try again.");
            // Dropping the pending action stops a later connect from issuing the lobby request for
            // the cancelled search.
            toRunWhenRttConnected = null;
            return;
        }

        secondTryReconnectingRtt = true;
        Director.runOnMainThread("onRttConnectionError", BrainCloudInterface.getInstance()::resetRTT, 0.5f);
    }

    @Override
    protected void joinRoom(com.welronix.pbachallenge.gameservices.multiplayer.MultiplayerRoom room) {
        // Leaves any existing room first, so only one room is ever current and observed.
        if (currentRoom != null) {
            currentRoom.leave();
            currentRoom = null;
        }
        beginJoiningRoom(room);
    }

    /**
     * The observer is scoped to this room object. The cast expects this package's MultiplayerRoom,
     * which is the type createRoom builds.
     */
    private void beginJoiningRoom(com.welronix.pbachallenge.gameservices.multiplayer.MultiplayerRoom room) {
        currentRoom = room;
        NotificationCenter.getDefaultCenter().addObserver(this,
                "roomStateChanged",
                "PBARoomStateChanged",
                room);

        ((MultiplayerRoom) room).startJoin();
    }

    /**
     * Forgets the room only when the notification comes from the current room and that room has
     * reached DISCONNECTED. The observer is removed at the same moment.
     */
    private void roomStateChanged(Notification notification) {
        if (currentRoom.getRoomState() == com.welronix.pbachallenge.gameservices.multiplayer.MultiplayerRoom.State.DISCONNECTED
            && currentRoom == notification.getObject()) {
            NotificationCenter.getDefaultCenter().removeObserver(this, "PBARoomStateChanged", currentRoom);
            currentRoom = null;
        }
    }

    private void eventReceived(Notification notification) {
        BrainCloudEvent event = (BrainCloudEvent)notification.getUserInfo().get("event");
        if (event == null)
            return;

        // Decline events are deleted whether or not they match. The declined dialog appears only
        // when an invite is active and the event names the lobby created for it.
        if (EVENT_TYPE_DECLINE.equals(event.eventType)) {
            BrainCloudEventManager.getInstance().DeleteEvent(event);
            if (activeInvite && currentLobbyId != null && event.eventData.optString(EVENT_INVITE_KEY, "").equals(currentLobbyId)) {
                cancelSearch(null);
                AnimationDialog.showDialog(SaveManager.getCurrentSaveGameOrNull(),
                        "Invitation Declined",
                        "The opponent has declined your invitation.",
                        "",
                        "OK",
                        null);
                NotificationCenter.getDefaultCenter().postNotification("PBAMultiplayerInvitationDeclinedRemote", this);
            }
        }
    }

    @Override
    public void showMatchmakingUI() {
        // Mode chooser. Its delegate methods are reached by name from the dialog's buttons rather
        // than by direct calls, which is why they carry the unused suppression.
        new ContentDialog(SaveManager.getCurrentSaveGameOrNull()) {
            @Override
            protected String getContentFileName() {
                return "dialogcontentsm_invite_automatch.animation";
            }

            @Override
            protected String getDialogTitle() {
                return "Choose Multiplayer Mode";
            }

            @Override
            protected DialogSize getDialogSize() {
                return DialogSize.SMALL;
            }

            @Override
            protected void dialogWillAppear() {
                super.dialogWillAppear();
                // Removes the right blue button from the animation before the dialog appears.
                getAnimation().removeView(getAnimation().getView("button_blue_R"));
            }

            @Override
            protected Dialog.DialogDelegate createDelegate() {
                return new Dialog.DialogDelegate() {
                    @SuppressWarnings("unused")
                    public void automatch() {
                        dismiss();
                        startAutomatch();
                    }

                    @SuppressWarnings("unused")
                    public void invite() {
                        dismiss();
                        startInvitation();
                    }

                    @SuppressWarnings("unused")
                    public void rightButton() {
                        dismiss();
                    }
                };
            }
        }.display();
    }

    /**
     * Marks the invite active before opening Google's player search. If getting the search intent
     * fails, a sign-in dialog is shown on the main thread, and its runner calls startInvitation
     * again by name.
     */
    private void startInvitation() {
        activeInvite = true;
        Games.getPlayersClient(ConcreteApplication.getConcreteApplication(), GoogleGameServicesInterface.getAccount()).getPlayerSearchIntent()
                .addOnSuccessListener(intent -> ConcreteApplication.getConcreteApplication().startActivityForResult(intent, RC_SELECT_PLAYERS))
                .addOnFailureListener(e -> {
                    Director.runOnMainThread("startInvitation",
                            () -> {
                                new GoogleSignInDialog()
                                    .display(new ReflectionUtils.MethodRunner(this, "startInvitation"));
                            }
                    );
                });
    }

    /**
     * Resolves the chosen Google player to a brainCloud id: first by Play ID, then, on error 40534
     * only, by display name. Any other failure shows an error and hides the search dialog. Each
     * callback rechecks activeInvite, because cancelling the search dialog clears it while the
     * lookups are pending.
     */
    private void handlePlayerSelected(final Player player) {
        if (!activeInvite)
            return;

        String playerId = player.getPlayerId();
        // Choosing your own account reopens the mode chooser instead of searching.
        if (playerId.equals(GoogleGameServicesInterface.getCurrentUserID())) {
            // User selected "yourself" - show matchmaking
            showMatchmakingUI();
            return;
        }

        showSearchingUI("Finding player...");
        BrainCloudFriendManager.getInstance().getBrainCloudIDFromGooglePlayID(playerId, (brainCloudLookup) -> {
            if (!activeInvite)
                return;

            if (brainCloudLookup.hasResult()) {
                // The success branch stays on the lookup callback's thread, while failures are
                // moved to the main thread.
                invitingPlayerBcId = brainCloudLookup.result;
                createInvitationLobby();
            } else {
                Director.runOnMainThread("handlePlayerSelectedServerError", () -> {
                    if (!activeInvite)
                        return;

                    if (brainCloudLookup.error == 40534) {
                        // Fall back to lookup by user name.
                        String playerDisplayName = player.getDisplayName();
                        BrainCloudFriendManager.getInstance()
                                .getBrainCloudIDFromGooglePlayUserName(playerDisplayName, (lookupByName) -> {
                                    if (!activeInvite)
                                        return;

                                    Director.runOnMainThread("handlePlayerSelectedServerError", () -> {
                                        if (!activeInvite)
                                            return;

                                        if (lookupByName.hasResult()) {
                                            // Got the account ID by name.
                                            invitingPlayerBcId = lookupByName.result;
                                            createInvitationLobby();

                                        } else {
                                            AnimationDialog.showDialog(SaveManager.getCurrentSaveGameOrNull(),
                                                    "Error",
                                                    "The user could not be found. Make sure " + player.getDisplayName() + " has played recently.",
                                                    "User Not Found",
                                                    "OK",
                                                    null);
                                            hideSearchingUI();
                                        }
                                    });
                                });

                    } else {
                        AnimationDialog.showDialog(SaveManager.getCurrentSaveGameOrNull(),
                                "Error",
                                "Unable to find user information. Please check your internet connection and try again.",
                                null,
                                "OK",
                                null);
                        hideSearchingUI();
                    }
                });
            }
        });
    }

    /**
     * Sends the invite event to the resolved player and nulls the stored id first. On success the
     * dialog changes to waiting for acceptance; on failure the search is cancelled with a message.
     */
    private void finishInvitation() {
        BrainCloudEvent event = new BrainCloudEvent(EVENT_TYPE_INVITE, invitingPlayerBcId, null);
        invitingPlayerBcId = null;
        BrainCloudEventManager.getInstance().SendEvent(event, (success) -> {
            if (success) {
                showSearchingUI("Waiting for opponent to accept...");

            } else {
                cancelSearch("Unable to send the invitation.");
            }
        });
    }

    /**
     * Returns a JSON object with our Google Play ID under the rival key. If put throws, the error
     * is logged and the object is serialized as it stands.
     */
    private String generateExtras() {
        JSONObject extras = new JSONObject();
        try {
            extras.put(LOBBY_EXTRAS_RIVAL_ID_KEY, GoogleGameServicesInterface.getCurrentUserID());

        } catch (JSONException e) {
            Log.tagE(TAG, "Error creating extras for lobby", e);
        }
        return extras.toString();
    }

    /**
     * The dialog is shown before the RTT reset, and the stored action runs only if the dialog
     * still exists when RTT connects. Cancelling during the connect therefore skips the lobby
     * request.
     */
    private void startLobbySearch(Runnable onStartSearch) {
        toRunWhenRttConnected = () -> {
            if (searchDialog != null) {
                onStartSearch.run();
            }
        };
        showSearchingUI("Connecting...");
        BrainCloudInterface.getInstance().resetRTT();
    }

    private int getMaxAutoMatchSearchSteps() {
        return ConfigManager.getCachedConfiguration().getInt(ConfigManager.getRootKey(MAX_AUTO_MATCH_SEARCH_STEPS_KEY), maxAutoMatchSearchSteps);
    }

    private String getSearchAlgorithm() {
        return ConfigManager.getCachedConfiguration().getString(ConfigManager.getRootKey(SEARCH_ALGORITHM_KEY), searchAlgorithm);
    }

    /**
     * Requests find-or-create on the Matchmaking lobby type with the configured search steps and
     * algorithm, our extras, and DefaultLobbyCallback. Members then arrive through the RTT lobby
     * callbacks.
     */
    private void startAutomatch() {
        startLobbySearch(() -> {
            showSearchingUI("Searching...");
            lobbyService().findOrCreateLobby(
                LOBBY_TYPE_MATCHMAKING, 1, getMaxAutoMatchSearchSteps(),
                    getSearchAlgorithm(), "{}",
                    null,
                    "{}",
                    true,
                    generateExtras(),
                    "all",
                    new DefaultLobbyCallback()
            );
        });
    }

    /**
     * Can be called repeatedly; it does nothing when no dialog is shown.
     */
    private void hideSearchingUI() {
        if (searchDialog != null) {
            searchDialog.dismiss();
            searchDialog = null;
        };
    }

    /**
     * When a dialog already exists, only its message is updated, so the successive stages of one
     * search share a single dialog. A new dialog is shown after a 0.5 s delay, and the delayed
     * runnable gives up if the dialog was dismissed in the meantime.
     */
    private void showSearchingUI(String detail) {
        if (searchDialog != null) {
            searchDialog.setSmallMessage(String.format("Please wait while we connect you to a lobby\n\n%s", detail));
            return;
        }

        searchDialog = AnimationDialog.createDialog(SaveManager.getCurrentSaveGameOrNull(),
                "Searching for Player",
                String.format("Please wait while we connect you to a lobby\n\n%s", detail),
                null,
                null,
                "Cancel");

        Director.runOnMainThread("showSearchDialog", () -> {
            if (searchDialog == null) {
                return;
            }

            searchDialog.showNonModal(() -> {
                // Cancel or escape on the dialog cancels the whole search without a message. A
                // dismissal made through hideSearchingUI has already nulled the field, so it does
                // not cancel.
                if (searchDialog != null && (searchDialog.getResult() == DialogView.DialogResult.CANCEL ||
                        searchDialog.getResult() == DialogView.DialogResult.ESCAPE))
                    cancelSearch(null);
            });

            SaveManager.getCurrentSaveGameOrNull().getProShop().closeProShop();
        }, 0.5f);
    }

    /**
     * Cancels find requests for both lobby types on the current RTT connection and leaves any
     * recorded lobby. It also clears the invite flag and hides the dialog. Only a non-null reason
     * produces the Game Ended dialog, which is shown on the main thread.
     */
    private void cancelSearch(String reason) {
        String rttConnectionId = BrainCloudInterface.getInstance().getBcWrapper().getRTTService().getRTTConnectionId();
        lobbyService().cancelFindRequest(LOBBY_TYPE_MATCHMAKING, rttConnectionId, null);
        lobbyService().cancelFindRequest(LOBBY_TYPE_INVITE, rttConnectionId, null);
        if (currentLobbyId != null) {
            lobbyService().leaveLobby(currentLobbyId, null);
            currentLobbyId = null;
        }

        activeInvite = false;
        hideSearchingUI();

        if (reason != null) {
            Director.runOnMainThread("showGameEndedDialog", () -> {
                AnimationDialog.showDialog(SaveManager.getCurrentSaveGameOrNull(),
                        "Game Ended",
                        reason,
                        null,
                        "OK",
                        null);
            });
        }
    }

    /**
     * Cancels whatever search is running first, then reconnects RTT and joins the given lobby with
     * our extras. A join error tells the player the opponent left.
     */
    private void joinLobby(String lobbyId) {
        cancelSearch(null);
        startLobbySearch(() -> {
            showSearchingUI("Joining lobby...");
            lobbyService().joinLobby(lobbyId, true, generateExtras(), "all", null, new IServerCallback() {
                @Override
                public void serverCallback(ServiceName serviceName, ServiceOperation serviceOperation, JSONObject jsonObject) {
                    // On a successful join, any room still held from before is left.
                    if (isInRoom()) {
                        getCurrentRoom().leave();
                    }
                }

                @Override
                public void serverError(ServiceName serviceName, ServiceOperation serviceOperation, int statusCode, int reasonCode, String jsonError) {
                    cancelSearch("Your opponent left before the game could start.");
                }
            });
        });
    }

    /**
     * Does nothing if the invite was cancelled during the id lookups.
     */
    private void createInvitationLobby() {
        if (!activeInvite)
            return;

        startLobbySearch(() -> {
            showSearchingUI("Creating lobby...");
            lobbyService().createLobby(LOBBY_TYPE_INVITE,
                    1,
                    null,
                    true,
                    generateExtras(),
                    "all",
                    "{}",
                    new DefaultLobbyCallback());
        });
    }

    /**
     * Records the lobby id and publishes it in presence. For the owner of an Invite lobby, a
     * successful presence update goes on to send the invite event. A failed update cancels the
     * search and resets RTT. Other members update presence too, but their callback does nothing
     * further.
     */
    private void lobbyJoined(JSONObject data) throws JSONException {
        currentLobbyId = data.getString("lobbyId");
        JSONObject lobby = data.getJSONObject("lobby");
        String lobbyOwner = lobby.getString("owner");
        String lobbyTypeId = lobby.getJSONObject("lobbyTypeDef").getString("lobbyTypeId");
        JSONObject presenceData = new JSONObject();
        presenceData.put(PRESENCE_ACTIVITY_LOBBY_ID_KEY, currentLobbyId);
        // The owner check needs both the Invite lobby type and an owner equal to our profile id.
        boolean isInviteOwner = lobbyTypeId.equals(LOBBY_TYPE_INVITE) && lobbyOwner.equals(getMyId());

        if (isInviteOwner && !activeInvite)
            return;

        showSearchingUI("Updating status...");
        BrainCloudPresenceManager.getInstance().updatePresenceActivity(presenceData, (success) -> {
            if (isInviteOwner && activeInvite) {
                if (success) {
                    showSearchingUI("Sending invitation...");
                    finishInvitation();

                } else {
                    cancelSearch("Error sending lobby information for invitation. Try again later.");
                    // RTT is reset after the cancel, so the next search starts from a fresh
                    // connection.
                    BrainCloudInterface.getInstance().resetRTT();
                }
            }
        });
    }

    private void removeLobbyFromPresence() {
        currentLobbyId = null;
        // Clears the presence activity without a completion callback.
        BrainCloudPresenceManager.getInstance().updatePresenceActivity(null, null);
    }

    /**
     * Runs for every MEMBER_JOIN. When the joining member is us, the lobby is recorded through
     * lobbyJoined. When the lobby holds exactly fullLobbyMemberCount members, the first member
     * that is not us becomes the opponent. For example, with members [us, B] the loop skips us,
     * builds from B, and the break stops further rooms.
     */
    private void addMember(JSONObject data) throws JSONException {
        JSONObject member = data.getJSONObject("member");
        String myId = getMyId();
        if (member.getString("profileId").equals(myId)) {
            // This is us. Add our info to presence.
            lobbyJoined(data);
        }

        JSONObject lobby = data.getJSONObject("lobby");
        if (lobby.getInt("numMembers") == fullLobbyMemberCount) {
            SaveGame saveGame = SaveManager.getCurrentSaveGameOrNull();
            if (saveGame == null) {
                return;
            }

            String lobbyId = data.getString("lobbyId");
            // Invite detection here looks for "Invite" in the lobby id, whereas lobbyJoined reads
            // the lobby type definition.
            boolean isInvite = lobbyId.contains("Invite");
            boolean isInviteOwner = isInvite && myId.equals(lobby.getString("owner"));

            if (isInviteOwner && !activeInvite)
                return;

            // Room is ready. Get the remote player data.
            JSONArray roster = lobby.getJSONArray("members");
            for (int i = 0 ; i < roster.length() ; i++) {
                member = roster.getJSONObject(i);
                String remotePlayerId = member.getString("profileId");
                if (!remotePlayerId.equals(myId)) {
                    JSONObject memberExtras = member.getJSONObject("extra");
                    String remotePlayerName = member.getString("name");
                    String remotePlayerGoogleId = memberExtras.optString(LOBBY_EXTRAS_RIVAL_ID_KEY);

                    showSearchingUI("Fetching opponent info...");
                    // Stays true from here until the room notification is posted or the invite is
                    // cancelled. Meanwhile runWhenRoomAvailable queues lobby events instead of
                    // delivering them; a cancel drops them, as they belong to the cancelled lobby.
                    startingRoom = true;

                    // The room is still built when loading the player fails; the participant then
                    // simply has no icon.
                    Games.getPlayersClient(ConcreteApplication.getConcreteApplication(),
                            GoogleGameServicesInterface.getAccount())
                            .loadPlayer(remotePlayerGoogleId)
                            .addOnCompleteListener(task -> {
                                if (isInviteOwner && !activeInvite) {
                                    startingRoom = false;
                                    toRunWhenRoomAvailable.clear();
                                    return;
                                }

                                Uri remotePlayerImage = null;
                                if (task.isSuccessful() && task.getResult() != null) {
                                    Player player = task.getResult().get();
                                    if (player != null) {
                                        remotePlayerImage = player.getIconImageUri();
                                    }
                                }

                                // Create Participant.
                                RemoteParticipant remoteParticipant = new RemoteParticipant(remotePlayerId,
                                        remotePlayerGoogleId,
                                        remotePlayerName,
                                        isInvite,
                                        remotePlayerImage);

                                // The final step runs on the main thread and rechecks the invite,
                                // since the profile load can finish after a cancel.
                                Director.runOnMainThread("addMember.checkAndStart", () -> {
                                    if (isInviteOwner && !activeInvite) {
                                        startingRoom = false;
                                        toRunWhenRoomAvailable.clear();
                                        return;
                                    }

                                    hideSearchingUI();

                                    PBARoom room = new PBARoom(saveGame, remoteParticipant, lobbyId);
                                    // startingRoom is cleared before posting, so the queued lobby
                                    // events run in onRoomAvailable after observers have received
                                    // the room.
                                    startingRoom = false;
                                    NotificationCenter.getDefaultCenter()
                                            .postNotification(
                                                    "PBAMultiplayerPlayerSelectFinished",
                                                    this,
                                                    Collections.singletonMap("room", room));
                                });
                            });
                    break;
                }
            }
        }
    }

    @Override
    public void acceptInvitation(String roomID) {
        // The invitation's room id is used directly as the lobby id to join.
        NotificationCenter.getDefaultCenter().postNotification("PBAMultiplayerInvitationAccepted",
                this,
                Collections.singletonMap("roomID", roomID));
        joinLobby(roomID);
    }

    @Override
    public void declineInvitation(String roomID) {
        // The accepted-style notification is posted even when the invite is unknown. The decline
        // event is sent only when invite info exists, addressed to the inviting participant.
        com.welronix.pbachallenge.gameservices.multiplayer.InviteManager.InvitationInfo invitationInfo = InviteManager.getInviteManager().getInfoForInvite(roomID);
        NotificationCenter.getDefaultCenter().postNotification("PBAMultiplayerInvitationDeclined",
                this,
                Collections.singletonMap("roomID", roomID));
        if (invitationInfo == null)
            return;

        JSONObject eventData = new JSONObject();
        try {
            // The room id lets the inviter match the decline against its currentLobbyId in
            // eventReceived.
            eventData.put(EVENT_INVITE_KEY, roomID);
        } catch (JSONException e) {
            // If adding the key fails, the event is still sent, just without the lobby id.
            e.printStackTrace();
        }

        BrainCloudEvent event = new BrainCloudEvent(EVENT_TYPE_DECLINE, invitationInfo.participant.getPlayerID(), eventData);
        BrainCloudEventManager.getInstance().SendEvent(event, null);
    }

    @Override
    public boolean isInRoom() {
        return currentRoom != null;
    }

    @Override
    public com.welronix.pbachallenge.gameservices.multiplayer.MultiplayerRoom getCurrentRoom()
    {
        return currentRoom;
    }

    /**
     * Leaves the room but keeps currentRoom; roomStateChanged clears it once the room reports
     * DISCONNECTED.
     */
    private void disconnectFromLobby() {
        if (currentRoom != null) {
            currentRoom.leave();
        }
    }

    /**
     * Our brainCloud profile id, compared with lobby owners and member profileIds.
     */
    private static String getMyId() {
        return BrainCloudInterface.getInstance().getBcWrapper().getAuthenticationService().getProfileId();
    }



    /**
     * Registered again on every RTT connect. Each message is moved to the main thread, where
     * messages from other services are ignored and a JSON error cancels the search with a message.
     */
    private class LobbyCallbacks implements IRTTCallback {
        @Override
        public void rttCallback(JSONObject message) {
            Director.runOnMainThread("LobbyCallback", () -> {
                try {
                    if (message.getString("service").equals("lobby")) {
                        lobbyCallback(message);
                    }

                } catch (JSONException e) {
                    cancelSearch("An error occurred parsing data from the server while trying to start the game.");
                    Log.tagE(TAG, "JSONException during handling of RTT callback", e);
                }

            });
        }

        /**
         * While a room is being started, actions are queued; the first queued action registers for
         * the room-posted notification. For example, a ROOM_READY that arrives while the
         * opponent's profile loads is held and then posted right after
         * PBAMultiplayerPlayerSelectFinished.
         */
        private void runWhenRoomAvailable(Runnable toRun) {
            if (startingRoom) {
                if (toRunWhenRoomAvailable.size() == 0) {
                    NotificationCenter.getDefaultCenter().addObserver(this,
                            "onRoomAvailable",
                            "PBAMultiplayerPlayerSelectFinished",
                            null);
                }
                toRunWhenRoomAvailable.add(toRun);

            } else {
                toRun.run();
            }

        }

        /**
         * Unregisters first, runs the queued actions in arrival order, then empties the queue.
         */
        private void onRoomAvailable(Notification notification) {
            NotificationCenter.getDefaultCenter().removeObserver(this, "PBAMultiplayerPlayerSelectFinished", null);
            for (Runnable r : toRunWhenRoomAvailable) {
                r.run();
            }
            toRunWhenRoomAvailable.clear();
        }

        /**
         * MEMBER_LEFT posts which side left, leaves any room and clears presence. DISBANDED clears
         * presence and posts through the queue. ROOM_READY forwards the lobby data through the
         * queue, ROOM_ASSIGNED is only logged, and the progress operations are ignored.
         */
        private void lobbyCallback(JSONObject message) throws JSONException {
            JSONObject data = message.getJSONObject("data");
            switch (message.getString("operation")) {
                case "MEMBER_JOIN":
                    addMember(data);
                    break;
                case "MEMBER_LEFT":
                    if (data.getJSONObject("member").getString("profileId").equals(getMyId())) {
                        NotificationCenter.getDefaultCenter().postNotification("PBARoomLeft", this);
                    } else {
                        NotificationCenter.getDefaultCenter().postNotification("PBARoomPeerLeft", this);
                    }
                    disconnectFromLobby();
                    removeLobbyFromPresence();
                    break;
                case "DISBANDED":
                    Log.tagD(TAG, "Lobby callback (DISBANDED): " + data.toString());
                    removeLobbyFromPresence();
                    runWhenRoomAvailable(() -> NotificationCenter.getDefaultCenter().postNotification(LOBBY_DISBANDED_NOTIFICATION, this));
                    break;
                case "ROOM_READY":
                    Log.tagD(TAG, "Lobby callback (ROOM_READY): " + data.toString());
                    runWhenRoomAvailable(() -> {
                        NotificationCenter.getDefaultCenter().postNotification(ROOM_READY_NOTIFICATION, this, Collections.singletonMap("data", data));
                    });
                    break;
                case "ROOM_ASSIGNED":
                    Log.tagD(TAG, "Lobby callback (ROOM_ASSIGNED): " + data.toString());
                    break;
                case "STARTING":
                case "STATUS_UPDATE":
                case "MATCHMAKING_IN_PROGRESS":
                    break;
                default:
                    Log.tagD(TAG, "Lobby callback: " + data.toString());
            }
        }

    }



    @Override
    protected boolean sendMessageImp(byte[] message, boolean reliable)
    {
        // Returns false when there is no room, telling the caller nothing was sent.
        com.welronix.pbachallenge.gameservices.multiplayer.MultiplayerRoom currentRoom = getCurrentRoom();
        if (currentRoom != null) {
            currentRoom.sendMessage(message, reliable);
            return true;
        }

        return false;
    }



    @Override
    public com.welronix.pbachallenge.gameservices.multiplayer.MultiplayerRoom createRoom(com.welronix.pbachallenge.gameservices.multiplayer.RemoteParticipant remoteParticipant, String roomID) {
        // The cast expects this package's RemoteParticipant, which is what addMember creates.
        return new MultiplayerRoom((RemoteParticipant)remoteParticipant, roomID);
    }



    /**
     * Shared by the find-or-create and create requests. Success leaves any room still held from
     * earlier, while an error cancels the search with a message and logs the status and reason
     * codes.
     */
    private class DefaultLobbyCallback implements IServerCallback {
        @Override
        public void serverCallback(ServiceName serviceName, ServiceOperation serviceOperation, JSONObject jsonObject) {
            if (isInRoom()) {
                currentRoom.leave();
            }
        }

        @Override
        public void serverError(ServiceName serviceName, ServiceOperation serviceOperation, int statusCode, int reasonCode, String jsonError) {
            cancelSearch("Error trying to create the lobby");
            Log.tagD(TAG, "Lobby error statusCode: " + statusCode + " reasonCode: " + reasonCode);
        }
    }
}
