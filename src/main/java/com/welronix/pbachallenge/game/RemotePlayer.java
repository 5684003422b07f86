/*
 * Represents an opponent in a networked bowling match. Incoming byte messages are decoded by
 * processMessage into player state and notifications, and static send methods encode the local
 * player's actions in the same format. Turn-scoped messages carry a roll number. Those that arrive
 * ahead of the current roll are parked per roll in FutureTurnInfo and replayed when that roll's
 * START_TURN is accepted or advance() is called. Physics snapshots from the peer go into a
 * timestamp-ordered linked list that ApplyUpdatesAction consumes each simulation step, while
 * SendUpdatesAction emits local snapshots. Player order is settled by exchanging random numbers
 * through sendDeterminePlayerOrderMessage, which also resets the static outgoing counters.
 */
package com.welronix.pbachallenge.game;

import android.os.SystemClock;
import android.util.SparseArray;

import com.welronix.pbachallenge.bullet.dynamics.dynamics.DiscreteDynamicsWorld;
import com.welronix.pbachallenge.bullet.dynamics.dynamics.RigidBody;
import com.welronix.pbachallenge.bullet.linearmath.Vector3;
import com.welronix.pbachallenge.gameservices.multiplayer.MultiplayerManager;
import com.welronix.pbachallenge.gameservices.multiplayer.MultiplayerRoom;
import com.welronix.pbachallenge.gameservices.multiplayer.RemoteParticipant;
import com.welronix.pbachallenge.physics.Ball;
import com.welronix.pbachallenge.physics.BowlingSimulation;
import com.welronix.pbachallenge.physics.Pin;
import com.welronix.pbachallenge.physics.SplitBall;
import com.welronix.pbachallenge.userdata.SaveGame;
import com.welronix.pbachallenge.userdata.datastorage.StatsData;
import com.welronix.system.saving.StateSaverException;
import com.welronix.system.saving.ordered.OrderedSavable;
import com.welronix.system.saving.ordered.OrderedStateLoader;
import com.welronix.system.saving.ordered.OrderedStateSaver;
import com.welronix.ui.Director;
import com.welronix.ui.Image;
import com.welronix.util.Dictionary;
import com.welronix.util.Notification;
import com.welronix.util.NotificationCenter;
import com.welronix.util.Random;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

/**
 * Static fields hold the local side's outgoing state and are shared by every instance. Instance
 * fields track one opponent's incoming state.
 */
public class RemotePlayer extends Player {
    private static final String TAG = "RPD";

    /**
     * Formats the line and logs it under logLock. A line that differs from the pending one first
     * flushes the previous line's repeat count, so a run of identical lines prints once and is
     * followed by a "repeated N times" summary. For example, three identical unflushed calls and
     * then a different one print the first line, then "repeated 2 times", then the new line. With
     * flush true the summary is written at once, so the next identical line prints in full again.
     */
    private static void logD(boolean flush, String f, Object... args) {
        String formatted = String.format(f, args);
        synchronized (logLock) {
            if (existingMessage != null && (!formatted.equals(existingMessage))) {
                logFlushInternal();
            }
            logRepeatMessageInternal(formatted);
            if (flush) {
                logFlushInternal();
            }
        }
    }

    /**
     * Emits the summary only when duplicates were counted. It then clears both fields so the next
     * message is printed as new. Its only caller, logD, holds logLock.
     */
    private static void logFlushInternal() {
        if (messageRepeatCount > 0) {
            if (messageRepeatCount == 1) {
                print("Last message repeated 1 time.");
            } else {
                print("Last message repeated " + messageRepeatCount + " times.");
            }
        }
        messageRepeatCount = 0;
        existingMessage = null;
    }

    /**
     * logD has already flushed any different pending message, so a non-null existingMessage here
     * always equals message and only needs counting.
     */
    private static void logRepeatMessageInternal(String message) {
        if (existingMessage != null) {
            messageRepeatCount++;
        } else {
            print(message);
            existingMessage = message;
        }
    }

    /**
     * Writes to the Crashlytics log with the tag prefix, so these lines travel with recorded crash
     * and exception reports.
     */
    private static void print(String s) {
        FirebaseCrashlytics.getInstance().log(TAG + ( ": " + s));
    }

    /**
     * Used for warnings about unexpected remote input; its output is the same as print.
     */
    private static void printW(String s) {
        FirebaseCrashlytics.getInstance().log(TAG + ( ": " + s));
    }

    /**
     * Guards messageRepeatCount and existingMessage, which logD reads and writes from multiple
     * threads.
     */
    private static final Object logLock = new Object();

    private static int messageRepeatCount;
    private static String existingMessage;

    /**
     * Notification names and userInfo keys posted by this class; observers are matched against
     * these strings.
     */
    public static final String COMPATIBLE_VERSION_NOTIFICATION = "PBAPlayerCompatibleVersion";
    public static final String INCOMPATIBLE_VERSION_NOTIFICATION = "PBAPlayerIncompatibleVersion";
    public static final String INCOMPATIBLE_REASON_KEY = "reason";
    public static final String REASON_REMOTE_VERSION_OUT_OF_DATE = "remote";
    public static final String REASON_LOCAL_VERSION_OUT_OF_DATE = "local";
    public static final String REQUIRED_VERSION_KEY = "required";
    /**
     * Message type codes. prepareToSendMessage writes one as the first byte of each message, and
     * processMessage reads it first, so both peers must use the same values.
     */
    public static final int MESSAGE_DETERMINE_ORDER = 0;
    public static final String GAME_INFORMATION_DETERMINED_NOTIFICATION = "PBARemotePlayerGameInfoDetermined";
    public static final String REMOTE_TURN_STARTED_NOTIFICATION = "PBARemoteTurnStarted";
    public static final String REMOTE_BALL_CHANGED_NOTIFICATION = "PBARemoteBallChanged";
    public static final String REMOTE_BALL_POSITIONED_NOTIFICATION = "PBARemoteBallPositioned";
    public static final String REMOTE_PLAYER_BOWLED_NOTIFICATION = "PBARemotePlayerBowled";
    public static final String REMOTE_TURN_FINISHED_NOTIFICATION = "PBARemoteTurnFinished";
    public static final String REMOTE_HOOK_FINISHED_NOTIFICATION = "PBARemotePlayerHookFinished";
    public static final String REMOTE_PHYSICS_CRITICAL_UPDATE_RECEIVED_NOTIFICATION = "PBARemoteCriticalPhysicsReceived";
    public static final String REMATCH_REQUESTED_NOTIFICATION = "PBARemotePlayerRematchRequested";
    public static final String PLAYER_BOOTED_NOTIFICATION = "PBARemotePlayerBooted";
    public static final String PLAYER_ORDER_DETERMINED_NOTIFICATION = "PBARemotePlayerOrderDetermined";
    public static final String PLAYER_INFO_UPDATED_NOTIFICATION = "PBAPlayerInfoUpdated";
    public static final String RECEIVED_TAUNT_NOTIFICATION = "PBARemotePlayerReceivedTaunt";
    public static final String RECEIVED_TAUNT_KEY = "taunt";

    /**
     * Types from FINISH_GAME through TEST_CONNECTION are handled before the roll-number check.
     * Every other type reads a roll number right after the type byte and must pass that check.
     */
    public static final int MESSAGE_PLAYER_INFO = 1;
    public static final int MESSAGE_TEST_LATENCY_REPLY = 2;
    public static final int MESSAGE_CONFIGURE_GAME = 3;
    public static final int MESSAGE_START_TURN = 4;
    public static final int MESSAGE_SET_BALL = 5;
    public static final int MESSAGE_POSITION_BALL = 6;
    public static final int MESSAGE_ROLL_BALL = 7;
    public static final int MESSAGE_UPDATE_PHYSICS = 8;
    public static final int MESSAGE_FINISH_TURN = 9;
    public static final int MESSAGE_FINISH_GAME = 10;
    public static final int MESSAGE_WANT_REMATCH = 11;
    public static final int MESSAGE_BOOT_PLAYER = 12;
    /**
     * No branch handles this type. If it is received, it reads a roll number, goes through the
     * ordering check and ends at the unknown-type warning.
     */
    @Deprecated
    public static final int MESSAGE_AUTOMATCH_PLAYER_IDENTIFICATION = 13;
    public static final int MESSAGE_TAUNT = 14;
    public static final int MESSAGE_TEST_CONNECTION = 15;

