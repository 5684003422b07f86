/*
 * A ball that, when activated during a roll, replaces itself in the world with two smaller balls
 * sent off on paths angled apart. At roll start it finds the two farthest-apart standing pins, or
 * their groups, and computes a split point for aiming the miniballs at them. split copies the main
 * ball's position, speed and spin to both miniballs, swaps them into the world and turns their
 * paths. While split, the reported position is the miniballs' midpoint. bowlingFinished puts the
 * main ball back, and saving, loading and addToSimulationAfterLoading carry the split state across
 * a reload.
 */
package com.welronix.pbachallenge.physics;

import com.welronix.pbachallenge.bullet.collision.dispatch.CollisionObject;
import com.welronix.pbachallenge.bullet.collision.shapes.SphereShape;
import com.welronix.pbachallenge.bullet.dynamics.dynamics.RigidBody;
import com.welronix.pbachallenge.bullet.linearmath.Vector3;
import com.welronix.pbachallenge.game.BowlingBall;
import com.welronix.pbachallenge.game.Pins;
import com.welronix.pbachallenge.util.Units;
import com.welronix.system.saving.StateSaverException;
import com.welronix.system.saving.propertylist.PLStateLoader;
import com.welronix.system.saving.propertylist.PLStateSaver;
import com.welronix.util.NotificationCenter;
import com.welronix.util.ObjectUtil;
import com.welronix.util.Point;
import com.welronix.util.Point3D;

public class SplitBall extends Ball {

	/**
	 * Miniballs get this group with a mask lacking it, so they skip each other but can still hit
	 * bodies whose masks include this bit.
	 */
	private static final int MINIBALL_GROUP = 0x40;

	private static final float MINI_BALL_RADIUS = BALL_RADIUS * 1.0f;
	private static final SphereShape MINI_BALL_SHAPE = new SphereShape(MINI_BALL_RADIUS);
	
	private static class MiniBall extends RigidBody {

        private static RigidBody.ConstructionInfo info;
        
		static {
			
			// 8 lb mass, with the inertia written into the info's own localInertia.
			info = new RigidBody.ConstructionInfo(Units.poundToKg(8.0f), null, MINI_BALL_SHAPE);
			MINI_BALL_SHAPE.calculateLocalInertia(Units.poundToKg(8.0f), info.localInertia.components);
			
		}
		
		public MiniBall() {
			super(info);
			// Continuous collision detection starts once a step moves a miniball more than its
			// radius, sweeping a sphere of that radius.
			setCCDMotionThreshold(MINI_BALL_RADIUS);
			setCCDSweptSphereRadius(MINI_BALL_RADIUS);
		}

        public MiniBall(PLStateLoader loader) {
            this();
        }
	}
	
	/**
	 * Angle whose tangent is lane width over lane length: 41 / 754.1875 ≈ 0.0544, so about 0.054
	 * rad. Each miniball turns by it, so the pair diverge by twice that.
	 */
	private static final float SPLIT_ANGLE = (float)Math.atan(Lane.LANE_WIDTH / Lane.LANE_LENGTH);
	
	public static final String SPLIT_NOTIFICATION = "PBASplitBallSplit";
	
	private RigidBody miniball1;
	private RigidBody miniball2;
	/**
	 * split is true while the miniballs replace the main ball in the world. bowling is true from
	 * bowlingStarted to bowlingFinished, and a split can only happen then.
	 */
	private boolean split;
	private boolean bowling;
	
	public SplitBall(BowlingBall bowlingBall, BowlingSimulation simulation) {
        super(Units.poundToKg(16.0f), false, bowlingBall, simulation);
		miniball1 = new MiniBall();
		miniball2 = new MiniBall();
	}

    public SplitBall(PLStateLoader container) {
        super(container);
    }

    @Override
    public boolean isValid() {
       return getBowlingBall().getSpecialType() == BowlingBall.SpecialType.SPLIT;
    }

    @Override
    public void bowlingFinished() {
       super.bowlingFinished();
       bowling = false;
       // Only after a split are the miniballs removed and the main ball re-added. The isInWorld
       // check keeps it from being added twice.
       if (split) {
          PhysicsSimulation simulation = getSimulation();
          simulation.getWorld().removeRigidBody(miniball1);
          simulation.getWorld().removeRigidBody(miniball2);
          if (!isInWorld()) {
             simulation.getWorld().addRigidBody(this);
          }
          split = false;
       }

    }

    @Override
    public void remove() {
       super.remove();
       PhysicsSimulation simulation = getSimulation();
       simulation.getWorld().removeRigidBody(miniball1);
       simulation.getWorld().removeRigidBody(miniball2);
    }

    @Override
    public void bowlingStarted() {
        super.bowlingStarted();
        split = false;
        bowling = true;

        // The aim uses the pins standing at roll start.
        aimAtPins();
    }
    
