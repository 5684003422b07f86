/*
 * Decides whether the Pro Shop, Events and Multiplayer menus are unlocked by comparing the
 * player's level with unlock levels from the menuLocking config section, defaulting to 3, 5 and
 * 10. When featureActive is false or absent, every menu counts as unlocked. Between
 * becomeCurrentGame and resignCurrentGame the instance observes level changes from the save game's
 * experience manager. It logs an analytics event for each menu whose unlock level was crossed.
 */
package com.welronix.pbachallenge.util;

import com.welronix.pbachallenge.userdata.SaveGame;
import com.welronix.system.analytics.Analytics;
import com.welronix.util.ConfigManager;
import com.welronix.util.Dictionary;
import com.welronix.util.Notification;
import com.welronix.util.NotificationCenter;

public class MenuLockingManager {

    public static final String MENU_LOCKING_KEY = "menuLocking";

    public static final String FEATURE_ACTIVE_KEY = "featureActive";

    public static final String PRO_SHOP_UNLOCK_LEVEL_KEY = "proShopUnlockLevel";
    public static final int DEFAULT_PRO_SHOP_UNLOCK_LEVEL = 3;

    public static final String EVENTS_UNLOCK_LEVEL_KEY = "eventsUnlockLevel";
    public static final int DEFAULT_EVENTS_UNLOCK_LEVEL = 5;

    public static final String MULTIPLAYER_UNLOCK_LEVEL_KEY = "multiplayerUnlockLevel";
    public static final int DEFAULT_MULTIPLAYER_UNLOCK_LEVEL = 10;

    private final SaveGame saveGame;

    public MenuLockingManager(SaveGame saveGame) {
        this.saveGame = saveGame;
    }

    public boolean proShopUnlocked() {
        return menuFeatureUnlocked(PRO_SHOP_UNLOCK_LEVEL_KEY, DEFAULT_PRO_SHOP_UNLOCK_LEVEL);
    }

    public int proShopUnlockLevel() {
        return menuFeatureUnlockLevel(PRO_SHOP_UNLOCK_LEVEL_KEY, DEFAULT_PRO_SHOP_UNLOCK_LEVEL);
    }

    public boolean eventsUnlocked() {
        return menuFeatureUnlocked(EVENTS_UNLOCK_LEVEL_KEY, DEFAULT_EVENTS_UNLOCK_LEVEL);
    }

    public int eventsUnlockLevel() {
        return menuFeatureUnlockLevel(EVENTS_UNLOCK_LEVEL_KEY, DEFAULT_EVENTS_UNLOCK_LEVEL);
    }

    public boolean multiplayerUnlocked() {
        return menuFeatureUnlocked(MULTIPLAYER_UNLOCK_LEVEL_KEY, DEFAULT_MULTIPLAYER_UNLOCK_LEVEL);
    }

    public int multiplayerUnlockLevel() {
        return menuFeatureUnlockLevel(MULTIPLAYER_UNLOCK_LEVEL_KEY, DEFAULT_MULTIPLAYER_UNLOCK_LEVEL);
    }

    /**
     * Registers levelChanged, by name, for "playerLevelChanged" posted by this save game's
     * experience manager; resignCurrentGame removes every registration of this instance.
     */
    public void becomeCurrentGame() {
        NotificationCenter.getDefaultCenter().addObserver(this, "levelChanged",
                "playerLevelChanged", saveGame.experienceManager);
    }

    public void resignCurrentGame() {
        NotificationCenter.getDefaultCenter().removeObserver(this);
    }

    /**
     * The config is re-read on each call, so changes to the cached configuration take effect
     * without rebuilding the manager.
     */
    private Dictionary MenuLockingDict() {
        return ConfigManager.getCachedConfiguration().getDictionary(ConfigManager.getRootKey(MENU_LOCKING_KEY), true);
    }

    private boolean featureDisabled() {
        return !MenuLockingDict().getBoolean(FEATURE_ACTIVE_KEY, false);
    }

    /**
     * With the Events default of 5, level 4 is locked and level 5 is unlocked.
     */
    private boolean menuFeatureUnlocked(String key, int defaultValue) {
        if (featureDisabled()) {
            return true;
        }

        int unlockLevel = MenuLockingDict().getInt(key, defaultValue);
        int level = saveGame.experienceManager.getLevel();
        return level >= unlockLevel;
    }

    /**
     * Returns the configured level even when locking is inactive.
     */
    private int menuFeatureUnlockLevel(String key, int defaultValue) {
        return MenuLockingDict().getInt(key, defaultValue);
    }

    /**
     * Reports each menu whose unlock level lies above the old level and at or below the current
     * one. A jump from 4 to 6 reports Events but not Pro Shop, and several unlocks in one jump are
     * each reported. Expects an Integer under "oldLevel" in the notification's user info.
     */
    private void levelChanged(Notification notification) {
        if (featureDisabled()) {
            return;
        }
        int oldLevel = ((Integer)notification.getUserInfo().get("oldLevel")).intValue();
        int currentLevel = saveGame.experienceManager.getLevel();

        int proShopUnlockLevel = proShopUnlockLevel();
        int eventsUnlockLevel = eventsUnlockLevel();
        int multiplayerUnlockLevel = multiplayerUnlockLevel();
        if (oldLevel < proShopUnlockLevel && proShopUnlockLevel <= currentLevel) {
            sendUnlockAnalytic("Pro Shop");
        }
        if (oldLevel < eventsUnlockLevel && eventsUnlockLevel <= currentLevel) {
            sendUnlockAnalytic("Events");
        }
        if (oldLevel < multiplayerUnlockLevel && multiplayerUnlockLevel <= currentLevel) {
            sendUnlockAnalytic("Multiplayer");
        }
    }

    private void sendUnlockAnalytic(String unlockName) {
        Analytics.logEvent(String.format("%s Unlocked", unlockName));
    }

}
