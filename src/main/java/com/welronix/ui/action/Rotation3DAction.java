package com.welronix.ui.action;

import com.welronix.system.saving.StateSaverException;
import com.welronix.system.saving.propertylist.PLStateLoader;
import com.welronix.system.saving.propertylist.PLStateSaver;
import com.welronix.ui.interfaces.Rotatable3D;

/**
 * Animates one curve dimension as an angle in radians about a fixed axis. Each update builds the
 * axis-angle rotation matrix and either sets it outright or multiplies it with the rotation the
 * object had when the action started.
 */
public class Rotation3DAction extends BezierAction {
    private Rotatable3D myObject;
    private float x, y, z; // axis that we're rotating about (normalized)
    /**
     * Products of the normalized axis are cached, so update only computes one cos and one sin per
     * frame.
     */
    private float xx, yy, zz;
    private float xy, xz, yz;
    /**
     * Allocated only for relative rotations; stays null when the angle is absolute.
     */
    private float[] rotation;
    private boolean angleIsAbsolute;

    /**
     * Creates a Rotation3DAction that will rotate <code>object</code> about the
     * specified axis over the duration, starting at <code>startRadians</code>
     * and ending at <code>endRadians</code>. The rotation is absolute, meaning
     * that it replaces the object's rotation.
     * 
     * @param object        The Rotatable3D to be rotated by this action.
     * @param duration      The length of time this action will run, in seconds.
     * @param startRadians  The starting angle
     * @param endRadians    The ending angle
     * @param axisX         The X component of the axis to rotate about.
     * @param axisY         The Y component of the axis to rotate about.
     * @param axisZ         The Z component of the axis to rotate about.
     */
    public Rotation3DAction(Rotatable3D object, float duration, float startRadians, float endRadians, float axisX, float axisY, float axisZ) {
        this(object, duration, startRadians, endRadians, axisX, axisY, axisZ, true);
    }

    /**
     * Creates a Rotation3DAction that will rotate <code>object</code> about the
     * specified axis by <code>endRadians</code> over the duration, relative to
     * the rotation the object has when the action starts.
     * 
     * @param object        The Rotatable3D to be rotated by this action.
     * @param duration      The length of time this action will run, in seconds.
     * @param endRadians    The ending angle
     * @param axisX         The X component of the axis to rotate about.
     * @param axisY         The Y component of the axis to rotate about.
     * @param axisZ         The Z component of the axis to rotate about.
     */
    public Rotation3DAction(Rotatable3D object, float duration, float endRadians, float axisX, float axisY, float axisZ) {
        // The relative form starts at 0 because theta 0 gives cos 1, sin 0 and t 0, which is the
        // identity matrix. The first frame therefore reproduces the captured rotation unchanged.
        this(object, duration, 0, endRadians, axisX, axisY, axisZ, false);
    }

    private Rotation3DAction(Rotatable3D object, float duration, float startRadians, float endRadians,
            float axisX, float axisY, float axisZ, boolean absolute) {
        // The single curve dimension carries the angle, which update receives as theta[0].
        super(duration, new float[][] { { startRadians, endRadians } });

        // The axis is normalized here. For example, (0, 3, 4) has magnitude 5 and becomes (0, 0.6,
        // 0.8).
        float magnitude = (float)Math.sqrt(axisX*axisX + axisY*axisY + axisZ*axisZ);
        angleIsAbsolute = absolute;
        if (!absolute) {
            rotation = new float[9];
        }
        myObject = object;
        // A zero-length axis makes magnitude 0, so every component becomes NaN. Callers must pass
        // a non-zero axis.
        x = axisX / magnitude;
        y = axisY / magnitude;
        z = axisZ / magnitude;
        xy = x * y;
        xz = x * z;
        yz = y * z;
        xx = x * x;
        yy = y * y;
        zz = z * z;
    }

    /**
     * Creates a Rotation3DAction that will rotate <code>object</code> about the
     * specified axis over the duration, starting at <code>startRadians</code>
     * and ending at <code>endRadians</code>. The rotation will be absolute,
     * meaning that it will completely replace any other rotation to the object.
     * 
     * @param object        The Rotatable3D to be rotated by this action.
     * @param duration      The length of time this action will run, in seconds.
     * @param startRadians  The starting angle
     * @param endRadians    The ending angle
     * @param axisX         The X component of the axis to rotate about.
     * @param axisY         The Y component of the axis to rotate about.
     * @param axisZ         The Z component of the axis to rotate about.
     */
    public static Rotation3DAction createAbsoluteRotation(Rotatable3D object, float duration, float startRadians, float endRadians,
            float axisX, float axisY, float axisZ) {
        return new Rotation3DAction(object, duration, startRadians, endRadians, axisX, axisY, axisZ);
    }

