/*
 * Animates a Colorable's red, green, blue and, optionally, opacity along Bezier curves, with one
 * control-point row per channel. The convenience constructors build rows in one of three ways:
 * linear rows from a start colour to an end colour; rows whose first point is filled from the
 * target's current colour at the first update; or single-point rows with zero duration, which set
 * the colour at once. Each evaluated step is written back through setColor. When only three rows
 * are given, the target's current opacity is kept.
 */
package com.welronix.ui.action;

import com.welronix.system.saving.StateSaverException;
import com.welronix.system.saving.propertylist.PLSavable;
import com.welronix.system.saving.propertylist.PLStateLoader;
import com.welronix.system.saving.propertylist.PLStateSaver;
import com.welronix.ui.interfaces.Colorable;
import com.welronix.util.Log;
import com.welronix.util.RGBAColor;

public class ColorAction extends BezierAction {
    private Colorable colorable;
    private boolean resetFirstPoint;

    public ColorAction(Colorable colorable, float duration, RGBAColor startColor, RGBAColor endColor) {
        this(colorable, duration, new float[][] {{startColor.r, endColor.r},
            {startColor.g, endColor.g},
            {startColor.b, endColor.b},
            {startColor.a, endColor.a}}, false);
    }
    
    public ColorAction(Colorable colorable, float duration, RGBAColor color) {
        // resetFirstPoint is true here, so the leading 0 in each row is overwritten by the
        // target's current channel value at the first update.
        this(colorable, duration, new float[][] {{0, color.r},
            {0, color.g},
            {0, color.b},
            {0, color.a}}, true);
    }

    public ColorAction(Colorable colorable, RGBAColor color) {
        // Zero duration with one point per row: BezierAction uses pct 1, so the colour is applied
        // on the first update, which also marks the action done.
        this(colorable, 0, new float[][] {{color.r},
            {color.g},
            {color.b},
            {color.a}}, false);
    }

    public ColorAction(Colorable colorable, float duration, float[][] times, boolean resetFirstPoint) {
        super(duration, times);
        // This check runs after super, so the rows are already known to be non-empty and of equal
        // length. With exactly 3 rows, opacity is left to the target.
        if (times.length < 3 || times.length > 4) {
            throw new IllegalArgumentException("Color Actions must have either 3 or 4 control point arrays.");
        }
        this.colorable = colorable;
        this.resetFirstPoint = resetFirstPoint;
    }
    
    /*
     * Called by the state loader
     */
    protected ColorAction(PLStateLoader stateLoader) {
        super(stateLoader);
    }

    @Override
    public void initWithStateLoader(PLStateLoader stateLoader) throws StateSaverException {
        super.initWithStateLoader(stateLoader);

        colorable = (Colorable) stateLoader.getSavable("colorable");
        resetFirstPoint = stateLoader.getBoolean("resetFirstPoint");
    }

    @Override
    public void saveState(PLStateSaver stateSaver) throws StateSaverException {
        // A target that is not PLSavable writes nothing at all, not even the inherited timing and
        // control points, and only logs.
        if (colorable instanceof PLSavable) {
            super.saveState(stateSaver);

            stateSaver.putConditionalSavable("colorable", (PLSavable) colorable);
            stateSaver.putBoolean("resetFirstPoint", resetFirstPoint);
        } else {
            Log.tagD("ColorAction", "Cannot save ColorAction without a PLSavable target (" +
                    (colorable == null ? "null" : colorable.getClass()) + ")");
        }
    }
    
    @Override
    protected void prepareForFirstUpdate() {
        if (resetFirstPoint) {
           this.controlPoints[0][0] = colorable.getRed();
           this.controlPoints[1][0] = colorable.getGreen();
           this.controlPoints[2][0] = colorable.getBlue();
           // The fourth row exists only when opacity is animated, so the target's opacity is
           // captured only in that case.
           if (controlPoints.length > 3) {
               this.controlPoints[3][0] = colorable.getOpacity();
           }
        }
    }

    @Override
    protected void update(float[] values) {
        float opacity;
        // values has one entry per row, so a length of 3 means opacity was not animated and the
        // target's current opacity is passed back unchanged.
        if (values.length > 3) {
            opacity = values[3];
        } else {
            opacity = colorable.getOpacity();
        }
        colorable.setColor(values[0], values[1], values[2], opacity);
    }
}