    /**
     * The single reusable buffer for every outgoing message. prepareToSendMessage resets it, so a
     * message must be built and sent under the RemotePlayer.class lock, as the synchronized static
     * senders do.
     */
    private static OrderedStateSaver saver;
    /**
     * Incremented for each SET_BALL and POSITION_BALL sent. The receiver drops any of those whose
     * number is not above the last one it accepted. It is reset to 0 when a new order round
     * starts.
     */
    private static int myMessageSequenceNumber;
    private static SendUpdatesAction sendUpdatesAction;
    /**
     * Stays -1 until the first START_TURN is sent, which makes it 0. The receiver's
     * currentRollNumber also starts at -1 and accepts only a START_TURN exactly one higher.
     */
    private static int myUniqueRollNumber = -1;
    /**
     * The random number sent in DETERMINE_ORDER; the lower of the two numbers moves first.
     */
    private static int myTurnNumber;
    /**
     * Elapsed-realtime stamp taken when PLAYER_INFO is sent; a LATENCY_REPLY measures the round
     * trip against it.
     */
    private static long infoTransmissionTime;
    /**
     * Together with the three fields below, this handles a peer's DETERMINE_ORDER that arrives
     * before this side has drawn its own number. Until sendDeterminePlayerOrderMessage sets the
     * flag, the message, player and current room are stashed, and that method replays them if the
     * room is unchanged. Only the latest stashed message is kept.
     */
    private static boolean canReceiveOrderMessage;
    private static byte[] waitingOrderMessage;
    private static RemotePlayer waitingOrderPlayer;
    private static MultiplayerRoom waitingOrderRoom;
    /**
     * Identifier from the most recent SET_BALL sent. It is null after a new order round until
     * another ball is sent.
     */
    private static String lastSentBallIdentifier;

    /**
     * Delay in seconds between receiving ROLL_BALL and trying to start the remote bowl. A latency
     * reply replaces it with the measured round trip clamped to 0.1–2 s. Because it is static, the
     * value applies to all opponents.
     */
    private static float ROLL_BALL_RECEIVED_TO_START_MIN_DELAY = 0.5f;
    
    /**
     * Incoming messages whose header data version differs from this are rejected as a
     * StateSaverException.
     */
    private static final int DATA_VERSION = 0;

    /**
     * Per-step physics action that replays the remote player's queued snapshots. It counts local
     * simulation steps in updates and compares them with snapshot timestamps, which the sender
     * fills from simulation.getTotalUpdates(). Playback therefore lines up only while the local
     * step count tracks the sender's from a reset.
     */
    private class ApplyUpdatesAction implements DiscreteDynamicsWorld.Action {
        private BowlingSimulation simulation;
        private SpinController spin;
        
        private int updates = 0;
        /**
         * The last applied snapshot's hook input and timestamp are the starting point for
         * interpolating toward the next pending snapshot.
         */
        private float lastAppliedHookInput = 0f;
        private int lastAppliedTimestamp = 0;
        /**
         * Ensures REMOTE_HOOK_FINISHED_NOTIFICATION is posted at most once between resets.
         */
        private boolean appliedCriticalUpdate = false;
        
        public ApplyUpdatesAction(BowlingSimulation sim, SpinController controller) {
            this.simulation = sim;
            this.spin = controller;
        }

        /**
         * Pops every queued snapshot whose timestamp is at or before the current step, but applies
         * only the newest of them, since it supersedes the earlier ones. When none is due, it
         * blends the hook input linearly between the last applied snapshot and the next pending
         * one. Example: last applied at step 20 with input 0.2, next at step 30 with input 0.6; at
         * step 25 progress is 0.5 and the input is 0.4.
         */
        @Override
        public void updateAction(DiscreteDynamicsWorld dynamicsWorld, float timeStep) {
            updates++;
            // Try to process our updates.
            synchronized (this) {
                if (RemotePlayer.this.first != null) {
                    PhysicsUpdateInfo applyUpdate = null;
                    // The list is kept sorted by timestamp, so the loop stops at the first
                    // snapshot that is still in the future.
                    while (RemotePlayer.this.first != null && RemotePlayer.this.first.timestamp <= this.updates) {
                        applyUpdate = RemotePlayer.this.first;
                        
                        // Fires on the first due critical snapshot, even when a later snapshot in
                        // the same batch is the one that gets applied.
                        if (!this.appliedCriticalUpdate && applyUpdate.isValidCriticalUpdate()) {
                            this.appliedCriticalUpdate = true;
                            NotificationCenter.getDefaultCenter().postNotification(REMOTE_HOOK_FINISHED_NOTIFICATION, null);
                        }

                        RemotePlayer.this.first = applyUpdate.next;
                        if (applyUpdate == RemotePlayer.this.last) {
                            RemotePlayer.this.last = null;
                        }
                        if (RemotePlayer.this.first != null) {
                            RemotePlayer.this.first.previous = null;
                        }
                        // Kept equal to the list length; ROLL_BALL handling reads it to decide
                        // whether bowling can start.
                        RemotePlayer.this.queuedPhysicsUpdates--;
                    }
                    if (applyUpdate != null) {
                        this.lastAppliedTimestamp = applyUpdate.timestamp;
                        this.lastAppliedHookInput = applyUpdate.hookInput;
                        applyUpdate.apply(this.simulation);
                    } else {
                        // Reached only when the head is still in the future. Then first.timestamp
                        // > updates >= lastAppliedTimestamp, so the divisor is positive and
                        // progress lies in [0, 1).
                        float progress = ((float)(this.updates - this.lastAppliedTimestamp))/((float)(RemotePlayer.this.first.timestamp - this.lastAppliedTimestamp));
                        float hookInput = this.lastAppliedHookInput*(1f - progress) + RemotePlayer.this.first.hookInput*progress;
                        this.spin.applySpin(hookInput, false);
                    }
                }
            }
        }

        /**
         * Restarts step counting for a new roll. The snapshot queue itself is cleared by
         * START_TURN handling, not here.
         */
        public void reset() {
            this.updates = 0;
            this.lastAppliedHookInput = 0f;
            this.lastAppliedTimestamp = 0;
            this.appliedCriticalUpdate = false;
        }
    }


    /**
     * Holds messages for a roll later than the current one. For ball choice and ball position only
     * the highest-sequence message matters, so only that one is kept. START_TURN is held
     * separately so it can be replayed first, and all other messages are kept in arrival order.
     */
    private static class FutureTurnInfo {
        byte[] startTurnMessage;
        byte[] lastSetBallMessage;
        byte[] lastPositionBallMessage;

        byte[][] otherMessages;
        int totalMessages;

        /**
         * The array of other messages grows 50 slots at a time. For example, the 51st message
         * copies the existing 50 into a 100-slot array.
         */
        public void saveFutureMessage(int type, byte[] message) {
            if (type == MESSAGE_SET_BALL) {
                if (lastSetBallMessage == null || getSequenceNumber(message) > getSequenceNumber(lastSetBallMessage)) {
                    lastSetBallMessage = message;
                }
                return;
            }
            if (type == MESSAGE_POSITION_BALL) {
                if (lastPositionBallMessage == null || getSequenceNumber(message) > getSequenceNumber(lastPositionBallMessage)) {
                    lastPositionBallMessage = message;
                }
                return;
            }
            if (type == MESSAGE_START_TURN) {
                startTurnMessage = message;
                return;
            }
            if (otherMessages == null) {
                otherMessages = new byte[50][];
            }  else if (totalMessages == otherMessages.length) {
                byte[][] newMessages = new byte[otherMessages.length + 50][];
                System.arraycopy(otherMessages, 0, newMessages, 0, totalMessages);
                otherMessages = newMessages;
            }
            otherMessages[totalMessages] = message;
            totalMessages++;
        }

