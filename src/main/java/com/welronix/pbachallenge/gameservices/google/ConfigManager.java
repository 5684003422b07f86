/*
 * Fetches Firebase Remote Config, builds it into a nested Dictionary, caches it on disk through
 * ConfigCache and hands it to waiting callbacks. Requests are queued under a lock, and only one
 * arriving while no fetch runs starts one; the chain sets defaults, then the minimum fetch
 * interval, then fetches and activates. Each fetch that reaches finishFetchingConfiguration posts
 * a notification that configLoaded receives, which reads the next fetch interval from the config
 * itself. A build number change replaces the disk cache with an empty dictionary and forces a
 * refetch.
 */
package com.welronix.pbachallenge.gameservices.google;

import com.welronix.pbachallenge.MainApplication;
import com.welronix.pbachallenge.R;
import com.welronix.pbachallenge.util.TimeUtils;
import com.welronix.system.Preferences;
import com.welronix.system.Reachability;
import com.welronix.system.analytics.Analytics;
import com.welronix.ui.Director;
import com.welronix.util.Dictionary;
import com.welronix.util.Log;
import com.welronix.util.Notification;
import com.welronix.util.NotificationCenter;
import com.welronix.util.RunnableWith1Parameter;
import com.google.android.gms.tasks.Task;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.google.firebase.remoteconfig.FirebaseRemoteConfigFetchThrottledException;
import com.google.firebase.remoteconfig.FirebaseRemoteConfigSettings;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;

public class ConfigManager extends com.welronix.util.ConfigManager {
    public static final String FIREBASE_CACHE_EXPIRATION_KEY = "FirebaseCacheExpiration";
    //Number of seconds between checking for updated configurations.
    private static final int DEFAULT_CACHE_EXPIRATION_SEC = 60 * 60; //one hour
    private static final int MINIMUM_REFRESH_INTERVAL = 5 * 60;

    private final Object lock = new Object();
    private List<RunnableWith1Parameter<Dictionary>> callbacks;
    /**
     * True from the first queued request until the main-thread delivery in
     * finishFetchingConfiguration, or until defaults or settings fail to apply.
     */
    private boolean refreshingData;
    static final String TAG = "ConfigManager";

    private ConfigCache cachedConfig;

    /**
     * Static, so the interval and the override lock are shared by every instance.
     */
    private static int cacheExpirationSec = DEFAULT_CACHE_EXPIRATION_SEC;
    private static boolean cacheExpirationOverrideAllowed = true;
    /**
     * False until the stored build number has been checked against the running one or a fresh
     * config has been fetched.
     */
    private boolean configValid;

    public ConfigManager() {
        callbacks = new ArrayList<>();
        Reachability.startNotifier();
        checkCachedConfigValidity();
        fetchConfiguration();
        NotificationCenter.getDefaultCenter().addObserver(this, "configLoaded", "ConfigManagerNewConfigLoaded", null);
    }

    @Override
    protected void loadConfigurationI(final RunnableWith1Parameter<Dictionary> callback) {
        if(callback == null) {
            Log.tagW(TAG, "Null callback passed to loadConfigurationI. Not getting the configuration.");
            return;
        }
        boolean alreadyFetching;

        synchronized(lock) {
            callbacks.add(callback);
            // Read and set in one locked step so that only the first of concurrent callers sees
            // false and starts a fetch; the rest wait for the shared reply.
            alreadyFetching = refreshingData;
            refreshingData = true;
        }

        if(!alreadyFetching) {
            fetchConfiguration();
        }
    }

    private void fetchConfiguration() {
        final FirebaseRemoteConfig remoteConfig = FirebaseRemoteConfig.getInstance();
        // The ConfigManagerTest preference forces a zero minimum interval, so every fetch goes to
        // the server instead of reusing recently fetched values.
        final int cacheExpiration = (Preferences.getSharedPreferences().getBoolean("ConfigManagerTest")) ? 0 : cacheExpirationSec;
        Analytics.logEvent("Before Remote Config Update", Reachability.getApproximateSpeedOfCurrentConnection() >= 1000, "goodInternet");
        Log.tagD(TAG, "Starting fetch. Cache Expiration = %d", cacheExpiration);

        //Set configuration defaults first. Config settings (primarily cache time) are only set once that succeeds.
        remoteConfig.setDefaultsAsync(R.xml.remote_config_defaults).addOnCompleteListener((Task<Void> task) -> {
            if (task.isSuccessful()) {
                remoteConfig.setConfigSettingsAsync(  new FirebaseRemoteConfigSettings.Builder()
                        .setMinimumFetchIntervalInSeconds( cacheExpiration ).build())
                        .addOnCompleteListener(settingsTask -> {
                            if(settingsTask.isSuccessful()) {
                                //only fetch config data if the settings were applied
                                doFetchConfiguration(remoteConfig);
                            } else {
                                Log.tagE(TAG, "Failed to set remote config settings", settingsTask.getException());
                                synchronized (lock) {
                                    // Queued callbacks stay in the list and are run when a later
                                    // fetch finishes.
                                    refreshingData = false;
                                }
                            }
                        });
            } else {
                Log.tagE(TAG, "Failed to set remote config defaults", task.getException());
                synchronized (lock) {
                    refreshingData = false;
                }
            }
        });


    }

