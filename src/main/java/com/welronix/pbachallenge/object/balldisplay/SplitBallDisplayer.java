/*
 * Displays the split ball. While the ball is thrown whole, a flat glow under it grows and fades
 * with its distance to the physics' optimal split point, and a flash appears when it gets very
 * close. When the PBASplitBallSplit notification arrives, two miniball models replace the hidden
 * main model and take over the split rigid bodies' motion states and the particle sources. The
 * split flag is saved and restored through the Dictionary, and initAfterLoading rebuilds the
 * miniballs for a restored split. The flag is cleared only when the next throw enters BOWLING, and
 * every notification observer is removed on DISPOSED.
 */
package com.welronix.pbachallenge.object.balldisplay;

import com.welronix.pbachallenge.bullet.dynamics.dynamics.RigidBody;
import com.welronix.pbachallenge.game.BowlingBall;
import com.welronix.pbachallenge.gamedata.ResourceLoader;
import com.welronix.pbachallenge.object.BumpMapPhysicsBoundModel;
import com.welronix.pbachallenge.physics.Ball;
import com.welronix.pbachallenge.physics.Lane;
import com.welronix.pbachallenge.physics.PhysicsSimulation;
import com.welronix.pbachallenge.physics.SplitBall;
import com.welronix.pbachallenge.sounds.GameSoundsContext;
import com.welronix.pbachallenge.sounds.Haptics;
import com.welronix.pbachallenge.views.BallDisplayingView;
import com.welronix.system.sound.SoundEffect;
import com.welronix.ui.Image;
import com.welronix.ui.objects.Rectangle;
import com.welronix.util.Assert;
import com.welronix.util.Dictionary;
import com.welronix.util.Notification;
import com.welronix.util.NotificationCenter;
import com.welronix.util.Point;
import com.welronix.util.Point3D;

public class SplitBallDisplayer extends BallDisplayer {
	/**
	 * Set from the split notification until the next throw enters BOWLING; getBallLocation and the
	 * visibility handling switch between the main model and the miniballs on it.
	 */
	private boolean split;
	/**
	 * Created together and lazily by createMiniballsIfNecessary, so both stay null until the first
	 * split or until a split ball becomes visible.
	 */
	private BumpMapPhysicsBoundModel miniball1, miniball2;

	private Rectangle splitTargetGlow;
	private Rectangle flash;
	private static final float GLOW_Y = 0.02f;
	private static final float FARTHEST_SCALE = 1.9f;
	private static final float MAX_DISTANCE = 10f;
	/**
	 * Distances are compared squared, so the clamp and the glow interpolation work on squared
	 * values, with 100 as the limit.
	 */
	private static final float MAX_DISTANCE_SQUARED = MAX_DISTANCE * MAX_DISTANCE;
	private static final float FARTHEST_OPACITY = 0f;
	private static final float CLOSEST_OPACITY = 1.0f;
	private static final float CLOSEST_SCALE = Ball.BALL_RADIUS * 2.1f;
	/**
	 * Squared, so the flash starts within a distance of about 0.71.
	 */
	private static final float FLASH_DISTANCE_SQUARED = .5f; // Once we get within
																// this distance,
																// we flash.
	private static final float FLASH_SCALE = Ball.BALL_RADIUS * 3f;

	private ResourceLoader.TextureResourceLoader leftTextureLoader;
	private ResourceLoader.TextureResourceLoader rightTextureLoader;

	public SplitBallDisplayer(BowlingBall ball, PhysicsSimulation sim,
			BallDisplayingView theAlley, GameSoundsContext gameSoundsContext) {
		super(ball, sim, theAlley, gameSoundsContext);
	}

	public SplitBallDisplayer(Dictionary data) {
		super(data);

		// Restores the flag written by saveData; initAfterLoading uses it to rebuild the
		// miniballs.
		split = data.getBoolean("split");
	}

