package com.welronix.pbachallenge.gameservices.questevents;

import com.welronix.pbachallenge.game.SpecialTrigger;
import com.welronix.pbachallenge.game.StoreData;
import com.welronix.pbachallenge.game.data.GameContext;
import com.welronix.pbachallenge.gameservices.ChangeTracker;
import com.welronix.pbachallenge.gameservices.QuestManager;
import com.welronix.pbachallenge.gameservices.ServicesManager;
import com.welronix.pbachallenge.userdata.SaveGame;
import com.welronix.ui.Director;
import com.welronix.util.Dictionary;
import com.welronix.util.Log;
import com.welronix.util.Notification;
import com.welronix.util.NotificationCenter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * This class listens for events involved with quests, determines which events have occurred and are relevant, then
 * forwards eligible events to the quest service.
 */
public class QuestProgressManager {

	/**
	 * Shared QuestProgressManager instance
	 */
	private static QuestProgressManager instance;

	/**
	 * Registered eventInfo objects, with keys associated to the eventInfo id.
	 */
	private Map<String, EventInfo> allEvents = new HashMap<>();

	/**
	 * Map of events which we are currently tracking, added using {@link #questAccepted} or when the quest service
	 * reports them.
	 * The eventID of the object is <b>not</b> the map key; instead, the map key is the unique milestoneID associated with the quest.
	 * @see #getTrackedEvents()
	 */
	private Map<String, TrackedEvent> trackedEvents = new HashMap<>();

	/**
	 * Whether the list of tracked events has been loaded yet
	 */
	private boolean trackedEventsLoaded;

	/**
	 * If a save game is to be cleaned up while tracked events are not loaded yet, this value will be set to the save
	 * game so that it can be cleaned up once the events are loaded.
	 */
	private SaveGame saveGameToCleanUpOnEventsLoaded;

	@Deprecated
	private ChangeTracker trackedEventsChangeTracker;

	/**
	 * Created on first call; construction reads the store data and registers the notification
	 * observers.
	 */
	public static QuestProgressManager getInstance() {
		if (instance == null) {
			instance = new QuestProgressManager();
		}
		return instance;
	}

	private QuestProgressManager() {
		Dictionary storeData = StoreData.getStoreData().getDictionary("questEvents", true);
		Dictionary completableEvents = storeData.getDictionary("challengeTriggerEvents", true);
		Dictionary trackableEvents = storeData.getDictionary("specialTriggerEvents", true);

		// Both kinds go into the same map keyed by id, so a special-trigger event that reuses an
		// id replaces the challenge-trigger event, being read second.
		readEvents(completableEvents, allEvents, ChallengeTriggerEventInfo.FACTORY, true);
		readEvents(trackableEvents, allEvents, SpecialTriggerEventInfo.FACTORY, false);

		NotificationCenter.getDefaultCenter().addObserver(this, "authenticationChanged",
				"CSServicesManagerAuthenticationChanged", null);
		NotificationCenter.getDefaultCenter().addObserver(this, "questAccepted", "QuestManagerQuestAccepted", null);
		NotificationCenter.getDefaultCenter().addObserver(this, "questCompleted", "QuestManagerQuestCompleted", null);

		// Already signed in means no authentication notification will arrive, so tracked events
		// are requested here.
		if (ServicesManager.getInstance().getSignedIn()) {
			authenticationChanged(null);
		}
	}

	private static void readEvents(Dictionary dictionary, Map<String, EventInfo> outputMap, EventInfoFactory factory,
	                               boolean uniqueGameDefault) {
		// The dictionary key is only used in log messages; the "id" value becomes the map key, so
		// a repeated id keeps the last entry read.
		for (String key : dictionary.keySet()) {
			Dictionary eventDict = dictionary.getDictionary(key);

			String id = eventDict.getString("id", null);
			if (id == null) {
				Log.tagW("QuestProgressManager", "No ID for quest event %s", key);
				continue;
			}

			Dictionary triggerDict = eventDict.getDictionary("trigger", false);
			if (triggerDict == null) {
				Log.tagW("QuestProgressManager", "No trigger for quest event %s", key);
				continue;
			}

			int uniquesBits = 0;
			if (eventDict.getBoolean("uniqueOpponent", false)) {
				uniquesBits |= EventInfo.UNIQUE_OPPONENT;
			}
			if (eventDict.getBoolean("uniqueLocation", false)) {
				uniquesBits |= EventInfo.UNIQUE_LOCATION;
			}
			if (eventDict.getBoolean("uniqueOil", false)) {
				uniquesBits |= EventInfo.UNIQUE_OIL;
			}
			if (eventDict.getBoolean("uniqueBall", false)) {
				uniquesBits |= EventInfo.UNIQUE_BALL;
			}
			if (eventDict.getBoolean("uniqueTournament", false)) {
				uniquesBits |= EventInfo.UNIQUE_TOURNAMENT;
			}

			if (eventDict.getBoolean("uniqueGame", uniqueGameDefault)) {
				uniquesBits |= EventInfo.UNIQUE_GAME;
			}

			// Only the "trigger" sub-dictionary goes to the factory; the unique flags are read
			// here from the outer entry.
			EventInfo eventInfo = factory.createEventInfo(key, uniquesBits, triggerDict);
			if (eventInfo != null) {
				outputMap.put(id, eventInfo);
			}
		}
	}

