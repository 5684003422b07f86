/*
 * Requests saves at key points of a running game and tears the game down when its saved state is
 * invalidated. willTransition asks for a save on entering pause, on leaving NEW_GAME and on
 * reaching GAME_OVER, and marks the game dirty when a throw begins. didTransition saves at the
 * start of each new frame. On DISPOSED, unless the game came from AFTER_GAME_OVER, it shows a
 * dialog based on the game state's validity and returns to the main menu when the old state was
 * active. Two notifications, filtered to this controller's GameState object, let the save system
 * ask for component data and force disposal.
 */
package com.welronix.pbachallenge.game.components;

import com.welronix.pbachallenge.game.CheatCodes;
import com.welronix.pbachallenge.game.GameController;
import com.welronix.pbachallenge.scene.MenuController;
import com.welronix.pbachallenge.ui.dialogs.AnimationDialog;
import com.welronix.pbachallenge.userdata.GameState;
import com.welronix.pbachallenge.userdata.SaveManager;
import com.welronix.ui.Director;
import com.welronix.util.Notification;
import com.welronix.util.NotificationCenter;

/**
 * Handles save game updates.
 */
public class PersistenceComponent extends GameController.GameComponentAdapter
{
	private GameController controller;

	@Override
	public void addedToController(GameController controller)
	{
		this.controller = controller;
		GameState gameState = controller.getGameState();
		// Observers are looked up by method name and fire only for this game's GameState object.
		NotificationCenter.getDefaultCenter().addObserver(this, "promptGameControllerToSaveComponents", "PBAGameStateSaving", gameState);
		NotificationCenter.getDefaultCenter().addObserver(this, "disposeInvalidatedGame", "PBAGameStateInvalidated", gameState);
	}

	@Override
	public void willTransition(GameController controller, GameController.GameControllerState oldState, GameController.GameControllerState newState)
	{
		// Only the unpaused-to-paused edge counts, so moving between paused states asks for no
		// extra save.
		if (newState.isPaused() && !oldState.isPaused())
		{
			SaveManager.requestSave();
		}
		else if (oldState == GameController.GameControllerState.NEW_GAME || newState == GameController.GameControllerState.GAME_OVER)
		{
			SaveManager.requestSave();
		}
		else if (oldState == GameController.GameControllerState.SETUP && newState == GameController.GameControllerState.BOWLING)
		{
			// Only marks the game dirty instead of requesting a save, so the throw is included in
			// the next save.
			controller.getGame().markDirty();
		}
	}
	
	@Override
	public void didTransition(GameController controller, GameController.GameControllerState oldState, GameController.GameControllerState newState)
	{
		// Ball index 0 right after ADVANCE_AFTER_BOWLING means a new frame has begun.
		if (oldState == GameController.GameControllerState.ADVANCE_AFTER_BOWLING && newState == GameController.GameControllerState.SETUP && controller.getBall() == 0)
		{
			// A new frame has started.
			SaveManager.requestSave();
		}
		
		if (newState == GameController.GameControllerState.DISPOSED && oldState != GameController.GameControllerState.AFTER_GAME_OVER)
		{
			switch (controller.getGameState().getValidity())
			{
				case FINISHED_REMOTELY:
					AnimationDialog.showDialog(controller.saveGame, "Game Completed", "You finished the game you were playing on another device.", "Game Completed", "OK", null);
					break;
				case UPDATED:
					AnimationDialog.showDialog(controller.saveGame, "Game Updated", "Game progress saved on another device has been loaded.", "Game Updated", "OK", null);
					break;
				default:
					break;
			}
			
			// Unless we were exiting the game cleanly, we need to make sure that
			// we go back to the main menu.
			if (!oldState.isInactive() && !CheatCodes.testingPerformance)
			{
				controller.saveGame.gameScene.getMainMenu().popToRoot();
				controller.saveGame.gameScene.getMainMenu().setOnScreen(true);
				controller.saveGame.gameScene.setController(new MenuController(controller.saveGame));
			}
		}
	}

	/**
	 * Called in response to the PBAGameStateSaving notification. Prompts the game
	 * controller to create its save data.
	 */
	void promptGameControllerToSaveComponents(Notification notification)
	{
		// Skips GAME_OVER and DISPOSED, so no save data is built for a game that has ended.
		if (controller.getState() != GameController.GameControllerState.GAME_OVER && controller.getState() != GameController.GameControllerState.DISPOSED)
		{
			// If the game has already ended, there's nothing to save.
			controller.createSaveData();
		}
	}

	void disposeInvalidatedGame(Notification notification)
	{
		// Dispose the game on the main thread.
		Director.runOnMainThread("disposeInvalidatedGame", () -> controller.setState(GameController.GameControllerState.DISPOSED));
	}
}
