/*
 * Builds the camera animations for each phase of a game in the alley view: menu, menu-to-game
 * intro, setup, following the bowled ball, post-bowl, slot machine and game over. It also tracks
 * which animation is active. The create methods return either a StaticCameraAnimation, which snaps
 * the view to a fixed pose, or an ActionCameraAnimation, which drives the view through Actions
 * built from per-axis control-point curves. setCurrentAnimation deactivates the old animation
 * before activating the new one. Shared constants chain the poses, so one animation ends where the
 * next begins.
 */
package com.welronix.pbachallenge.object;

import com.welronix.pbachallenge.bullet.linearmath.Vector3;
import com.welronix.pbachallenge.game.Location;
import com.welronix.pbachallenge.game.Location.CameraInfo;
import com.welronix.pbachallenge.object.balldisplay.BallDisplayer;
import com.welronix.pbachallenge.physics.Ball;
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
import com.welronix.ui.view.View3D;
import com.welronix.util.Assert;
import com.welronix.util.Point3D;

/**
 * Controls the main camera's appearance and animations.
 */
public class CameraController
{
	/**
	 * The setup pose puts the camera on the lane centre line at these Y and Z, aimed down -Z at
	 * SETUP_CAMERA_TARGET_Z with SETUP_FOV. createSetupCameraAnimation applies it, the intro
	 * animation ends on it, and CameraFollowBallAction starts from it.
	 */
	private static final float SETUP_CAMERA_TARGET_Z = -17.03461f;
	private static final float SETUP_CAMERA_Y = 0.6096635f;
	private static final float SETUP_CAMERA_Z = 3.5529394f;
	private static final float SETUP_FOV = 0.4f;

	/**
	 * The time, in seconds, to animate for the camera between the menu and game. 
	 */
	private static final float VENUE_INTRO_DURATION = 2.8666666f;
	
	/**
	 * The time, in seconds, to animate the camera into the "post-bowl" view.
	 */
	private static final float POST_BOWL_DURATION = 3.0f;

	/**
	 * Post-bowl end pose for a ball on the right (positive X). For a ball on the left,
	 * createPostBowlCameraAnimation negates both X values, which gives the mirrored view.
	 */
	private static final float POST_BOWL_FINAL_X = 1.1311636f;
	private static final float POST_BOWL_FINAL_CAMERA_Y = 0.9f;
	private static final float POST_BOWL_FINAL_CAMERA_Z = -14.5f;
	
	private static final float POST_BOWL_FINAL_TARGET_X = -0.718439f;
	
	/**
	 * The follow-ball fraction is 0 when the ball is at this Z and 1 when it reaches
	 * FOLLOW_BALL_BALL_FINAL_Z.
	 */
	public static final float FOLLOW_BALL_BALL_START_Z = 0;

	/**
	 * The Z location of the ball at which the camera should be in position so that it's
	 * behind the pins.
	 */
	public static final float FOLLOW_BALL_BALL_FINAL_Z = -Lane.LANE_LENGTH;
	
	/**
	 * The distance between the ball final position and the ball for the camera to stop.
	 */
	private static final float FOLLOW_BALL_FINAL_Z_OFFSET = -15.867583f - FOLLOW_BALL_BALL_FINAL_Z;
	
	/**
	 * Because the offset is defined as -15.867583 minus the lane end, FOLLOW_BALL_FINAL_Z works
	 * out to -15.867583 whatever Lane.LANE_LENGTH is. The follow camera stops at that Z and at
	 * this height.
	 */
	private static final float FOLLOW_BALL_FINAL_Y = 0.4840732f;

	/**
	 * The FOLLOW_BALL_BALL_FINAL_Z plus the final offset.
	 */
	private static final float FOLLOW_BALL_FINAL_Z = FOLLOW_BALL_BALL_FINAL_Z + FOLLOW_BALL_FINAL_Z_OFFSET;
	
	private static final float FOLLOW_BALL_FINAL_TARGET_Z = -19.884771f;
	
	/**
	 * This equals SETUP_CAMERA_TARGET_Z, so the follow target starts exactly on the setup target
	 * and ends at FOLLOW_BALL_FINAL_TARGET_Z.
	 */
	private static final float FOLLOW_BALL_INITIAL_TARGET_Z = -17.03461f;
	

