/*
 * Base class for themed lanes that move a setter object around the rake sweep through queued
 * animation actions. The constructor calls the overridable setSetterValues, so each subclass sets
 * the depth, times and positions before its own field initializers run. didTransition builds the
 * setter when the controller becomes active and tears it down when it becomes inactive or
 * disposed, then resumes a sweep that was interrupted. lowerRakeAndSetter has to run before
 * runRakeAndSetter, because it creates and places the setter that the later moves act on.
 */
package com.welronix.pbachallenge.game.components.special;

import com.welronix.pbachallenge.game.GameController;
import com.welronix.pbachallenge.game.components.GameAnimations;
import com.welronix.ui.Object3D;
import com.welronix.ui.action.Action;
import com.welronix.ui.action.Move3DAction;

public class GameAnimsSpecial extends GameAnimations
{
	protected Object3D setter;

	protected static final Object3D SETTER_DUMMY = new Object3D();
	
	/**
	 * These defaults are overwritten by setSetterValues in the constructor.
	 */
	protected float setterDownY = 0, setterDownTime = 1.5f, setterUpTime=1.5f, setterUpY = 0, setterZ = 0;
	
	protected void setSetterValues() {
		setterDownY = 0; setterDownTime = 1.5f; setterUpTime=1.5f;
		setterUpY = 0;
	    setterZ = 0;
	}
	
	public GameAnimsSpecial()
	{
		super();
		setSetterValues();
	}
	
	@Override
	protected void lowerRakeAndSetter()
	{
		rakeAnimationsInProgress = true;
		// The setter is created lazily if no state transition has built it yet, then placed at the
		// raised position before the lowering is queued.
		if (setter == null)
			initializeSetter();
		setter.setPosition(0, setterUpY, setterZ);
		addSetterToView();
		animations.addAction(createLowerAction());
	}
	
	protected Action createLowerAction()
	{
		return new Move3DAction(setter, setterDownTime, 0.0f, 0.0f, 0.0f, 0.0f, setterDownY, 0.0f).easeInEaseOut();
	}
	
	@Override
	protected void runRakeAndSetter()
	{
		animations.addWaitAction(1);
		animations.addRunnableAction( controller.getSimulation().getSimulation(), "endRakeSweep" );
		animations.addRunnableAction( this, "resetPins" );
		// Moves by the same amounts as createLowerAction but in reverse, over setterUpTime.
		animations.addAction(new Move3DAction(setter, setterUpTime, 0.0f, setterDownY, 0.0f, 0.0f, 0.0f, 0.0f).easeInEaseOut());
		animations.addRunnableAction( this, "removeRakeAndSetter" );
	}
	
	@Override
	protected void resetPins()
	{
		controller.getAlley().getAlleyView().resetPins( controller.getSimulation().getSimulation() );
	}
	
	/**
	 * Gives subclasses the GameAnimations reset instead of the alley-view reset defined above.
	 * Lane51 uses this.
	 */
	protected void superResetPins()
	{
		super.resetPins();
	}
	
	@Override
	protected void removeRakeAndSetter() {
		if (setter != null)
			setter.removeFromParent();		
		super.removeRakeAndSetter();
	}
	
	@Override
	public void didTransition( GameController controller, GameController.GameControllerState oldState, GameController.GameControllerState newState )
	{
		// The setter is built when there is none and the new state is neither inactive nor
		// disposed. It is torn down when one exists and the state becomes inactive or disposed.
		if (setter == null && !newState.isInactive() && newState != GameController.GameControllerState.DISPOSED) {
			initializeSetter();
		}
		else if (setter != null && (newState == GameController.GameControllerState.DISPOSED || newState.isInactive())) {
			uninitializeSetter();
		}
		
		if (newState != GameController.GameControllerState.DISPOSED) {
			// 'inactive' does not mean we're not in the middle of a rake sweep, so resume it if needed.
			checkResumeToRakeSweep(oldState);
		}
		
		super.didTransition(controller, oldState, newState);
	}
	
	protected void checkResumeToRakeSweep(GameController.GameControllerState oldState)
	{
		// Leaving RAKE_ADDED_INACTIVE clears the queue and lowers again. Leaving
		// SWEEP_PINS_INACTIVE also jumps to the next break point and queues the sweep. Each case
		// is skipped when its loaded flag is set.
		if (oldState == GameController.GameControllerState.RAKE_ADDED_INACTIVE && !loadedInRakeAdded) {
			animations.removeAllActions();
			lowerRakeAndSetter();
		}
		else if (oldState == GameController.GameControllerState.SWEEP_PINS_INACTIVE && !loadedInSweepPins) {
			animations.removeAllActions();
			lowerRakeAndSetter();
			animations.finishToNextBreakPoint();
			runRakeAndSetter();
		}
	}
	
	protected void initializeSetter()
	{
		setter = controller.getAlley().getAlleyView().getSetter();
		if (rakeAnimationsInProgress)
			addSetterToView();
	}
	
	
	
	protected void uninitializeSetter()
	{
		// No null check here; didTransition calls this only when setter is non-null.
		setter.removeFromParent();
	}
	
	protected void addSetterToView()
	{
		controller.getAlley().getAlleyView().getReflectedGroup().addObject3D(setter);
	}
	
}
