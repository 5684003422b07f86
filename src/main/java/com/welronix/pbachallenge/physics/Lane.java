/*
 * Models the lane as a static box whose top face is y = 0 and which runs from z = 0 to z =
 * -LANE_LENGTH. It also supplies a world action that, on every step, sets the lane's friction from
 * the current oil pattern at the ball's position. setOilPattern swaps the pattern, and the action
 * picks up the new one on its next step.
 */
package com.welronix.pbachallenge.physics;

import com.welronix.pbachallenge.bullet.collision.shapes.BoxShape;
import com.welronix.pbachallenge.bullet.collision.shapes.CollisionShape;
import com.welronix.pbachallenge.bullet.dynamics.dynamics.DiscreteDynamicsWorld;
import com.welronix.pbachallenge.bullet.dynamics.dynamics.RigidBody;
import com.welronix.pbachallenge.bullet.linearmath.MotionState;
import com.welronix.pbachallenge.bullet.linearmath.Transform;
import com.welronix.pbachallenge.bullet.linearmath.Vector3;
import com.welronix.pbachallenge.game.OilPattern;
import com.welronix.pbachallenge.util.Units;

public class Lane extends RigidBody {
	
	public static final float PREVIEW_LANE_LENGTH = 19.0f;
	public static final float LANE_LENGTH = Units.inchToM(754.1875f);
	public static final float LANE_WIDTH = Units.inchToM(41.0f);
	static final float LANE_HEIGHT = Units.inchToM(15.0f);
	
	private static final CollisionShape LANE_SHAPE = new BoxShape(LANE_WIDTH * 0.5f, LANE_HEIGHT * 0.5f,  LANE_LENGTH * 0.5f);
	
	/**
	 * Zero mass makes the body static. Offsetting the center by minus half the height and minus
	 * half the length puts the top surface at y = 0 and the near end at z = 0.
	 */
	private static final RigidBody.ConstructionInfo LANE_CONSTRUCTION_INFO = new RigidBody.ConstructionInfo(0.0f,
			new MotionState(new Transform(null,new Vector3(0, -LANE_HEIGHT * 0.5f, -LANE_LENGTH * 0.5f))),
			LANE_SHAPE, null);
	
	private OilPattern oil = OilPattern.CHAMELEON;
	
	public Lane() {
		super(LANE_CONSTRUCTION_INFO);
	}
	
	public DiscreteDynamicsWorld.Action getOilUpdateAction(final BowlingSimulation bowlingSimulation) {
		return new DiscreteDynamicsWorld.Action() {
			
			// Scratch vector reused on every step so the action does not allocate.
			Vector3 bowlingBallPosition = new Vector3();
			
			public void updateAction(DiscreteDynamicsWorld world, float timeStep) {
				bowlingSimulation.getPhysicsBall().getCenterOfMassPosition(bowlingBallPosition);
				
				
				// Friction stays 1.0 once the ball is past the oiled stretch, at z at or below
				// -oil.getLength(). For example, with a length of 12 a ball at z = -5 uses the
				// pattern, while one at z = -15 gives a lane friction of 0.5.
				float friction = 1.0f;
				if (bowlingBallPosition.components[2] > -oil.getLength()) {
					friction = oil.getFrictionAt(bowlingBallPosition.components[0], bowlingBallPosition.components[2]);
				}
				
				setFriction(0.5f*friction);
				
			}
		};
	}
	
	public OilPattern getOilPattern() {
		return oil;
	}
	
	public void setOilPattern(OilPattern oil) {
		this.oil = oil;
	}
	
}
