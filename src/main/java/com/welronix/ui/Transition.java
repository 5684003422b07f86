package com.welronix.ui;

import com.welronix.ui.view.Scene;
import com.welronix.util.NotificationCenter;

/**
 * Shows an out scene and then an in scene for a given duration. On
 * its completion, the done flag will be true.
 */
public abstract class Transition extends View {
	
	/**
	 * The transition finished notification. Posted when the transition has finished.
	 */
	public static final String TransitionCompletedNotification = "TransitionCompleted";

	/**
	 * The scene to transition out.
	 */
	protected Scene outScene;
	
	/**
	 * The scene to transition into
	 */
	protected Scene inScene;
	
	/**
	 * The duration. Cannot be changed.
	 */
	protected final float duration;
	
	/**
	 * Lets the receiver know that the transition has started.
	 */
	protected boolean started;
	
	/**
	 * The amount of time elapsed. This should not exceed duration.
	 */
	protected float elapsed;
	
	/**
	 * A boolean indicating if the transition is finished.
	 */
	protected boolean done;

	/**
	 * Creates a transition with given duration. Must have positive duration.
	 * @param duration The duration of the transition.
	 */
	public Transition( float duration ) {
		// A zero duration would make the half-duration swap and the completion fire at the same
		// moment.
		if (duration <= 0) {
			throw new IllegalArgumentException( "A transition must have a positive duration." );
		}
		this.duration = duration;
	}
	
	/**
	 * Advances the elapsed time and posts the completed notification once the duration has passed.
	 */
	@Override
	public void update(float dt) {
		if (started && !done) {
			elapsed += dt;
			// Clamping keeps elapsed at most duration. The done flag ensures the notification is
			// posted only once.
			if(elapsed >= duration) {
				elapsed = duration;
				done = true;
				NotificationCenter.getDefaultCenter().postNotification(TransitionCompletedNotification, this);
			}
		}
		super.update(dt);
	}
	
	/**
	 * This is the only way to start up the transition and have it visible. Calling it more than once will not cause 
	 * any weird occurrence.
	 */
	public void start() {
		if (!started) {
			started = true;
			setupTransition();
		}
	}
	
	/**
	 * Kick off all the business required to perform the transition: show the outScene, swap it for the
	 * inScene at half the duration and finish at the full duration. Subclasses may override.
	 */
	protected void setupTransition() {
		// Call start only after setting outScene. Both scene fields are read again when the swap
		// runs.
		addSubview(outScene);
		
		Director.runOnMainThread("setupTransition", (() -> {
			// Skipped if the transition already finished, so a late swap cannot re-add inScene.
			if (!done) {
				removeSubview(outScene);
				addSubview(inScene);
			}
		}), duration * 0.5f);
		
		Director.runOnMainThread("setupTransition2", (() -> {
			// Adding the full duration forces completion even if per-frame updates have not built
			// up enough elapsed time. If the transition is already done, the counting block does
			// nothing.
			update(duration);
		}), duration);
	}

	/**
	 * Get the out scene.
	 * @return The out scene.
	 */
	public Scene getOutScene() {
		return outScene;
	}

	/**
	 * Get the in scene.
	 * @return The in scene.
	 */
	public Scene getInScene() {
		return inScene;
	}

	/**
	 * Set the out going scene. At time of transition the scene will be added to the view tree and then removed at the end of the 
	 * transition.
	 * @param newOutScene The new out scene.
	 */
	public void setOutScene(Scene newOutScene) {
		outScene = newOutScene;
	}

	/**
	 * Set the incoming scene which will be added to the view tree during the transition and replace the out-going scene
	 * @param newInScene The new in scene.
	 */
	public void setInScene(Scene newInScene) {
		inScene = newInScene;
	}

	/**
	 * Get whether the transition is done.
	 * @return Whether the transition is done.
	 */
	public boolean isDone() {
		return done;
	}
	
	@Override
	public final boolean needsUpdates() {
		// Final so subclasses cannot stop the updates that drive elapsed and completion.
		return true;
	}
}
