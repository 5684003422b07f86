package com.welronix.ui.action;

import com.welronix.system.saving.StateSaverException;
import com.welronix.system.saving.propertylist.PLStateLoader;
import com.welronix.system.saving.propertylist.PLStateSaver;
import com.welronix.util.Log;

import java.util.Arrays;
import java.util.List;

/**
 * Runs its actions one after another. The total duration is the sum of the actions' durations.
 */
public class SequenceAction extends DurationAction {
    private Action[] actions;
    /**
     * This can be smaller than actions.length after then() grows the array. Slots at or beyond
     * actionCount are null.
     */
    private int actionCount;
    private int currentActionIndex;

    public SequenceAction(List<Action> actionList) {
        super(0);
        actions = actionList.toArray(new Action[actionList.size()]);
        actionCount = actions.length;
        
        setDuration();
    }

    public SequenceAction(Action... actionList) {
        super(0);
        this.actions = new Action[actionList.length];
        this.actionCount = actionList.length;
        System.arraycopy(actionList, 0, actions, 0, actionList.length);
        
        setDuration();
    }

    protected SequenceAction(PLStateLoader stateLoader) {
        super(stateLoader);
    }
    
    @Override
    public void initWithStateLoader(PLStateLoader stateLoader) throws StateSaverException {
        super.initWithStateLoader(stateLoader);
        
        List<?> loadedActions = stateLoader.getSavedList("actions");
        actions = loadedActions.toArray(new Action[loadedActions.size()]);
        actionCount = actions.length;
        currentActionIndex = stateLoader.getInt("currentActionIndex");
        
        setDuration();
    }
    
    @Override
    public void saveState(PLStateSaver stateSaver) throws StateSaverException {
        super.saveState(stateSaver);
        
        // subList drops the unused null slots left by array growth.
        List<Action> savedActions = Arrays.asList(actions).subList(0, actionCount);
        stateSaver.putEncodedList("actions", savedActions);
        stateSaver.putInt("currentActionIndex", currentActionIndex);
    }
    
    private void setDuration() {
        duration = 0;
        for (int i = 0; i < actionCount; i++) {
            duration += actions[i].getDuration();
        }
    }

    @Override
    public void update(float deltaTime) {
        if (isDone()) {
            return;
        }

        elapsed += deltaTime;

        // Time left over when an action finishes carries into the next action within the same
        // update. Actions with zero duration can finish in a row without consuming time.
        while (currentActionIndex < actionCount) {
            Action currentAction = actions[currentActionIndex];
            float actionDuration = currentAction.getDuration();

            // If there is no time elapsing and the duration is positive, we
            // need to bail out before we (incorrectly) finish the current
            // action without ever having given it any update loops.
            if (deltaTime <= 0 && actionDuration > 0) {
                break;
            }

            // Read before the update, so the time this action consumed is its duration minus this
            // value. For example, duration 1, elapsed 0.8 and deltaTime 0.5 leave 0.3 for the next
            // action.
            float actionElapsed = currentAction.getElapsed();
            currentAction.update(deltaTime);

            if (!currentAction.isDone()) {
                // Action is not done yet, so we don't bubble this update on.
                break;
            }

            // Current action is done. Bubble up what time is left, if any...
            deltaTime -= (actionDuration - actionElapsed);

            // ...and move on to the next action.
            currentActionIndex++;
        }

        // If we got to the end of the list, we are done.
        if (currentActionIndex >= actionCount) {
            setDone();
            // Clamped because elapsed can overshoot the total by the last update's leftover time.
            elapsed = duration;
        }
    }

    @Override
    public void finish() {
        if (isDone()) {
            return;
        }

        // Immediately finish all incomplete actions.
        int i = currentActionIndex;
        while (i < actionCount) {
            actions[i].finish();
            i++;
        }
        currentActionIndex = i;

        setDone();
    }

    @Override
    public void rewind() {
        // After completion the index equals actionCount, so it is capped to the last action. Only
        // actions that have started are rewound, in reverse order. An empty sequence gives -1 and
        // rewinds nothing.
        int i = Math.min(currentActionIndex, actionCount - 1);
        while (i >= 0) {
            actions[i].rewind();
            i--;
        }
        
        currentActionIndex = 0;

        super.rewind();

        setDuration();
    }

    @Override
    public SequenceAction then(Action action) {
        // Appending after the sequence has started still works, but the duration changes while the
        // sequence is running.
        if (elapsed > 0) {
            Log.tagW("SequenceAction", "Adding an action to a SequenceAction that has already started. This may be bad juju.");
        }
        if (actionCount == actions.length) {
            // Grow to at least one slot so an empty sequence can be extended.
            Action[] newActions = new Action[Math.max(actions.length * 2, 1)];
            System.arraycopy(actions, 0, newActions, 0, actions.length);
            actions = newActions;
        }

        actions[actionCount++] = action;
        // Adjust the duration.
        setDuration();

        return this;
    }
}
