/*
 * Supplies ad pacing values read from the ads section of the cached remote configuration on every
 * call, falling back to built-in defaults, and makes the random draws that thin interstitial and
 * promotional ads. The caller writes lastDisplayedAdTime after each display and compares it with
 * getTimeIntervalMillis to enforce spacing. Intervals are configured in seconds and returned in
 * milliseconds.
 */
package com.welronix.pbachallenge.util;

import com.welronix.util.ConfigManager;
import com.welronix.util.Dictionary;
import com.welronix.util.Random;

public class AdTimingManager {
    private static final String REMOTE_CONFIG_ADS_ROOT = "ads";

    private final String FIRST_TIME_INTERVAL_KEY = "firstTimeInterval";
    /**
     * In seconds: 120 seconds, two minutes after launch.
     */
    private final int FIRST_TIME_INTERVAL_DEFAULT = (2 * 60);
    private final String TIME_INTERVAL_KEY = "timeInterval";
    private final int TIME_INTERVAL_DEFAULT = 5;
    private final String MIN_GAMES_FOR_ADS_KEY = "minGamesForAds";
    private final int MIN_GAMES_FOR_ADS_DEFAULT = 5;

    private final String FREQUENCY_FOR_INTERSTITIALS_KEY = "frequencyForInterstitials";
    /**
     * Frequencies are compared against a random draw; a larger value lets more ads through.
     */
    private final float FREQUENCY_FOR_INTERSTITIALS_DEFAULT = 1.0f;
    private final String FREQUENCY_FOR_PROMOTIONALS_KEY = "frequencyForPromotionals";
    private final float FREQUENCY_FOR_PROMOTIONALS_DEFAULT = 1.0f;

    private final String AD_INFO_KEY = "adInfo";
    
    /**
     * Serve only as fallbacks passed to getIntValue; the configured value, when present, takes
     * precedence.
     */
    private int firstTimeInterval;
    private int timeInterval;
    private int minGamesForAds;

    /**
     * Written by the caller with elapsedRealtime after each display; 0 means no ad has been shown
     * yet.
     */
    public long lastDisplayedAdTime = 0;

    public AdTimingManager() {

        this.firstTimeInterval = FIRST_TIME_INTERVAL_DEFAULT;
        this.timeInterval = TIME_INTERVAL_DEFAULT;
        this.minGamesForAds = MIN_GAMES_FOR_ADS_DEFAULT;
    }

    /**
     * Looked up on every call so a refreshed configuration takes effect without recreating this
     * object; returns null when the ads section is absent.
     */
    private Dictionary getAdsDict() {
        Dictionary remoteConfig = ConfigManager.getCachedConfiguration();

        String rootKey = ConfigManager.getRootKey(REMOTE_CONFIG_ADS_ROOT);

        return remoteConfig.getDictionary(rootKey, false);
    }

    private float getFloatValue(String key, float defaultValue) {
        Dictionary adsDict = getAdsDict();
        return (adsDict != null) ? adsDict.getFloat(key, defaultValue) : defaultValue;
    }

    private int getIntValue(String key, int defaultValue) {
        Dictionary adsDict = getAdsDict();
        return (adsDict != null) ? adsDict.getInt(key, defaultValue) : defaultValue;
    }

    /*
     * @return the likelihood that interstitial ads should be displayed.
     */
    private float getFrequencyForInterstitials() {
        return getFloatValue(FREQUENCY_FOR_INTERSTITIALS_KEY, FREQUENCY_FOR_INTERSTITIALS_DEFAULT);
    }

    /*
     * @return the likelihood that promotional ads should be displayed.
     */
    private float getFrequencyForPromotionals() {
        return getFloatValue(FREQUENCY_FOR_PROMOTIONALS_KEY, FREQUENCY_FOR_PROMOTIONALS_DEFAULT);
    }

    /*
     * @return the minimum time which must elapse after app launch before showing an ad
     */
    public long getFirstTimeIntervalMillis() {
        // Multiplying by 1000L makes the result a long, so 120 seconds becomes 120,000 ms.
        return getIntValue(FIRST_TIME_INTERVAL_KEY, firstTimeInterval) * 1000L;
    }

    public long getTimeIntervalMillis() {
        return getIntValue(TIME_INTERVAL_KEY, timeInterval) * 1000L;
    }

    /**
     * Returned as a long, though the value comes from an int setting.
     */
    public long getMinGamesForAds() {
        return getIntValue(MIN_GAMES_FOR_ADS_KEY, minGamesForAds);
    }
    
    public boolean shouldDisplayIntersitialAd() {
        float frequency = getFrequencyForInterstitials();
        float random = Random.sharedRandom.nextFloat(0.0f, 1.0f);
        // The ad shows when the draw is at or below the frequency; with frequency 0.3, a draw of
        // 0.42 skips the ad and 0.15 shows it.
        return (random <= frequency);
    }

    public boolean shouldDisplayPromotionalAd() {
        float frequency = getFrequencyForPromotionals();
        float random = Random.sharedRandom.nextFloat(0.0f, 1.0f);
        // Independent of the interstitial draw; each call makes a fresh draw.
        return (random <= frequency);
    }
}
