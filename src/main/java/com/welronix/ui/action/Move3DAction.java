package com.welronix.ui.action;

import com.welronix.system.saving.StateSaverException;
import com.welronix.system.saving.propertylist.PLStateLoader;
import com.welronix.system.saving.propertylist.PLStateSaver;
import com.welronix.ui.interfaces.Movable3D;
import com.welronix.ui.interfaces.Transformable3D;
import com.welronix.util.Point3D;

/**
 * Moves a Movable3D along a Bezier curve. controlPoints[0], [1] and [2] hold the x, y and z values
 * of each point, and all three arrays must have the same length.
 */
public class Move3DAction extends BezierAction {
    /**
     * One 3x3 scratch matrix, allocated once and shared by every instance. It is only used while a
     * rotating constructor runs.
     */
    private static float[] rotationMatrix;

    private boolean prepared;
    private Movable3D object;
    private boolean isOffset;
    private boolean resetFirstPoint;

    public Move3DAction(Movable3D object, float duration, float startX, float startY,
                        float startZ, float endX, float endY, float endZ) {
        this(object, duration, new float[][] {{ startX, endX },
            { startY, endY },
            { startZ, endZ }}, BezierActionOffsetType.ABSOLUTE);
    }

    /**
     * The start of 0 is a placeholder. FIRST_POINT_UNKNOWN replaces it with the object's position
     * at the first update.
     */
    public Move3DAction(Movable3D object, float duration, float x, float y, float z) {
        this(object, duration, new float[][] {{ 0, x },
            { 0, y },
            { 0, z }}, BezierActionOffsetType.FIRST_POINT_UNKNOWN);
    }
    
    public Move3DAction(Movable3D object, float duration, Point3D point) {
        this(object, duration, new float[][] {{ 0, point.x },
            { 0, point.y },
            { 0, point.z }}, BezierActionOffsetType.FIRST_POINT_UNKNOWN);
    }
    
    /**
     * The point is an offset from wherever the object is when the action starts. For example, an
     * object at (10,0,0) given (5,2,0) ends at (15,2,0).
     */
    public static Move3DAction createRelativeMove(Movable3D object, float duration, Point3D point) {
        return new Move3DAction(object, duration, new float[][] {{ 0, point.x },
                                                                 { 0, point.y },
                                                                 { 0, point.z }}, BezierActionOffsetType.RELATIVE);
    }

    public static Move3DAction createRelativeMove(Movable3D object, float duration, Point3D controlPt, Point3D endPt) {
        return new Move3DAction(object, duration, new float[][] {{ 0, controlPt.x, endPt.x },
                                                                 { 0, controlPt.y, endPt.y },
                                                                 { 0, controlPt.z, endPt.z }}, BezierActionOffsetType.RELATIVE);
    }
    
    public Move3DAction(Movable3D object, float duration, Point3D start, Point3D end) {
        this(object, duration, new float[][] {{ start.x, end.x },
            { start.y, end.y },
            { start.z, end.z }}, BezierActionOffsetType.ABSOLUTE);
    }

    public Move3DAction(Movable3D object, float duration, Point3D start, Point3D controlPt, Point3D end) {
        this(object, duration, new float[][] {{ start.x, controlPt.x, end.x },
            { start.y, controlPt.y, end.y },
            { start.z, controlPt.z, end.z }}, BezierActionOffsetType.ABSOLUTE);
    }
    
    public Move3DAction(Movable3D object, float duration, float[][] controlPoints) {
        this(object, duration, controlPoints, BezierActionOffsetType.ABSOLUTE);
    }

    /**
     * Uses the control points provided by the 'controlPoints' parameter. The points index zero will contain the 
     * x values, index 1 the y values, and index 2 the z values. For {@link Transformable3D} objects, the points can
     * also be rotated by the object's rotation matrix:
     * {@link Move3DAction#Move3DAction(Transformable3D, float, float[][], BezierActionOffsetType, boolean)} 
     * 
     * @param object The object to move.
     * @param duration The duration that the action should go.
     * @param controlPoints The bezier points to use for the animation.
     * @param offsetType ABSOLUTE uses the points as given, FIRST_POINT_UNKNOWN replaces the first point with the
     *                   object's position, RELATIVE offsets all points by the object's position.
     */
    private Move3DAction(Movable3D object, float duration, float[][] controlPoints, BezierActionOffsetType offsetType) {
        super(duration, controlPoints);

        this.object = object;
        // Both RELATIVE and FIRST_POINT_UNKNOWN read the object's position at the first update,
        // and only RELATIVE shifts every point.
        this.resetFirstPoint = offsetType != BezierActionOffsetType.ABSOLUTE;
        this.isOffset = offsetType == BezierActionOffsetType.RELATIVE;
    }