        /**
         * Reads four bytes at offset 9 as a big-endian int. The high byte is not masked, so its
         * sign carries into the result. Messages shorter than 13 bytes rank as Integer.MIN_VALUE,
         * below any other value.
         */
        private int getSequenceNumber(byte[] message) {
            if (message.length < 13) {
                return Integer.MIN_VALUE;
            }
            return (message[9] << 24) | ((message[10]&0xff) << 16) | ((message[11]&0xff) << 8) | (message[12]&0xff);
        }

        public boolean hasStart() {
            return startTurnMessage != null;
        }

        /**
         * Replays with mayDefer false, so nothing is queued again and a message that still fails
         * the roll check is dropped. START_TURN goes first because it moves currentRollNumber to
         * this roll, which lets the remaining messages pass the check.
         */
        public void apply(RemotePlayer remotePlayer) {
            if (startTurnMessage != null) {
                remotePlayer.processMessage(startTurnMessage, false);
            }
            if (lastSetBallMessage != null) {
                remotePlayer.processMessage(lastSetBallMessage, false);
            }
            if (lastPositionBallMessage != null) {
                remotePlayer.processMessage(lastPositionBallMessage, false);
            }
            for (int i = 0; i < totalMessages; i++) {
                remotePlayer.processMessage(otherMessages[i], false);
            }
        }
    }

    /**
     * Exchanged in PLAYER_INFO. A peer reporting a version below MY_VERSION is out of date, and
     * this side is out of date if MY_VERSION is below the peer's required minimum.
     */
    private static final int MY_VERSION = 50727168;
    private static final int REQUIRED_PEER_VERSION = 50727168;



    /**
     * Used to apply ball choices and to record the per-rival stats received in PLAYER_INFO.
     */
    public final SaveGame saveGame;
    private final RemoteParticipant participant;
    /**
     * Set only after a PLAYER_INFO passes the version check; shouldWaitForVersionInfo depends on
     * it.
     */
    private boolean hasConfirmedCompatibleVersion;
    /**
     * Loader positioned just after the initial ball state of a ROLL_BALL, so it can read the bonus
     * data; getBonusInfoLoader hands it out once.
     */
    private OrderedStateLoader bonusInfoLoader;
    private boolean haveStats;
    private boolean automatched;
    private boolean invited;
    /**
     * Standing-pin value taken from FINISH_TURN and returned by getFinalPinConfig.
     */
    private int endingPinConfig;
    private int level;
    private Image playerImage;
    private int multiplayerGamesCompleted;
    private int multiplayerGamesForfeited;
    private int multiplayerWins;
    private int multiplayerTies;
    private int multiplayerLosses;
    private int multiplayerScore;
    private int startingMultiplayerScore;
    private float careerProgress;
    private Location remoteLocation;
    private OilPattern remoteOilPattern;
    /**
     * Starting ball state from the latest ROLL_BALL.
     */
    private RigidBody.PhysicsState initialBallState;
    private boolean remotePlayerFirst;
    private boolean completedGame;
    private boolean rematchRequested;
    private boolean forfeited;

    /**
     * Messages parked per future roll number, filled by saveFutureTurnInfo and drained by
     * START_TURN handling or advance().
     */
    private SparseArray<FutureTurnInfo> outOfOrderMessages = new SparseArray<>();
    /**
     * Starts at -1, so the first accepted START_TURN must carry 0. DETERMINE_ORDER sets it back to
     * -1.
     */
    private int currentRollNumber = -1;
    private boolean currentRollFinished;
    /**
     * False from an accepted START_TURN until advance() is called. While it is false, the next
     * START_TURN is parked even if its number is correct.
     */
    private boolean allowAdvance = true;
    private boolean bowled = false;

    /**
     * These two filters reset to -1 only on DETERMINE_ORDER, not per turn, because the sender's
     * sequence counter runs across the whole match.
     */
    private int lastBallPositionSequenceNumber = -1;
    private int lastSetBallSequenceNumber = -1;
    /**
     * Keeps the critical-update notification to once per roll; START_TURN clears it.
     */
    private boolean criticalUpdateReceived;

    /**
     * Doubly linked list of received snapshots sorted by timestamp. first, last and the count
     * change together under this object's lock in processMessage.
     */
    private int queuedPhysicsUpdates = 0;
    private boolean bowlAsSoonAsPossible;
    private PhysicsUpdateInfo first = null;
    private PhysicsUpdateInfo last = null;

    /**
     * Created on first request and reused afterwards; see resetAndGetApplyUpdatesAction.
     */
    private ApplyUpdatesAction applyUpdatesAction = null;

    /**
     * Copies match flags and the display name from the participant and starts with the first
     * regular ball until a SET_BALL arrives. It also registers imageChanged for the participant's
     * image-change notification.
     */
    public RemotePlayer(SaveGame saveGame, RemoteParticipant participant) {
        this.saveGame = saveGame;
        this.participant = participant;
        setAutomatched(participant.getAutomatched());
        setInvited(participant.getInvited());
        setName(participant.getDisplayName());
        this.hasConfirmedCompatibleVersion = false;
        setBowlingBall(saveGame, BowlingBall.getRegularBalls()[0]);
        NotificationCenter.getDefaultCenter().addObserver(this, "imageChanged", "RemoteParticipantImageChanged", participant);
        this.playerImage = participant.getImage();
    }

    public boolean getRemotePlayerGoesFirst() {
        return remotePlayerFirst;
    }

    public Location getRemoteLocation() {
        return remoteLocation;
    }

    public OilPattern getRemoteOilPattern() {
        return remoteOilPattern;
    }

    /**
     * This method is named in the constructor's observer registration, which is how it gets
     * invoked. It refreshes the cached image and rebroadcasts the change on the main thread.
     */
    @SuppressWarnings("unused")
    void imageChanged(Notification n) {
        this.playerImage = this.participant.getImage();
        NotificationCenter.getDefaultCenter().postNotificationOnMainThread("profileImageChanged", this);
    }

    @Override
    public Image getImage() {
        // Falls back to a bundled profile image while the participant has no image.
        return this.playerImage != null ? this.playerImage : Image.getImage("profileImage_P2.ctx");
    }

    @Override
    public String getName() {
        return name;
    }

    /**
     * Only automatched opponents hold the game until a compatible PLAYER_INFO arrives; invited
     * ones never wait.
     */
    public boolean shouldWaitForVersionInfo() {
        return this.participant.getAutomatched() && !this.hasConfirmedCompatibleVersion;
    }

    /**
     * Entry point for network data. mayDefer true lets messages for future rolls be parked.
     */
    public void receiveMessage(byte[] message) {
        processMessage(message, true);
    }

