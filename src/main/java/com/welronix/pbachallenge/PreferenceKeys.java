package com.welronix.pbachallenge;

/**
 * Preference keys kept in one place.
 */
public class PreferenceKeys {

    // ==============================================
    // Accounts
    // ==============================================

    public static final String PROFILE_NAME = "profileName";

    // ==============================================
    // Cloud Saves
    // ==============================================

    /** The remote authentication ID used for data recovery. */
    public static final String REMOTE_AUTH_ID_FOR_DATA_RECOVERY = "remoteAuthIDForDataRecovery";
    /** Records if cloud save has been disabled via data recovery. */
    public static final String CLOUD_SAVE_DISABLED_VIA_DATA_RECOVERY = "cloudSaveDisabledViaDataRecovery";
    /** Tracks the last time the conflict dialog was shown. */
    public static final String LAST_TIME_CONFLICT_DIALOG_SHOWN = "lastTimeConflictDialogShown";

    // ==============================================
    // Settings / controls
    // ==============================================

    /** Sound & music state - {@code true} when muted. */
    public static final String SFX_MUTED = "sfxMuted";
    /**
     * As with every key here, the string is what gets stored. Renaming the constant is harmless,
     * but changing the string leaves values saved under the old string unread.
     */
    public static final String MUSIC_MUTED = "musicMuted";

    /** Haptics disabled. */
    public static final String HAPTICS_DISABLED = "hapticsDisabled";

    /** What control scheme to use for bowling. */
    public static final String CONTROLS_BOWL_METHOD = "controlsBowlMethod";

    /** Hook method to use. */
    public static final String CONTROLS_HOOK_METHOD = "controlsHookMethod";

    // ==============================================
    // Notifications
    // ==============================================

    /** Notification suppression. */
    public static final String NOTIFICATIONS_ENERGY_SUPPRESSED = "notificationsEnergy";
    /**
     * The stored strings drop the word "Suppressed" that the constant names carry. Lookups of
     * existing saved data must use these exact strings.
     */
    public static final String NOTIFICATIONS_SPINNER_SUPPRESSED = "notificationsSpinner";
    public static final String NOTIFICATIONS_BOMB_SUPPRESSED = "notificationsBomb";
    /** Whether notifications have been explicitly disabled. */
    public static final String NOTIFICATIONS_EXPLICITLY_DISABLED = "notificationsExplicitlyDisabled";

    // ==============================================
    // Engagement tracking
    // ==============================================

    /** Tracks whether a user has launched the app before. */
    public static final String APP_LAUNCHED = "appLaunched";

    // ==============================================
    // Features / game settings / etc
    // ==============================================

    /** Tracks the user's chosen 2-player profile name. */
    public static final String PLAYER_TWO_NAME = "playerTwoName";

    /** Prefix for keys of balls shown as new in the pro shop. */
    public static final String PRO_SHOP_NEW_BALL_PREFIX = "proShopBallNew";
    /** Prefix for keys of balls shown as charged in the pro shop. */
    public static final String PRO_SHOP_CHARGED_BALL_PREFIX = "proShopBallCharged";
    /** The selected pro shop category. */
    public static final String PRO_SHOP_SELECTED_CATEGORY = "proShopSelectedCategory";
    /**
     * The pro shop ball list's scroll position is kept so the shop can reopen where it was left.
     */
    public static final String PRO_SHOP_BALL_SCROLL_POSITION = "proShopBallScrollPosition";

    /** Remember what the last venue played in was. */
    public static final String GAME_LAST_VENUE_ID = "gameLastVenue";

    /** Tracks acceptance for our anonymous support notice. */
    public static final String ANONYMOUS_SUPPORT = "anonymousSupport";

    /** Games played. */
    public static final String GAMES_PLAYED = "gamesPlayed";

    /** Records if the user is in the new user funnel. */
    public static final String IS_IN_NEW_USER_FUNNEL = "isInNewUserFunnel";

    /** Keeps track of whether a support identity has been set. */
    public static final String SUPPORT_IDENTITY_SET = "supportIdentitySet";
    /** Players real name */
    public static final String USER_REAL_NAME = "userRealName";
    /** User's email */
    public static final String USER_EMAIL = "userEmail";

    // ==============================================
    // ZZ_UNUSED keys - no longer used.
    // ==============================================
    public static final String ZZ_UNUSED_MULTIPLAYER_LAST_LOCATION = "multiplayerLastLocation";
    /**
     * These keys are not read any more, but installed devices may still hold values under them.
     * Their strings should not be reused for new keys, or old data would be picked up as new
     * settings.
     */
    public static final String ZZ_UNUSED_MULTIPLAYER_LAST_OIL = "multiplayerLastOil";
    public static final String ZZ_UNUSED_QUICK_PLAY_LAST_LOCATION = "quickPlayLastLocation";
    public static final String ZZ_UNUSED_QUICK_PLAY_LAST_OIL = "quickPlayLastOil";
    public static final String ZZ_UNUSED_QUICK_PLAY_LAST_OPPONENT = "quickPlayLastOpponent";
    /**
     * The stored strings say "automatch" and not the wording of the constant names.
     */
    public static final String ZZ_UNUSED_PROMPTED_FOR_MULTIPLAYER_IDENTIFICATION = "promptedAutomatchIdentification";
    public static final String ZZ_UNUSED_SEND_IDENTIFICATION_TO_AUTOMATCHED_PLAYERS = "automatchIdentification";
    /**
     * This is a prefix, so saved data may hold many keys that start with it, not just one.
     */
    public static final String ZZ_UNUSED_CIRCUITS_SEEN_PREFIX = "circuitsNotification";
}