    protected Rotation3DAction(PLStateLoader stateLoader) {
        super(stateLoader);
    }
    
    @Override
    public void initWithStateLoader(PLStateLoader stateLoader) throws StateSaverException {
        super.initWithStateLoader(stateLoader);
        myObject = (Rotatable3D) stateLoader.getSavable("object");

        // Only the normalized axis is stored. The cached products are not saved and are rebuilt
        // below from the loaded values.
        x = stateLoader.getFloat("x");
        y = stateLoader.getFloat("y");
        z = stateLoader.getFloat("z");
        
        angleIsAbsolute = stateLoader.getBoolean("angleIsAbsolute");
        // The captured start rotation is not saved. It is refilled by getRotation when
        // prepareForFirstUpdate runs.
        if(!angleIsAbsolute)
            rotation = new float[9];
        
        xy = x * y;
        xz = x * z;
        yz = y * z;
        xx = x * x;
        yy = y * y;
        zz = z * z;
    }
    
    @Override
    public void saveState(PLStateSaver stateSaver) throws StateSaverException {
        super.saveState(stateSaver);
        saveObject(stateSaver, "object", myObject);
        
        stateSaver.putFloat("x",x);
        stateSaver.putFloat("y",y);
        stateSaver.putFloat("z",z);
        stateSaver.putBoolean("angleIsAbsolute",angleIsAbsolute);
    }

    @Override
    protected void prepareForFirstUpdate() {
        // Captures the object's rotation as nine floats. update reads them as a row-major 3x3
        // matrix.
        if (!angleIsAbsolute) {
            myObject.getRotation(rotation);
        }
    }

    @Override
    protected void update(float[] theta) {
        // Construct a rotation matrix from the current angle
        float cosRads = (float)Math.cos(theta[0]);
        float sinRads = (float)Math.sin(theta[0]);

        // Worked example: theta = pi/2 about axis (0, 0, 1) gives cos 0, sin 1 and t 1. That
        // yields mat00 0, mat01 -1, mat10 1, mat11 0 and mat22 1, a quarter turn about Z.
        float t = 1 - cosRads;

        float mat00 = t * xx + cosRads;
        float mat01 = t * xy - z * sinRads;
        float mat02 = t * xz + y * sinRads;

        float mat10 = t * xy + z * sinRads;
        float mat11 = t * yy + cosRads;
        float mat12 = t * yz - x * sinRads;

        float mat20 = t * xz - y * sinRads;
        float mat21 = t * yz + x * sinRads;
        float mat22 = t * zz + cosRads;

        if (angleIsAbsolute) {
            // Absolute mode replaces the whole rotation, discarding any rotation set elsewhere.
            myObject.setRotationArbitrary(
                    mat00, mat01, mat02, mat10, mat11, mat12, mat20, mat21, mat22);
        } else {
            // Computes captured × step, with the captured matrix on the left. Matrix products do
            // not commute, so swapping the order changes which frame the axis is taken in.
            myObject.setRotationArbitrary(
                    rotation[0] * mat00 + rotation[1] * mat10 + rotation[2] * mat20,
                    rotation[0] * mat01 + rotation[1] * mat11 + rotation[2] * mat21,
                    rotation[0] * mat02 + rotation[1] * mat12 + rotation[2] * mat22,
                    rotation[3] * mat00 + rotation[4] * mat10 + rotation[5] * mat20,
                    rotation[3] * mat01 + rotation[4] * mat11 + rotation[5] * mat21,
                    rotation[3] * mat02 + rotation[4] * mat12 + rotation[5] * mat22,
                    rotation[6] * mat00 + rotation[7] * mat10 + rotation[8] * mat20,
                    rotation[6] * mat01 + rotation[7] * mat11 + rotation[8] * mat21,
                    rotation[6] * mat02 + rotation[7] * mat12 + rotation[8] * mat22);
        }
    }

}
