/*
 * Uses a truck model as the setter. It drives into place, then, once the camera is ready, pulls
 * sideways and drives off while a sound plays. During a sweep for a local human bowler,
 * needsUpdates returns true, so update polls the camera animation and sets the flag that ends the
 * open-ended WaitForCameraAction. refreshComponentNeedsUpdates is called after lowering and after
 * removal, because needsUpdates depends on rakeAnimationsInProgress.
 */
package com.welronix.pbachallenge.game.components.special;

import com.welronix.pbachallenge.game.GameController;
import com.welronix.pbachallenge.object.decorations.Truck;
import com.welronix.system.sound.SoundEffect;
import com.welronix.system.sound.SoundEffectInstance;
import com.welronix.ui.action.Action;
import com.welronix.ui.action.DurationAction;
import com.welronix.ui.action.Move3DAction;
import com.welronix.util.Point3D;

public class GameAnimationsRoute66 extends GameAnimsSpecial
{
	private Truck truck;
	private WaitForCameraAction currentWaitForCamera;
	private SoundEffectInstance instance;
	private Action driveIntoPlace;
	
	@Override
	protected void setSetterValues() 
	{ 
		// All zero because the truck's motion is set by its own Move3DActions, not by these
		// values.
		setterDownY = 0; setterDownTime = 0.0f; setterUpTime=0.0f;
		setterUpY = 0;
	    setterZ = 0;
	}
	
	@Override
	protected void lowerRakeAndSetter()
	{
		super.lowerRakeAndSetter();
		
		// Reset the truck before it drives into place.
		truck.getTruck().setPosition(new Point3D(0,0,0));
		controller.refreshComponentNeedsUpdates(this);
	}
	
	@Override
	protected Action createLowerAction()
	{
		// Moves from (0, 0, 0) to (0, 0, -3) over 0.67 s, easing out. The action is kept so
		// runRakeAndSetter can finish it.
		driveIntoPlace = new Move3DAction(truck.getTruck(), 0.67f, 0.0f, 0.0f, 0.0f, 0.0f, 0.0f, -3.0f).easeOut();
		return driveIntoPlace;
	}
	
	@Override
	protected void runRakeAndSetter()
	{
		Action action = driveIntoPlace;
		if (action != null) {
			action.finish();
			driveIntoPlace = null;
		}
		
		// First wait for the camera.
		if (needsUpdates(controller))
		{
			if (currentWaitForCamera == null)
				currentWaitForCamera = new WaitForCameraAction();
			else
			{
				// The existing wait action is reused, so it is rewound and its flag cleared before
				// it waits again.
				currentWaitForCamera.rewind();
				currentWaitForCamera.cameraReady = false;
			}
			animations.addAction(currentWaitForCamera);			
		}
		animations.addRunnableAction(this, "playDriveSound");
		
		float offRight = -15f;
		float liftTime = 0.67f;
		Action actions = new Move3DAction(truck.getTruck(), liftTime, 0.0f, 0.0f, offRight).easeIn();
				
		animations.addAction(actions);
		
		animations.addRunnableAction( controller.getSimulation().getSimulation(), "endRakeSweep" );
		animations.addRunnableAction( this, "resetPins");		
		
		// Drive the truck away
		actions = new Move3DAction(truck.getTruck(), 3.0f, 0.0f, 0.0f, -60.0f);
		animations.addAction(actions);
		animations.addRunnableAction( this, "removeRakeAndSetter" );
	}

	private void playDriveSound()
	{
		// The drive sound instance is created once and replayed on every sweep.
		if (instance == null)
			instance = SoundEffect.getSoundEffectNamed("package://route66.tar.gz:truckdriveaway.ogg").instantiate();
		controller.getSounds().getSounds().playInstance(instance);		
	}
	
	private class WaitForCameraAction extends DurationAction
	{
		public boolean cameraReady;
		
		public WaitForCameraAction()
		{
			// With infinite duration, the action ends only through setDone, once update sees
			// cameraReady.
			super(Float.POSITIVE_INFINITY);
		}
		
		@Override
		public void update( float timeSinceLastUpdate )
		{
			super.update(timeSinceLastUpdate);
			if (cameraReady)
				setDone();
		}
	}
	
	@Override
	protected void removeRakeAndSetter()
	{
		// The drive sound is cut only if it has played less than 2.5 s; otherwise it is left to
		// finish.
		if (instance != null && instance.getCurrentTime() < 2.5f)
			controller.getSounds().getSounds().stopInstance(instance);
		super.removeRakeAndSetter();
		controller.refreshComponentNeedsUpdates(this);
	}
	
	@Override
	protected void initializeSetter()
	{
		truck = new Truck();
		setter = truck;
		if (rakeAnimationsInProgress)
			addSetterToView();
	}	
	
	@Override
	public boolean needsUpdates( GameController controller )
	{
		return rakeAnimationsInProgress && controller.getBowlingPlayer().isLocalHuman();
	}
	
	@Override
	public void update( GameController controller, float timeSinceLastUpdate )
	{
		if (currentWaitForCamera != null && !currentWaitForCamera.cameraReady)
		{
			// Marks the camera ready once its current animation reports finished, which lets the
			// queued wait end.
			if (getCurrentCameraAnimation().isFinished())
				currentWaitForCamera.cameraReady = true;
		}
	}

}