    /**
     * Decodes one message: a data-version header, a type byte, then type-specific fields.
     * Game-wide types are handled first and return. All remaining types carry a roll number and
     * must pass an ordering check before the switch. Decoding errors are reported to Crashlytics
     * and the message is dropped. Replays use mayDefer false so stored messages are never stored a
     * second time.
     */
    private void processMessage(byte[] message, boolean mayDefer) {
        try {
            OrderedStateLoader loader = new OrderedStateLoader(message);

            if (loader.getDataVersion() != DATA_VERSION) {
                throw new StateSaverException("Unsupported data version: " + loader.getDataVersion());
            }

            int messageType = loader.readByte();
            if (messageType == MESSAGE_DETERMINE_ORDER) {
                // handling MESSAGE_DETERMINE_ORDER specially because it needs to
                // happen before anything else:
                synchronized (RemotePlayer.class) {
                    // This side has not drawn its own number yet, so no comparison is possible.
                    // The message and its room are kept for sendDeterminePlayerOrderMessage to
                    // replay.
                    if (!canReceiveOrderMessage) {
                        waitingOrderMessage = message;
                        waitingOrderRoom = MultiplayerManager.getMultiplayerManager().getCurrentRoom();
                        waitingOrderPlayer = this;
                        return;
                    } else {
                        // Cleared so that only one peer number is compared per number this side
                        // sends; a later order message waits for the next send.
                        canReceiveOrderMessage = false;
                    }
                }
                // A new ordering round resets roll tracking and the sequence filters, matching the
                // sender's counters, which are reset when it sent its number.
                this.currentRollNumber = -1;
                this.lastSetBallSequenceNumber = -1;
                this.lastBallPositionSequenceNumber = -1;
                this.completedGame = false;
                this.allowAdvance = true;

                int theirTurn = loader.readInt();
                logD(true, "MESSAGE_DETERMINE_ORDER %d", theirTurn);

                if (theirTurn != myTurnNumber) {
                    // we both choose our turns at the same time, and the person with the lowest number goes first.
                    this.remotePlayerFirst = theirTurn < myTurnNumber;
                    NotificationCenter.getDefaultCenter().postNotificationOnMainThread(PLAYER_ORDER_DETERMINED_NOTIFICATION, this);
                    this.rematchRequested = false;
                } else {
                    // On a tie, the shared random generator is reseeded from the peer's
                    // display-name hash, the participant's hash and the current time. A fresh
                    // number is then drawn and sent, which also reopens receipt of the peer's next
                    // number.
                    long seed = ((long)this.participant.getDisplayName().hashCode()) << 32L;
                    seed |= this.participant.hashCode();
                    seed ^= System.currentTimeMillis();
                    Random.sharedRandom.setSeed(seed);
                    sendDeterminePlayerOrderMessage();
                }
                return;
            }
            // Field order must mirror sendPlayerInfoMessage: six stats ints, then two version
            // ints, then the rest. When the versions are incompatible, the trailing fields are
            // left unread and hasConfirmedCompatibleVersion stays false.
            if (messageType == MESSAGE_PLAYER_INFO) {
                this.multiplayerWins = loader.readInt();
                this.multiplayerTies = loader.readInt();
                this.multiplayerLosses = loader.readInt();
                this.multiplayerScore = loader.readInt();
                this.level = loader.readInt();
                this.careerProgress = Float.intBitsToFloat(loader.readInt());
                this.haveStats = true;
                int peerVersion = loader.readInt();
                int minVersion = loader.readInt();
                // A peer below MY_VERSION yields the "remote" reason with MY_VERSION as the
                // required version. The "local" reason instead carries the peer's stated minimum.
                if (peerVersion < MY_VERSION) {
                    NotificationCenter.getDefaultCenter().postNotificationOnMainThread(INCOMPATIBLE_VERSION_NOTIFICATION,
                            this, Dictionary.dictionaryWithObjectsAndKeys(REASON_REMOTE_VERSION_OUT_OF_DATE,
                            INCOMPATIBLE_REASON_KEY, MY_VERSION, REQUIRED_VERSION_KEY));
                } else if (MY_VERSION < minVersion) {
                    NotificationCenter.getDefaultCenter().postNotificationOnMainThread(INCOMPATIBLE_VERSION_NOTIFICATION,
                            this, Dictionary.dictionaryWithObjectsAndKeys(REASON_LOCAL_VERSION_OUT_OF_DATE,
                            INCOMPATIBLE_REASON_KEY, minVersion, REQUIRED_VERSION_KEY));
                } else {
                    this.hasConfirmedCompatibleVersion = true;
                    NotificationCenter.getDefaultCenter().postNotificationOnMainThread(COMPATIBLE_VERSION_NOTIFICATION, this, null);

                    this.multiplayerGamesCompleted = loader.readInt();
                    this.multiplayerGamesForfeited = loader.readInt();
                    String playerID = this.participant.getPlayerID();
                    if (playerID != null) {
                        StatsData stats = saveGame.gameData.stats;
                        stats.setWinsByRival(playerID, loader.readInt());
                        stats.setTiesByRival(playerID, loader.readInt());
                        stats.setLossesByRival(playerID, loader.readInt());
                        stats.setGamesFinishedByRival(playerID, loader.readInt());
                        stats.setScoreOfRival(playerID, loader.readInt());
                        this.startingMultiplayerScore = loader.readInt();
                    } else {
                        // Skips six ints (the five rival fields and the starting score) so reading
                        // stays aligned with the fixed layout the sender writes.
                        loader.skip(4 * 6);
                    }
                    // The average uses float division, so zero completed games logs Infinity or
                    // NaN instead of throwing.
                    logD(true, "MESSAGE_PLAYER_INFO (%d-%d-%d, %d (%f), %d, %f", multiplayerWins, multiplayerTies,
                            multiplayerLosses, multiplayerScore, ((float)multiplayerScore)/getTotalGames(), level, careerProgress);
                    NotificationCenter.getDefaultCenter().postNotificationOnMainThread(PLAYER_INFO_UPDATED_NOTIFICATION, this);
                }
                return;
            }
            if (messageType == MESSAGE_TEST_LATENCY_REPLY) {
                // Round trip, in seconds, from sending PLAYER_INFO to this reply. Example: 350 ms
                // gives 0.35 s, used as is; 40 ms is raised to 0.1 s and 5 s is capped at 2 s.
                float time = (SystemClock.elapsedRealtime() - infoTransmissionTime) * 0.001f;
                ROLL_BALL_RECEIVED_TO_START_MIN_DELAY = Math.min(Math.max(0.1f, time), 2f);
                logD(true, "MESSAGE_TEST_LATENCY_REPLY: %f s (using %f s)", time, ROLL_BALL_RECEIVED_TO_START_MIN_DELAY);
                return;
            }
            // An unknown location identifier falls back to a fixed location. An oil index outside
            // OilPattern.values(), including a negative byte, rejects the whole message.
            if (messageType == MESSAGE_CONFIGURE_GAME) {
                String remoteLocationString = loader.readString();
                this.remoteLocation = Location.getLocation(remoteLocationString);
                if (this.remoteLocation == null) {
                    this.remoteLocation = Location.getLocation("the_dive");
                }
                OilPattern[] oilPatterns = OilPattern.values();
                int oilPatternIndex = loader.readByte();
                if (oilPatternIndex < 0 || oilPatternIndex >= oilPatterns.length) {
                    throw new StateSaverException("Unsupported oil pattern: " + oilPatternIndex);
                }
                this.remoteOilPattern = oilPatterns[oilPatternIndex];
                logD(true, "MESSAGE_CONFIGURE_GAME %s %s", this.remoteLocation.getName(), this.remoteOilPattern.getName());
                NotificationCenter.getDefaultCenter().postNotificationOnMainThread(GAME_INFORMATION_DETERMINED_NOTIFICATION, this);
                return;
            }
            // Only sets a flag, which getCompletedGame exposes.
            if (messageType == MESSAGE_FINISH_GAME) {
                logD(true, "MESSAGE_FINISH_GAME");
                this.completedGame = true;
                return;
            }
            if (messageType == MESSAGE_WANT_REMATCH) {
                logD(true, "MESSAGE_WANT_REMATCH");
                this.rematchRequested = true;
                NotificationCenter.getDefaultCenter().postNotificationOnMainThread(REMATCH_REQUESTED_NOTIFICATION, this);
                return;
            }
            if (messageType == MESSAGE_BOOT_PLAYER) {
                logD(true, "MESSAGE_BOOT_PLAYER");
                NotificationCenter.getDefaultCenter().postNotificationOnMainThread(PLAYER_BOOTED_NOTIFICATION, this);
                return;
            }
            if (messageType == MESSAGE_TAUNT) {
                // The taunt code is mapped back through TauntStyle.fromInt; the sender writes the
                // enum ordinal.
                TauntStyle taunt = TauntStyle.fromInt(loader.readInt());
                logD(true, "MESSAGE_TAUNT %s", taunt);
                NotificationCenter.getDefaultCenter().postNotificationOnMainThread(RECEIVED_TAUNT_NOTIFICATION, this,
                        Dictionary.dictionaryWithObjectsAndKeys(taunt, RECEIVED_TAUNT_KEY));
                return;
            }
            // Has no payload to act on; returning here keeps it away from the roll-number check.
            if (messageType == MESSAGE_TEST_CONNECTION) {
                return;
            }

            // A non-START message must match the current roll. A START_TURN must be exactly one
            // ahead and arrive after advance(). Example with current roll 3: SET_BALL for 3
            // passes, START_TURN 4 passes only if allowAdvance is true, and START_TURN 5 or
            // SET_BALL 4 is parked.
            int tempRollNumber = loader.readInt();
            synchronized (this) {
                if (tempRollNumber != this.currentRollNumber && messageType != MESSAGE_START_TURN ||
                        (messageType == MESSAGE_START_TURN && (!this.allowAdvance || tempRollNumber != this.currentRollNumber + 1))) {
                    // out of order
                    logD(false, "out-of-order message received: type=%d; order=%d (current=%d)", messageType, tempRollNumber, this.currentRollNumber);
                    if (mayDefer) {
                        saveFutureTurnInfo(messageType, tempRollNumber, message);
                    }
                    return;
                }
            }
            switch (messageType) {
                // Opens the roll: clears the per-roll flags and the physics queue, then replays
                // any messages parked for this roll.
                case MESSAGE_START_TURN: {
                    this.bowled = false;
                    this.allowAdvance = false;
                    this.currentRollFinished = false;
                    this.criticalUpdateReceived = false;
                    this.currentRollNumber = tempRollNumber;
                    NotificationCenter.getDefaultCenter().postNotificationOnMainThread(REMOTE_TURN_STARTED_NOTIFICATION, this);
                    logD(true, "MESSAGE_START_TURN: number=%d", this.currentRollNumber);
                    // future.apply calls back into processMessage on this thread. Java monitors
                    // are reentrant, so the nested synchronized blocks do not deadlock.
                    synchronized (this) {
                        this.queuedPhysicsUpdates = 0;
                        this.first = null;
                        last = null;
                        FutureTurnInfo future = outOfOrderMessages.get(currentRollNumber);
                        if (future != null) {
                            outOfOrderMessages.remove(currentRollNumber);
                            future.apply(this);
                        }
                    }
                    break;
                }
                case MESSAGE_SET_BALL: {
                    // The identifier is applied only for a newer sequence number. An unknown
                    // identifier still uses up the number but leaves the ball unchanged, and a
                    // stale message reads the identifier only for logging.
                    int ballSequenceNumber = loader.readInt();
                    if (lastSetBallSequenceNumber < ballSequenceNumber) {
                        lastSetBallSequenceNumber = ballSequenceNumber;
                        String identifier = loader.readString();
                        BowlingBall ball = BowlingBall.getBowlingBall(identifier);
                        if (ball != null) {
                            this.setBowlingBall(saveGame, ball);
                            logD(true, "MESSAGE_SET_BALL: number=%d, id=%s", ballSequenceNumber, identifier);
                            NotificationCenter.getDefaultCenter().postNotificationOnMainThread(REMOTE_BALL_CHANGED_NOTIFICATION, this);
                        }
                    } else {
                        logD(false, "MESSAGE_SET_BALL: ignoring. number=%d, last=%d, id=%s", ballSequenceNumber, lastSetBallSequenceNumber, loader.readString());
                    }
                    break;
                }
                case MESSAGE_POSITION_BALL: {
                    // Same newest-wins filter as SET_BALL. The position travels as raw float bits.
                    int posSequenceNumber = loader.readInt();
                    if (lastBallPositionSequenceNumber < posSequenceNumber) {
                        lastBallPositionSequenceNumber = posSequenceNumber;
                        float position = Float.intBitsToFloat(loader.readInt());
                        this.setPosition(position);
                        NotificationCenter.getDefaultCenter().postNotificationOnMainThread(REMOTE_BALL_POSITIONED_NOTIFICATION, this);
                        logD(false, "MESSAGE_POSITION_BALL");
                    } else {
                        logD(false, "MESSAGE_POSITION_BALL: ignoring. number=%d, last=%d, pos=%f", posSequenceNumber,
                                lastBallPositionSequenceNumber, Float.intBitsToFloat(loader.readInt()));
                    }
                    break;
                }
                // Stores the starting ball state and keeps the loader, now positioned at the bonus
                // data. The bowl starts after at least the latency delay: at once if a snapshot is
                // already queued, otherwise bowlAsSoonAsPossible lets the next UPDATE_PHYSICS
                // start it.
                case MESSAGE_ROLL_BALL: {
                    logD(true, "MESSAGE_ROLL_BALL");
                    this.initialBallState = new RigidBody.PhysicsState(loader);
                    this.bonusInfoLoader = loader;
                    Director.runOnMainThread("processMessage2", () -> {
                        boolean startNow = false;
                        synchronized (RemotePlayer.this) {
                            if (queuedPhysicsUpdates > 0) {
                                startNow = true;
                            } else {
                                bowlAsSoonAsPossible = true;
                            }
                        }
                        if (startNow) {
                            startBowlNow();
                        }
                    }, ROLL_BALL_RECEIVED_TO_START_MIN_DELAY);
                    break;
                }
                // Inserts into the sorted queue by walking back from the tail, which keeps equal
                // timestamps in arrival order. Example: with a queue of 10, 20, 30, a snapshot at
                // 25 stops the walk at 20 and is linked between 20 and 30.
                case MESSAGE_UPDATE_PHYSICS: {
                    logD(false, "MESSAGE_UPDATE_PHYSICS");
                    PhysicsUpdateInfo updateInfo = new PhysicsUpdateInfo(loader);
                    synchronized (this) {
                        if (this.last == null) {
                            this.last = updateInfo;
                            this.first = updateInfo;
                        } else {
                            PhysicsUpdateInfo cur = this.last;
                            while (cur != null && cur.timestamp > updateInfo.timestamp) {
                                cur = cur.previous;
                            }
                            // Every queued timestamp is later, so the new snapshot becomes the
                            // head.
                            if (cur == null) {
                                if (this.first != null) {
                                    this.first.previous = updateInfo;
                                }
                                updateInfo.next = this.first;
                                this.first = updateInfo;
                            } else {
                                updateInfo.next = cur.next;
                                updateInfo.previous = cur;
                                cur.next = updateInfo;
                                if (updateInfo.next != null) {
                                    updateInfo.next.previous = updateInfo;
                                } else {
                                    this.last = updateInfo;
                                }
                            }
                        }
                        this.queuedPhysicsUpdates++;
                    }
                    // The notification fires once per roll, because criticalUpdateReceived is
                    // cleared only by START_TURN.
                    if (updateInfo.isValidCriticalUpdate() && !this.criticalUpdateReceived) {
                        logD(true, "Critical physics update received");
                        this.criticalUpdateReceived = true;
                        NotificationCenter.getDefaultCenter().postNotificationOnMainThread(REMOTE_PHYSICS_CRITICAL_UPDATE_RECEIVED_NOTIFICATION, this);
                    }
                    // Completes a ROLL_BALL that found no snapshot queued when its delay ran out.
                    if (this.bowlAsSoonAsPossible) {
                        this.bowlAsSoonAsPossible = false;
                        Director.runOnMainThread("processMessage3", this::startBowlNow);
                    }
                    break;
                }
                case MESSAGE_FINISH_TURN: {
                    // Marks the roll finished, so canFinishTurn turns true and getFinalPinConfig
                    // returns the sender's standing pins.
                    this.endingPinConfig = loader.readInt();
                    logD(true, "MESSAGE_FINISH_TURN: (current=%d) pins=%d", this.currentRollNumber, this.endingPinConfig);
                    this.currentRollFinished = true;
                    NotificationCenter.getDefaultCenter().postNotificationOnMainThread(REMOTE_TURN_FINISHED_NOTIFICATION, this);
                    break;
                }
                // The deprecated identification type also ends here once it passes the roll check.
                default: {
                    printW("Unknown message type from remote player: " + messageType + ". Ignoring.");
                    break;
                }
            }
        } catch (StateSaverException e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            e.printStackTrace();
        }
    }

