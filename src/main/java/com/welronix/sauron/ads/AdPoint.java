/*
 * Runs a waterfall of ad-network configurations for one named placement: it reads the placement's
 * entries from the live or cached Sauron configuration, turns them into a sorted list, and asks
 * adapters one at a time for an ad until one reports it is loaded. Control goes from finishLoading
 * and doInitWithConfigurationData into rolloverAds, which picks an entry through nextConfig,
 * creates or reuses its adapter and listens for that adapter's loaded and failed notifications. A
 * failure calls rolloverAds again, and adReady promotes the loading adapter to the current one. An
 * empty waterfall or a missing network schedules a backoff retry; pause and resume stop and
 * restart it, and regained connectivity cuts it short. The methods share configurations,
 * validConfigurations, loadedAdapters, loadingAdAdapter, currentAdAdapter and waitingForRollover.
 */
package com.welronix.sauron.ads;

import android.os.Handler;
import android.os.Looper;

import com.welronix.sauron.Sauron;
import com.welronix.system.ConcreteApplication;
import com.welronix.system.Reachability;
import com.welronix.system.analytics.Analytics;
import com.welronix.ui.Director;
import com.welronix.util.Assert;
import com.welronix.util.Dictionary;
import com.welronix.util.Log;
import com.welronix.util.Notification;
import com.welronix.util.NotificationCenter;
import com.welronix.util.Random;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;

/**
 * AdPoint is the base class for all ad point types. It internally handles waterfalling,
 * frequency settings and retry timers.
 */
public abstract class AdPoint {
  /**
   * Posted from the application's pause and resume hooks in the static block; every AdPoint
   * observes them to cancel and restart its own retry timer.
   */
  static final String APPLICATION_PAUSED_NOTIFICATION = "CSMarketingAppPaused";
  static final String APPLICATION_RESUMED_NOTIFICATION = "CSMarketingAppResumed";
  /**
   * Ad types whose adapters doInitWithConfigurationData creates eagerly for each matching config
   * instead of waiting for rolloverAds to reach them; it fills only when registerAdapter gets
   * alwaysInitialize true, which none of the registrations below passes.
   */
  static final List<String> forceLoadAdTypes;
  /**
   * Maps a config's "type" string to the adapter class that rolloverAds instantiates; a type with
   * no entry is dropped from configurations when the waterfall reaches it.
   */
  static final Map<String, Class<? extends AdAdapter>> adapters;

  public enum AdPointType {
    Banner, StaticInterstitial, VideoInterstitial, Custom
  }

  String adPointName;
  /**
   * Reported to analytics as adDisplayType and af_adrev_ad_type.
   */
  AdPointType adType = AdPointType.Custom;

  // Configuration data
  Dictionary appConfig;
  /**
   * Master list for this point, sorted by descending frequency, each entry carrying its
   * CSDatabaseID; entries removed here (unregistered type, failed creation, don't-retry failure)
   * stay gone until the next configuration load.
   */
  List<Dictionary> configurations;
  /**
   * From settings.weightsAreOrder: when true nextConfig takes entries in list order, otherwise it
   * draws them at random weighted by frequency.
   */
  boolean weightsAreOrder;

  // List of configurations used to determine what order to try adapters
  List<Dictionary> validConfigurations;

  // Adapter related ivars
  HashMap<Dictionary, AdAdapter> loadedAdapters;
  /**
   * The adapter currently being asked for an ad; while it is set, requestFreshAd does nothing and
   * a configuration reload does not roll over.
   */
  AdAdapter loadingAdAdapter;
  /**
   * The adapter whose ad was last reported ready; only it is subscribed to the show, hide, click,
   * expiry and incentive notifications.
   */
  AdAdapter currentAdAdapter;

  // Timer for retrying rollover after failure
  Handler timerScheduler;
  /**
   * True while a retry is scheduled or held back by a pause; configuration loads and regained
   * connectivity check it to decide whether to roll over at once.
   */
  boolean waitingForRollover;
  /**
   * Seconds of the last retry wait, the base for the doubling backoff; adReady resets it to 0.
   */
  float lastRolloverDelay;
  /**
   * Kept in one field so removeCallbacks can match the same Runnable that postDelayed queued.
   */
  Runnable doRolloverAdsDelayTimerFire = this::rolloverAdsDelayTimer;

  // User state

  AdPointDelegate delegate;

  /**
   * Class.forName either returns a class or throws, so this is true exactly when the class loads,
   * and any thrown Exception gives false.
   */
  private static boolean classExists(String className) {
    try {
      return Class.forName(className) != null;
    } catch (Exception e) {
      return false;
    }
  }

  private static void registerAdapter(String adFullClassName, String adType, String adapterFullClassName) {
    registerAdapter(adFullClassName, adType, adapterFullClassName, false);
  }

