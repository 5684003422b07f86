/*
 * Runs the game's interstitial and rewarded-video ads through a fixed set of ad points, each
 * backed by an InterstitialAdPoint. A pluggable Delegate can remap these points and decides
 * whether to show them. Interstitials go through hitAdPoint, which checks disabled flags, a
 * single-showing flag, delegate policy and a minimum gap between ads; every branch either runs
 * onComplete directly or hands it to the show callback. Rewarded videos go through watchAd, which
 * parks one WatchAdResultListener per point in the static callbacks array; IncentivizedAdDelegate
 * later consumes it through deliverCallback, which clears the slot so each listener fires at most
 * once. initializeAdManager must run first: it applies config overrides, builds the banner,
 * registers observers and sets the time gap.
 */
package com.welronix.pbachallenge.util;

import com.welronix.ads.AdPoint;
import com.welronix.ads.AdPointDelegate;
import com.welronix.ads.BannerAdPoint;
import com.welronix.ads.InterstitialAdPoint;
import com.welronix.ads.adapters.ConcreteAdAdapter;
import com.welronix.ads.concreteads.AdView;
import com.welronix.pbachallenge.MainApplication;
import com.welronix.pbachallenge.game.AdmobManager;
import com.welronix.pbachallenge.game.CheatCodes;
import com.welronix.pbachallenge.game.StoreData;
import com.welronix.pbachallenge.game.TapjoyManager;
import com.welronix.pbachallenge.ui.dialogs.AnimationDialog;
import com.welronix.pbachallenge.ui.dialogs.LoadingDialog;
import com.welronix.pbachallenge.userdata.SaveGame;
import com.welronix.pbachallenge.userdata.SaveManager;
import com.welronix.pbachallenge.userdata.SecureValue;
import com.welronix.system.Reachability;
import com.welronix.system.analytics.Analytics;
import com.welronix.system.layout.Layout;
import com.welronix.ui.Director;
import com.welronix.ui.control.DialogView;
import com.welronix.util.ConfigManager;
import com.welronix.util.Dictionary;
import com.welronix.util.Log;
import com.welronix.util.Notification;
import com.welronix.util.NotificationCenter;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;

/**
 * All state is static and shared across the game; the callbacks and dialog arrays are only touched
 * from main-thread runnables or from callers of watchAd.
 */
public class AdManager {
    /**
     * Ad policy hooks. initialize runs first in initializeAdManager even when ads end up disabled;
     * preloadAdsAfterLaunch runs once SaveManager is ready; remapAdPoint may return null to keep
     * the requested point.
     */
    public interface Delegate {
        void initialize();

        void preloadAdsBeforeLaunch();

        void preloadAdsAfterLaunch(SaveGame saveGame);

        void preloadTournamentEndedAd(SaveGame saveGame);

        void displayedAdPoint(SaveGame saveGame, Point point);

        boolean shouldDisplayAdPoint(SaveGame saveGame, Point point);

        Point remapAdPoint(SaveGame saveGame, Point point);
    }

    /**
     * Config key and fallback for the minimum gap between ads, read once at the end of
     * initializeAdManager.
     */
    private static final String MIN_SECONDS_BETWEEN_ADS_KEY = "min_seconds_between_ads";
    private static final double DEFAULT_MIN_SECONDS_BETWEEN_ADS = 1.0;

    /**
     * Set to screen height / 1600 during initialization, so a 3200-pixel-tall screen gives 2.0 and
     * a banner 486 pixels high (243 * 2).
     */
    public static float BANNER_AD_SCALE = 1.0f;

    /**
     * True without touch navigation or in superclean mode; hitAdPoint and runWhenAdLoaded then run
     * their callbacks immediately.
     */
    private static boolean adsDisabled;

    private static BannerAdPoint bannerAdPoint;

    /**
     * Stops a second interstitial from starting while one is up; set from showInterstitialAd's
     * return value and cleared in its completion callback.
     */
    private static boolean adShowing;

    private static double minSecondsBetweenAds;
    /**
     * Stored in seconds as TimeUtils.currentTime() / 1000.0 and reset at initialization, so the
     * first ad must also wait out the minimum gap.
     */
    private static double mostRecentAdWatchTimeSeconds;

    private static Delegate delegate = new AdLogic();

    /**
     * Null is rejected because every path calls the delegate without a null check; set it before
     * initializeAdManager for the replacement's initialize to run.
     */
    public static void setDelegate(Delegate newDelegate) {
        if (newDelegate == null) {
            throw new IllegalArgumentException("delegate cannot be null");
        }
        delegate = newDelegate;
    }

    /**
     * CANCELED comes from a replaced listener or a dismissed loading dialog, CONTENT_UNAVAILABLE
     * from a failed load, NOT_COMPLETED from the ad hiding, and LIMIT_REACHED from reachedLimit.
     */
    public enum WatchAdResult {
        CANCELED,
        CONTENT_UNAVAILABLE,
        NOT_COMPLETED,
        COMPLETED,
        LIMIT_REACHED
    }

