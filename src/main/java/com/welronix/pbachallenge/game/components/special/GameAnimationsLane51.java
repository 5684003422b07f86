/*
 * Runs a themed sweep in which a beam lowers over the lane and pulls fallen pins upward before the
 * rack is reset. runRakeAndSetter picks every pin not in the pins-to-save mask, wakes and damps
 * it, and registers a per-step physics action that pushes those pins toward a point high above the
 * beam. It then queues a wait, the sweep end, the pin reset, the beam lift and the setter removal,
 * and last a step that unregisters the action and clears damping on all ten pins.
 * _abductPinsAction is shared with initializeSetter and uninitializeSetter, which take the action
 * out of the world and put it back when the setter is torn down and rebuilt.
 */
package com.welronix.pbachallenge.game.components.special;

import com.welronix.pbachallenge.bullet.dynamics.dynamics.DiscreteDynamicsWorld;
import com.welronix.pbachallenge.bullet.linearmath.Quaternion;
import com.welronix.pbachallenge.bullet.linearmath.Vector3;
import com.welronix.pbachallenge.game.Pins;
import com.welronix.pbachallenge.object.decorations.Lane51Beam;
import com.welronix.pbachallenge.physics.BowlingSimulation;
import com.welronix.pbachallenge.physics.Pin;
import com.welronix.system.sound.SoundEffect;
import com.welronix.ui.action.Action;
import com.welronix.ui.action.Move3DAction;
import com.welronix.ui.action.WaitAction;
import com.welronix.util.Point3D;

public class GameAnimationsLane51 extends GameAnimsSpecial
{
	private DiscreteDynamicsWorld.Action _abductPinsAction;
	
	/**
	 * These initializers run after the superclass constructor has already called the overridden
	 * setSetterValues, so they read this class's values: up is (0, 4.65, -18.81862) and down is
	 * (0, -0.5, -18.81862).
	 */
	private final Point3D BEAM_UP_POSITION = new Point3D(0,setterUpY,setterZ);
	private final Point3D BEAM_DOWN_POSITION = new Point3D(0,setterDownY,setterZ);
	
	/**
	 * Scratch vector reused by runRakeAndSetter for each pin's center of mass.
	 */
	private Vector3 temp=new Vector3();
	
	@Override
	protected void setSetterValues() 
	{ 
		setterDownY = -0.5f; setterDownTime = 1.5f; setterUpTime=1.5f;
		setterUpY = 4.65f;
	    setterZ = -18.81862f;
	}
	
	@Override
	protected void initializeSetter()
	{
		setter = new Lane51Beam("package://lane51_v2.tar.gz:lane51_setter.cmdl");
		
		// When the setter is rebuilt in the middle of a sweep, the beam goes back into the view
		// and the abduction action is re-registered, because uninitializeSetter took it out of the
		// world.
		if (rakeAnimationsInProgress)
		{
			addSetterToView();
			if (_abductPinsAction != null)
			{
				controller.getSimulation().getSimulation().getWorld().addAction(_abductPinsAction);
			}
		}
	}
	
	@Override
	protected void uninitializeSetter()
	{
		super.uninitializeSetter();
		
		// Need to get rid of this when the game controller is not active.
		if (_abductPinsAction != null)
		{
			controller.getSimulation().getSimulation().getWorld().removeAction(_abductPinsAction);
		}
		
	}
	
	@Override
	protected void addSetterToView()
	{
		controller.getAlley().getAlleyView().addObject3D(setter);
	}

	@Override
	protected void resetPins()
	{
		// A save mask of 0 means no pins are kept, so the sound plays only on a full rack reset.
		// superResetPins then calls the GameAnimations reset, not the alley-view reset in
		// GameAnimsSpecial.
		if (controller.getRules().getPinsToSave() == 0)
		{
			controller.getSounds().getSounds().playInstance(SoundEffect.getSoundEffectNamed("package://lane51_v2.tar.gz:lane51materialization.ogg").instantiate());
		}
		superResetPins();
	}
	
	private Action lowerBeamAction;
	
	@Override
	protected Action createLowerAction()
	{
		// The beam waits 2 s, then moves for 1 s from the up position to the down position. The
		// action is kept so runRakeAndSetter can finish it early.
		lowerBeamAction = new WaitAction(BEAM_LOWER_WAIT_TIME).then(new Move3DAction(setter, BEAM_LOWER_TIME, BEAM_UP_POSITION, BEAM_DOWN_POSITION).easeOut());
		return lowerBeamAction;
	}
	
