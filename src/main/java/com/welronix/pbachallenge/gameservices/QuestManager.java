/*
 * Routes game-service quest calls through one pluggable implementation: each static method
 * forwards to the matching protected abstract method of whichever QuestManager was last registered
 * with setQuestManager. While none is registered, the void calls do nothing and the event-ID
 * getters return an empty string. Implementations also act as the QuestUpdateListener for quest
 * updates.
 */
package com.welronix.pbachallenge.gameservices;

import com.google.android.gms.games.quest.QuestUpdateListener;

import java.util.Collection;

public abstract class QuestManager implements QuestUpdateListener {
	public static final String EVENT_ID_KEY = "event";
	public static final String QUEST_NAME_KEY = "name";
	public static final String MILESTONE_ID_KEY = "milestone";
	
	public static final String QUEST_ACCEPTED_NOTIFICATION = "QuestManagerQuestAccepted";
	public static final String QUEST_COMPLETED_NOTIFICATION = "QuestManagerQuestCompleted";
	
	/**
	 * Shared by every static method; each setQuestManager call replaces it, and passing null turns
	 * the facade back into a no-op.
	 */
	protected static QuestManager instance;
	public static void setQuestManager(QuestManager manager){
		instance = manager;
	}

	protected abstract void getIDsForTrackedEventsI(Collection<String> set, QuestEventStatusCallback callback);
	/**
	 * When no instance is registered, the callback is never invoked, so callers waiting for
	 * finishedGettingQuestEvents get no reply.
	 */
	public static void getIDsForTrackedEvents(Collection<String> set, QuestEventStatusCallback callback){
		if(instance != null)
			instance.getIDsForTrackedEventsI(set, callback);
	}
	

	protected abstract String getPinfallEventIdI();
	public static String getPinfallEventId() {
		return instance != null ? instance.getPinfallEventIdI() : "";
	}
	
	protected abstract String getPinSourceEventIdI();
	public static String getPinSourceEventId() {
		return instance != null ? instance.getPinSourceEventIdI() : "";
	}
	
	protected abstract String getPinSinkEventIdI();
	public static String getPinSinkEventId() {
		return instance != null ? instance.getPinSinkEventIdI() : "";
	}
	
	protected abstract String getTicketSourceEventIdI();
	public static String getTicketSourceEventId() {
		return instance != null ? instance.getTicketSourceEventIdI() : "";
	}
	
	protected abstract String getTicketSinkEventIdI();
	public static String getTicketSinkEventId() {
		return instance != null ? instance.getTicketSinkEventIdI() : "";
	}

	protected abstract void submitEventI(String eventId);
	/**
	 * The one-argument form has its own abstract hook, so the implementation chooses what a plain
	 * submission counts as.
	 */
	public static void submitEvent(String eventId){
		if(instance != null)
			instance.submitEventI(eventId);
	}
	protected abstract void submitEventI(String eventId, int increment);
	public static void submitEvent(String eventId, int increment){
		if(instance != null)
			instance.submitEventI(eventId, increment);
	}
	
	protected abstract void showQuestsInProgressI();
	public static void showQuestsInProgress(){
		if(instance != null)
			instance.showQuestsInProgressI();
	}

	
	protected abstract void showAvailableQuestsI();
	public static void showAvailableQuests(){
		if(instance != null)
			instance.showAvailableQuestsI();
	}
	
	/**
	 * Receives the results of getIDsForTrackedEvents, one event ID and its quest's name and
	 * completion state per foundQuestEvent call.
	 */
	public static interface QuestEventStatusCallback {
		public void foundQuestEvent(String eventID, String questName, boolean questCompleted);
		public void finishedGettingQuestEvents();
	}
}
