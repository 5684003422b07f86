/*
 * Connects the app to brainCloud through a single BrainCloudWrapper. A background thread
 * initializes the wrapper and then polls runCallbacks every 200 ms. When Google sign-in completes,
 * any existing brainCloud session is reset and the player authenticates with the Google player id
 * and server auth code. A successful login posts an authenticated notification, syncs the display
 * name, registers a Firebase push token and opens the RTT connection. Two flags track RTT state,
 * and changes are reported as connected, disconnected or error notifications on the main thread;
 * getInstance() returns null until initialize() has run.
 */
package com.welronix.pbachallenge.gameservices.braincloud;

import com.bitheads.braincloud.client.BrainCloudWrapper;
import com.bitheads.braincloud.client.IRTTConnectCallback;
import com.bitheads.braincloud.client.IServerCallback;
import com.bitheads.braincloud.client.Platform;
import com.bitheads.braincloud.client.ServiceName;
import com.bitheads.braincloud.client.ServiceOperation;
import com.welronix.pbachallenge.MainApplication;
import com.welronix.pbachallenge.gameservices.ServicesManager;
import com.welronix.pbachallenge.gameservices.google.GoogleGameServicesInterface;
import com.welronix.system.ConcreteApplication;
import com.welronix.system.analytics.concrete.AppInstanceInfo;
import com.welronix.util.Log;
import com.welronix.util.Notification;
import com.welronix.util.NotificationCenter;
import com.google.android.gms.games.Games;
import com.google.android.gms.games.PlayersClient;
import com.google.firebase.messaging.FirebaseMessaging;

import java.math.BigInteger;

import org.json.JSONObject;

public class BrainCloudInterface {

    private static final String TAG = "PBA-brainCloud";
    /**
     * Notification names posted on the main thread; package-private so the other brainCloud
     * classes can observe them.
     */
    static final String BRAINCLOUD_AUTHENTICATED_NOTIFICATION = "BrainCloudInterfaceBrainCloudAuthenticated";
    static final String RTT_CONNECTED_NOTIFICATION = "BrainCloudInterfaceRttConnected";
    static final String RTT_DISCONNECTED_NOTIFICATION = "BrainCloudInterfaceRttDisconnected";
    static final String RTT_CONNECTION_ERROR_NOTIFICATION = "BrainCloudInterfaceRttConnectionError";
    private BrainCloudWrapper bcWrapper;

    private static BrainCloudInterface instance;

    public static BrainCloudInterface getInstance() {
        return instance;
    }

    /**
     * Each call replaces the singleton, which builds a new wrapper and starts another callback
     * thread, and then re-creates the manager singletons.
     */
    public static void initialize() {
        instance = new BrainCloudInterface();
        BrainCloudEventManager.initialize();
        BrainCloudPresenceManager.initialize();
        BrainCloudFriendManager.initialize();
        // Installs this package's brainCloud-backed managers behind the multiplayer package's
        // static accessors.
        com.welronix.pbachallenge.gameservices.multiplayer.MultiplayerManager.setMultiplayerManager(new MultiplayerManager());
        com.welronix.pbachallenge.gameservices.multiplayer.InviteManager.setInviteManager(new InviteManager());
    }

    private BrainCloudInterface() {
        if (bcWrapper != null) {
            throw new IllegalStateException("BrainCloudInterface.initialize() must only be called once.");
        }

        bcWrapper = new BrainCloudWrapper();

        // Initializes the client and then pumps its callbacks until interrupted.
        final Thread callbackThread = new Thread() {
            @Override
            public void run() {
                bcWrapper.getClient().enableLogging(true);

                bcWrapper.initialize("YOUR_APP_ID", "YOUR_SECRET_KEY", "3.27.0");
                bcWrapper.setContext(MainApplication.getMainApplication().getApplicationContext());
                try {
                    while (true) {
                        // Responses to every brainCloud request are dispatched from inside this
                        // call on this background thread, which is why the result handlers below
                        // hop to the main thread before touching UI or posting notifications.
                        bcWrapper.getClient().runCallbacks();
                        sleep(200);
                    }
                } catch (InterruptedException ignore) {

                }
            }
        };
        callbackThread.start();

        // authenticationChanged, named here, runs each time Google sign-in completes, and so may
        // run more than once per session.
        NotificationCenter.getDefaultCenter().addObserver(this, "authenticationChanged",
                "CSGoogleGameServicesGoogleSignInComplete", null);
    }