	@Override
	protected void runRakeAndSetter()
	{
		// If the lowering is still running, it is finished and the field is cleared, so a later
		// call does not finish it again.
		Action action = lowerBeamAction;
		if (action != null) {
			action.finish();
			lowerBeamAction = null;
		}
		
		BowlingSimulation simulation = controller.getSimulation().getSimulation();
		// The complement sets every bit that was clear in the save mask. Bits above the ten pins
		// are also set, but the loops below read only pins 0 to 9.
		int pinsToAbduct = ~controller.getRules().getPinsToSave();
		
		// Reactivate the pins. Want to do this so the following animation will work--
		for (int pinNum = 0; pinNum < 10; pinNum++) {
			if (Pins.getPin(pinsToAbduct, pinNum)) {
				Pin pin = simulation.getBowlingPin(pinNum);
				pin.getCenterOfMassPosition(temp);
				// A pin whose center of mass is below -1 has already left the lane. It is dropped
				// from the mask, so no force is applied to it.
				if (temp.components[1] < MIN_Y_FOR_ABDUCTION) {
					// We already got these guys.
					pinsToAbduct = Pins.setPin(pinsToAbduct, pinNum, false);
					continue;
				}
				
				pin.setDamping(0.2f, 0.0f);
				// Activating the pin wakes it, so the world steps it again even if it had come to
				// rest.
				pin.activate(true);
			}
		}
		// This final copy is what the anonymous action captures, because pinsToAbduct is
		// reassigned in the loop.
		final int abductedPins = pinsToAbduct;
		
		// Add a special object to be called each iteration in the step until the pins have been reset.
		setAbductPinsAction(new DiscreteDynamicsWorld.Action()
		{
			// The target has the beam's z position and a height of 25.
			private final Vector3 ABDUCTION_TARGET   = new Vector3(0,25,-18.81862f);
			private final Vector3 FORCE_LOCATION     = new Vector3(0,0.01f,0);
			
			private Vector3 tempVector      = new Vector3();
			private Vector3 tempVector2     = new Vector3();
			private Quaternion tempQuaternion = new Quaternion();
			
			// On each step, the direction from a pin's center to the target is normalized and
			// scaled by 18 * dt, which is 0.3 at dt = 1/60. It is applied as an impulse at a point
			// 0.01 along the pin's own up axis, rotated by its current orientation.
			public void updateAction( DiscreteDynamicsWorld collisionWorld, float dt)
			{
				// Apply abduction force on the given pins
				for (int pinNum = 0; pinNum < 10; pinNum++) {
					if (Pins.getPin(abductedPins, pinNum))
					{
						Pin pin = simulation.getBowlingPin(pinNum);
						pin.getCenterOfMassPosition(tempVector);
						Vector3.subtract(ABDUCTION_TARGET, tempVector, tempVector2);
						tempVector2.normalize();
						
						pin.getOrientation(tempQuaternion);
						tempQuaternion.rotate(FORCE_LOCATION, tempVector);
						
						tempVector2.scale(ABDUCTION_FORCE * dt);
						pin.applyImpulse(tempVector2, tempVector);
					}
				}
			}
		});
		
		
		// And then play this sound
		controller.getSounds().getSounds().playInstance(SoundEffect.getSoundEffectNamed("package://lane51_v2.tar.gz:lane51rake.ogg").instantiate());

		
		// Queue order: 2 s wait, end the sweep, reset pins, lift the beam for 1 s, remove the
		// setter, then clean up.
		animations.addWaitAction(2);
		animations.addRunnableAction( controller.getSimulation().getSimulation(), "endRakeSweep" );
		animations.addRunnableAction(this, "resetPins");
		animations.addAction(createLiftBeamAction());
		animations.addRunnableAction(this, "removeRakeAndSetter");
		animations.addRunnableAction(new Runnable()
		{
			
			public void run()
			{
				// Passing null unregisters the abduction action. Damping is then reset on all ten
				// pins, including pins that were not pulled.
				setAbductPinsAction(null);
			
				// Undo damping
				for (int pinNum = 0; pinNum < 10; pinNum++) {
					Pin pin = simulation.getBowlingPin(pinNum);
					pin.setDamping(0.0f, 0.0f);
				}
			}
		});
	}
	
	private static final float BEAM_LOWER_WAIT_TIME = 2;
	private static final float BEAM_LOWER_TIME      = 1;
	
	private Action createLiftBeamAction()
	{
		return new Move3DAction(setter, BEAM_LOWER_TIME, BEAM_DOWN_POSITION, BEAM_UP_POSITION).easeIn();
	}
	
	private static final float ABDUCTION_FORCE = 18;
	private static final float MIN_Y_FOR_ABDUCTION = -1; 
	
	private void setAbductPinsAction(DiscreteDynamicsWorld.Action newAction)
	{
		// The old action is always removed before the new one is stored, so this class keeps at
		// most one action in the world. Passing null only removes.
		if (_abductPinsAction != null)
		{
			controller.getSimulation().getSimulation().getWorld().removeAction(_abductPinsAction);
		}

		_abductPinsAction = newAction;
		
		if (_abductPinsAction != null)
		{
			controller.getSimulation().getSimulation().getWorld().addAction(_abductPinsAction);
		}
	}
}
