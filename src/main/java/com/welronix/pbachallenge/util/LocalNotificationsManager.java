/*
 * Schedules Android local notifications for the game while the app is in the background, and
 * reports which ones were shown or opened. initializeLocalNotifications clears anything pending.
 * If scheduling is allowed and the system lets the app post notifications, it then registers
 * scheduleAlarms to run with the save game before the app pauses, and cancelPendingAlarms to run
 * before it resumes, so alarms exist only between a pause and the next resume. scheduleAlarms
 * reads the save game and preferences and calls scheduleAlarm per reminder, which turns an
 * AlarmType into a LocalNotification tagged with source and identifier extras.
 * doReportPresentedNotifications later matches those extras against the launch intent to log
 * analytics.
 */
package com.welronix.pbachallenge.util;

import android.content.Context;
import android.content.Intent;

import androidx.core.app.NotificationManagerCompat;

import com.welronix.pbachallenge.MainApplication;
import com.welronix.pbachallenge.game.BowlingBall;
import com.welronix.pbachallenge.game.ComputerPlayer;
import com.welronix.pbachallenge.game.Game;
import com.welronix.pbachallenge.game.GameSeries;
import com.welronix.pbachallenge.game.ProgressiveTournament;
import com.welronix.pbachallenge.game.SpecialBall;
import com.welronix.pbachallenge.game.data.Circuit;
import com.welronix.pbachallenge.game.data.StarState;
import com.welronix.pbachallenge.game.data.Tournament;
import com.welronix.pbachallenge.userdata.ExperienceManager;
import com.welronix.pbachallenge.userdata.GameState;
import com.welronix.pbachallenge.userdata.SaveGame;
import com.welronix.pbachallenge.userdata.SaveManager;
import com.welronix.system.ConcreteApplication;
import com.welronix.system.Preferences;
import com.welronix.system.analytics.Analytics;
import com.welronix.system.notifications.LocalNotification;
import com.welronix.ui.Director;
import com.welronix.util.Assert;
import com.welronix.util.ConfigManager;
import com.welronix.util.Dictionary;
import com.welronix.util.Log;
import com.welronix.util.Random;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;

public class LocalNotificationsManager {
    private static final String TAG = "LocalNotificationsManager";
    /**
     * Writes each message to the debug log and to the Crashlytics breadcrumb log, so the
     * scheduling steps show up alongside crash reports.
     */
    private static void debugLog(String format, Object... args) {
        String message = String.format(format, args);
        Log.tagD(TAG, message);
        FirebaseCrashlytics.getInstance().log(TAG + message);
    }

    /**
     * Extra key carrying AlarmType.getSource() on each scheduled notification; it is read back
     * from the launch intent to spot daily-spin launches.
     */
    public static final String LOCAL_NOTIFICATION_SOURCE_KEY = "pba-source";
    /**
     * Extra key carrying each notification's own identifier as a string; comparing it with the
     * launch intent's value tells which notification was tapped.
     */
    public static final String LOCAL_NOTIFICATION_IDENTIFIER = "pba-id";
    /**
     * Cancelling comes first, so even when scheduling is disabled or notifications are off, no
     * alarm left from an earlier pause can still fire.
     */
    public static void initializeLocalNotifications(boolean disableScheduling, Context context)
    {
        Log.tagD(TAG, "Initializing local notifications. disableScheduling: " + disableScheduling);

        cancelPendingAlarms();

        boolean isEnabled = NotificationManagerCompat.from(context).areNotificationsEnabled();

        if(disableScheduling || !isEnabled) {
            debugLog("Not continuing. disableScheduling: %b; enabled: %b", disableScheduling, isEnabled);
            return;
        }

        SaveManager saveManager = SaveManager.getInstance();

        //SaveManager may be null at this time depending on the order of initialization
        if(saveManager != null) {
            debugLog("Registering alarms to be scheduled on pause");
            // Scheduling is deferred to the pause callback, which supplies the SaveGame; when
            // SaveManager is not ready yet, this call registers no alarms for the session.
            saveManager.runBeforePause(LocalNotificationsManager::scheduleAlarms);
        } else {
            debugLog("Not registering alarms to be scheduled on pause due to timing");
        }
        // Clearing on resume means reminders only fire while the player is away; the next pause
        // schedules a fresh set.
        ConcreteApplication.getConcreteApplication().runBeforeResume(LocalNotificationsManager::cancelPendingAlarms);
    }

