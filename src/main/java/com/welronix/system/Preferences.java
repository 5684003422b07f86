/*
 * Keeps named key/value settings, each store holding defaults that are never saved and user values
 * (customized) that are written through Store as a property list. Reads go through current, built
 * from defaults merged with customized. Each setter records the old value read through current,
 * changes one dictionary, and posts PREFERENCES_CHANGED_NOTIFICATION with key, oldValue and
 * newValue when the value read back differs. Changing customized adds the instance to a shared
 * dirty set, and savePreferences or appGoingToBackground writes dirty stores out; instances come
 * from getPreferences, which loads each store name once and caches it.
 */
package com.welronix.system;

import com.welronix.system.saving.Store;
import com.welronix.util.Dictionary;
import com.welronix.util.Log;
import com.welronix.util.NotificationCenter;
import com.welronix.util.PropertyList;
import com.welronix.util.PropertyListWriter;
import com.welronix.util.WeakValueHashMap;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

public class Preferences {
	private String storeName;
	private Dictionary defaults = new Dictionary();
	private Dictionary customized = new Dictionary();
	private Dictionary current;
	
	public static final String PREFERENCES_CHANGED_NOTIFICATION = "PreferencesChangedNotification";
	
	private static final String SHARED_PREFERENCES_STORE_NAME = "Preferences";
	/**
	 * Cache from store name to loaded instance, guarded by synchronizing on the map itself.
	 */
	private static WeakValueHashMap<String, Preferences> preferences = new WeakValueHashMap<String, Preferences>();
	/**
	 * Instances whose customized values changed since their last successful save; guarded by
	 * synchronizing on the set.
	 */
	private static HashSet<Preferences> dirtyPreferences = new HashSet<Preferences>();
	private static Preferences sharedPreferences = null;
	
	private Preferences() {
		current = defaults.getMergedDictionary(customized);
	}
	
	/**
	 * A root object that is not a Dictionary leaves customized empty rather than failing; an
	 * IOException from parsing propagates to getPreferences.
	 */
	private Preferences(byte[] data) throws IOException {
		Object rootObject = new PropertyList(data).getRootObject();
		if (rootObject instanceof Dictionary) {
			customized = (Dictionary)rootObject;
		}
		current = defaults.getMergedDictionary(customized);
	}
	
	/**
	 * Saves every dirty store, not just this one. The set is copied under its lock first because
	 * savePreferences removes entries from it, which would break iteration over the live set.
	 */
	public void appGoingToBackground() {
		Preferences[] dirtyArray;
		synchronized (dirtyPreferences) {
			dirtyArray = dirtyPreferences.toArray(new Preferences[dirtyPreferences.size()]);
		}
		for (Preferences currentPreferences : dirtyArray) {
			currentPreferences.savePreferences();
		}
	}
	
	/**
	 * Loading order for an uncached name: saved data, else data from
	 * Store.upgradeFromPreviousFramework, else an empty instance. A parse error is logged and also
	 * yields an empty instance, so this never returns null.
	 */
	public static Preferences getPreferences(String storeName) {
		synchronized (preferences) {
			Preferences p = preferences.get(storeName);
			if (p == null) {
				byte[] data = Store.readData(storeName);
				if (data == null) {
					data = Store.upgradeFromPreviousFramework(storeName);
				}
				if (data != null) {
					try {
						p = new Preferences(data);
					} catch (IOException e) {
						Log.tagE("Preferences", "Error loading preferences", e);
					}
				}
				if (p == null) {
					p = new Preferences();
				}
				// The name is set here rather than in the constructors, so savePreferences writes
				// back to the same store it was loaded from.
				p.storeName = storeName;
				preferences.put(storeName, p);
			}
			return p;
		}
	}
	
	public static Preferences getSharedPreferences() {
		if (sharedPreferences == null) {
			sharedPreferences = getPreferences(SHARED_PREFERENCES_STORE_NAME);
		}
		return sharedPreferences;
	}
	
	/**
	 * Deletes all of the user's shared preferences. Calling this method has no
	 * effect on preferences that aren't the shared preferences.
	 */
	static void deleteSharedPreferences()
	{
		// Only acts if the shared preferences have been loaded.
		if (sharedPreferences != null)
		{
			// Clears the user values and writes null data for the store; it does not post change
			// notifications or touch the dirty set.
			synchronized (sharedPreferences)
			{
				sharedPreferences.customized.clear();
				Store.writeData(null, SHARED_PREFERENCES_STORE_NAME);
			}
		}
	}
	
	public String getStoreName() {
		return storeName;
	}
	
	/**
	 * Only customized is serialized, so defaults are never persisted. The instance leaves the
	 * dirty set only after the write completes, so an IOException keeps it dirty for the next
	 * attempt.
	 */
	public synchronized void savePreferences() {
		synchronized (dirtyPreferences) {
			if (dirtyPreferences.contains(this)) {
				try {
					ByteArrayOutputStream baos = new ByteArrayOutputStream();
					PropertyListWriter.writeObjectToStream(customized, baos);
					Store.writeData(baos.toByteArray(), storeName);
					dirtyPreferences.remove(this);
				} catch (IOException e) {
					Log.tagW("Preferences", "Error saving preferences", e);
				}
			}
		}
	}

