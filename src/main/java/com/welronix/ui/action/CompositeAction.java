/*
 * Runs several actions in parallel as one action whose duration is the longest child duration.
 * Each update adds dt to the composite's elapsed time. Every unfinished child is then either
 * finished, once elapsed has passed that child's duration, or handed the same dt. The composite
 * becomes done after a tick that leaves no child running. Children occupy the first actionCount
 * slots of a growable array, which and() enlarges when full, and only those slots are saved.
 */
package com.welronix.ui.action;

import com.welronix.system.saving.StateSaverException;
import com.welronix.system.saving.propertylist.PLStateLoader;
import com.welronix.system.saving.propertylist.PLStateSaver;
import com.welronix.util.Log;

import java.util.Arrays;
import java.util.Collection;
import java.util.List;

public class CompositeAction extends DurationAction {
    private int actionCount;
    private Action[] actions;

    public CompositeAction(Action... actions) {
        super(0);
        this.actions = new Action[actions.length];
        actionCount = actions.length;
        // The caller's array is copied, so later changes to it do not affect this composite.
        System.arraycopy(actions, 0, this.actions, 0, actions.length);
        setDuration();
    }

    public CompositeAction(Collection<Action> actions) {
        super(0);
        this.actions = actions.toArray(new Action[actions.size()]);
        actionCount = this.actions.length;
        setDuration();
    }

    /*
     * Called from the state loader to restore from an archive
     */
    protected CompositeAction(PLStateLoader stateLoader) {
        super(stateLoader);
    }

    @SuppressWarnings("unchecked")
    @Override
    public void initWithStateLoader(PLStateLoader stateLoader) throws StateSaverException {
        super.initWithStateLoader(stateLoader);

        // The restored array is exactly as long as the saved list. setDuration then replaces the
        // duration that super loaded with one recomputed from the children.
        List<Action> actionList = stateLoader.getSavedList("actions");
        actions = actionList.toArray(new Action[actionList.size()]);
        actionCount = actions.length;
        setDuration();
    }

    @Override
    public void saveState(PLStateSaver stateSaver) throws StateSaverException {
        super.saveState(stateSaver);

        // subList drops the unused null slots left after and() grew the array.
        List<Action> actionList = Arrays.asList(actions).subList(0, actionCount);
        stateSaver.putEncodedList("actions", actionList);
    }
    
    private void setDuration() {
        // For children of 0.5, 2.0 and 1.0 seconds the result is 2.0. With no children it stays 0.
        duration = 0;
        for (int i = 0; i < actionCount; i++) {
            float actionDuration = actions[i].getDuration();
            if (duration < actionDuration) {
                duration = actionDuration;
            }
        }
    }

    @Override
    public void update(float dt) {
        if (!isDone()) {
            elapsed += dt;
            boolean done = true;
            for (int i = 0; i < actionCount; i++) {
                Action a = actions[i];
                if (a.isDone()) {
                    continue;
                }

                // The comparison is strict: with a child of duration 1.0 and steps of 0.4, the
                // child is updated at elapsed 0.4 and 0.8 and finished at 1.2. At exactly 1.0 it
                // would still be updated.
                if (elapsed > a.getDuration()) {
                    a.finish();
                } else {
                    a.update(dt);
                    // A child updated this tick keeps the composite running, even if it completed
                    // during that update. The composite then becomes done on the next tick.
                    done = false;
                }
            }

            if (done) {
                setDone();
            }

            // Elapsed is clamped so getElapsed never reports more than the longest child duration.
            if (elapsed > duration) {
                elapsed = duration;
            }
        }
    }

    @Override
    public void finish() {
        if (!isDone()) {
            for (int i = 0; i < actionCount; i++) {
                actions[i].finish();
            }
            setDone();
        }
    }

    @Override
    public void rewind() {
        // Children are rewound before this composite's own elapsed time is reset, and the duration
        // is then recomputed from their current values.
        for (int i = 0; i < actionCount; i++) {
            actions[i].rewind();
        }
        super.rewind();
        setDuration();
    }

    @Override
    public float getDuration() {
        return duration;
    }

    @Override
    public float getElapsed() {
        return elapsed;
    }

    @Override
    public CompositeAction and(Action newAction) {
        // Any positive elapsed time means at least one update has already run.
        if (elapsed > 0) {
            Log.tagW("CompositeAction", "Adding an action to a CompositeAction that has already started. This may be bad juju.");
        }
        if (actionCount == actions.length) {
            Action[] oldActions = actions;
            // grow to at least one slot, an empty array would stay empty when doubled
            actions = new Action[Math.max(1, oldActions.length*2)];
            System.arraycopy(oldActions, 0, actions, 0, oldActions.length);
        }
        actions[actionCount++] = newAction;
        // A child added later can extend the composite's duration if it is longer than every
        // existing child.
        setDuration();
        return this;
    }
}