	/**
	 * FOLLOW_BEHIND selects CameraFollowBallAction. ZOOM_FROM_RIGHT selects
	 * CameraFollowAIBallAction, which uses the location's AI camera views.
	 */
	public static enum FollowBallAnimationStyle
	{
		FOLLOW_BEHIND,
		ZOOM_FROM_RIGHT
	}
	
	// In seconds
	private static final float JUMP_TO_SLOT_MACHINE_DURATION = 0.75f;
	
	protected AlleyView view;
	
	/**
	 * Set only through setCurrentAnimation, so a non-null previous animation is deactivated before
	 * it is replaced.
	 */
	private CameraAnimation currentAnimation;
	
	public CameraController(AlleyView view)
	{
		this.view = view;
	}
	
	/*
	 * ----- Creating and Playing Animations -----
	 */
	
	public CameraAnimation createMenuCameraAnimation(Location location)
	{
		CameraInfo info = location.getMenuCameraView();
		return new StaticCameraAnimation(info);
	}
	
	/**
	 * Animates from the menu view over VENUE_INTRO_DURATION, moving six one-dimensional curves
	 * (position x, y, z, then target x, y, z) together with a field-of-view change. With
	 * isSetupVenueInfo the end pose is the fixed setup pose that createSetupCameraAnimation
	 * applies. Otherwise it ends on the location's AI start view, the same view
	 * createRemoteSetupCameraAnimation applies.
	 */
	public CameraAnimation createMenuToGameAnimationForLocation(Location location, boolean isSetupVenueInfo)
	{
		CameraInfo startView = location.getMenuCameraView();
		CompositeAction compositeAction;
		if (isSetupVenueInfo)
		{
		    float[][] curveFor2D = new float[][]{
					// Each curve repeats its start and end control points.
					
					// Camera location 
		            {startView.position.x, startView.position.x, 0, 0},
		            {startView.position.y, startView.position.y, SETUP_CAMERA_Y, SETUP_CAMERA_Y},
		            {startView.position.z, startView.position.z, SETUP_CAMERA_Z, SETUP_CAMERA_Z},
					
					// Camera target.
					{startView.target.x, startView.target.x, 0, 0},
		            {startView.target.y, startView.target.y, 0, 0},
		            {startView.target.z, startView.target.z, SETUP_CAMERA_TARGET_Z, SETUP_CAMERA_TARGET_Z},
		        };
		    
		    MoveCameraAction moveAction = new MoveCameraAction(view, VENUE_INTRO_DURATION, curveFor2D, BezierActionOffsetType.ABSOLUTE);
		    FieldOfViewAction fovAction = new FieldOfViewAction(view, VENUE_INTRO_DURATION, startView.fov, SETUP_FOV);
			compositeAction = moveAction.and(fovAction);
		}
		else
		{
			CameraInfo endView = location.getAICameraStartView();

		    float[][] curveFor2D = new float[][]{
					// Each curve repeats its start and end control points.
					
					// Camera location 
		            {startView.position.x, startView.position.x, endView.position.x, endView.position.x},
		            {startView.position.y, startView.position.y, endView.position.y, endView.position.y},
		            {startView.position.z, startView.position.z, endView.position.z, endView.position.z},
					
					// Camera target.
					{startView.target.x, startView.target.x, endView.target.x, endView.target.x},
		            {startView.target.y, startView.target.y, endView.target.y, endView.target.y},
		            {startView.target.z, startView.target.z, endView.target.z, endView.target.z},
		        };
		    
		    MoveCameraAction moveAction = new MoveCameraAction(view, VENUE_INTRO_DURATION, curveFor2D, BezierActionOffsetType.ABSOLUTE);
		    FieldOfViewAction fovAction = new FieldOfViewAction(view, VENUE_INTRO_DURATION, startView.fov, endView.fov);
			compositeAction = moveAction.and(fovAction);
		}

		return new ActionCameraAnimation(compositeAction, view);
	}
	
	public CameraAnimation createSetupCameraAnimation()
	{
		// Camera X and target X and Y are 0, so the view looks straight down the lane centre, with
		// targetRelative false.
		return new StaticCameraAnimation(new Point3D(0, SETUP_CAMERA_Y, SETUP_CAMERA_Z), new Point3D(0, 0, SETUP_CAMERA_TARGET_Z), false, SETUP_FOV);
	}
	
