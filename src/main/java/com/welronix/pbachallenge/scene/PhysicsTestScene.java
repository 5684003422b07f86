/*
 * Sets up a physics sandbox: a textured ground, ten bowling pins in the standard triangle and an
 * angled gutter mesh, with each drawn model paired with a rigid body in one DiscreteDynamicsWorld.
 * update advances that world every frame, so the drawn models move with their bodies. Each press
 * and release on the screen throws a 16 lb ball down the lane, faster the longer the press lasted.
 * The same release also drops a second ball near the gutter. Pressing Escape leaves the scene.
 */
package com.welronix.pbachallenge.scene;

import com.welronix.pbachallenge.bullet.collision.shapes.CollisionShape;
import com.welronix.pbachallenge.bullet.collision.shapes.CompoundShape;
import com.welronix.pbachallenge.bullet.collision.shapes.CylinderShape;
import com.welronix.pbachallenge.bullet.collision.shapes.SphereShape;
import com.welronix.pbachallenge.bullet.collision.shapes.StaticPlaneShape;
import com.welronix.pbachallenge.bullet.collision.shapes.TriangleIndexVertexArray;
import com.welronix.pbachallenge.bullet.collision.shapes.TriangleMeshShape;
import com.welronix.pbachallenge.bullet.dynamics.dynamics.DiscreteDynamicsWorld;
import com.welronix.pbachallenge.bullet.dynamics.dynamics.RigidBody;
import com.welronix.pbachallenge.bullet.linearmath.MotionState;
import com.welronix.pbachallenge.bullet.linearmath.Transform;
import com.welronix.pbachallenge.bullet.linearmath.Vector3;
import com.welronix.pbachallenge.object.PhysicsBoundModel;
import com.welronix.ui.Image;
import com.welronix.ui.OpenGLState;
import com.welronix.ui.event.KeyEvent;
import com.welronix.ui.event.Touch;
import com.welronix.ui.event.TouchEvent;
import com.welronix.ui.objects.ModelFile;
import com.welronix.ui.objects.Rectangle;
import com.welronix.ui.view.Scene;
import com.welronix.ui.view.View3D;
import com.welronix.util.Point3D;

public class PhysicsTestScene extends Scene {

	private static final float PIN_MASS = 1.58f;
	/**
	 * Pins sit 12 in apart in an equilateral triangle, so each row is 12·√3/2 ≈ 10.3923 in deep.
	 */
	private static final float ROW_SPACING = inchToM(10.392304f);
	private static final float PIN_SPACING = inchToM(12f);
	/**
	 * The head sphere below reaches 6.227 + 1.273 = 7.5 in above the body origin, so raising the
	 * origin by this amount puts the pin top 15 in above y = 0.
	 */
	private static final float PIN_Y = inchToM(7.5f);
	private static final float PIN_ZERO_Z = 0;
	
	private static float inchToM(float inches) {
		// Exact factor: 1 in is 0.0254 m.
		return inches * 0.0254f;
	}
	
	private static float poundToKg(float pounds) {
		// Exact factor: 1 lb is 0.45359236 kg.
		return pounds * 0.45359236f;
	}
	
	private View3D view = new View3D();
	private DiscreteDynamicsWorld world;
	private CollisionShape unitBox;
	private CollisionShape unitSphere;
	private CollisionShape bowlingBallShape;