    /**
     * Uses the control points provided by the 'controlPoints' parameter. The points index zero will contain the 
     * x values, index 1 the y values, and index 2 the z values. For {@link Transformable3D} objects, it's also really 
     * useful to rotate the input points.
     * @param object The object to move.
     * @param duration The duration that the action should go.
     * @param controlPoints The bezier points to use for the animation.
     * @param offsetType ABSOLUTE uses the points as given, FIRST_POINT_UNKNOWN replaces the first point with the
     *                   object's position, RELATIVE offsets all points by the object's position.
     * @param rotateControlPoints If true, the control points will be rotated using the object's current rotation matrix.
     */
    public Move3DAction(Transformable3D object, float duration, float[][] controlPoints, BezierActionOffsetType offsetType, boolean rotateControlPoints) {
        this(object, duration, controlPoints, offsetType);

        if (rotateControlPoints) {
            if (rotationMatrix == null)
                rotationMatrix = new float[9];
            // Matrix entries are read row by row, so a point (1,0,0) becomes (m[0], m[3], m[6]).
            object.getRotation(rotationMatrix);

            // This rewrites the caller's array in place. It runs before any position offset is
            // added, so with RELATIVE the offsets are rotated and the object's position is then
            // added unrotated.
            for (int idx=0; idx<controlPoints[0].length; idx++) {
                float x = controlPoints[0][idx], y = controlPoints[1][idx], z = controlPoints[2][idx];
                float newX = rotationMatrix[0]*x+rotationMatrix[1]*y+rotationMatrix[2]*z,
                      newY = rotationMatrix[3]*x+rotationMatrix[4]*y+rotationMatrix[5]*z,
                      newZ = rotationMatrix[6]*x+rotationMatrix[7]*y+rotationMatrix[8]*z;

                controlPoints[0][idx] = newX;
                controlPoints[1][idx] = newY;
                controlPoints[2][idx] = newZ;
            }
        }
    }

    protected Move3DAction(PLStateLoader loader) {
        super(loader);
    }

    @Override
    public void initWithStateLoader(PLStateLoader loader) throws StateSaverException {
        super.initWithStateLoader(loader);

        object = (Movable3D)loader.getSavable("object");
        resetFirstPoint = loader.getBoolean("resetFirstPoint");
        isOffset = loader.getBoolean("isOffset");
        // Restoring prepared keeps a loaded action that had already started from adding the
        // position offset a second time.
        prepared = loader.getBoolean("prepared");
    }

    @Override
    public void saveState(PLStateSaver saver) throws StateSaverException {
        super.saveState(saver);

        saveObject(saver, "object", object);
        saver.putBoolean("resetFirstPoint", resetFirstPoint);
        saver.putBoolean("isOffset", isOffset);
        saver.putBoolean("prepared", prepared);
    }

    @Override
    protected void prepareForFirstUpdate() {
        // The guard makes preparation happen once per run. Without it, a repeated call would add
        // the object's position again for RELATIVE moves.
        if (!prepared) {
            prepared = true;
            if (resetFirstPoint) {
                float x = object.getX();
                float y = object.getY();
                float z = object.getZ();
                
                // Every point is shifted, so the curve keeps its shape but starts from the current
                // position.
                if (isOffset) {
                    int numPoints = controlPoints[0].length;
                    
                    for (int idx=0; idx<numPoints; idx++) {
                        controlPoints[0][idx] += x;
                        controlPoints[1][idx] += y;
                        controlPoints[2][idx] += z;
                    }
                } else {
                    // Only the first point is replaced. The control point and end point stay
                    // absolute.
                    controlPoints[0][0] = x;
                    controlPoints[1][0] = y;
                    controlPoints[2][0] = z;
                }
            }
        }
    }

    @Override
    protected void update(float[] values) {
        object.setPosition(values[0], values[1], values[2]);
    }

    @Override
    public void rewind() {
        super.rewind();

        // Subtracting the first point undoes the earlier shift only when the first relative point
        // was 0, as every factory here supplies. A replaced first point for FIRST_POINT_UNKNOWN is
        // left as it is, because the next preparation overwrites it.
        if (prepared) {
            prepared = false;
            if (isOffset) {
                int numPoints = controlPoints[0].length;                
                float firstX = controlPoints[0][0];
                float firstY = controlPoints[1][0];
                float firstZ = controlPoints[2][0];
                for (int idx=0; idx<numPoints; idx++) {
                    controlPoints[0][idx] -= firstX;
                    controlPoints[1][idx] -= firstY;
                    controlPoints[2][idx] -= firstZ;
                }
            }
        }
    }
}