    public interface WatchAdResultListener {
        void watchAdFinished(SaveGame saveGame, String adNetworkName, WatchAdResult result);
    }

    /**
     * Indexed by Point.ordinal(): at most one pending listener and one loading dialog per ad
     * point.
     */
    static WatchAdResultListener[] callbacks = new WatchAdResultListener[Point.values().length];
    static LoadingDialog[] waitingDialogs = new LoadingDialog[Point.values().length];

    /**
     * Set by watchAd on rewarded points. Each handler maps the reported name back to a Point
     * (override names included), logs and drops unknown names, and moves to the main thread before
     * touching the shared arrays.
     */
    static class IncentivizedAdDelegate implements AdPointDelegate {
        /**
         * The slot is cleared before dismissing, so if dismissal runs the dialog's close handler,
         * its identity check fails and no CANCELED is delivered on top of the real result.
         */
        private void dismissDialog(Point point) {
            LoadingDialog dialog = waitingDialogs[point.ordinal()];
            waitingDialogs[point.ordinal()] = null;
            if (dialog != null) {
                dialog.dismiss();
            }
        }

        @Override
        public void adDidShowModalView(AdPoint adPoint) {

        }

        @Override
        public void adDidHideModalView(AdPoint ad) {
            Point adPoint = Point.getAdPointForName(ad.getAdPointName());
            if (adPoint == null) {
                FirebaseCrashlytics.getInstance().log("adDidHideModalView: Unknown ad point name: " + ad.getAdPointName());
                return;
            }
            // Whichever of hide or completion arrives first consumes the listener; if completion
            // already did, deliverCallback finds an empty slot and only logs. The point is then
            // preloaded for the next request.
            Director.runOnMainThread("adDidHideModalView", () -> {
                deliverCallback(adPoint, WatchAdResult.NOT_COMPLETED);
                preloadAd(SaveManager.getCurrentSaveGameOrNull(), adPoint);
            });
        }

        @Override
        public void incentivizedActionCompleted(AdPoint ad) {
            Point adPoint = Point.getAdPointForName(ad.getAdPointName());
            if (adPoint == null) {
                FirebaseCrashlytics.getInstance().log("incentivizedActionCompleted: Unknown ad point name: " + ad.getAdPointName());
                return;
            }
            Director.runOnMainThread("incentivizedActionCompleted", () -> {
                deliverCallback(adPoint, WatchAdResult.COMPLETED);
                SaveGame currentSaveGame = SaveManager.getCurrentSaveGameOrNull();
                if (currentSaveGame != null) {
                    // This per-day counter is what reachedLimit compares against videoAdLimit.
                    currentSaveGame.discardableData.adManager.adsSeen.add(1);
                }
                preloadAd(SaveManager.getCurrentSaveGameOrNull(), adPoint);
            });
        }

        @Override
        public void adClicked(AdPoint ad) {

        }

        @Override
        public void adWillHideModalView(AdPoint ad) {

        }

        @Override
        public void adWillShowModalView(AdPoint ad) {

        }

        @Override
        public void adDidReceiveAd(AdPoint ad) {
            Point p = Point.getAdPointForName(ad.getAdPointName());
            if (p == null) {
                FirebaseCrashlytics.getInstance().log("adDidReceiveAd: Unknown ad point name: " + ad.getAdPointName());
                return;
            }
            // A finished load is shown only while a listener is waiting, which is the case when
            // watchAd opened a loading dialog; loads from plain preloading are just logged.
            Director.runOnMainThread("adDidReceiveAd", () -> {
                if (callbacks[p.ordinal()] != null) {
                    Log.i("Showing ad %s from %s via %s", ad.getAdPointName(), ad.getCurrentMediatedAdNetwork(), ad.getCurrentAdType());
                    FirebaseCrashlytics.getInstance().log(String.format("Showing ad %s from %s via %s", ad.getAdPointName(), ad.getCurrentMediatedAdNetwork(), ad.getCurrentAdType()));
                    dismissDialog(p);
                    // The show callback records the watch time, so the minimum gap counts from
                    // this ad.
                    p.getAdPoint().showInterstitialAd(AdManager::updateLastAdWatchedTime);
                } else {
                    FirebaseCrashlytics.getInstance().log("We should not show an ad here, so disregard (no callback is registered for ad point: " + ad.getAdPointName() + ")");
                }
            });
        }

        /**
         * Always returns false, so no retry is made here; the failure is handled by adLoadFailed.
         */
        @Override
        public boolean adShouldKeepTryingToGetAdAfterDelay(AdPoint ad, float[] delays) {
            // delays[0] is read only when the array is non-null and non-empty.
            FirebaseCrashlytics.getInstance().log(
                    (delays != null && delays.length > 0? "Trying to get another ad after delay: " + Float.toString(delays[0]) + " seconds" : "Invalid ad delay")
            );
            adLoadFailed(ad);
            return false;
        }