    /**
     * Moves the work to a background thread when called from the UI or main thread; otherwise it
     * runs inline on the calling thread.
     */
    public static void reportPresentedNotifications(Intent intent) {
        if(Director.isUIThread() || Director.isMainThread()) {
            Director.runOnBackgroundThread(() -> {
                doReportPresentedNotifications(intent);
            });
        } else {
            doReportPresentedNotifications(intent);
        }
    }

    /**
     * Works out which notification launched the app from the intent's identifier extra, using
     * marker text when the intent, its extras or the extra is missing. It then logs a received
     * event for every notification processPresentedNotifications returns, plus an opened event for
     * the one whose identifier extra equals that value.
     */
    private static void doReportPresentedNotifications(Intent intent) {
        String openedNotificationID;
        if(intent == null) {
            openedNotificationID = "no intent";
        } else {
            if(intent.getExtras() == null) {
                openedNotificationID = "no extras";
            } else {
                openedNotificationID = intent.getExtras().getString(LOCAL_NOTIFICATION_IDENTIFIER, "no identifier");
            }
        }
        Log.tagD(TAG, "Reporting presented notifications with Opened ID: "+openedNotificationID);

        for (LocalNotification localNotification : LocalNotification.processPresentedNotifications()) {
            Log.tagD(TAG, "local Notification Received with ID " + localNotification.getIdentifier() + ": "+ localNotification.getTitle());
            Analytics.logEvent("Local Notification Received", localNotification.getTitle(), "text", localNotification.getBody(), "body");
            if(openedNotificationID != null && openedNotificationID.equals(localNotification.getStringExtra(LOCAL_NOTIFICATION_IDENTIFIER))) {
                Log.tagD(TAG, "local Notification Opened with ID " + localNotification.getIdentifier() + ": " + localNotification.getTitle());
                Analytics.logEvent("Local Notification Opened", localNotification.getTitle(), "text", localNotification.getBody(), "body");
            }
        }

        // DAILY_SPIN and GOLD_PIN_DAILY_SPIN both use the source "spin", so a launch from either
        // counts as a daily-spin launch here.
        String openedNotificationSource = intent != null ? intent.getStringExtra(LOCAL_NOTIFICATION_SOURCE_KEY) : null;
        if (AlarmType.DAILY_SPIN.getSource().equals(openedNotificationSource)) {
            Analytics.logEvent("Daily Spin Local Notification Launched App");
        }
    }

