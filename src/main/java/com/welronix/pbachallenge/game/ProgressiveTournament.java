/*
 * Loads progressive tournaments from a built-in property list merged with remote config, and gives
 * each one a recurring schedule, ordered game and reward steps, fees, ball bonuses and payouts.
 * Static state (data, packages, ball pools, trophies, the tournament list and a shared reference
 * date) is built lazily on first access and extended by doUpdateTournaments when config or content
 * notifications arrive. Each tournament's Timing turns the reference date into start and end dates
 * plus an integer key for the current instance. That key seeds every content choice, so one
 * instance always yields the same flavor, balls, difficulty, opponents, venues and oils.
 */
package com.welronix.pbachallenge.game;

import com.welronix.pbachallenge.game.data.RewardType;
import com.welronix.pbachallenge.gamedata.ProgressiveTournamentPackageLoader;
import com.welronix.pbachallenge.userdata.GameState;
import com.welronix.pbachallenge.userdata.SaveGame;
import com.welronix.pbachallenge.userdata.SaveManager;
import com.welronix.pbachallenge.userdata.datastorage.ProgressiveTournamentData;
import com.welronix.pbachallenge.util.CollectionUtils;
import com.welronix.pbachallenge.util.TimeUtils;
import com.welronix.ui.Director;
import com.welronix.util.Assert;
import com.welronix.util.ConfigManager;
import com.welronix.util.Dictionary;
import com.welronix.util.Log;
import com.welronix.util.MergedMap;
import com.welronix.util.Notification;
import com.welronix.util.NotificationCenter;
import com.welronix.util.PropertyListFetcher;
import com.welronix.util.Random;
import com.welronix.util.timing.TimeZoneManager;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;

public class ProgressiveTournament {
    /**
     * Adds to the public Timing contract the hook that clears cached dates, so only this class can
     * invalidate a schedule.
     */
    private interface TimingInternal extends Timing {
        void referenceDateChanged();
    }

    /**
     * Read-only view of a schedule; each getter recomputes lazily from the shared reference date
     * after an invalidation.
     */
    public interface Timing {
        public Date getNextStartDate();

        public Date getEndDate();

        public int getKey();

        public boolean isActive();
    }

    /**
     * Factory signature used by the timingCreators table to map a config "type" string to a timing
     * constructor.
     */
    private interface TimingTypeCreator {
        public TimingInternal Create(Dictionary data);
    }

    /**
     * Rounds a fee or payout to a friendly number: values up to 5 go to the nearest integer,
     * larger ones to the nearest multiple of 5, and a multiple of 5 within 5 of a multiple of 25
     * snaps to it. For example 37 gives 35 (remainder 10 is kept), 122 gives 120 and then 125
     * (remainder 20 snaps), 4.4 gives 4, and 6 gives 5 with no snapping because 5 is not above 5.
     */
    private static int fancyRound(float val) {
        float ret;
        if (val > 5) {
            int fiveMult;
            ret = Math.round(val * 0.2f) * 5;
            if (ret > 5) {
                float mod = ret % 25;
                if (mod <= 5 || mod >= 20) {
                    fiveMult = Math.round(ret * 0.04f);
                    ret = fiveMult * 25;
                }
            }
        } else {
            int fiveMult = Math.round(val);
            ret = fiveMult;
        }
        return (int) ret;
    }

    /**
     * Upper bound on the balls a single pool may list; it also sizes the shared BallPool scratch
     * array.
     */
    private static final int MAX_BOWLING_BALL_CHOICES = 32;

    public static final String PROGRESSIVE_TOURNAMENTS_ADDED_NOTIFICATION = "ProgressiveTournamentsAdded";
    public static final String PROGRESSIVE_TOURNAMENT_CONTENTS_ADDED = "ProgressiveTournamentContentsAdded";

    /**
     * Each modulate constant is XORed with the timing key in getTimingKey, so balls, difficulty,
     * venue, oil, opponent and flavor draw from separate seeded streams within one instance.
     */
    private static final int OPPONENT_MODULATE = 7;
    private static final int BALLS_MODULATE = 31;
    private static final int DIFFICULTY_MODULATE = 63;
    private static final int LOCATION_MODULATE = 15;
    private static final int OIL_MODULATE = 3;
    private static final int FLAVOR_MODULATE = 127;

    private static Dictionary builtInData;
    private static Dictionary packages;
    private static HashMap<String, BallPool> ballPools;
    private static HashMap<String, Trophy> trophies;
    private static List<ProgressiveTournament> tournaments;
    /**
     * Instant every timing evaluates against; set to the current time on (re)initialization and
     * changed through overrideReferenceDate or refreshActiveTournaments.
     */
    private static Date referenceDate;

    /**
     * Filled from the merged config in doUpdateTournaments; the level defaults apply to
     * tournaments that set no level bounds of their own.
     */
    private static boolean enabled;
    private static int defaultMinLevel;
    private static int defaultMaxLevel;

    /**
     * Lazy entry point used by the public accessors while builtInData is still null.
     */
    private static void Initialize() {
        Dictionary events = Dictionary.getDictionaryNamed("events.plist");
        Reinitialize(events, false);
    }

    /**
     * Replaces every cache with an empty collection first, so tournaments, pools, trophies and
     * packages from a previous dictionary do not survive. Tournaments are built now only if a
     * config fetch was already attempted or the caller forces it; otherwise the config
     * notification registered below triggers the build later.
     */
    public static void Reinitialize(Dictionary initialDictionary, boolean forceConfigUpdate) {
        builtInData = initialDictionary;

        packages = new Dictionary();
        ballPools = new HashMap<>();
        trophies = new HashMap<>();
        tournaments = new ArrayList<>();
        referenceDate = TimeUtils.currentDate();

        if (ConfigManager.getConfigFetchAttempted() || forceConfigUpdate) {
            updateTournaments();
        }

        // Removing first keeps repeated Reinitialize calls from registering the same handlers
        // twice. The string selectors are the names of the static handler methods below, so both
        // sides must be renamed together.
        NotificationCenter.getDefaultCenter().removeObserver(ProgressiveTournament.class);
        NotificationCenter.getDefaultCenter().addObserver(ProgressiveTournament.class,
                "firebaseConfigLoaded",
                "ConfigManagerNewConfigLoaded",
                null);
        NotificationCenter.getDefaultCenter().addObserver(ProgressiveTournament.class,
                "progressiveTournamentContentsAdded",
                PROGRESSIVE_TOURNAMENT_CONTENTS_ADDED,
                null);
    }

    /**
     * Both handlers hop to the main thread before rebuilding, so the static collections are
     * updated there rather than on the notifier's thread.
     */
    private static void firebaseConfigLoaded(Notification notification) {
        Director.runOnMainThread("firebaseConfigLoaded", new Runnable() {
            @Override
            public void run() {
                updateTournaments();
            }
        });
    }

    private static void progressiveTournamentContentsAdded(Notification notification) {
        Director.runOnMainThread("firebaseConfigLoaded", new Runnable() {
            @Override
            public void run() {
                updateTournaments();
            }
        });
    }

    /**
     * A tournament is listed only when its timing yields a start or end date and the player's
     * level does not exceed its max level; an over-level player still sees it while holding an
     * event state for it that is neither at the beginning nor completed. The minimum level is not
     * checked here.
     */
    public static List<ProgressiveTournament> getVisibleTournaments(SaveGame save) {
        if (builtInData == null) {
            Initialize();
        }

        // if we are disabled, return early
        if (!isEnabled()) {
            return Collections.emptyList();
        }

        // Otherwise, we determine if we should return each tournament
        int level = save.experienceManager.getLevel();
        List<GameState> states = save.gameStates.getAllCurrentStates(GameSeries.Category.Event);

        List<ProgressiveTournament> ret = new ArrayList<>();
        // The label lets a match in the inner loop add the tournament once and move straight to
        // the next tournament.
        outer:
        for (ProgressiveTournament tournament : tournaments) {
            // If both the start date and the end date are null, then no timing was available and the tournament can never be active.
            if (tournament.timing.getNextStartDate() != null || tournament.timing.getEndDate() != null) {
                // getMaxLevel falls back to defaultMaxLevel, whose own default is
                // Integer.MAX_VALUE, so a tournament with no configured bound is not hidden by
                // level.
                if (level > tournament.getMaxLevel()) {
                    // If you're too high a level and not in a tournament currently, then hide it
                    for (GameState s : states) {
                        if (s.getSeries().getProgressiveTournament() == tournament) {
                            GameSeries.ProgressiveTournamentGameSeries series = (GameSeries.ProgressiveTournamentGameSeries) s.getSeries();
                            if (!(series.atBeginning() || series.isCompleted())) {
                                // If you're in the middle of the event, then it actually is visible
                                ret.add(tournament);
                                continue outer;
                            }
                        }
                    }
                } else {
                    // If you're not too high a level, then it's visible
                    ret.add(tournament);
                }
            }
        }
        return ret;
    }

    public static boolean isEnabled() {
        if (builtInData == null) {
            Initialize();
        }
        return "androidmarket".equals("usertesting") || enabled;
    }

    /**
     * Returns the live static list, sorted by index, rather than a copy; it is empty while the
     * feature is disabled.
     */
    public static List<ProgressiveTournament> getAllTournaments() {
        if (builtInData == null) {
            Initialize();
        }
        // if we are disabled, return early
        if (!isEnabled()) {
            return Collections.emptyList();
        }
        return tournaments;
    }

    /**
     * Linear search by identifier; unlike getAllTournaments it ignores the enabled flag.
     */
    public static ProgressiveTournament getTournament(String identifier) {
        if (builtInData == null) {
            Initialize();
        }
        for (ProgressiveTournament ev : tournaments) {
            if (ev.getIdentifier().equals(identifier)) {
                return ev;
            }
        }
        return null;
    }

