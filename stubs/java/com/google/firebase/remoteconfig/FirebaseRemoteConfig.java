// Stand-in for Firebase Remote Config. The Remote Config server is not reachable here, so the
// values are the in-app defaults the code sets from an XML resource.
package com.google.firebase.remoteconfig;

import android.content.res.XmlResourceParser;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.FirebaseApp;

import org.xmlpull.v1.XmlPullParser;

import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

public class FirebaseRemoteConfig {
	private static FirebaseRemoteConfig instance;
	private final FirebaseApp app;
	private final Map<String, String> defaults = new TreeMap<>();

	private FirebaseRemoteConfig(FirebaseApp app) {
		this.app = app;
	}

	public static synchronized FirebaseRemoteConfig getInstance() {
		if (instance == null) {
			instance = new FirebaseRemoteConfig(FirebaseApp.getInstance());
		}
		return instance;
	}

	/** Accepts the settings; with no server there is no fetch for them to pace. */
	public Task<Void> setConfigSettingsAsync(FirebaseRemoteConfigSettings settings) {
		return Tasks.forResult(null);
	}

	/**
	 * Sets the defaults from an XML resource of {@code <entry><key/><value/></entry>} elements. The
	 * task fails if the resource can't be read.
	 */
	public Task<Void> setDefaultsAsync(int resourceId) {
		Map<String, String> parsed = new TreeMap<>();
		try (XmlResourceParser parser = app.getApplicationContext().getResources().getXml(resourceId)) {
			String tag = null, key = null, value = null;
			for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
				if (event == XmlPullParser.START_TAG) {
					tag = parser.getName();
				} else if (event == XmlPullParser.TEXT && "key".equals(tag)) {
					key = parser.getText();
				} else if (event == XmlPullParser.TEXT && "value".equals(tag)) {
					value = parser.getText();
				} else if (event == XmlPullParser.END_TAG) {
					if ("entry".equals(parser.getName())) {
						if (key != null && value != null) {
							parsed.put(key, value);
						}
						key = value = null;
					}
					tag = null;
				}
			}
		} catch (Exception e) {
			return Tasks.forException(e);
		}
		synchronized (defaults) {
			defaults.clear();
			defaults.putAll(parsed);
		}
		return Tasks.forResult(null);
	}

	/**
	 * Completes without error but activates nothing (false): the server can't be reached, so
	 * there are no fetched values and the defaults stay in force.
	 */
	public Task<Boolean> fetchAndActivate() {
		return Tasks.forResult(false);
	}

	/** The keys, sorted, that start with the prefix. */
	public Set<String> getKeysByPrefix(String prefix) {
		Set<String> keys = new TreeSet<>();
		synchronized (defaults) {
			for (String key : defaults.keySet()) {
				if (key.startsWith(prefix)) {
					keys.add(key);
				}
			}
		}
		return keys;
	}

	/** The value of a key, or "" when there is none, as in the real SDK. */
	public String getString(String key) {
		synchronized (defaults) {
			String value = defaults.get(key);
			return value == null ? "" : value;
		}
	}
}
