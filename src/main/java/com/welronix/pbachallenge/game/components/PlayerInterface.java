/*
 * Base per-player component that tracks controller transitions for one player. For the current
 * player, willTransition maps the next state to an interface mode and calls didChangeInterfaceMode
 * on each change, so subclasses see the new mode before the state switch completes; it also points
 * the sound system at this player. didTransition starts a follow-ball camera when a throw begins
 * and a post-bowl camera after it, and catches up the camera once if the interface was added
 * during a throw. The class also answers hook-indicator and simulation delegate queries and
 * applies ball changes for its player during SETUP. It subscribes to notifications in the
 * constructor and drops all of its observers on removal.
 */
package com.welronix.pbachallenge.game.components;

import com.welronix.pbachallenge.game.BowlingBall;
import com.welronix.pbachallenge.game.GameController;
import com.welronix.pbachallenge.game.Player;
import com.welronix.pbachallenge.object.CameraController;
import com.welronix.pbachallenge.physics.Ball;
import com.welronix.ui.Director;
import com.welronix.util.Notification;
import com.welronix.util.NotificationCenter;
import com.welronix.util.Point3D;

/**
 * Base class for controlling player input into the game. Responsible for stuff like
 * camera animations and the hook indicator and simulation delegate callbacks.
 */
public class PlayerInterface extends GameController.GameComponentAdapter implements HookIndicatorComponent.Delegate, BowlingSimulationComponent.Delegate
{
	public enum Mode
	{
		NONE,
		SETUP,
		BOWLING;
	}
	
	private GameController controller;
	/**
	 * Set when added as the bowling player, so the first matching transition can start the right
	 * camera for a throw already under way.
	 */
	private boolean setupCameraActionsWhenActivated;
	private Mode interfaceMode = Mode.NONE;
	private Player player;
	
	public PlayerInterface(Player player)
	{
		this.player = player;
		// Filtered to this player's notifications and dispatched by the method name ballChanged.
		NotificationCenter.getDefaultCenter().addObserver(this, "ballChanged", "PBAPlayerBallChanged", player);
	}

	@Override
	public void addedToController(GameController controller)
	{
		this.controller = controller;
		if (controller.getBowlingPlayer() == this.player)
		{
			setupCameraActionsWhenActivated = true;
			
			// The hook delegate is set only once the controller reports that a state transition is
			// possible, not right away.
			controller.runWhenStateTransitionPossible(new Runnable()
			{
				@Override
				public void run()
				{
					PlayerInterface.this.controller.getHook().setDelegate(PlayerInterface.this);
				}
			});
		}
	}

	@Override
	public void removedFromController(GameController controller)
	{
		// Removes every observer registration of this object, including any added by subclasses.
		NotificationCenter.getDefaultCenter().removeObserver(this);
	}

	@Override
	public void willTransition(GameController controller, GameController.GameControllerState previousState, GameController.GameControllerState newState)
	{
		if (controller.getGame().getCurrentPlayer() == this.player)
		{
			// Runs before the state changes, so the mode hook fires with the new mode while the
			// controller is still in the previous state.
			setInterfaceMode(getModeForState(newState));
			controller.getSounds().getSounds().currentPlayer = this.player;
		}
		else
		{
			setInterfaceMode(Mode.NONE);
		}
	}
	
	@Override
	public void didTransition(GameController controller, GameController.GameControllerState previousState, GameController.GameControllerState newState)
	{
		if (controller.getGame().getCurrentPlayer() == this.player)
		{
			if (previousState == GameController.GameControllerState.BOWLING && newState == GameController.GameControllerState.RAKE_ADDED)
				controller.getAnimations().setCurrentCameraAnimation(createPostBowlAnimation());
			if (previousState == GameController.GameControllerState.SETUP && newState == GameController.GameControllerState.BOWLING)
				controller.getAnimations().setCurrentCameraAnimation(createBowlingAnimation());

			if (setupCameraActionsWhenActivated)
			{
				// Catch-up: BOWLING picks the follow-ball camera and RAKE_ADDED or SWEEP_PINS
				// picks the post-bowl camera; in any other state the flag stays set and the check
				// repeats on the next transition.
				CameraController.CameraAnimation animation = null;
				GameController.GameControllerState currentState = controller.getState();
				if (currentState == GameController.GameControllerState.BOWLING)
					animation = createBowlingAnimation();
				if (currentState == GameController.GameControllerState.RAKE_ADDED || currentState == GameController.GameControllerState.SWEEP_PINS)
					animation = createPostBowlAnimation();
				
				if (animation != null)
				{
					setupCameraActionsWhenActivated = false;
					controller.getAnimations().setCurrentCameraAnimation(animation);
				}
			}
		}
	}
	
