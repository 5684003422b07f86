/*
 * Animation button locked to switch behavior whose thumb can also be dragged between its two ends.
 * The ends come from the thumb's position at the start and end of the prototype sequence
 * ("down2selected", else "up2selected"), and thumbPosition runs from 0 (unselected) to 1
 * (selected). A press records its point; a move beyond a threshold turns it into a drag that
 * projects the finger onto the thumb's axis and rewrites the shown pose by sampling the prototype.
 * On release the midpoint decides the new state, and the transition sequence starts at the time
 * matching where the thumb was left.
 */
package com.welronix.pbachallenge.views;

import com.welronix.pbachallenge.ui.PBAAnimationButton;
import com.welronix.system.saving.propertylist.PLStateLoader;
import com.welronix.ui.animation.AnimatedViewInfo;
import com.welronix.ui.animation.Animation;
import com.welronix.ui.animation.AnimationSequence;
import com.welronix.ui.control.AbstractButton;
import com.welronix.ui.event.Touch;
import com.welronix.ui.event.TouchEvent;
import com.welronix.util.Point;

/**
 * <p>
 * A special type of {@link AnimationButton} modeled on {@link AbstractButton.Behavior#SWITCH}, but which can be dragged
 * along its axis to have more specific "on" and "off" behavior.
 * </p>
 * 
 */
public class Switch extends PBAAnimationButton {
    /**
     * Fraction of the larger dimension a touch must move to become a drag; for a 70x28 switch,
     * more than 10 units.
     */
    private static final float TAP_THRESHOLD = 1.0f / 7f;
    /**
     * One scratch point shared by all instances, reused by each touch move.
     */
    private static final Point tempPoint = new Point();

    private boolean draggingThumb;
    private boolean selectedOnDown;
    private Point unselectedThumbPos;
    private Point selectedThumbPos;
    private float thumbPosition;
    private Point downPoint = new Point();

    public Switch(Animation animation) {
        super(animation);
        setBehavior(AbstractButton.Behavior.SWITCH);
    }

    public Switch(PLStateLoader psl) {
        super(psl);
    }

    public Switch(String xmlName) {
        super(xmlName);
        setBehavior(AbstractButton.Behavior.SWITCH);
    }

    @Override
    public void setBehavior(AbstractButton.Behavior behavior) {
        // Ignores the argument, so the behavior is always SWITCH.
        super.setBehavior(AbstractButton.Behavior.SWITCH);
    }

    @Override
    protected void setupNode() {
        super.setupNode();

        AnimationSequence sequence = getPrototypeSequence();
        float endTime = sequence.getDuration();
        AnimatedViewInfo thumb = getAnimation().getView("thumb");
        // Thumb position at time 0 is the unselected end; at the sequence's end it is the selected
        // end.
        unselectedThumbPos = new Point(sequence.getFloatProperty(thumb, AnimationSequence.Property.POSITION_X, 0),
                sequence.getFloatProperty(thumb, AnimationSequence.Property.POSITION_Y, 0));
        selectedThumbPos = new Point(sequence.getFloatProperty(thumb, AnimationSequence.Property.POSITION_X, endTime),
                sequence.getFloatProperty(thumb, AnimationSequence.Property.POSITION_Y, endTime));
    }

    @Override
    protected void stateChanged(int oldState, int newState) {
        // Keeps the thumb at the end matching the new state.
        thumbPosition = (newState & STATE_SELECTED) == STATE_SELECTED ? 1 : 0;
        super.stateChanged(oldState, newState);
    }

    @Override
    public boolean touchBegan(Touch touch, TouchEvent ev) {
        if (super.touchBegan(touch, ev)) {
            draggingThumb = false;
            selectedOnDown = getSelected();
            touch.getPositionInView(this, downPoint);
            return true;
        }
        return false;
    }

    @Override
    public boolean touchMoved(Touch touch, TouchEvent ev) {
        if (getDisabled()) {
            return false;
        }

        if (draggingThumb) {
            Point time1Pos, time0Pos;
            // time1Pos is the end the thumb started at and time0Pos the opposite end, so <dx, dy>
            // points in the toggling direction.
            if (selectedOnDown) {
                time1Pos = selectedThumbPos;
                time0Pos = unselectedThumbPos;
            } else {
                time1Pos = unselectedThumbPos;
                time0Pos = selectedThumbPos;
            }

            Point pos = tempPoint;
            touch.getPositionInView(this, pos);
            float x = pos.x - downPoint.x;
            float y = pos.y - downPoint.y;
            float dx = time0Pos.x - time1Pos.x;
            float dy = time0Pos.y - time1Pos.y;

            // project <x, y> onto <dx, dy>
            float fraction = (x * dx + y * dy) / (dx * dx + dy * dy);
            // Clamped to the segment; e.g. ends (0,0) and (40,0) with a drag of (30,5) give
            // 1200/1600 = 0.75.
            if (fraction > 1) {
                fraction = 1;
            } else if (fraction < 0) {
                fraction = 0;
            }

            // Converts to the selected scale: a 0.75 drag from selected gives thumbPosition 0.25.
            if (selectedOnDown)
                thumbPosition = 1 - fraction;
            else
                thumbPosition = fraction;

            // While a transition plays, the position is stored but the pose is not rewritten.
            if (!inTransition) {
                AnimationSequence sequence = view.getSequence();
                changeThumbPositionInSequence(sequence);
            }
            return true;
        } else {
            Point pos = tempPoint;
            touch.getPositionInView(this, pos);
            float dx = pos.x - downPoint.x;
            float dy = pos.y - downPoint.y;
            float distance = (float) Math.sqrt(dx * dx + dy * dy);
            float dim = Math.max(getWidth(), getHeight());
            // Below the threshold the touch still counts as a tap and goes to the superclass.
            if (distance > TAP_THRESHOLD * dim) {
                setClicked(true);
                draggingThumb = true;
                // The drag is measured from where it crossed the threshold, not from the original
                // press.
                downPoint.set(pos);
            }
        }

        return super.touchMoved(touch, ev);
    }