  /**
   * The first class acts as a marker for the ad SDK: only if it loads is the adapter class loaded
   * and mapped to adType. A failure to load the adapter class is logged and leaves the type
   * unregistered.
   */
  private static void registerAdapter(String adFullClassName, String adType, String adapterFullClassName, boolean alwaysInitialize) {
    try {
      if (classExists(adFullClassName)) {
        adapters.put(adType, (Class<? extends AdAdapter>) Class.forName(adapterFullClassName));
        if (alwaysInitialize)
          forceLoadAdTypes.add(adType);
      } else {
        Sauron.logV(adType + " disabled because " + adFullClassName + " is missing");
      }

    } catch (Exception ex) {
      Log.tagE("AdPoint", "Built-in adapter not found or error initializing built in adapter.", ex);
      ex.printStackTrace();
    }
  }

  static {
    adapters = new HashMap<>();
    forceLoadAdTypes = new ArrayList<>();

    // Both Concrete types depend on the same AdView marker, and the rate prompt uses its own
    // adapter class as the marker.
    registerAdapter(
            "com.welronix.sauron.concreteads.AdView",
            "ConcreteAd",
            "com.welronix.sauron.ads.adapters.ConcreteAdAdapter");

    registerAdapter(
            "com.welronix.sauron.concreteads.AdView",
            "ConcreteAdInterstitial",
            "com.welronix.sauron.ads.adapters.ConcreteInterstitialAdAdapter");

    registerAdapter(
            "com.welronix.sauron.ads.adapters.RateMePromptAdapter",
            "SystemRatePrompt",
            "com.welronix.sauron.ads.adapters.RateMePromptAdapter");

    registerAdapter(
            "com.ironsource.mediationsdk.sdk.LevelPlayInterstitialListener",
            "AdMobInterstitial",
            "com.welronix.sauron.ads.adapters.IronSourceInterstitialAdapter");

    registerAdapter(
            "com.ironsource.mediationsdk.sdk.LevelPlayRewardedVideoBaseListener",
            "AdMobVideo",
            "com.welronix.sauron.ads.adapters.IronSourceVideoAdapter");

    Reachability.startNotifier();
    ConcreteApplication concreteApplication = ConcreteApplication.getConcreteApplication();
    // Turns app lifecycle callbacks into notifications so each AdPoint instance, which observes
    // them in its constructor, can stop and restart its own timer.
    concreteApplication.runBeforePause(() ->
        NotificationCenter
            .getDefaultCenter()
            .postNotification(APPLICATION_PAUSED_NOTIFICATION, null));
    concreteApplication.runBeforeResume(() ->
        NotificationCenter
            .getDefaultCenter()
            .postNotification(APPLICATION_RESUMED_NOTIFICATION, null));
  }

  /**
   * The pause and resume subscriptions stay for the life of the instance, while finishLoading
   * removes the config-loaded subscription after it runs.
   */
  protected AdPoint(String adPointName) {
    this.adPointName = adPointName;

    NotificationCenter.getDefaultCenter().addObserver(this, "finishLoading",
            "SauronConfigurationLoadedNotification", null);

    if (Sauron.getConfig() != null) {
      // If the config is already loaded, finishLoading() won't get another notification, so just call it now
      ConcreteApplication.getConcreteApplication().runOnUiThread(() -> finishLoading(null));
    }

    NotificationCenter.getDefaultCenter().addObserver(this, "cancelTimers", APPLICATION_PAUSED_NOTIFICATION, null);
    NotificationCenter.getDefaultCenter().addObserver(this, "restartTimers", APPLICATION_RESUMED_NOTIFICATION, null);
  }

  /**
   * Rebuilds configurations and an empty adapter cache from the placement dictionary, so adapters
   * made under an earlier configuration are not reused. A null dictionary counts as empty, which
   * yields zero configurations, and rolloverAds then reports adNotRequested.
   */
  void doInitWithConfigurationData(Dictionary configData) {
    if (loadedAdapters != null)
      Sauron.logV("Reinitializing ad point " + adPointName + " with freshly-loaded configuration.");

    if (configData == null)
      configData = Dictionary.EMPTY_DICTIONARY;

    List<Dictionary> newConfigurations = convertConfigsDictToArray(configData.getDictionary("configs", true));
    // Keyed by the config Dictionary objects of this load; rolloverAds and configForAdapter look
    // adapters up by these keys.
    loadedAdapters = new HashMap<>(newConfigurations.size());
    NotificationCenter.getDefaultCenter().addObserver(this, "reachabilityChanged",
            "kNetworkReachabilityChangedNotification", null);

    appConfig = configData.getDictionary("app", false);
    weightsAreOrder = configData.getDictionary("settings", true).getBoolean("weightsAreOrder");

    configurations = newConfigurations;
    for (Dictionary config : newConfigurations) {
      String type = config.getString("type");
      // Eager creation for force-loaded types; the null check skips a config that already has an
      // adapter.
      if (forceLoadAdTypes.contains(type) && loadedAdapters.get(config) == null) {
        Class<? extends AdAdapter> adapterClass = adapters.get(type);
        if (adapterClass != null) {
          AdAdapter adapter = AdAdapter.getAdapter(adapterClass, config, this);
          if (adapter != null) {
            loadedAdapters.put(config, adapter);
          }
        }
      }
    }
    // Rolls over only when no adapter is loading or shown and a retry is pending, for example
    // after rolloverAds found no configuration and set waitingForRollover; an adapter in use keeps
    // its ad and the new list applies on the next rollover.
    if (currentAdAdapter == null && loadingAdAdapter == null) {
      if (waitingForRollover) {
        Sauron.logV("CSAdPoint: (%s) Rolling over ads because a new configuration was loaded.", adPointName);
        cancelWaitingForRollover();
        resetValidConfigurations(false);
        rolloverAds();
      }
    } else {
      if (loadingAdAdapter != null) {
        Sauron.logV("CSAdPoint: (%s) Not rolling over ads because unsafe to do so while an adapter is still loading an ad", adPointName);
      }
    }
  }

