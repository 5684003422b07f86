package com.welronix.pbachallenge.views;

import com.welronix.pbachallenge.game.BowlingBall;
import com.welronix.pbachallenge.scene.GameScene;
import com.welronix.ui.View;

/**
 * Base class for a view that provides a means to roll the ball
 * 
 */
public abstract class BallRollView extends View implements GameScene.GameSceneView {

	/**
	 * Callbacks through which a roll view reads and moves the ball and reports rolls or
	 * input-method changes.
	 */
	public interface Delegate {
		public float getBallPosition();

		public void ballPositioned(float x);

		public void ballRolled(float accuracy, float rads);

		public BowlingBall getBall();

		public void useBall(BowlingBall ball);

		public void ballNotRolled();

		public void changeToGamePadBallRollView();

		public void changeToMultistepBallRollView();

		public void resetBall();

		void wrongInputMethodUsed();
	}

	public GameScene.GameSceneLayers getGameSceneLayer() {
		return GameScene.GameSceneLayers.BALL_ROLL_VIEW;
	}

	/**
	 * Largest launch angle either way; π/40 rad is 4.5 degrees.
	 */
	protected static final float MAX_ANGLE = (float) (Math.PI / 40); // 4.5
																		// degrees

	protected Delegate delegate;
	protected AlleyView alley;

	/**
	 * The roll view covers the whole alley, so alley must not be null.
	 */
	protected BallRollView(AlleyView alley) {
		this.alley = alley;
		setSize(alley.getSize());
	}

	/**
	 * Set the delegate for this BallRollView.
	 */
	public void setDelegate(Delegate delegate) {
		this.delegate = delegate;
	}

	public Delegate getDelegate() {
		return delegate;
	}

	/**
	 * Do any work necessary to use the alley coordinate system.
	 */
	public void updateCoordinates() {
	}
}