        /**
         * Dismisses any loading dialog, reports CONTENT_UNAVAILABLE to a waiting listener,
         * schedules a new preload unless there is no connection, and sends analytics only when a
         * listener was actually waiting.
         */
        private void adLoadFailed(AdPoint ad) {
            Point p = Point.getAdPointForName(ad.getAdPointName());
            if (p == null) {
                FirebaseCrashlytics.getInstance().log("ad:shouldKeepTryingToGetAdAfterDelay: Unknown ad point name: " + ad.getAdPointName());
                return;
            }
            Director.runOnMainThread("adLoadFailed", () -> {
                dismissDialog(p);
                boolean success = deliverCallback(p, WatchAdResult.CONTENT_UNAVAILABLE);
                int currentConnectionType = Reachability.getCurrentConnectionType();
                boolean hasConnection = true;
                String connectivityValue = "WWAN";
                // No default branch: connection types other than the three listed keep "WWAN" and
                // count as connected.
                switch (currentConnectionType) {
                    case Reachability.TYPE_NONE:
                        connectivityValue = "NONE";
                        hasConnection = false;
                        break;
                    case Reachability.TYPE_UNKNOWN:
                        connectivityValue = "UNKNOWN";
                        break;
                    case Reachability.TYPE_WIFI:
                        connectivityValue = "WIFI";
                        break;
                }
                if (hasConnection) {
                    // Delayed retry by 5 on Director's scheduler; skipped for TYPE_NONE, since a
                    // reload without a connection would fail again.
                    Director.runOnMainThread("adLoadFailed2", () -> {
                        preloadAd(SaveManager.getCurrentSaveGameOrNull(), p);
                    }, 5);
                }
                // Gated on deliverCallback's return value, so failures of background preloads with
                // no waiting user are not reported as missing rewarded videos.
                if (success) {
                    Analytics.logEvent("No Rewarded Video Ad Available",
                            connectivityValue,
                            "connectivity",
                            AdmobManager.initializationCompleted ? "true" : "false",
                            "initializationCompleted",
                            AdmobManager.initializationDurationMillis,
                            "initializationDuration",
                            AdmobManager.preloadStarted ? "true" : "false",
                            "preloadStarted");
                    FirebaseCrashlytics.getInstance().setCustomKey("Connectivity", connectivityValue);
                    FirebaseCrashlytics.getInstance().setCustomKey("Ad Point", p.name());
                    FirebaseCrashlytics.getInstance().setCustomKey("Ad type", p.getAdPoint() != null ? p.getAdPoint().getCurrentAdType() : "null adPoint");
                    FirebaseCrashlytics.getInstance().log("No Rewarded Video Ad Available");
                    FirebaseCrashlytics.getInstance().recordException(new Exception("No Rewarded Video Ad Available"));
                }
            });
        }

    }

    /**
     * Created lazily on the first watchAd call and shared by every rewarded point.
     */
    static IncentivizedAdDelegate incentivizedDelegate = null;

    /**
     * Order matters: delegate.initialize, then the disable check, then config overrides (which may
     * replace InterstitialAdPoint objects) before any preloading, then the banner, preloads, store
     * observer, deferred after-launch preloads, and finally the timing values.
     */
    public static void initializeAdManager() {
        delegate.initialize();

        adsDisabled = !MainApplication.getMainApplication().hasTouchNavigation() || MainApplication.getMainApplication().isSuperclean();
        if (adsDisabled) {
            return;
        }

        NotificationCenter.getDefaultCenter().addObserver(AdManager.class, "configLoaded", "ConfigManagerNewConfigLoaded", null);
        // Called directly so the already cached configuration applies now, not only after the next
        // config notification.
        configLoaded(null);

        BANNER_AD_SCALE = Director.screenSize.height / 1600f;
        // Full screen width and 243 scaled pixels tall; it is never created when ads are disabled,
        // which getHasProShopBannerAd reflects.
        bannerAdPoint = new BannerAdPoint("proshop_featured_banner", "ConcreteAd", (int) Director.screenSize.width, (int) (243 * BANNER_AD_SCALE));
        if (AdView.getAdViewAnimatorAdDelegate() == null) {
            AdView.setAdViewAnimatorAdDelegate(new AdViewDelegate());
        }
        delegate.preloadAdsBeforeLaunch();

        NotificationCenter.getDefaultCenter().addObserver(AdManager.class, "storeDataChanged", "StoreDataChanged", null);
        SaveManager.runWhenReady(AdManager::gameDataLoaded);
        storeDataChanged(null);

        mostRecentAdWatchTimeSeconds = TimeUtils.currentTime() / 1000.0;
        // Read only here; later config loads through configLoaded do not change the gap.
        minSecondsBetweenAds = ConfigManager.getCachedConfiguration().getDouble(ConfigManager.getRootKey(MIN_SECONDS_BETWEEN_ADS_KEY), DEFAULT_MIN_SECONDS_BETWEEN_ADS);
    }

