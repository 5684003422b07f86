/*
 * Forwards game-controller state changes to the quest progress manager so quests can react to
 * throws, pin results and the start and end of a game. willTransition records the standing pins
 * when a local human starts a throw (SETUP to BOWLING) and when that throw's pins are counted,
 * then sends THROW or BOWLED; didTransition sends GAME_STARTED and GAME_ENDED. Every event carries
 * a dictionary built from the controller's current state. startConfig and endConfig persist
 * between calls, so the BOWLED dictionary still holds the start configuration captured at the
 * preceding THROW.
 */
package com.welronix.pbachallenge.game.components;

import com.welronix.pbachallenge.game.BowlingBall;
import com.welronix.pbachallenge.game.Game;
import com.welronix.pbachallenge.game.GameController;
import com.welronix.pbachallenge.game.Location;
import com.welronix.pbachallenge.game.Player;
import com.welronix.pbachallenge.game.SpecialTrigger;
import com.welronix.pbachallenge.gameservices.questevents.QuestProgressManager;
import com.welronix.util.Dictionary;

public class QuestTrackerComponent extends GameController.GameComponentAdapter {

	/**
	 * The pin configuration, captured at the end of each throw.
	 */
	private int endConfig;
	/**
	 * The pin configuration, captured at the beginning of each throw.
	 */
	private int startConfig;

	/**
	 * Collects the current ball and builds the trigger dictionary, then hands it to the shared
	 * quest manager along with the save game and game context; a null event type is passed through
	 * unchanged.
	 */
	private void sendEventToQuests(GameController controller, SpecialTrigger.Event eventType) {
		QuestProgressManager questProgressManager = QuestProgressManager.getInstance();
		BowlingBall currentBall = controller.getBallController().getCurrentBall();
		questProgressManager.sendEventToQuests(controller.saveGame, controller.getGameContext(), getSpecialTriggerDictionary(
				controller, currentBall), eventType);
	}

	@Override
	public void willTransition(GameController controller, GameController.GameControllerState oldState, GameController.GameControllerState newState) {
		// The null check comes first because there may be no bowling player. Remote and non-human
		// bowlers are excluded, so only the local human's throws count toward quests.
		boolean localPlayerBowling = controller.getBowlingPlayer() != null && controller.getBowlingPlayer().isHuman()
				&& controller.getBowlingPlayer().isLocal();

		if (newState == GameController.GameControllerState.PINS_COUNTED && localPlayerBowling) {
			// Stored before sending so the BOWLED dictionary's endConfig reflects this throw
			// rather than the previous one.
			endConfig = controller.getSimulation().getSimulation().getStandingPins();
			sendEventToQuests(controller, SpecialTrigger.Event.BOWLED);
		} else if (oldState == GameController.GameControllerState.SETUP && newState == GameController.GameControllerState.BOWLING && localPlayerBowling) {
			// Captured only on the SETUP to BOWLING edge, so it holds the pins standing before the
			// ball is released.
			startConfig = controller.getSimulation().getSimulation().getStandingPins();
			sendEventToQuests(controller, SpecialTrigger.Event.THROW);
		} else if (newState == GameController.GameControllerState.GAME_OVER) {
			// Sent regardless of who is bowling and with no event type; didTransition then sends
			// GAME_ENDED for the same state, so quests receive two calls at game over.
			sendEventToQuests(controller, null);
		}
	}

	private Dictionary getSpecialTriggerDictionary(GameController controller, BowlingBall currentBall) {
		Game currentGame = controller.getGame();
		Location location = currentGame.getLocation();
		Player bowlingPlayer = controller.getBowlingPlayer();
		Dictionary dict;
		// Arguments alternate value then key. The int configs are boxed into the dictionary.
		// Without a bowling player, only ball, location and gameContext are supplied, so quests
		// cannot rely on scores, frame or pin configs in that case.
		if (bowlingPlayer != null) {
			dict = Dictionary.dictionaryWithObjectsAndKeys(currentBall, "ball", currentGame.getScoresForPlayer(bowlingPlayer), "scores",
					controller.getFrame(), "frame", controller.getBall(), "frameball", bowlingPlayer, "player", location, "location",
					controller.getGameContext(), "gameContext", startConfig, "startConfig", endConfig, "endConfig");
		} else {
			dict = Dictionary.dictionaryWithObjectsAndKeys(currentBall, "ball", location, "location", controller.getGameContext(), "gameContext");
		}

		return dict;
	}

	@Override
	public void didTransition(GameController controller, GameController.GameControllerState oldState, GameController.GameControllerState newState) {
		// Sent after the transition completes, unlike the throw events, which are sent before it.
		if (newState == GameController.GameControllerState.NEW_GAME) {
			sendEventToQuests(controller, SpecialTrigger.Event.GAME_STARTED);
		} else if (newState == GameController.GameControllerState.GAME_OVER) {
			sendEventToQuests(controller, SpecialTrigger.Event.GAME_ENDED);
		}
	}
}
