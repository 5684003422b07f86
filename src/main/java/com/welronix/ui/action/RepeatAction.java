/*
 * Plays a wrapped action a set number of times in a row. Each frame's time is fed to the current
 * pass; when that time runs past the pass's end, the action is rewound and the leftover time is
 * carried into the next pass. loopIdx counts finished passes and previousTime sums their
 * durations, so getElapsed and getDuration describe the whole repetition. saveState and
 * initWithStateLoader store these counters with the wrapped action, so a save can resume
 * mid-repeat.
 */
package com.welronix.ui.action;

import com.welronix.system.saving.StateSaverException;
import com.welronix.system.saving.propertylist.PLStateLoader;
import com.welronix.system.saving.propertylist.PLStateSaver;

public class RepeatAction extends Action {
    private Action loop;
    private int loopIdx;
    private int loopCount;
    private float previousTime;

    public RepeatAction(Action loop, int loopCount) {
        this.loop = loop;
        this.loopCount = loopCount;

        // Each pass must take time, because the carry-over loop in update only ends by using up
        // deltaTime pass by pass or by running out of passes.
        if (loop.getDuration() <= 0)
            throw new IllegalArgumentException("Actions must have non-zero durations to be repeated.");
        // A count of 0 is allowed, and the action finishes on its first update without playing a pass.
        if (loopCount < 0)
            throw new IllegalArgumentException("Repeat action created with negative repeats.");
    }
    
    protected RepeatAction(PLStateLoader loader){
        super(loader);
    }

    @Override
    public void initWithStateLoader(PLStateLoader loader) throws StateSaverException {
        super.initWithStateLoader(loader);
        
        loop = (Action)loader.getSavable("loop");
        loopCount = loader.getInt("loopCount");
        loopIdx = loader.getInt("loopIdx");
        previousTime = loader.getFloat("previousTime");
    }

    @Override
    public void saveState(PLStateSaver saver) throws StateSaverException {
        super.saveState(saver);
        
        saver.putSavable("loop", loop);
        saver.putInt("loopCount", loopCount);
        saver.putInt("loopIdx", loopIdx);
        saver.putFloat("previousTime", previousTime);
    }
    
    @Override
    public void update(float deltaTime) {
        if (isDone())
            return;
        if (loopIdx >= loopCount){
            setDone();
            return;
        }
        
        float duration = loop.getDuration();
        // Time left is measured before this frame's update, so it reflects where the pass stood
        // when the frame began.
        float timeLeft = duration - loop.getElapsed();
        
        loop.update(deltaTime);
        // With a duration of 1, elapsed 0.8 and deltaTime 0.5, timeLeft is 0.2. One pass is
        // counted, 0.3 carries into a rewound pass, and the loop stops because 0.3 is not above 1.
        // A deltaTime exactly equal to timeLeft leaves the pass at its end without rewinding.
        while (deltaTime > timeLeft){
            loopIdx++;
            previousTime += duration;
            if (loopIdx >= loopCount){
                setDone();
                return;
            }
            deltaTime -= timeLeft;
            loop.rewind();
            loop.update(deltaTime);
            timeLeft = duration;
        }
    }
    
    @Override
    public float getDuration() {
        // Sums the finished passes and all remaining ones, including the current pass. For
        // example, duration 2, count 3, one pass done gives 2 + 2×2 = 6.
        return previousTime + loop.getDuration()*(loopCount-loopIdx);
    }

    @Override
    public void rewind() {
        loop.rewind();
        loopIdx = 0;
        previousTime = 0;
        super.rewind();
    }

    @Override
    public void finish() {
        // Each remaining pass is played to its end, so whatever every pass's finish does still
        // happens the full number of times. A count of 0 plays no pass.
        if (loopIdx < loopCount){
            // The pass in progress is finished without a rewind so its current state carries
            // through; later passes start from a rewind.
            loop.finish();
            loopIdx++;
        }
        while (loopIdx < loopCount){
            loop.rewind();
            loop.finish();
            loopIdx++;
        }
        setDone();
    }

    @Override
    public float getElapsed() {
        // Adds the finished passes' time to how far the current pass has got.
        return previousTime + loop.getElapsed();
    }

}
