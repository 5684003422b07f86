/*
 * Wraps a SpecialTrigger built from a quest event's trigger dictionary. The factory creates it and
 * returns null for unusable triggers, which readEvents then drops. evaluate passes the event and
 * payload on to the trigger, but only when an event is present.
 */
package com.welronix.pbachallenge.gameservices.questevents;

import com.welronix.pbachallenge.game.SpecialTrigger;
import com.welronix.pbachallenge.game.data.GameContext;
import com.welronix.pbachallenge.userdata.SaveGame;
import com.welronix.util.Dictionary;
import com.welronix.util.Log;

class SpecialTriggerEventInfo extends EventInfo {

	public static final EventInfoFactory FACTORY = new SpecialTriggerEventInfoFactory();

	final SpecialTrigger trigger;

	private SpecialTriggerEventInfo(int uniquesBits, SpecialTrigger trigger) {
		super(uniquesBits);
		this.trigger = trigger;
	}

	@Override
	protected boolean evaluate(SpecialTrigger.Event event, SaveGame saveGame, GameContext gameContext,
	                           Dictionary payload) {
		// A null event never counts for an event-based trigger, as the EventInfo contract
		// requires.
		if (event == null) {
			return false;
		}
		return trigger.evaluate(event, saveGame, gameContext, payload);
	}

	private static class SpecialTriggerEventInfoFactory implements EventInfoFactory {
		@Override
		public EventInfo createEventInfo(String eventName, int uniquesBits, Dictionary dictionary) {
			SpecialTrigger trigger = SpecialTrigger.createTrigger(dictionary);
			// The comparison uses the exact class, so only subclass instances pass. A null result
			// and a plain SpecialTrigger are both rejected.
			if (trigger != null && trigger.getClass() != SpecialTrigger.class) {
				return new SpecialTriggerEventInfo(uniquesBits, trigger);
			}
			else {
				Log.tagW("SpecialTriggerEventInfo", "Invalid special trigger for quest event %s", eventName);
				return null;
			}

		}
	}
}
