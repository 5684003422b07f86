/*
 * Supplies camera animations for a special alley: a camera that follows the ball from behind and
 * slows near the end, a zoom from the right for computer throws, and the moves that come after
 * each throw. The follow-behind action stores the camera's Z speed in a static field on each step.
 * createPostBowlCameraAnimation reads that speed to shape how fast its move starts, so the follow
 * animation must run before the post-bowl one for the speed to be current.
 */
package com.welronix.pbachallenge.game.components.special;

import com.welronix.pbachallenge.object.CameraController;
import com.welronix.pbachallenge.object.balldisplay.BallDisplayer;
import com.welronix.pbachallenge.physics.Ball;
import com.welronix.pbachallenge.ui.FieldOfViewAction;
import com.welronix.pbachallenge.util.Units;
import com.welronix.pbachallenge.views.AlleyView;
import com.welronix.ui.action.BezierActionOffsetType;
import com.welronix.ui.action.CompositeAction;
import com.welronix.ui.action.DistortTimeAction;
import com.welronix.ui.action.MoveCameraAction;
import com.welronix.ui.action.MoveCameraTargetAction;
import com.welronix.ui.action.SequenceAction;
import com.welronix.util.Point3D;

public class CameraControllerJurassic extends CameraController {
	
	private final static float AI_INITIAL_Z_OFFSET = -0.6426708f;
	private final static float AI_CAMERA_TARGET_X = 0;
	private final static float AI_CAMERA_TARGET_Y = 0.2f;
	private final static float AI_CAMERA_TARGET_Z = AI_INITIAL_Z_OFFSET;
	private final static float AI_CAMERA_X = 2.037207f;
	private final static float AI_CAMERA_Y = 0.5719064f;
	private final static float AI_CAMERA_Z = 2;
	
	/**
	 * The value is set so that adding FOLLOW_BALL_BALL_FINAL_Z back gives -15.867583, the ball Z
	 * used by the computer-throw pan.
	 */
	private final static float FOLLOW_BALL_FINAL_Z_OFFSET = 0-15.867583f - FOLLOW_BALL_BALL_FINAL_Z;
	
	/**
	 * This value is shared by all instances: each follow-behind step writes it, and the next
	 * post-bowl move reads it.
	 */
	static float cameraSpeedZ = 0;
	
	public CameraControllerJurassic(AlleyView alleyView) {
		super(alleyView);
	}

	private static final float AI_INITIAL_FOV = Units.degreesToRadians(26.212f);
	private static final float AI_FINAL_FOV = Units.degreesToRadians(10);