	@Override
	public void initAfterLoading(BowlingBall ball, PhysicsSimulation simulation, BallDisplayingView theAlley, GameSoundsContext gameSoundsContext) {
		super.initAfterLoading(ball, simulation, theAlley, gameSoundsContext);

		leftTextureLoader = new ResourceLoader.TextureResourceLoader(ball.getLeftSplitTextureName(), "ball_house.ctx");
		rightTextureLoader = new ResourceLoader.TextureResourceLoader(ball.getRightSplitTextureName(), "ball_house.ctx");

		// splitTextureChanged is named by string in both registrations, so the method's name must
		// stay in step with these strings.
		NotificationCenter.getDefaultCenter().addObserver(this, "splitTextureChanged", "PBAResourceListChanged", leftTextureLoader);
		NotificationCenter.getDefaultCenter().addObserver(this, "splitTextureChanged", "PBAResourceListChanged", rightTextureLoader);

		splitTargetGlow = new Rectangle(1f, 1f) {
			private boolean flashing;

			@Override
			protected void update(float interval) {
				super.update(interval);
				// Tracks the main model along the floor at GLOW_Y; the optimal split point is
				// two-dimensional, with its y holding the lane z.
				model.getWorldPosition(tempPoint);
				setPosition(tempPoint.x, GLOW_Y, tempPoint.z);

				Point optimal = ((SplitBall) physics)
						.getOptimalSplitLocation();

				float deltax = tempPoint.x - optimal.x;
				float deltaz = tempPoint.z - optimal.y;

				float distanceSquared = deltax * deltax + deltaz * deltaz;
				if (distanceSquared > MAX_DISTANCE_SQUARED) {
					distanceSquared = MAX_DISTANCE_SQUARED;
				}

				// alpha runs from 0 to 1 over the squared distance. E.g. 5 units away gives 25 /
				// 100 = 0.25, so opacity is 0.75 and the scale is a quarter of the way from
				// CLOSEST_SCALE to FARTHEST_SCALE. At 10 units or more the glow is fully
				// transparent.
				float alpha = distanceSquared / MAX_DISTANCE_SQUARED;
				setScale(alpha * (FARTHEST_SCALE - CLOSEST_SCALE)
						+ CLOSEST_SCALE);
				setOpacity(alpha * (FARTHEST_OPACITY - CLOSEST_OPACITY)
						+ CLOSEST_OPACITY);

				if (distanceSquared < FLASH_DISTANCE_SQUARED) {
					// The flashing flag keeps the flash from being added to the alley again on
					// every frame spent inside the radius.
					if (!flashing) {
						flashing = true;
						alley.addObject3D(flash);
					}
					flash.setPosition(tempPoint);
				} else if (flashing) {
					flashing = false;
					alley.removeObject3D(flash);
				}

				// once we pass the pins we stop showing the split glow

				if (tempPoint.z < -Lane.LANE_LENGTH) {
					splitTargetGlow.removeFromParent();
					flash.removeFromParent();
				}
			}
			@Override
			protected boolean needsUpdates() {
				return true;
			}
		};
		splitTargetGlow.setTexture(Image.getImage("split_ball_glow.ctx")
				.getTexture());
		// A quarter turn about X makes the glow lie flat on the lane.
		splitTargetGlow.rotateParentX(-(float) Math.PI / 2);
		
		flash = new Rectangle(1f, 1f);
		flash.setTexture(Image.getImage("split_ball_glow.ctx").getTexture());
		flash.rotateParentX((float) Math.atan(6) - (float) Math.PI / 2);
		flash.setScale(FLASH_SCALE);
		
		// A restored split is rebuilt only after the glow and flash exist, because
		// updateDisplayForSplit removes both from their parents.
		if (split) {
			SplitBall sballPhysics = ((SplitBall) getPhysics());
			Assert.notNull(sballPhysics, "spitBall is null for %s", this);
			updateDisplayForSplit(sballPhysics.getMiniball1(), sballPhysics.getMiniball2());
		}

		// No sender is given here, unlike the texture observers above.
		NotificationCenter.getDefaultCenter().addObserver(this, "doSplit",
				"PBASplitBallSplit", null);
	}

	@Override
	public boolean isValid() {
		return (ball.getSpecialType() == BowlingBall.SpecialType.SPLIT);
	}

	/**
	 * Called by notification. It reapplies the current left and right textures and skips any
	 * miniball not yet created.
	 */
	void splitTextureChanged(Notification notice) {
		if (miniball1 != null)
			miniball1.setTexture(leftTextureLoader.getResource());
		if (miniball2 != null)
			miniball2.setTexture(rightTextureLoader.getResource());
	}
	
	@Override
	protected void stateDidChange(BallState oldState, BallState newState) {
		super.stateDidChange(oldState, newState);
		
		// The start of a new throw clears a previous split and moves the particle source back from
		// the miniballs to the main model.
		if (newState.getStateHidden(false) == BallState.BOWLING && oldState.getStateHidden(false) != BallState.BOWLING && split) {
			split = false;
			removeParticleSource(miniball1);
			removeParticleSource(miniball2);
			addParticleSource(model);
		}
		
		// The glow shows only for an unsplit ball in these two states; any other state removes it.
		if (newState == BallState.BOWLING || newState == BallState.AFTER_HIT_PINS) {
			if (!split) { // Only show if the ball hasn't split
				alley.addObject3D(splitTargetGlow);
			}
		} else {
			alley.removeObject3D(splitTargetGlow);
		}
		
		if (newState == BallState.AFTER_FINISH) {
			if (miniball1 != null) miniball1.removeFromParent();
			if (miniball2 != null) miniball2.removeFromParent();
		}
		
		// Drops every registration this object made, including doSplit and both texture observers.
		if (newState == BallState.DISPOSED) {
			NotificationCenter.getDefaultCenter().removeObserver(this);
		}
		
		// Undoes the hiding done at the split, so the whole ball shows for the next throw.
		if (newState == BallState.SETUP) {
			model.setVisible(true);
		}
	}

