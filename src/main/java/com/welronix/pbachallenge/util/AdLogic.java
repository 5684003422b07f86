/*
 * Decides when ads may be preloaded or shown, and swaps the tournament-end slot for a new-user
 * promo when store data configures one. initialize must run first: it creates the timing manager,
 * records the launch time and loads the promo conditions and purchase thresholds, and
 * shouldDisplayAdPoint refuses every point until it has run. Before showing, remapAdPoint may
 * substitute the promo and shouldDisplayAdPoint applies its gates in order; displayedAdPoint then
 * stamps the last-display time that later spacing checks read. Non-incentivized external ads are
 * withheld from users whose save game lists a recent purchase at or above a configured price.
 */
package com.welronix.pbachallenge.util;

import android.os.SystemClock;

import com.welronix.pbachallenge.game.CheatCodes;
import com.welronix.pbachallenge.game.ExpressionEvaluation;
import com.welronix.pbachallenge.game.StoreData;
import com.welronix.pbachallenge.userdata.SaveGame;
import com.welronix.pbachallenge.userdata.datastorage.TransactionData;
import com.welronix.system.Preferences;
import com.welronix.util.ConfigManager;
import com.welronix.util.Dictionary;
import com.welronix.util.Log;
import com.welronix.util.Notification;
import com.welronix.util.NotificationCenter;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.util.ArrayList;

/**
 * AdLogic is an implementation of AdManager.Delegate that contains the specifics of how the Delegate should behave.
 *
 */
public class AdLogic implements AdManager.Delegate {
    /**
     * Set from elapsedRealtime in initialize, a clock counted since boot that ignores wall-clock
     * changes, and used only for the after-launch delay gate.
     */
    private long launchTimeMillis;
    private AdTimingManager timingManager;
    /**
     * Both conditions stay null when store data has no new_user_promo entry, which makes
     * shouldLoadNewUserPromo and userIsEligibleForNewUserPromo return false.
     */
    private ExpressionEvaluation.Expression newUserPromoDisplayCondition;
    private ExpressionEvaluation.Expression newUserPromoLoadCondition;
    private long newUserPromoInterval;
    /**
     * These hold the defaults until storeDataChanged replaces them with store values.
     */
    private float minIAPCostToDisableAds = AdLogic.DEFAULT_MIN_IAP_COST_TO_DISABLE_ADS;
    private double iapDisableAdsDays = AdLogic.DEFAULT_IAP_DISABLE_ADS_DAYS;

    private static final String MINIMUM_REQUIRED_LEVEL_FOR_PROMOS_KEY = "minimumRequiredLevelForPromos";
    /**
     * This is now set through remote config: ads -> minimumRequiredLevelForPromos
     */
    private static final int DEFAULT_MINIMUM_REQUIRED_LEVEL_FOR_PROMOS = 5;
    private static final String NEW_USER_PROMO_TIME_PREF_KEY = "PBAAdManagerNewUserPromoTime";
    private static final float DEFAULT_MIN_IAP_COST_TO_DISABLE_ADS = 4.99f;
    private static final double DEFAULT_IAP_DISABLE_ADS_DAYS = 35;
    /**
     * This is for remote configuration
     */
    private static final String PRELOAD_ADS_KEY = "preload_ads";

    /**
     * Exception to be sent to crash reporter if AdLogic.shouldDisplayAdPoint is called before initialize
     */
    private static class AdLogicNotInitializedException extends Exception {
        private AdLogicNotInitializedException(String detailMessage) {
            super(detailMessage);
        }
    }

    /**
     * Set only at the end of initialize, after the timing manager and store-derived fields exist.
     */
    private boolean initialized;

    /**
     * Creates an instance of AdLogic. You must call {@link #initialize()} before using the instance.
     */
    public AdLogic() {
    }

    @Override
    public void initialize() {
        timingManager = new AdTimingManager();
        launchTimeMillis = SystemClock.elapsedRealtime();

        NotificationCenter.getDefaultCenter().addObserver(AdManager.class, "storeDataChanged", "StoreDataChanged", null);

        // Called once directly so the promo conditions and purchase thresholds are filled from
        // current store data before initialized becomes true.
        storeDataChanged(null);

        initialized = true;
    }

