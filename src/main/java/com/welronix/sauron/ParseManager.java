package com.welronix.sauron;

import android.app.Activity;
import android.content.Context;

import com.welronix.system.ConcreteApplication;
import com.welronix.system.Preferences;
import com.welronix.system.analytics.concrete.AppInstanceInfo;
import com.welronix.system.saving.Store;
import com.welronix.ui.Director;
import com.welronix.util.Dictionary;
import com.welronix.util.Log;
import com.welronix.util.Notification;
import com.welronix.util.NotificationCenter;
import com.welronix.util.PropertyList;
import com.welronix.util.PropertyListFetcher;
import com.welronix.util.PropertyListWriter;
import com.parse.Parse;
import com.parse.ParseInstallation;
import com.parse.ParseObject;
import com.parse.PushService;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Singleton that initializes Parse, then keeps the push channel subscriptions in line with the
 * user preference and the cached "parse" configuration dictionary.
 */
public class ParseManager {
	private static final String PREFERENCES_STORE = "CSInboxManager:";

	private static ParseManager instance;

	public static final String PARSE_REGISTRATION_COMPLETE_NOTIFICATION = "CSParseManagerRegistrationCompleteNotification";

	private Dictionary parseInfo;

	private boolean parseFullyRegistered;
	private static boolean parseInitialized;

	/**
	 * Setup needing the Sauron configuration is deferred to sauronLoaded, which is registered here
	 * by name, so renaming that method requires changing this string too.
	 */
	private ParseManager() {
		// We have to wait until Sauron is loaded in order to cache the Parse
		// config dictionary
		NotificationCenter.getDefaultCenter().addObserver(this,
				"sauronLoaded", "SauronConfigurationLoadedNotification", null);
	}

	/**
	 * Runs on a background thread once per process. The parse dictionary is written to the store
	 * so that getParseConfigDict can read it on a later launch before Sauron loads. Installation
	 * fields are sent only if registration had already completed when this ran.
	 */
	private void doSetupAfterSauronLoaded() {
		Dictionary config = Sauron.getCachedConfig();
		if (config == null) {
			config = Dictionary.EMPTY_DICTIONARY;
		}
		Dictionary parseInfo = config.getDictionary("services", true)
				.getDictionary("parse", false);
		if (parseInfo != null) {
			// Cache this for later
			try {
				PropertyListWriter.writeObjectToStream(parseInfo,
						Store.openDataForWriting("parseInfo",
								Store.StoreLocationType.APPLICATION));
			} catch (IOException e) {
				Log.tagE("ParseManager", "Error while writing parse info dictionary", e);
			}
		}
		if (parseFullyRegistered) {
			ParseObject installation = ParseInstallation
					.getCurrentInstallation();
			HashMap<String, String> parameters = new HashMap<String, String>();
			AppInstanceInfo.getCurrentAppInstanceInfo()
					.getParametersForServer(true, false, parameters);
			for (String s : parameters.keySet()) {
				// deviceUID is skipped here so it is not stored with the S_ prefix; it is written
				// unprefixed below.
				if (!s.equals("deviceUID")) {
					String name = "S_" + s;
					String value = parameters.get(s);
					// Numeric strings are stored as numbers, e.g. "42" becomes 42, while "1.5" or
					// "abc" stay strings.
					try {
						int i = Integer.parseInt(value);
						installation.put(name, i);
					} catch (NumberFormatException e) {
						installation.put(name, value);
					}
				}

			}
			installation.put("deviceUID", ConcreteApplication
					.getConcreteApplication().getDeviceUID().deviceUID);
			installation.saveEventually();
		}
	}

	/**
	 * Reads the copy written by doSetupAfterSauronLoaded, usually on an earlier launch. The result
	 * is cached in the field, so a write later in this run does not change it. A missing or
	 * unreadable copy yields an empty dictionary, so the fallback appID and clientKey are used.
	 */
	private Dictionary getParseConfigDict() {
		if (parseInfo != null) {
			return parseInfo;
		}
		byte[] data = Store.readData("parseInfo",
				Store.StoreLocationType.APPLICATION);
		if (data == null) {
			parseInfo = Dictionary.EMPTY_DICTIONARY;
		} else {
			PropertyList list;
			try {
				list = new PropertyList(data);
				parseInfo = PropertyListFetcher.convertToDictionary(
						list.getRootObject(), Dictionary.EMPTY_DICTIONARY);
			} catch (IOException e) {
				parseInfo = Dictionary.EMPTY_DICTIONARY;
			}
		}
		return parseInfo;
	}

	public synchronized static ParseManager getSharedManager() {
		if (instance == null) {
			instance = new ParseManager();
		}
		return instance;
	}

	/**
	 * Removes itself first so the setup runs only once, even if the notification is posted again.
	 */
	private void sauronLoaded(Notification notification) {
		NotificationCenter.getDefaultCenter().removeObserver(this,
				"SauronConfigurationLoadedNotification", null);
		Director.runOnBackgroundThread(new Runnable() {

			@Override
			public void run() {
				doSetupAfterSauronLoaded();
			}
		});
	}

