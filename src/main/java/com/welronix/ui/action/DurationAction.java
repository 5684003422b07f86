package com.welronix.ui.action;

import com.welronix.system.saving.StateSaverException;
import com.welronix.system.saving.propertylist.PLStateLoader;
import com.welronix.system.saving.propertylist.PLStateSaver;

/**
 * Base for actions that run for a fixed duration, measured in the same units as dt.
 */
public abstract class DurationAction extends Action {
    protected float elapsed;
    protected float duration;

    public DurationAction(float duration) {
        this.duration = duration;
    }

    /*
     * Called from the state loader to restore from archive
     */
    protected DurationAction(PLStateLoader stateLoader) {
        super(stateLoader);
    }

    @Override
    public void initWithStateLoader(PLStateLoader stateLoader) throws StateSaverException {
        super.initWithStateLoader(stateLoader);

        duration = stateLoader.getFloat("duration");
        elapsed = stateLoader.getFloat("elapsed");
    }

    @Override
    public void saveState(PLStateSaver stateSaver) throws StateSaverException {
        super.saveState(stateSaver);

        stateSaver.putFloat("duration", duration);
        // An elapsed time of zero is not written.
        if (elapsed > 0) {
            stateSaver.putFloat("elapsed", elapsed);
        }
    }
    
    @Override
    public void update(float dt) {
        elapsed += dt;
        // >= makes a zero duration complete on its first update. The clamp keeps elapsed from ever
        // exceeding duration.
        if (elapsed >= duration) {
            elapsed = duration;
            setDone();
        }
    }
    
    @Override
    public float getDuration() {
        return duration;
    }

    @Override
    public float getElapsed() {
        return elapsed;
    }

    /** WARNING: your update() method has to handle repeating itself as the action is restarted */
    @Override
    public void rewind() {
        elapsed = 0;
        super.rewind();
    }

    // Returns a new action that causes the animation to start slow.
    public DistortTimeAction easeIn() {
        // The wrapper keeps this action's duration and only reshapes its pace.
        return DistortTimeAction.easeIn(this);
    }
    
    // Returns a new action that causes the animation to end slow.
    public DistortTimeAction easeOut() {
        return DistortTimeAction.easeOut(this);
    }
    
    // Returns a new action that causes the animation to start and end slow.
    public DistortTimeAction easeInEaseOut() {
        return DistortTimeAction.easeInEaseOut(this);
    }

    public RepeatAction repeat(int n) {
        // Wraps this action to run n times.
        return new RepeatAction(this, n);
    }
    
    public RepeatForeverAction repeatForever() {
        return new RepeatForeverAction(this);
    }
}