    @Override
    public boolean isGutterBall() {
    	// Once split, the roll never counts as a gutter ball.
    	if (split) return false;
    	
    	return super.isGutterBall();
    }
    
    /**
     * Holds the split point as (x, z); replaced, not mutated, by aimAtPins.
     */
    private Point optimalSplitLocation = new Point();
    public Point getOptimalSplitLocation() {
    	return optimalSplitLocation;
    }
    
    private Point3D target1 = new Point3D();
    private Point3D target2 = new Point3D();
    private void aimAtPins() {
    	int standingPins = getSimulation().getStandingPins();
    	
    	boolean[] standing = new boolean[10];
		Pins.intToBools(standingPins, standing);
		
		// Starts at 0 with the strict > below, so pins 6 and 9 stay chosen unless two standing
		// pins lie apart. Among equal distances, the first pair found wins.
		float greatestDistSqr = 0.0f;
		
		int pin1 = 6;
		int pin2 = 9;
		
		// Visits each unordered pair of standing pins once and keeps the pair farthest apart in
		// the x–z plane.
		for (int i = 0; i < standing.length; i++) {
			if (!standing[i]) continue;
			
			Pins.getPinCenter(i, target1);
			
			for (int j = i + 1; j < standing.length; j++) {
				if (!standing[j]) continue;
				
				Pins.getPinCenter(j, target2);
				
				float dx = target1.x - target2.x;
				float dz = target1.z - target2.z;
				float distSqr = (dx * dx + dz * dz);
				
				if (distSqr > greatestDistSqr) {
					greatestDistSqr = distSqr;
					pin1 = i;
					pin2 = j;
				}
			}
		}
	
		int group1 = Pins.standingPinsConnectedToPin(standing, pin1);
		int group2 = Pins.standingPinsConnectedToPin(standing, pin2);
		
		// Pins in different connected groups are aimed at via each group's average location; pins
		// in one group are aimed at directly.
		if (group1 != group2) {
			Pins.getAveragePinLocation(group1, target1);
			Pins.getAveragePinLocation(group2, target2);
		} else {
			Pins.getPinCenter(pin1, target1);
			Pins.getPinCenter(pin2, target2);
		}
    	
		// Swaps the targets so target1 has the smaller x.
		if (target1.x > target2.x) {
			float x = target1.x;
			float y = target1.y;
			float z = target1.z;
			target1.set(target2.x,target2.y,target2.z);
			target2.set(x, y, z);
		}
		
		//the two miniballs diverge by twice the split angle
		float angle = SPLIT_ANGLE;
		
		float cosAngle = (float)Math.cos(angle * 2);
		float sinAngle = (float)Math.sin(angle * 2);
		
		// Shifts target1.x by its depth gap to target2 times tan(2·SPLIT_ANGLE), bringing both
		// targets to target2's depth.
		target1.x = target1.x + (target2.z - target1.z) / cosAngle * sinAngle;
		
		// Depth at which two paths diverging by 2·SPLIT_ANGLE are dx apart: target2.z + dx /
		// tan(2·SPLIT_ANGLE). With tan ≈ 0.109 and targets 0.9 apart at one depth, the point lies
		// about 8.3 toward z = 0 from them.
		float t2z = target2.z + (target2.x - target1.x) / sinAngle * cosAngle;
		
		float targetx = (target2.x + target1.x) * 0.5f;
		
		// A new Point each time, so a caller holding the earlier one keeps the earlier value.
		optimalSplitLocation = new Point(targetx, t2z);
    }
    
    @Override
    public boolean activate() {
       return split();
    }

    public boolean split() {
		// Splits at most once per roll and only while bowling; otherwise it returns false.
		if (split || !bowling) return false;
		
		// vel is scratch shared with redirect. Its use here ends before redirect reads into it.
		Vector3 v = this.vel;
		
		// split is still false here, so this reads the main ball's own position, not the miniball
		// midpoint.
		getCenterOfMassPosition(v);
		miniball1.setCenterOfMassPosition(v);
		miniball2.setCenterOfMassPosition(v);
		
		getLinearVelocity(v.components);
		// All of the speed is pointed straight down the lane along -z. For example, velocity (1,
		// 0, -7) becomes (0, 0, -7.07).
		v.set(0, 0, -v.length());
		miniball1.setLinearVelocity(v.components);
		miniball2.setLinearVelocity(v.components);
		
		getAngularVelocity(v.components);
		// Spin about any axis becomes the same magnitude about -x.
		v.set(-v.length(), 0, 0);
		miniball1.setAngularVelocity(v.components);
		miniball2.setAngularVelocity(v.components);
		
		PhysicsSimulation simulation = getSimulation();
		simulation.getWorld().removeRigidBody(this);
		simulation.getWorld().addRigidBody(miniball1, (short) MINIBALL_GROUP, (short) ~MINIBALL_GROUP); //miniballs don't collide with each other
		simulation.getWorld().addRigidBody(miniball2, (short) MINIBALL_GROUP, (short) ~MINIBALL_GROUP); 
		miniball1.activate(false);
		miniball2.activate(false);
		
		// Opposite angles send miniball1 toward -x and miniball2 toward +x.
		redirect(miniball1,-SPLIT_ANGLE);
		redirect(miniball2,SPLIT_ANGLE);
		
		NotificationCenter.getDefaultCenter().postNotification(SPLIT_NOTIFICATION, this);
		
		// Set last so the calls above still treat the ball as unsplit.
		split = true;
		return true;
		
	}
	
