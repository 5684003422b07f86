/*
 * Loads the store catalogue from a signed plist container, taken from the on-disk cache, the copy
 * bundled with the app or a network download. The signature is verified by a native library, the
 * remote configuration's "store" section is merged in, and the result is published as
 * cachedStoreData, with a change notification posted on the main thread. initializeStoreData is
 * the entry point: it drops a cache left by another build, loads the cache or the built-in data,
 * subscribes to configuration updates and then starts a background refresh. refreshData lets only
 * one refresh run at a time and compares the remote version id with the saved metadata to decide
 * whether to download. getDictionaryWithOverrides applies time-windowed overrides to any
 * dictionary.
 */
package com.welronix.pbachallenge.game;

import com.welronix.pbachallenge.gamedata.StoreResources;
import com.welronix.pbachallenge.gamedata.UnityContentDistributionConfig;
import com.welronix.pbachallenge.util.CollectionUtils;
import com.welronix.pbachallenge.util.IssueManager;
import com.welronix.pbachallenge.util.TimeUtils;
import com.welronix.system.ConcreteApplication;
import com.welronix.system.Preferences;
import com.welronix.system.RemoteResource;
import com.welronix.system.ResourceLoader;
import com.welronix.system.analytics.Analytics;
import com.welronix.system.saving.Store;
import com.welronix.ui.Director;
import com.welronix.util.ConfigManager;
import com.welronix.util.Dictionary;
import com.welronix.util.Log;
import com.welronix.util.NotificationCenter;
import com.welronix.util.PropertyList;
import com.welronix.util.RunnableWith1Parameter;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Date;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class StoreData {
	public static final String STORE_DATA_CHANGED_NOTIFICATION = "StoreDataChanged";
	private static final String STORE_NAME = "cachedstoredata";
	private static final String STORE_FILE_NAME = "store.plist";
	private static final String CACHED_DATA_BUILD_NUMBER_KEY = "CachedStoreDataBuildNumber";
	private static final String CACHED_METADATA = "CachedStoreMetadata";
	/**
	 * Inputs shorter than this are rejected before the native library is called; it is used only
	 * as a minimum size.
	 */
	private static final int SIGNATURE_LENGTH = 256;

	/**
	 * Saved metadata of the cached container, such as its version id and release. loadMetadata
	 * always leaves it non-null; a saving load replaces it with that load's metadata.
	 */
	private static JSONObject cachedMetadata;
	/**
	 * Null until a load succeeds; the configuration observer does nothing while it is null.
	 */
	private static Dictionary cachedStoreData;
	private static Object configManagerRegistrationReceipt;

	// Container refresh flags
	private static boolean currentlyRefreshingData;

	public static void initializeStoreData() {
		// A cache written by a different build is discarded: the metadata is removed and null is
		// written over the cached file, so the cache load below falls back to the bundled file.
		int lastCachedBuild = Preferences.getSharedPreferences().getInt(CACHED_DATA_BUILD_NUMBER_KEY);
		int newBuild = ConcreteApplication.getConcreteApplication().getBuildNumberInt();
		if (lastCachedBuild != newBuild) {
			Log.i("Upgrading: Store data lastcached by build %d (now build %d, args)", lastCachedBuild, newBuild);
			Preferences.getSharedPreferences().remove(CACHED_METADATA);
			Store.writeData(null, STORE_NAME);
		}

		loadMetadata();
		// The cache is tried with its saved metadata and the bundled file without any; neither
		// load writes to disk, because both already come from local storage.
		if (!loadDataFromStream(Store.openDataForReading(STORE_NAME, Store.StoreLocationType.APPLICATION, 0L), cachedMetadata, Source.CACHE, false)) {
			/* Load seed data bundled into the app */
			if (!loadDataFromStream(ResourceLoader.getInstance().loadResourceNamed(STORE_FILE_NAME), null, Source.BUILT_IN, false)) {
				Log.w("Unable to load store data. This is very bad.");
			}
		}
		
		// Each new remote configuration is merged into the current store data, which may already
		// hold an earlier merge, and the result is republished on the main thread.
		configManagerRegistrationReceipt = NotificationCenter.getDefaultCenter().addObserver("ConfigManagerNewConfigLoaded", null, (notification) -> {
            // listen for an update to the Google Config
            Log.d("StoreData Noted new google configuration loaded. Store version: " + getStoreVersion());
            IssueManager.LogIssue(IssueManager.IssueType.IAP, "StoreData Noted new google configuration loaded. Store version: " + getStoreVersion());

            // apply the new configuration on the main thread
            Director.runOnMainThread("configManagerRegistrationReceipt", () -> {
                  // bail out if the original call didn't succeed
                  if (cachedStoreData != null) {
                      Dictionary currentConfig = ConfigManager.getCachedConfiguration();
                      cachedStoreData = ConfigLoaded(currentConfig, cachedStoreData);
                      finishLoadingFile(cachedStoreData);
                  }
            },false);
		});


        // With skipIfUnchanged true, a download happens only when there is no cache or the remote
        // version id differs from the cached one.
        refreshData(true);
	}

	public static void refreshData(boolean skipIfUnchanged) {
	    // The check and the set happen under one class lock so two callers cannot both start a
	    // refresh; the finally block below clears the flag, so a failed refresh does not block
	    // later ones.
	    synchronized (StoreData.class) {
	        // if a refresh is currently in progress we are done
            if (currentlyRefreshingData)
                return;

            currentlyRefreshingData = true;
        }

        Director.runOnBackgroundThread(() -> {
                    String storeUrl = RemoteResource.getAbsoluteURLForRemoteResource("remote://" + STORE_FILE_NAME);
					try {
						JSONObject dropInfo = UnityContentDistributionConfig.getInfoForEntry(storeUrl);
						// If the entry has no version id, "live" is used; the cached side defaults
						// to "cached", so the two differ and a fetch follows.
						String currentVersion = dropInfo.optString("current_versionid", "live");
						String cachedVersion = "";
						// Metadata is reread from preferences so the comparison uses the version
						// saved by the last successful write.
						loadMetadata();
						// fetch unless cached data and metadata exist, the cached version equals the
						// current version and skipping an unchanged version was requested
						boolean fetchData = true;
						// Example: with no cache, cachedVersion stays "" and fetchData stays true;
						// with both ids "v7" and skipIfUnchanged true, fetchData becomes false;
						// with skipIfUnchanged false it is always true.
						if (cachedStoreData != null && cachedMetadata != null) {
							cachedVersion = cachedMetadata.optString("current_versionid", "cached");
							fetchData = !(currentVersion.equals(cachedVersion) && skipIfUnchanged);
						}

						if (fetchData) {
							Log.d("Refresh of store data is required because my revision is %s, but the current revision is %s", cachedVersion, currentVersion);
							URL url = new URL(storeUrl);
							// dropInfo becomes the saved metadata, so its version id is what the
							// next refresh compares against.
							loadDataFromStream(url.openStream(), dropInfo, Source.NETWORK, true);
						} else {
							Log.d("No need to refresh store data because my revision matches the live re %s and the current revision is %s", cachedVersion, currentVersion);
						}

					}
					catch (IOException | JSONException e) {
						Log.e("Error loading store data", e);
					}
					finally {
						synchronized (StoreData.class) {
							currentlyRefreshingData = false;
						}
					}
		});
    }

	public static Dictionary getStoreData() {
		return cachedStoreData;
	}

	// STORE CACHING Important functions
	
	/** Returns the release number of the cached store metadata as a String, or "0" if no release number is known. */
	public static String getStoreVersion() {
		// Example: {"release":{"releasenum":42}} gives "42"; a release object without releasenum
		// gives "0".
		if ((cachedMetadata != null) && (cachedMetadata.optJSONObject("release")!= null)) {
			return String.valueOf(cachedMetadata.optJSONObject("release").optLong("releasenum", 0L));
		}

		return "0";
	}

	/** Re-read the contents of the .plist file that ships with the app and cache it as the current store data */
	public static void refreshStoreFromBuiltInData() {
		// Empty metadata is saved, so a later refresh reads cachedVersion as "cached". That
		// differs from the remote id unless the remote id is literally "cached", so the download
		// is not skipped.
		loadDataFromStream(ResourceLoader.getInstance().loadResourceNamed(STORE_FILE_NAME), new JSONObject(), Source.BUILT_IN, true);
	}

	private static void loadMetadata() {
		// Missing or unparsable JSON falls back to an empty object.
		String jsonStr = Preferences.getSharedPreferences().getString(CACHED_METADATA);
		if (jsonStr != null) {
			try {
				cachedMetadata = new JSONObject(jsonStr);
				return;
			}
			catch (JSONException e) {
			}
		}
		cachedMetadata = new JSONObject();
	}
	
	private static boolean nativeLoaded;
	private static boolean nativeLoadFailed;

	/** Loads the native libraries from explicit file paths, for tests. */
	static void loadNativeForTests(String libraryPath, String secondLibraryPath) {
		System.load(libraryPath);
		System.load(secondLibraryPath);
		nativeLoaded = true;
		nativeLoadFailed = false;
	}

	static boolean nativeLibraryLoaded() {
		return nativeLoaded;
	}

	/**
	 * Loading is attempted only until it succeeds or fails once. After a failure, every later call
	 * returns at once and signature checks return false without retrying.
	 */
	private static void ensureNative() {
		if (nativeLoaded || nativeLoadFailed) {
			return;
		}
		try {
			System.loadLibrary("FrameworkNativeAot");
			System.loadLibrary("pbastoresign");
			nativeLoaded = true;
		} catch (UnsatisfiedLinkError e) {
			nativeLoadFailed = true;
			Log.e("Error loading store data", e);
		}
	}

	/** @return true if the given signed store container has a valid signature */
	static boolean signatureIsValid(byte[] fileData) {
		if ((fileData == null) || (fileData.length < SIGNATURE_LENGTH)) {
			return false;
		}

		ensureNative();
		if (!nativeLoaded) {
			return false;
		}

		// The native call reports its status through a one-element array, where zero means
		// success; the returned plist bytes are not used here.
		int[] error = new int[1];
		try {
			nativeParseSignedStore(fileData, error);
		} catch (UnsatisfiedLinkError e) {
			Log.e("Error loading store data", e);
			return false;
		}
		return error[0] == 0;
	}

	/**
	 * Verifies the signature and parses the embedded .plist without touching Android storage or config.
	 *
	 * @return the store dictionary, or null if verification or parsing fails
	 */
	static Dictionary parseSignedStoreBytes(byte[] fileData) {
		// signatureIsValid runs the native parse once, and this method runs it again to keep the
		// returned plist bytes.
		if (!signatureIsValid(fileData)) {
			return null;
		}

		ensureNative();
		if (!nativeLoaded) {
			return null;
		}

		int[] errorOut = new int[1];
		byte[] plist;
		try {
			plist = nativeParseSignedStore(fileData, errorOut);
		} catch (UnsatisfiedLinkError e) {
			Log.e("Error loading store data", e);
			return null;
		}
		if (errorOut[0] != 0 || (plist == null)) {
			return null;
		}

		try {
			// A root that is not a Dictionary, such as an array, gives null.
			Object root = new PropertyList(plist).getRootObject();
			if (root instanceof Dictionary) {
				return (Dictionary) root;
			}
		} catch (Exception e) {
			Log.e("Error loading store data", e);
		}
		return null;
	}
	
	private enum Source {
		BUILT_IN,
		CACHE,
		NETWORK,
	}

	/**
	 * Returns true once the data is verified and handed to the configuration step; a failure while
	 * writing the cache is only logged and does not change the result.
	 */
	private static boolean loadDataFromStream(InputStream plistStream, JSONObject metadata, Source source, boolean saveToDisk) {
		if (plistStream == null) {
			return false;
		}

		byte[] fileData;
		try {
			// The stream is closed in every case, including after a read error.
			fileData = readStreamFully(plistStream);
		} catch (IOException e) {
			return false;
		} finally {
			try {
				plistStream.close();
			} catch (IOException ignored) {
			}
		}

		if (!signatureIsValid(fileData)) {
			return false;
		}

		Dictionary newStoreData = parseSignedStoreBytes(fileData);
		if (newStoreData == null) {
			Log.w("Error loading store data");
			return false;
		}

		// at this point we are guaranteed a non-null newStoreData
		RunnableWith1Parameter<Dictionary> callback = new RunnableWith1Parameter<Dictionary>() {
			@Override
			public void run(Dictionary parameter) {
				// The callback expects a dictionary holding the configuration under "config"; it
				// merges that configuration into the new store data and publishes the result.
				finishLoadingFile(ConfigLoaded((Dictionary) parameter.get("config"), newStoreData));
			}
		};
		// Network loads wait for a freshly loaded configuration; cache and built-in loads apply
		// the cached configuration within this call.
		if (source == Source.NETWORK) {
			ConfigManager.loadConfiguration(callback);
		} else {
			Dictionary currentConfig = ConfigManager.getCachedConfiguration();
			callback.run(Dictionary.dictionaryWithObjectsAndKeys(currentConfig, "config"));
		}


		// The raw signed bytes are cached, not the merged dictionary, so the next cache load
		// verifies them again and merges whatever configuration is current then. The metadata and
		// the build number are saved only if the write succeeds.
		if (saveToDisk) {
			Store.StoreOutputStream out = Store.openDataForWriting(STORE_NAME, Store.StoreLocationType.APPLICATION, 0L);
			try {
				out.write(fileData);
				if (metadata == null) {
					Preferences.getSharedPreferences().remove(CACHED_METADATA);
				}
				else {
					Preferences.getSharedPreferences().set(CACHED_METADATA, metadata.toString());
				}
				cachedMetadata = metadata;
				Preferences.getSharedPreferences().set(CACHED_DATA_BUILD_NUMBER_KEY, ConcreteApplication.getConcreteApplication().getBuildNumberInt());
			} catch (IOException e) {
				Log.e("Error caching store data", e);
				out.abort();
			} finally {
				try {
					out.close();
				} catch (IOException e) {
				}
			}
		}

		return true;
	}

	/**
	 * A null configuration returns the store data unchanged. The store file can switch off the
	 * merge with overrideWithFirebaseConfig, which defaults to true, but analytics properties are
	 * applied either way: for example, {"group": 3} becomes setVariable("group", "3").
	 */
	static Dictionary ConfigLoaded(Dictionary configData, Dictionary newStoreData) {
		if (configData != null) {

			// if this store file doesn't ignore the config setting, apply the config properties
			if (newStoreData.getBoolean("overrideWithFirebaseConfig", true)) {
				Log.d("Patching config with update from google config.");
				Dictionary store = configData.getDictionary(ConfigManager.getRootKey("store"), true);
				newStoreData = CollectionUtils.mergeDictionaryWithConfig(newStoreData, store);

			} else {
				Log.d("Not patching store file with update from google config because the store file has disabled it.");
			}

			// apply any property updates to analytics
			Dictionary properties = configData.getDictionary(ConfigManager.getRootKey("properties"), true);
			for (String propName : properties.keySet()) {
				int value = properties.getInt(propName);
				Log.d("Setting Property %s to %d from Config", propName, value);
				Analytics.setVariable(propName, Integer.toString(value));
			}

		} else {
			Log.d("Not patching config with update from google config because no update is available.");
		}

		return newStoreData;
	}

	static void finishLoadingFile(Dictionary newStoreData) {
		// cachedStoreData changes at once on the calling thread. The revision variable and the
		// notification follow later on the main thread and read cachedMetadata as it is at that
		// time.
		cachedStoreData = newStoreData;
		StoreResources.downloadResourcesInDictionary(cachedStoreData);
        Director.runOnMainThread("finishLoadingFile", () -> {
            Analytics.setVariable("store_revision", getStoreVersion());
            NotificationCenter.getDefaultCenter().postNotification(STORE_DATA_CHANGED_NOTIFICATION, null);
        });
	}

	private static byte[] readStreamFully(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// Reads in 8 KB chunks until the stream returns -1; reads of zero bytes add nothing.
		byte[] buffer = new byte[8192];
		int read;
		while ((read = in.read(buffer)) >= 0) {
			if (read > 0) {
				out.write(buffer, 0, read);
			}
		}
		return out.toByteArray();
	}

	/**
	 * Verifies the container's signature and returns the embedded plist bytes, writing a status
	 * code to errorOut[0].
	 */
	private static native byte[] nativeParseSignedStore(byte[] fileData, int[] errorOut);

	public static Object resolveReference(String key, Dictionary item) {
		// Looks up a key path in the item's "references" dictionary; returns null if the item has
		// no such dictionary.
		Dictionary references = item.getDictionary("references", false);
		if (references == null)
			return null;
		return references.getValueForKeyPath(key);
		
	}

	/**
	 * The override window is stored in seconds and compared with the current time in seconds,
	 * while the next change is reported in milliseconds. Example: with start 100, end 200 and now
	 * 150, it returns true with 200000; at 50 it returns false with 100000; at 250 it returns
	 * false with Long.MAX_VALUE.
	 */
	private static boolean overrideIsActive(Dictionary overrideInfo, long[] nextChangeTimeOut) {
		long startTime = overrideInfo.getLong("overrideStartTime", 0L);
		long endTime = overrideInfo.getLong("overrideEndTime", Long.MAX_VALUE);
		long eTime = TimeUtils.bestGuessCurrentTimestamp() / 1000;

		if (startTime > eTime) {
			nextChangeTimeOut[0] = startTime * 1000;
			return false;
		}
		else if (endTime > eTime) {
			nextChangeTimeOut[0] = endTime * 1000;
			return true;
		}
		else {
			nextChangeTimeOut[0] = Long.MAX_VALUE;
			return false;
		}
	}

	// Returns the dictionary passed after applying any active overrides. If 'nextChangeTime' is non-null, its value will be set to the next
	// timestamp at which the dictionary being returned will change (i.e. the start or end of one of the overrides).
	public static Dictionary getDictionaryWithOverrides(Dictionary dict, Date nextChangeTime) {

		// Each active override is merged onto the result of the earlier ones, in list order.
		List<Dictionary> overrides = dict.getList("overrides");
		if (overrides != null) {
            long[] tempChangeTime = new long[1];

			for (Dictionary override : overrides) {
				if (overrideIsActive(override, tempChangeTime)) {
					dict = dict.getMergedDictionary(override);
				}
                // The time is only ever lowered, so the caller must initialise nextChangeTime, for
                // example to a far-future date. Example: overrides changing at 300000 and 200000
                // leave it at 200000.
                if (nextChangeTime != null && tempChangeTime[0] < Long.MAX_VALUE) {
					nextChangeTime.setTime(Math.min(tempChangeTime[0], nextChangeTime.getTime()));
				}
			}
		}
		return dict;
	}
}
