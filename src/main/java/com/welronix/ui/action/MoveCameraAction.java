package com.welronix.ui.action;

import com.welronix.system.saving.propertylist.PLStateLoader;
import com.welronix.system.saving.propertylist.PLStateSaver;
import com.welronix.ui.view.View3D;
import com.welronix.util.Log;
import com.welronix.util.Point3D;

/**
 * Animates a View3D camera along a Bezier curve. Arrays 0 to 2 drive the camera location, and
 * arrays 3 to 5, when present, drive the camera target.
 */
public class MoveCameraAction extends BezierAction {
    public MoveCameraAction(View3D viewToAnimate, float duration, Point3D location) {
        this(viewToAnimate, duration, new float[][] {{ 0, location.x },
            { 0, location.y },
            { 0, location.z }}, BezierActionOffsetType.FIRST_POINT_UNKNOWN);        
    }

    public MoveCameraAction(View3D viewToAnimate, float duration, float startX, float startY, float startZ,
                            float endX, float endY, float endZ) {
        this(viewToAnimate, duration, new float[][] {{ startX, endX },
            { startY, endY },
            { startZ, endZ }}, BezierActionOffsetType.ABSOLUTE);
    }

    public MoveCameraAction(View3D viewToAnimate, Point3D target) {
        this(viewToAnimate, 0, new float[][] {{ target.x },
            { target.y },
            { target.z }}, BezierActionOffsetType.ABSOLUTE);        
    }

    /**
     * Constructs a MoveCameraAction that animates the position of the camera. The control points provided
     * should be in the format: [startX, controlX, endX], [startY, controlY, endY], [startZ, controlZ, endZ],
     * optionally followed by three arrays for the camera target.
     * @param viewToAnimate The view3D that will be animated.
     * @param duration The time that the action should take. The parameter is considered an absolute time.
     * @param controlPoints The control points for the Bezier spline.
     * @param offsetType ABSOLUTE uses the points as given; otherwise the first points are replaced with the
     *                   camera's current values.
     */
    public MoveCameraAction(View3D viewToAnimate, float duration, float[][] controlPoints, BezierActionOffsetType offsetType) {
        super(duration, controlPoints);

        // Only 3 arrays (location) or 6 arrays (location plus target) are accepted. The check has
        // to follow super(), which must come first.
        if (controlPoints.length != 3 && controlPoints.length != 6)
            throw new IllegalArgumentException("Move camera actions must have either 3 or 6 control point arrays.");

        this.viewToAnimate = viewToAnimate;
        // For any type other than ABSOLUTE, the first point is replaced by the camera's current
        // values. No offset is added to the control points here.
        this.updateInitialValues = offsetType != BezierActionOffsetType.ABSOLUTE;
        this.isOffset = offsetType == BezierActionOffsetType.RELATIVE;
    }

    /**
     * Constructs a MoveCameraAction that animates the spherical orbit position of the camera. The control points provided
     * should be in the format: [startRadius, controlRadius, endRadius], [startLatitude, controlLatitude, endLatitude], [startLongitude, controlLongitude, endLongitude].
     * @param viewToAnimate The view3D that will be animated.
     * @param duration The time that the action should take.
     * @param controlPoints The control points for the Bezier spline.
     * @return The orbit action.
     */
    public static MoveCameraAction createOrbitAction(View3D viewToAnimate, float duration, float[][] controlPoints) {
        MoveCameraAction action = new MoveCameraAction(viewToAnimate, duration, controlPoints, BezierActionOffsetType.ABSOLUTE);
        action.isOrbit = true;

        return action;
    }

    protected MoveCameraAction(PLStateLoader loader){
        super(loader);
    }

    @Override
    public void initWithStateLoader(PLStateLoader loader){
        Log.tagD("MoveCameraAction", "Saving/Loading MoveCameraActions is not implemented");
    }

    @Override
    public void saveState(PLStateSaver saver){
        Log.tagD("MoveCameraAction", "Saving/Loading MoveCameraActions is not implemented");
    }

    @Override
    protected void prepareForFirstUpdate() {
        // Only update the first values.
        if (updateInitialValues) {
            // Only the first point is overwritten, so calling this again just re-reads the camera
            // and needs no prepared flag.
            controlPoints[0][0] = viewToAnimate.getCameraLocationX();
            controlPoints[1][0] = viewToAnimate.getCameraLocationY();
            controlPoints[2][0] = viewToAnimate.getCameraLocationZ();

            // The target start is read only when target arrays were supplied.
            if (controlPoints.length > 3) {
                controlPoints[3][0] = viewToAnimate.getCameraTargetX();
                controlPoints[4][0] = viewToAnimate.getCameraTargetY();
                controlPoints[5][0] = viewToAnimate.getCameraTargetZ();
            }
        }
    }

    @Override
    protected void update(float[] values) {
        // In orbit mode the three values are radius, latitude and longitude, and any target arrays
        // are ignored.
        if (isOrbit) {
            viewToAnimate.setCameraLocationSpherical(values[0], values[1], values[2]);
        } else {

            viewToAnimate.setCameraLocation(values[0], values[1], values[2]);
            // There is one value per control point array, so six values means target arrays are
            // present. isOffset is passed through here rather than applied to the points.
            if (values.length >= 6)
                viewToAnimate.setCameraTarget(values[3], values[4], values[5], isOffset);
        }
    }

    private boolean isOrbit;
    private View3D viewToAnimate;
    private boolean updateInitialValues;
    private boolean isOffset; // true for RELATIVE offset types; passed on to setCameraTarget
}