    BrainCloudWrapper getBcWrapper() {
        return bcWrapper;
    }

    /**
     * Stores the analytics user id as a "sauronID" player attribute, and does nothing if either
     * the app instance info or its id is missing. The JSON is built by concatenation, which is
     * fine because BigInteger.toString yields only digits and an optional minus sign. No callback
     * is passed, so the outcome is not observed.
     */
    public void setSauronID() {
        AppInstanceInfo appInstanceInfo = AppInstanceInfo.getCurrentAppInstanceInfo();
        if (appInstanceInfo != null) {
            BigInteger userID = appInstanceInfo.getUserID();
            if (userID != null) {
                bcWrapper.getPlayerStateService().updateAttributes("{\"sauronID\":\"" + userID.toString() + "\"}", false, null);
            }
        }
    }

    public boolean getSignedIn() {
        return bcWrapper.getClient().isAuthenticated();
    }

    /**
     * An existing session is reset first so that a new Google account never reuses the previous
     * player's brainCloud session. Sign-in then runs only while ServicesManager reports Google as
     * signed in.
     */
    private void authenticationChanged(Notification notification) {
        if (bcWrapper.getClient().isAuthenticated()) {
            bcWrapper.getClient().resetCommunication();
        }
        if (ServicesManager.getInstance().getSignedIn()) {
            signIn(GoogleGameServicesInterface.getCurrentUserID(), GoogleGameServicesInterface.getAccount().getServerAuthCode());
        }
    }

    private void signIn(String playerId, String serverAuthCode) {

        // brainCloud's Google authentication needs the server auth code, so without one the method
        // returns before any request is sent.
        if (serverAuthCode == null) {
            Log.tagW(TAG, "No authCode given when trying to sign in. Unable to sign in.");
            return;
        }

        bcWrapper.getAuthenticationService().authenticateGoogle(
                playerId, // Google user id
                serverAuthCode, // Google auth code
                true,
                new IServerCallback() {
                    @Override
                    public void serverCallback(ServiceName serviceName, ServiceOperation serviceOperation, JSONObject jsonData) {
                        try {
                            // Only a status field of exactly 200 counts as success. A missing
                            // status makes getInt throw, and the outer catch then logs it.
                            if (jsonData.getInt("status") == 200) {
                                Log.tagD(TAG, "Auth success: " + jsonData.toString());
                                NotificationCenter.getDefaultCenter().postNotificationOnMainThread(BRAINCLOUD_AUTHENTICATED_NOTIFICATION, this);

                                // If "data" or "playerName" is missing, getString throws into the
                                // catch below, so the name sync, push registration and resetRTT
                                // steps are all skipped; the authenticated notification has
                                // already been posted.
                                final String brainCloudName = jsonData.getJSONObject("data").getString("playerName");
                                //set the name of our player
                                PlayersClient pc = Games.getPlayersClient(
                                        ConcreteApplication.getConcreteApplication(),
                                        GoogleGameServicesInterface.getAccount());
                                // Runs asynchronously once Google returns the current player. For
                                // example, a brainCloud name "" and a Google name "Alex" differ,
                                // so the brainCloud name is updated to "Alex".
                                pc.getCurrentPlayer().addOnSuccessListener(
                                        player -> {
                                            if(brainCloudName == null || !brainCloudName.equals(player.getDisplayName())) {
                                                //our name differs from the one that google has,
                                                //so update it on brainCloud.
                                                bcWrapper.getPlayerStateService().updateName(player.getDisplayName(), null);
                                            }
                                        });

                                // A token failure is only logged; it does not affect
                                // authentication or RTT.
                                FirebaseMessaging.getInstance().getToken()
                                        .addOnSuccessListener(token ->
                                                bcWrapper.getPushNotificationService().registerPushNotificationToken(
                                                        Platform.GooglePlayAndroid,
                                                        token,
                                                        null))
                                        .addOnFailureListener(error ->
                                                Log.tagE(TAG, "Unable to register for push notifications with brainCloud.", error));

                                // RTT is opened only after authentication succeeds.
                                resetRTT();

                            } else {
                                Log.tagW(TAG, "Auth failure: " + jsonData.toString());
                            }
                        } catch (Exception e) {
                            Log.tagE(TAG, "Exception authenticating brainCloud user", e);
                        }
                    }

                    @Override
                    public void serverError(ServiceName serviceName, ServiceOperation serviceOperation, int statusCode, int reasonCode, String jsonError) {
                        // A server-side auth error is only logged, and no notification is posted,
                        // so observers simply never receive the authenticated notification.
                        Log.tagD(TAG, "Auth error statusCode: " + statusCode + " reasonCode: " + reasonCode);
                    }
                }
        );
    }

