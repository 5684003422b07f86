/*
 * Collects Dralatec tags from the cached config when the manager is built and whenever a
 * "ConfigManagerNewConfigLoaded" notification arrives. Keys that start with the Dralatec root key
 * are validated. Those that split into three underscore parts are stored per event name, and all
 * others are applied at once. alertToEvent releases an event's stored tags the first time a
 * matching event arrives. Until afterDralatecInitialized runs, addTags and removeTags queue their
 * work in onDralatecInit, and that call sets the flag and then runs the queue in order.
 */
package com.welronix.util;

import com.crashlytics.android.Crashlytics;
import com.dralatec.traceback.DralatecTraceback;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;

/**
 * Reads Dralatec tags from the cached config and applies them to DralatecTraceback. Some are applied
 * right away and some only when a named analytics event is first seen.
 */
public class ABTestingManager {
	private static class InvalidDralatecTagException extends RuntimeException {
		InvalidDralatecTagException(String message) {
			super(message);
		}
	}
	private class TooManyDralatecTagsException extends RuntimeException {
		TooManyDralatecTagsException(String message) {
			super(message);
		}
	}
	private static List<Runnable> onDralatecInit = new ArrayList<Runnable>();
	private static boolean dralatecInitialized = false;
	public static void afterDralatecInitialized() {
		dralatecInitialized = true;

		// Copy list and create new one
		List<Runnable> pendingRunnables = new ArrayList<>(onDralatecInit);

		Crashlytics.log("Dralatec initialized, running " + pendingRunnables.size() + " runnables");

		onDralatecInit = new ArrayList<>();

		for (Runnable runnable : pendingRunnables) {
			runnable.run();
		}
	}
	
	public static void initialize() {
		// Each call builds a new manager, and that manager registers its own config observer.
		instance = new ABTestingManager();
	}
	
	/**
	 * This stays null until initialize runs, which is why ABTestingAnalytics checks it before
	 * forwarding events.
	 */
	public static ABTestingManager instance;
	private Dictionary dralatecEventTags;
	private static final String DRALATEC_TAG_PREFIX = "dralatec_";
	/**
	 * Only letters, digits, '-', '_' and '/' may appear. The * also matches an empty string, so
	 * parseDralatecTag rejects empty tags separately.
	 */
	private static final String DRALATEC_TAG_REGEX = "^[-_/0-9a-zA-Z]*$";

	private ABTestingManager() {
		dralatecEventTags = new Dictionary();
		
		NotificationCenter.getDefaultCenter().addObserver(
				this, "configLoaded", "ConfigManagerNewConfigLoaded", null);
		
		// The current cached config is applied right away instead of waiting for the first
		// notification.
		configLoaded(null);
	}
	
	private void configLoaded(Notification notification) {
		Dictionary config = ConfigManager.getCachedConfiguration();
		if (config == null) {
			return;
		}
		
		Set<String> rootKeys = config.keySet();
		
		String dralatecKey = ConfigManager.getRootKey(DRALATEC_TAG_PREFIX);
		
		List<String> tags = new ArrayList<String>();
		int eventTagCount = 0;
		for (String key : rootKeys) {
			if (key.startsWith(dralatecKey)) {
				String value = parseDralatecTag(config.getString(key, ""));
				if (value == null) {
					continue;
				}
				// A key that splits into three parts, such as "a_FireCannon_b", stores its tag
				// under "FireCannon". Lists are appended, not cleared, so a later config load adds
				// to tags that have not yet been released.
				String[] propertyComponents = key.split("_");

				if (propertyComponents.length == 3) {
					if (dralatecEventTags.containsKey(propertyComponents[1])) {
						dralatecEventTags.getList(propertyComponents[1]).add(value);
					} else {
						dralatecEventTags.putList(propertyComponents[1], new ArrayList<String>() {{ add(value); }});
					}
					eventTagCount++;
				} else {
					tags.add(value);
				}
			}
		}

		// Only immediate tags are trimmed. With 150 event tags and 80 others, the total of 230
		// cuts tags to the first 50. With 210 event tags, Math.max gives 0, so every immediate tag
		// is dropped.
		if (tags.size() + eventTagCount > 200) {
			String message = "Too many Dralatec tags! Trimming down to 200. Original count: " + (tags.size() + eventTagCount);
			Log.tagE("ABTesting", message, new TooManyDralatecTagsException(message));
			tags = tags.subList(0, Math.max(0, 200 - eventTagCount));
		}

		if (tags.size() > 0) {
			addTags(tags);
		}
	}
	
	private static void addTags(List<String> tags) {
		if (dralatecInitialized) {
			DralatecTraceback.getInstance().addTags(tags);
		} else {
			Crashlytics.log("Dralatec not initialized yet; will add " + tags.size() + " tags later");
			// The list is copied, so later changes to the caller's list or to a subList view do
			// not alter the queued call.
			final List<String> finalTagCopy = new ArrayList<>(tags);
			onDralatecInit.add(() -> DralatecTraceback.getInstance().addTags(finalTagCopy));
		}
	}
	
	private static void removeTags(List<String> tags) {
		if (dralatecInitialized) {
			DralatecTraceback.getInstance().removeTags(tags);
		} else {
			final List<String> finalTagCopy = new ArrayList<>(tags);
			onDralatecInit.add(() -> DralatecTraceback.getInstance().removeTags(finalTagCopy));
		}
	}
	
	public void alertToEvent(String event) {
		String formattedKey = formatEventName(event);

		// The lookup key is the formatted name, so the event "fire_cannon" matches tags stored
		// under "FireCannon".
		List<String> eventTags = dralatecEventTags.getList(formattedKey);
		
		if (eventTags != null) {
			addTags(eventTags);
			// The entry is removed after being applied, so each event's tags are added at most
			// once until a config load stores them again.
			dralatecEventTags.remove(formattedKey);
		}
	}

	private static String parseDralatecTag(String dralatecTag) {
		String newTag = dralatecTag;
		// Tags are cut to 50 characters before validation. The logged message still shows the full
		// original tag, and the method returns null on failure.
		if (dralatecTag.length() > 50) {
			newTag = newTag.substring(0, 50);
		}
		if (!newTag.isEmpty() && newTag.matches(DRALATEC_TAG_REGEX)) {
			return newTag;
		} else {
			String message = "Dralatec tag invalid! Tag: " + dralatecTag;
			Log.tagE("ABTesting", message, new InvalidDralatecTagException(message));
			return null;
		}
	}

	private static String formatEventName(String event) {
		// Remove spaces and capitalize the first letter of each underscore-separated word
		// Ex: "fire_cannon" becomes "FireCannon"
		String formattedKey = event.replace(" ", "");

		// For "Level Up_done", removing spaces gives "LevelUp_done", which becomes "LevelUpDone".
		// An empty event name, or an empty word between two underscores, makes substring(0, 1)
		// throw StringIndexOutOfBoundsException.
		String[] words = formattedKey.split("_");
		for (int i = 0; i < words.length; i++) {
			words[i] = words[i].substring(0, 1).toUpperCase() + words[i].substring(1);
		}

		formattedKey = StringUtilities.componentsJoinedByString(Arrays.asList(words), "");
		return formattedKey;
	}
}
