/*
 * Turns a Rotatable3D about one fixed axis, driven by a Bezier curve running from 0 to endRadians.
 * Each update gets the curve's current angle, turns it into the change since the previous update,
 * and applies that change as an incremental rotation. prevRadians carries state between calls, so
 * updates must arrive in order.
 */
package com.welronix.ui.action;

import com.welronix.system.saving.propertylist.PLStateLoader;
import com.welronix.system.saving.propertylist.PLStateSaver;
import com.welronix.ui.interfaces.Rotatable3D;
import com.welronix.util.Axis3D;
import com.welronix.util.Log;

public class RotationAxis3DAction extends BezierAction {
    private Rotatable3D object;
    private Axis3D axis;
    private boolean objectAxes;
    /**
     * Starts at 0, matching the curve's first control point, so the first delta equals the first
     * sampled angle.
     */
    private float prevRadians;

    public RotationAxis3DAction(Rotatable3D object, float duration, float endRadians, Axis3D axis, boolean objectAxes) {
        super(duration, new float[][] { { 0, endRadians } });

        this.object = object;
        this.axis = axis;
        this.objectAxes = objectAxes;
    }

    protected RotationAxis3DAction(PLStateLoader stateLoader) {
        super(stateLoader);
    }
    
    @Override
    public void initWithStateLoader(PLStateLoader stateLoader) {
        Log.tagD("RotationAxis3DAction","Saving/Loading RotationAxis3DActions is not implemented");
    }
    
    @Override
    public void saveState(PLStateSaver stateSaver) {
        Log.tagD("RotationAxis3DAction","Saving/Loading RotationAxis3DActions is not implemented");
    }

    @Override
    protected void update(float[] radians) {
        float currentRadians = radians[0];
        // For example, if the previous angle was 0.3 and now 0.5, only 0.2 is applied; the deltas
        // add up to the latest sampled angle.
        float delta = currentRadians - prevRadians;
        prevRadians = currentRadians;

        // True rotates about the object's own axes, false about its parent's axes.
        if (objectAxes) {
            switch (axis) {
            case X:
                object.rotateX(delta);
                break;
            case Y:
                object.rotateY(delta);
                break;
            case Z:
                object.rotateZ(delta);
                break;
            }
        } else {
            switch (axis) {
            case X:
                object.rotateParentX(delta);
                break;
            case Y:
                object.rotateParentY(delta);
                break;
            case Z:
                object.rotateParentZ(delta);
                break;
            }
        }
    }

}