    /**
     * The observer registration refers to this method by the string "configLoaded", so a rename
     * must change that string too; the same holds for storeDataChanged.
     */
    private static void configLoaded(Notification notification) {
        FirebaseCrashlytics.getInstance().log("AdManager Noted new google configuration loaded.");
        Point.setOverrides(ConfigManager.getCachedConfiguration().getDictionary(ConfigManager.getRootKey("AdPointOverrides"), true));
    }

    private static void storeDataChanged(Notification notification) {
        // Passes the current store version to ConcreteAdAdapter under the key "storeRevision",
        // refreshed each time store data changes.
        ConcreteAdAdapter.setCustomPropertiesForAdPoint(Collections.singletonMap("storeRevision", StoreData.getStoreVersion()), null);
    }

    private static void gameDataLoaded() {
        // The save game may be null here; the delegate receives it as is.
        SaveGame saveGame = SaveManager.getCurrentSaveGameOrNull();
        delegate.preloadAdsAfterLaunch(saveGame);
    }

    /**
     * Preloads at the start of a tournament game so an ad has time to load before
     * endedTournamentGame hits the point.
     */
    public static void startedTournamentGame(SaveGame saveGame, String name) {
        delegate.preloadTournamentEndedAd(saveGame);
    }

    public static void endedTournamentGame(SaveGame saveGame, String name, boolean isBonusOpponent, Runnable onComplete) {
        // Only the save game and onComplete are passed on; the point may still be remapped inside
        // hitAdPoint.
        hitAdPoint(saveGame, Point.TOURNAMENT_GAME_ENDED, onComplete);
    }

    public static void startedProgressiveTournamentGame(SaveGame saveGame) {
        // The preload and hit pair for progressive tournaments, both going through remapPoint.
        preloadAd(saveGame, Point.PROGRESSIVE_TOURNAMENT);
    }

    public static void endedProgressiveTournamentGame(SaveGame saveGame, Runnable onComplete) {
        hitAdPoint(saveGame, Point.PROGRESSIVE_TOURNAMENT, onComplete);
    }

    /**
     * Polls every 0.1 until the unmapped point's ad is ready or the budget runs out. Example:
     * maxWait 0.35 checks at 0.35, 0.25, 0.15 and 0.05, then waits min(0.05, 0.1) and runs at
     * -0.05, for 0.35 in total.
     */
    public static void runWhenAdLoaded(Point adPoint, Runnable callback, float maxWait) {
        if (maxWait <= 0 || adsDisabled || CheatCodes.testingVenues || adPoint.getAdPoint().isInterstitialAdReady()) {
            callback.run();
        } else {
            Director.runOnMainThread("runWhenAdLoaded", () -> runWhenAdLoaded(adPoint, callback, maxWait - 0.1f), Math.min(maxWait, 0.1f));
        }
    }

    private static Point remapPoint(SaveGame saveGame, Point point) {
        return remapPoint(saveGame, point, null);
    }

    /**
     * A null mapping keeps the original point; with requireType set, a mapping to another type is
     * logged and ignored. For example, watchAd remapping INSUFFICIENT_PINS (REWARDED) to
     * TOURNAMENT_GAME_ENDED (EXTERNAL) falls back to INSUFFICIENT_PINS.
     */
    private static Point remapPoint(SaveGame saveGame, Point point, AdPointType requireType) {
        Point mappedPoint = delegate.remapAdPoint(saveGame, point);
        if (mappedPoint == null) {
            return point;
        }
        if (requireType != null && mappedPoint.type != requireType) {
            FirebaseCrashlytics.getInstance().log(
                    String.format("Attempt to map point %s (type=%s) to incompatible point %s (type=%s). This is not allowed; using original point instead.", point, point.type, mappedPoint, mappedPoint.type));
            return point;
        }
        return mappedPoint;
    }