    /**
     * Read from the built-in data only, so remote config does not affect this list.
     */
    public static List<String> getInvalidTournamentIDs() {
        if (builtInData == null) {
            Initialize();
        }
        return builtInData.getList("invalidTournaments", Collections.emptyList());
    }

    private Dictionary rawDict;
    private Dictionary dataDict;   // Data dict is a lazy evaluation, where the overrides have been merged.
    private List<Step> steps;
    /**
     * Total rounds over all game steps, recomputed each time readSteps runs.
     */
    private int gameCount;
    private final String identifier;
    /**
     * Sort order among tournaments; doUpdateTournaments only creates tournaments whose index is
     * non-negative.
     */
    private final int index;
    private final TimingInternal timing;
    /**
     * Bit rotation used by getTimingKey; defaults to index when the config has no "seed".
     */
    private final int staticSeed;
    /**
     * Flavor key picked by the latest merge in getDictionaryWithOverrides, empty when that key has
     * no contents, and null until a flavor is picked.
     */
    private String usedFlavor;

    /**
     * The timing must exist before readSteps, because reading steps goes through getData, whose
     * override merge asks the timing for the current key.
     */
    private ProgressiveTournament(Dictionary dict, String identifier) {
        rawDict = dict;
        this.identifier = identifier;
        index = dict.getInt("index");
        staticSeed = dict.getInt("seed", index);
        Dictionary timingDict = dict.getDictionary("timing", true);
        timing = readTiming(timingDict);
        readSteps();
    }

    /**
     * Builds steps from the merged data. steps is assigned and gameCount reset before the loop
     * because each step's constructor reads getStepCount, getStep and gameCount to learn its own
     * position.
     */
    private void readSteps() {
        Dictionary d = getData();
        List<Dictionary> stepsDict = d.getList("steps");
        steps = new ArrayList<>();
        gameCount = 0;
        for (Dictionary td : stepsDict) {
            // First apply base, then overrides!
            td = td.getMergedDictionary(d.getDictionary("step" + steps.size()));
            String type = td.getString("type", "");
            switch (type) {
                case "gamewin":
                    GameWinStep winStep = new GameWinStep(td, this);
                    steps.add(winStep);
                    // Added after construction, so the new step saw only the rounds of earlier
                    // steps when recording its first game index.
                    gameCount += winStep.getRounds();
                    break;
                case "pinfall":
                    GamePinfallStep pinfallStep = new GamePinfallStep(td, this);
                    steps.add(pinfallStep);
                    gameCount += pinfallStep.getRounds();
                    break;
                case "reward":
                    RewardStep rewardStep = new RewardStep(td, this);
                    steps.add(rewardStep);
                    break;
            }
        }
    }

    /**
     * Looks up the creator by the "type" string; an unknown type or a throwing constructor leaves
     * the result null, which the assertion reports, while a thrown exception is also sent to
     * Crashlytics.
     */
    private TimingInternal readTiming(Dictionary timingDict) {
        // User-testing builds always use daily timing.
        if ("androidmarket".equals("usertesting")) {
            return new DailyTiming(Dictionary.EMPTY_DICTIONARY);
        }

        String timingType = timingDict.getString("type", "");

        TimingTypeCreator creator = timingCreators.get(timingType);
        TimingInternal ret = null;
        if (creator != null) {
            try {
                ret = creator.Create(timingDict);
            } catch (Exception ex) {
                FirebaseCrashlytics.getInstance().recordException(ex);
            }
        }
        Assert.isTrue(ret != null, "Invalid timing type: %s", timingType);
        return ret;
    }

    /**
     * With an empty cached configuration the rebuild is deferred through the main-thread runner
     * with a delay argument of 3; otherwise it runs at once on the caller's thread.
     */
    private static void updateTournaments() {
        if (ConfigManager.getCachedConfiguration().size() == 0) {
            Director.runOnMainThread("updateTournaments", ProgressiveTournament::doUpdateTournaments, 3);
        } else {
            doUpdateTournaments();
        }
    }

    /**
     * Merges the built-in data with the remote "events" root and extends the static state. A
     * package, ball pool, trophy or tournament whose name is already known keeps its first
     * definition, so config edits to it take effect only after Reinitialize. Package downloads
     * whose URL is no longer configured are released, and the tournaments-added notification is
     * posted only when at least one tournament was created.
     */
    private static void doUpdateTournaments() {
        Dictionary data = builtInData;
        if (data != null) {
            data = CollectionUtils.mergeDictionaryWithConfig(data, ConfigManager.getCachedConfiguration().getDictionary(ConfigManager.getRootKey("events"), true));

            if ("androidmarket".equals("usertesting")) {
                defaultMinLevel = 0;
                defaultMaxLevel = Integer.MAX_VALUE;
            } else {
                defaultMinLevel = data.getInt("defaultMinLevel", 0);
                defaultMaxLevel = data.getInt("defaultMaxLevel", Integer.MAX_VALUE);
            }

            // Set before the downloads below; getAllTournaments returns an empty list while
            // disabled, so no downloads start in that case.
            enabled = data.getBoolean("enabled");

            Dictionary packageDict = data.getDictionary("packages");
            // Every configured URL is collected, including those of already-cached names, so
            // releasing by this set keeps their packages.
            HashSet<String> validURLs = new HashSet<>();
            for (String packName : packageDict.keySet()) {
                Dictionary pack = packageDict.getDictionary(packName);
                validURLs.add(pack.getString("url"));
                if (!packages.containsKey(packName)) {
                    packages.put(packName, pack);
                }
            }
            ProgressiveTournamentPackageLoader.getMinimalInstance().releasePackagesNotInSet(validURLs);

            Dictionary poolDict = data.getDictionary("ballPools");
            for (String poolName : poolDict.keySet()) {
                if (!ballPools.containsKey(poolName)) {
                    List<String> list = poolDict.getList(poolName);
                    ballPools.put(poolName, new BallPool(list));
                }
            }

            Dictionary trophyDict = data.getDictionary("trophies");
            for (String trophyName : trophyDict.keySet()) {
                if (!trophies.containsKey(trophyName)) {
                    Dictionary tr = trophyDict.getDictionary(trophyName);
                    Trophy trophy = new Trophy(trophyName, tr);
                    trophies.put(trophyName, trophy);
                }
            }

            Dictionary eventsDictionary = data.getDictionary("tournaments");
            boolean eventAdded = false;
            for (String eventKey : eventsDictionary.keySet()) {
                Dictionary event = eventsDictionary.getDictionary(eventKey, false);
                if (event != null) {
                    // Entries without a non-negative "index" are ignored; getTournament cannot
                    // recurse into Initialize here because builtInData is already set.
                    if (event.getInt("index", -1) >= 0 && getTournament(eventKey) == null) {
                        try {
                            ProgressiveTournament progressiveEvent = new ProgressiveTournament(event, eventKey);
                            eventAdded = true;
                            tournaments.add(progressiveEvent);
                        } catch (Exception e) {
                            // A bad config must not crash the game; report it and skip this tournament.
                            FirebaseCrashlytics.getInstance().recordException(e);
                        }
                    }
                } else {
                    // Reached when the value under this tournament key is not a dictionary.
                    Assert.fail("Object '" + event + "' is not a dictionary - it was configured incorrectly in remote config or in events.plist");
                }
            }
            // New tournaments are appended, so sorting keeps the list ordered by index after every
            // update.
            Collections.sort(tournaments, (o1, o2) -> Integer.compare(o1.index, o2.index));

            commenceMinimalDownloadForActiveTournaments();

            // Players who already own a tournament's trophy get its minimal package requested
            // whether or not the tournament is currently scheduled.
            SaveGame saveGame = SaveManager.getCurrentSaveGameOrNull();
            if (saveGame != null) {
                for (ProgressiveTournament tournament : getAllTournaments()) {
                    if (saveGame.gameData.stats.getNumberOfEventTrophies(tournament.getTrophy()) > 0) {
                        ProgressiveTournamentPackageLoader.getMinimalInstance().download(tournament);
                    }
                }
            }

            if (eventAdded) {
                NotificationCenter.getDefaultCenter().postNotification(PROGRESSIVE_TOURNAMENTS_ADDED_NOTIFICATION, ProgressiveTournament.class, null);
            }
        }
    }

    /**
     * Null means the current time. Each timing's cached dates are cleared; only when the
     * recomputed key differs are the merged data and steps dropped, so a new instance rebuilds its
     * flavor, balls and step choices while the same instance keeps its cached ones.
     */
    public static void overrideReferenceDate(Date date) {
        referenceDate = date != null ? date : TimeUtils.currentDate();

        if (builtInData == null) {
            Initialize();
        }

        for (ProgressiveTournament ev : tournaments) {
            TimingInternal timing = ev.timing;
            int lastKey = timing.getKey();
            timing.referenceDateChanged();
            if (timing.getKey() != lastKey) {
                ev.dataDict = null;
                ev.steps = null;
            }
        }
    }

    /**
     * Returns the dictionary stored under that package name, which is the first definition seen
     * since the last Reinitialize.
     */
    public static Dictionary getPackageInfo(String packName) {
        return packages.getDictionary(packName);
    }

    /**
     * Uses the same start-or-end-date test as visibility, and requests a minimal package only when
     * the loader cannot already load it.
     */
    private static void commenceMinimalDownloadForActiveTournaments() {
        for (ProgressiveTournament evt : getAllTournaments()) {
            if (evt.getTiming().getNextStartDate() != null || evt.getTiming().getEndDate() != null) {
                if (!ProgressiveTournamentPackageLoader.getMinimalInstance().canLoadObject(evt)) {
                    ProgressiveTournamentPackageLoader.getMinimalInstance().download(evt);
                }
            }
        }
    }