    @Override
	public Vector3 getCenterOfMassPosition(Vector3 v) {
		// When split, this returns the midpoint of the two miniballs. For example, centers (-0.2,
		// 0.1, -10) and (0.2, 0.1, -10) give (0, 0.1, -10).
		if (!split) return super.getCenterOfMassPosition(v);
		
		miniball1.getCenterOfMassPosition(v);
		float x = v.components[0];
		float y = v.components[1];
		float z = v.components[2];
		miniball2.getCenterOfMassPosition(v);
		v.components[0] = (x + v.components[0]) * 0.5f;
		v.components[1] = (y + v.components[1]) * 0.5f;
		v.components[2] = (z + v.components[2]) * 0.5f;
		
		return v;
	}
	
    private Vector3 vel = new Vector3();
	/**
	 * Rotates linear and angular velocity by angle about the vertical axis. With velocity (0, 0,
	 * -8) and angle 0.054 the result is about (0.43, 0, -7.99). Spin turns the same way, so it
	 * stays aligned with the new path.
	 */
	private void redirect(RigidBody ball, float angle) {
		
		ball.getLinearVelocity(vel.components);
		
		float t = angle;
		float cosT = (float)Math.cos(t);
		float sinT = (float)Math.sin(t);
		
		float vx = vel.components[0] * cosT - vel.components[2] * sinT;
		float vz = vel.components[0] * sinT + vel.components[2] * cosT;
		ball.setLinearVelocity(vx, vel.components[1], vz);
		
		ball.getAngularVelocity(vel.components);
		
		vx = vel.components[0] * cosT - vel.components[2] * sinT;
		vz = vel.components[0] * sinT + vel.components[2] * cosT;
		ball.setAngularVelocity(vx, vel.components[1], vz);
		
	}

    @Override
	protected CollisionObject[] getBalls() {
		// Built once with all three bodies; the miniballs are listed even before a split.
		if (ballCache == null) {
			ballCache = new CollisionObject[] { this, miniball1, miniball2 };
		}
		return ballCache;
	}

    @Override
    public void saveState(PLStateSaver dict) throws StateSaverException {
       dict.putBoolean("split", split);
       dict.putBoolean("bowling", bowling);
       dict.putSavable("miniball1", miniball1);
       dict.putSavable("miniball2", miniball2);
       super.saveState(dict);
    }

    @Override
    public void initWithStateLoader(PLStateLoader container) throws StateSaverException {
       split = container.getBoolean("split");
       bowling = container.getBoolean("bowling");
       miniball1 = (RigidBody)container.getSavable("miniball1");
       miniball2 = (RigidBody)container.getSavable("miniball2");
       // If miniball1 loads as null, both miniballs are replaced with new ones so later calls have
       // bodies to use.
       if (miniball1 == null) {
          miniball1 = new MiniBall();
          miniball2 = new MiniBall();
       }
       super.initWithStateLoader(container);
    }

    @Override
    public boolean equals(Object other) {
       if (!super.equals(other)) return false;
       SplitBall splitBall = (SplitBall)other;
       return split == splitBall.split && bowling == splitBall.bowling &&
             ObjectUtil.isEqual(miniball1, splitBall.miniball1)&&
             ObjectUtil.isEqual(miniball2, splitBall.miniball2);
    }

    @Override
    public void addToSimulationAfterLoading(BowlingSimulation simulation) {
       super.addToSimulationAfterLoading(simulation);
       // A saved split is restored by swapping the main ball for the miniballs, as split does.
       // Otherwise the aim is recomputed, since the split point is not saved.
       if (split) {
          simulation.getWorld().removeRigidBody(this);
          simulation.getWorld().addRigidBody(miniball1, (short) MINIBALL_GROUP, (short) ~MINIBALL_GROUP);
          simulation.getWorld().addRigidBody(miniball2, (short) MINIBALL_GROUP, (short) ~MINIBALL_GROUP);
       } else {
          aimAtPins();
       }
    }

    public RigidBody getMiniball1() {
		return miniball1;
	}
	
    public RigidBody getMiniball2() {
		return miniball2;
	}
	
    public boolean isSplit() {
		return split;
	}

    @Override
    public boolean spinCanBeApplied() {
       // No spin can be applied once split.
       return !split && super.spinCanBeApplied();
    }
}