    /**
     * Only rolls ahead of the current one are kept; messages for the current or an earlier roll
     * that failed the check are discarded. A roll's entry is created on first use.
     */
    private void saveFutureTurnInfo(int messageType, int tempRollNumber, byte[] message) {
        if (tempRollNumber > this.currentRollNumber) {
            FutureTurnInfo info = outOfOrderMessages.get(tempRollNumber);
            if (info == null) {
                info = new FutureTurnInfo();
                outOfOrderMessages.put(tempRollNumber, info);
            }
            info.saveFutureMessage(messageType, message);
        }
    }

    /**
     * Permits the next START_TURN and, if it has already arrived, replays that roll's parked
     * messages. A parked set without a START_TURN stays until the START_TURN itself arrives and
     * its handling picks the set up.
     */
    public synchronized void advance() {
        // this is called once we're done with the current roll/turn and
        // are ready to receive the next turn from the player.
        this.allowAdvance = true;
        FutureTurnInfo info = this.outOfOrderMessages.get(currentRollNumber + 1);
        if (info != null && info.hasStart()) {
            this.outOfOrderMessages.remove(currentRollNumber + 1);
            info.apply(this);
        }
    }

    /**
     * Resets the position to 0 before announcing the bowl. The notification is posted
     * synchronously; both callers run this through Director on the main thread.
     */
    private void startBowlNow() {
        logD(true, "startBowlNow!");
        this.bowled = true;
        setPosition(0f);
        NotificationCenter.getDefaultCenter().postNotification(REMOTE_PLAYER_BOWLED_NOTIFICATION, this);
    }