    /**
     * Resets the reference date to now, re-reads the enabled flag from cached config keeping the
     * current value when the key is absent, and starts downloads; unlike doUpdateTournaments it
     * creates no new tournaments.
     */
    public static void refreshActiveTournaments() {
        overrideReferenceDate(null);

        enabled = ConfigManager.getCachedConfiguration().getDictionary(ConfigManager.getRootKey("events"), true).getBoolean("enabled", enabled);

        commenceMinimalDownloadForActiveTournaments();
    }

    /**
     * Cached until overrideReferenceDate clears it on an instance change.
     */
    private Dictionary getData() {
        if (dataDict == null) {
            dataDict = getDictionaryWithOverrides(rawDict);
        }
        return dataDict;
    }

    /**
     * Out-of-range indexes return null instead of throwing; getOpponent relies on that to stop its
     * scan of earlier steps.
     */
    public Step getStep(int stepIndex) {
        if (steps == null) {
            readSteps();
        }
        if (stepIndex < 0 || stepIndex >= steps.size()) {
            return null;
        }
        return steps.get(stepIndex);
    }

    public int getStepCount() {
        if (steps == null) {
            readSteps();
        }
        return steps.size();
    }

    /**
     * index is a position in getValidBalls; a missing list, an out-of-range index or an entry that
     * does not convert give 0.
     */
    public float getBonusForBall(int index) {
        List<Object> ballBonuses = getData().getList("ballBonuses");
        if (ballBonuses == null || index < 0 || index >= ballBonuses.size()) {
            return 0;
        }
        return PropertyListFetcher.convertToFloat(ballBonuses.get(index), 0);
    }

    /**
     * The output of this function can be "x2", "x2.5", "50%", etc.
     */
    public String getBonusDisplayForBall(int index) {
        // Bonuses below 1 are shown as a percentage, so 0.25 gives "25%"; from 1 up the shown
        // factor is bonus plus one, so 1.5 shows "x2.5" and 1 shows "x2". Zero or negative yields
        // null.
        float bonus = getBonusForBall(index);
        if (bonus <= 0) {
            return null;
        } else if (bonus < 1) {
            return String.format(Locale.US, "%d%%", Math.round(bonus * 100));
        } else {
            bonus += 1;
            // Compares the value rounded to one decimal with the nearest integer: 2.5 is 0.5 from
            // 3 and keeps its decimal, while 2.004 rounds to 2.0 and prints as "x2".
            if (Math.abs(Math.round(bonus * 10) / 10f - Math.round(bonus)) < 0.01f) {
                return String.format(Locale.US, "x%d", Math.round(bonus)); // If the bonus rounds to a whole number, then only show the integer part.
            } else {
                return String.format(Locale.US, "x%.1f", bonus); // Otherwise, show 1 digit of precision after the decimal.
            }
        }
    }

    /**
     * Sums bonuses of owned valid balls: values under 1 are added directly, values of 1 or more
     * add 1 plus the bonus to a multiplier. Owned bonuses 0.25 and 1 scale the payout by 0.25 + 2
     * = 2.25; without a multiplier ball the factor is 1 plus the fractions.
     */
    private float applyBallPayoutMultiplier(float payout, SaveGame save) {
        if (save == null) {
            return payout;
        }

        float additiveValue = 0;
        float multiplierValue = 0;
        // The index advances for every valid ball, owned or not, so it stays aligned with the
        // ballBonuses list.
        int index = 0;
        for (BowlingBall b : getValidBalls()) {
            if (b.owned(save)) {
                float bonus = getBonusForBall(index);
                if (bonus >= 1) {
                    multiplierValue += 1 + bonus;
                } else {
                    additiveValue += bonus;
                }
            }
            index++;
        }
        if (multiplierValue == 0) {
            multiplierValue = 1;
        }
        payout *= (additiveValue + multiplierValue);

        return payout;
    }

    /**
     * Each "balls" entry is either a ball pool name, resolved to one seeded pick, or a ball
     * identifier. All pool picks draw from one Random stream in list order, so reordering the
     * entries changes which balls an instance gets.
     */
    public List<BowlingBall> getValidBalls() {
        Random random = getTimingKey(BALLS_MODULATE);
        List<BowlingBall> ret = new ArrayList<>();
        List<String> balls = getData().getList("balls");
        for (String ball : balls) {
            BowlingBall b;
            BallPool pool = ballPools.get(ball);
            if (pool != null) {
                b = pool.GetBall(random);
            } else {
                b = BowlingBall.getBowlingBall(ball);
            }
            Assert.isTrue(b != null, "No valid balls found in ball pool %s", ball);
            // An entry that resolves to no ball is dropped, so later balls move up one position
            // and pair with the previous ballBonuses entry.
            if (b != null) {
                ret.add(b);
            }
        }
        return ret;
    }

    public String getIdentifier() {
        return identifier;
    }

    public String getName() {
        return getData().getString("name");
    }

    public String getNameIcon() {
        return getData().getString("nameIcon");
    }

    /**
     * Looks up the shared trophy map by the configured name; null when the name is missing or
     * unknown.
     */
    public Trophy getTrophy() {
        return trophies.get(getData().getString("trophy"));
    }

    /**
     * The sound is configured without an extension; ".ogg" is appended here.
     */
    public String getClaimPrizeSound() {
        return getData().getString("claimPrizeSound", "progressive_tournament_reward") + ".ogg";
    }

    public String getBoard() {
        return getData().getString("board");
    }

    public boolean getReorderViews() {
        return getData().getBoolean("reorderViews", true);
    }

    public String getUI() {
        return getData().getString("ui");
    }

    /**
     * While the timing is active, the banner name gets the "_eventlive" suffix.
     */
    public String getBanner() {
        String ret = getData().getString("banner");
        return getTiming().isActive() ? ret + "_eventlive" : ret;
    }

    public int getMaxStrikes() {
        return getData().getInt("maxStrikes");
    }

    /**
     * Reflects the last readSteps; unlike getStepCount it does not rebuild steps after
     * overrideReferenceDate dropped them.
     */
    public int getGameCount() {
        return gameCount;
    }

    /**
     * Fraction of skill-level opponents kept by getOpponent, 0.75 unless configured.
     */
    private float getTopPercent() {
        return getData().getFloat("topPercent", 0.75f);
    }

    /**
     * With both bounds present the fee is interpolated by randomRange and passed through
     * fancyRound: bounds 100 and 200 with a range of 0.37 give 137, which rounds to 135. Otherwise
     * the fixed "entryFee", default 0, is used.
     */
    public int getEntryFee() {
        if (getData().containsKey("minEntryFee") && getData().containsKey("maxEntryFee")) {
            float minVal = getData().getFloat("minEntryFee");
            float maxVal = getData().getFloat("maxEntryFee");
            return fancyRound(lerpf(minVal, maxVal, randomRange()));
        }
        return getData().getInt("entryFee", 0);
    }

    /**
     * Same interpolation as the entry fee, falling back to "replayFee" and then to the entry fee;
     * a negative value makes isCurrentlyDead true after one failure.
     */
    public int getReplayFee() {
        if (getData().containsKey("minReplayFee") && getData().containsKey("maxReplayFee")) {
            float minVal = getData().getFloat("minReplayFee");
            float maxVal = getData().getFloat("maxReplayFee");
            return fancyRound(lerpf(minVal, maxVal, randomRange()));
        }
        return getData().getInt("replayFee", getEntryFee());
    }

    public boolean isEntryFeePins() {
        return getData().getBoolean("entryFeeIsPins", true);
    }

    public Timing getTiming() {
        return timing;
    }

    public boolean getOverrideAIBalls() {
        return getData().getBoolean("overrideAIBalls");
    }

    public int getAIStrikeBall() {
        return getData().getInt("aiStrikeBall", 0);
    }

    public int getAISpareBall() {
        return getData().getInt("aiSpareBall", 1);
    }

    public int getMinLevel() {
        return getData().getInt("minLevel", defaultMinLevel);
    }

    public int getMaxLevel() {
        return getData().getInt("maxLevel", defaultMaxLevel);
    }

    private float getScoreMultiplier() {
        return getData().getFloat("scoreMultiplier", 1f);
    }

    private int getScoreOffset() {
        return getData().getInt("scoreOffset");
    }

    private float getPayoutMultiplier(SaveGame save) {
        return getData().getFloat("payoutMultiplier", 1f);
    }

    private int getPayoutOffset() {
        return getData().getInt("payoutOffset");
    }

    private boolean shouldRoundPayouts() {
        return getData().getBoolean("roundPayouts", true);
    }

    private static List<String> emptyList() {
        return Collections.emptyList();
    }

    private List<String> getDefaultOil() {
        return getData().getList("defaultOil", emptyList());
    }

    private List<String> getDefaultVenue() {
        return getData().getList("defaultVenue", emptyList());
    }

    private List<String> getDefaultOpponent() {
        return getData().getList("defaultOpponent", emptyList());
    }

    private int getDefaultOpponentLevel() {
        return getData().getInt("defaultOpponentLevel", Player.SkillLevel.PBA_PRO.ordinal());
    }

    /**
     * A configured "difficulty" fixes the value; otherwise a float from the difficulty stream,
     * stable within one instance. Fees, opponent scores and reward amounts all interpolate with
     * this one value, so they move together.
     */
    public float randomRange() {
        return getData().getFloat("difficulty", getTimingKey(DIFFICULTY_MODULATE).nextFloat());
    }

    public List<Dictionary> getAnimationConfiguration() {
        List<Dictionary> _default = Collections.emptyList();
        return getData().getList("animationConfiguration", _default);
    }