    /**
     * Set by resetRTT and cleared by either RTT callback, so overlapping reset requests are
     * ignored. If neither callback ever fires, it stays true and every later resetRTT returns
     * immediately.
     */
    private boolean connectionAttemptInProgress;
    /**
     * True from a successful connect until a failure or a failed check is seen, and it decides
     * whether a failure is reported as a disconnect or as an error.
     */
    private boolean connectedToRTT;

    /**
     * Disabling before enabling tears down any current socket, so each call starts a fresh
     * connection.
     */
    public void resetRTT() {
        if (connectionAttemptInProgress) {
            return;
        }
        connectionAttemptInProgress = true;

        bcWrapper.getRTTService().disableRTT();
        bcWrapper.getRTTService().enableRTT(new RTTConnectCallbacks());
    }

    /**
     * Posts the disconnected notification only on a change from connected to not enabled, and
     * repeat calls while disconnected post nothing.
     */
    private void checkRTTConnection() {
        if (connectedToRTT) {
            boolean isConnected = bcWrapper.getRTTService().getRTTEnabled();
            if (!isConnected) {
                connectedToRTT = false;
                NotificationCenter.getDefaultCenter().postNotificationOnMainThread(RTT_DISCONNECTED_NOTIFICATION, null);
            }
        }
    }

    private class RTTConnectCallbacks implements IRTTConnectCallback {
        @Override
        public void rttConnectSuccess() {
            Log.tagD(TAG, "rtt connected successfully");
            connectionAttemptInProgress = false;
            connectedToRTT = true;
            NotificationCenter.getDefaultCenter().postNotificationOnMainThread(RTT_CONNECTED_NOTIFICATION, null);
        }

        @Override
        public void rttConnectFailure(String message) {
            Log.tagW(TAG, "rtt connection failure: " + message);

            connectionAttemptInProgress = false;
            // A failure after a successful connect is reported as a disconnect. Before any connect
            // it is an error, unless the message contains "webSocket onClose"; for example
            // "webSocket onClose: 1000" during a first attempt posts nothing.
            if (connectedToRTT) {
                connectedToRTT = false;
                NotificationCenter.getDefaultCenter().postNotificationOnMainThread(RTT_DISCONNECTED_NOTIFICATION, null);
            } else {
                if (!message.contains("webSocket onClose")) {
                    NotificationCenter.getDefaultCenter().postNotificationOnMainThread(RTT_CONNECTION_ERROR_NOTIFICATION, null);
                }
            }
        }
    }
}