    /**
     * Runs as the pre-pause callback, and every delay it passes to scheduleAlarm is in seconds
     * from now. An exception from any save-game, preference or config lookup is recorded to
     * Crashlytics and stops the remaining steps, but alarms already handed to scheduleAlarm still
     * go out.
     */
    private static void scheduleAlarms(SaveGame saveGame) {
        debugLog("Scheduling alarms");

        if (MainApplication.getMainApplication().isSuperclean()) {
            return;
        }

        try {
            if (saveGame == null) {
                // This is not what we expect for this to be called
                Assert.isTrue(false, "Unable to schedule alarms because no save game is available");
            } else {
                // Each reminder family is scheduled only when its preference reads false; the
                // come-back series goes out when either the energy or the bomb preference is
                // false.
                boolean notificationsEnergy = Preferences.getSharedPreferences().getBoolean("notificationsEnergy");
                boolean notificationsBomb = Preferences.getSharedPreferences().getBoolean("notificationsBomb");
                boolean notificationsSpinner = Preferences.getSharedPreferences().getBoolean("notificationsSpinner");

                // if spinner notifications are off, don't bother scheduling
                if (!notificationsSpinner) {
                    if (saveGame.moneyTreeManager.HasActiveTree()) {
                        // Fire time is a fixed time of day one day after the current date;
                        // subtracting the current millisecond time and dividing by 1000 gives
                        // seconds from now.
                        long dateTimeMillis = TimeUtils.timeOfDayForDaysAfterDate(TimeUtils.currentDate(),1, 18, 55, 5).getTime();
                        scheduleAlarm((dateTimeMillis - TimeUtils.currentTime()) / 1000f, AlarmType.MONEY_TREE);
                    }
                }
                debugLog("Past moneyTree");

                if (!notificationsEnergy || !notificationsBomb) {
                    // Three come-back reminders at 2, 5 and 7 days (172800, 432000 and 604800
                    // seconds), which get notification IDs 1, 2 and 3 from generateAlarms.
                    AlarmType[] alarms = new AlarmType[3];
                    AlarmType.generateAlarms(saveGame, alarms);
                    scheduleAlarm(2 * 60 * 60 * 24f, alarms[0]); // 2 days
                    scheduleAlarm(5 * 60 * 60 * 24f, alarms[1]); // 5 days
                    scheduleAlarm(7 * 60 * 60 * 24f, alarms[2]); // 7 days
                }

                // getTimeToFill is passed straight through as the delay; zero or less means
                // nothing is scheduled.
                if (saveGame.energy.getTimeToFill() > 0 && !notificationsEnergy) {
                    scheduleAlarm(saveGame.energy.getTimeToFill(), AlarmType.ENERGY);
                }

                SpecialBall bombBall = BowlingBall.getBombBall();

                // Only an owned bomb ball that is not yet charged gets a reminder, timed to
                // getTimeToCharge.
                if (bombBall.owned(saveGame) && !bombBall.isCharged(saveGame) && !notificationsBomb) {
                    scheduleAlarm(bombBall.getTimeToCharge(saveGame), AlarmType.BOMB_BALL);
                }

                if (!notificationsSpinner) {
                    // A negative day count means no spin reminder; otherwise it fires at a fixed
                    // time of day that many days ahead. For day 0 the gold check uses
                    // isGoldPinDay, for later days isTomorrowGoldPinDay; day 0 with isGoldPinDay
                    // true picks GOLD_PIN_DAILY_SPIN.
                    int daysFromToday = saveGame.dailySpin.whenToScheduleNotification();

                    if (daysFromToday >= 0) {
                        long dateTimeMillis = TimeUtils.timeOfDayForDaysAfterDate(TimeUtils.currentDate(), daysFromToday, 19, 0, 0).getTime();
                        AlarmType type = (daysFromToday == 0 ? saveGame.dailySpin.isGoldPinDay() : saveGame.dailySpin.isTomorrowGoldPinDay()) ? AlarmType.GOLD_PIN_DAILY_SPIN : AlarmType.DAILY_SPIN;
                        scheduleAlarm((dateTimeMillis - TimeUtils.currentTime()) / 1000f, type);
                    }
                }
                debugLog("Past energy and bomb ball");

                final int MAX_NUM_EVENTS = 3;

                // Collects the progressive tournaments whose current Event-category series is
                // completed; the cast requires every Event-category state to hold a
                // ProgressiveTournamentGameSeries.
                List<ProgressiveTournament> tournamentsWithCompetitions = new ArrayList<>();
                for (GameState gameState : saveGame.gameStates.getAllCurrentStates(GameSeries.Category.Event)) {
                    GameSeries.ProgressiveTournamentGameSeries series = (GameSeries.ProgressiveTournamentGameSeries)gameState.getSeries();
                    if (series.getProgressiveTournament() != null && series.isCompleted()) {
                        tournamentsWithCompetitions.add(series.getProgressiveTournament());
                    }
                }

                int level = saveGame.experienceManager.getLevel();
                // tIdx advances for every tournament in getAllTournaments, skipped ones included,
                // and yields notification IDs 300+tIdx and 400+tIdx, so all occurrences of one
                // tournament share that ID pair.
                int tIdx = 0;
                for (ProgressiveTournament tourney : ProgressiveTournament.getAllTournaments()) {
                    // Only tournaments whose max level the player has not passed
                    if (tourney.getMaxLevel() >= level) {
                        // Walks up to MAX_NUM_EVENTS upcoming occurrences by moving the reference
                        // date to each start found; it stops early when no start date exists. The
                        // override is reset to null afterwards so it does not leak into other
                        // timing queries.
                        for (int i = 0; i < MAX_NUM_EVENTS; i++) {
                            Date startTime = tourney.getTiming().getNextStartDate();
                            if (startTime != null) {
                                // Start alarms are scheduled only for starts still in the future;
                                // scheduleAlarm takes seconds.
                                float timeIn = TimeUtils.timeUntilTimestamp(startTime.getTime() / 1000) / 1000.0f;
                                if (timeIn > 0)
                                    scheduleAlarm(timeIn, AlarmType.eventStartingAlarm(tourney, tIdx));
                            }
                            Date endTime = tourney.getTiming().getEndDate();
                            if (endTime != null) {
                                // For a tournament with a completed series, the first occurrence
                                // with an end date gets no ending reminder, and the tournament is
                                // removed from the list so later occurrences do get one.
                                if (!tournamentsWithCompetitions.contains(tourney)) {
                                    float timeLeft = TimeUtils.timeUntilTimestamp(endTime.getTime() / 1000) / 1000.0f;
                                    // Fires six hours (21600 seconds) before the end. An event
                                    // ending in 10 hours (36000 seconds) gets a reminder in 14400
                                    // seconds, four hours from now; one ending within six hours
                                    // gets none.
                                    float timeBefore = timeLeft - 6 * 60f * 60f;
                                    if (timeBefore > 0)
                                        scheduleAlarm(timeBefore, AlarmType.eventEndingIn6HoursAlarm(tourney, tIdx));
                                } else {
                                    tournamentsWithCompetitions.remove(tourney);
                                }
                            }
                            if (startTime != null) {
                                // Step to next occurrence
                                ProgressiveTournament.overrideReferenceDate(startTime);
                            } else {
                                // Can not iterate. Quit
                                break;
                            }
                        }
                        ProgressiveTournament.overrideReferenceDate(null);
                    }
                    tIdx++;
                }
                debugLog("Past progressive tournaments");
            }
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
        }
    }

