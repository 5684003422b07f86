/*
 * Remaps the timeline of a wrapped action through a one-row Bezier curve. The row holds times on
 * the wrapped action's own clock: it starts at 0, ends at that action's duration and never
 * decreases. The curve value at each fraction of this action's duration is therefore where the
 * wrapped action should be. Each step advances the wrapped action by the gap between that target
 * time and its current elapsed time. The easing factories move the two middle control points to
 * shape where the wrapped animation runs slowly.
 */
package com.welronix.ui.action;

import com.welronix.system.saving.StateSaverException;
import com.welronix.system.saving.propertylist.PLStateLoader;
import com.welronix.system.saving.propertylist.PLStateSaver;

public class DistortTimeAction extends BezierAction {
    private Action action;

    public DistortTimeAction(Action originalAction, float duration) {
        // Two points give a linear mapping, so a duration different from the original uniformly
        // speeds up or slows down the wrapped action.
        this(originalAction, duration, new float[] {0, originalAction.getDuration()});
    }

    public DistortTimeAction(Action originalAction, float duration, float[] times) {
        super(duration, new float[][] {times});
        if (times.length < 2) {
            throw new IllegalArgumentException("A distort time action must have an order of at least 2");
        } else if(times[0] != 0) {
            throw new IllegalArgumentException("The first element in a distort time action's control points must be 0");
        } else if(times[times.length-1] != originalAction.getDuration()) {
            throw new IllegalArgumentException("The last element in a distort time action's control points must equal the specified action's length");
        }
                
        // The times must be monotonically increasing!
        for (int x = 1; x < times.length; x++) {
            if (times[x-1] > times[x]) {
                throw new IllegalArgumentException("The elements in a distort time action's control points must be monotonically increasing");
            }
        }
        
        
        this.action = originalAction;
    }
    
    public static DistortTimeAction easeIn(Action originalAction) {
        float originalDuration = originalAction.getDuration();
        // For an original duration of 2, the control times are {0, 0.2, 0.3, 2}, bunching two
        // points near the start.
        return new DistortTimeAction(originalAction, originalDuration, new float[] {0, originalDuration * .1f, originalDuration * .15f, originalDuration});
    }
    
    public static DistortTimeAction easeOut(Action originalAction) {
        float originalDuration = originalAction.getDuration();
        return new DistortTimeAction(originalAction, originalDuration, new float[] {0, originalDuration * .85f, originalDuration * .9f, originalDuration});
    }

    public static DistortTimeAction easeInEaseOut(Action originalAction) {
        float originalDuration = originalAction.getDuration();
        return new DistortTimeAction(originalAction, originalDuration, new float[] {0, originalDuration * .1f, originalDuration * .9f, originalDuration});
    }

    protected DistortTimeAction(PLStateLoader stateLoader) {
        super(stateLoader);
    }

    @Override
    public void initWithStateLoader(PLStateLoader stateLoader) throws StateSaverException {
        super.initWithStateLoader(stateLoader);
        action = (Action) stateLoader.getSavable("action");
    }

    @Override
    public void saveState(PLStateSaver stateSaver) throws StateSaverException {
        super.saveState(stateSaver);
        stateSaver.putSavable("action", action);
    }

    @Override
    protected void update(float[] values) {
        // By the time this hook runs, BezierAction's timing has already set done on the final
        // tick. The wrapped action is then finished outright instead of being advanced by one last
        // delta.
        if (isDone()) {
            action.finish();
            return;
        }
        // For example, a curve value of 1.5 with the wrapped action at 1.2 elapsed gives
        // update(0.3).
        float needsToAdvance = values[0] - action.getElapsed();
        action.update(needsToAdvance);
        // If the wrapped action completes first, this action ends with it.
        if (action.isDone()) {
            setDone();
        }
    }

    @Override
    public void finish() {
        action.finish();
        super.finish();
    }

    @Override
    public void rewind() {
        // super resets firstUpdate and elapsed. The wrapped action is then rewound so the two
        // clocks start together again.
        super.rewind();
        action.rewind();
    }
}
