package com.welronix.pbachallenge.object.balldisplay;

import com.welronix.pbachallenge.object.BumpMapPhysicsBoundModel;
import com.welronix.ui.Object3D;
import com.welronix.util.Dictionary;

/**
 * Base for parts attached to a displayed ball. Every hook here is empty and the configuration is
 * ignored, so subclasses override only the callbacks they need.
 */
public class BallComponent extends Object3D {
	/**
	 * Creates a component from its configuration for the given displayer.
	 */
	protected BallComponent(Dictionary config, BallDisplayer displayer) {}
	
	/**
	 * Called when the ball changes state (disposed, setup, rolling, etc.)
	 * Anything that needs to do setup or clean-up based on the ball state
	 * should use this.
	 */
	public void ballTransitionedState(BallDisplayer.BallState oldState, BallDisplayer.BallState newState) {}
	
	/**
	 * This gets sent in the preview before doing a "step back" purposeful movement.
	 */
	public void teleportBackwardsForPreview() {}
	
	/**
	 * Before un-patching the model.
	 */
	public void willRemoveFromModel(BumpMapPhysicsBoundModel model) {}
	
	/**
	 * After un-patching the model.
	 */
	public void didRemoveFromModel(BumpMapPhysicsBoundModel model) {}
	
	/**
	 * Before patching the model.
	 */
	public void willAddToModel(BumpMapPhysicsBoundModel model) {}
	
	/**
	 * After patching the model.
	 */
	public void didAddToModel(BumpMapPhysicsBoundModel model) {}
	
}