    private void storeDataChanged(Notification notification) {
        Dictionary storeData = StoreData.getStoreData();
        Dictionary adsData = storeData.getDictionary("specialAds", false);

        // Each level of lookup may be null; every later field falls back to its default instead of
        // failing.
        Dictionary newUserAdInfo = adsData == null ? null : adsData.getDictionary("new_user_promo", false);

        newUserPromoDisplayCondition = newUserAdInfo == null ? null : ExpressionEvaluation.parseExpression(newUserAdInfo, "displayCondition");
        newUserPromoLoadCondition = newUserAdInfo == null ? null : ExpressionEvaluation.parseExpression(newUserAdInfo, "loadCondition");

        // Default is 10 days, 10 × 24 × 60 × 60 = 864,000 seconds.
        long minIntervalSeconds = newUserAdInfo == null ? (10 * 24 * 60 * 60L) : newUserAdInfo.getLong("minInterval", (10 * 24 * 60 * 60L));

        // Converted to milliseconds for comparison with timestamps: 864,000 s becomes 864,000,000
        // ms.
        newUserPromoInterval = minIntervalSeconds * 1000;

        Dictionary adLogicData = storeData.getDictionary("adLogic", false);
        // Without an adLogic entry both values return to defaults (4.99 and 35), so a removed
        // setting does not keep an older store value.
        minIAPCostToDisableAds = adLogicData != null ? adLogicData.getFloat("minimumIAPCostToDisableAds", DEFAULT_MIN_IAP_COST_TO_DISABLE_ADS) : DEFAULT_MIN_IAP_COST_TO_DISABLE_ADS;
        iapDisableAdsDays = adLogicData != null ? adLogicData.getDouble("iapDisableAdsDays", DEFAULT_IAP_DISABLE_ADS_DAYS) : DEFAULT_IAP_DISABLE_ADS_DAYS;
    }

    @Override
    public void preloadAdsBeforeLaunch() {
        // Requested without the external-ad, config or funnel checks that preloadAdsAfterLaunch
        // applies.
        AdManager.Point.APP_LAUNCH.adPoint.requestInterstitialAd();
        AdManager.Point.SPECIAL_OFFER.adPoint.requestInterstitialAd();
    }

    @Override
    public void preloadAdsAfterLaunch(SaveGame saveGame) {
        // The preload_ads switch defaults to true when the configuration lacks it.
        boolean shouldPreloadeAds = ConfigManager.getCachedConfiguration().getBoolean(ConfigManager.getRootKey(PRELOAD_ADS_KEY), true);
        // The cheat flag forces external preloading; otherwise the user must be eligible for
        // external ads, preloading must be on and the isInNewUserFunnel preference must be false.
        boolean shouldPreloadExternal = CheatCodes.tonsOfAds || ((shouldShowExternalAds(saveGame) && shouldPreloadeAds && !Preferences.getSharedPreferences().getBoolean(
                "isInNewUserFunnel")));

        AdManager.Point[] pointsToPreload = new AdManager.Point[] { AdManager.Point.TOURNAMENT_GAME_ENDED, AdManager.Point.QUICKPLAY_GAME_ENDED,
                AdManager.Point.MULTIPLAYER_GAME_ENDED_POORLY, AdManager.Point.MULTIPLAYER_GAME_ENDED_WELL, AdManager.Point.PROSHOP_WATCH_VIDEO, AdManager.Point.RESPIN_WATCH_VIDEO,
                AdManager.Point.PROGRESSIVE_TOURNAMENT };

        // Points whose type matches none of the three branches are not requested here.
        for (AdManager.Point point : pointsToPreload) {
            // House ads are always preloaded; external ads only when allowed, rewarded ads only when preloading is enabled.
            AdManager.AdPointType adPointType = point.getAdType();
            if (adPointType == AdManager.AdPointType.HOUSE || (adPointType == AdManager.AdPointType.EXTERNAL && shouldPreloadExternal)
                    || (adPointType == AdManager.AdPointType.REWARDED && shouldPreloadeAds)) {
                point.adPoint.requestInterstitialAd();
            }
        }
    }

    @Override
    public void preloadTournamentEndedAd(SaveGame saveGame) {
        // Only one ad is requested: the promo when its load condition holds (and it is not already
        // ready), otherwise the ordinary tournament-end ad.
        if (shouldLoadNewUserPromo(saveGame)) {
            if (!AdManager.Point.NEW_USER_PROMO.adPoint.isInterstitialAdReady()) {
                AdManager.Point.NEW_USER_PROMO.adPoint.requestInterstitialAd();
            }
        } else {
            AdManager.Point.TOURNAMENT_GAME_ENDED.adPoint.requestInterstitialAd();
        }
    }

