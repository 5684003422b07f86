/*
 * Defines a bowling pin as a rigid body whose collision shape is three stacked spheres plus a
 * short base cylinder, all placed relative to the pin's center of mass. A static initializer
 * builds that shape and one shared construction info with fixed mass, inertia, restitution and no
 * angular damping. Each constructor writes its motion state into that shared info before building
 * the body. A gilded flag and a pin index sit on top of the base body: the flag is saved, restored
 * and compared in equals, but the index is not.
 */
package com.welronix.pbachallenge.physics;

import com.welronix.pbachallenge.bullet.collision.shapes.CollisionShape;
import com.welronix.pbachallenge.bullet.collision.shapes.CompoundShape;
import com.welronix.pbachallenge.bullet.collision.shapes.CylinderShape;
import com.welronix.pbachallenge.bullet.collision.shapes.MultiSphereShape;
import com.welronix.pbachallenge.bullet.dynamics.dynamics.RigidBody;
import com.welronix.pbachallenge.bullet.linearmath.MotionState;
import com.welronix.pbachallenge.bullet.linearmath.Transform;
import com.welronix.pbachallenge.bullet.linearmath.Vector3;
import com.welronix.pbachallenge.util.Units;
import com.welronix.system.saving.StateSaverException;
import com.welronix.system.saving.propertylist.PLStateLoader;
import com.welronix.system.saving.propertylist.PLStateSaver;

public class Pin extends RigidBody {
	
	private static final float INERTIA_Y_FUDGE_FACTOR = 1.0f;
	
	static final float PIN_MASS = 1.58f;
	private static final float PIN_MASS_FUDGE_FACTOR = 1.0f;
	
	private static final float BASE_RADIUS = Units.inchToM(2.031f * 0.5f);
    private static final float TOP_RADIUS = Units.inchToM(2.546f * 0.5f);
	public static final float PIN_HEIGHT = Units.inchToM(15.0f);
	
	private static final float MAX_PIN_RADIUS = Units.inchToM(2.383f); //max radius from top view
	private static final float MAX_RADIUS_HEIGHT = Units.inchToM(4.5f);
	/**
	 * Shape offsets below are measured from this height, so y = -PIN_CENTER_OF_MASS_HEIGHT is the
	 * bottom of the pin.
	 */
	static final float PIN_CENTER_OF_MASS_HEIGHT = Units.inchToM(5.3125f);
	
	private static final Vector3 PIN_INERTIA = new Vector3();
	
	private static final float SPHERE_1_RADIUS = Units.inchToM(1.7864f);
	/**
	 * The lowest sphere rests on the floor, with its center one radius above the pin's bottom.
	 */
	private static final float SPHERE_1_Y = SPHERE_1_RADIUS - PIN_CENTER_OF_MASS_HEIGHT;
	
	private static final float SPHERE_2_RADIUS = MAX_PIN_RADIUS;
	/**
	 * The widest sphere is centered at the height where the pin is widest and takes that width as
	 * its radius.
	 */
	private static final float SPHERE_2_Y = MAX_RADIUS_HEIGHT - PIN_CENTER_OF_MASS_HEIGHT;
	
	private static final float SPHERE_3_RADIUS = TOP_RADIUS;
	/**
	 * The top sphere's upper edge touches PIN_HEIGHT.
	 */
	private static final float SPHERE_3_Y = PIN_HEIGHT - SPHERE_3_RADIUS - PIN_CENTER_OF_MASS_HEIGHT;
	
	private static final float BASE_HEIGHT = Units.inchToM(2.0f);
	
	private static final CollisionShape PIN_SHAPE;
    
	private static final RigidBody.ConstructionInfo PIN_CONSTRUCTION_INFO;
	
	static {
		float[] centers = new float[] {
				0,SPHERE_1_Y,0,
				0,SPHERE_2_Y,0,
				0,SPHERE_3_Y,0
		};
		
		float[] radii = new float[] {SPHERE_1_RADIUS,SPHERE_2_RADIUS,SPHERE_3_RADIUS};
		
		MultiSphereShape multiShereShape = new MultiSphereShape(centers, radii);
		
		CylinderShape bottomCylinder = new CylinderShape(CylinderShape.Axis.AXIS_Y, BASE_RADIUS, BASE_HEIGHT * 0.5f);
		
		CompoundShape compoundShape = new CompoundShape();

		compoundShape.addChildShape(new Transform(null,null), multiShereShape);
		// The cylinder spans from the pin's bottom up to BASE_HEIGHT, giving the pin a flat bottom
		// face.
		compoundShape.addChildShape(new Transform(null, new Vector3(0, BASE_HEIGHT * 0.5f - PIN_CENTER_OF_MASS_HEIGHT, 0)), bottomCylinder);
		
		// Inertia is set directly, not computed from the shape. The x and z values match, as the
		// pin is symmetric about its vertical axis.
		PIN_INERTIA.set(0.013643964f, 0.0019299226f, 0.013643964f);
		
		PIN_SHAPE = compoundShape;
		
		PIN_CONSTRUCTION_INFO = new RigidBody.ConstructionInfo(PIN_MASS, null, PIN_SHAPE, PIN_INERTIA);
		PIN_CONSTRUCTION_INFO.restitution = 0.8f;
		PIN_CONSTRUCTION_INFO.angularDamping = 0.0f;
	}
	
	private static RigidBody.ConstructionInfo getInfoForMotionState(MotionState motionState) {
		// Every pin shares this one info object, and its motion state is overwritten just before
		// each super call.
		RigidBody.ConstructionInfo info = PIN_CONSTRUCTION_INFO;
		info.motionState = motionState;
		return info;
	}
	
	public Pin(MotionState motionState) {
		super(getInfoForMotionState(motionState));
	}
	
	private boolean gilded;
	public boolean isGilded() { return gilded; }
	public void setGilded(boolean gilded) {
		if (gilded != this.gilded) {
			this.gilded = gilded;
		}
	}
	
	private int pinIndex;
	public int getPinIndex() {
		return pinIndex;
	}
	void setPinIndex(int pinIndex) {
		this.pinIndex = pinIndex;
	}

	private Pin(PLStateLoader container) {
		// Starts with no motion state. gilded is filled in by initWithStateLoader, not here.
		this((MotionState)null);
	}

	@Override
	public void saveState(PLStateSaver dict) throws StateSaverException {
		dict.put("gilded",gilded);
		super.saveState(dict);
	}

	@Override
	public void initWithStateLoader(PLStateLoader container) throws StateSaverException {
		gilded = container.getBoolean("gilded");
		super.initWithStateLoader(container);
	}
	
	@Override
	public boolean equals(Object object) {
		// Adds the gilded flag to the base comparison; pinIndex is not compared.
		if (super.equals(object)) {
			Pin pin = (Pin)object;
			return pin.gilded == gilded;
		}
		return false;
	}
}