  /**
   * Looks up adPoints.<adPointName> in the live configuration; a missing entry still reinitializes
   * with an empty dictionary, which clears configurations. Removing the observer afterwards stops
   * later config-loaded notifications from reaching this instance.
   */
  private void finishLoading(Notification note) {
    Dictionary adPoints = Sauron.getConfig();
    if (adPoints == null) {
      adPoints = Dictionary.EMPTY_DICTIONARY;
    }
    Dictionary configData = adPoints.getDictionary("adPoints", true).getDictionary(adPointName, true);
    if (configData == null || configData.size() == 0) {
      Sauron.logV("No configuration found for " + adPointName);
    }
    doInitWithConfigurationData(configData);
    NotificationCenter.getDefaultCenter()
      .removeObserver(this, "SauronConfigurationLoadedNotification", null);
  }

  /**
   * Fallback that rolloverAds uses before any live configuration: unlike finishLoading it leaves
   * state untouched when the cache has no entry for this point, and it logs any exception instead
   * of throwing.
   */
  private void finishLoadingFromCachedConfiguration() {
    try {
      Dictionary config = Sauron.getCachedConfig();
      if (config == null) {
        config = Dictionary.EMPTY_DICTIONARY;
      }
      config = config.getDictionary("adPoints", true).getDictionary(adPointName, false);
      if (config != null) {
        Sauron.logV("Loading cached configuration for " + adPointName);
        doInitWithConfigurationData(config);
      }
    } catch (Exception ex) {
      Sauron.logV("Problem loading from cached configuration: %s", ex.getMessage());
    }
  }

  private void unsubscribeFromLoadingNotifications(AdAdapter adapter) {
    NotificationCenter.getDefaultCenter().removeObserver(this, "CSAdLoadedNotification",
            adapter);
    NotificationCenter.getDefaultCenter().removeObserver(this, "CSAdFailedNotification",
            adapter);
  }

  /**
   * Observers are filtered by adapter, so an AdPoint hears only the adapters it subscribed to.
   */
  private void subscribeToLoadingNotifications(AdAdapter adapter) {
    NotificationCenter.getDefaultCenter().addObserver(this, "adapterLoadedAd",
            "CSAdLoadedNotification", adapter);
    NotificationCenter.getDefaultCenter().addObserver(this, "adapterFailedToLoadAd",
            "CSAdFailedNotification", adapter);
  }

  /**
   * Drops the loading and the use subscriptions together; adReady calls it on the outgoing current
   * adapter before promoting the new one.
   */
  private void unsubscribeFromAllNotifications(AdAdapter adapter) {
    NotificationCenter.getDefaultCenter().removeObserver(this, "CSAdLoadedNotification",
      adapter);
    NotificationCenter.getDefaultCenter().removeObserver(this, "CSAdFailedNotification",
      adapter);
    NotificationCenter.getDefaultCenter()
      .removeObserver(this, "CSAdWillShowModalViewNotification", adapter);
    NotificationCenter.getDefaultCenter()
      .removeObserver(this, "CSAdDidShowModalViewNotification", adapter);
    NotificationCenter.getDefaultCenter()
      .removeObserver(this, "CSAdWillHideModalViewNotification", adapter);
    NotificationCenter.getDefaultCenter()
      .removeObserver(this, "CSAdDidHideModalViewNotification", adapter);
    NotificationCenter.getDefaultCenter().removeObserver(this,
      "CSAdClickedNotification", adapter);
    NotificationCenter.getDefaultCenter().removeObserver(this,
      "CSAdExpiredNotification", adapter);
    NotificationCenter.getDefaultCenter().removeObserver(this,
      "CSAdIncentivizedActionCompletedNotification", adapter);
  }