	public CameraAnimation createRemoteSetupCameraAnimation()
	{
		return new StaticCameraAnimation(view.getAlleyLocation().getAICameraStartView());
	}
	
	/**
	 * @param ballDisplayer The ball to follow.
	 */
	public CameraAnimation createFollowBallCameraAnimation(FollowBallAnimationStyle style, BallDisplayer ballDisplayer)
	{
		CameraFollowBallAction action;
		switch (style)
		{
		case FOLLOW_BEHIND:
			action = new CameraFollowBallAction(ballDisplayer, view);
			break;
		case ZOOM_FROM_RIGHT:
			action = new CameraFollowAIBallAction(ballDisplayer, view);
			break;
		// Neither enum value reaches this branch; if Assert.fail returns, the caller gets null.
		default:
			Assert.fail("Invalid style %s", style);
			return null;
		}
		return new ActionCameraAnimation(action, view);
	}
	
	public CameraAnimation createPostBowlCameraAnimation(Ball ball)
	{
		Action firstPartAnimation = null;
		// The first leg is needed only while the camera has not yet reached FOLLOW_BALL_FINAL_Z. Z
		// decreases down the lane, so a larger value means the camera is short of it. The main
		// curve's first control points sit at the follow-end pose, and this leg carries the camera
		// there.
		float startZ = view.getCameraLocationZ();
		float finalZ = FOLLOW_BALL_FINAL_Z;
		if (startZ > finalZ)
		{
			float startY = view.getCameraLocationY();
			float finalY = FOLLOW_BALL_FINAL_Y;
			float finalTargetZ = FOLLOW_BALL_FINAL_TARGET_Z;
			float startTargetZ = view.getCameraTargetZ();
			float ballVelocity = ball.getLinearVelocity(new float[3])[2];
			// The time is the Z gap from the camera to the lane end divided by the ball's Z
			// velocity. Both are negative while the ball rolls toward the pins, so the result is
			// positive. For example, a gap of -6 with velocity -30 gives 0.2 s, so the leg is
			// built. A zero velocity gives infinity or NaN, and both fail the range check.
			float time = (FOLLOW_BALL_BALL_FINAL_Z - startZ) / ballVelocity;
			if (time > 0 && time < 0.33f)
			{
			    // Only two control points per row here. Camera X, target X and target Y stay 0
			    // throughout.
			    float[][] curve = new float[][]{
			            // Camera location.
			            {0, 0},
			            {startY, finalY},
			            {startZ, finalZ},
						
						// Camera target.
						{0, 0},
			            {0, 0},
						{startTargetZ, finalTargetZ}};
			    
			    firstPartAnimation = new MoveCameraAction(view, time, curve, BezierActionOffsetType.ABSOLUTE);
			}
		}
		
		// Which side of the lane is the ball on?
		Vector3 ballPosition = new Vector3();
		ball.getCenterOfMassPosition(ballPosition);
		// A ball at exactly X 0 counts as the left side.
		boolean pointRightSide = ballPosition.components[0] > 0;
		
		float finalCameraX = pointRightSide ? POST_BOWL_FINAL_X : -POST_BOWL_FINAL_X;
		float finalTargetX = pointRightSide ? POST_BOWL_FINAL_TARGET_X : -POST_BOWL_FINAL_TARGET_X;
		
	    // Runs from the follow-ball end pose to the side pose. The target swings to the opposite
	    // side of the centre line, and its Z moves from FOLLOW_BALL_FINAL_TARGET_Z to -20.145096.
	    float[][] curve = new float[][]{
	            // Camera location.
	            {0, 0, finalCameraX, finalCameraX},
	            {FOLLOW_BALL_FINAL_Y, FOLLOW_BALL_FINAL_Y, POST_BOWL_FINAL_CAMERA_Y, POST_BOWL_FINAL_CAMERA_Y},
	            {FOLLOW_BALL_FINAL_Z, FOLLOW_BALL_FINAL_Z, POST_BOWL_FINAL_CAMERA_Z, POST_BOWL_FINAL_CAMERA_Z},
				
				// Camera target.
				{0, 0, finalTargetX, finalTargetX},
	            {0, 0, 0, 0},
				{FOLLOW_BALL_FINAL_TARGET_Z, FOLLOW_BALL_FINAL_TARGET_Z, -20.145096f, -20.145096f}};
	    
	    Action action = new MoveCameraAction(view, POST_BOWL_DURATION, curve, BezierActionOffsetType.ABSOLUTE);
	    
	    if (firstPartAnimation != null)
	    {
	    	action = firstPartAnimation.then(action);
	    }
	    return new ActionCameraAnimation(action, view);
	}
	
