/*
 * Displays a ball that splits into two smaller balls at a target point on the lane. Before the
 * split, a flat glow follows the ball; it grows and brightens as the ball nears the target, and a
 * tilted flash appears once it is very close. doSplit hides the main ball model and ties two
 * textured miniball models to the physics bodies of the pieces. The split flag is saved and
 * reloaded, so a restored game rebuilds the split display from the physics ball.
 * restoreStandardBallConfig puts the single ball back.
 */
package com.welronix.pbachallenge.object;

import com.welronix.pbachallenge.bullet.dynamics.dynamics.RigidBody;
import com.welronix.pbachallenge.game.BowlingBall;
import com.welronix.pbachallenge.physics.Ball;
import com.welronix.pbachallenge.physics.BowlingSimulation;
import com.welronix.pbachallenge.physics.Lane;
import com.welronix.pbachallenge.physics.SplitBall;
import com.welronix.pbachallenge.sounds.GameSounds;
import com.welronix.pbachallenge.sounds.Haptics;
import com.welronix.pbachallenge.util.TextureManager;
import com.welronix.pbachallenge.views.AlleyView;
import com.welronix.system.saving.StateSaverException;
import com.welronix.system.saving.propertylist.PLStateLoader;
import com.welronix.system.saving.propertylist.PLStateSaver;
import com.welronix.system.sound.SoundEffect;
import com.welronix.ui.Image;
import com.welronix.ui.objects.Rectangle;
import com.welronix.util.Point3D;

public class SplitBallDisplayer extends BallDisplayer {
	/**
	 * Glow scale and opacity are blended between these bounds by the clamped squared distance to
	 * the split target.
	 */
	private static final float CLOSEST_SCALE = Ball.BALL_RADIUS*2.1f;
	private static final float FARTHEST_SCALE = 1.9f;
	private static final float CLOSEST_OPACITY = 1;
	private static final float FARTHEST_OPACITY = 0;
	private static final float MAX_DISTANCE = 10;
	private static final float MAX_DISTANCE_SQUARED = MAX_DISTANCE*MAX_DISTANCE;
	private static final float GLOW_Y = 0.02f;
	private static final float FLASH_SCALE = Ball.BALL_RADIUS*3;
	private static final float FLASH_DISTANCE_SQUARED = 0.5f;

	private BumpMapPhysicsBoundModel miniball1, miniball2;
	private Rectangle splitTargetGlow;
	/**
	 * Split target on the lane, set by setSplitPos and compared against the ball each frame.
	 */
	private float targetX, targetZ;
	private boolean split;
	private Rectangle flash;
	private boolean flashing;
	private Point3D tempPoint = new Point3D();

	public SplitBallDisplayer(BowlingBall bowlingBall, BowlingSimulation sim, AlleyView theAlley) {
		super(bowlingBall, sim, theAlley);
	}

	public SplitBallDisplayer(PLStateLoader loader) {
		super(loader);
	}

	@Override
	public void initAfterLoading(BowlingBall bowlingBall, BowlingSimulation sim, AlleyView theAlley) {
		super.initAfterLoading(bowlingBall, sim, theAlley);
		miniball1 = new BumpMapPhysicsBoundModel("ball.cmdl");
		miniball2 = new BumpMapPhysicsBoundModel("ball.cmdl");
		miniball1.setTexture(TextureManager.getTexture(bowlingBall.getValidLeftSplitTextureName()));
		miniball2.setTexture(TextureManager.getTexture(bowlingBall.getValidRightSplitTextureName()));
		theAlley.applyBallColors(miniball1, bowlingBall);
		theAlley.applyBallColors(miniball2, bowlingBall);
		splitTargetGlow = new Rectangle(1, 1) {

			@Override
			protected boolean needsUpdates() {
				return true;
			}

			@Override
			protected void update(float dt) {
				super.update(dt);
				alley.getBallModel().getWorldPosition(tempPoint);
				setPosition(tempPoint.x, GLOW_Y, tempPoint.z);
				float dx = tempPoint.x-targetX;
				float dz = tempPoint.z-targetZ;
				float distSquared = dx*dx+dz*dz;
				if (distSquared>MAX_DISTANCE_SQUARED) distSquared = MAX_DISTANCE_SQUARED;
				// alpha runs from 0 at the target to 1 at MAX_DISTANCE or beyond; e.g. 5 units
				// away gives 25/100 = 0.25, so opacity 0.75.
				float alpha = (distSquared/MAX_DISTANCE_SQUARED);
				setScale(CLOSEST_SCALE+alpha*(FARTHEST_SCALE-CLOSEST_SCALE));
				setOpacity(CLOSEST_OPACITY+alpha*(FARTHEST_OPACITY-CLOSEST_OPACITY));
				// The flash shows within sqrt(0.5), about 0.71 units of the target, and is added
				// or removed only on a change of state.
				if (distSquared<FLASH_DISTANCE_SQUARED) {
					if (!flashing) {
						flashing = true;
						alley.addObject3D(flash);
					}
					flash.setPosition(tempPoint);
				} else {
					if (flashing) {
						flashing = false;
						alley.removeObject3D(flash);
					}
				}
				// Remove ourselves when the ball passes the end of the lane
				if (tempPoint.z<-Lane.LANE_LENGTH) {
					// Past the end of the lane the glow and flash detach themselves.
					splitTargetGlow.removeFromParent();
					flash.removeFromParent();
				}
			}

		};
		splitTargetGlow.setTexture(Image.getImage("split_ball_glow.ctx").getTexture());
		splitTargetGlow.rotateParentX(-1.5707964f);
		flash = new Rectangle(1, 1);
		flash.setTexture(Image.getImage("split_ball_glow.ctx").getTexture());
		// Tilt the flash slightly away from vertical
		flash.rotateParentX((float)Math.atan(6.0)-1.5707964f);
		flash.setScale(FLASH_SCALE);
		// When a split game is reloaded, the pieces are rebuilt from the physics ball's current
		// miniball bodies.
		if (split) {
			SplitBall splitBall = (SplitBall)ball.getPhysicsBall();
			updateDisplayForSplit(splitBall.getMiniball1(), splitBall.getMiniball2());
		}
	}

