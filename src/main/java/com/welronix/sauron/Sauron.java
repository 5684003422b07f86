package com.welronix.sauron;

import android.os.Looper;

import com.welronix.system.ConcreteApplication;
import com.welronix.system.Preferences;
import com.welronix.system.ResourceLoader;
import com.welronix.system.StringFetcher;
import com.welronix.system.analytics.Analytics;
import com.welronix.system.analytics.concrete.AppInstanceInfo;
import com.welronix.system.analytics.concrete.LimitedConcreteAnalytics;
import com.welronix.system.layout.Layout;
import com.welronix.util.Dictionary;
import com.welronix.util.EncryptionUtil;
import com.welronix.util.IOUtils;
import com.welronix.util.Log;
import com.welronix.util.Notification;
import com.welronix.util.NotificationCenter;
import com.welronix.util.PropertyList;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Map;
import java.util.Set;
import java.util.zip.GZIPInputStream;

/**
 * This is the root class of the Sauron module.
 * This allows for reading configuration data through the getConfig() method.
 * It also has a method for obtaining the suggested string fetcher through getStringFetcher().
 */
public class Sauron {
	private static final String PREFERENCES_STORE = "Sauron";
	private static final String SAURON_APP_CONFIG_ID_KEY = "appConfigID";
	private static final String CACHED_CONFIG_VERSION_KEY = "cachedConfigVersion";
	private static final String LAST_RATED_VERSION_KEY = "lastRatedVersion";
	public static final String USE_TEST_HOST_KEY = "useTestHost";
	private static final String STANDARD_HOST_NAME = "secure.sauron.vendor.example";
	private static final String TEST_HOST_NAME = "test.secure.sauron.vendor.example";
	public static String getHostName(){
		// Read on every call, but GameDataTransfer captures the host once when its URLs are built.
		return Preferences.getSharedPreferences().getBoolean(USE_TEST_HOST_KEY) ? TEST_HOST_NAME : STANDARD_HOST_NAME;
	}


	private static String encryptionKey;
	private static Dictionary cachedConfig;
	private static StringFetcher stringFetcher;
	private static Dictionary sauronConfig;
	private static Dictionary appConfig;
	private static long appConfigID;
	private static Object notificationListenerObject;
	private static Object partialSuccessListenerObject;
	private static boolean rated;
	private static boolean overrideFeedback;
	private static Runnable rateAppRunnable;
	private static Runnable feedbackRunnable;
	private static boolean loadDebugAds;
	private static Runnable onInitializationRunnable;
	private static boolean initialized;

	private static final boolean useDevServer;
	private static String DEV_BASE_SERVER_URL = "https://marketing.vendor.example/";
	static {
		// Runs when the class is first used, so the build layout must already be loadable. A
		// missing "devServer" entry keeps the default URL.
		Dictionary buildFlagsDict = Layout.getBuild().getDictionary("buildflags");
		useDevServer = buildFlagsDict.getBoolean("useDevServer");
		DEV_BASE_SERVER_URL = buildFlagsDict.getString("devServer", DEV_BASE_SERVER_URL);
	}
	public static String getServerBaseURL(){
		// With useDevServer off, the default URL is returned even if the build supplied a
		// devServer value.
		return useDevServer ? DEV_BASE_SERVER_URL : "https://marketing.vendor.example/";
	}

	/**
	 * This is used to specify the levels of logging.
	 */
	public enum LogLevel { 
		/**
		 * This indicates that no logging should occur.
		 */
		SILENT,
		/**
		 * This indicates verbose logging should occur.
		 */
		VERBOSE
	};
	
	private static LogLevel logLevel;
	
	static{
		logLevel = LogLevel.SILENT;
	}

	public static boolean shouldLoadSampleAds(){
		return loadDebugAds;
	}

	public static void setLoadSampleAds(boolean yes){
		loadDebugAds = yes;
	}

