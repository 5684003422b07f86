/*
 * Moves the camera to follow the bowled ball down the lane. Each update reads the ball's location
 * from a BallDisplayer and turns its z into a progress fraction from z 0 to the far lane end. That
 * fraction interpolates the camera position and target, and in the nested AI variant also the
 * field of view. The action ends itself with setDone once the ball passes the lane end; otherwise
 * it reports infinite duration. The AI variant watches from a fixed side position, and its static
 * helper builds the timed camera move played after the throw.
 */
package com.welronix.pbachallenge.object;

import com.welronix.pbachallenge.physics.Lane;
import com.welronix.pbachallenge.ui.FieldOfViewAction;
import com.welronix.pbachallenge.util.Units;
import com.welronix.pbachallenge.views.AlleyView;
import com.welronix.ui.action.Action;
import com.welronix.ui.action.BezierActionOffsetType;
import com.welronix.ui.action.CompositeAction;
import com.welronix.ui.action.MoveCameraAction;
import com.welronix.ui.action.MoveCameraTargetAction;
import com.welronix.ui.action.SequenceAction;
import com.welronix.util.Point3D;

public class CameraFollowBallAction extends Action {
	private static final float INITIAL_Y = 0.6096635f;
	private static final float INITIAL_Z_OFFSET = 3.5529394f;
	private static final float INITIAL_TARGET_Z = -17.034610f;
	private static final float BALL_START_Z = 0.0f;
	private static final float BALL_FINAL_Z = -Lane.LANE_LENGTH;
	/**
	 * Chosen so the camera ends at absolute z -15.867583 when the ball reaches the lane end, which
	 * is the value FINAL_Z works out to.
	 */
	private static final float FINAL_Z_OFFSET = -15.867583f - BALL_FINAL_Z;
	public static final float FINAL_Y = 0.4840732f;
	public static final float FINAL_TARGET_Z = -19.884771f;
	public static final float FINAL_Z = BALL_FINAL_Z + FINAL_Z_OFFSET;

	/**
	 * Scratch point shared by all instances and reused on every update.
	 */
	private static final Point3D tempPoint = new Point3D();

	private BallDisplayer ballDisplayer;
	protected AlleyView alley;

	public CameraFollowBallAction(BallDisplayer displayer, AlleyView alleyView) {
		this.ballDisplayer = displayer;
		this.alley = alleyView;
	}

	@Override
	public void update(float dt) {
		ballDisplayer.getBallLocation(tempPoint);
		float z = tempPoint.z;
		// Only the far end is clamped, and reaching it ends the action; a ball behind z 0 gives
		// negative progress.
		if (z < BALL_FINAL_Z) {
			z = BALL_FINAL_Z;
			setDone();
		}
		// progress runs 0 to 1 along the lane, e.g. a ball halfway down gives 0.5.
		float progress = (z - BALL_START_Z) / (BALL_FINAL_Z - BALL_START_Z);
		adjustCamera(z, progress);
	}

	protected void adjustCamera(float z, float progress) {
		// At progress 0.5 the height is about 0.547. The camera z is the ball z plus an offset
		// sliding from INITIAL_Z_OFFSET to FINAL_Z_OFFSET, while the target z depends only on
		// progress.
		alley.setCameraLocation(0, (FINAL_Y-INITIAL_Y) * progress + INITIAL_Y, (FINAL_Z_OFFSET-INITIAL_Z_OFFSET) * progress + z + INITIAL_Z_OFFSET);
		alley.setCameraTarget(0, 0, (FINAL_TARGET_Z-INITIAL_TARGET_Z) * progress + INITIAL_TARGET_Z, false);
	}

	@Override
	public float getDuration() {
		return Float.POSITIVE_INFINITY;
	}

	@Override
	public float getElapsed() {
		return 0;
	}
	