    /**
     * timeIn is in seconds from now and becomes a millisecond fire date, so 7200 gives now plus
     * 7,200,000 ms. getTitle and getInfo are called here, so config overrides are read at
     * scheduling time. The identifier extra is the notification's own identifier, which lets
     * doReportPresentedNotifications match it to the launch intent. The schedule call itself runs
     * on a background thread.
     */
    private static void scheduleAlarm(float timeIn, AlarmType type) {
        LocalNotification alarm = new LocalNotification(type.getNotificationID());
        alarm.setSmallIcon("ic_stat_notify_app");
        alarm.setLargeIconName("ic_stat_notify_app");
        alarm.setBody(type.getInfo());
        alarm.setTitle(type.getTitle());
        alarm.setFireDate(new Date(System.currentTimeMillis() + (long) (timeIn * 1000)));
        alarm.setStringExtra(LOCAL_NOTIFICATION_SOURCE_KEY, type.getSource());
        alarm.setStringExtra(LOCAL_NOTIFICATION_IDENTIFIER, String.valueOf(alarm.getIdentifier()));
        alarm.setChannel(type.getChannel());

        debugLog("Scheduling alarm title=%s body=%s", type.getTitle(), type.getInfo());
        Director.runOnBackgroundThread(alarm::schedule);
    }