	/**
	 * This method must be called to get information through
	 * getConfig() and getAppConfig(). It copies the default file
	 * into the cache if no cached config exists, and listens for
	 * configuration data received from the server.
	 *
	 * @param encryptionKey Optional key used to decrypt the configuration data.
	 * @param defaultFile Name of the resource used to initialize sauron when no cached config exists. May be null.
	 */
	public static void initialize(String encryptionKey, String defaultFile){
		checkRated();
		Sauron.encryptionKey = encryptionKey;

		// disable HTTP keep alive
		System.setProperty("http.keepAlive", "false");

		// Listen for responses from the Sauron backend
		notificationListenerObject = NotificationCenter.getDefaultCenter().addObserver("ConcreteAnalytics_SessionControlResponse", null, new NotificationCenter.NotificationRunnable() {
			
			@Override
			public void run(Notification note) {
				Map<String, ?> userInfo = note.getUserInfo();
				LimitedConcreteAnalytics.AppConfig config = (LimitedConcreteAnalytics.AppConfig)userInfo.get("AppConfig");
				// A response without "AppConfig" leaves the current config untouched. Only its
				// keys and error text are logged.
				if (config == null) {
					FirebaseCrashlytics.getInstance().log("Sauron config is null in initialize()");
					Set<String> userInfoKeys = userInfo.keySet();
					StringBuilder userInfoBuilder = new StringBuilder();
					for(String curInfo : userInfoKeys) {
						userInfoBuilder.append(curInfo);
						userInfoBuilder.append(",");
					}
					FirebaseCrashlytics.getInstance().log("App config keys set: " + userInfoBuilder);
					String error = (String)userInfo.get("Error");
					// Host-name resolution failures are logged but not recorded as exceptions.
					if(!error.contains("No address associated with hostname")) {
						SauronResponseErrorException e = new SauronResponseErrorException("Error in Sauron response. Error message: "+ error);
						FirebaseCrashlytics.getInstance().recordException(e);
					}
				} else {
					newAppConfig(config);
				}
			}
		});

		VersionChecker.doInitialize();
		
		if (defaultFile != null) {
			setDefaultFiles(defaultFile);
		}

		UserInfoHelper.startListeningForLocationChanges();
		ConcreteApplication.getConcreteApplication().runBeforeStop(()->UserInfoHelper.stopListeningForLocationChanges());

		// initialized and the pending runnable change under the same lock as runOnInitialization.
		// A runnable queued concurrently is either run here or run directly there, never lost.
		synchronized (Sauron.class) {
			initialized = true;
			if (onInitializationRunnable != null) {
				onInitializationRunnable.run();
				onInitializationRunnable = null;
			}
		}

	}

	/**
	 * If already initialized, the runnable runs on the caller's thread. Otherwise it runs later,
	 * on the thread calling initialize.
	 */
	public static synchronized void runOnInitialization(Runnable runnable) {
		if (initialized) {
			runnable.run();
		} else {
			// Only one pending runnable is kept. A second call before initialization replaces the
			// first.
			onInitializationRunnable = runnable;
		}
	}
	
	private static void checkRated() {
		String versionRated = Preferences.getPreferences(PREFERENCES_STORE).getString(LAST_RATED_VERSION_KEY);
		if(versionRated == null){
			rated = false;
		}
		else{
			// The rating is tied to the version name, so a new version reads as unrated until
			// setRatedThisVersion(true).
			rated = versionRated.equals(ConcreteApplication.getConcreteApplication().getVersionName());
		}
		
	}

	/**
	 * Sets a StringFetcher in the Sauron module. This can be used
	 * to fetch strings based on IDs provided with certain Sauron
	 * data sets - for example, a variable may represent a localized
	 * string, and the ID of that string is provided from the server.
	 * Sauron keeps its own reference to the fetcher for potential
	 * use by other modules.
	 * @param aFetcher The fetcher to keep.
	 */
	public static void setStringFetcher(StringFetcher aFetcher) {
		stringFetcher = aFetcher;
	}

	/**
	 * @return The StringFetcher set through setStringFetcher(), or null if none was set.
	 */
	public static StringFetcher getStringFetcher() {
		return stringFetcher;
	}

	/**
	 * This provides access to the Dictionary containing the configuration data received from the backend Sauron server.
	 * This does not initiate a network lookup or any i/o operations.
	 * @see Dictionary
	 * @return The top-level Dictionary object of the configuration values, or null if no configuration has been received yet.
	 */
	public static Dictionary getConfig() {
		return sauronConfig;
	}