	/**
	 * The INITIAL_Z_OFFSET and FINAL_Z_OFFSET here hide the outer ones, so the overriding
	 * adjustCamera and the post-bowl helper use these values.
	 */
	public static class AIFollowAction extends CameraFollowBallAction {
		public static final float CAMERA_LOCATION_X = 2.037207f;
		public static final float CAMERA_LOCATION_Y = 0.5719064f;
		public static final float CAMERA_LOCATION_Z = 4.316171f;
		public static final float INITIAL_Z_OFFSET = -0.64267080f;
		public static final float INITIAL_FOV = Units.degreesToRadians(26.212f);
		private static final float FINAL_FOV = Units.degreesToRadians(4.501f);
		private static final float FINAL_Z_OFFSET = (-19.0f) - BALL_FINAL_Z;

		public AIFollowAction(BallDisplayer displayer, AlleyView alleyView) {
			super(displayer, alleyView);
		}

		@Override
		protected void adjustCamera(float z, float progress) {
			alley.setCameraLocation(CAMERA_LOCATION_X, CAMERA_LOCATION_Y, CAMERA_LOCATION_Z);
			// Eases out as 1-(1-p)^2, e.g. p = 0.5 gives 0.75, so most of the zoom happens early
			// in the roll.
			float fovProgress = 1.0f - progress;
			fovProgress *= fovProgress;
			fovProgress = 1.0f - fovProgress;
			alley.setFieldOfViewAngle((FINAL_FOV - INITIAL_FOV) * fovProgress + INITIAL_FOV);
			// The target rises from 0 to 0.2 while its z leads the ball, ending at absolute -19
			// when the ball reaches the lane end.
			alley.setCameraTarget(0, 0.2f * progress, (FINAL_Z_OFFSET-INITIAL_Z_OFFSET) * progress + z + INITIAL_Z_OFFSET, false);
		}
		
		/**
		 * Builds two steps played in order: a 0.3 s swing of the target to (0, 0.2, -19) with the
		 * FOV set to FINAL_FOV, then a 5 s move of the camera to (3, 2, CAMERA_LOCATION_Z) as the
		 * target lifts to 0.8 and the FOV goes to 0.1.
		 */
		public static Action getPostBowlCameraAction(AlleyView alley) {
			float currentTargetY = alley.getCameraTargetY();
			float currentTargetZ = alley.getCameraTargetZ();
			
			float finalTargetY, finalTargetZ, animationDuration, finalBackFOV, pullInDuration;
			
			finalTargetZ = FINAL_Z_OFFSET + BALL_FINAL_Z;
			finalTargetY = 0.2f;
			animationDuration = 0.3f;

			float currentFOV = alley.getFieldOfViewAngle();
			
			float pinBackInCameraX = 3.0f, pinBackInCameraY = 2.0f, pinBackInCameraZ = CAMERA_LOCATION_Z;
			float pullInTargetZ = finalTargetZ;
			float pullInTargetY = 0.8f;
			finalBackFOV = 0.1f;
			pullInDuration = 5.0f;

			// Each row lists one coordinate's control values, starting from the current or final
			// state; in the four-value rows the start value and the end value each appear twice.
			return new SequenceAction(new CompositeAction(
					new MoveCameraTargetAction(alley, animationDuration, new float[][] { { 0, 0, 0 },
							{ currentTargetY, finalTargetY, finalTargetY },
							{ currentTargetZ, finalTargetZ, finalTargetZ } }, false, false), new FieldOfViewAction(
							alley, animationDuration, currentFOV, FINAL_FOV)),
					new CompositeAction(new MoveCameraAction(alley, pullInDuration, new float[][] {
							{ CAMERA_LOCATION_X, CAMERA_LOCATION_X, pinBackInCameraX, pinBackInCameraX },
							{ CAMERA_LOCATION_Y, CAMERA_LOCATION_Y, pinBackInCameraY, pinBackInCameraY },
							{ CAMERA_LOCATION_Z, CAMERA_LOCATION_Z, pinBackInCameraZ, pinBackInCameraZ },
							{ 0, 0, 0, 0 },
							{ finalTargetY, finalTargetY, pullInTargetY, pullInTargetY },
							{ finalTargetZ, finalTargetZ, pullInTargetZ, pullInTargetZ }
						}, BezierActionOffsetType.ABSOLUTE), new FieldOfViewAction(alley, pullInDuration, new float[][] {
							{ FINAL_FOV, FINAL_FOV, finalBackFOV, finalBackFOV } })));
		}
	}
}
