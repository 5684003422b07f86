/*
 * Attaches a larger sphere, the megaball, to the ball for the length of a roll. bowlingStarted
 * sizes the megaball from the ball's speed, adds it to the world and ties its center to the ball's
 * center with a point-to-point constraint. bowlingFinished and remove take both out again.
 * Collision filtering keeps the ball and megaball from hitting each other, and getBalls exposes
 * both. Only the radius is saved, and the megaball body is rebuilt on the next bowlingStarted.
 */
package com.welronix.pbachallenge.physics;

import com.welronix.pbachallenge.bullet.collision.broadphase.BroadphaseProxy;
import com.welronix.pbachallenge.bullet.collision.dispatch.CollisionObject;
import com.welronix.pbachallenge.bullet.collision.shapes.SphereShape;
import com.welronix.pbachallenge.bullet.dynamics.constraintsolver.Constraint;
import com.welronix.pbachallenge.bullet.dynamics.constraintsolver.Point2PointConstraint;
import com.welronix.pbachallenge.bullet.dynamics.dynamics.RigidBody;
import com.welronix.pbachallenge.bullet.linearmath.Vector3;
import com.welronix.pbachallenge.game.BowlingBall;
import com.welronix.pbachallenge.util.Units;
import com.welronix.system.saving.StateSaverException;
import com.welronix.system.saving.propertylist.PLStateLoader;
import com.welronix.system.saving.propertylist.PLStateSaver;
import com.welronix.util.Assert;

public class LightningBall extends Ball {
    /**
     * Collision group bit shared by the ball and its megaball.
     */
    private static final short BALL_GROUP = 64;

    //ball speeds at which the megaball reaches its largest and smallest radius
    private static final float MAX_SIZE_SPEED = 14.0f;
    private static final float MIN_SIZE_SPEED = 5.0f;

    private static final float MAX_MEGABALL_RADIUS = Lane.LANE_WIDTH / 4.0f;
    private static final float MIN_MEGABALL_RADIUS = BALL_RADIUS * 1.5f;
    
    private static final float MAIN_MASS = Units.poundToKg(16.0f); //16 pounds
    private static final float MEGA_MASS = Units.poundToKg(16.0f);

    private RigidBody megaball;
    private Constraint constraint;
    private float megaballRadius;
    
    public LightningBall(BowlingBall bowlingBall, BowlingSimulation simulation) {
        super(MAIN_MASS, false, bowlingBall, simulation);
    }
    
    public LightningBall(PLStateLoader container) {
        super(container);
    }

    @Override
    public boolean isValid() {
       return getBowlingBall().getSpecialType() == BowlingBall.SpecialType.LIGHTNING;
    }

    @Override
    public void bowlingStarted() {
       // Runs before the base start logic, so the megaball exists from the start and is sized from
       // the velocity the ball has at that moment.
       setupMegaball(getSimulation());
       super.bowlingStarted();
    }

    private void setupMegaball(PhysicsSimulation simulation) {
       BroadphaseProxy brodphaseProxy = getBrodphaseProxy();
       // With mask ~BALL_GROUP the ball skips everything in BALL_GROUP, including the megaball.
       // The megaball is added below with mask 1, so it meets only bodies whose group has bit 1
       // set.
       brodphaseProxy.setCollisionFilterMask((short)~BALL_GROUP);
       brodphaseProxy.setCollisionFilterGroup(BALL_GROUP);

       Vector3 v0 = new Vector3();
       getLinearVelocity(v0.components);
       float v = v0.length();
       // Maps speed linearly onto 0..1 and clamps it. A speed of 9.5 gives t = (9.5 - 5) / 9 =
       // 0.5, a radius halfway between 1.5 ball radii and a quarter lane width. Speeds of 5 or
       // below give the minimum, 14 or above the maximum.
       float t = (v - MIN_SIZE_SPEED) / (MAX_SIZE_SPEED - MIN_SIZE_SPEED);
       if (t < 0.0f) {
          t = 0.0f;
       } else if (t > 1.0f) {
          t = 1.0f;
       }
       
       megaballRadius = MIN_MEGABALL_RADIUS + t * (MAX_MEGABALL_RADIUS - MIN_MEGABALL_RADIUS);
       SphereShape shape = new SphereShape(megaballRadius);
       float mass = MEGA_MASS;
       // v0 is reused throughout: here it receives the sphere's local inertia for the construction
       // info, and below it is overwritten with velocity, then position, then zero.
       shape.calculateLocalInertia(mass, v0.components);
       RigidBody.ConstructionInfo ballCI = new RigidBody.ConstructionInfo(mass, null, shape, v0);

       megaball = new RigidBody(ballCI);

       getLinearVelocity(v0.components);
       megaball.setLinearVelocity(v0.components);
       getCenterOfMassPosition(v0);
       // The megaball starts at the ball's center moving at the ball's velocity, so the constraint
       // begins satisfied.
       megaball.setCenterOfMassPosition(v0);
       simulation.getWorld().addRigidBody(megaball, BALL_GROUP, (short)1);
       
       // setup must not run twice without cleanup in between. cleanupMegaball nulls the constraint
       // so the next roll passes this check.
       Assert.isNull(constraint, "constraint %s is not null for %s", constraint, this);
       v0.setZero();
       // Zero pivots in both bodies tie the megaball's center to the ball's center.
       constraint = new Point2PointConstraint(this, megaball, v0, v0);
       simulation.getWorld().addConstraint(constraint);
    }


    public float getMegaballRadius() {
       return megaballRadius;
    }

    @Override
    public void bowlingFinished() {
       // The base finish runs first, then the megaball and its constraint leave the world.
       super.bowlingFinished();
       cleanupMegaball(getSimulation());
    }

    @Override
    public void remove() {
       super.remove();
       cleanupMegaball(getSimulation());
    }

    private void cleanupMegaball(PhysicsSimulation simulation) {
       // The null checks let cleanup run when nothing was set up, e.g. remove after a finished
       // roll.
       if (megaball != null) {
          simulation.getWorld().removeRigidBody(megaball);
       }
       if (constraint != null) {
          simulation.getWorld().removeConstraint(constraint);
       }
       megaball = null;
       constraint = null;
    }

    @Override
    protected CollisionObject[] getBalls() {
       if (ballCache == null) {
          ballCache = new CollisionObject[] { this, megaball };
       } else {
          // Slot 1 is refreshed on each call because the megaball is replaced every roll and is
          // null between rolls.
          ballCache[1] = megaball;
       }
       return ballCache;
    }

    @Override
    public void saveState(PLStateSaver dict) throws StateSaverException {
       // Only the radius is stored, so restored state and equals compare radii, not the megaball
       // body.
       dict.putFloat("megaballRadius", megaballRadius);
       super.saveState(dict);
    }

    @Override
    public void initWithStateLoader(PLStateLoader container) throws StateSaverException {
       megaballRadius = container.getFloat("megaballRadius");
       super.initWithStateLoader(container);
    }

    @Override
    public boolean equals(Object other) {
       if (super.equals(other)) {
          LightningBall lightningBall = (LightningBall)other;
          return megaballRadius == lightningBall.megaballRadius;
       }
       return false;
    }
}