    /**
     * Cancels every local notification through LocalNotification.cancelAll, on a background
     * thread.
     */
    private static void cancelPendingAlarms() {
        Director.runOnBackgroundThread(() -> {
            debugLog("Canceling all local notifications");
            LocalNotification.cancelAll();
        });
    }

    /**
     * Describes one reminder: its source extra, built-in title and message, config key,
     * notification ID and channel. The fixed kinds use IDs 0 and 200 to 203, come-back reminders
     * use 1 to 3, and event reminders use 300 and 400 upward. Title and message are looked up
     * under the key in the config's alerts section, then formatted with formatArg.
     */
    public static class AlarmType {
        static final String GENERAL_CHANNEL = "General";
        static final String REMINDERS_CHANNEL = "Reminders";

        static final AlarmType ENERGY = new AlarmType("energy", "Energy fully charged!", "Are you ready to bowl?", "energy_full", 0, REMINDERS_CHANNEL);
        static final AlarmType BOMB_BALL = new AlarmType("bomb", "Bomb Ball fully charged!", "Bowl with it now!", "bomb_ready", 203, REMINDERS_CHANNEL);
        static final AlarmType DAILY_SPIN = new AlarmType("spin", "Daily spin available!", "Spin it now!", "daily_spin", 200, GENERAL_CHANNEL);
        static final AlarmType GOLD_PIN_DAILY_SPIN = new AlarmType("spin", "You've made it to a Gold Pin Spin Day!", "Spin it now!", "gold_daily_spin", 201, GENERAL_CHANNEL);
        static final AlarmType MONEY_TREE = new AlarmType("moneyTree", "Your Money Tree has delivered pins!", "Collect them now!", "money_tree", 202, REMINDERS_CHANNEL);
        /**
         * Pool of come-back titles, shuffled before each batch and picked by alarm index, so the
         * three reminders in one batch never share a title.
         */
        private static final String[] TITLES = new String[]
                {
                        "You've got strikes to roll!",
                        "Get back in the action!",
                        "Let's bowl!",
                        "The pins miss you!"
                };

        /**
         * Message pools indexed by alarm position: the 2-day reminder draws from the first row,
         * the 5-day from the second and the 7-day from the third.
         */
        private static final String[][] MESSAGES = new String[][] {
                new String[]
                        {
                                "The best time for bowling is...right now!",
                                "Those pins aren't gonna knock themselves down!",
                        },
                new String[]
                        {
                                "Come back and show the pins who's the boss!",
                                "You've got full energy and a bomb ball waiting.",
                                "Some PBA scouts have been asking about you...",
                        },
                new String[]
                        {
                                "We haven't seen you much around the lanes. :(",
                                "There's an empty lane with your name on it!",
                                "Absence makes a bowling arm softer. Let's bowl!",
                                "Come back and give the pros a challenge!"
                        }
        };
        private static final String LEVEL_UP_SOON_KEY = "level_up_soon";
        private static final String LEVEL_UP_SOON_MESSAGE = "Just a few more games before you level up...";

