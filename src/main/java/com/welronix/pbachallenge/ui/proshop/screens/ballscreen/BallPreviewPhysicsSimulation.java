/*
 * Runs a small physics world for the pro shop ball preview, where a bowling ball rolls between two
 * side walls over a floor, with no pins. The world is static and shared, and each instance builds
 * it lazily the first time any of its methods needs it, clearing bodies already there. Setting a
 * bowling ball swaps in a new physics ball and bowls it at once. update then steps the world, and
 * teleportBallBackwards moves the ball back toward the start once it has rolled far enough.
 */
package com.welronix.pbachallenge.ui.proshop.screens.ballscreen;

import com.welronix.pbachallenge.bullet.collision.shapes.StaticPlaneShape;
import com.welronix.pbachallenge.bullet.dynamics.dynamics.DiscreteDynamicsWorld;
import com.welronix.pbachallenge.bullet.dynamics.dynamics.RigidBody;
import com.welronix.pbachallenge.bullet.linearmath.Quaternion;
import com.welronix.pbachallenge.bullet.linearmath.Transform;
import com.welronix.pbachallenge.bullet.linearmath.Vector3;
import com.welronix.pbachallenge.game.BowlingBall;
import com.welronix.pbachallenge.game.Player;
import com.welronix.pbachallenge.physics.Ball;
import com.welronix.pbachallenge.physics.Lane;
import com.welronix.pbachallenge.physics.PhysicsSimulation;
import com.welronix.pbachallenge.physics.Pin;

public class BallPreviewPhysicsSimulation implements PhysicsSimulation {
	/**
	 * Shared by every instance, so a later instance's first initialization removes the bodies an
	 * earlier one added.
	 */
	private static DiscreteDynamicsWorld world;
    
    private BowlingBall bowlingBall;
    private Ball physicsBall;
    private boolean initialized;
    
	private void initializeWorld() {
	    if (initialized) return;
	    initialized = true;
		if (world == null){
			world = new DiscreteDynamicsWorld();
		}
		else{
			world.removeAllRigidBodies();
		}
		
		// create static planes for the lane sides and floor
		{
			// Mass 0 makes each plane a static body. The one ConstructionInfo is edited between
			// constructions, so each RigidBody is built from the friction, transform and shape set
			// just before it.
			RigidBody.ConstructionInfo laneInfo = new RigidBody.ConstructionInfo(0, null, null);
			Quaternion qRot = new Quaternion(0, 0, 0, 1);
			laneInfo.friction = 0;
			// The left wall sits at x = -LANE_WIDTH/2 with its normal along +x, facing inward. The
			// right wall mirrors it with normal -x.
			laneInfo.startTransform = new Transform(qRot, new Vector3(-.5f * Lane.LANE_WIDTH, 0, 0));
			laneInfo.shape = new StaticPlaneShape(1, 0, 0, 0);
			RigidBody leftLane = new RigidBody(laneInfo);
			laneInfo.startTransform = new Transform(qRot, new Vector3(.5f * Lane.LANE_WIDTH, 0, 0));
			laneInfo.shape = new StaticPlaneShape(-1, 0, 0, 0);
			RigidBody rightLane = new RigidBody(laneInfo);
			// Only the floor gets friction; both walls keep 0.
			laneInfo.friction = 0.02f;
			laneInfo.startTransform = new Transform(qRot, new Vector3(0, 0, 0));
			laneInfo.shape = new StaticPlaneShape(0, 1, 0, 0);
			RigidBody floor = new RigidBody(laneInfo);
			world.addRigidBody(leftLane);
			world.addRigidBody(rightLane);
			world.addRigidBody(floor);
		}
	}
	
	@Override
	public DiscreteDynamicsWorld getWorld() {
        initializeWorld();
		return world;
	}
	
	private void bowl() {
	    initializeWorld();
		float speed = BowlingBall.getSpeedFromUser(1, bowlingBall.getPower());

		Quaternion qRot = new Quaternion(0, 0, 0, 1);
		// The ball starts centred between the walls at release height and z = 0, then travels
		// toward -z.
		Transform transform = new Transform(qRot, new Vector3(0, Player.BALL_RELEASE_HEIGHT, 0));
		
		RigidBody ball = physicsBall;
		ball.setCenterOfMassTransform(transform);
		ball.setLinearVelocity(0, 0, -speed);
		// The fixed -2 about x matches rolling toward -z, and the ball's innate spin is applied
		// about z.
		ball.setAngularVelocity(-2, 0, bowlingBall.getInnateSpin());
		// This wakes the body so it moves even if it had gone to sleep.
		ball.activate(true);
		physicsBall.bowlingStarted();		
	}

    public void setBowlingBall(BowlingBall bowlingBall) {
        initializeWorld();
        // Setting the same ball again does nothing, so the roll is not restarted. A new ball gets
        // a fresh physics ball and is bowled straight away.
        if (this.bowlingBall != bowlingBall) {
            this.bowlingBall = bowlingBall;
            if (this.bowlingBall != null) {
                setPhysicsBall(new Ball(this.bowlingBall.getMass(),
                        this.bowlingBall.isGooseEgg(), this.bowlingBall, this));
                bowl();
            } else {
                setPhysicsBall(null);
            }
        }
    }
    
    @Override
    public Ball getPhysicsBall() {
        return physicsBall;
    }
    
    private void setPhysicsBall(Ball ball) {
        initializeWorld();
        // The old ball is removed before the new one is added, so this path leaves at most one
        // ball in the world.
        if (ball != physicsBall) {
            if (physicsBall != null) {
                physicsBall.remove();
            }
            physicsBall = ball;
            if (physicsBall != null) {
                physicsBall.add();
            }
        }
    }

    public void update(float delta) {
        // Runs at most 6 fixed substeps of 1/60 s per call. The world must already exist, which
        // holds in BallPreviewView because it only steps once a ball is set.
        world.stepSimulation(delta, 6, 0.016666668f);
    }
    
    public void teleportBallBackwards() {
        Vector3 position = new Vector3();
        physicsBall.getCenterOfMassPosition(position);
        // Example: at z = -19.5 the cast truncates toward zero to -1, so z becomes -19.5 - 19 *
        // (-2) = 18.5. That is a move of 38, which BallPreviewView3D.swapParticleSystems matches.
        int numBallsToMoveBack = (int) (position.components[2] / 19);
        position.components[2] = position.components[2] - 19 * (numBallsToMoveBack - 1);
        physicsBall.setCenterOfMassPosition(position);
    }

    @Override
    public int getStandingPins() {
        return 0;
    }

    @Override
    public void setPinsGold(int pin, boolean gold) {
    }
    
    @Override
    public Pin getBowlingPin(int index) {
        return null;
    }	
}
