package com.welronix.ui.action;

import com.welronix.system.saving.propertylist.PLStateLoader;
import com.welronix.system.saving.propertylist.PLStateSaver;
import com.welronix.ui.interfaces.Movable;
import com.welronix.util.Log;
import com.welronix.util.Point;

/**
 * Moves a Movable in 2D along a Bezier curve. controlPoints[0] holds x values and controlPoints[1]
 * holds y values, with equal lengths.
 */
public class MoveAction extends BezierAction {
    private boolean prepared;
    private Movable movable;
    private boolean resetFirstPoint;
    private boolean offsetAtStart;
    /**
     * When true, positions are rounded to whole numbers before they are applied.
     */
    private boolean integerPointsOnly;

    public MoveAction(Movable movable, float duration, Point start, Point end) {
        this(movable, duration, new float[][] {{ start.x, end.x },
            { start.y, end.y }}, BezierActionOffsetType.ABSOLUTE);
    }

    public MoveAction(Movable movable, float duration, Point point) {
        this(movable, duration, new float[][] {{ 0, point.x },
            { 0, point.y }}, BezierActionOffsetType.FIRST_POINT_UNKNOWN);
    }
    
    /**
     * The point is an offset from the position the movable has when the action first updates.
     */
    public static MoveAction createRelativeMovement(Movable movable, float duration, Point point) {
        return new MoveAction(movable, duration, new float[][] {{ 0, point.x },
                                                                { 0, point.y }}, BezierActionOffsetType.RELATIVE);
    }

    public MoveAction(Movable movable, float duration, Point start, Point controlPoint, Point endPoint) {
        this(movable, duration, new float[][] {{ start.x, controlPoint.x, endPoint.x },
            { start.y, controlPoint.y, endPoint.y }}, BezierActionOffsetType.ABSOLUTE);
    }
    
    public static MoveAction createRelativeMovement(Movable movable, float duration, Point controlPoint, Point endPoint) {
        return new MoveAction(movable, duration, new float[][] {{ 0, controlPoint.x, endPoint.x },
                                                                { 0, controlPoint.y, endPoint.y }}, BezierActionOffsetType.RELATIVE);
    }

    /**
     * Constructor for actions whose control points are all given as absolute positions.
     * @param movable The object to move.
     * @param duration The time that the action should take. The parameter is considered an absolute time.
     * @param controlPoints The x values at index 0 and the y values at index 1.
     */
    public MoveAction(Movable movable, float duration, float[][] controlPoints) {
        this(movable, duration, controlPoints, BezierActionOffsetType.ABSOLUTE);
    }

    /**
     * The control points should be in the format [startX, controlX, endX], [startY, controlY, endY].
     * @param movable The object to move.
     * @param duration The time that the action should take. The parameter is considered an absolute time.
     * @param controlPoints The x values at index 0 and the y values at index 1.
     * @param offsetType ABSOLUTE uses the points as given, FIRST_POINT_UNKNOWN replaces the first point with the
     *                   object's position, RELATIVE offsets all points by the object's position.
     */
    public MoveAction(Movable movable, float duration, float[][] controlPoints, BezierActionOffsetType offsetType) {
        super(duration, controlPoints);
        // RELATIVE shifts all points by the start position, FIRST_POINT_UNKNOWN replaces only the
        // first point, and ABSOLUTE changes nothing.
        this.offsetAtStart = offsetType == BezierActionOffsetType.RELATIVE;
        this.resetFirstPoint = offsetType != BezierActionOffsetType.ABSOLUTE;
        this.movable = movable;
    }

    protected MoveAction(PLStateLoader loader){
        super(loader);
    }

    @Override
    public void initWithStateLoader(PLStateLoader loader){
        Log.tagD("MoveAction", "Saving/Loading MoveActions is not implemented");
    }

    @Override
    public void saveState(PLStateSaver saver){
        Log.tagD("MoveAction", "Saving/Loading MoveActions is not implemented");
    }

    public boolean getIntegerPointsOnly() {
        return integerPointsOnly;
    }

    public void setIntegerPointsOnly(boolean inIntegerPointsOnly) {
        integerPointsOnly = inIntegerPointsOnly;
    }

    @Override
    protected void prepareForFirstUpdate() {
        // Preparing only once per run keeps a RELATIVE curve from being shifted twice before a
        // rewind.
        if (!prepared) {
            prepared = true;
            if (resetFirstPoint) {
                float x = movable.getX();
                float y = movable.getY();
                if (offsetAtStart) {
                    int numPoints = controlPoints[0].length;
                    for (int idx = 0; idx < numPoints; idx++) {
                        controlPoints[0][idx] += x;
                        controlPoints[1][idx] += y;
                    }
                } else {
                    controlPoints[0][0] = x;
                    controlPoints[1][0] = y;
                }
            }
        }
    }

    @Override
    protected void update(float[] values) {
        // Math.round on a float rounds halves upward, so 2.5 becomes 3 and -2.5 becomes -2.
        if (integerPointsOnly)
            movable.setPosition(Math.round(values[0]), Math.round(values[1]));
        else
            movable.setPosition(values[0], values[1]);
    }

    @Override
    public void rewind() {
        super.rewind();
        // The position added at preparation is removed again, which relies on the first relative
        // point having been 0. This lets the action be replayed from a different position.
        if (prepared) {
            prepared = false;
            if (offsetAtStart) {
                int numPoints = controlPoints[0].length;
                float firstX = controlPoints[0][0];
                float firstY = controlPoints[1][0];
                for (int idx = 0; idx < numPoints; idx++) {
                    controlPoints[0][idx] -= firstX;
                    controlPoints[1][idx] -= firstY;
                }
            }
        }
    }
}