	void authenticationChanged(Notification noti) {
		if (ServicesManager.getInstance().getSignedIn()) {
			// The callback adds milestones the quest service reports as tracked and drops the ones
			// it reports as not tracked.
			QuestManager.getIDsForTrackedEvents(allEvents.keySet(), new QuestManager.QuestEventStatusCallback() {
				@Override
				public void foundQuestEvent(String questEventID, String milestoneID, boolean trackedEvents) {
					synchronized (QuestProgressManager.this.trackedEvents) {
						TrackedEvent trackedEvent = QuestProgressManager.this.trackedEvents.get(milestoneID);
						EventInfo eventInfo = allEvents.get(questEventID);
						if (trackedEvents && trackedEvent == null) {
							addTrackedEvent(eventInfo, questEventID, milestoneID);
						}
						else if (!trackedEvents) {
							removeTrackedEvent(milestoneID);
						}
						// else If trackedEvents is true, and we already have a tracked event for the milestone,
						// then we're good.
					}
				}

				@Override
				public void finishedGettingQuestEvents() {
					synchronized (QuestProgressManager.this.trackedEvents) {
						trackedEventsLoaded = true;
						if (saveGameToCleanUpOnEventsLoaded != null) {
							// Cleanup runs on the main thread because cleanupQuestData calls
							// saveGame.checkThread().
							Director.runOnMainThread("finishedGettingQuestEvents", () -> {
								cleanupQuestData(saveGameToCleanUpOnEventsLoaded);
								saveGameToCleanUpOnEventsLoaded = null;
							});
						}
					}
				}
			});
		}
		else {
			// On sign-out the pending cleanup is dropped so it can't be applied after a later
			// sign-in.
			trackedEventsLoaded = false;
			saveGameToCleanUpOnEventsLoaded = null;
		}

	}

	/**
	 * Removes any data from completed quests that are not being tracked by the quest service
	 * @param saveGame The data set for the current user
	 */
	public void cleanupQuestData(SaveGame saveGame) {
		if (saveGame == null) {
			return;
		}
		saveGame.checkThread();

		synchronized (trackedEvents) {
			// Until the quest service has reported its tracked events, cleanup is deferred; only the
			// most recent save game is kept for it.
			if (!trackedEventsLoaded) {
				saveGameToCleanUpOnEventsLoaded = saveGame;
				return;
			}

			// Quest data is kept only for milestone IDs currently tracked.
			saveGame.gameData.quests.retainOnlyQuestsWithMilestoneIDs(trackedEvents.keySet());
		}
	}

	/**
	 * @deprecated Tracked events are loaded from the quest service, not from user data
	 */
	@Deprecated
	public void initializeWithData(ChangeTracker changeTracker) {
		loadAllTrackedEvents(changeTracker, false);
	}

	/**
	 * @deprecated Tracked events are loaded from the quest service, not from user data
	 */
	@Deprecated
	public void reinitializeWithData(ChangeTracker changeTracker) {
		loadAllTrackedEvents(changeTracker, true);
	}

	/**
	 * @deprecated Tracked events are loaded from the quest service, not from user data
	 */
	@Deprecated
	private void loadAllTrackedEvents(ChangeTracker changeTracker, boolean isReloadingData) {
		// When reloading, the map is emptied and the quest service queried again before entries
		// from the change tracker are restored.
		synchronized (trackedEvents) {
			if (isReloadingData) {
				trackedEvents.clear();
			}
		}

		if (isReloadingData) {
			authenticationChanged(null);
		}

		synchronized (trackedEvents) {
			trackedEventsChangeTracker = changeTracker.getChangeTracker("trackedEvents");

			for (String milestoneID : trackedEventsChangeTracker.keySet()) {
				loadTrackedEvent(milestoneID);
			}
		}
	}

	/**
	 * @deprecated Tracked events are saved to the quest service, not to user data
	 */
	@Deprecated
	public void saveData(ChangeTracker changeTracker) {
		synchronized (trackedEvents) {
			if (trackedEventsChangeTracker == null) {
				trackedEventsChangeTracker = changeTracker.getChangeTracker("trackedEvents");
			}

			for (String eventKey : trackedEvents.keySet()) {
				saveTrackedEvent(eventKey);
			}
		}
	}