  private void subscribeToUseNotifications(AdAdapter adapter) {
    NotificationCenter.getDefaultCenter()
      .addObserver(this, "adapterWillShowModalView",
      "CSAdWillShowModalViewNotification",
      adapter);
    NotificationCenter.getDefaultCenter()
      .addObserver(this, "adapterDidShowModalView",
      "CSAdDidShowModalViewNotification",
      adapter);
    NotificationCenter.getDefaultCenter()
      .addObserver(this, "adapterWillHideModalView",
      "CSAdWillHideModalViewNotification",
      adapter);
    NotificationCenter.getDefaultCenter()
      .addObserver(this, "adapterDidHideModalView",
      "CSAdDidHideModalViewNotification",
      adapter);
    NotificationCenter.getDefaultCenter().addObserver(this, "adapterAdClicked",
            "CSAdClickedNotification", adapter);
    NotificationCenter.getDefaultCenter().addObserver(this, "adapterAdExpired",
            "CSAdExpiredNotification", adapter);
    NotificationCenter.getDefaultCenter()
      .addObserver(this, "adapterAdIncentivizedActionCompleted",
      "CSAdIncentivizedActionCompletedNotification", adapter);
  }

  /*
   * Choose from a list of ad configurations, where each one has a "weight".
   * Chooses a config whose selections would occur with the given ratio, and
   * removes it from the list.
   */
  private Dictionary popRandomConfigFromSetBasedOnFrequency(List<Dictionary> set) {
    Dictionary ret = null;

    if (set == null || set.isEmpty())
      return ret;

    // Calculate total weights
    int totalWeights = 0;
    // A missing frequency counts as 100, the same default used when sorting and filtering.
    for (Dictionary adConfig : set) {
      totalWeights += adConfig.getInt("frequency", 100);
    }

    // Pick a randomish configuration
    int randomFrequency = Random.sharedRandom.nextInt(totalWeights);
    // Walks the cumulative weights: with frequencies 100 and 50 the total is 150, a draw of 99
    // stops at the first config (100 > 99) and a draw of 120 at the second (150 > 120). Entries
    // with frequency at or below zero were already dropped by resetValidConfigurations.
    int frequencyIterator = 0;
    for (Dictionary adConfig : set) {
      frequencyIterator += adConfig.getInt("frequency", 100);

      if (frequencyIterator > randomFrequency) {
        ret = adConfig;
        break;
      }
    }
    // Removing the pick means a config that just failed is not drawn again until the list is
    // reset.
    set.remove(ret);

    return ret;
  }

  /*
   * Taking from a list of ad configurations, in order, ignoring their "weight" values,
   * chooses a config which is next in the list and removes it from the list.
   */
  private Dictionary popNextConfigIgnoringFrequency(List<Dictionary> set) {
    Dictionary ret = null;

    if (set == null || set.isEmpty())
      return ret;

    // Because configurations are sorted by descending frequency, this order tries the heaviest
    // entry first.
    ret = set.remove(0);

    return ret;
  }

  /**
   * Pops from validConfigurations, so each call shrinks the waterfall by one; null once it is
   * empty, which rolloverAds treats as exhaustion.
   */
  private Dictionary nextConfig() {
    if (weightsAreOrder) {
      return popNextConfigIgnoringFrequency(validConfigurations);
    }
    else {
      return popRandomConfigFromSetBasedOnFrequency(validConfigurations);
    }
  }

  /*
   * Saves each key of the original config dictionary as a
   * new config item's CSDatabaseID, and puts all the
   * configs into an Array sorted by weight.
   */
  private List<Dictionary> convertConfigsDictToArray(Dictionary rawConfigs) {
    List<Dictionary> ret = new ArrayList<>();

    for (String key : rawConfigs.keySet()) {
      Dictionary adConfig = rawConfigs.getDictionary(key);
      // Writes the key into the config itself so logEvent can later report it as
      // publishedAdConfigID.
      adConfig.putString("CSDatabaseID", key);
      ret.add(adConfig);
    }

    // Descending by frequency, e.g. weights 30, 100, 60 become 100, 60, 30; equal weights keep
    // their keySet order because Collections.sort is stable.
    Collections.sort(ret, (o1, o2) -> o2.getInt("frequency", 100) - o1.getInt("frequency", 100));

    return ret;
  }