	@Override
	public CameraAnimation createPostBowlCameraAnimation(Ball ball) {
		float cameraX = view.getCameraLocationX();
		float cameraY = view.getCameraLocationY();
		float cameraZ = view.getCameraLocationZ();
		float lookatX = view.getCameraTargetX();
		float lookatY = view.getCameraTargetY();
		float lookatZ = view.getCameraTargetZ();
		
		// Each row is a start and an end value, for camera X, Y and Z and then target X, Y and Z;
		// the move ends with the camera at (0, 1.5, -2) looking at (0, 1.5, -21).
		float[][] movement = new float[][] {
				{cameraX, 0},
				{cameraY, 1.5f},
				{cameraZ, -2},
				{lookatX, 0},
				{lookatY, 1.5f},
				{lookatZ, -21},
		};
		
		
		
		float rampTime;
		float DIST_RAMP = 3;
		float DIST_TOTAL = (-2) - cameraZ; 
		
		// When the camera is already at or beyond Z -2 there is no distance left to cover, so no
		// ramp is used and the divide below is skipped.
		if (DIST_TOTAL <= 0) {
			rampTime = 0;
		} else {
			// Ramp time is the speed divided by three times the distance, clamped to 0..1: camera
			// Z -8 gives a distance of 6, and a speed of 9 gives 9 / 18 = 0.5; a negative speed
			// clamps to 0.
			rampTime = cameraSpeedZ / ( DIST_TOTAL * DIST_RAMP );
		}
		
		if (rampTime < 0) rampTime = 0;
		else if (rampTime > 1) rampTime = 1;
		
		float times[] = new float[] {0, rampTime, 1, 1};
		
		
		
		
		// The one-second camera move is wrapped in a time distortion driven by the key times {0,
		// rampTime, 1, 1}.
		DistortTimeAction action = new DistortTimeAction(new MoveCameraAction(view, 1, movement, BezierActionOffsetType.ABSOLUTE), 1, times);
		return new ActionCameraAnimation(action, view);
	}
	
	
	@Override
	public CameraAnimation createPostAIBowlCameraAnimation() {
		float lookatY = view.getCameraTargetY();
		float lookatZ = view.getCameraTargetZ();
		
		float baseBallZ = 0;
		
		float sightlineTime = 0.3f;
		float panBackTime = 5;
		
		// With a base Z of 0 this is -15.867583, the fixed Z the camera aims at for the whole
		// computer-throw sequence.
		float ballZ = baseBallZ + FOLLOW_BALL_FINAL_Z_OFFSET + FOLLOW_BALL_BALL_FINAL_Z;
		
		float[][] sightlineMovement = new float[][] {
				{0, 0, 0},
				{lookatY, AI_CAMERA_TARGET_Y, AI_CAMERA_TARGET_Y},
				{lookatZ, ballZ, ballZ},
		};
		
		float startFov = view.getFieldOfViewAngle();
		float pauseFov = Units.degreesToRadians(12);
		float endFov = AI_FINAL_FOV;
		
		float[][] panBackMovement = new float[][] {
				{AI_CAMERA_X, AI_CAMERA_X, 3,3},
				{AI_CAMERA_Y, AI_CAMERA_Y, 2, 2},
				{AI_CAMERA_Z, AI_CAMERA_Z, 2, 2},
				{0, 0, 0, 0},
				{AI_CAMERA_TARGET_Y, AI_CAMERA_TARGET_Y, 0.8f, 0.8f},
				{ballZ, ballZ, ballZ, ballZ},
		};
		float[][] panBackFov = new float[][] {
				{endFov, endFov, pauseFov, pauseFov},
		};
		
		
		// Over the first 0.3 s the target swings to the ball Z at height 0.2 while the field of
		// view narrows to 10 degrees. Over the next 5 s the camera pulls back from its right-hand
		// spot to (3, 2, 2), the target rises to 0.8, and the view widens to 12 degrees.
		SequenceAction anim = new SequenceAction(
				new CompositeAction(
						new MoveCameraTargetAction(view, sightlineTime, sightlineMovement, false, false),
						new FieldOfViewAction(view, sightlineTime, startFov, endFov)
						),
				new CompositeAction(
						new MoveCameraAction(view, panBackTime, panBackMovement, BezierActionOffsetType.ABSOLUTE),
						new FieldOfViewAction(view, panBackTime, panBackFov)
						)
				);
		
		return new ActionCameraAnimation(anim, view);
	}
	
	
	@Override
	public CameraAnimation createFollowBallCameraAnimation(FollowBallAnimationStyle style, BallDisplayer ballDisplayer) {
		// Only the two styles below are changed for this alley; any other style uses the base
		// controller's animation.
		switch (style) {
			case FOLLOW_BEHIND:
				return new ActionCameraAnimation(new CameraFollowBallActionJurassic(ballDisplayer, view), view);
			case ZOOM_FROM_RIGHT:
				return new ActionCameraAnimation(new CameraFollowAIBallAction(ballDisplayer, view, 
						new Point3D(AI_CAMERA_X, AI_CAMERA_Y, AI_CAMERA_Z),
						AI_INITIAL_FOV, AI_FINAL_FOV
						), 
						view);
			default:
				return super.createFollowBallCameraAnimation(style, ballDisplayer);
		}
	}
	
	
	
	private static class CameraFollowBallActionJurassic extends CameraFollowBallAction {
		public CameraFollowBallActionJurassic(BallDisplayer ballDisplayer, AlleyView view) {
			super(ballDisplayer, view);
		}

		private final static float CURVE_P =  0.8f;
		private final static float CURVE_S =  0.7f;
		private final static float CURVE_T =  0.9f;
		
		@Override
		protected void adjustCamera(float targetZ, float progress, float time) {
			// The eased curve meets the raw value at 0.7 and peaks at 0.8 when progress is 0.9:
			// progress 0.8 becomes -1.225 + 2.5 * 0.8 = 0.775, and progress 1 also gives 0.775.
			if (progress > CURVE_S) {
				// Past this point, ease the progress along a quadratic curve so the camera slows down,
				// and derive the Z position from the eased progress.
				progress = -1.2250023f + (-2.500003f * progress + 4.5000052f) * progress;
				targetZ = (CameraController.FOLLOW_BALL_BALL_FINAL_Z - 0) * progress + 0;
			}
			
			// Work out what our Z speed is for the final soft-bowl camera move. Don't bother when we're done,
			// we don't need it then anyway.
			float initialZ = alley.getCameraLocationZ();
			// Sampling Z before the base adjustment makes the difference equal to the distance
			// moved in this step, and dividing that by the step time gives the speed.
			super.adjustCamera(targetZ, progress, time);
			
			if (!isDone()) {
				CameraControllerJurassic.cameraSpeedZ = (alley.getCameraLocationZ() - initialZ) / time;
			}
		}
	}

}