	@Override
	protected void ballVisibleDidChange(boolean ballVisible) {
		super.ballVisibleDidChange(ballVisible);
		if (ballVisible) {
			BallState state = getState();
			// After a split, the miniballs stand in for the hidden main model until the next
			// setup; split itself is cleared only when the next throw starts.
			if (split && state != BallState.SETUP) {
				createMiniballsIfNecessary();
				miniball1.setVisible(true);
				miniball2.setVisible(true);
				alley.getReflectedGroup().addObject3D(miniball1);
				alley.getReflectedGroup().addObject3D(miniball2);
				model.setVisible(false);
			} else if (state == BallState.BOWLING
					|| state == BallState.AFTER_HIT_PINS) {
				alley.addObject3D(splitTargetGlow);
			}
		} else {
			// Miniballs are only hidden, not removed, while the glow and flash leave the scene.
			if (miniball1 != null) miniball1.setVisible(false);
			if (miniball2 != null) miniball2.setVisible(false);
			splitTargetGlow.removeFromParent();
			flash.removeFromParent();
		}
	}

	/**
	 * Plays the split sound and haptic feedback, then switches the display to the two rigid bodies
	 * from the SplitBall physics.
	 */
	void doSplit(Notification notice) {
		sounds.playSound(SoundEffect.getSoundEffectNamed("splitball.ogg"));
		Haptics.getInstance().playGameFeedback(sounds.currentPlayer, 50);
		
		split = true;
		SplitBall sball = (SplitBall) physics;
		updateDisplayForSplit(sball.getMiniball1(), sball.getMiniball2());
	}

	private void createMiniballsIfNecessary() {
		// Only miniball1 is checked because both miniballs are created together here.
		if (miniball1 == null) {
			// The main model must be loaded, because its bump and specular maps are copied onto
			// the miniballs.
			if (model == null) {
				model = modelLoader.getResource();
			}
			
			miniball1 = new ResourceLoader.PhysicsModelResourceLoader(ball.getCustomModel(),
					"ball.cmdl", ball.getBallModelClass()).getResource();
			miniball2 = new ResourceLoader.PhysicsModelResourceLoader(ball.getCustomModel(),
					"ball.cmdl", ball.getBallModelClass()).getResource();
			miniball1.setTexture(leftTextureLoader.getResource());
			miniball2.setTexture(rightTextureLoader.getResource());
			miniball1.setBumpMapTexture(model.getBumpMapTexture());
			miniball2.setBumpMapTexture(model.getBumpMapTexture());
			miniball1.setSpecMapTexture(model.getSpecMapTexture());
			miniball2.setSpecMapTexture(model.getSpecMapTexture());
			setupShader(miniball1);
			setupShader(miniball2);
		}
	}

	/**
	 * Order matters here. Each miniball is first moved to its body's current transform, then
	 * becomes that body's motion state, so the physics drives it from then on.
	 */
	private void updateDisplayForSplit(RigidBody b1, RigidBody b2) {
		createMiniballsIfNecessary();

		model.setVisible(false);

		miniball1.updateFromPhysics(b1);
		miniball2.updateFromPhysics(b2);

		b1.setMotionState(miniball1.getMotionState(true));
		b2.setMotionState(miniball2.getMotionState(true));

		alley.getReflectedGroup().addObject3D(miniball1);
		alley.getReflectedGroup().addObject3D(miniball2);
		
		removeParticleSource(model);
		addParticleSource(miniball1);
		addParticleSource(miniball2);

		splitTargetGlow.removeFromParent();
		flash.removeFromParent();
	}

	private Point3D tempPoint = new Point3D();

	@Override
	public Point3D getBallLocation(Point3D result) {
		// When split, x and z are the midpoint of the two miniballs and y is left as miniball2's;
		// e.g. x values of -0.2 and 0.4 give 0.1.
		if (split) {
			miniball1.getWorldPosition(result);
			float mb1x = result.x;
			float mb1z = result.z;
			
			miniball2.getWorldPosition(result);
			result.x = (result.x + mb1x) * .5f;
			result.z = (result.z + mb1z) * .5f;
		} else {
			model.getWorldPosition(result);
		}
		return result;
	}

	@Override
	public void saveData(Dictionary dictionary) {
		super.saveData(dictionary);
		dictionary.putBoolean("split", split);
	}

}