  /**
   * Reconstitutes the copy of the configurations that is used to allow the ad system to waterfall.
   */
  protected void resetValidConfigurations(boolean isFailureReset) {
    if (isFailureReset) {
      // A failure reset keeps the current waterfall list
      return;
    }

    // Copies rather than aliases configurations, so popping entries during a waterfall never
    // changes the master list.
    List<Dictionary> configs = this.configurations;
    List<Dictionary> validConfigs = this.validConfigurations;

    if (validConfigs == null)
      validConfigs = this.validConfigurations = new ArrayList<>();
    else
      validConfigs.clear();

    if (configs != null && !configs.isEmpty()) {
      validConfigs.addAll(configs);

      for (ListIterator<Dictionary> it = validConfigs.listIterator(); it.hasNext(); ) {
        Dictionary config = it.next();
        // Frequency at or below zero disables a config without deleting it from configurations.
        if (config.getInt("frequency", 100) <= 0) {
          it.remove();
          continue;
        }
        // E.g. entries A, None, B give a waterfall of just A; a None at the head gives an empty
        // waterfall, so nextConfig returns null and the retry timer starts.
        if (config.getString("type").equals("None")) {
          // Config of type "None" tells the system not to load ads and any ad configurations after this,
          // so remove it from the waterfall, and cut off anything after it, and we're done
          if (it.hasPrevious())
            validConfigurations.subList(it.previousIndex(), validConfigurations.size()).clear();
          else
            validConfigurations.clear();
          return;
        }
      }
    }
  }

  /**
   * Taking a set of ad configurations (a waterfall), starts requesting from
   * them one at a time until one is gotten successfully. A selection operation
   * happens based on the "weights" of the configurations
   */
  void rolloverAds() {
    // Without a live configuration, try the cache; waitingForRollover is set first so that
    // doInitWithConfigurationData, finding no adapter busy, performs the rollover itself.
    if (configurations == null) {
      waitingForRollover = true;
      finishLoadingFromCachedConfiguration();
      if (configurations != null) {
        // if configurations is still null, fall through so that we call adNotRequested()
        return;
      }
    }

    if (configurations == null || configurations.size() == 0) {
      Sauron.logV("Not refreshing ad because no configuration is loaded for " + adPointName);
      AdPointDelegate delegate = this.delegate;
      if (delegate != null)
        delegate.adNotRequested(this);
      return;
    }

    // Abandons any adapter still loading and drops its notifications, so a late load or failure
    // from it is not acted on.
    boolean wasLoadingAdViewFlag = loadingAdAdapter != null;
    if (wasLoadingAdViewFlag) {
      unsubscribeFromLoadingNotifications(loadingAdAdapter);
      loadingAdAdapter = null;
    }

    // With true, resetValidConfigurations leaves the list as is, so an exhausted waterfall stays
    // exhausted and nextConfig below returns null.
    if (validConfigurations.isEmpty() && wasLoadingAdViewFlag) {
      resetValidConfigurations(true);
    }

    // Figure out what to do next
    Dictionary adConfig = nextConfig();

    if (adConfig == null) {
      Sauron.logV("CSAdPoint: (%s) Exhausted all available ad networks", adPointName);
      retryRolloverAdsAfterDelay();
      return;
    }

    String adType = adConfig.getString("type");
    Sauron.logV("Rollover ads for ad point " + adPointName + ". Trying adapter of type: " + adType);

    // Reuses the adapter cached for this exact config object, including those made eagerly in
    // doInitWithConfigurationData.
    loadingAdAdapter = this.loadedAdapters.get(adConfig);
    if (loadingAdAdapter == null) {
      Class<? extends AdAdapter> adapterClass = adapters.get(adType);

      if (adapterClass == null) {
        Sauron.logV("CSAdPoint: (%s) No adapter registered to handle " + adType + ". Skipping.", adPointName);

        // The entry was already popped from the waterfall; removing it from configurations keeps
        // it out of later resets too, and the recursive call moves on to the next entry.
        configurations.remove(adConfig);
        rolloverAds();
        return;
      }

      loadingAdAdapter = AdAdapter.getAdapter(adapterClass, adConfig, this);

      if (loadingAdAdapter == null) {
        Sauron.logV("Registered adapter class for type " + adType + " failed to create adapter. Skipping.");

        configurations.remove(adConfig);
        rolloverAds();
        return;
      }

      loadedAdapters.put(adConfig, loadingAdAdapter);
    }

    // Don't try to load when the adapter needs a network connection and none is available (-2)
    if (loadingAdAdapter.requiresNetworkConnection() && Reachability.getCurrentConnectionType() == Reachability.TYPE_NONE) {
      Sauron.logV("CSAdPoint: (%s) Not refreshing ad because there is no network connection", adPointName);
      loadingAdAdapter = null;
      retryRolloverAdsAfterDelay();
      return;
    }

    // An adapter without an ad is told to load; a banner that already has one loads a fresh ad;
    // any other ready adapter is promoted at once.
    if (!loadingAdAdapter.adReady) {
      subscribeToLoadingNotifications(loadingAdAdapter);
      loadingAdAdapter.ensureAdLoading();
    }
    else if (loadingAdAdapter instanceof BannerAdAdapter) {
      // For banners, if we restore an AdAdapter that has already loaded an ad, we want to refresh the ad, rather then just having it be "ready" so start loading now
      subscribeToLoadingNotifications(loadingAdAdapter);

      ((BannerAdAdapter) loadingAdAdapter).doLoadFreshBannerAd();
    }
    else
    {
      // Else we restored an AdAdapter that already has an ad loaded, so it's "ready" to be used
      adReady(loadingAdAdapter);
    }
  }