	/**
	 * Compares null-ness first, then equals. Example: old null and new "on" posts a notification;
	 * old 3 and new 3 posts nothing.
	 */
	private void notifyIfNecessary(String key, Object oldValue) {
		Object newValue = getObject(key);
		if (newValue == null != (oldValue == null) || 
				(oldValue != null && !oldValue.equals(newValue))) {
			Map<String, Object> userInfo = new HashMap<String, Object>();
			userInfo.put("key", key);
			userInfo.put("oldValue", oldValue);
			userInfo.put("newValue", newValue);
			NotificationCenter.getDefaultCenter().postNotification(PREFERENCES_CHANGED_NOTIFICATION, this, userInfo);
		}
	}
	
	/**
	 * Same pattern for every set overload: read the old effective value, store into customized,
	 * mark dirty, then notify.
	 */
	public synchronized void set(String key, boolean value) {
		Object oldValue = getObject(key);
		customized.putBoolean(key, value);
		synchronized (dirtyPreferences) {
			dirtyPreferences.add(this);
		}
		notifyIfNecessary(key, oldValue);
	}
	
	public synchronized void set(String key, int value) {
		Object oldValue = getObject(key);
		customized.putInt(key, value);
		synchronized (dirtyPreferences) {
			dirtyPreferences.add(this);
		}
		notifyIfNecessary(key, oldValue);
	}

	public synchronized void set(String key, long value) {
		Object oldValue = getObject(key);
		customized.putLong(key, value);
		synchronized (dirtyPreferences) {
			dirtyPreferences.add(this);
		}
		notifyIfNecessary(key, oldValue);
	}

	public synchronized void set(String key, double value) {
		Object oldValue = getObject(key);
		customized.putDouble(key, value);
		synchronized (dirtyPreferences) {
			dirtyPreferences.add(this);
		}
		notifyIfNecessary(key, oldValue);
	}
	
	public synchronized void set(String key, String value) {
		Object oldValue = getObject(key);
		customized.putString(key, value);
		synchronized (dirtyPreferences) {
			dirtyPreferences.add(this);
		}
		notifyIfNecessary(key, oldValue);
	}
	
	public synchronized void set(String key, Date value) {
		Object oldValue = getObject(key);
		customized.putDate(key, value);
		synchronized (dirtyPreferences) {
			dirtyPreferences.add(this);
		}
		notifyIfNecessary(key, oldValue);
	}

	/**
	 * Defaults change only the in-memory dictionary and do not mark the store dirty, since
	 * savePreferences writes only customized.
	 */
	public synchronized void setDefault(String key, boolean value) {
		Object oldValue = getObject(key);
		defaults.putBoolean(key, value);
		notifyIfNecessary(key, oldValue);
	}
	
	public synchronized void setDefault(String key, int value) {
		Object oldValue = getObject(key);
		defaults.putInt(key, value);
		notifyIfNecessary(key, oldValue);
	}

	public synchronized void setDefault(String key, long value) {
		Object oldValue = getObject(key);
		defaults.putLong(key, value);
		notifyIfNecessary(key, oldValue);
	}

	public synchronized void setDefault(String key, double value) {
		Object oldValue = getObject(key);
		defaults.putDouble(key, value);
		notifyIfNecessary(key, oldValue);
	}
	
	public synchronized void setDefault(String key, String value) {
		Object oldValue = getObject(key);
		defaults.putString(key, value);
		notifyIfNecessary(key, oldValue);
	}
	
	public synchronized void setDefault(String key, Date value) {
		Object oldValue = getObject(key);
		defaults.putDate(key, value);
		notifyIfNecessary(key, oldValue);
	}

	public synchronized void remove(String key) {
		Object oldValue = getObject(key);
		customized.remove(key);
		synchronized (dirtyPreferences) {
			dirtyPreferences.add(this);
		}
		notifyIfNecessary(key, oldValue);
	}

	/**
	 * The storage map is copied before clearing so each removed key's old value is still available
	 * for its notification.
	 */
	public synchronized void removeAll() {
		Map<String, Object> changeInfo = new HashMap<String, Object>(customized.getStorage());
		customized.getStorage().clear();
		synchronized (dirtyPreferences) {
			dirtyPreferences.add(this);
		}
		for (Map.Entry<String,Object> change : changeInfo.entrySet()) {
			notifyIfNecessary(change.getKey(), change.getValue());
		}
	}

	public synchronized void removeDefault(String key) {
		Object oldValue = getObject(key);
		defaults.remove(key);
		notifyIfNecessary(key, oldValue);
	}

	/**
	 * Single read path used by the setters and notifyIfNecessary to see the value a getter would
	 * return.
	 */
	private Object getObject(String key) {
		return current.getObject(key);
	}
	
	public synchronized boolean getBoolean(String key) {
		return current.getBoolean(key);
	}
	
	public synchronized int getInt(String key) {
		return current.getInt(key);
	}
	
	public synchronized long getLong(String key) {
		return current.getLong(key);
	}
	
	public synchronized double getDouble(String key) {
		return current.getDouble(key);
	}
	
	public synchronized String getString(String key) {
		return current.getString(key);
	}
	
	public synchronized Date getDate(String key) {
		return current.getDate(key);
	}
}