	/**
	 * This gives you access to the most recent configuration data, either received from the server
	 * or loaded from the cache on disk. This does not cause any networking activity.
	 * @return the most recent data.
	 */
	public static Dictionary getCachedConfig() {
		// Once a server config exists it wins. The disk cache is read until it loads, and a failed
		// read is retried on the next call.
		synchronized (Sauron.class) {
			if (sauronConfig == null) {
				if (cachedConfig == null) {
					// Only use the cached config if it was written by this build
					if (Preferences.getPreferences(PREFERENCES_STORE).getInt(CACHED_CONFIG_VERSION_KEY) == ConcreteApplication.getConcreteApplication().getBuildNumberInt()) {
						// With a key, the file is read as encrypted and gzipped. A missing file
						// returns null at once, skipping the plain fallback below.
						if (encryptionKey != null) {
							int[] rawLength = new int[1];
							try {
								byte[] saved = IOUtils.streamToByteArray(new FileInputStream(getCacheConfigFile()), rawLength);
								GZIPInputStream decrypted = EncryptionUtil.decryptThenDecompressData(saved, rawLength[0], encryptionKey);
								if (decrypted != null) {
									cachedConfig = (Dictionary)new PropertyList(decrypted, false).getRootObject();
								}
							} catch (FileNotFoundException e) {
								Log.tagI("Sauron", "No cached Sauron config");
								return null;
							} catch (IOException e) {
								Log.tagE("Sauron", "Bad/unreadable cached Sauron config", e);
								return null;
							}
						} 
						//If encryption key is not properly set up yet, or cachedConfig is not assigned yet - try unencrypted version
						if(cachedConfig == null) {
							cachedConfig = FileUtils.createDictionaryWithContentsOfFile(getCacheConfigFile());
						}

						appConfigID = Preferences.getPreferences(PREFERENCES_STORE).getLong(SAURON_APP_CONFIG_ID_KEY);
					}
						
					// Only update if we could load something
					if (cachedConfig != null) {
						// appConfig follows the cached config only when one loaded. Otherwise it
						// keeps its earlier value.
						appConfig = cachedConfig.getDictionary("app", false);
						appConfigID = Preferences.getPreferences(PREFERENCES_STORE).getLong(SAURON_APP_CONFIG_ID_KEY);
					}
				}
				return cachedConfig;
			}
			return sauronConfig;
		}
	}

	/**
	 * Seeds the cache only when no usable cached config exists. The resource holds a tag byte, an
	 * int length and that many config bytes. Then comes a tag byte and an int, both skipped, then
	 * records of int size, int plist ID and size bytes, until the stream ends.
	 */
	private static void setDefaultFiles(String defaultFile) {
		synchronized (Sauron.class) {
			if (getCachedConfig() == null) {
				try{
					ResourceLoader rl = ResourceLoader.getInstance();
					DataInputStream dis = new DataInputStream(rl.loadResourceNamed(defaultFile));
	
					// Basic config
					dis.readByte();
					int dataLen = dis.readInt();
					byte [] data = new byte[dataLen];
					dis.readFully(data);
					cacheConfigData(data);
	
					// Cached plists
					dis.readByte();
					dis.readInt();
					try {
						// The loop only ends through the IOException at end of stream, which is
						// swallowed as normal completion.
						while (true) {
							int dataSize = dis.readInt();
							int plistID = dis.readInt();
							data = new byte[dataSize];
							dis.readFully(data);
						
							// Each record becomes its own file. For example, plist ID 7 is written
							// to "SauronAdSet7".
							FileUtils.write(getCachePlistFile(plistID), data, 0, dataSize);
						}
					} catch (IOException e) {}
					dis.close();
				} catch (Exception e) {
					Log.tagE("Sauron", "Unable to copy default files", e);
				}
			
			}
		}
	}
	