  /**
   * Acts only when connectivity is back and a retry is pending; on the UI thread it restarts the
   * waterfall from the full list instead of waiting out the backoff.
   */
  void reachabilityChanged(Notification note) {
    if (Reachability.getCurrentConnectionType() != Reachability.TYPE_NONE) {
      ConcreteApplication.getConcreteApplication().runOnUiThread(() -> {
        if (waitingForRollover) {
          Sauron.logV("CSAdPoint: (%s) Cancelling roll over waiting timer and refreshing immediately because network is now reachable.", adPointName);
          cancelWaitingForRollover();
          resetValidConfigurations(false);
          rolloverAds();
        }
      });
    }
  }

  /**
   * Clears the flag as well as the queued Runnable; cancelTimers sets the flag again so the
   * pending retry is remembered.
   */
  private void cancelWaitingForRollover() {
    if (timerScheduler != null) {
      timerScheduler.removeCallbacks(this.doRolloverAdsDelayTimerFire);
    }
    waitingForRollover = false;
  }


  /**
   * Doubles the wait with a floor of 10 s and a cap of 900 s: from 0 it goes 10, 20, 40, up to
   * 640, then 900. The one-element array lets the delegate overwrite the delay, and a negative
   * value falls back to the computed one held in lastRolloverDelay.
   */
  void retryRolloverAdsAfterDelay() {
    float[] adjustedDelay = {
      Math.min(Math.max(10.0f, 2 * lastRolloverDelay), 15 * 60)
    };
    lastRolloverDelay = adjustedDelay[0];

    AdPointDelegate delegate = this.delegate;
    if (delegate != null) {
      delegate.adShouldKeepTryingToGetAdAfterDelay(this, adjustedDelay);
    }

    float delay = (adjustedDelay[0] >= 0) ? adjustedDelay[0] : lastRolloverDelay;

    // A new schedule replaces any pending one.
    if (waitingForRollover)
      cancelWaitingForRollover();

    // new Handler() binds to the Looper of the thread that first schedules a retry, and later
    // retries run on that same thread.
    if (timerScheduler == null)
      timerScheduler = new Handler();

    timerScheduler.postDelayed(this.doRolloverAdsDelayTimerFire, (long) (delay * 1000));
    waitingForRollover = true;

    Sauron.logV("CSAdPoint: (%s) Waiting " + delay + " seconds before retrying ads.", adPointName);
  }

  /**
   * Timer callback: restarts the waterfall from the full configuration list.
   */
  private void rolloverAdsDelayTimer() {
    Sauron.logV("CSAdPoint: (%s) Rollover delay timer fired", adPointName);
    resetValidConfigurations(false);
    waitingForRollover = false;
    rolloverAds();
  }

  /*
   * Stops the rollover retry timer while the app is paused. waitingForRollover
   * stays set so that restartTimers can schedule the retry again.
   */
  void cancelTimers(Notification p_notification) {
    if (waitingForRollover) {
      Sauron.logV("CSAdPoint: (%s) Cancelling roll over waiting timer", adPointName);
      cancelWaitingForRollover();
      waitingForRollover = true;
    }
  }

  /**
   * Seeds the backoff at 5 so the doubling gives max(10, 10) = 10 s, a short wait after resume
   * however long the delay had grown.
   */
  void restartTimers(Notification p_notification) {
    if (waitingForRollover) {
      lastRolloverDelay = 5;
      retryRolloverAdsAfterDelay();
    }
  }

  /**
   * Only the adapter being loaded is promoted, so reports from others are ignored. Resetting
   * lastRolloverDelay makes the next failure streak start again at 10 s, and the use subscriptions
   * move from the previous current adapter to this one.
   */
  void adReady(AdAdapter adapter) {
    if (adapter == loadingAdAdapter) {
      lastRolloverDelay = 0;
      unsubscribeFromAllNotifications(currentAdAdapter);
      unsubscribeFromLoadingNotifications(loadingAdAdapter);
      currentAdAdapter = adapter;
      subscribeToUseNotifications(adapter);
      loadingAdAdapter = null;
    } else {
      // Ignore adapters other than the one currently loading
      return;
    }

    Sauron.logV("Ad ready for ad point " + adPointName + ". Current adapter type: " + currentAdAdapter.getType());
    AdPointDelegate delegate = this.delegate;
    if (delegate != null)
      delegate.adDidReceiveAd(this);

  }