	public PhysicsTestScene() {
		view.setSize(getSize());
		addSubview(view);
		Rectangle ground = new Rectangle(1,1);
		ground.setScale(5);
		ground.setTexture(Image.getImage("csmarketing_icon_generic.ctx").getTexture());
		view.addObject3D(ground);
		ground.setRed(0.5f);
		// Rotating by -π/2 about X lays the unit rectangle, scaled by 5, flat on the floor.
		ground.rotateX(-(float)Math.PI/2);
		view.setCameraLocation(0,2,4);
		view.setCameraTarget(0,0,0, false);
		
		world = new DiscreteDynamicsWorld();
		world.setGravity(0, -10, 0);
		
		CollisionShape groundShape = new StaticPlaneShape(0,1,0,1);
		unitSphere = new SphereShape(0.5f);
		bowlingBallShape = new SphereShape(inchToM(4.27f));

		MotionState groundMotionState = new MotionState(new Transform(null, new Vector3(0,-1,0)));
		// Mass 0 makes the ground plane a fixed body.
		RigidBody.ConstructionInfo groundRigidBodyCI = new RigidBody.ConstructionInfo(0, groundMotionState, groundShape);
		RigidBody groundRigidBody = new RigidBody(groundRigidBodyCI);
		world.addRigidBody(groundRigidBody);

		// Generate a brand new bowling pin for physics.
		// Model space: Y is up, bottom of pin at origin.
		CylinderShape cylinderShape = new CylinderShape(CylinderShape.Axis.AXIS_Y, inchToM(1.0155f), inchToM(6.8635f));
		SphereShape largeBulge = new SphereShape(inchToM(2.383f));
		SphereShape topSphere = new SphereShape(inchToM(1.273f));
		Vector3 translation = new Vector3();
		CompoundShape pinShape = new CompoundShape();
		// Child offsets are relative to the body origin: the cylinder sits slightly below it, the
		// large bulge 3 in down and the head sphere 6.227 in up.
		translation.set(0,inchToM(-0.6365f),0);
		pinShape.addChildShape(new Transform(null, translation), cylinderShape);
		translation.components[1] = inchToM(-3);
		pinShape.addChildShape(new Transform(null, translation), largeBulge);
		translation.components[1] = inchToM(6.227f);
		pinShape.addChildShape(new Transform(null, translation), topSphere);
		
		Point3D temp = new Point3D();
		Vector3 pinInertia = new Vector3();
		pinShape.calculateLocalInertia(PIN_MASS, pinInertia.components);
		// One construction info serves all ten pins; only its motion state changes per pin, taken
		// from each pin model so the drawn pin and its body share it.
		RigidBody.ConstructionInfo pinConstructionInfo = new RigidBody.ConstructionInfo(PIN_MASS, null, pinShape, pinInertia);
		pinConstructionInfo.angularDamping = .2f;
		// Restitution 1 makes pin collisions fully elastic, and the angular damping slows their
		// spin.
		pinConstructionInfo.restitution = 1;
		for (int pinIndex = 0; pinIndex < 10; pinIndex++) {
			PhysicsBoundModel pin = new PhysicsBoundModel("pin.cmdl");
			pin.setTexture(Image.getImage("pin.ctx").getTexture());
			getPinCenter(pinIndex, temp);
			pin.setPosition(temp);
			pinConstructionInfo.motionState = pin.getMotionState();
			view.addObject3D(pin);
			world.addRigidBody(new RigidBody(pinConstructionInfo));
		}
		
		// Gutter.
		PhysicsBoundModel gutter = new PhysicsBoundModel("gutter_shape.cmdl"); 
		gutter.getOpenGLState().setCullingMode(OpenGLState.CullingMode.NONE);
		gutter.setY(2);
		gutter.setX(1.5f);
		gutter.rotateParentX(-0.1f);
		gutter.rotateParentY(0.05f);
		view.addObject3D(gutter);
		ModelFile model = ModelFile.load("gutter_shape.cmdl").repack(
								12, 3, 3, 
								0, 0, 0, 0, 0, 0, 0, 
								1, 1, // Units for position mean we don't need to scale vertex positions. 
								2, false);
		TriangleIndexVertexArray mesh = new TriangleIndexVertexArray(model.getIndexData(), model.getPositionData());
		// Built from the repacked model's index and position arrays, so the collision mesh follows
		// the drawn gutter geometry.
		TriangleMeshShape gutterShape = new TriangleMeshShape(mesh, true);
		// Mass 0 keeps the gutter fixed; it is placed by the model's own motion state, which
		// carries the offset and tilt set above.
		RigidBody.ConstructionInfo gutterInfo = new RigidBody.ConstructionInfo(0, gutter.getMotionState(), gutterShape);
		world.addRigidBody(new RigidBody(gutterInfo));
		
	}
	