	/**
	 * Two phases run in sequence. Over 0.3 s the target and FOV move from their live values to the
	 * location's AI follow-end view. Over the next 5 s the camera, target and FOV move to the
	 * after-bowl view.
	 */
	public CameraAnimation createPostAIBowlCameraAnimation()
	{
		CameraInfo start = view.getAlleyLocation().getAICameraStartView();
		CameraInfo end = view.getAlleyLocation().getAICameraFollowEndView();
		CameraInfo postBowlCameraInfo = view.getAlleyLocation().getAICameraAfterBowlView();

		float startTargetZ = view.getCameraTargetZ();
		float startTargetY = view.getCameraTargetY();
		float endTargetX = end.target.x;
		float endTargetY = end.target.y;
		// The follow-end target Z is shifted by the lane end for a reason.
		// CameraFollowAIBallAction adds the ball Z to its target Z, and that Z is clamped to
		// FOLLOW_BALL_BALL_FINAL_Z when the action ends. This value is therefore the target that
		// action finishes on.
		float endTargetZ = end.target.z + FOLLOW_BALL_BALL_FINAL_Z;
		float startFOV = view.getFieldOfViewAngle();
		
		// Three control points with the end repeated. The camera position is left alone in this
		// phase.
		Action targetAction = new MoveCameraTargetAction(view, 0.3f, new float[][]{
			{view.getCameraTargetX(), endTargetX, endTargetX},
			{startTargetY, endTargetY, endTargetY},
			{startTargetZ, endTargetZ, endTargetZ},
		}, false, false);
		Action fovAction = new FieldOfViewAction(view, 0.3f, startFOV, end.fov);
		
		Action firstAction = new CompositeAction(targetAction, fovAction);

	    // The position control points start at the AI start view position, not at the live camera
	    // position.
	    Action postBowlAction = new MoveCameraAction(view, 5.0f, new float[][]{
            // Camera location.
            {start.position.x, start.position.x, postBowlCameraInfo.position.x, postBowlCameraInfo.position.x},
            {start.position.y, start.position.y, postBowlCameraInfo.position.y, postBowlCameraInfo.position.y},
            {start.position.z, start.position.z, postBowlCameraInfo.position.z, postBowlCameraInfo.position.z},
			
			// Camera target.
			{endTargetX, endTargetX, postBowlCameraInfo.target.x, postBowlCameraInfo.target.x},
            {end.target.y, end.target.y, postBowlCameraInfo.target.y, postBowlCameraInfo.target.y},
			{endTargetZ, endTargetZ, postBowlCameraInfo.target.z, postBowlCameraInfo.target.z}}, BezierActionOffsetType.ABSOLUTE);
		Action postBowlFOVAction = new FieldOfViewAction(view, 5.0f, new float[][]{{end.fov, end.fov, postBowlCameraInfo.fov, postBowlCameraInfo.fov}});
	    CompositeAction lastAction = new CompositeAction(postBowlAction, postBowlFOVAction);
	    
	    return new ActionCameraAnimation(new SequenceAction(firstAction, lastAction), view);
	}
	
	public CameraAnimation createLookAtSlotMachineCameraAnimation()
	{
		float startX = view.getCameraLocationX();
		float startY = view.getCameraLocationY();
		float startZ = view.getCameraLocationZ();
		
		// From the live pose, the camera ends on the centre line at height feetToM(3) and Z
		// feetToM(-30). It is aimed at the same height further down, at feetToM(-55), so the final
		// view is level.
		Action action = new MoveCameraAction(view, JUMP_TO_SLOT_MACHINE_DURATION, new float[][]{
			{startX, 0, 0},
			{startY, Units.feetToM(3), Units.feetToM(3)},
			{startZ, Units.feetToM(-30), Units.feetToM(-30)},

			{view.getCameraTargetX(), 0, 0},
			{view.getCameraTargetY(), Units.feetToM(3), Units.feetToM(3)},
			{view.getCameraTargetZ(), Units.feetToM(-55), Units.feetToM(-55)}}, BezierActionOffsetType.ABSOLUTE);

		return new ActionCameraAnimation(action, view);
	}
	
