/*
 * Wraps a ChallengeTrigger built from a quest event's trigger settings so that tracked quest
 * events can test it against the save game and game context. The factory builds the trigger, and
 * QuestProgressManager.readEvents registers the result under the event's id. evaluate ignores the
 * settings and asks only the trigger.
 */
package com.welronix.pbachallenge.gameservices.questevents;

import com.welronix.pbachallenge.game.ChallengeTrigger;
import com.welronix.pbachallenge.game.SpecialTrigger;
import com.welronix.pbachallenge.game.data.GameContext;
import com.welronix.pbachallenge.userdata.SaveGame;
import com.welronix.util.Dictionary;
import com.welronix.util.Log;

class ChallengeTriggerEventInfo extends EventInfo {

	public static EventInfoFactory FACTORY = new ChallengeTriggerEventInfoFactory();

	final ChallengeTrigger trigger;

	private ChallengeTriggerEventInfo(int uniquesBits, ChallengeTrigger trigger) {
		super(uniquesBits);
		this.trigger = trigger;
	}

	@Override
	protected boolean evaluate(SpecialTrigger.Event event, SaveGame saveGame, GameContext gameContext,
	                           Dictionary settings) {
		// THROW and GAME_ENDED always return false without asking the trigger. Every other event,
		// including a null one, reaches the trigger.
		if (event == SpecialTrigger.Event.THROW || event == SpecialTrigger.Event.GAME_ENDED) {
			return false;
		}
		else {
			return trigger.evaluate(saveGame, gameContext);
		}
	}

	private static class ChallengeTriggerEventInfoFactory implements EventInfoFactory {
		@Override
		public EventInfo createEventInfo(String eventName, int uniquesBits, Dictionary settings) {
			try {
				ChallengeTrigger trigger = new ChallengeTrigger(settings);
				return new ChallengeTriggerEventInfo(uniquesBits, trigger);
			}
			catch (UnsupportedOperationException e) {
				Log.tagE("ChallengeTriggerEventInfo", "Unable to load challenge trigger for quest event %s", e, eventName);
				return null;
			}
		}
	}
}