	@Override
	public boolean needsUpdates() {
		return true;
	}
	
	@Override
	public void update(float dt) {
		super.update(dt);
		// Uses fixed 1/120 s substeps, up to 10 per frame, so a 1/30 s frame runs 4 substeps; in
		// Bullet's scheme, frames longer than 1/12 s advance less simulated time than has passed.
		world.stepSimulation(dt, 10, 1/120f);
	}
	
	private void getPinCenter(int pinIndex, Point3D center) {
		int row;
		// Peels off whole rows: each pass moves to the next row and subtracts that row's size.
		// Index 9 passes rows of 1, 2 and 3, leaving row 3, column 3; index 3 gives row 2, column
		// 0.
		for (row = 0; pinIndex > row; row++, pinIndex -= row) {};
		int col = pinIndex;
		// x centres each row: row 2, column 0 gives -(1 - 0) * 12 in = -12 in. Later rows move
		// toward negative z, away from the camera at z = 4.
		center.set(
				-(row / 2f - col) * PIN_SPACING, 
				PIN_Y, 
				-row * ROW_SPACING + PIN_ZERO_Z);
	}
	
	long downTime;
	@Override
	public boolean touchBegan(Touch touch, TouchEvent event) {
		downTime = event.getTimestamp();
		return true;
	}
	
	@Override
	public boolean touchEnded(Touch touch, TouchEvent event) {
		long totalTime = event.getTimestamp() - downTime;
		// Timestamps are treated as milliseconds.
		float sec = totalTime / 1000f;
		float velocity;
		if (sec < 0.2f) {
			velocity = -2;
		} else if (sec < 1) {
			// Linear from -2 at 0.2 s to -13 at 1 s: a 0.6 s press gives 0.5 * -11 - 2 = -7.5.
			// Negative z sends the ball toward the pins.
			velocity = (sec - 0.2f) / 0.8f * -11 - 2;
		} else {
			velocity = -13;
		}
		PhysicsBoundModel sphere = new PhysicsBoundModel("ball.cmdl");
		// Starts 0.1 to the side of the camera and 2 units in front of it, with its centre 4.3 in
		// up, just over its 4.27 in radius.
		sphere.setPosition(view.getCameraLocationX() + 0.1f, inchToM(4.3f), view.getCameraLocationZ() - 2);
		view.addObject3D(sphere);
		MotionState ballState = sphere.getMotionState();
		
		float mass = poundToKg(16);
		Vector3 ballInertia = new Vector3();
		bowlingBallShape.calculateLocalInertia(mass, ballInertia.components);
		RigidBody.ConstructionInfo constructionInfo = new RigidBody.ConstructionInfo(mass, null, bowlingBallShape, ballInertia);
		constructionInfo.motionState = ballState;
		RigidBody ball = new RigidBody(constructionInfo);
		ball.setLinearVelocity(0, 0, velocity);
		// Spin is about the lane's Z axis.
		ball.setAngularVelocity(0,0,10);
		world.addRigidBody(ball);
		
		PhysicsBoundModel sphere2 = new PhysicsBoundModel("ball.cmdl");
		sphere2.setPosition(1.6f, 2.5f, -0.2f);
		view.addObject3D(sphere2);
		
		// Reusing the construction info with only its motion state swapped makes a second ball of
		// the same shape and mass, without the velocity and spin given to the first.
		constructionInfo.motionState = sphere2.getMotionState();
		world.addRigidBody(new RigidBody(constructionInfo));

		
		return true;
	}
	
	@Override
	public boolean escapePressed(KeyEvent event) {
		popScene();
		return true;
	}
	
}