    public List<String> getContentPackages() {
        return getData().getList("contentPackages", emptyList());
    }

    public List<String> getMinimalPackages() {
        return getData().getList("packages", emptyList());
    }

    public String getDownloadImage() {
        return getData().getString("downloadImage");
    }

    /**
     * Seeds a Random from the timing key XOR the modulate constant, rotated left by staticSeed
     * bits; a staticSeed of 0 gives a shift distance of 64, which Java masks to 0, so the seed is
     * used unrotated. The same key and modulate give the same sequence.
     */
    private Random getTimingKey(int modulate) {
        long seed = modulate ^ getTiming().getKey();
        int rightShift = 64 - staticSeed;
        seed = (seed >> rightShift) | (seed << staticSeed);
        Random ret = new Random(seed);
        for (int i = 0; i < 5; i++) {
            ret.nextInt(); // need to jog it a bit since fact that it's different is only bitwise.
        }
        return ret;
    }

    public String getUsedFlavor() {
        return usedFlavor;
    }

    /**
     * Shuffles the given list in place with the seeded stream, then indexes it by the instances
     * elapsed since the timing's start key, reshuffling and subtracting the size while the index
     * is too large. For 3 items and an offset of 7: shuffle, 7 becomes 4 after a reshuffle, 4
     * becomes 1 after another, and item 1 is returned. Callers pass a list they own.
     */
    protected <T> T randomObject(List<T> list, int modulate) {
        if (list == null || list.size() == 0) {
            return null;
        }
        Random key = getTimingKey(modulate);
        Collections.shuffle(list, key);
        // The casts hold for every timing in timingCreators, since each extends AbstractTiming.
        int i = getTiming().getKey() - ((AbstractTiming) getTiming()).getStartKey();
        if (i < 0) {
            // A negative offset is reported and mirrored to a positive one so a pick is still
            // made.
            FirebaseCrashlytics.getInstance().recordException(new TimingKeySmallerThanStartException(getTiming().getKey(), ((AbstractTiming) getTiming()).getStartKey(), rawDict.getString("name") + ", " + getUsedFlavor()));
            i = -i;
        }
        while (i >= list.size()) {
            Collections.shuffle(list, key);
            i -= list.size();
        }
        return list.get(i);
    }

    /**
     * Completion counts only for the current instance: the stored entry must carry this instance's
     * key and a max step of Integer.MAX_VALUE.
     */
    public boolean isCurrentlyCompleted(SaveGame save) {
        ProgressiveTournamentData.Entry entry = save.gameData.progressiveTournaments.getData(this);
        return entry.instanceID == timing.getKey() && entry.maxStep == Integer.MAX_VALUE;
    }

    public boolean isCurrentlyDead(SaveGame save) {
        return getReplayFee() < 0 && getCurrentFailureCount(save) > 0;
    }

    /**
     * An entry from an earlier instance reports 0, so failures and progress start over when the
     * key changes.
     */
    public int getCurrentFailureCount(SaveGame save) {
        ProgressiveTournamentData.Entry entry = save.gameData.progressiveTournaments.getData(this);
        if (entry.instanceID == timing.getKey()) {
            return entry.failures;
        }
        return 0;
    }

    public int getCurrentMaxStep(SaveGame save) {
        ProgressiveTournamentData.Entry entry = save.gameData.progressiveTournaments.getData(this);
        if (entry.instanceID == timing.getKey()) {
            return entry.maxStep;
        }
        return 0;
    }

    /**
     * With key 0 (no scheduled instance) the raw dictionary is returned unchanged. Otherwise the
     * merge list ends with the base, each active override is inserted at the front, so later
     * overrides come before earlier ones, and the chosen flavor's contents go just before the
     * base. An active override with a "flavor" list replaces the candidates. A lone base is
     * returned unwrapped.
     */
    private Dictionary getDictionaryWithOverrides(Dictionary dict) {
        if (getTiming().getKey() != 0) {
            List<Dictionary> overrides = dict.getList("overrides");
            List<String> flavorList = dict.getList("flavor", emptyList());
            List<Map<String, Object>> dictsToMerge = new ArrayList<>();
            dictsToMerge.add(dict.getStorage());
            if (overrides != null) {
                for (Dictionary override : overrides) {
                    if (((AbstractTiming) getTiming()).overrideIsActive(override)) {
                        flavorList = override.getList("flavor", flavorList);
                        dictsToMerge.add(0, override.getStorage());
                    }
                }
            }

            if (flavorList != null && flavorList.size() > 0) {
                // A copy is passed because randomObject shuffles in place.
                String flavorKey = randomObject(new ArrayList<>(flavorList), FLAVOR_MODULATE);
                Dictionary flavorContents = dict.getChildDictionary("flavors." + flavorKey, false);
                if (flavorContents != null) {
                    usedFlavor = flavorKey;
                    dictsToMerge.add(dictsToMerge.size() - 1, flavorContents.getStorage());
                } else {
                    // Marks that a flavor key was picked but has no contents under "flavors".
                    usedFlavor = "";
                }
            }

            if (dictsToMerge.size() > 1) {
                dict = Dictionary.wrap(new MergedMap<>(dictsToMerge));
            }
        }
        return dict;
    }

    private static float lerpf(float a, float b, float t) {
        return a + (b - a) * t;
    }

    /**
     * Caches computed dates until referenceDateChanged; subclasses supply only raw dates and keys.
     * Their dates array holds the next start at 0, the current end at 1 and the date the key is
     * derived from at 2.
     */
    private abstract static class AbstractTiming implements TimingInternal {
        private int key = -1;
        private boolean active;
        private Date nextStartDate;
        private Date endDate;
        private final Date minStartDate;
        private final Date maxEndDate;
        private boolean datesCalculated;
        protected final long previewDuration;

        AbstractTiming(Dictionary dict) {
            // Config values are seconds and are converted to milliseconds; an absent
            // previewDuration becomes negative, which turns the preview window off.
            minStartDate = new Date(dict.getInt("minStartDate", 0) * 1000L);
            maxEndDate = new Date(dict.getLong("maxEndDate", 32503680000L) * 1000L);
            previewDuration = (long) (dict.getFloat("previewDuration", -1) * 1000);
        }

        @Override
        public void referenceDateChanged() {
            this.endDate = null;
            this.nextStartDate = null;
            this.key = -1;
            this.active = false;
            datesCalculated = false;
        }

        @Override
        public boolean isActive() {
            calculateDates();
            return this.active;
        }

        @Override
        public Date getEndDate() {
            calculateDates();
            return this.endDate;
        }

        @Override
        public int getKey() {
            calculateDates();
            return this.key;
        }

        @Override
        public Date getNextStartDate() {
            calculateDates();
            return this.nextStartDate;
        }

        private void calculateDates() {
            if (!datesCalculated) {
                Date[] dates = new Date[3];
                Date effectiveDate = referenceDate.after(minStartDate) ? referenceDate : minStartDate; // Don't calculate dates before the event start date limit.
                calculateDates(dates, effectiveDate);

                // The preview window applies only between instances: with a preview set, a known
                // next start, and no current end or the reference past it, visibility begins
                // previewDuration before the next start; otherwise previewStart equals the
                // reference date and hides nothing. A one-day preview before a Friday start hides
                // the tournament on Tuesday and shows it, inactive, from Thursday.
                Date previewStart = previewDuration >= 0 && dates[0] != null && (dates[1] == null || !referenceDate.before(dates[1])) ? new Date(dates[0].getTime() - previewDuration) : referenceDate;

                // The cheat flag opens every timing with a far-future start and end.
                if (CheatCodes.noLockedTournaments) {
                    nextStartDate = endDate = new Date(32503680000000L);
                    key = calculateKey(dates[2]);
                    this.active = true;
                } else if (dates[0] == null && dates[1] == null || dates[1] != null && maxEndDate.before(dates[1]) || referenceDate.before(previewStart)) {
                    endDate = null;
                    nextStartDate = null;
                    key = 0;
                    this.active = false;
                } else {
                    this.nextStartDate = dates[0];
                    this.endDate = dates[1];
                    this.key = calculateKey(dates[2]);
                    // Active only while an end exists and the clamped reference is before it;
                    // between instances a tournament has dates but is not active.
                    this.active = (this.endDate != null && effectiveDate.before(this.endDate));
                }
                datesCalculated = true;
            }
        }

        protected abstract void calculateDates(Date[] dates, Date date);

        abstract int calculateKey(Date date);

        abstract int getStartKey();

        /**
         * An override with "instance" applies only to that exact key; one without it always
         * applies.
         */
        public boolean overrideIsActive(Dictionary dict) {
            if (dict.containsKey("instance")) {
                return dict.getInt("instance") == getKey();
            }
            return true;
        }
    }

    /**
     * Runs once per week from a start day and hour, with optional random start days, per-week
     * durations, skipped months and a repeating skip cycle.
     */
    private static class WeeklyTiming extends AbstractTiming {
        private final int minDayOfWeekStart;
        private final int maxDayOfWeekStart;
        private final int randomKey;
        private final int hourOfDayStart;
        private final long duration;
        private final List<Object> durations;
        private final int weeksToSkip;
        private final int weekOffset;
        private final List<Object> monthsToSkip;
        private final int scheduleIndex;

        public WeeklyTiming(Dictionary dict) {
            super(dict);
            int dayOfWeekStart = dict.getInt("startDay");
            minDayOfWeekStart = dict.getInt("minStartDay", dayOfWeekStart);
            maxDayOfWeekStart = dict.getInt("maxStartDay", dayOfWeekStart);
            randomKey = dict.getInt("randomKey");
            hourOfDayStart = dict.getInt("startHour");
            duration = (long) (dict.getDouble("duration") * 1000);
            durations = dict.getList("durations");
            weeksToSkip = dict.getInt("weeksToSkip");
            weekOffset = dict.getInt("weekOffset");
            monthsToSkip = dict.getList("skipMonths");
            scheduleIndex = dict.getInt("scheduleIndex");
        }