    /**
     * Tries to show an interstitial at a game event; onComplete runs immediately whenever nothing
     * is shown, and otherwise runs after the ad finishes.
     */
    public static void hitAdPoint(SaveGame saveGame, Point adPoint, Runnable onComplete) {
        if (adsDisabled || CheatCodes.testingVenues) {
            runIfNotNull(onComplete);
            return;
        }

        if (adShowing) {
            FirebaseCrashlytics.getInstance().log("Not showing ad because ad is already showing");
            runIfNotNull(onComplete);
            return;
        }

        // Remapped before the policy check, so the delegate judges the point that will actually be
        // shown; the tonsOfAds cheat skips that check.
        adPoint = remapPoint(saveGame, adPoint);
        if (!CheatCodes.tonsOfAds) {
            if (!delegate.shouldDisplayAdPoint(saveGame, adPoint)) {
                runIfNotNull(onComplete);
                return;
            }
        }

        final Point effectiveAdPoint = adPoint;

        // Loading is requested even when the ad is then skipped, so a later hit may find it ready.
        effectiveAdPoint.getAdPoint().requestInterstitialAd();

        // Build flag skipInterstitialAds stops showing but not loading.
        boolean showInterstitialAds = !Layout.getBuild().getDictionary("buildflags").getBoolean("skipInterstitialAds");
        adShowing = false;
        if (showInterstitialAds && enoughTimeElapsedSinceLastAd()) {
            InterstitialAdPoint point = effectiveAdPoint.getAdPoint();
            if (point.isInterstitialAdReady()) {
                FirebaseCrashlytics.getInstance().log(String.format("Showing ad from %s via %s", point.getCurrentMediatedAdNetwork(), point.getCurrentAdType()));
            }
            if (effectiveAdPoint.shouldLogAdPointHit) {
                Analytics.logEventWithTarget("Ad Point Hit", 2, point.getAdPointName(), "adPoint");
            }
            // When the show starts, onComplete is deferred to this callback, which also reports
            // the display to the delegate, clears adShowing and restarts the gap timer.
            adShowing = point.showInterstitialAd(() -> {
                delegate.displayedAdPoint(saveGame, effectiveAdPoint);
                adShowing = false;
                runIfNotNull(onComplete);
                updateLastAdWatchedTime();
            });
            // Nothing was shown, so onComplete must run here or the caller would wait forever.
            if (!adShowing) {
                FirebaseCrashlytics.getInstance().log("Not showing ad because ad is not ready");
                // Missing-ad analytics are skipped for the three names listed; all other points
                // are reported with the connection type.
                if (!point.getAdPointName().equals("app_launch") && !point.getAdPointName().equals("new_user_promo") && !point.getAdPointName().equals("special_offer")) {
                    int connectionType = Reachability.getCurrentConnectionType();
                    String connectivityValue;
                    switch (connectionType) {
                        case Reachability.TYPE_NONE:
                            connectivityValue = "NONE";
                            break;
                        case Reachability.TYPE_UNKNOWN:
                            connectivityValue = "UNKNOWN";
                            break;
                        case Reachability.TYPE_WIFI:
                            connectivityValue = "WIFI";
                            break;
                        default:
                            connectivityValue = "WWAN";
                            break;
                    }
                    Analytics.logEvent("No Interstitial Ad Available",
                            connectivityValue,
                            "connectivity",
                            AdmobManager.initializationCompleted ? "true" : "false",
                            "initializationCompleted",
                            AdmobManager.initializationDurationMillis,
                            "initializationDuration",
                            AdmobManager.preloadStarted ? "true" : "false",
                            "preloadStarted");
                }
                runIfNotNull(onComplete);
            }
        } else {
            FirebaseCrashlytics.getInstance().log("Purposely not showing interstitial ad");
            runIfNotNull(onComplete);
        }
    }

    /**
     * True when today's rewarded-ad count has reached the store's videoAdLimit or when the minimum
     * gap has not passed. A limit of -1 (the default) means no cap; with a limit of 3 and 3 ads
     * seen today it returns true. Needs a loaded save game.
     */
    public static boolean reachedLimit() {
        SaveGame saveGame = SaveManager.getInstance().getCurrentSaveGame();
        Date currentDate = TimeUtils.beginningOfDayForDate(TimeUtils.currentDate());

        Date seenDay = saveGame.discardableData.adManager.seenDay;
        SecureValue adsSeen = saveGame.discardableData.adManager.adsSeen;

        // Any different day start, including an earlier one, resets the counter to 0 and stores
        // the new day.
        if (currentDate.compareTo(seenDay) != 0) {
            saveGame.discardableData.adManager.seenDay = currentDate;
            adsSeen.set(0);
        }

        Dictionary economyAdjustments = StoreData.getStoreData().getDictionary("economyAdjustments", true);
        int limit = economyAdjustments.getInt("videoAdLimit", -1);

        if (limit >= 0 && limit <= adsSeen.get()) {
            return true;
        } else {
            return !enoughTimeElapsedSinceLastAd();
        }
    }

    /**
     * Example: last ad at 100.0 s with a 1.0 s gap gives true from 101.0 s onward.
     */
    private static boolean enoughTimeElapsedSinceLastAd() {
        return mostRecentAdWatchTimeSeconds + minSecondsBetweenAds <= TimeUtils.currentTime() / 1000.0;
    }

    /**
     * Passed as the show callback for rewarded ads and called after interstitials finish.
     */
    public static void updateLastAdWatchedTime() {
        mostRecentAdWatchTimeSeconds = TimeUtils.currentTime() / 1000.0;
    }