	@Override
	public void ballEnteredGutter() {
		splitTargetGlow.removeFromParent();
		flash.removeFromParent();
		super.ballEnteredGutter();
	}

	@Override
	public void ballRemoved() {
		restoreStandardBallConfig();
	}

	@Override
	public void bowlingFinished() {
		Point3D point = new Point3D();
		getBallLocation(point);
		// Moves the main model to the reported location before it is shown again, so after a split
		// it reappears at the pieces' midpoint.
		alley.getBallModel().setPosition(point);
		restoreStandardBallConfig();
	}

	@Override
	public void bowlingStarted() {
		super.bowlingStarted();
		alley.addObject3D(splitTargetGlow);
	}

	/**
	 * Undoes every split-related display change and clears the flag, so the next delivery starts
	 * as a whole ball.
	 */
	private void restoreStandardBallConfig() {
		miniball1.removeFromParent();
		miniball2.removeFromParent();
		alley.getBallModel().setVisible(true);
		splitTargetGlow.removeFromParent();
		flash.removeFromParent();
		split = false;
	}

	public void doSplit(RigidBody split1, RigidBody split2) {
		GameSounds.playGameSound(SoundEffect.getSoundEffectNamed("splitball.ogg"));
		Haptics.playGameFeedback(97);
		split = true;
		updateDisplayForSplit(split1, split2);
	}

	private void updateDisplayForSplit(RigidBody split1, RigidBody split2) {
		alley.getBallModel().setVisible(false);
		miniball1.updateFromPhysics(split1);
		miniball2.updateFromPhysics(split2);
		// Handing each body its model's motion state lets the physics write the pieces' transforms
		// straight into the models.
		split1.setMotionState(miniball1.getMotionState(true));
		split2.setMotionState(miniball2.getMotionState(true));
		// Placed in the reflected group so the pieces show in the lane reflection like the main
		// ball.
		alley.getReflectedGroup().addObject3D(miniball1);
		alley.getReflectedGroup().addObject3D(miniball2);
		splitTargetGlow.removeFromParent();
		flash.removeFromParent();
	}

	@Override
	public void getBallLocation(Point3D ballLocation) {
		if (!split) {
			alley.getBallModel().getWorldPosition(ballLocation);
		} else {
			// After the split, x and z are the midpoint of the two pieces, while y is taken from
			// the second piece.
			miniball1.getWorldPosition(ballLocation);
			float x = ballLocation.x;
			float z = ballLocation.z;
			miniball2.getWorldPosition(ballLocation);
			ballLocation.x = (ballLocation.x+x)*0.5f;
			ballLocation.z = (ballLocation.z+z)*0.5f;
		}
	}

	public void setSplitPos(float splitX, float splitZ) {
		targetX = splitX;
		targetZ = splitZ;
		// The glow starts at the target; its per-frame update then moves it to follow the ball.
		splitTargetGlow.setPosition(splitX, 0.01f, splitZ);
	}

	@Override
	public void hideBall() {
		miniball1.removeFromParent();
		miniball2.removeFromParent();
		splitTargetGlow.removeFromParent();
		flash.removeFromParent();
		super.hideBall();
	}

	@Override
	public void saveState(PLStateSaver saver) throws StateSaverException {
		super.saveState(saver);
		// Only the split flag is saved; the pieces' positions come from the physics bodies when
		// the display is rebuilt.
		saver.putBoolean("split", split);
	}

	@Override
	public void initWithStateLoader(PLStateLoader loader) throws StateSaverException {
		super.initWithStateLoader(loader);
		split = loader.getBoolean("split");
	}

	@Override
	public void showBall() {
		super.showBall();
		// While bowling before the split, the target glow returns and the flash follows once the
		// ball nears the target; after the split, the pieces replace the main ball.
		if (currentBallState==BallState.BOWLING || currentBallState==BallState.AFTER_HIT_PINS) {
			if (split) {
				alley.getReflectedGroup().addObject3D(miniball1);
				alley.getReflectedGroup().addObject3D(miniball2);
				alley.getBallModel().setVisible(false);
			} else if (currentBallState==BallState.BOWLING) {
				alley.addObject3D(splitTargetGlow);
				// Reset so the glow's next update adds the flash again if the ball is near the
				// target.
				flashing = false;
			}
		}
	}

}