	private static void cacheConfigData(byte[] data) {
		// The build number is stored with the data, so getCachedConfig ignores caches written by
		// any other build.
		Preferences.getPreferences(PREFERENCES_STORE).set(CACHED_CONFIG_VERSION_KEY, ConcreteApplication.getConcreteApplication().getBuildNumberInt());
		
		FileUtils.write(getCacheConfigFile(), data, 0, data.length);
	}
	
	/**
	 * The ID is stored before the payload is parsed. A payload that fails to parse still updates
	 * appConfigID while the previous config stays in use.
	 */
	private static void newAppConfig(LimitedConcreteAnalytics.AppConfig config) {
		byte[] data = config.appConfig;
		Long serverAppConfigID = config.appConfigID;
		
		if(data == null) {
			Log.tagW("Sauron", "No config data supplied for app config %d", appConfigID);
			return;
		} else if (serverAppConfigID == null){
			Log.tagW("Sauron", "No app config ID supplied for app config");
			return;
		}
		appConfigID = serverAppConfigID;
		Preferences.getPreferences(PREFERENCES_STORE).set(SAURON_APP_CONFIG_ID_KEY, appConfigID);

		// With a key, the payload must be encrypted and gzipped. Without one, it is parsed as a
		// plain property list.
		if (encryptionKey != null) {
			// Decrypt the data
			GZIPInputStream decrypted = EncryptionUtil.decryptThenDecompressData(data, data.length, encryptionKey);
			if (decrypted != null) {
				try {
					sauronConfig = (Dictionary)new PropertyList(decrypted, false).getRootObject();
				} catch (IOException e) {
					Log.tagE("Sauron", "Invalid data for app config %d", e, appConfigID);
					//return without caching if file could not be parsed correctly
					return;
				}
			} else {
				Log.tagW("Sauron", "Unable to decrypt data for app config %d", appConfigID);
				return;
			}
		} else {
			try {
				sauronConfig = (Dictionary)new PropertyList(data, data.length, false).getRootObject();
			} catch (IOException e) {
				Log.tagE("Sauron", "Exception caught while loading raw Sauron configuration", e);
				//return without caching if file could not be parsed correctly
				return;
			}
		}

		appConfig = sauronConfig.getDictionary("app", false);
		// Listeners get CONFIGURATION_LOADED_NOTIFICATION on the UI thread, whichever thread
		// delivered the config.
		ConcreteApplication.getConcreteApplication().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				NotificationCenter.getDefaultCenter().postNotification(CONFIGURATION_LOADED_NOTIFICATION, null);
			}
		});
		
		//config was assigned successfully, cache it
		cacheConfigData(data);

		synchronized(Sauron.class) {
			// sauronConfig is now set, so getCachedConfig returns it and the older cached copy is
			// dropped.
			cachedConfig = null;
		}
		Analytics.setAppConfig(appConfigID);
	}

	/**
	 * @return The ID of the current App Configuration.
	 */
	public static long getAppConfigVersion() {
		return appConfigID;
	}

	/**
	 * @return The dictionary for the "app" key of the most recently loaded configuration
	 */
	public static Dictionary getAppConfig() {
		return appConfig;
	}

	/**
	 * Checks whether the current version of the app has been rated. RATED_CHANGED_NOTIFICATION is posted every time this changes through setRatedThisVersion().
	 * @return Whether the app has been rated in its current version.
	 */
	public static boolean hasRatedThisVersion() {
		return rated;
	}
	/**
	 * Sets a callback to use to rate the app.
	 * @param callback The action to run when rating the app.
	 */
	public static void setRateAppAction(Runnable callback) {
		rateAppRunnable = callback;
	}
	/**
	 * Runs the rate app action if one is set, otherwise opens the supplied URL.
	 * @param rateAppNoCustomSet The URL to open if no rate app action is set. May be null.
	 * @return whether an action was taken
	 */
	public static boolean gotoRateApp(String rateAppNoCustomSet) {
		if(rateAppRunnable != null){
			rateAppRunnable.run();
			return true;
		}
		else if(rateAppNoCustomSet != null){
			ConcreteApplication.getConcreteApplication().gotoURL(rateAppNoCustomSet);
			return true;
		}
		return false;
	}
	/**
	 * Sets whether the current version has been rated. Sauron's preferences are saved and RATED_CHANGED_NOTIFICATION is posted when this changes.
	 * @param hasBeenRated Whether the current version has been rated.
	 */
	public static void setRatedThisVersion(boolean hasBeenRated) {
		if(hasBeenRated != rated){
			rated = hasBeenRated;
			if(rated){
				String versionName = ConcreteApplication.getConcreteApplication().getVersionName();
				Preferences.getPreferences(PREFERENCES_STORE).set(LAST_RATED_VERSION_KEY, versionName);
			}
			else{
				Preferences.getPreferences(PREFERENCES_STORE).remove(LAST_RATED_VERSION_KEY);
			}
			Preferences.getPreferences(PREFERENCES_STORE).savePreferences();
			NotificationCenter.getDefaultCenter().postNotification(RATED_CHANGED_NOTIFICATION, null);
		}
	}
	/**
	 * Sets a custom action for sending user feedback.
	 * @param callback The action to run.
	 */
	public static void setFeedbackAction(Runnable callback) {
		feedbackRunnable = callback;
	}

	/**
	 * Sets a custom action for sending user feedback.
	 * @param callback The action to run.
	 * @param overrideNetwork If true, openUserFeedback(true) will also take an action.
	 */
	public static void setFeedbackAction(Runnable callback, boolean overrideNetwork){
		feedbackRunnable = callback;
		overrideFeedback = overrideNetwork;
	}

	/**
	 * Send user feedback. This runs the feedback action, or opens the feedback page for the app if there isn't a custom action set.
	 * @param onlyOpenIfOverride If true, nothing happens unless the feedback action was set to override.
	 * @return whether an action was taken
	 */
	public static boolean openUserFeedback(boolean onlyOpenIfOverride) {
		// With onlyOpenIfOverride, nothing runs unless the action was set with overrideNetwork
		// true.
		if(!overrideFeedback && onlyOpenIfOverride){
			return false;
		}
		if (Sauron.feedbackRunnable != null) {
			Sauron.feedbackRunnable.run();
			return true;
		} else if (AppInstanceInfo.getCurrentAppInstanceInfo().getAppName() != null) {
			ConcreteApplication.getConcreteApplication().gotoURL("http://www.vendor.example/redir/" + AppInstanceInfo.getCurrentAppInstanceInfo().getAppName() + "_android_feedback.html");
			return true;
		}
		return false;
	}
	
	
	
	
	
	/**
	 * Lives in the app cache directory, which Android may clear. A missing file is treated as
	 * having no cache.
	 */
	private static File getCacheConfigFile() {
		File cacheDir = ConcreteApplication.getConcreteApplication().getApplicationContext().getCacheDir();
		return new File(cacheDir, "SauronConfig");
	}
	
	private static File getCachePlistFile(int id) {
		File cacheDir = ConcreteApplication.getConcreteApplication().getApplicationContext().getCacheDir();
		return new File(cacheDir, "SauronAdSet" + id);
	}
	
	public static void setLogLevel(LogLevel level) {
		logLevel = level;
	}
	
	public static void logV(String format, Object... args) {
		// String.format runs even without args, so a literal '%' in format must be written as
		// "%%".
		String msg = String.format(format, args);
		android.util.Log.v("Sauron", msg);
		// Every message goes to logcat and the crash log. VERBOSE also adds a prefix and a debug
		// log entry.
		if(logLevel.ordinal() >= LogLevel.VERBOSE.ordinal()) {
			FirebaseCrashlytics.getInstance().log("Sauron: " + msg);
			Log.tagD("Sauron", msg);
		} else {
			FirebaseCrashlytics.getInstance().log(msg);
		}
	}

	public static final String RATED_CHANGED_NOTIFICATION = "SauronRatedChangedNotification";

	public static final String CONFIGURATION_LOADED_NOTIFICATION = "SauronConfigurationLoadedNotification";

	public static boolean isMainThread() {
		return Looper.myLooper() == Looper.getMainLooper();
	}

	/**
	 * Only handed to Crashlytics as a record and never thrown.
	 */
	private static class SauronResponseErrorException extends RuntimeException {

		SauronResponseErrorException(String s) {
			super(s);
		}
	}
}