    private static void runIfNotNull(Runnable r) {
        if (r != null) {
            r.run();
        }
    }

    /**
     * Null until initializeAdManager runs with ads enabled.
     */
    public static BannerAdPoint getBannerAdPoint() {
        return bannerAdPoint;
    }

    public static boolean getHasProShopBannerAd() {
        return bannerAdPoint != null;
    }

    /**
     * REWARDED points get the rewarded unit ID and the incentivized flag, EXTERNAL points the
     * interstitial unit ID, and HOUSE points a null unit ID.
     */
    public enum AdPointType {
        EXTERNAL,
        REWARDED,
        HOUSE
    }

    /**
     * Each constant builds its InterstitialAdPoint when the enum loads; setOverrides may later
     * swap that object, so callers should fetch it through getAdPoint each time.
     */
    public enum Point {
        APP_LAUNCH("app_launch", AdPointType.HOUSE, "ConcreteAdInterstitial", true),
        TOURNAMENT_GAME_ENDED("tournament_game_ended", AdPointType.EXTERNAL, "AdMobInterstitial", false),
        QUICKPLAY_GAME_ENDED("quickplay_game_ended", AdPointType.EXTERNAL, "AdMobInterstitial", false),
        MULTIPLAYER_GAME_ENDED_POORLY("multiplayer_game_ended_poorly", AdPointType.EXTERNAL, "AdMobInterstitial", false),
        MULTIPLAYER_GAME_ENDED_WELL("multiplayer_game_ended_well", AdPointType.EXTERNAL, "AdMobInterstitial", false),
        INSUFFICIENT_PINS("insufficient_pins", AdPointType.REWARDED, "AdMobVideo", false),
        PROSHOP_WATCH_VIDEO("proshop_watch_video", AdPointType.REWARDED, "AdMobVideo", false),
        RESPIN_WATCH_VIDEO("respin_watch_video", AdPointType.REWARDED, "AdMobVideo", false),
        MULLIGAN_WATCH_VIDEO("mulligan_watch_video", AdPointType.REWARDED, "AdMobVideo", false),
        NEW_USER_PROMO("new_user_promo", AdPointType.HOUSE, "ConcreteAdInterstitial", false),
        SKIP_CHALLENGE_WATCH_VIDEO("skip_challenge_watch_video", AdPointType.REWARDED, "AdMobVideo", false),
        ONLINE_TOURNAMENT_ENTRY("contest_entry", AdPointType.REWARDED, "AdMobVideo", false),
        PROGRESSIVE_TOURNAMENT("progressive_tournament", AdPointType.EXTERNAL, "AdMobInterstitial", false),
        SPECIAL_OFFER("special_offer", AdPointType.HOUSE, "ConcreteAdInterstitial", false);

        /**
         * Stable key used both for override lookup in the config dictionary and for name matching.
         */
        String originalAdPointName;

        AdPointType type;
        String typeString;
        InterstitialAdPoint adPoint;
        boolean shouldLogAdPointHit;

        /**
         * Returns null for HOUSE points.
         */
        public static String AdUnitIDForAdType(AdPointType pointType) {
            if (pointType == AdPointType.REWARDED) {
                return RewardedAdUnitID;
            } else if (pointType == AdPointType.EXTERNAL) {
                return InterstitialAdUnitID;
            } else {
                return null;
            }
        }

        public static final String InterstitialAdUnitID = "<INTERSTITIAL_AD_UNIT_ID>";
        public static final String RewardedAdUnitID = "<REWARDED_AD_UNIT_ID>";

        public static final int BufferSize = 5;

        /**
         * The incentivized flag passed to InterstitialAdPoint is true only for REWARDED points.
         */
        private Point(String name, AdPointType type, String typeString, boolean shouldLogAdPointHit) {
            this.type = type;
            this.typeString = typeString;
            originalAdPointName = name;
            adPoint = new InterstitialAdPoint(name, typeString, type == AdPointType.REWARDED, AdUnitIDForAdType(type));
            this.shouldLogAdPointHit = shouldLogAdPointHit;
        }

        public AdPointType getAdType() {
            return type;
        }

        public String getTypeString() {
            return typeString;
        }

        public InterstitialAdPoint getAdPoint() {
            return adPoint;
        }

        /**
         * Null when the current config has no override for this point.
         */
        String overrideAdPointName;

        /**
         * Compares against originalAdPointName and against any name set through setOverrides.
         */
        public static Point getAdPointForName(String adPointName) {
            // Linear scan in declaration order; the first match wins and null is returned when
            // nothing matches.
            for (Point adPoint : Point.values()) {
                if (adPoint.originalAdPointName.equals(adPointName) || (adPoint.overrideAdPointName != null && adPoint.overrideAdPointName.equals(adPointName))) {
                    return adPoint;
                }
            }
            return null;
        }