	public CameraAnimation createGameOverCameraAnimation(Location location)
	{
		Point3D startPosition = view.getCameraLocation();
		Point3D startTarget = view.getCameraTarget();
		CameraInfo info = location.getMenuCameraView();
		
		// Over 5 s, moves from the live pose and FOV back to the location's menu view, the same
		// view createMenuCameraAnimation snaps to.
		Action action = new FieldOfViewAction(view, 5.0f, view.getFieldOfViewAngle(), info.fov)
			.and(new MoveCameraAction(view, 5.0f, new float[][]{
				{startPosition.x, startPosition.x, info.position.x, info.position.x},
		        {startPosition.y, startPosition.y, info.position.y, info.position.y},
		        {startPosition.z, startPosition.z, info.position.z, info.position.z},
				
				{startTarget.x, startTarget.x, info.target.x, info.target.x},
		        {startTarget.y, startTarget.y, info.target.y, info.target.y},
		        {startTarget.z, startTarget.z, info.target.z, info.target.z}}, BezierActionOffsetType.ABSOLUTE));
		
		return new ActionCameraAnimation(action, view);
	}
	
	/*
	 * ----- Managing the Current Animation -----
	 */
	
	public CameraAnimation getCurrentAnimation()
	{
		return currentAnimation;
	}
	
	/**
	 * A StaticCameraAnimation calls its delegate from inside activate, so the delegate must be set
	 * before the animation is passed here. Passing null only deactivates the current animation.
	 */
	public void setCurrentAnimation(CameraAnimation animation)
	{
		if (currentAnimation != null)
		{
			currentAnimation.deactivate(view);
		}
		currentAnimation = animation;
		if (currentAnimation != null)
		{
			currentAnimation.activate(view);
		}
	}
	
	/*
	 * ----- Camera Animation Types -----
	 */
	
	/**
	 * This class manages the animations that happen as the camera is going from one state to another
	 * in the alley. It is activated and deactivated on the AlleyView and notifies its delegate
	 * when finished.
	 */
	public static abstract class CameraAnimation
	{
		/**
		 * StaticCameraAnimation calls this during activate. ActionCameraAnimation calls it on the
		 * update where its action becomes done.
		 */
		public static interface OnFinishDelegate
		{
			public void cameraFinishedAnimation(CameraAnimation animation);
		}
		
		private OnFinishDelegate onFinishDelegate;
		
		public void setOnFinishDelegate(OnFinishDelegate delegate)
		{
			this.onFinishDelegate = delegate;
		}
		
		public OnFinishDelegate getOnFinishDelegate()
		{
			return onFinishDelegate;
		}

		protected final void onFinished()
		{
			if (onFinishDelegate != null)
			{
				onFinishDelegate.cameraFinishedAnimation(this);
			}
		}
		
		protected abstract void activate(AlleyView view);
		
		protected abstract void deactivate(AlleyView view);
		
		/**
		 * ActionCameraAnimation overrides this to report its action's state, and
		 * StaticCameraAnimation overrides it to return true.
		 */
		public boolean isFinished()
		{
			return false;
		}
		
		public void skipAnimation()
		{
		}
	}
	
	/**
	 * Wraps a camera Action and records the view's position, target, FOV and target-relative flag
	 * after every step. When the animation is activated again, it can restore the camera to where
	 * it left off.
	 */
	private static class ResumableCameraAction extends Action
	{
		View3D view;
		Action wrapped;
		ActionCameraAnimation cameraAnimation;
		
		public ResumableCameraAction(Action wrapped, View3D view, ActionCameraAnimation cameraAnimation)
		{
			this.wrapped = wrapped;
			this.view = view;
			// A snapshot is also taken at construction, so activating before the first update
			// restores the pose from creation time. updateLastValues does not read
			// cameraAnimation, so that field may be assigned after this call.
			updateLastValues();
			this.cameraAnimation = cameraAnimation;
		}
		
		Point3D lastPosition = new Point3D();
		Point3D lastTarget = new Point3D();
		float lastFOV;
		boolean lastTargetRelative;
		