        /**
         * Fills every slot of alarms, with source comeback_<index> and ID index+1 in every case.
         * Arrays.asList is backed by TITLES, so the shuffle permutes the static array itself. Slot
         * 0 has a one-in-three chance of the level-up message when closeToLeveling holds.
         * Otherwise a slot may get a come-back-to-finish message, and any slot still empty gets a
         * random message from its pool.
         */
        static void generateAlarms(SaveGame save, AlarmType[] alarms) {
            List<String> titles = Arrays.asList(TITLES);
            Collections.shuffle(titles);
            boolean includedComeBackToFinish = false;
            for (int i = 0; i < alarms.length; i++) {
                AlarmType custom = null;
                String title = titles.get(i % TITLES.length);

                if (i == 0 && Random.sharedRandom.nextInt(3) == 1) {
                    // On the first alarm add a 33% chance to start with notification for near level up
                    if (closeToLeveling(save)) {
                        alarms[i] = new AlarmType("comeback_" + i, title, LEVEL_UP_SOON_MESSAGE, LEVEL_UP_SOON_KEY, i + 1, GENERAL_CHANNEL);
                        continue;
                    }
                }

                if (!includedComeBackToFinish) {
                    // On other alarms, add a 50% chance to include a come back to finish message
                    if (Random.sharedRandom.nextBoolean()) {
                        custom = getComeBackToFinishMessage(save, title, "comeback_" + i, i + 1);
                        // The flag is set after the first attempt even when no message was found,
                        // so at most one slot per batch tries it.
                        includedComeBackToFinish = true;
                    }
                }

                if (custom == null) {
                    // Include a random "Come back notification"
                    final int num = i % MESSAGES.length;
                    final int msgi = Random.sharedRandom.nextInt(MESSAGES[num].length);
                    // The config key records the pool and the pick; row 1, entry 2 gives
                    // "message_1_2".
                    custom = new AlarmType("comeback_" + i, title, MESSAGES[num][msgi], "message_" + num + "_" + msgi, i + 1, GENERAL_CHANNEL);
                }

                alarms[i] = custom;
            }
        }

        /**
         * Checks goals in this order: the tournament of the current Normal state, which gives null
         * if its circuit is LIMITED; then an unfinished game against a computer player; then the
         * first non-LIMITED circuit that is unstarted or only partly attempted; then a replay of
         * the first attempted tournament without a gold star. Returns null when none applies.
         */
        private static AlarmType getComeBackToFinishMessage(SaveGame save, String title, String source, int id) {
            GameState gameState = save.gameStates.getCurrentState(GameSeries.Category.Normal);
            if (gameState == null) {
                return null;
            }
            Tournament tournament = gameState.getTournament();
            if (tournament != null) {
                if (Circuit.getCircuitContainingTournament(tournament).getType() != Circuit.CircuitType.LIMITED) {
                    return new AlarmType(source, title, "Come back and finish %s!",  tournament.getName(), "finish_tournament", id, GENERAL_CHANNEL);
                } else {
                    return null;
                }
            }

            if (gameState.getCurrentGameContext() == null) {
                return null;
            }

            Game game = gameState.getCurrentGameContext().game();
            if (game == null) {
                return null;
            }

            if (!game.isGameOver()) {
                ComputerPlayer player = game.getComputerPlayer();
                if (player != null) {
                    return new AlarmType(source, title, "Come back and finish your game against %s!", player.getName(), "finish_vs", id, GENERAL_CHANNEL);
                }
            }

            int count = Circuit.getCircuitCount();
            tournament = null;
            for (int ci = 0; ci < count; ci++) {
                Circuit circuit = Circuit.getCircuit(ci);
                if (circuit.getType() == Circuit.CircuitType.LIMITED) {
                    // Skip the limited circuit
                    continue;
                }
                int attemptedCount = 0;
                int tCount = circuit.getTournamentCount();
                for (int ti = 0; ti < tCount; ti++) {
                    Tournament t = circuit.getTournament(ti);
                    // A tournament counts as attempted when its best place is below its opponent
                    // count plus two; with 7 opponents, any best place up to 8 counts.
                    if (t.getBestPlace(save) < t.getNumberOfOpponents() + 2) {
                        attemptedCount++;
                        if (tournament == null && t.getStarState(save) != StarState.GOLD) {
                            tournament = t;
                        }
                    }
                }
                // Returns at the first non-LIMITED circuit not fully attempted, so later circuits
                // are examined only when all earlier ones are fully attempted.
                if (attemptedCount == 0) {
                    return new AlarmType(source, title, "Come back and start the %s circuit!", circuit.getName(), "start_circuit", id, GENERAL_CHANNEL);
                }
                if (attemptedCount < circuit.getTournamentCount()) {
                    return new AlarmType(source, title, "Come back and finish the %s circuit!", circuit.getName(), "finish_circuit", id, GENERAL_CHANNEL);
                }
            }

            // Reached only when every non-LIMITED circuit is fully attempted; tournament then
            // holds the first of their tournaments, in circuit order, without a gold star.
            if (tournament != null) {
                return new AlarmType(source, title, "Replay %s to go for the Gold!", tournament.getName(), "replay_for_gold", id, GENERAL_CHANNEL);
            }
            return null;
        }