        @Override
        int calculateKey(Date date) {
            Calendar cal = new GregorianCalendar(TimeZoneManager.getDefaultTimeZone(), Locale.US);
            cal.setTime(date);
            // The key is the week of year plus the year times 52, switching to times 53 once past
            // the fixed week threshold in the condition below.
            int key = cal.get(Calendar.WEEK_OF_YEAR);
            int year = cal.get(Calendar.YEAR);
            if (year > 2023 || year == 2023 && key > 20) {
                key += year * 53;
            } else {
                key += year * 52;
            }
            return key;
        }

        /**
         * The seed comes from the week's key, so the day is stable within a week. With
         * scheduleIndex 0, randomKey joins the seed and the day is drawn from the range directly.
         * With scheduleIndex above 0 the seed omits randomKey, so every schedule shares one
         * shuffle and indexes 1 to the range size get distinct days; days 2 to 4 shuffled to [4,
         * 2, 3] give index 1 day 4 and index 2 day 2.
         */
        private int startDayForWeek(Date currentWeekStart) {
            if (minDayOfWeekStart >= maxDayOfWeekStart) {
                return minDayOfWeekStart;
            }

            Random rand;
            if (scheduleIndex > 0) {
                rand = new Random(calculateKey(currentWeekStart));
            } else {
                rand = new Random(randomKey * 10000 + calculateKey(currentWeekStart));
            }
            rand.nextInt();
            rand.nextInt();
            rand.nextInt();
            rand.nextInt();
            rand.nextInt();

            if (scheduleIndex > 0) {
                List<Integer> list = new ArrayList<>();
                for (int i = minDayOfWeekStart; i < maxDayOfWeekStart + 1; i++) {
                    list.add(i);
                }
                Collections.shuffle(list, rand);
                int index = scheduleIndex - 1;
                while (index >= list.size()) {
                    Collections.shuffle(list, rand);
                    index -= list.size();
                }
                return list.get(index);
            } else {
                return rand.nextInt(minDayOfWeekStart, maxDayOfWeekStart + 1);
            }
        }

        /**
         * A positive fixed duration wins; otherwise one "durations" entry, in seconds, is picked
         * with a week-seeded Random, and without either the duration is 0.
         */
        private long durationForWeek(Date currentWeekStart) {
            if (duration > 0) {
                return duration;
            }
            if (durations != null && !durations.isEmpty()) {
                Random rand = new Random(randomKey * 10000 + calculateKey(currentWeekStart));
                rand.nextInt();
                rand.nextInt();
                rand.nextInt();
                rand.nextInt();
                rand.nextInt();

                int index = rand.nextInt(this.durations.size());
                return PropertyListFetcher.convertToLong(durations.get(index), 0) * 1000;
            } else {
                return 0;
            }
        }

        /**
         * A week is skipped if its Sunday falls in a listed 1-based month, or if the whole weeks
         * since a fixed base date plus weekOffset are not a multiple of weeksToSkip + 1. With
         * weeksToSkip 1 every other week runs, and weekOffset 1 swaps which ones.
         */
        private boolean isSkippedWeek(Date currentDate) {
            Calendar calendar = new GregorianCalendar(TimeZoneManager.getDefaultTimeZone(), Locale.US);
            calendar.setTime(currentDate);
            calendar.set(Calendar.DAY_OF_WEEK, Calendar.SUNDAY); // Change date to the Sunday of the week so we can get consistent months.
            if (monthsToSkip != null) {
                int month = calendar.get(Calendar.MONTH) + 1;
                for (Object obj : monthsToSkip) {
                    int compMonth = PropertyListFetcher.convertToInt(obj, 0);
                    if (compMonth == month) {
                        return true;
                    }
                }
            }
            Calendar start = new GregorianCalendar(TimeZoneManager.getDefaultTimeZone(), Locale.US);
            start.set(2000, Calendar.DECEMBER, 31, 0, 0, 0);
            start.set(Calendar.MILLISECOND, 0);

            long durationMS = calendar.getTime().getTime() - start.getTime().getTime();

            long numWeeks = durationMS / 86400000L / 7L;

            if ((numWeeks + weekOffset) % (weeksToSkip + 1) != 0) {
                return true;
            }
            return false;
        }

        @Override
        protected void calculateDates(Date[] dates, Date date) {
            Calendar cal = new GregorianCalendar(TimeZoneManager.getDefaultTimeZone(), Locale.US);
            cal.setTimeInMillis(date.getTime());

            // Moves forward to the first week that is not skipped, then places the start on that
            // week's chosen day and hour.
            Date weekDate = date;
            while (isSkippedWeek(weekDate)) {
                cal.setTime(weekDate);
                cal.add(Calendar.DAY_OF_YEAR, 7);
                weekDate = cal.getTime();
            }

            Date currentWeekStart;
            int startDayOfWeek = startDayForWeek(weekDate);
            cal.set(Calendar.DAY_OF_WEEK, startDayOfWeek);
            cal.set(Calendar.HOUR_OF_DAY, hourOfDayStart);
            cal.set(Calendar.MINUTE, 0);
            cal.set(Calendar.SECOND, 0);
            cal.set(Calendar.MILLISECOND, 0);
            currentWeekStart = cal.getTime();
            // If the reference is before that start, it becomes the next start and the current
            // instance is the previous unskipped week, shifted by the difference between that
            // week's start day and this one's.
            if (date.before(currentWeekStart)) {
                dates[0] = currentWeekStart;
                Date futureDate = currentWeekStart;
                do {
                    cal.setTime(futureDate);
                    cal.add(Calendar.DAY_OF_YEAR, -7);
                    futureDate = cal.getTime();
                } while (isSkippedWeek(futureDate));
                cal.add(Calendar.DAY_OF_YEAR, startDayForWeek(futureDate) - startDayOfWeek);
                currentWeekStart = cal.getTime();
            } else {
                // Otherwise this week's instance is current and the next start comes from the next
                // unskipped week, adjusted to that week's own start day.
                Date futureDate = currentWeekStart;
                do {
                    cal.setTime(futureDate);
                    cal.add(Calendar.DAY_OF_YEAR, 7);
                    futureDate = cal.getTime();
                } while (isSkippedWeek(futureDate));
                cal.add(Calendar.DAY_OF_YEAR, startDayForWeek(futureDate) - startDayOfWeek);
                dates[0] = cal.getTime();
            }

            dates[1] = new Date(currentWeekStart.getTime() + durationForWeek(currentWeekStart));

            // After the current end, the key date becomes the next instance's end, so the key
            // already names the upcoming week.
            if (date.before(dates[1])) {
                dates[2] = dates[1];
            } else {
                cal.setTime(dates[0]);
                cal.add(Calendar.MILLISECOND, (int) durationForWeek(dates[0]));
                dates[2] = cal.getTime();
            }
        }

        @Override
        int getStartKey() {
            return 2018 * 52;
        }

    }

    /**
     * Uses per-month lists for start day, start hour and duration in seconds, indexed by
     * zero-based calendar month.
     */
    private static class MonthlyTiming extends AbstractTiming {
        private final List<Object> dayOfMonthStart;
        private final List<Object> hourOfDayStart;
        private final List<Object> duration;

        public MonthlyTiming(Dictionary dict) {
            super(dict);
            dayOfMonthStart = fillOutList(dict.getList("startDay", Collections.emptyList()), 1);
            hourOfDayStart = fillOutList(dict.getList("startHour", Collections.emptyList()), 0);
            duration = fillOutList(dict.getList("duration", Collections.emptyList()), -1L);
        }

        /**
         * Forces exactly 12 entries: a longer list is cut, a shorter one is padded with its last
         * value, and an empty one with the default; [5, 10] becomes 5 followed by eleven 10s.
         */
        private static <T> List<T> fillOutList(List<T> list, T defaultObj) {
            if (list.size() == 12) {
                return list;
            }
            List<T> ret = new ArrayList<>(list);
            if (list.size() > 12) {
                return ret.subList(0, 12);
            }
            if (list.size() != 0) {
                defaultObj = list.get(list.size() - 1);
            }
            for (int i = list.size(); i < 12; i++) {
                ret.add(defaultObj);
            }
            return ret;
        }

        @Override
        int calculateKey(Date date) {
            Calendar cal = new GregorianCalendar(TimeZoneManager.getDefaultTimeZone(), Locale.US);
            cal.setTime(date);
            // Zero-based month plus year times 12, so key % 12 recovers the month.
            return cal.get(Calendar.MONTH) + cal.get(Calendar.YEAR) * 12;
        }

        /**
         * Normalizes month into 0 to 11 across years, builds that month's start and, when endDate
         * is given, stores the end there. A negative duration ends the instance at the next
         * month's start, less previewDuration when that is positive.
         */
        private Date getStartDate(int month, int year, Date[] endDate) {
            while (month < 0) {
                month += 12;
                year -= 1;
            }
            while (month > 11) {
                month -= 12;
                year += 1;
            }
            Calendar cal = new GregorianCalendar(TimeZoneManager.getDefaultTimeZone(), Locale.US);
            cal.set(Calendar.YEAR, year);
            cal.set(Calendar.MONTH, month);
            cal.set(Calendar.DAY_OF_MONTH, PropertyListFetcher.convertToInt(dayOfMonthStart.get(month), 1));
            cal.set(Calendar.HOUR_OF_DAY, PropertyListFetcher.convertToInt(hourOfDayStart.get(month), 0));
            cal.set(Calendar.MINUTE, 0);
            cal.set(Calendar.SECOND, 0);
            cal.set(Calendar.MILLISECOND, 0);
            Date ret = cal.getTime();
            if (endDate != null) {
                long thisDuration = PropertyListFetcher.convertToLong(duration.get(month), 0) * 1000;
                if (thisDuration < 0) {
                    endDate[0] = getStartDate(month + 1, year, null); // Null is passed to the recursive call because we don't want the duration to be further recursed.
                    if (previewDuration > 0) {
                        endDate[0] = new Date(endDate[0].getTime() - previewDuration);
                    }
                } else {
                    endDate[0] = new Date(ret.getTime() + PropertyListFetcher.convertToLong(duration.get(month), 0) * 1000);
                }
            }
            return ret;
        }

