/*
 * Animates a Fadable's opacity along a one-row Bezier curve, writing each evaluated value through
 * setOpacity. Both timed constructors that take an end opacity set resetFirstPoint, so the first
 * point, even an explicit startOpacity, is replaced by the target's current opacity at the first
 * update. The opacity-only constructor applies its value at once, with zero duration. The target
 * and the flag are saved only when the target is PLSavable.
 */
package com.welronix.ui.action;

import com.welronix.system.saving.StateSaverException;
import com.welronix.system.saving.propertylist.PLSavable;
import com.welronix.system.saving.propertylist.PLStateLoader;
import com.welronix.system.saving.propertylist.PLStateSaver;
import com.welronix.ui.interfaces.Fadable;
import com.welronix.util.Log;

public class FadeAction extends BezierAction {
    private Fadable fadable;
    private boolean resetFirstPoint;

    public FadeAction(Fadable fadable, float duration, float startOpacity, float endOpacity) {
        super(duration, new float[][] {{startOpacity, endOpacity}});
        this.fadable = fadable;
        resetFirstPoint = true;
    }
    
    public FadeAction(Fadable fadable, float duration, float endOpacity) {
        super(duration, new float[][] {{0, endOpacity}});
        this.fadable = fadable;
        resetFirstPoint = true;
    }

    public FadeAction(Fadable fadable, float opacity) {
        // With zero duration and a single point, the opacity is applied on the first update, which
        // also completes the action.
        super(0, new float[][] {{opacity}});
        this.fadable = fadable;
        resetFirstPoint = false;
    }

    public FadeAction(Fadable fadable, float duration, float[] times, boolean resetFirstPoint) {
        super(duration, new float[][] {times});
        // Only the first and last points are checked. Middle control points may be negative.
        if(times[0] < 0 || times[times.length - 1] < 0){
            throw new IllegalArgumentException("Fade Actions must always start and end at an opacity above 0.");
        }
        this.fadable = fadable;
        this.resetFirstPoint = resetFirstPoint;
    }
    
    /*
     * Called by the state loader
     */
    protected FadeAction(PLStateLoader stateLoader) {
        super(stateLoader);
    }

    @Override
    public void initWithStateLoader(PLStateLoader stateLoader) throws StateSaverException {
        super.initWithStateLoader(stateLoader);

        fadable = (Fadable) stateLoader.getSavable("fadable");
        resetFirstPoint = stateLoader.getBoolean("resetFirstPoint");
    }

    @Override
    public void saveState(PLStateSaver stateSaver) throws StateSaverException {
        // A target that is not PLSavable writes nothing, including the inherited timing and
        // control points, and only logs.
        if (fadable instanceof PLSavable) {
            super.saveState(stateSaver);

            stateSaver.putConditionalSavable("fadable", (PLSavable) fadable);
            stateSaver.putBoolean("resetFirstPoint", resetFirstPoint);
        } else {
            Log.tagD("FadeAction", "Cannot save FadeAction without a PLSavable target (" +
                    (fadable == null ? "null" : fadable.getClass()) + ")");
        }
    }

    @Override
    protected void prepareForFirstUpdate() {
        if (resetFirstPoint) {
           // Only index 0 of the single row is replaced. The remaining control points keep their
           // constructed values.
           this.controlPoints[0][0] = fadable.getOpacity();
        }
    }

    @Override
    protected void update(float[] values) {
        fadable.setOpacity(values[0]);
    }
}
