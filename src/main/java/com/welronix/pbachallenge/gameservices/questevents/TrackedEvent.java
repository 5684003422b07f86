package com.welronix.pbachallenge.gameservices.questevents;

import com.welronix.pbachallenge.game.SpecialTrigger;
import com.welronix.pbachallenge.game.data.GameContext;
import com.welronix.pbachallenge.gameservices.ChangeTracker;
import com.welronix.pbachallenge.gameservices.QuestManager;
import com.welronix.pbachallenge.userdata.SaveGame;
import com.welronix.util.Dictionary;

/**
 * A quest event without uniqueness constraints: each time its EventInfo matches, the eventID is
 * submitted again.
 */
public class TrackedEvent {

	/**
	 * Holds information about the event ID that will be submitted to the quest service
	 */
	public final EventInfo eventInfo;

	/**
	 * ID of the event that will be submitted to the quest service
	 */
	public final String eventID;

	/**
	 * eventID is the quest service's event ID, not the milestone ID used as the key in
	 * QuestProgressManager.
	 */
	public TrackedEvent(EventInfo eventInfo, String eventID) {
		this.eventInfo = eventInfo;
		this.eventID = eventID;
	}

	/**
	 * Does this object need to be saved? If false, {@link #save(ChangeTracker)} is never called. Defaults to false.
	 * @deprecated Tracked events are saved to the quest service, not to user data
	 */
	@Deprecated
	public boolean hasSavableData() {
		return false;
	}

	/**
	 * Loads this data from the change tracker.
	 * @deprecated Tracked events are loaded from the quest service, not from user data
	 */
	@Deprecated
	public void load(ChangeTracker changeTracker) {

	}

	/**
	 * Saves this data to the change tracker.
	 * @deprecated Tracked events are saved to the quest service, not to user data
	 */
	@Deprecated
	public void save(ChangeTracker changeTracker) {

	}

	/**
	 * Evaluates whether a new event should be sent to the quest service, and submits it if so
	 * @param saveGame Save game
	 * @param gameContext Game context
	 * @param payload Specialized payload for the event
	 * @param type Event type; may be null
	 * @return Whether the event was submitted to the quest service
	 */
	public boolean evaluate(SpecialTrigger.Event type, SaveGame saveGame, GameContext gameContext, Dictionary payload) {
		// Submits the eventID, never the milestone ID; a false result submits nothing.
		if (eventInfo.evaluate(type, saveGame, gameContext, payload)) {
			QuestManager.submitEvent(eventID);
			return true;
		}
		return false;
	}
}