    /**
     * Reuses one action per player. reset restarts step counting but keeps the simulation and spin
     * controller passed on the first call.
     */
    public DiscreteDynamicsWorld.Action resetAndGetApplyUpdatesAction(BowlingSimulation simulation, SpinController spin) {
        if (this.applyUpdatesAction == null) {
            this.applyUpdatesAction = new ApplyUpdatesAction(simulation, spin);
        } else {
            this.applyUpdatesAction.reset();
        }
        return this.applyUpdatesAction;
    }
    
    /**
     * Tells whether the local simulation may step. It does before any action exists and while some
     * queued snapshot is still ahead of the current step; otherwise only once a critical snapshot
     * has been applied. Example: at step 40 with snapshots only up to 40 and none critical
     * applied, it returns false, so playback waits for more data.
     */
    public boolean canDoUpdate() {
        if (this.applyUpdatesAction == null) {
            return true;
        }
        int t = this.applyUpdatesAction.updates;
        for (PhysicsUpdateInfo cur = this.first; cur != null; cur = cur.next) {
            if (cur.timestamp > t) {
                return true;
            }
        }
        if (!this.applyUpdatesAction.appliedCriticalUpdate) {
            return false;
        }
        return true;
    }

    public RigidBody.PhysicsState getInitialBallPhysicsState() {
        return this.initialBallState;
    }

    /**
     * The loader is handed out once; a second call before the next ROLL_BALL returns null.
     */
    public OrderedStateLoader getBonusInfoLoader() {
        OrderedStateLoader loader = this.bonusInfoLoader;
        this.bonusInfoLoader = null;
        return loader;
    }

    public boolean canFinishTurn() {
        return this.currentRollFinished;
    }

    public int getFinalPinConfig() {
        return endingPinConfig;
    }

    public boolean getBowled() {
        return bowled;
    }
    /**
     * Only clears the bowled flag; the pin, oil and game arguments are not used for the remote
     * side.
     */
    @Override
    public void prepareToBowlAtPins(int pinConfig, OilPattern pattern, Game game) {
        logD(true, "bowled = false");
        this.bowled = false;
    }

    /**
     * Shortcut for types that need no ball, defaulting to reliable delivery.
     */
    public static void sendRemoteMessage(int messageType, HumanPlayer humanPlayer, SpinController spinController,
                                         BowlingSimulation sim) {
        sendRemoteMessage(messageType, humanPlayer, spinController, sim, null, true);
    }

    /**
     * Builds the message in the shared saver: the type byte, then the sender's roll number, then
     * per-type data. SET_BALL, ROLL_BALL, FINISH_TURN, FINISH_GAME, START_TURN, WANT_REMATCH and
     * TEST_CONNECTION are forced reliable; only POSITION_BALL and UPDATE_PHYSICS use the caller's
     * flag. Arguments a type does not read may be null, and unsupported types throw.
     */
    public static synchronized void sendRemoteMessage(int messageType, HumanPlayer humanPlayer, SpinController spinController,
                                         BowlingSimulation sim, BowlingBall ball, boolean reliable) {
        prepareToSendMessage(messageType);

        // Incremented before writing, so START_TURN carries the new roll number and the roll's
        // later messages reuse it.
        if (messageType == MESSAGE_START_TURN) {
            myUniqueRollNumber++;
        }

        /*
        Unique roll number (4 bytes), then message type specific data:
         */
        saver.write(RemotePlayer.myUniqueRollNumber);

        switch (messageType) {
            case MESSAGE_POSITION_BALL:
                saver.write(RemotePlayer.myMessageSequenceNumber++);
                saver.write(Float.floatToRawIntBits(humanPlayer.getPosition()));
                break;
            // Requires a non-null ball. The identifier is also recorded for getLastSentBall.
            case MESSAGE_SET_BALL:
                saver.write(RemotePlayer.myMessageSequenceNumber++);
                RemotePlayer.lastSentBallIdentifier = ball.getIdentifier();
                saver.write(RemotePlayer.lastSentBallIdentifier);
                reliable = true;
                break;
            // Writes the ball state and then its bonus data, the order in which the receiver reads
            // the PhysicsState and then the bonus loader.
            case MESSAGE_ROLL_BALL: {
                reliable = true;
                RigidBody.PhysicsState state = new RigidBody.PhysicsState(sim.getPhysicsBall());
                state.saveState(saver);
                ball.sendBonusesForMultiplayer(saver, sim.getPhysicsBall());
                break;
            }
            // The reliable flag becomes the snapshot's forceCritical, so a reliably sent update
            // counts as critical when it is received.
            case MESSAGE_UPDATE_PHYSICS: {
                PhysicsUpdateInfo info = new PhysicsUpdateInfo(sim, spinController, reliable);
                info.saveState(saver);
                break;
            }
            case MESSAGE_FINISH_TURN: {
                reliable = true;
                saver.write(sim.getStandingPins());
                break;
            }
            case MESSAGE_FINISH_GAME:
            case MESSAGE_START_TURN:
            case MESSAGE_WANT_REMATCH: {
                reliable = true;
                break;
            }
            case MESSAGE_TEST_CONNECTION:
                // there's no extra data
                reliable = true;
                break;
            default:
                throw new IllegalArgumentException("Unsupported message type: " + messageType);
        }
        
        MultiplayerManager.sendMessage(saver.getData(), reliable);
    }
    
    /**
     * Creates the shared saver on first use or clears it otherwise, then writes the type byte that
     * every message starts with. Callers must hold the RemotePlayer.class lock.
     */
    private static void prepareToSendMessage(int messageType) {
        if (saver == null) {
            saver = new OrderedStateSaver(0, 256);
        } else {
            saver.reset();
        }

        /*
        Universal stuff (1 byte, message type):
         */
        saver.writeByte(messageType);
    }