		@Override
		public void update(float dt)
		{
			// Once the wrapped action is done, updates do nothing, so onFinished fires only on the
			// step where it becomes done.
			if (!wrapped.isDone())
			{
				wrapped.update(dt);
				updateLastValues();
				if (wrapped.isDone()) {
					cameraAnimation.onFinished();
				}
			}
		}
		
		private void updateLastValues()
		{
			view.getCameraLocation(lastPosition);
			view.getCameraTarget(lastTarget);
			lastFOV = view.getFieldOfViewAngle();
			lastTargetRelative = view.isTargetRelative();
		}

		@Override
		public boolean isDone()
		{
			return wrapped.isDone();
		}

		@Override
		public float getElapsed()
		{
			return wrapped.getElapsed();
		}

		@Override
		public float getDuration()
		{
			return wrapped.getDuration();
		}
		
		/**
		 * Restores the snapshot, which another animation may have overwritten. Then, if the
		 * wrapped action is still running, it steps the action by zero time so the action
		 * reapplies its current values.
		 */
		public void resume()
		{
			view.setCameraLocation(lastPosition);
			view.setCameraTarget(lastTarget);
			view.setFieldOfViewAngle(lastFOV);
			view.setTargetRelative(lastTargetRelative);
			update(0);
		}
		
	}
	
	public static class ActionCameraAnimation extends CameraAnimation
	{
		ResumableCameraAction cameraAction;
		
		public ActionCameraAnimation(Action cameraAction, View3D view)
		{
			this.cameraAction = new ResumableCameraAction(cameraAction, view, this);
		}

		@Override
		public void activate(AlleyView view)
		{
			// A finished action is not added back, so reactivating it only restores its last
			// camera pose.
			cameraAction.resume();
			if (!cameraAction.isDone()) {
				view.addAction(cameraAction);
			}
		}

		@Override
		public void deactivate(AlleyView view)
		{
			view.removeAction(cameraAction);
		}
		
		public boolean isFinished()
		{
			return cameraAction.isDone();
		}
		
		public void skipAnimation() {
			cameraAction.finish();
		}
	}
	
	public static class StaticCameraAnimation extends CameraAnimation
	{
		private CameraInfo cameraInfo;
		
		/**
		 * Builds its own CameraInfo. The other constructor keeps the passed object, so later
		 * changes to that object show on the next activate.
		 */
		public StaticCameraAnimation(Point3D position, Point3D target, boolean isTargetRelative, float fov)
		{
			cameraInfo = new CameraInfo();
			cameraInfo.position = position;
			cameraInfo.target = target;
			cameraInfo.targetRelative = isTargetRelative;
			cameraInfo.fov = fov;
		}
		
		public StaticCameraAnimation(CameraInfo info)
		{
			this.cameraInfo = info;
		}
		
		@Override
		public void activate(AlleyView view)
		{
			// Applies the whole pose at once and reports finished immediately, which leaves
			// deactivate nothing to undo.
			view.setCameraLocation(cameraInfo.position);
			view.setCameraTarget(cameraInfo.target);
			view.setTargetRelative(cameraInfo.targetRelative);
			view.setFieldOfViewAngle(cameraInfo.fov);
			onFinished();
		}

		@Override
		public void deactivate(AlleyView view)
		{
		}
		
		public boolean isFinished()
		{
			return true;
		}
	}
	
	/* ----- Camera Actions ----- */

	public static class CameraFollowBallAction extends Action
	{
		/**
		 * Scratch point reused every frame to read the ball position.
		 */
		private Point3D ballLocation;
		private BallDisplayer ballDisplayer;
		protected AlleyView alley;
		
		public CameraFollowBallAction(BallDisplayer ballDisplayer, AlleyView alley)
		{
			this.ballDisplayer = ballDisplayer;
			this.alley = alley;
			ballLocation = new Point3D();
		}
		
		@Override
		public void update(float elapsed)
		{
			// Ball Z maps to a fraction: 0 at FOLLOW_BALL_BALL_START_Z and 1 at the lane end. Once
			// the ball passes the lane end, its Z is clamped and the action marks itself done;
			// nothing else ends it. A ball behind Z 0 gives a negative fraction, which is not
			// clamped.
			ballDisplayer.getBallLocation(ballLocation);
			float ballZ = ballLocation.z;
			if (ballZ < CameraController.FOLLOW_BALL_BALL_FINAL_Z)
			{
				ballZ = CameraController.FOLLOW_BALL_BALL_FINAL_Z;
				setDone();
			}
			
			float fraction = (ballZ - FOLLOW_BALL_BALL_START_Z) / (FOLLOW_BALL_BALL_FINAL_Z - FOLLOW_BALL_BALL_START_Z);
			adjustCamera(ballZ, fraction, elapsed);
		}
		