	/**
	 * Does nothing until Parse is initialized. It unsubscribes only from channels outside the
	 * wanted set, then subscribes to every wanted one. Non-string entries in "channels" are
	 * ignored. When pushes are disabled the wanted set is empty, so every current subscription is
	 * dropped.
	 */
	@SuppressWarnings("unchecked")
	private void subscribeOrUnsubscribe(Context context,
			Class<? extends Activity> callbackClass) {
		if (parseInitialized) {
			List channelsList = getParseConfigDict().getList("channels");
			if (channelsList == null) {
				channelsList = new ArrayList();
			}
			Set<String> shouldBeSubscribedTo = new HashSet<String>();
			if (getPushNotificationsEnabled()) {
				for (Object channelObj : channelsList) {
					if (channelObj instanceof String) {
						shouldBeSubscribedTo.add((String) channelObj);
					}
				}
				// The empty channel is always wanted while pushes are enabled, even if "channels"
				// is absent.
				shouldBeSubscribedTo.add("");
			}
			Set<String> currentSubscriptions = PushService
					.getSubscriptions(context);
			Set<String> shouldUnsubscribe = new HashSet<String>(
					currentSubscriptions);
			shouldUnsubscribe.removeAll(shouldBeSubscribedTo);
			for (String channel : shouldUnsubscribe) {
				PushService.unsubscribe(context, channel);
			}
			for (String channel : shouldBeSubscribedTo) {
				PushService.subscribe(context, channel, callbackClass);
			}
			PushService.setDefaultPushCallback(context, callbackClass);
			// Set even when pushes are disabled; registration counts as complete once the
			// subscriptions match the preference.
			parseFullyRegistered = true;
			NotificationCenter.getDefaultCenter().postNotification(
					PARSE_REGISTRATION_COMPLETE_NOTIFICATION, this);
		}
	}

	/**
	 * Returns if Parse push notifications are currently enabled. The default is
	 * <code>true</code>.
	 */
	public boolean getPushNotificationsEnabled() {
		// Stored as a "disabled" flag so that an absent key, read as false, means enabled.
		return !Preferences.getSharedPreferences().getBoolean(
				PREFERENCES_STORE + "pushNotificationsDisabled");
	}

	/**
	 * Returns whether the Parse registration is complete
	 */
	public boolean isParseRegistrationComplete() {
		return parseFullyRegistered;
	}

	/**
	 * Register with Parse for push notifications. The appID and clientKey
	 * parameters will be used as the fallback values if those values are not
	 * set in {@link Sauron} . The callbackActivity is used as the default push
	 * callback. If this method is called and push notifications are disabled,
	 * the Parse objects are set up but the app is not subscribed to any
	 * channel. See {@link #setPushNotificationsEnabled(boolean)} and
	 * {@link #getPushNotificationsEnabled()}
	 */
	public void registerForPushNotifications(String appID, String clientKey,
			Context context, Class<? extends Activity> callbackActivity) {
		// Only the first successful initialization does anything; later calls are ignored,
		// including their callback activity.
		if (!parseInitialized) {
			try {
				Dictionary parseDict = getParseConfigDict();
				// Values from the cached configuration take precedence over the arguments.
				String id = parseDict.getString("appID", appID);
				String key = parseDict.getString("clientKey", clientKey);
				// Returns without setting parseInitialized, so a later call with usable values can
				// still initialize.
				if (id.length() == 0 || key.length() == 0)
					return;
				Parse.initialize(context, id, key);
				parseInitialized = true;
			} catch (Throwable e) {
				Log.tagE("ParseManager", "Error initializing Parse", e);
				return;
			}

			try {
				subscribeOrUnsubscribe(context, callbackActivity);
			} catch (Throwable e) {
				Log.tagE("ParseManager",
						"Error setting up Parse subscriptions", e);
			}
		}
	}

	/**
	 * Change whether push notifications are enabled. This changes which
	 * channels the app is subscribed to. If they are disabled, the app is
	 * unsubscribed from all Parse push notification channels. If they are
	 * enabled, the app is subscribed to the channels listed in the
	 * <code>channels</code> value in the Parse dictionary of the
	 * <code>services</code> dictionary in the Sauron configuration file. All
	 * apps are subscribed to the empty channel. The default is
	 * <code>true</code>.
	 */
	public void setPushNotificationsEnabled(boolean notificationsAllowed) {
		if (notificationsAllowed != getPushNotificationsEnabled()) {
			Preferences.getSharedPreferences().set(
					PREFERENCES_STORE + "pushNotificationsDisabled",
					!notificationsAllowed);
			if (parseInitialized) {
				subscribeOrUnsubscribe(ConcreteApplication
						.getConcreteApplication().getApplicationContext(),
						ConcreteApplication.getConcreteApplication().getClass());
			}
		}
	}
}