    /**
     * Starts an ordering round: it resets the outgoing roll and sequence counters, draws a fresh
     * turn number, opens receipt of the peer's number and sends its own. It then replays a stashed
     * peer number if that number came from the same room. The stash is cleared either way, so one
     * from an earlier room is discarded.
     */
    public static synchronized void sendDeterminePlayerOrderMessage() {
        prepareToSendMessage(MESSAGE_DETERMINE_ORDER);
        myUniqueRollNumber = -1;
        myMessageSequenceNumber = 0;
        lastSentBallIdentifier = null;
        myTurnNumber = Random.sharedRandom.nextInt();
        canReceiveOrderMessage = true;
        saver.write(myTurnNumber);
        MultiplayerManager.sendMessage(saver.getData(), true);

        if (waitingOrderMessage != null && waitingOrderRoom == MultiplayerManager.getMultiplayerManager().getCurrentRoom()) {
            waitingOrderPlayer.processMessage(waitingOrderMessage, false);
        }
        waitingOrderPlayer = null;
        waitingOrderMessage = null;
        waitingOrderRoom = null;
    }

    /**
     * Field order must mirror the PLAYER_INFO branch of processMessage. When the opponent has no
     * player ID, the rival fields are zeros so the layout stays fixed. Also stamps
     * infoTransmissionTime for the latency measurement.
     */
    public static synchronized void sendPlayerInfoMessage(SaveGame saveGame, RemotePlayer player) {
        prepareToSendMessage(MESSAGE_PLAYER_INFO);
        StatsData stats = saveGame.gameData.stats;
        RemotePlayer.saver.write(stats.getMultiplayerGamesWon());
        RemotePlayer.saver.write(stats.getMultiplayerGamesTied());
        RemotePlayer.saver.write(stats.getMultiplayerGamesLost());
        RemotePlayer.saver.write(stats.getMultiplayerCompletedGameScore());

        RemotePlayer.saver.write(saveGame.experienceManager.getLevel());
        RemotePlayer.saver.write(Float.floatToRawIntBits(stats.getPercentCompleted(saveGame)));
        RemotePlayer.saver.write(MY_VERSION);
        RemotePlayer.saver.write(REQUIRED_PEER_VERSION);

        RemotePlayer.saver.write(stats.getMultiplayerGamesCompleted());
        RemotePlayer.saver.write(stats.getMultiplayerGamesForfeit());
        String playerID = player.getParticipant().getPlayerID();
        if (playerID != null) {
            RemotePlayer.saver.write(stats.getWinsAgainstRival(playerID));
            RemotePlayer.saver.write(stats.getTiesAgainstRival(playerID));
            RemotePlayer.saver.write(stats.getLossesAgainstRival(playerID));
            RemotePlayer.saver.write(stats.getGamesFinishedAgainstRival(playerID));
            RemotePlayer.saver.write(stats.getScoreAgainstRival(playerID));
        } else {
            RemotePlayer.saver.write(0);
            RemotePlayer.saver.write(0);
            RemotePlayer.saver.write(0);
            RemotePlayer.saver.write(0);
            RemotePlayer.saver.write(0);
        }
        RemotePlayer.saver.write(stats.getMultiplayerLeaderboardScore());

        infoTransmissionTime = SystemClock.elapsedRealtime();
        MultiplayerManager.sendMessage(RemotePlayer.saver.getData(), true);
    }

    /**
     * Sent reliably with only the type byte and roll number.
     */
    public static void testConnection() {
        sendRemoteMessage(MESSAGE_TEST_CONNECTION, null, null, null);
    }

    /**
     * Sends a bare LATENCY_REPLY type byte; the peer times it against its own PLAYER_INFO send.
     */
    @SuppressWarnings("unused")
    private void sendLatencyReply() {
        synchronized (RemotePlayer.class) {
            prepareToSendMessage(MESSAGE_TEST_LATENCY_REPLY);
            MultiplayerManager.sendMessage(saver.getData(), true);
        }
    }

    /**
     * The oil pattern goes as its ordinal in one byte. The receiver indexes OilPattern.values(),
     * so both sides must share the enum order.
     */
    public static synchronized void sendConfigureGameMessage(Location location, OilPattern oilPattern) {
        prepareToSendMessage(MESSAGE_CONFIGURE_GAME);
        saver.write(location.getIdentifier());
        saver.writeByte(oilPattern.ordinal());
        MultiplayerManager.sendMessage(saver.getData(), true);
    }

    /**
     * Goes through sendRemoteMessage, so it carries a roll number that the receiver does not read.
     */
    public static void sendFinishGame() {
        sendRemoteMessage(MESSAGE_FINISH_GAME, null, null, null);
    }

    public static synchronized void sendRematchRequest() {
        prepareToSendMessage(MESSAGE_WANT_REMATCH);
        MultiplayerManager.sendMessage(saver.getData(), true);
    }

    public static synchronized void sendBootOpponent() {
        prepareToSendMessage(MESSAGE_BOOT_PLAYER);
        MultiplayerManager.sendMessage(saver.getData(), true);
    }

    /**
     * Sends the enum ordinal; the receiver maps it back with TauntStyle.fromInt.
     */
    public static synchronized void sendTaunt(TauntStyle style) {
        prepareToSendMessage(MESSAGE_TAUNT);
        saver.write(style.ordinal());
        MultiplayerManager.sendMessage(saver.getData(), true);
    }

    /**
     * One snapshot of the ball or both split halves, the gilded pins and moving pins at a
     * simulation step, plus the hook input. next and previous link it into the receiver's sorted
     * queue.
     */
    private static class PhysicsUpdateInfo implements OrderedSavable {
        private int timestamp;
        private float hookInput;
        private RigidBody.PhysicsState ball1, ball2;
        private RigidBody.PhysicsState[] pins;
        private int[] pinIndices;
        private int pinsGilded;
        private boolean forceCritical;

        private PhysicsUpdateInfo next;
        private PhysicsUpdateInfo previous;

        /**
         * Reads fields in the order saveState writes them. ball2 exists only if the sender's ball
         * had split, and each pin entry carries its 0–9 index.
         */
        public PhysicsUpdateInfo(OrderedStateLoader loader) throws StateSaverException {
            this.timestamp = loader.readInt();
            this.hookInput = Float.intBitsToFloat(loader.readInt());
            this.ball1 = new RigidBody.PhysicsState(loader);
            if (loader.readObjectNotNull()) {
                this.ball2 = new RigidBody.PhysicsState(loader);
            }
            this.forceCritical = loader.readBoolean();
            this.pinsGilded = loader.readInt();
            int numPins = loader.readByte();
            if (numPins > 0) {
                this.pins = new RigidBody.PhysicsState[numPins];
                this.pinIndices = new int[numPins];
                for (int i = 0; i < numPins; i++) {
                    this.pinIndices[i] = loader.readByte();
                    this.pins[i] = new RigidBody.PhysicsState(loader);
                }
            }
        }

        /**
         * A split ball records both miniballs, and ball1 is then the first miniball rather than
         * the parent ball. Pins are counted first so the arrays are exact. When no pin qualifies,
         * pins stays null and saveState writes a zero count.
         */
        public PhysicsUpdateInfo(BowlingSimulation simulation, SpinController spinController, boolean send) {
            this.timestamp = simulation.getTotalUpdates();
            this.hookInput = spinController.getSpinInput();
            this.forceCritical = send;

            RigidBody physicsBall = simulation.getPhysicsBall();

            RigidBody miniball2 = null;
            if (physicsBall instanceof SplitBall) {
                SplitBall ball = (SplitBall)physicsBall;
                if (ball.isSplit()) {
                    miniball2 = ball.getMiniball2();
                    physicsBall = ball.getMiniball1();
                }
            }

            this.ball1 = new RigidBody.PhysicsState(physicsBall);
            if (miniball2 != null) {
                this.ball2 = new RigidBody.PhysicsState(miniball2);
            }

            this.pinsGilded = simulation.getGildedPins();

            int numPins = 0;
            for (int i = 0; i < 10; i++) {
                if (shouldSendPin(simulation.getBowlingPin(i))) {
                    numPins++;
                }
            }
            if (numPins > 0) {
                this.pins = new RigidBody.PhysicsState[numPins];
                this.pinIndices = new int[numPins];
            }
            int pi = 0;
            for (int i = 0; i < 10; i++) {
                Pin pin = simulation.getBowlingPin(i);
                if (shouldSendPin(pin)) {
                    this.pins[pi] = new RigidBody.PhysicsState(pin);
                    this.pinIndices[pi] = i;
                    pi++;
                }
            }
        }

