/*
 * Repeats a wrapped action with no end, using the same carry-over as a counted repeat: leftover
 * frame time after a pass ends goes into the rewound action. It only stops through finish, which
 * completes the current pass and marks itself done. It reports infinite duration and zero elapsed
 * time.
 */
package com.welronix.ui.action;

import com.welronix.system.saving.StateSaverException;
import com.welronix.system.saving.propertylist.PLStateLoader;
import com.welronix.system.saving.propertylist.PLStateSaver;

public class RepeatForeverAction extends Action {
    private Action loop;

    public RepeatForeverAction(Action loop) {
        this.loop = loop;
        
        if (loop.getDuration() == 0)
            throw new IllegalArgumentException("Actions must have non-zero durations to be repeated forever.");
    }
    
    protected RepeatForeverAction(PLStateLoader loader){
        super(loader);
    }

    @Override
    public void initWithStateLoader(PLStateLoader loader) throws StateSaverException {
        super.initWithStateLoader(loader);

        loop = (Action)loader.getSavable("loop");
    }

    @Override
    public void saveState(PLStateSaver saver) throws StateSaverException {
        super.saveState(saver);

        saver.putSavable("loop", loop);
    }
    
    @Override
    public void update(float deltaTime) {
        if (isDone())
            return;
        
        float duration = loop.getDuration();
        float timeLeft = duration - loop.getElapsed();
        
        loop.update(deltaTime);
        // For example, with duration 1, elapsed 0.9 and deltaTime 0.3, the loop rewinds once and
        // updates the fresh pass with 0.2.
        while (deltaTime > timeLeft){
            deltaTime -= timeLeft;
            loop.rewind();
            loop.update(deltaTime);
            timeLeft = duration;
        }
    }
    
    @Override
    public float getDuration() {
        // Infinite, because no pass count ever ends this action.
        return Float.POSITIVE_INFINITY;
    }

    @Override
    public void rewind() {
        loop.rewind();
        super.rewind();
    }

    @Override
    public void finish() {
        // Only the current pass is finished, since there is no count of further passes to play
        // out.
        loop.finish();
        setDone();
    }

    @Override
    public float getElapsed() {
        // Always zero, since progress across endless passes is not tracked.
        return 0;
    }

}