        @Override
        protected void calculateDates(Date[] dates, Date date) {
            Calendar cal = new GregorianCalendar(TimeZoneManager.getDefaultTimeZone(), Locale.US);
            cal.setTimeInMillis(date.getTime());
            int month = cal.get(Calendar.MONTH);
            int year = cal.get(Calendar.YEAR);
            Date[] nextDates = new Date[1];
            Date currentMonthStart = getStartDate(month, year, nextDates);
            Date[] followingDates = new Date[1];
            // Before this month's start, that start is next, the current instance is last month's
            // with its end read into nextDates, and this month's end becomes the following end;
            // otherwise next month supplies the next start and the following end.
            if (date.before(currentMonthStart)) {
                dates[0] = currentMonthStart;
                followingDates[0] = nextDates[0];
                getStartDate(month - 1, year, nextDates);
            } else {
                dates[0] = getStartDate(month + 1, year, followingDates);
            }
            dates[1] = nextDates[0];
            // As in the other timings, the key date moves to the following end once the current
            // end has passed.
            if (date.before(dates[1])) {
                dates[2] = nextDates[0];
            } else {
                dates[2] = followingDates[0];
            }
        }

        @Override
        int getStartKey() {
            return 24221;
        }

        @Override
        public boolean overrideIsActive(Dictionary override) {
            int requiredMonth = override.getInt("endMonth", -1);
            if (requiredMonth >= 0) {
                return getKey() % 12 == requiredMonth;
            } else {
                return super.overrideIsActive(override);
            }
        }
    }

    /**
     * Opens every day at a start hour; the configured duration in seconds defaults to 24 hours.
     */
    private static class DailyTiming extends AbstractTiming {
        private final int hourOfDayStart;
        private final long duration;

        public DailyTiming(Dictionary dict) {
            super(dict);
            hourOfDayStart = dict.getInt("startHour");
            duration = (long) (dict.getDouble("duration", 24 * 3600.) * 1000);
        }

        @Override
        int calculateKey(Date date) {
            Calendar cal = new GregorianCalendar(TimeZoneManager.getDefaultTimeZone(), Locale.US);
            cal.setTime(date);
            int key = cal.get(Calendar.DAY_OF_MONTH);
            // Day of month plus (1-based month plus year times 12) times 31, distinct for each
            // calendar day.
            return key + (cal.get(Calendar.MONTH) + 1 + cal.get(Calendar.YEAR) * 12) * 31;
        }

        @Override
        protected void calculateDates(Date[] dates, Date date) {
            Calendar cal = new GregorianCalendar(TimeZoneManager.getDefaultTimeZone(), Locale.US);
            cal.setTimeInMillis(date.getTime());

            Date currentDayStart;
            cal.set(Calendar.HOUR_OF_DAY, hourOfDayStart);
            cal.set(Calendar.MINUTE, 0);
            cal.set(Calendar.SECOND, 0);
            cal.set(Calendar.MILLISECOND, 0);
            currentDayStart = cal.getTime();
            // Before today's start hour the current instance is yesterday's and today's start is
            // next; otherwise today's is current and tomorrow's is next.
            if (date.before(currentDayStart)) {
                dates[0] = currentDayStart;
                cal.add(Calendar.DAY_OF_YEAR, -1);
                currentDayStart = cal.getTime();
            } else {
                cal.add(Calendar.DAY_OF_YEAR, 1);
                dates[0] = cal.getTime();
            }
            dates[1] = new Date(currentDayStart.getTime() + duration);

            if (date.before(dates[1])) {
                dates[2] = dates[1];
            } else {
                cal.setTimeInMillis(dates[1].getTime());
                cal.add(Calendar.DAY_OF_YEAR, 1);
                dates[2] = cal.getTime();
            }
        }

        @Override
        int getStartKey() {
            return 2018 * 12 * 31;
        }

    }

    /**
     * Runs once a year from a 1-based start month, day and hour, ending after a fixed duration or
     * at an end month, day and hour.
     */
    private static class AnnualTiming extends AbstractTiming {
        private final int monthOfYearStart;
        private final int dayOfMonthStart;
        private final int hourOfDayStart;
        private final long duration;
        private final int monthOfYearEnd;
        private final int dayOfMonthEnd;
        private final int hourOfDayEnd;

        public AnnualTiming(Dictionary dict) {
            super(dict);
            int monthOfYearStart = dict.getInt("startMonth");
            this.monthOfYearStart = monthOfYearStart - 1;
            int dayOfMonthStart = dict.getInt("startDay", 1);
            this.dayOfMonthStart = dayOfMonthStart;
            int hourOfDayStart = dict.getInt("startHour", 0);
            this.hourOfDayStart = hourOfDayStart;
            this.duration = (long) (dict.getDouble("duration", 0) * 1000);
            // Without "endMonth" the end month is the start month, or the following one when no
            // "endDay" is given; the modulo wraps 13 to January, so start month 12 with no end
            // keys ends on January 1 of the next year.
            int monthOfYearEnd = dict.getInt("endMonth", monthOfYearStart + (dict.containsKey("endDay") ? 0 : 1));
            this.monthOfYearEnd = (monthOfYearEnd - 1) % 12;
            this.dayOfMonthEnd = dict.getInt("endDay", 1);
            this.hourOfDayEnd = dict.getInt("endHour", 0);
        }

        @Override
        int calculateKey(Date date) {
            Calendar cal = new GregorianCalendar(TimeZoneManager.getDefaultTimeZone(), Locale.US);
            cal.setTime(date);
            // The key is the year of the key date, which is the current end or the following
            // year's end.
            return cal.get(Calendar.YEAR);
        }

        @Override
        protected void calculateDates(Date[] dates, Date date) {
            Calendar cal = new GregorianCalendar(TimeZoneManager.getDefaultTimeZone(), Locale.US);
            cal.setTimeInMillis(date.getTime());

            Date currentYearStart;
            cal.set(Calendar.MONTH, monthOfYearStart);
            cal.set(Calendar.DAY_OF_MONTH, dayOfMonthStart);
            cal.set(Calendar.HOUR_OF_DAY, hourOfDayStart);
            cal.set(Calendar.MINUTE, 0);
            cal.set(Calendar.SECOND, 0);
            cal.set(Calendar.MILLISECOND, 0);
            currentYearStart = cal.getTime();
            if (date.before(currentYearStart)) {
                dates[0] = currentYearStart;
                cal.add(Calendar.YEAR, -1);
                currentYearStart = cal.getTime();
            } else {
                cal.add(Calendar.YEAR, 1);
                dates[0] = cal.getTime();
            }
            if (duration == 0) {
                cal.setTimeInMillis(currentYearStart.getTime());
                cal.set(Calendar.MONTH, monthOfYearEnd);
                cal.set(Calendar.DAY_OF_MONTH, dayOfMonthEnd);
                cal.set(Calendar.HOUR_OF_DAY, hourOfDayEnd);
                // An end before the start moves to the next year.
                if (cal.getTime().before(currentYearStart)) {
                    cal.add(Calendar.YEAR, 1);
                }
                dates[1] = cal.getTime();
            } else {
                dates[1] = new Date(currentYearStart.getTime() + duration);
            }

            if (date.before(dates[1])) {
                dates[2] = dates[1];
            } else {
                cal.setTimeInMillis(dates[1].getTime());
                cal.add(Calendar.YEAR, 1);
                dates[2] = cal.getTime();
            }
        }

        @Override
        int getStartKey() {
            return 2018;
        }

    }

    /**
     * A single run from a "start" timestamp for a duration in seconds, 24 hours by default. Before
     * the start only the next start is known, during the run only the end, and afterwards neither,
     * which hides the tournament.
     */
    private static class OnceTiming extends AbstractTiming {
        private Date startDate;
        private Date startDateParsedAsUTC;
        private long duration;

        public OnceTiming(Dictionary dict) {
            super(dict);
            SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.ROOT);
            format.setTimeZone(TimeZoneManager.getDefaultTimeZone());
            try {
                String dateString = dict.getString("start");
                // The same string is parsed in the game's default zone for scheduling and as UTC
                // for the key date, so the key does not depend on the zone.
                startDate = format.parse(dateString);
                format.setTimeZone(TimeZone.getTimeZone("UTC"));
                startDateParsedAsUTC = format.parse(dateString);
                duration = (long) (dict.getDouble("duration", 24 * 3600.) * 1000);
            } catch (ParseException ex) {
                Log.tagE("ProgressiveTournament", "Invalid start date in timing: %s", ex, dict.getString("start"));
                // After a parse failure the start is the epoch and the duration stays 0, so the
                // run is already over and the tournament is hidden.
                startDate = new Date(0);
            }
        }