    /**
     * Any nonzero evaluation counts as true; a missing condition means the promo is never loaded
     * this way.
     */
    private boolean shouldLoadNewUserPromo(SaveGame saveGame) {
        if (newUserPromoLoadCondition == null)
            return false;

        ExpressionEvaluation.Context expressionEvaluationContext = new ExpressionEvaluation.Context();
        expressionEvaluationContext.saveGame = saveGame;

        return newUserPromoLoadCondition.evaluate(expressionEvaluationContext) != 0;
    }

    private boolean userIsEligibleForNewUserPromo(SaveGame saveGame) {
        if (newUserPromoDisplayCondition == null)
            return false;

        ExpressionEvaluation.Context expressionEvaluationContext = new ExpressionEvaluation.Context();
        expressionEvaluationContext.saveGame = saveGame;

        return newUserPromoDisplayCondition.evaluate(expressionEvaluationContext) != 0;
    }

    /**
     * When the promo is not ready this requests it and returns false, so a later call can succeed
     * once loading finishes.
     */
    private boolean canShowNewUserPromoNow() {
        if (!AdManager.Point.NEW_USER_PROMO.adPoint.isInterstitialAdReady()) {
            AdManager.Point.NEW_USER_PROMO.adPoint.requestInterstitialAd();
            return false;
        }

        long lastNewUserPromoPrefTime = Preferences.getSharedPreferences().getLong(AdLogic.NEW_USER_PROMO_TIME_PREF_KEY);

        // no time recorded means the promo has never been shown
        if (lastNewUserPromoPrefTime == 0)
            return true;

        // With the default 10-day interval, a promo last shown 11 days earlier passes and one
        // shown 9 days earlier does not.
        return (TimeUtils.bestGuessCurrentTimestamp() - lastNewUserPromoPrefTime) > newUserPromoInterval;
    }

    @Override
    public AdManager.Point remapAdPoint(SaveGame saveGame, AdManager.Point point) {
        // Only the tournament-end point is remapped, and only when the display condition holds and
        // the promo is ready and past its interval; every other point is returned unchanged.
        if (point == AdManager.Point.TOURNAMENT_GAME_ENDED) {
            if (userIsEligibleForNewUserPromo(saveGame) && canShowNewUserPromoNow()) {
                return AdManager.Point.NEW_USER_PROMO;
            }
        }
        return point;
    }

    @Override
    public boolean shouldDisplayAdPoint(SaveGame saveGame, AdManager.Point point) {
        // Reports the misuse to Crashlytics rather than throwing, and refuses the ad.
        if (!initialized) {
            FirebaseCrashlytics.getInstance().recordException(new AdLogicNotInitializedException("shouldDisplayAdPoint was called before AdLogic was initialized"));
            return false;
        }

        if (point.getAdType() == AdManager.AdPointType.EXTERNAL && !shouldShowExternalAds(saveGame)) {
            Log.d("Not showing ad %s because it is a non-incentivized external ad and this user shouldn't be shown such ads.", point);
            return false;
        }

        // Gates run in a fixed order and the first failing one logs its reason and returns false.
        long now = SystemClock.elapsedRealtime();
        // App launch and special offer skip this gate; with the default 120-second setting, other
        // points wait two minutes after initialize.
        if (point != AdManager.Point.APP_LAUNCH && point != AdManager.Point.SPECIAL_OFFER
                && (launchTimeMillis + timingManager.getFirstTimeIntervalMillis()) > now) {
            Log.d("Not showing ad %s because first time millis not met yet.", point);
            return false;
        }

        long lastDisplayedAdTime = timingManager.lastDisplayedAdTime;
        // A zero time means nothing was displayed since initialize, so the spacing check is
        // skipped; special offers ignore spacing entirely. Default spacing is 5 seconds.
        if (point != AdManager.Point.SPECIAL_OFFER && lastDisplayedAdTime != 0 && (lastDisplayedAdTime + timingManager.getTimeIntervalMillis()) > now) {
            Log.d("Not showing ad %s because time interval not met yet. Remaining time in millis: " + (lastDisplayedAdTime + timingManager.getTimeIntervalMillis() - now), point);
            return false;
        }

        // With the default of 5, a user with 4 completed games sees no ads at any point.
        int gamesPlayed = NewUserHandler.getGamesPlayed();
        if (gamesPlayed < timingManager.getMinGamesForAds()) {
            Log.d("Not enough games played to show ad %s. gamesPlayed: " + gamesPlayed + "  games needed: " + timingManager.getMinGamesForAds(), point);
            return false;
        }

        // Game-ended and progressive-tournament points are subject to the random interstitial
        // thinning.
        if ((point == AdManager.Point.TOURNAMENT_GAME_ENDED) || (point == AdManager.Point.QUICKPLAY_GAME_ENDED) || (point == AdManager.Point.PROGRESSIVE_TOURNAMENT)
                || (point == AdManager.Point.MULTIPLAYER_GAME_ENDED_POORLY) || (point == AdManager.Point.MULTIPLAYER_GAME_ENDED_WELL)) {
            if (!timingManager.shouldDisplayIntersitialAd()) {
                Log.d("Not showing interstitial ad %s because it was determined by chance to be skipped.", point);
                return false;
            }
        } else if (point == AdManager.Point.APP_LAUNCH || point == AdManager.Point.SPECIAL_OFFER) {
            // App launch and special offer are blocked for low-level users who have unlocked the
            // pro shop.
            if (shouldDisablePromoAdForNewUser(saveGame)) {
                Log.d("Not showing promotional ad %s because the user is not a high enough level,", point);
                return false;
            }
        }

        // The new-user promo, app launch and special offer pass a separate random draw against the
        // promotional frequency.
        if (point == AdManager.Point.NEW_USER_PROMO || point == AdManager.Point.APP_LAUNCH || point == AdManager.Point.SPECIAL_OFFER) {
            if (!timingManager.shouldDisplayPromotionalAd()) {
                Log.d("Not showing promotional ad %s because it was determined by chance to be skipped.", point);
                return false;
            }
        }

        return true;
    }

