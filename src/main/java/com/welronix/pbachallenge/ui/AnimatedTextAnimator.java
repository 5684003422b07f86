/*
 * Counts an integer label from its current value to a target over 0.5 seconds by linear
 * interpolation. Each step writes the rounded value, formatted by getLabelValue, as the TEXT
 * property of a view in an AnimationSequence. setValue either snaps to the target or starts an
 * animation. update(dt) advances it, called by the owner or by the nested Action, which adapts the
 * animator to the action system and finishes when update returns false.
 */
package com.welronix.pbachallenge.ui;

import com.welronix.ui.animation.AnimatedViewInfo;
import com.welronix.ui.animation.AnimationSequence;

public class AnimatedTextAnimator {
	private static final float ANIMATION_PERIOD = 0.5f;
    private AnimatedViewInfo view;
    private AnimationSequence sequence;
    private int currentValue;
    private int initialValue;
    private int targetValue;
    /**
     * Starting at the full period means a new animator is at rest and renders its target.
     */
    private float elapsed = ANIMATION_PERIOD;
    private boolean needsUpdates;

    public void setView(AnimatedViewInfo view, AnimationSequence sequence) {
        this.view = view;
        this.sequence = sequence;
        updateText(elapsed/ANIMATION_PERIOD);
    }

    /**
     * Returns true while still animating. The frame that reaches the period clamps elapsed,
     * renders the exact target and returns false. For example, two updates of 0.3 from zero clamp
     * on the second.
     */
    public boolean update(float dt) {
        if (!needsUpdates)
            return false;
        boolean underWay = true;
        elapsed += dt;
        if (elapsed >= ANIMATION_PERIOD) {
            underWay = false;
            elapsed = ANIMATION_PERIOD;
            needsUpdates = false;
        }

        updateText(elapsed/ANIMATION_PERIOD);
        return underWay;
    }

    public static class Action extends com.welronix.ui.action.Action {
        private AnimatedTextAnimator animator;

        /**
         * The non-animated first call snaps currentValue to initialValue, so the animated second
         * call captures it as the starting point.
         */
        public Action(int initialValue, int targetValue, AnimatedViewInfo view, AnimationSequence sequence) {
            animator = new AnimatedTextAnimator();
            animator.setView(view, sequence);
            animator.setValue(initialValue, false);
            animator.setValue(targetValue, true);
        }

        @Override
        public float getDuration() {
            return ANIMATION_PERIOD;
        }

        @Override
        public float getElapsed() {
            return animator.elapsed;
        }

        @Override
        public void update(float dt) {
            if (!animator.update(dt))
                setDone();
        }
    }

    /**
     * An animated change starts from currentValue, the number now shown, so retargeting
     * mid-animation continues without a jump.
     */
    public void setValue(int value, boolean animate) {
        targetValue = value;
        if (!animate) {
            needsUpdates = false;
            elapsed = ANIMATION_PERIOD;
            updateText(1.0f);
        } else {
        	needsUpdates = true;
            initialValue = currentValue;
            elapsed = 0.0f;
        }
    }

    private void updateText(float time) {
        // For example, initial 10, target 20 and time 0.25 gives round(12.5) = 13.
        currentValue = Math.round(initialValue + (targetValue - initialValue)*time);
        if (sequence != null) {
            sequence.setProperty(view, AnimationSequence.Property.TEXT, 0, getLabelValue(currentValue));
        }
    }

    /**
     * Subclasses can override this to format the number differently.
     */
    protected String getLabelValue(int value) {
        return String.valueOf(value);
    }

    public boolean needsUpdates() {
        return needsUpdates;
    }
}
