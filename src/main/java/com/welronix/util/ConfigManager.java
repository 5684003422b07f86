package com.welronix.util;

import com.welronix.system.Preferences;

/**
 * The class is used to manage remote configuration of an app.
 *
 *
 */
public abstract class ConfigManager {
    /**
     * Notification sent when a new config is loaded
     */
    public static final String NEW_CONFIG_LOADED_NOTIFICATION = "ConfigManagerNewConfigLoaded";

    /**
     * Preference key for testing whether test config should be loaded
     */
    public static final String TEST_PREFERENCE = "ConfigManagerTest";

    /**
     * Preference key for the prefix of the test environment to use
     */
    public static final String TEST_PREFIX_PREFERENCE = "ConfigManagerTestPrefix";

    /**
     * Only one manager is active at a time; setConfigManager replaces it.
     */
    private static ConfigManager instance;

    /**
     * Whether a config fetch has been attempted
     */
    protected static boolean configFetchAttempted = false;

    /**
     * Sets the active config manager to interface with. If no config manager is
     * set but one is required, the top level dictionary will be returned with
     * an error key.
     *
     * @param manager
     *            the config manager to use
     */
    public static void setConfigManager(ConfigManager manager) {
        // A null manager sends later calls to the fallback branches in loadConfiguration and
        // getCachedConfiguration.
        instance = manager;
    }

    /**
     * Load the configuration from the remote config source.
     * @param callback
     *            the callback to call when the result is ready
     */
    public static void loadConfiguration(RunnableWith1Parameter<Dictionary> callback) {
        // If we don't have a config manager and we're asked to load a
        // configuration, immediately return an empty configuration packet with
        // an error key
        if (instance == null) {
            // Here the callback runs synchronously, before loadConfiguration returns; a null
            // callback is skipped.
            if (callback != null) {
                callback.run(Dictionary.dictionaryWithObjectsAndKeys("No ConfigManager specified", ERROR_KEY));
            }
        } else {
            instance.loadConfigurationI(callback);
        }
    }
    protected abstract void loadConfigurationI(RunnableWith1Parameter<Dictionary> callback);

    /**
     * Gets the locally cached configuration. The result is guaranteed to be
     * non-null.
     *
     * @return the cached configuration, or an empty dictionary if there is no
     *         cached configuration
     */
    public static Dictionary getCachedConfiguration() {
        if (instance == null) {
            return Dictionary.EMPTY_DICTIONARY;
        }
        Dictionary configuration = instance.getCachedConfigurationI();
        // A null from the subclass is replaced so that callers never see null.
        return configuration == null ? Dictionary.EMPTY_DICTIONARY : configuration;
    }
    protected abstract Dictionary getCachedConfigurationI();

    /**
     * Get the root key to use. This method will prepend the test environment prefix
     * if requested and returns the resulting key to use.
     */
    public static String getRootKey(String rootKey) {
        // The prefix is applied only when the test preference is set and a prefix is stored:
        // prefix "t_" and key "config" give "t_config". Otherwise the key is returned as given.
        if (Preferences.getSharedPreferences().getBoolean(ConfigManager.TEST_PREFERENCE)) {
            String testPrefix = Preferences.getSharedPreferences().getString(ConfigManager.TEST_PREFIX_PREFERENCE);
            if (testPrefix != null) {
                rootKey = testPrefix + rootKey;
            }
        }
        return rootKey;
    }

    /**
     * Checks whether a config fetch has been attempted.
     *
     * @return whether a config fetch was attempted
     */
    public static boolean getConfigFetchAttempted() { return configFetchAttempted; }

    /**
     * Key for an error message in a configuration dictionary
     */
    public static final String ERROR_KEY = "error";

    public static final String DIFFERENT_KEY = "different";

    public static final String CONFIG_KEY = "config";
}