    @Override
    public void displayedAdPoint(SaveGame saveGame, AdManager.Point point) {
        // Uses the same boot-based clock as the spacing gate; the promo time below is persisted,
        // so its interval survives app restarts.
        timingManager.lastDisplayedAdTime = SystemClock.elapsedRealtime();
        if (point == AdManager.Point.NEW_USER_PROMO) {
            // Stored as a wall-clock timestamp because canShowNewUserPromoNow compares it across
            // launches.
            Preferences.getSharedPreferences().set(AdLogic.NEW_USER_PROMO_TIME_PREF_KEY, TimeUtils.bestGuessCurrentTimestamp());
        }
    }

    /**
     * Returns true if the user should not see promotional advertisements (Special offer and app launch) because they are not geared towards new users
     *
     * This applies to users that have fewer than the minimum required level for Pro Shop promos who have unlocked the Pro Shop
     * @param saveGame The user's current save game
     * @return True if the user should not see promotional advertisements
     */
    public static boolean shouldDisablePromoAdForNewUser(SaveGame saveGame) {
        // Users who have not unlocked the pro shop always return false, whatever their level.
        if (!saveGame.menuLockingManager.proShopUnlocked())
            return false;

        // With the default minimum of 5, a level-3 user with the pro shop unlocked gets true and
        // promos are disabled.
        int minimumRequiredLevel = (ConfigManager.getCachedConfiguration().getDictionary(ConfigManager.getRootKey("ads"), true)).getInt(
                AdLogic.MINIMUM_REQUIRED_LEVEL_FOR_PROMOS_KEY, AdLogic.DEFAULT_MINIMUM_REQUIRED_LEVEL_FOR_PROMOS);

        return saveGame.experienceManager.getLevel() < minimumRequiredLevel;
    }

    /**
     * Returns whether or not the user should be shown advertisements generated from external providers that do not come with incentives to watch the whole video. Such advertisements
     * should only be shown to users who haven't made a purchase of at least minIAPCostToDisableAds in the last iapDisableAdsDays days.
     */
    protected boolean shouldShowExternalAds(SaveGame saveGame) {
        ArrayList<TransactionData> txns = saveGame.mergeableData.getTransactions();
        // The day count is multiplied as a double before the cast, so 35 days yields 3,024,000,000
        // ms without int overflow.
        long iapDisableAdsMillis = (long) (iapDisableAdsDays * 24 * 60 * 60 * 1000);
        long cutoffTimeMillis = TimeUtils.bestGuessCurrentTimestamp() - iapDisableAdsMillis;
        for (TransactionData txn : txns) {
            // Transactions without a date are ignored; a 4.99 purchase 10 days ago, with defaults,
            // stops external ads for the remaining 25 days.
            if (txn.priceInUSD >= minIAPCostToDisableAds && txn.transactionDate != null && txn.transactionDate.getTime() >= cutoffTimeMillis) {
                return false;
            }
        }
        return true;
    }
}
