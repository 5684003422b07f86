package com.welronix.pbachallenge.gameservices.questevents;

import com.welronix.pbachallenge.game.SpecialTrigger;
import com.welronix.pbachallenge.game.data.GameContext;
import com.welronix.pbachallenge.userdata.SaveGame;
import com.welronix.util.Dictionary;

abstract class EventInfo {

	/**
	 * Each flag is its own power of two, so several can be ORed into uniquesBits; 0 means no
	 * uniqueness constraint.
	 */
	static final int UNIQUE_OPPONENT = 1;
	static final int UNIQUE_LOCATION = 2;
	static final int UNIQUE_OIL = 4;
	static final int UNIQUE_BALL = 8;
	static final int UNIQUE_TOURNAMENT = 16;
	static final int UNIQUE_GAME = 32;

	/**
	 * Nonzero makes addTrackedEvent build a UniqueTrackedEvent instead of a plain TrackedEvent.
	 */
	public final int uniquesBits;

	public EventInfo(int uniquesBits) {
		this.uniquesBits = uniquesBits;
	}

	/**
	 * Evaluates the relevance of an event based on the data provided
	 * @param event Special Trigger Event object. May be null, in which case event-based triggers should not return true.
	 * @param saveGame Save game
	 * @param gameContext Game context
	 * @param settings Data for trigger-specific payloads of the event.
	 * @return Whether or not the event is relevant to this quest event
	 */
	protected abstract boolean evaluate(SpecialTrigger.Event event, SaveGame saveGame, GameContext gameContext,
	                               Dictionary settings);
}