    private void doFetchConfiguration(final FirebaseRemoteConfig remoteConfig) {
        remoteConfig.fetchAndActivate().addOnCompleteListener((Task<Boolean> task) -> {
            if(task.isSuccessful()) {
                Log.tagD(TAG, "Fetch Succeeded");
                // Parsing and caching are moved to the main thread instead of running in the
                // completion listener.
                Director.runOnMainThread("handleSuccessfulFetch", () -> handleSuccessfulFetch(remoteConfig));
            } else {
                Log.tagE(TAG, "Fetch failed", task.getException());
                if(task.getException() instanceof FirebaseRemoteConfigFetchThrottledException) {
                    FirebaseRemoteConfigFetchThrottledException e = (FirebaseRemoteConfigFetchThrottledException) task.getException();
                    Log.tagD(TAG, "Fetch throttled. throttleEndTimeMillis = " + e.getThrottleEndTimeMillis());
                }
                // Throttling and every other failure end the same way: no config, and the
                // exception text as the error.
                finishFetchingConfiguration(null, "Exception = " + task.getException());
            }
        });
    }

    private void handleSuccessfulFetch(FirebaseRemoteConfig remoteConfig) {
        Set<String> keys = remoteConfig.getKeysByPrefix("");
        if(keys.size() == 0) {
            finishFetchingConfiguration(null, "No config data");
            return;
        }

        List<String> sortedKeys = new ArrayList<>(keys);
        // Sorting fixes the order in which keys are added, so the same remote values are built up
        // the same way on every fetch.
        Collections.sort(sortedKeys);

        Dictionary newConfig = new Dictionary();
        for(String key: sortedKeys) {
            FirebaseRemoteConfigUtil.addToDictionary(newConfig, key, remoteConfig.getString(key));
        }
        Log.tagD(TAG, "Finished parsing config.");

        finishFetchingConfiguration(newConfig, null);
    }

    //caches a newly fetched config (if any) and delivers the reply to all pending callbacks on the main thread
    private void finishFetchingConfiguration(Dictionary newConfig, String error) {

        boolean configChanged = false;
        if(newConfig != null) {
            ConfigCache newCachedConfig = ConfigCache.cacheToFile(newConfig);
            // Change is reported only when an earlier cache exists and its digest differs: with no
            // earlier cache, as on a first fetch, different is false, while an earlier cache whose
            // write failed has no digest and so counts as changed.
            if (cachedConfig != null && !cachedConfig.checksumMatch(newCachedConfig)) {
                configChanged = true;
            }
            cachedConfig = newCachedConfig;
            configValid = true;
        }
        Dictionary reply = new Dictionary();

        if(newConfig != null) {
            reply.put("config", newConfig);
        }
        if(error != null) {
            reply.put("error", error);
        }
        reply.put("different", configChanged);

        // Set and posted after failures too, so configLoaded re-reads the cached config after
        // every attempt that gets here.
        configFetchAttempted = true;
        NotificationCenter.getDefaultCenter().postNotificationOnMainThread("ConfigManagerNewConfigLoaded", this);

        final Dictionary finalReply = reply; //make it clear that the reply should not change after this point.

        // The list is swapped for a new one under the lock and run outside it, so a callback that
        // asks for config again queues for a new fetch instead of joining this list.
        Director.runOnMainThread("finishFetchingConfiguration", () -> {
            List<RunnableWith1Parameter<Dictionary>> tempCallbacks;
            synchronized (lock) {
                refreshingData = false;
                tempCallbacks = callbacks;
                callbacks = new ArrayList<>();
            }
            for(RunnableWith1Parameter runnable: tempCallbacks) {
                runnable.run(finalReply);
            }
        },false);

        if(newConfig != null && error == null) {
            Dictionary properties = new Dictionary();
            properties.put("timestamp", TimeUtils.bestGuessCurrentTimestamp());
            properties.put("configChanged", configChanged);
            Analytics.logEvent("Remote Config Updated", properties);
        }
    }

    @Override
    protected Dictionary getCachedConfigurationI() {
        // Runs first so a config cached by an older build is replaced with an empty one before it
        // can be returned.
        checkCachedConfigValidity();
        if(cachedConfig == null) {
            // Loaded lazily; a null result is retried from file on the next call.
            cachedConfig = ConfigCache.load(); //read from file
            if(cachedConfig == null) {
                return null; //failed to load from file
            }
        }
        return cachedConfig.getPlist();
    }

    private void checkCachedConfigValidity() {
        if(!configValid) {
            configValid = MainApplication.getMainApplication().getLastBuildNumber() == MainApplication.getMainApplication().getBuildNumberInt();
            if (!configValid) {
                cachedConfig = ConfigCache.cacheToFile(Dictionary.EMPTY_DICTIONARY);
                configValid = true; //we just cached an empty dictionary, if even that failed, we can't do anything about it.
                // A zero interval with a refetch makes the next fetch go to the server, and
                // overrides stay allowed so configLoaded can set the configured interval
                // afterwards.
                setCacheExpiration(0, true, true);
            }
        }
    }

    public static void setCacheExpiration(int newCacheExpirationSec, boolean refetchConfig, boolean allowFutureOverrides) {
        // A call passing allowFutureOverrides false still applies its own value, but every later
        // call leaves cacheExpirationSec unchanged.
        if(cacheExpirationOverrideAllowed) cacheExpirationSec = newCacheExpirationSec;
        if(!allowFutureOverrides) cacheExpirationOverrideAllowed = false;
        // The empty callback requests a fetch whose reply is ignored.
        if(refetchConfig) loadConfiguration(d -> {});
    }

    private void configLoaded(Notification n) {
        Dictionary config = getCachedConfiguration();
        // The remoteConfigCacheExpirationSeconds value under the root key, or one hour, becomes
        // the minimum interval for the next fetch; a fetch already started keeps the value it
        // read.
        int newCacheExpirationSec = config.getInt(getRootKey("remoteConfigCacheExpirationSeconds"), DEFAULT_CACHE_EXPIRATION_SEC);
        setCacheExpiration(newCacheExpirationSec, false, true);
    }
}