        /**
         * Close means at most 5% of the current level's span remains. With a 1000-point span and
         * 960 points earned past the base, 40 are needed, which is 4%, so the result is true.
         * Integer division truncates, so 59 needed also gives 5. Level 9999 always gives false.
         */
        private static boolean closeToLeveling(SaveGame save) {
            int level = save.experienceManager.getLevel();
            if (level == 9999) {
                return false;
            } else {
                long curLp = ExperienceManager.getBaseLevelExperience(level);
                long lpToLevel = ExperienceManager.getExperienceToNextLevel(level);
                long upLp = curLp + lpToLevel;
                long curTotalLp = save.experienceManager.getExperience();

                long lpNeeded = upLp - curTotalLp;
                long pctToUp = lpNeeded * 100 / lpToLevel;
                return pctToUp <= 5;
            }
        }

        /**
         * The notification ID is 300 plus the index passed; scheduleAlarms passes the tournament's
         * position, and eventEndingIn6HoursAlarm uses 400 plus it.
         */
        static AlarmType eventStartingAlarm(ProgressiveTournament tournament, int occurrence) {
            return new AlarmType("eventStart", "Go win pins now!", "The %s event is now live!", tournament.getName(), "event_started", occurrence + 300, GENERAL_CHANNEL);
        }
        static AlarmType eventEndingIn6HoursAlarm(ProgressiveTournament tournament, int occurrence) {
            return new AlarmType("eventEnd", "Make sure you win all the pins!", "Only 6 more hours left in the %s event!", tournament.getName(), "event_ending", occurrence + 400, GENERAL_CHANNEL);
        }

        private String source;
        private String title;
        private String info;
        private String key;
        private int notificationID;
        private String formatArg;

        private String channel;

        private AlarmType(String source, String title, String info, String key, int notificationID, String channel) {
            super();
            this.source = source;
            this.title = title;
            this.info = info;
            this.key = key;
            this.notificationID = notificationID;
            this.channel = channel;
        }
        private AlarmType(String source, String title, String info, String formatArg, String key, int notificationID, String channel) {
            super();
            this.source = source;
            this.title = title;
            this.info = info;
            this.formatArg = formatArg;
            this.key = key;
            this.notificationID = notificationID;
            this.channel = channel;
        }

        private int getNotificationID() {
            return notificationID;
        }
        private String getSource(){
            return source;
        }

        /**
         * Looks up the "alerts" root dictionary, then the dictionary under this type's key, then
         * valueKey; it keeps the built-in fallback when any level is missing.
         */
        private String getValue(String valueKey, String fallback) {
            Dictionary config = ConfigManager.getCachedConfiguration();

            String rootKey = ConfigManager.getRootKey("alerts");
            Dictionary locales = config.getDictionary(rootKey,false);
            String value = fallback;
            if (locales != null) {
                Dictionary local = locales.getDictionary(key, false);
                if (local != null) {
                    value = local.getString(valueKey, fallback);
                }
            }
            return value;
        }

        String getTitle() {
            // Every AlarmType built here has a non-null key, so the text always goes through
            // String.format. Types made with the six-argument constructor have a null formatArg,
            // which is ignored when the text has no format specifier.
            return key == null ? title :  String.format(getValue("title", title), formatArg);
        }

        String getInfo() {
            return key == null ? info : String.format(getValue("message", info), formatArg);
        }
        String getChannel() {return channel;};
    }
}