        /**
         * For each point there are three cases: a new or changed override builds a fresh
         * InterstitialAdPoint under that name; a removed override rebuilds it under the original
         * name; an unchanged or absent override keeps the current object. Example: applying
         * {"tournament_game_ended": "x"} twice builds only once, and a later dictionary without
         * that key reverts it.
         */
        public static void setOverrides(Dictionary overrides) {
            for (Point adPoint : Point.values()) {
                String overrideValue = overrides.getString(adPoint.originalAdPointName, null);
                if (overrideValue != null && !overrideValue.equals(adPoint.overrideAdPointName)) {
                    adPoint.adPoint = new InterstitialAdPoint(overrideValue, adPoint.getTypeString(), adPoint.type == AdPointType.REWARDED ? true : false, AdUnitIDForAdType(adPoint.type));
                } else if (adPoint.overrideAdPointName != null && overrideValue == null) {
                    adPoint.adPoint = new InterstitialAdPoint(adPoint.originalAdPointName, adPoint.getTypeString(), adPoint.type == AdPointType.REWARDED ? true : false, AdUnitIDForAdType(adPoint.type));
                }
                // Stored unconditionally, so a missing key clears any earlier override.
                adPoint.overrideAdPointName = overrideValue;
            }
        }

        public static List<Point> GetInterstitialAdPoints() {
            // HOUSE points (APP_LAUNCH, NEW_USER_PROMO, SPECIAL_OFFER) appear in neither this list
            // nor the rewarded one.
            return Arrays.asList(TOURNAMENT_GAME_ENDED, PROGRESSIVE_TOURNAMENT, MULTIPLAYER_GAME_ENDED_POORLY, MULTIPLAYER_GAME_ENDED_WELL, QUICKPLAY_GAME_ENDED);
        }

        public static List<Point> GetRewardedAdPoints() {
            return Arrays.asList(RESPIN_WATCH_VIDEO, PROSHOP_WATCH_VIDEO, INSUFFICIENT_PINS, MULLIGAN_WATCH_VIDEO, ONLINE_TOURNAMENT_ENTRY, SKIP_CHALLENGE_WATCH_VIDEO);
        }
    }

    /**
     * Returns enum constant names such as "APP_LAUNCH" in declaration order, not ad point names
     * such as "app_launch".
     */
    public static String[] getAdPointNames() {
        Point[] adPointValues = Point.values();
        String[] adPointNames = new String[adPointValues.length];
        int i = 0;
        for (Point adPoint : adPointValues) {
            adPointNames[i++] = adPoint.name();
        }
        return adPointNames;
    }

    /**
     * The slot is cleared before the listener is queued, so a second event for the same point
     * finds nothing. The listener runs once SaveManager is ready; the return value tells
     * adLoadFailed whether a user was waiting.
     */
    static boolean deliverCallback(Point pointHit, WatchAdResult result) {
        WatchAdResultListener callback = callbacks[pointHit.ordinal()];
        if (callback != null) {
            FirebaseCrashlytics.getInstance().log("AdManager.watchAd: delivering callback for " + pointHit + ": (" + pointHit.adPoint.getCurrentAdType() + ", " + result + ")");
            callbacks[pointHit.ordinal()] = null;
            SaveManager.runWhenReady(() -> {
                // The network name is read from the point's current ad type when the deferred
                // listener runs.
                callback.watchAdFinished(SaveManager.getInstance().getCurrentSaveGame(), pointHit.adPoint.getCurrentAdType(), result);
            });
            return true;
        }
        FirebaseCrashlytics.getInstance().log("Admanager.watchAd: no callback to deliver for " + pointHit + ": (" + (pointHit.adPoint != null ? pointHit.adPoint.getCurrentAdType() : "null adPoint") + ", " + result + ")");
        return false;
    }

    public static void preloadAd(final SaveGame saveGame, Point pointHit) {
        // No type requirement, so the delegate may redirect a preload to a point of any type.
        Point effectivePointHit = remapPoint(saveGame, pointHit);
        effectivePointHit.getAdPoint().requestInterstitialAd();
    }

