/*
 * Controls pausing for a running game. On every controller transition it shows or hides the pause
 * screen to match whether the new state is paused. It also turns three pause triggers on or off
 * together: a corner pause button, an Escape handler on the game scene, and a hook run before the
 * app pauses. pause and resume switch the controller to the paused or unpaused variant of its
 * state, and PauseScreen calls resume and forfeit back through its delegate interface.
 * addedToController must run before any transition, because both setters use the stored
 * controller.
 */
package com.welronix.pbachallenge.game.components;

import com.welronix.pbachallenge.MainApplication;
import com.welronix.pbachallenge.game.CheatCodes;
import com.welronix.pbachallenge.game.GameController;
import com.welronix.pbachallenge.scene.GameScene;
import com.welronix.pbachallenge.ui.PauseScreen;
import com.welronix.pbachallenge.ui.TopBar;
import com.welronix.pbachallenge.ui.focus.FocusManager;
import com.welronix.system.ConcreteApplication;
import com.welronix.ui.Director;
import com.welronix.ui.View;
import com.welronix.ui.control.AnimationButton;
import com.welronix.ui.event.EventHandler;
import com.welronix.ui.event.EventHandlerAdapter;
import com.welronix.ui.event.KeyEvent;

public class PauseComponent extends GameController.GameComponentAdapter implements PauseScreen.PauseScreenDelegate
{
	private GameController controller;
	private boolean pauseAllowed;
	private boolean pauseScreenVisible;
	private PauseScreen pauseScreen;
	private View pauseButtonHolder;
	/**
	 * Returning false on TV while focus sits in a non-root layer leaves Escape to that layer
	 * instead of pausing.
	 */
	private EventHandler pauseFromEscapeKeyListener = new EventHandlerAdapter() {
		@Override
		public boolean unhandledEscapePressed(KeyEvent event)
		{
			if (MainApplication.getMainApplication().isTVVariant() &&
					FocusManager.getSharedManager().getCurrentLayer() !=
						FocusManager.getSharedManager().getRootLayer())
			{
				return false;
			}
			PauseComponent.this.pause();
			return true;
		}
	};
	private Runnable pauseOnAppPause = new Runnable() {
		@Override
		public void run()
		{
			// The app-pause hook can run off the main thread, so the state change is posted to the
			// main thread.
			Director.runOnMainThread("pauseOnAppPause", () -> PauseComponent.this.pause());
		}
	};
	
	public PauseComponent()
	{
		// Sits at the right screen edge just below the top bar's tall height, sized to the button.
		class PauseButtonHolderView extends View implements GameScene.GameSceneView
		{
			public PauseButtonHolderView()
			{
				AnimationButton pauseButton = new AnimationButton("button_pause.animation");
				pauseButton.setID("button_pause");
				// The target method is looked up by the name "pause", so renaming pause() breaks
				// the button.
				pauseButton.setTarget(PauseComponent.this, "pause");
				addSubview(pauseButton);

				setPositionAndSize(
						Director.screenSize.width - pauseButton.getWidth(),
						TopBar.getSharedTopBar().getTallHeight(),
						pauseButton.getWidth(),
						pauseButton.getHeight());
			}

			@Override
			public GameScene.GameSceneLayers getGameSceneLayer()
			{
				return GameScene.GameSceneLayers.PAUSE_BUTTON;
			}
		};
		
		pauseButtonHolder = new PauseButtonHolderView();
		
		//Disable the in game pause button on TV
		if(MainApplication.getMainApplication().isTVVariant())
		{
			// On TV the holder is still added to the scene but is fully transparent.
			pauseButtonHolder.setOpacity(0.0f);
		}
	}
	
	@Override
	public void addedToController(GameController controller)
	{
		this.controller = controller;
	}

	@Override
	public void didTransition(GameController controller, GameController.GameControllerState previousState, GameController.GameControllerState newState)
	{
		setPauseScreenVisible(newState.isPaused());
		// Pausing is allowed only in states that are active and unpaused and are not NEW_GAME,
		// GAME_OVER or DISPOSED.
		setPausingAllowed(!newState.isPaused() && !newState.isInactive() && newState != GameController.GameControllerState.NEW_GAME && newState != GameController.GameControllerState.GAME_OVER && newState != GameController.GameControllerState.DISPOSED);
	}
	
	private void setPausingAllowed(boolean pausingAllowed)
	{
		// The change guard keeps the handler and the app-pause runnable from being registered
		// twice.
		if (this.pauseAllowed != pausingAllowed)
		{
			this.pauseAllowed = pausingAllowed;
			GameScene gameScene = this.controller.saveGame.gameScene;
			if (this.pauseAllowed)
			{
				// The button is added only when the cheat flag is set, while removal is
				// unconditional, which is harmless when it was never added.
				if (CheatCodes.pauseButtonVisible)
					gameScene.addSubview(pauseButtonHolder);
				
				gameScene.addEventHandler(pauseFromEscapeKeyListener);
				ConcreteApplication.getConcreteApplication().runBeforePause(pauseOnAppPause);
			}
			else
			{
				pauseButtonHolder.removeFromParent();
				gameScene.removeEventHandler(pauseFromEscapeKeyListener);
				ConcreteApplication.getConcreteApplication().removeRunnablePauseListener(pauseOnAppPause);
			}
		}
	}
	
	private void setPauseScreenVisible(boolean visible)
	{
		if (pauseScreenVisible != visible)
		{
			pauseScreenVisible = visible;
			// Created lazily on the first change of visibility and reused afterwards.
			if (pauseScreen == null)
			{
				pauseScreen = new PauseScreen(controller.saveGame);
				pauseScreen.setDelegate(this);
			}
			
			if (pauseScreenVisible)
			{
				pauseScreen.displayInParent(controller.saveGame.gameScene, controller, TopBar.getSharedTopBar(), controller.getScoreCard().getScoreCard());
			}
			else
			{
				pauseScreen.instantlyHidePauseScreen();
			}
		}
	}

	public void pause()
	{
		// getStatePaused(true) maps the current state to its paused counterpart, which in turn
		// makes didTransition show the screen.
		controller.setState(controller.getState().getStatePaused(true));
	}

	@Override
	public void resume()
	{
		controller.setState(controller.getState().getStatePaused(false));
	}
	
	@Override
	public void forfeit()
	{
		controller.getRules().forfeitGame();
	}

	@Override
	public boolean shouldReturnToMenuOnForfeit()
	{
		return controller.getRules().shouldReturnToMenuOnForfeit();
	}
}