        @Override
        int calculateKey(Date date) {
            // Whole hours between the key date and a fixed base instant; dates[2] is always the
            // start, so the whole run shares one key.
            Calendar cal = Calendar.getInstance();
            cal.set(2018, Calendar.JANUARY, 1, 0, 0, 0);
            cal.set(Calendar.MILLISECOND, 0);
            cal.setTimeZone(TimeZone.getTimeZone("UTC"));
            return (int) ((date.getTime() - cal.getTimeInMillis()) / 3600000);
        }

        @Override
        protected void calculateDates(Date[] dates, Date date) {
            if (date.before(startDate)) {
                dates[0] = startDate;
                dates[1] = null;
            } else {
                dates[0] = null;
                Date end = new Date(startDate.getTime() + duration);
                if (date.before(end)) {
                    dates[1] = end;
                } else {
                    dates[1] = null;
                }
            }
            dates[2] = startDateParsedAsUTC;
        }

        @Override
        int getStartKey() {
            return 0;
        }
    }

    /**
     * Yields no dates, so the tournament stays hidden with key 0 unless the cheat flag is on.
     */
    private static class NeverTiming extends AbstractTiming {
        public NeverTiming(Dictionary dict) {
            super(dict);
        }

        @Override
        protected void calculateDates(Date[] dates, Date date) {
            dates[2] = null;
            dates[1] = null;
            dates[0] = null;
        }

        @Override
        int calculateKey(Date date) {
            return 0;
        }

        @Override
        int getStartKey() {
            return 0;
        }

    }

    /**
     * Keys are the accepted "type" values of a timing dictionary; readTiming asserts on any other.
     */
    private static HashMap<String, TimingTypeCreator> timingCreators = new HashMap<>();

    static {
        timingCreators.put("weekly", WeeklyTiming::new);
        timingCreators.put("annual", AnnualTiming::new);
        timingCreators.put("daily", DailyTiming::new);
        timingCreators.put("once", OnceTiming::new);
        timingCreators.put("monthly", MonthlyTiming::new);
        timingCreators.put("never", NeverTiming::new);
    }

    /**
     * Common view of game and reward steps, walked in order by index through getStep.
     */
    public interface Step {
        public boolean isGameStep();

        public boolean isRewardStep();

        public String toString(SaveGame saveGame);

        public List<Dictionary> getAnimationConfiguration();

        public String getAnimationStyleOverride();
    }

    /**
     * Game step won against a computer opponent whose average score is interpolated from the
     * step's score range.
     */
    public static class GameWinStep extends GameStep {
        private final Player.SkillLevel skillLevel;
        private final List<String> opponents;
        private final float minScore;
        private final float maxScore;
        private final float missChanceFinalFrameSecondThrow;
        private final float missChanceFinalFrameThirdThrow;
        private final int maxUserAverageForHandicap;
        private Player chosenOpponent;

        private GameWinStep(Dictionary dict, ProgressiveTournament event) {
            super(dict, event);
            int skill = dict.getInt("opponentLevel", event.getDefaultOpponentLevel());
            // Out-of-range levels fall back to PBA_PRO instead of failing.
            if (skill < 0 || skill >= Player.SkillLevel.values().length) {
                skill = Player.SkillLevel.PBA_PRO.ordinal();
            }
            skillLevel = Player.SkillLevel.values()[skill];
            opponents = new ArrayList<>(dict.getList("opponent", event.getDefaultOpponent()));
            minScore = dict.getFloat("minScore");
            maxScore = Math.max(dict.getFloat("maxScore", minScore), minScore);
            missChanceFinalFrameSecondThrow = dict.getFloat("missChanceFinalFrameSecondThrow", 0f);
            missChanceFinalFrameThirdThrow = dict.getFloat("missChanceFinalFrameThirdThrow", 0f);
            maxUserAverageForHandicap = dict.getInt("maxUserAverageForHandicap", 301);
        }

        /**
         * Named opponents, when configured, are picked by this step's position among game steps.
         */
        void chooseOpponentBasic() {
            if (chosenOpponent == null && opponents != null && opponents.size() > 0) {
                chosenOpponent = ComputerPlayer.getPlayer(randomObject(opponents, OPPONENT_MODULATE));
            }
        }

        Player getOpponent() {
            if (chosenOpponent != null) {
                return chosenOpponent;
            }
            chooseOpponentBasic();
            if (chosenOpponent != null) {
                return chosenOpponent;
            }
            // Fallback: players at the skill level, sorted from highest to lowest oil adjustment
            // for this step's oil and cut to the top fraction; 0.75 of 10 keeps ceil(7.5) = 8,
            // zero or below keeps 1, and 1 or more keeps all.
            List<ComputerPlayer> choices = new ArrayList<>(ComputerPlayer.getPlayersAtSkillLevel(skillLevel));
            String oilName = getOil().getName();
            Collections.sort(choices, (o1, o2) -> Float.compare(o2.getOilScoreAdjustment(oilName), o1.getOilScoreAdjustment(oilName)));
            float topPercentage = owner.getTopPercent();
            int index;
            if (topPercentage <= 0) {
                index = 1;
            } else if (topPercentage < 1) {
                index = (int) Math.ceil(choices.size() * topPercentage);
            } else {
                index = choices.size();
            }

            for (int i = choices.size() - 1; i >= index; i--) {
                choices.remove(i);
            }

            // In order to avoid repeats, remove all opponents that are used before this one if possible
            Set<Player> usedOpponents = new HashSet<>();
            // Earlier game-win steps resolve their own opponents first, so opponents are fixed in
            // step order.
            for (int i = 0; true; i++) {
                // gets all steps before this one, adds all opponents to the list, as long as the opponent is in the validity range, then clears the hash.
                Step step = owner.getStep(i);
                if (step == this || step == null) {
                    break;
                }
                if (step instanceof GameWinStep) {
                    Player p = ((GameWinStep) step).getOpponent();
                    if (choices.contains(p)) {
                        usedOpponents.add(p);
                        // Once every candidate has been used the set is cleared, so repeats resume
                        // only after the pool is exhausted.
                        if (choices.size() == usedOpponents.size()) {
                            usedOpponents.clear();
                        }
                    }
                }
            }

            choices.removeAll(usedOpponents);

            chosenOpponent = randomObject(choices, OPPONENT_MODULATE);
            return chosenOpponent;
        }

        @Override
        public OilPattern getOil() {
            if (chosenOil != null) {
                return chosenOil;
            }
            // A single "best" entry picks the oil the named opponent rates highest.
            if (oils != null && oils.size() == 1 && "best".equals(oils.get(0))) {
                chosenOil = chooseRandomOil();
                return chosenOil;
            }
            return super.getOil();
        }

        /**
         * Collects every oil except CANDY_CORN tied at the highest adjustment for the named
         * opponent and picks one by step position; ratings 2, 5 and 5 leave the two 5-rated
         * patterns. Without a named opponent any oil but CANDY_CORN can be picked.
         */
        @Override
        protected OilPattern chooseRandomOil() {
            if (opponents != null && opponents.size() > 0) {
                chooseOpponentBasic();
                if (chosenOpponent != null) {
                    List<OilPattern> choices = new ArrayList<>();
                    float maxRating = Float.NEGATIVE_INFINITY;
                    for (OilPattern pattern : OilPattern.values()) {
                        if (pattern == OilPattern.CANDY_CORN) {
                            continue;
                        }
                        float rating = ((ComputerPlayer) chosenOpponent).getOilScoreAdjustment(pattern.getName());
                        if (rating < maxRating) {
                            continue;
                        }
                        if (rating > maxRating) {
                            choices.clear();
                            maxRating = rating;
                        }
                        choices.add(pattern);
                    }
                    return randomObject(choices, OIL_MODULATE);
                }
            }
            return super.chooseRandomOil();
        }

        /**
         * With min 180, max 220, range 0.5, multiplier 1 and offset 10 the result is 210.
         */
        float getAverageScore() {
            float modulate = owner.randomRange();
            return lerpf(minScore, maxScore, modulate) * owner.getScoreMultiplier() + owner.getScoreOffset();
        }

        public float getMissChanceFinalFrameSecondThrow() {
            return missChanceFinalFrameSecondThrow;
        }

        public float getMissChanceFinalFrameThirdThrow() {
            return missChanceFinalFrameThirdThrow;
        }

        public int getMaxUserAverageForHandicap() {
            return maxUserAverageForHandicap;
        }

        @Override
        public String toString() {
            // Building the text resolves and caches location, oil and opponent.
            return String.format(Locale.US, "%s; %s; %s; %.2f", getLocation().getIdentifier(), getOil().getName(), getOpponent().getPlayerID(), getAverageScore());
        }
    }

    /**
     * Game step judged against a pinfall target, 200 unless configured.
     */
    public static class GamePinfallStep extends GameStep {
        private final int targetScore;

        private GamePinfallStep(Dictionary dict, ProgressiveTournament event) {
            super(dict, event);
            targetScore = dict.getInt("targetScore", 200);
        }

        public int getTargetScore() {
            return targetScore;
        }
    }

    /**
     * Base game step; venue and oil are chosen lazily, cached on the step, and discarded with the
     * step list when the instance key changes.
     */
    public static class GameStep implements Step {
        private Location chosenVenue;
        protected OilPattern chosenOil;
        protected final int gameStepIndex;
        protected final List<String> oils;
        private final List<String> venues;
        private final int rounds;
        protected final ProgressiveTournament owner;
        private final List<Dictionary> animationConfiguration;
        private final String animationStyleOverride;
        private final int firstGameIndex;

        private GameStep(Dictionary dict, ProgressiveTournament event) {
            this.owner = event;
            // Counts game steps already added, giving this step's zero-based position among game
            // steps; it relies on readSteps having set steps before building.
            int index = 0;
            for (int i = 0; i < event.getStepCount(); i++) {
                if (event.getStep(i).isGameStep()) {
                    index++;
                }
            }
            gameStepIndex = index;
            venues = new ArrayList<>(dict.getList("venue", event.getDefaultVenue()));
            oils = new ArrayList<>(dict.getList("oil", event.getDefaultOil()));
            rounds = dict.getInt("rounds", 1);
            animationConfiguration = dict.getList("animationConfiguration");
            animationStyleOverride = dict.getString("style");
            // At this point gameCount holds the rounds of earlier game steps, making this the
            // zero-based index of the step's first game.
            firstGameIndex = event.gameCount;
        }

        @Override
        public List<Dictionary> getAnimationConfiguration() {
            return animationConfiguration;
        }

        @Override
        public String getAnimationStyleOverride() {
            return animationStyleOverride;
        }

        /**
         * Same seeded shuffle as the tournament's randomObject but indexed by gameStepIndex, so
         * steps of one instance holding the same list get distinct entries until the list is used
         * up.
         */
        protected <T> T randomObject(List<T> list, int modulate) {
            if (list == null || list.size() == 0) {
                return null;
            }
            Random key = owner.getTimingKey(modulate);
            Collections.shuffle(list, key);
            int i = gameStepIndex;
            while (i >= list.size()) {
                Collections.shuffle(list, key);
                i -= list.size();
            }
            return list.get(i);
        }

        /**
         * A configured venue that resolves wins; otherwise a career location is picked from a
         * copy, since the shuffle works in place.
         */
        public Location getLocation() {
            if (chosenVenue != null) {
                return chosenVenue;
            }
            if (venues != null && venues.size() > 0) {
                chosenVenue = Location.getLocation(randomObject(venues, LOCATION_MODULATE));
                if (chosenVenue != null) {
                    return chosenVenue;
                }
            }
            chosenVenue = randomObject(new ArrayList<>(Location.getCareerLocations()), LOCATION_MODULATE);
            return chosenVenue;
        }

        protected OilPattern chooseRandomOil() {
            List<OilPattern> list = new ArrayList<>(Arrays.asList(OilPattern.values()));
            list.remove(OilPattern.CANDY_CORN);
            return randomObject(list, OIL_MODULATE);
        }

        /**
         * Tries a configured oil name, then the venue's required oil, then any oil but CANDY_CORN.
         */
        public OilPattern getOil() {
            if (chosenOil != null) {
                return chosenOil;
            }
            if (oils != null && oils.size() > 0) {
                chosenOil = OilPattern.oilPatternNamed(randomObject(oils, OIL_MODULATE));
                if (chosenOil != null) {
                    return chosenOil;
                }
            }
            Location venue = getLocation();
            if (venue.getRequiredOil() != null) {
                chosenOil = OilPattern.oilPatternNamed(venue.getRequiredOil());
                return chosenOil;
            }
            chosenOil = chooseRandomOil();
            return chosenOil;
        }

        public int getGameStepIndex() {
            return gameStepIndex;
        }

        public int getFirstGameIndex() {
            return firstGameIndex;
        }

        public int getRounds() {
            return rounds;
        }

        @Override
        public String toString(SaveGame saveGame) {
            return toString();
        }

        @Override
        public boolean isGameStep() {
            return true;
        }

        @Override
        public boolean isRewardStep() {
            return false;
        }
    }

    /**
     * Pays a configured reward type with an amount drawn from a range, scaled by payout settings
     * and owned-ball bonuses.
     */
    public static class RewardStep implements Step {
        private static final int AMOUNT_OFFSET = 9357;

        private final Integer _minAmount;
        private final Integer _maxAmount;
        private final RewardType type;
        private final List<Dictionary> animationConfiguration;
        private final String animationStyleOverride;
        private final ProgressiveTournament owner;

        private RewardStep(Dictionary dict, ProgressiveTournament event) {
            int t = dict.getInt("minAmount");
            // Amounts are stored as AMOUNT_OFFSET minus the configured value and getAmount
            // subtracts again to recover them; maxAmount is first raised to at least minAmount.
            _minAmount = AMOUNT_OFFSET - t;
            t = Math.max(dict.getInt("maxAmount", t), t);
            _maxAmount = AMOUNT_OFFSET - t;
            type = RewardType.getReward(dict.getString("rewardType"));
            animationConfiguration = dict.getList("animationConfiguration");
            animationStyleOverride = dict.getString("style");
            owner = event;
        }

        /**
         * With min 100, max 200, multiplier 1.5 and offset 0 the range is 150 to 300; a range
         * value of 0.4 gives 210, kept by fancyRound, and an owned-ball factor of 2.25 makes
         * 472.5, returned as 473.
         */
        public int getAmount(SaveGame save) {
            float multiplier = owner.getPayoutMultiplier(save);
            float minAmount = (AMOUNT_OFFSET - _minAmount) * multiplier + owner.getPayoutOffset();
            float maxAmount = (AMOUNT_OFFSET - _maxAmount) * multiplier + owner.getPayoutOffset();

            float difference = maxAmount - minAmount;
            int amount;
            // A scaled range narrower than 1 uses the truncated minimum without interpolation.
            if (difference < 1) {
                amount = (int) minAmount;
            } else {
                float result = lerpf(minAmount, maxAmount, owner.randomRange());
                // The rounded value is clamped back into the scaled range, so snapping cannot
                // leave it.
                amount = (int) Math.min(maxAmount, Math.max(minAmount, owner.shouldRoundPayouts() ? fancyRound(result) : Math.round(result)));
            }

            return Math.round(owner.applyBallPayoutMultiplier(amount, save));
        }

        public RewardType getType() {
            return type;
        }

        public String getDisplayAmount(SaveGame save) {
            return String.valueOf(getAmount(save));
        }

        @Override
        public String toString() {
            return toString(SaveManager.getCurrentSaveGameOrNull());
        }

        @Override
        public String toString(SaveGame saveGame) {
            return String.format("Award of %s %s", getDisplayAmount(saveGame), type.icon);
        }

        /**
         * Computes the amount once so the grant and the per-tournament tally agree; pins, tickets,
         * experience and energy are tallied, and other types only assert.
         */
        public void applyAward(SaveGame save) {
            ProgressiveTournamentData.Entry entry = save.gameData.progressiveTournaments.getData(owner);

            int amount = getAmount(save);
            type.award(save, amount, "progressiveTournament:" + owner.identifier);
            switch (getType()) {
                case PINS:
                    entry.pinsWon += amount;
                    break;
                case TICKETS:
                    entry.ticketsWon += amount;
                    break;
                case EXP:
                    entry.expWon += amount;
                    break;
                case ENERGY:
                    entry.energyWon += amount;
                    break;
                default:
                    Assert.isTrue(false, "Unsupported reward type for progressive tournament: " + getType());
                    break;
            }

        }

        @Override
        public List<Dictionary> getAnimationConfiguration() {
            return animationConfiguration;
        }

        @Override
        public String getAnimationStyleOverride() {
            return animationStyleOverride;
        }

        @Override
        public boolean isGameStep() {
            return false;
        }

        @Override
        public boolean isRewardStep() {
            return true;
        }
    }

    /**
     * Trophy definition from config, stored by name in the shared trophies map.
     */
    public static class Trophy {
        public final String identifier;
        public final String image;
        public final String trophyDescription;
        public final String name;
        private final int index;

        public Trophy(String identifier, Dictionary properties) {
            this.identifier = identifier;
            this.image = properties.getString("image");
            this.trophyDescription = properties.getString("description");
            index = properties.getInt("index");
            this.name = properties.getString("name");
        }

        /**
         * Copies all known trophies and sorts them by their "index".
         */
        public static List<Trophy> getAllTrophies() {
            List<Trophy> allTrophies = new ArrayList<>(trophies.values());
            Collections.sort(allTrophies, (o1, o2) -> Integer.compare(o1.index, o2.index));
            return allTrophies;
        }
    }

    /**
     * Named list of ball identifiers from which one visible ball is picked per call.
     */
    private static class BallPool {
        private List<String> balls;
        /**
         * One static scratch array is shared by all pools; GetBall fills it and empties it before
         * returning.
         */
        private static BowlingBall[] cache = new BowlingBall[MAX_BOWLING_BALL_CHOICES];

        BallPool(List<String> balls) {
            this.balls = balls;
            Assert.isTrue(balls.size() <= MAX_BOWLING_BALL_CHOICES, "Ball Pool is too large. Size: %d", balls.size());
        }

        /**
         * Collects up to 32 non-hidden balls in list order and returns one chosen by a single draw
         * from the given stream, or null when none qualify.
         */
        BowlingBall GetBall(Random random) {
            int cacheIndex = 0;
            for (String ballString : this.balls) {
                BowlingBall ball = BowlingBall.getBowlingBall(ballString);
                Assert.isTrue(ball != null, "Ball not found: %s", ballString);
                if (ball == null || ball.hidden()) {
                    continue;
                }

                cache[cacheIndex] = ball;
                cacheIndex++;

                if (cacheIndex >= MAX_BOWLING_BALL_CHOICES) {
                    break;
                }
            }

            if (cacheIndex > 0) {
                BowlingBall ball = cache[random.nextInt(0, cacheIndex)];
                for (int i = 0; i < cacheIndex; i++) {
                    cache[i] = null; // clear the cache so the bowling balls can be cleaned up in case of released packages
                }
                return ball;
            }

            return null;
        }
    }

    /**
     * Sent to Crashlytics by randomObject when the instance key is below the timing's start key.
     */
    private class TimingKeySmallerThanStartException extends Exception {
        TimingKeySmallerThanStartException(int timingKey, int startKey, String progressiveTournamentName) {
            super("Timing key " + timingKey + " smaller than start key " + startKey + " for progressive tournament " + progressiveTournamentName);
        }
    }
}