    /**
     * Flow: remap to a REWARDED point, register the listener (handleWatchAdCallback by default),
     * attach IncentivizedAdDelegate, request a load, then either report LIMIT_REACHED, show a
     * ready ad at once, or open a loading dialog that adDidReceiveAd or adLoadFailed later
     * resolves.
     */
    public static void watchAd(final SaveGame saveGame, Point pointHit, WatchAdResultListener onFinished) {
        FirebaseCrashlytics.getInstance().log("watch ad");
        IssueManager.LogIssue(IssueManager.IssueType.DATA_LOSS, "watch ad");

        pointHit = remapPoint(saveGame, pointHit, AdPointType.REWARDED);
        final Point effectivePointHit = pointHit;

        final WatchAdResultListener callback = onFinished != null ? onFinished : AdManager::handleWatchAdCallback;
        if (callbacks[effectivePointHit.ordinal()] != null) {
            FirebaseCrashlytics.getInstance().log("Replacing old callback with new one. Old callback will be canceled.");
            // The replaced listener is called right away with a null network name, not through
            // SaveManager.runWhenReady.
            callbacks[effectivePointHit.ordinal()].watchAdFinished(SaveManager.getInstance().getCurrentSaveGame(), null, WatchAdResult.CANCELED);
        }
        callbacks[effectivePointHit.ordinal()] = callback;

        if (incentivizedDelegate == null) {
            incentivizedDelegate = new IncentivizedAdDelegate();
        }
        effectivePointHit.getAdPoint().setDelegate(incentivizedDelegate);
        // Loading starts before the limit check, so it is requested even when the limit is hit.
        effectivePointHit.getAdPoint().requestInterstitialAd();
        if (!CheatCodes.tonsOfAds && reachedLimit()) {
            deliverCallback(effectivePointHit, WatchAdResult.LIMIT_REACHED);
            return;
        }

        if (effectivePointHit.getAdPoint().isInterstitialAdReady()) {
            InterstitialAdPoint adPoint = effectivePointHit.getAdPoint();
            Log.i("Ad %s ready from %s via %s, so showing it right away.", adPoint.getAdPointName(), adPoint.getCurrentMediatedAdNetwork(), adPoint.getCurrentAdType());
            FirebaseCrashlytics.getInstance().log(String.format("Ad %s ready from %s via %s, so showing it right away.", adPoint.getAdPointName(), adPoint.getCurrentMediatedAdNetwork(), adPoint.getCurrentAdType()));
            effectivePointHit.getAdPoint().showInterstitialAd(AdManager::updateLastAdWatchedTime);
        } else {
            Runnable onShowDialog = () -> {
                Log.i("Displaying ad loading dialog...");
                FirebaseCrashlytics.getInstance().log("Displaying ad loading dialog for " + effectivePointHit + ": (" + (effectivePointHit.adPoint != null ? effectivePointHit.adPoint.getCurrentAdType() : "null adPoint") + ")");
                // The dialog is stored before display so adDidReceiveAd and adLoadFailed can find
                // and dismiss it.
                waitingDialogs[effectivePointHit.ordinal()] = new LoadingDialog(null);
                LoadingDialog dialog = waitingDialogs[effectivePointHit.ordinal()];
                dialog.display(() -> {
                    // Only acts if this dialog is still the registered one; once dismissDialog has
                    // cleared the slot, closing it delivers no CANCELED.
                    if (waitingDialogs[effectivePointHit.ordinal()] == dialog) {
                        FirebaseCrashlytics.getInstance().log("Ad loading dialog canceled");
                        waitingDialogs[effectivePointHit.ordinal()] = null;
                        deliverCallback(effectivePointHit, WatchAdResult.CANCELED);
                    }
                });
            };
            // The dialog is built and shown on the main thread, directly when already there.
            if (Director.isMainThread()) {
                onShowDialog.run();
            } else {
                Director.runOnMainThread("displayDialog", onShowDialog);
            }
        }
    }

    /**
     * Default listener: COMPLETED awards 1 premium currency, CONTENT_UNAVAILABLE offers the Tapjoy
     * offer wall when the user picks OK, and LIMIT_REACHED shows the limit dialog; every result is
     * logged.
     */
    public static void handleWatchAdCallback(SaveGame saveGame, String adNetworkName, WatchAdResult result) {
        String logMessage = "none";
        switch (result) {
            case CANCELED:
                logMessage = "ad canceled";
                break;
            case CONTENT_UNAVAILABLE:
                logMessage = "ad content unavailable";
                // The dialog's result is compared right away, so showDialog must return the user's
                // choice.
                if (AnimationDialog.showDialog(saveGame, "Sorry", "No videos are available right now.", "View other offers for ^?", "View<", "Cancel") == DialogView.DialogResult.OK) {
                    TapjoyManager.tryShowOfferWall();
                }
                break;
            case NOT_COMPLETED:
                logMessage = "ad not completed";
                break;
            case COMPLETED:
                logMessage = "ad completed";
                saveGame.currency.premium.awardInGame(1, "ad:rewardedVideo");
                break;
            case LIMIT_REACHED:
                logMessage = "ad limit reached";
                showLimitReachedDialog(saveGame);
                break;
        }
        FirebaseCrashlytics.getInstance().log(logMessage);
        IssueManager.LogIssue(IssueManager.IssueType.DATA_LOSS, logMessage);
    }

    /**
     * Also called by default handling for LIMIT_REACHED; it has a single "Okay" button and no
     * second option.
     */
    public static void showLimitReachedDialog(SaveGame saveGame) {
        AnimationDialog.showDialog(saveGame, "Limit Reached", "No more video ads are available right now.", "Come back later for more.", "Okay", null);
    }
}