        // pins outside the world or in activation state 2 are not sent
        private boolean shouldSendPin(Pin pin) {
            return pin.isInWorld() && pin.getActivationState() != 2;
        }

        /**
         * Order must mirror the loading constructor: timestamp, hook bits, ball1, ball2, forced
         * flag, gilded pins, then a count byte followed by index and state pairs.
         */
        @Override
        public void saveState(OrderedStateSaver saver) {
            saver.write(this.timestamp);
            saver.write(Float.floatToRawIntBits(this.hookInput));
            this.ball1.saveState(saver);
            saver.write(this.ball2);
            saver.write(this.forceCritical);
            saver.write(this.pinsGilded);
            if (this.pins != null) {
                saver.writeByte(this.pins.length);
                for (int i = 0; i < this.pins.length; i++) {
                    saver.writeByte(this.pinIndices[i]);
                    this.pins[i].saveState(saver);
                }
            } else {
                saver.writeByte(0);
            }

        }

        /**
         * A split snapshot splits the local split ball if needed and sets both halves. A local
         * ball that cannot split takes only ball1. Pins absent from the snapshot keep their local
         * state, and out-of-range indexes are logged and skipped.
         */
        public void apply(BowlingSimulation sim) {
            Ball physicsBall = sim.getPhysicsBall();
            if (this.ball2 != null) {
                if (!(physicsBall instanceof SplitBall)) {
                    printW("Local ball isn't split ball, but remote player split their ball!");
                    physicsBall.setFromPhysicsState(this.ball1);
                } else {
                    SplitBall ball = (SplitBall)physicsBall;
                    if (!ball.isSplit()) {
                        ball.split();
                    }
                    ball.getMiniball1().setFromPhysicsState(this.ball1);
                    ball.getMiniball2().setFromPhysicsState(this.ball2);
                }
            } else {
                physicsBall.setFromPhysicsState(this.ball1);
            }
            sim.setPinsGold(this.pinsGilded, true);
            if (this.pins != null) {
                for (int i = 0; i < this.pins.length; i++) {
                    int index = this.pinIndices[i];
                    if (index >= 0 && index < 10) {
                        Pin pin = sim.getBowlingPin(index);
                        pin.setFromPhysicsState(this.pins[i]);
                    } else {
                        printW("Invalid pin index: " + index);
                    }
                }
            }
        }

        /**
         * Critical when forced by a reliable send, or when the ball's Z, averaged over both halves
         * after a split, is at or below the threshold. Example: halves at Z 2 and 4 average 3.
         */
        public boolean isValidCriticalUpdate() {
            if (this.forceCritical) {
                return true;
            } else if (this.ball2 != null) {
                return ((this.ball1.getZ() + this.ball2.getZ()) * 0.5f) <= PlayerPositionUtil.CRITICAL_UPDATE_BALL_Z;
            } else {
                return this.ball1.getZ() <= PlayerPositionUtil.CRITICAL_UPDATE_BALL_Z;
            }
        }
    }

    /**
     * Runs each local step while the local player bowls. It sends one reliable snapshot the first
     * time the ball's Z reaches the threshold or the simulation reports its critical point, and
     * otherwise an unreliable snapshot every tenth step. Example: steps 10 and 20 send unreliably;
     * if step 27 crosses the threshold it sends reliably then, and step 30 still sends.
     */
    private static class SendUpdatesAction implements DiscreteDynamicsWorld.Action {
        /**
         * Shared scratch vector, reused every step to read the ball position without allocating.
         */
        private static Vector3 tempVector = new Vector3();
        
        private BowlingSimulation simulation;
        private SpinController spin;
        
        private int updates = 0;
        private boolean contactUpdateSent;
        
        public SendUpdatesAction(BowlingSimulation simulation, SpinController spin) {
            this.simulation = simulation;
            this.spin = spin;
        }

        @Override
        public void updateAction(DiscreteDynamicsWorld dynamicsWorld, float timeStep) {
            this.updates++;
            this.simulation.getPhysicsBall().getCenterOfMassPosition(tempVector);
            if (!this.contactUpdateSent && (tempVector.components[2] <= PlayerPositionUtil.CRITICAL_UPDATE_BALL_Z || this.simulation.criticalPhysicsPointReached())) {
                this.contactUpdateSent = true;
                sendRemoteMessage(MESSAGE_UPDATE_PHYSICS, null, this.spin, this.simulation, null, true);
            } else if (this.updates%10 == 0) {
                sendRemoteMessage(MESSAGE_UPDATE_PHYSICS, null, this.spin, this.simulation, null, false);
            }
        }
        
        public void reset() {
            this.updates = 0;
            this.contactUpdateSent = false;
        }
    }

    /**
     * Like the receiving action, one instance is reused, and a reset keeps the simulation and spin
     * controller from its first creation.
     */
    public static DiscreteDynamicsWorld.Action resetAndGetSendPhysicsUpdatesAction(BowlingSimulation simulation,
                                                                                   SpinController spin) {
        if (RemotePlayer.sendUpdatesAction == null) {
            RemotePlayer.sendUpdatesAction = new SendUpdatesAction(simulation, spin);
        } else {
            RemotePlayer.sendUpdatesAction.reset();
        }
        return RemotePlayer.sendUpdatesAction;
    }

    @Override
    public boolean isLocal() {
        return false;
    }

    public boolean getStatsValid() {
        return this.haveStats;
    }

    public int getWins() {
        return this.multiplayerWins;
    }

    public int getTies() {
        return this.multiplayerTies;
    }

    public int getLosses() {
        return this.multiplayerLosses;
    }

    public int getTotalGames() {
        return this.multiplayerGamesCompleted;
    }

    public int getGamesForfeited() {
        return this.multiplayerGamesForfeited;
    }

    public int getScore() {
        return this.multiplayerScore;
    }

    /**
     * Scales total score per completed game by numGames and caps it at 300 per game. Example:
     * score 4500 over 30 games with numGames 3 gives 450; zero games gives 0.
     */
    public int getAverage(float numGames) {
        int av = getTotalGames() == 0 ? 0 : Math.round(getScore() * numGames / getTotalGames());
        float maxScore = numGames * 300f;
        if (av > maxScore) {
            av = (int) maxScore;
        }
        return av;
    }

    public int getStartingMultiplayerScore() {
        return this.startingMultiplayerScore;
    }

    public int getLevel() {
        return level;
    }

    public float getCareerProgress() {
        return careerProgress;
    }

    public boolean wasInvited() {
        return invited;
    }

    /**
     * A cheat flag can make invited opponents count as automatched.
     */
    public boolean wasAutomatched() {
        return automatched || CheatCodes.treatInvitedPlayersAsAutomatched;
    }
    public boolean getCompletedGame() {
        return completedGame;
    }

    public static String getLastSentBall() {
        return lastSentBallIdentifier;
    }

    public void setInvited(boolean invited) {
        this.invited = invited;
    }

    public void setAutomatched(boolean automatched) {
        this.automatched = automatched;
    }

    public RemoteParticipant getParticipant() {
        return participant;
    }

    public boolean getWantsRematch() {
        return this.rematchRequested;
    }

    public boolean getForfeited() {
        return forfeited;
    }

    public void setForfeited(boolean forfeited) {
        this.forfeited = forfeited;
    }

}