	public Player getPlayer()
	{
		return player;
	}

	public GameController getController()
	{
		return controller;
	}

	public Mode getInterfaceMode()
	{
		return interfaceMode;
	}

	protected CameraController.CameraAnimation createBowlingAnimation()
	{
		return getController().getAlley().getAlleyView().getCameraController().createFollowBallCameraAnimation(CameraController.FollowBallAnimationStyle.ZOOM_FROM_RIGHT, getController().getBallController().getBallDisplayer());
	}
	
	protected CameraController.CameraAnimation createPostBowlAnimation()
	{
		return controller.getAlley().getAlleyView().getCameraController().createPostAIBowlCameraAnimation();
	}
	
	/**
	 * SETUP maps to SETUP; BOWLING and RAKE_ADDED both map to BOWLING, and every other state maps
	 * to NONE.
	 */
	private static Mode getModeForState(GameController.GameControllerState state)
	{
		switch (state)
		{
		case SETUP:
			return Mode.SETUP;
		case BOWLING:
			return Mode.BOWLING;
		case RAKE_ADDED:
			return Mode.BOWLING;
		default:
			return Mode.NONE;
		}
	}
	
	private void setInterfaceMode(Mode mode)
	{
		Mode oldMode = interfaceMode;
		
		// Equal modes skip the hook, so subclasses see only real changes.
		if (oldMode != mode)
		{
			interfaceMode = mode;
			didChangeInterfaceMode(oldMode, mode);
		}
	}
	
	protected void didChangeInterfaceMode(Mode oldMode, Mode newMode)
	{
	}
	
	///// HookIndicatorComponent.Delegate methods
	@Override
	public float getCurrentBallSpeed()
	{
		// Speed is the length of the linear velocity vector: a velocity of (3, 4, 0) gives 5.
		Ball physicsBall = controller.getSimulation().getSimulation().getPhysicsBall();
		float[] velocity = {0, 0, 0};
		physicsBall.getLinearVelocity(velocity);
		Point3D v = new Point3D(velocity[0], velocity[1], velocity[2]);
		return v.getMagnitude();
	}

	@Override
	public float getCurrentHookInput()
	{
		return 0.0f;
	}

	@Override
	public float getHookRating()
	{
		return 0.0f;
	}

	@Override
	public boolean isHookActive()
	{
		// Compares the state's basic form with BOWLING rather than the state itself.
		return (controller.getState().getStateBasic() == GameController.GameControllerState.BOWLING);
	}
	///// End HookIndicatorComponent.Delegate methods

	protected void ballChanged(Notification notification)
	{
		// Calls made off the main thread are posted back to this same method, which then checks
		// the mode on the main thread.
		if (Director.isMainThread())
		{
			if (this.getInterfaceMode() == PlayerInterface.Mode.SETUP)
			{
				// Uses the "ball" entry of the notification's user info, which must hold a
				// BowlingBall or the cast fails.
				getController().getBallController().setCurrentBall((BowlingBall)notification.getUserInfo().get("ball"));
				getController().getHook().updateHookRatingDisplay();
			}
		}
		else
		{
			Director.runOnMainThread("ballChanged", () -> PlayerInterface.this.ballChanged(notification));
		}
	}
	
	///// BowlingSimulationComponent.Delegate methods
	@Override
	public boolean shouldSkip(BowlingSimulationComponent component)
	{
		// The simulation is skipped only while the rake is in place.
		return (controller.getState() == GameController.GameControllerState.RAKE_ADDED);
	}

	@Override
	public boolean shouldUpdateSimulation(BowlingSimulationComponent component, float updateInterval)
	{
		return true;
	}
	///// End BowlingSimulationComponent.Delegate methods
}