    @Override
    public boolean touchEnded(Touch touch, TouchEvent ev) {
        if (draggingThumb) {
            boolean selectedNow = thumbPosition >= .5f;
            // A drag ending back at the exact starting end needs no transition and no click
            // notification.
            if (selectedOnDown == selectedNow && (thumbPosition == 1 || thumbPosition == 0)) {
                setClicked(false);
                return true; // nothing to do next
            }

            if (selectedNow) {
                AnimationSequence sequence = getTransitionSequence(true);
                inTransition = true;
                setSelected(true);
                if (sequence != null) {
                    setSequence(sequence, 4);
                    // Starts partway, e.g. duration 0.4 and thumbPosition 0.75 begin at 0.3, so
                    // only the remaining motion plays.
                    view.setCurrentTime(sequence.getDuration() * thumbPosition);
                }
            } else {
                AnimationSequence sequence = getTransitionSequence(false);
                inTransition = true;
                setSelected(false);
                if (sequence != null) {
                    setSequence(sequence, 4);
                    // The deselect transition runs the other way, so thumbPosition 0.2 starts it
                    // at 80% of its duration.
                    view.setCurrentTime(sequence.getDuration() * (1 - thumbPosition));
                }
            }
            thumbPosition = selectedNow ? 1 : 0;
            setClicked(false);

            // Listeners hear a click only when the drag actually changed the state.
            if (selectedNow != selectedOnDown) {
                notifyClicked();
            }
            return true;
        }
        return super.touchEnded(touch, ev);
    }

    private AnimationSequence getTransitionSequence(boolean selected) {
        Animation a = getAnimation();
        AnimationSequence sequence = null;
        if (selected) {
            sequence = a.getSequence("down2selected");
            if (sequence == null) {
                sequence = a.getSequence("up2selected");
            }
            if (sequence == null) {
                sequence = a.getSequence("selected");
            }
        } else {
            sequence = a.getSequence("downSelected2up");
            if (sequence == null) {
                sequence = a.getSequence("selected2up");
            }
        }

        // Both lookup orders fall back to "up".
        if (sequence == null) {
            sequence = a.getSequence("up");
        }
        return sequence;
    }

    @Override
    public boolean touchCanceled(Touch touch, TouchEvent ev) {
        setClicked(false);
        // A canceled touch snaps the thumb back to the end matching the current state.
        thumbPosition = getSelected() ? 1 : 0;
        AnimationSequence sequence = view.getSequence();
        changeThumbPositionInSequence(sequence);
        return true;
    }

    /**
     * Writes keyframe 0 of each property the prototype animates (more than one keyframe) with its
     * value at thumbPosition times the duration; e.g. 0.5 of 0.4 samples at 0.2. Properties with a
     * single keyframe stay as they are.
     */
    private void changeThumbPositionInSequence(AnimationSequence sequence) {
        AnimationSequence prototypeSequence = getPrototypeSequence();
        float time = thumbPosition * prototypeSequence.getDuration();
        Iterable<AnimatedViewInfo> views = prototypeSequence.getViews();
        for (AnimatedViewInfo view : views) {
            for (AnimationSequence.Property property : AnimationSequence.Property.values()) {
                if (prototypeSequence.getCountOfKeyFrames(view, property) > 1) {
                    switch (property.getType()) {
                    case FLOAT:
                        sequence.setProperty(view, property, 0, prototypeSequence.getFloatProperty(view, property,
                                time));
                        break;
                    case STRING:
                        sequence.setProperty(view, property, 0, prototypeSequence.getStringProperty(view, property,
                                time));
                        break;
                    case INT:
                        sequence.setProperty(view, property, 0, prototypeSequence.getIntProperty(view, property, time));
                        break;
                    case ACTION:
                        sequence.setProperty(view, property, 0, prototypeSequence.getActionProperty(view, property,
                                time));
                        break;
                    }
                }
            }
        }
    }

    protected AnimationSequence getPrototypeSequence() {
        Animation a = getAnimation();
        AnimationSequence prototypeSequence = a.getSequence("down2selected");
        if (prototypeSequence == null)
            prototypeSequence = a.getSequence("up2selected");
        return prototypeSequence;
    }

    @Override
    protected void setSequence(AnimationSequence sequence, int loopBehavior) {
        // A zero-duration sequence is a still pose, so it first receives the current thumb pose.
        if (sequence.getDuration() == 0) {
            changeThumbPositionInSequence(sequence);
        }
        super.setSequence(sequence, loopBehavior);
    }
}
