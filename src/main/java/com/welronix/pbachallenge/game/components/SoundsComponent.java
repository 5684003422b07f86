/*
 * Owns the game's sound context and follows controller transitions, stopping every sound when the
 * controller is about to be disposed.
 */
package com.welronix.pbachallenge.game.components;

import com.welronix.pbachallenge.game.GameController;
import com.welronix.pbachallenge.game.GameController.GameComponentAdapter;
import com.welronix.pbachallenge.game.GameController.GameControllerState;
import com.welronix.pbachallenge.sounds.GameSoundsContext;

public class SoundsComponent extends GameComponentAdapter
{
	private GameSoundsContext sounds;
	
	public SoundsComponent()
	{
		sounds = new GameSoundsContext();
	}
	
	public GameSoundsContext getSounds()
	{
		return this.sounds;
	}

	@Override
	public void willTransition(GameController controller, GameControllerState oldState, GameControllerState newState)
	{
		if (newState == GameControllerState.DISPOSED)
		{
			this.sounds.stopAll();
		}
		else
		{
			// Any state other than DISPOSED sets pause from its inactive or paused flag.
			this.sounds.setPaused(newState.isInactive() || newState.isPaused());
		}
	}
}