  /**
   * Starts a fresh waterfall from the full list unless a load is already under way. Off the main
   * thread the work is posted to the UI thread and the loading check is repeated there, since
   * another request may have started meanwhile.
   */
  public void requestFreshAd() {
    if (loadingAdAdapter == null) {
      Sauron.logV("CSAdPoint: (%s) Scheduling rollover because fresh ad was requested", adPointName);

      if (Thread.currentThread() != Looper.getMainLooper().getThread()) {
        // Rollover runs on the UI thread; re-check the loading adapter there
        Director.runOnUiThread(() -> {
          if (loadingAdAdapter == null) {
            resetValidConfigurations(false);
            rolloverAds();
          } else {
            Sauron.logV("CSAdPoint: (%s) Cancelling previously scheduled rollover because somebody beat us to it. Currently loading adapter = " + loadingAdAdapter, adPointName);
          }
        }, false);
      } else {
        resetValidConfigurations(false);
        rolloverAds();
      }

    } else {
      Sauron.logV("CSAdPoint: (%s) Already refreshing ad! Currently loading adapter = " + loadingAdAdapter, adPointName);
    }
  }

  /**
   * Requires exactly one configuration, builds a new adapter for it instead of taking one from
   * loadedAdapters, and asks that adapter to load all its ads.
   */
  public void loadAllAds() {
    Assert.isTrue(configurations.size() == 1,
            configurations.size() + " configurations found for AdPoint " + getAdPointName() + " while trying to load all ads. Expected: 1.");
    Dictionary config = configurations.get(0);
    Class<? extends AdAdapter> adapterClass = adapters.get(config.getString("type"));
    if (adapterClass != null) {
      AdAdapter adapter = AdAdapter.getAdapter(adapterClass, config, this);
      if (adapter != null) {
        adapter.loadAllAds();
      }
    }
  }

  /**
   * These getters return null until some adapter has reported a ready ad.
   */
  public String getCurrentAdType() {
    if (currentAdAdapter == null)
      return null;

    return currentAdAdapter.getType();
  }

  public String getCurrentAdNetwork() {
    if (currentAdAdapter == null)
      return null;

    return currentAdAdapter.getNetwork();
  }

  public String getCurrentMediatedAdNetwork() {
    if (currentAdAdapter == null)
      return null;

    return currentAdAdapter.getMediatedNetwork();
  }

  public String getAdPointName() {
    return adPointName;
  }

  public Dictionary getAppConfig() {
    return appConfig;
  }

  public void setDelegate(AdPointDelegate d) {
    delegate = d;
  }

  public AdPointDelegate getDelegate() {
    return delegate;
  }

  /**
   * The notification's object is the posting adapter, matching the filter set in
   * subscribeToLoadingNotifications.
   */
  void adapterLoadedAd(Notification p_notification) {
    Sauron.logV("CSAdPoint: (%s) Adapter loaded ad: %s", adPointName, ((AdAdapter) p_notification.getObject()).getType());
    adReady((AdAdapter) p_notification.getObject());
  }

  void adapterFailedToLoadAd(Notification p_notification) {
    final AdAdapter failedAdapter = (AdAdapter) p_notification.getObject();
    Map<?, ?> userInfo = p_notification.getUserInfo();

    // "unknown" when userInfo has no CSAdFailureReason key, "null" when the key maps to null.
    String reasonString = "unknown";
    if (userInfo != null && userInfo.containsKey("CSAdFailureReason")) {
      Object reason = userInfo.get("CSAdFailureReason");
      reasonString = reason == null ? "null" : reason.toString();
    }

    Sauron.logV("CSAdPoint: (%s) Scheduling rollover because %s failed to load an ad. Reason: (%s)", adPointName, failedAdapter, reasonString);

    // Only the adapter currently loading can have its config dropped, and only when userInfo maps
    // CSAdFailureDontRetry to Boolean.TRUE; configForAdapter then finds that config by identity.
    final Dictionary failedConfig =
      failedAdapter == loadingAdAdapter
        && userInfo != null
        && Boolean.TRUE == userInfo.get("CSAdFailureDontRetry") ? configForAdapter(failedAdapter) : null;

    // Rolls over on the UI thread in every case, first removing the config from both the master
    // list and the adapter cache when asked.
    Director.runOnUiThread(() -> {
      // Drop the configuration of an adapter that asked not to be retried
      if (failedConfig != null) {
        configurations.remove(failedConfig);
        loadedAdapters.remove(failedConfig);
      }
      rolloverAds();
    }, false);
  }

  /**
   * Linear search by identity over the adapter cache; null when the adapter is not cached.
   */
  private Dictionary configForAdapter(AdAdapter adapter) {
    for (Dictionary config : loadedAdapters.keySet()) {
      if (loadedAdapters.get(config) == adapter)
        return config;
    }
    return null;
  }

  /**
   * Clicks arrive only through currentAdAdapter's use subscription, so it is set whenever this
   * runs.
   */
  void adapterAdClicked(Notification aNotification) {
    logEvent("Ad Clicked", currentAdAdapter.getType(), currentAdAdapter.getNetwork());
    AdPointDelegate delegate = this.delegate;
    if (delegate != null)
      delegate.adClicked(this);
  }