		protected void adjustCamera(float ballZ, float fraction, float elapsed)
		{
				// Camera Z follows the ball plus an offset that blends from SETUP_CAMERA_Z to
				// FOLLOW_BALL_FINAL_Z_OFFSET. At fraction 0 with ball Z 0, the camera Z is
				// 3.5529394, the setup Z. At fraction 1 it is -LANE_LENGTH plus the offset, which
				// is -15.867583. Y blends from the setup height to FOLLOW_BALL_FINAL_Y in the same
				// way.
				alley.setCameraLocation(0.0f, SETUP_CAMERA_Y + fraction * (FOLLOW_BALL_FINAL_Y - SETUP_CAMERA_Y), ballZ + fraction * (FOLLOW_BALL_FINAL_Z_OFFSET - SETUP_CAMERA_Z) + SETUP_CAMERA_Z);
				// Target Z slides from -17.03461 to -19.884771 with the fraction, regardless of
				// the ball's own Z.
				alley.setCameraTarget(0.0f, 0.0f, SETUP_CAMERA_TARGET_Z + fraction * (FOLLOW_BALL_FINAL_TARGET_Z - FOLLOW_BALL_INITIAL_TARGET_Z), false);
		}

		@Override
		public float getElapsed()
		{
			return 0;
		}

		@Override
		public float getDuration()
		{
			return Float.POSITIVE_INFINITY;
		}
	}
	
	public static class CameraFollowAIBallAction extends CameraFollowBallAction
	{
		/**
		 * Scratch output shared by every instance. Within one adjustCamera call it is filled for
		 * the position and then overwritten for the target.
		 */
		private static final Point3D tempOut = new Point3D();
		CameraInfo followStart;
		CameraInfo followEnd;
		
		/**
		 * Builds new CameraInfo objects from the location's AI views and pins both positions at
		 * initialCameraLocation. The camera therefore stays still while the target and the FOV
		 * (taken from the arguments) follow the ball.
		 */
		public CameraFollowAIBallAction(BallDisplayer ballDisplayer, AlleyView alley, Point3D initialCameraLocation, float startFOV, float endFOV)
		{
			super(ballDisplayer, alley);
			followStart = new CameraInfo(alley.getAlleyLocation().getAICameraStartView());
			followEnd = new CameraInfo(alley.getAlleyLocation().getAICameraFollowEndView());
			followStart.position = initialCameraLocation;
			followEnd.position = initialCameraLocation;
			followStart.fov = startFOV;
			followEnd.fov = endFOV;
		}
		
		public CameraFollowAIBallAction(BallDisplayer ballDisplayer, AlleyView alley)
		{
			super(ballDisplayer, alley);
			// Uses the location's CameraInfo objects directly, so the position moves from the AI
			// start view to the AI follow-end view.
			followStart = alley.getAlleyLocation().getAICameraStartView();
			followEnd = alley.getAlleyLocation().getAICameraFollowEndView();
		}
		
		@Override
		protected void adjustCamera(float ballZ, float fraction, float elapsed)
		{
			alley.setCameraLocation(Point3D.lerp(followStart.position, followEnd.position, fraction, tempOut));
			// FOV blends by 1 - (1 - fraction)^2. For example, fraction 0.5 gives 0.75, so most of
			// the zoom happens in the first half of the roll.
			float inverseFraction = 1 - fraction;
			float smoothedFraction = 1 - inverseFraction * inverseFraction; // fast at the beginning and get slower as fraction goes to 1.
			alley.setFieldOfViewAngle(followStart.fov + (followEnd.fov - followStart.fov) * smoothedFraction);
			Point3D.lerp(followStart.target, followEnd.target, fraction, tempOut);
			// Offsetting the target Z by the ball Z keeps the camera aimed at the ball. At the
			// lane end this gives the endTargetZ that createPostAIBowlCameraAnimation starts from.
			tempOut.z += ballZ;
			alley.setCameraTarget(tempOut);
			alley.setTargetRelative(false);
		}
	}
}
