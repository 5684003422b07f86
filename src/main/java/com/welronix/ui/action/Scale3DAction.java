package com.welronix.ui.action;

import com.welronix.system.saving.StateSaverException;
import com.welronix.system.saving.propertylist.PLStateLoader;
import com.welronix.system.saving.propertylist.PLStateSaver;
import com.welronix.ui.interfaces.Scalable3D;
import com.welronix.util.Axis3D;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;

/**
 * Scales a Scalable3D along a Bezier curve, using either one uniform dimension or separate X, Y
 * and Z dimensions. offsetType decides how the object's current scale is taken into account.
 */
public class Scale3DAction extends BezierAction {
    private Scalable3D object;
    /**
     * These default to 1, so curve values are used as the scale directly. Only RELATIVE overwrites
     * them at start.
     */
    private float initialScaleX = 1, initialScaleY = 1, initialScaleZ = 1;
    private BezierActionOffsetType offsetType;
    /**
     * Null means every axis is affected. The constructor sets it only for one or two distinct
     * axes, because passing none or all three behaves the same as null.
     */
    private EnumSet<Axis3D> axes;

    protected Scale3DAction(PLStateLoader stateLoader) {
        super(stateLoader);
    }

    /**
     * Create a new Scale3DAction.
     * 
     * @param object        The object to scale.
     * @param duration      The length of time this action will run, in seconds.
     * @param controlPoints A 2D array representing the control points of a Bezier curve to control
     *                      the action. Each array is a different dimension to specify the scale in;
     *                      there must be either one (uniform scale) or three.
     * @param offsetType    The specific behavior for handling offset when running this action.
     * @param axes          The axes that this action should affect.
     */
    public Scale3DAction(Scalable3D object, float duration, float[][] controlPoints,
            BezierActionOffsetType offsetType, Axis3D... axes) {
        super(duration, controlPoints);
        // This check runs after super because the superclass constructor call must come first.
        if (controlPoints.length != 1 && controlPoints.length != 3) {
            throw new IllegalArgumentException("A 3D scale action must have a dimension of 1 or 3");
        }

        this.object = object;
        this.offsetType = offsetType;

        if (axes != null && axes.length > 0) {
            // Duplicates collapse in an EnumSet. For example, (X, X, Y) becomes {X, Y} with size
            // 2.
            EnumSet<Axis3D> tempAxes = EnumSet.of(axes[0], axes);
            if (tempAxes.size() < 3 && tempAxes.size() > 0) {
                this.axes = tempAxes;
            }
        }
    }
    
    /**
     * Create an absolute, uniform scale action for the specified object.
     * 
     * @param object   The Scalable3D to be scaled by this action.
     * @param duration The length of time this action will run, in seconds.
     * @param scale    The control points of the uniform scale curve
     */
    public Scale3DAction(Scalable3D object, float duration, float... scale) {
        this(object, duration, new float[][] { scale }, BezierActionOffsetType.ABSOLUTE);
    }

    /**
     * Create a relative, uniform scale action for the specified object. The
     * scale is multiplied by the object's scale at the beginning of the action,
     * even if it's been changed before the action runs.
     * 
     * @param object   The Scalable3D to be scaled by this action.
     * @param duration The length of time this action will run, in seconds.
     * @param scale    The control points of the uniform scale curve
     */
    public static Scale3DAction createRelativeScale(Scalable3D object, float duration, float... scale) {
        return new Scale3DAction(object, duration, new float[][] { scale }, BezierActionOffsetType.RELATIVE);
    }

    @Override
    public void initWithStateLoader(PLStateLoader stateLoader) throws StateSaverException {
        super.initWithStateLoader(stateLoader);
        
        object = (Scalable3D) stateLoader.getSavable("object");
        initialScaleX = stateLoader.getFloat("initX");
        initialScaleY = stateLoader.getFloat("initY");
        initialScaleZ = stateLoader.getFloat("initZ");
        // The offset type and the axes are stored as enum ordinals. Reordering the constants of
        // either enum changes the meaning of saved data.
        offsetType = BezierActionOffsetType.values()[stateLoader.getInt("offsetType")];
        if (stateLoader.containsKey("axes")) {
            List<?> axesList = stateLoader.getList("axes");
            Axis3D axesArray[] = new Axis3D[axesList.size()];
            for (int i = 0; i < axesArray.length; i++) {
                axesArray[i] = Axis3D.values()[(Integer) axesList.get(i)];
            }
            // saveState writes axes only when the set is non-null, and the constructor never
            // stores an empty set. A list loaded from saved state therefore has at least one
            // element.
            this.axes = EnumSet.of(axesArray[0],axesArray);
        }
    }
    
    @Override
    public void saveState(PLStateSaver stateSaver) throws StateSaverException {
        super.saveState(stateSaver);
        
        saveObject(stateSaver, "object", object);
        stateSaver.putFloat("initX", initialScaleX);
        stateSaver.putFloat("initY", initialScaleY);
        stateSaver.putFloat("initZ", initialScaleZ);
        
        stateSaver.putInt("offsetType", offsetType.ordinal());
        if (axes != null) {
            Object vals[] = axes.toArray();
            List<Integer> valsList = new ArrayList<Integer>();
            for (int i = 0; i < vals.length; i++) {
                valsList.add(((Axis3D) vals[i]).ordinal());
            }
            stateSaver.putEncodedList("axes", valsList);
        }
    }

    @Override
    protected void prepareForFirstUpdate() {
        switch (offsetType) {
        case FIRST_POINT_UNKNOWN:
            // Replaces the first control point of each dimension with the current scale, so the
            // curve starts where the object is. A uniform curve takes its start from the X scale
            // only.
            if (controlPoints.length == 3) {
                controlPoints[0][0] = object.getScaleX();
                controlPoints[1][0] = object.getScaleY();
                controlPoints[2][0] = object.getScaleZ();
            } else {
                controlPoints[0][0] = object.getScaleX();
            }
            break;

        case RELATIVE:
            // The curve values become multipliers of the scale at start. For example, scale 2 with
            // a curve from 1 to 1.5 ends at 3.
            initialScaleX = object.getScaleX();
            initialScaleY = object.getScaleY();
            initialScaleZ = object.getScaleZ();
            break;
        }
    }

    @Override
    protected void update(float[] scale) {
        if (axes != null) {
            // Unselected axes are rewritten with their current values, so they keep whatever scale
            // they had.
            float scaleX = object.getScaleX();
            float scaleY = object.getScaleY();
            float scaleZ = object.getScaleZ();
            if (axes.contains(Axis3D.X)) {
                scaleX = scale[0] * initialScaleX;
            }
            // With one dimension, the same curve value drives every selected axis.
            if (scale.length == 1) { // Assume a uniform scale
                if (axes.contains(Axis3D.Y)) {
                    scaleY = scale[0] * initialScaleY;
                }
                if (axes.contains(Axis3D.Z)) {
                    scaleZ = scale[0] * initialScaleZ;
                }
            } else {
                if (axes.contains(Axis3D.Y)) {
                    scaleY = scale[1] * initialScaleY;
                }
                if (axes.contains(Axis3D.Z)) {
                    scaleZ = scale[2] * initialScaleZ;
                }
            }
            object.setScale(scaleX, scaleY, scaleZ);
            return;
        }
        if (scale.length == 1) { // Assume a uniform scale
            object.setScale(scale[0] * initialScaleX, scale[0]
                    * initialScaleY, scale[0] * initialScaleZ);
        } else {
            object.setScale(scale[0] * initialScaleX, scale[1]
                    * initialScaleY, scale[2] * initialScaleZ);
        }
    }
}