	void questAccepted(Notification noti) {
		String milestoneID = (String) noti.getUserInfo().get("milestone");
		String eventID = (String) noti.getUserInfo().get("event");

		// Accepted quests whose event ID isn't among the loaded events are ignored.
		EventInfo eventInfo = allEvents.get(eventID);
		if (eventInfo != null) {
			addTrackedEvent(eventInfo, eventID, milestoneID);
		}
	}

	void questCompleted(Notification noti) {
		removeTrackedEvent((String) noti.getUserInfo().get("milestone"));
	}

	/**
	 * Starts tracking the specified event. Note that the eventID is <b>not</b> the milestoneID.
	 * The milestoneID is the tracking id for a quest that was accepted, while the eventID is the tracking id for an
	 * event that qualifies for a quest.
	 * @param eventInfo Info about the event we're tracking
	 * @param eventID The event ID
	 * @param milestoneID The milestone ID that is being tracked. Used as the map key for {@link #trackedEvents}
	 * @return The TrackedEvent we created for this event
	 */
	private TrackedEvent addTrackedEvent(EventInfo eventInfo, String eventID, String milestoneID) {
		TrackedEvent event;
		// Unique events need the milestone ID to find their completed uniques in the save game's
		// quest data.
		if (eventInfo.uniquesBits != 0) {
			event = new UniqueTrackedEvent(eventInfo, eventID, milestoneID);
		}
		else {
			event = new TrackedEvent(eventInfo, eventID);
		}
		synchronized (trackedEvents) {
			// put replaces any event already tracked for this milestone.
			trackedEvents.put(milestoneID, event);
		}
		return event;
	}

	/**
	 * @deprecated Tracked events are saved to the quest service, not to user data
	 */
	@Deprecated
	private void saveTrackedEvent(String key) {
		synchronized (trackedEvents) {
			TrackedEvent trackedEvent = trackedEvents.get(key);
			// In the classes here only UniqueTrackedEvent reports savable data.
			if (trackedEvent != null && trackedEvent.hasSavableData()) {
				ChangeTracker trackedEventChangeTracker = trackedEventsChangeTracker.getChangeTracker(key);
				trackedEvent.save(trackedEventChangeTracker);
				if (trackedEventChangeTracker != null) {
					trackedEventChangeTracker.setVersionedValue("eventID", trackedEvent.eventID);
				}
			}
		}
	}

	/**
	 * @deprecated Tracked events are loaded from the quest service, not from user data
	 */
	@Deprecated
	private void loadTrackedEvent(String key) {
		synchronized (trackedEvents) {
			TrackedEvent trackedEvent = trackedEvents.get(key);
			ChangeTracker trackedEventChangeTracker = trackedEventsChangeTracker.getChangeTracker(key);
			// An event already tracked for this milestone is kept and only loaded into; entries
			// whose eventID is unknown are skipped.
			if (trackedEvent == null) {
				Object eventID = trackedEventChangeTracker.getVersionedObject("eventID");
				EventInfo eventInfo = allEvents.get(eventID);
				if (eventID != null && eventInfo != null) {
					trackedEvent = addTrackedEvent(eventInfo, String.valueOf(eventID), key);
				}
				else {
					// No known event for this key
					return;
				}
			}
			trackedEvent.load(trackedEventChangeTracker);
		}
	}

	private void removeTrackedEvent(String key) {
		synchronized (trackedEvents) {
			trackedEvents.remove(key);
		}
	}

	/**
	 * Sends an event to the tracked events for the provided save game, if the user is signed in
	 * @param saveGame Tracks the global past data of the user
	 * @param context Provides context for the game
	 * @param payload Specialized payload for the event
	 * @param specialTriggerEvent Event
	 */
	public void sendEventToQuests(SaveGame saveGame, GameContext context, Dictionary payload,
	                              SpecialTrigger.Event specialTriggerEvent) {
		if (ServicesManager.getInstance().getSignedIn()) {
			// Several milestones can share one eventID; only the first TrackedEvent met for an
			// eventID is evaluated, even if it returns false, so one occurrence is submitted at
			// most once. Which one comes first follows HashMap order.
			Set<String> processedEventIDs = new HashSet<>();
			ArrayList<TrackedEvent> events;
			synchronized (trackedEvents) {
				events = new ArrayList<>(trackedEvents.values());
			}
			for (TrackedEvent trackedEvent : events) {
				if (!processedEventIDs.contains(trackedEvent.eventID)) {
					processedEventIDs.add(trackedEvent.eventID);
					trackedEvent.evaluate(specialTriggerEvent, saveGame, context, payload);
				}
			}
		}
	}

	/**
	 * The live map keyed by milestone ID, not a copy; the code here locks on it when changing it.
	 */
	public Map<String, TrackedEvent> getTrackedEvents() {
		return trackedEvents;
	}
}