  /**
   * Expiry reloads through the subclass: interstitial points call requestInterstitialAd and any
   * other point is handled as a BannerAdPoint.
   */
  void adapterAdExpired(Notification notification) {
    Sauron.logV("CSAdPoint: (%s) Requesting a fresh ad because " + notification.getObject() + " expired.", adPointName);
    Director.runOnUiThread(() -> {
      if (this instanceof InterstitialAdPoint)
        ((InterstitialAdPoint) this).requestInterstitialAd();
      else
        ((BannerAdPoint) this).requestFreshAd();
    }, 0.0f);
  }

  /**
   * The modal-view and incentive handlers log and forward to the delegate only when one is set.
   */
  void adapterWillShowModalView(Notification notification) {
    Sauron.logV("CSAdPoint: (%s) Adapter (%s) will show modal view", adPointName, notification.getObject());
    AdPointDelegate delegate = this.delegate;
    if (delegate != null)
      delegate.adWillShowModalView(this);
  }

  void adapterDidShowModalView(Notification notification) {
    Sauron.logV("CSAdPoint: (%s) Adapter (%s) did show modal view", adPointName, notification.getObject());
    AdPointDelegate delegate = this.delegate;
    if(delegate != null)
      delegate.adDidShowModalView(this);
  }

  void adapterWillHideModalView(Notification notification) {
    Sauron.logV("CSAdPoint: (%s) Adapter (%s) will hide modal view", adPointName, notification.getObject());
    AdPointDelegate delegate = this.delegate;
    if (delegate != null)
      delegate.adWillHideModalView(this);
  }

  void adapterDidHideModalView(Notification notification) {
    Sauron.logV("CSAdPoint: (%s) Adapter (%s) did hide modal view", adPointName, notification.getObject());
    AdPointDelegate delegate = this.delegate;
    if(delegate != null)
      delegate.adDidHideModalView(this);
  }

  void adapterAdIncentivizedActionCompleted(Notification notification) {
    Sauron.logV("CSAdPoint: (%s) Adapter (%s) Ad Incentivized Action Completed", adPointName, notification.getObject());
    AdPointDelegate delegate = this.delegate;
    if (delegate != null)
      delegate.incentivizedActionCompleted(this);
  }

  @Override
  public String toString() {
    // Adds the point name and the classes of the loading and current adapters, when set, to the
    // default object string.
    StringBuilder buf = new StringBuilder(super.toString());
    buf.append(" ").append(adPointName);
    if (loadingAdAdapter != null)
      buf.append("; Loading ").append(loadingAdAdapter.getClass());
    if (currentAdAdapter != null)
      buf.append("; Current ").append(currentAdAdapter.getClass());
    return buf.toString();
  }

  /**
   * Builds the analytics payload from the event, adapter type, display type, point name and
   * network, plus any extra arguments from the current adapter. publishedAdConfigID comes from the
   * first configuration whose type matches, so with two entries of one type the higher-frequency
   * one is reported.
   */
  void logEvent(String eventName, String adapterType, String adNetwork) {
    Log.d(eventName + " " + adapterType + " " + adNetwork);
    Map<String, String> args = new HashMap<>();
    args.put("adTypeName", adapterType);
    args.put("adDisplayType", adType.toString());
    args.put("adPointName", adPointName);
    args.put("adNetwork", adNetwork);
    Map<String, String> extraArgs = currentAdAdapter != null ? currentAdAdapter.getExtraArgumentsForAnalytics(eventName) : null;
    if (extraArgs != null)
      args.putAll(extraArgs);

    if (configurations != null) {
      for (Dictionary config : configurations) {
        if (config.getString("type").equals(adapterType)) {
          args.put("publishedAdConfigID", config.getString("CSDatabaseID"));
          break;
        }
      }
    }

    Analytics.logEventWithTarget(eventName, -5, args);

    // Clicks and displays also send an ad-revenue event, af_ad_click or af_ad_view, with the
    // network, display type, mediated network and placement.
    boolean isClick = eventName.equals("Ad Clicked");
    boolean isDisplay = eventName.equals("Ad Displayed");

    if (isClick || isDisplay) {
      Map<String, String> afAdRevenueParams = new HashMap<>();
      afAdRevenueParams.put("af_adrev_network_name", adNetwork);
      afAdRevenueParams.put("af_adrev_ad_type", adType.toString());
      afAdRevenueParams.put("af_adrev_mediated_network_name", currentAdAdapter.getMediatedNetwork());
      afAdRevenueParams.put("af_adrev_placement_id", adPointName);

      String afAdRevenueEventType = isClick ? "af_ad_click" : "af_ad_view";
      Analytics.logEventWithTarget(afAdRevenueEventType,
              4, afAdRevenueParams);
    }

    // Records an exception in Crashlytics rather than throwing, so the event is still logged when
    // the point has no name.
    if (adPointName == null || adPointName.equals("")) {
      FirebaseCrashlytics.getInstance().recordException(new IllegalArgumentException("adPointName not set while logging ad event"));
    }
  }

}
