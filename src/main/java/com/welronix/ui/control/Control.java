package com.welronix.ui.control;

import com.welronix.system.saving.StateSaverException;
import com.welronix.system.saving.propertylist.PLStateLoader;
import com.welronix.ui.View;
import com.welronix.ui.event.Touch;
import com.welronix.ui.event.TouchEvent;
import com.welronix.util.Dictionary;
import com.welronix.util.Insets;
import com.welronix.util.Point;

import java.util.HashMap;
import java.util.Map;

/**
 * Controls are a type of view that respond to touches. A control is in one of
 * the states <code>normal</code>, <code>focused</code>, <code>clicked</code>
 * or <code>disabled</code>, each of which may be combined with
 * <code>selected</code>.
 * 
 * <h4>States</h4>
 * 
 * The possible states are:
 * <ul>
 * <li>normal</li>
 * <li>focused</li>
 * <li>clicked</li>
 * <li>disabled</li>
 * <li>selected</li>
 * <li>focused and selected</li>
 * <li>clicked and selected</li>
 * <li>disabled and selected</li>
 * </ul>
 * Per-state attributes can be loaded from a "states" dictionary, keyed by
 * state name. A state without its own attributes inherits from its super
 * state (see {@link #getSuperState(int)}).
 */

public abstract class Control extends View {

    /** One of the possible {@link #getState()}s. */
    public static final int STATE_NORMAL = 0;
    /** One of the possible {@link #getState()}s. */
    public static final int STATE_FOCUSED = 1;
    /** One of the possible {@link #getState()}s. */
    public static final int STATE_CLICKED = 2;
    /** One of the possible {@link #getState()}s. */
    public static final int STATE_DISABLED = 3;
    /**
     * One of the possible {@link #getState()}s -- this is actually just an orVal
     * you can use in combination with another state.
     */
    public static final int STATE_SELECTED = 4;

    /**
     * States fit in three bits: the low two hold normal, focused, clicked or disabled (0-3) and
     * bit 4 is selected, so every valid state is in 0..7.
     */
    public static final int STATE_COUNT = 8;

    /**
     * Maps the keys of a "states" dictionary to state values. setupState ignores any key not
     * listed here.
     */
    private static final Map<String, Integer> defaultStateNameDict = new HashMap<String, Integer>();
    static {
        defaultStateNameDict.put("normal", STATE_NORMAL);
        defaultStateNameDict.put("selected", STATE_SELECTED);
        defaultStateNameDict.put("focused", STATE_FOCUSED);
        defaultStateNameDict.put("focusedSelected", STATE_FOCUSED | STATE_SELECTED);
        defaultStateNameDict.put("clicked", STATE_CLICKED);
        defaultStateNameDict.put("clickedSelected", STATE_CLICKED | STATE_SELECTED);
        defaultStateNameDict.put("disabled", STATE_DISABLED);
        defaultStateNameDict.put("disabledSelected", STATE_DISABLED | STATE_SELECTED);
    }
    /**
     * A scratch point shared by every control's touch handlers, so touch events allocate no Point.
     * It is overwritten on each use.
     */
    private static final Point tmpPoint = new Point(0, 0);

    private int state;

    protected Control() {
        // Nothing to do
    }

    protected Control(PLStateLoader stateLoader) {
        super(stateLoader);
    }

    @Override
    public void initWithStateLoader(PLStateLoader stateLoader) throws StateSaverException {
        super.initWithStateLoader(stateLoader);
        // A missing "states" dictionary is allowed; setupState does nothing when it is null.
        setupState(stateLoader.getDictionary("states"));
    }

    /** Loads the per-state dictionaries, keyed by state name, when loading from a plist file. */
    protected void setupState(Dictionary stateDictionaries) {
        if (stateDictionaries != null) {
            for (String key : stateDictionaries.keySet()) {
                Dictionary stateDict = stateDictionaries.getDictionary(key);
                if (stateDict != null) {
                    // Names with no entry (unknown states) are skipped rather than reported.
                    Integer state = defaultStateNameDict.get(key);
                    if (state != null)
                        loadStateDictionary(stateDict, normalizeState(state));
                }
            }
        }
    }

    /**
     * Gets the current state of this control. The state is zero or more of the
     * STATE_ constants or'd together.
     */
    public int getState() {
        return state;
    }

    /**
     * Sets the current state of this control. The state is zero or more of the
     * STATE_ constants or'd together.
     */
    public void setState(int state) {
        int oldState = this.state;
        if (state != oldState) {
            this.state = state;
            stateChanged(oldState, state);
        }
    }

    /**
     * Each step removes one modifier, so repeated calls always end at normal. For example,
     * clickedSelected (6) gives 5 (focusedSelected), then 4 (selected), then 0 (normal); disabled
     * (3) gives 0. Normal maps to itself.
     */
    protected int getSuperState(int state) {
        // Clicked state inherits from focused state; focused and disabled
        // inherit from the same state without them; selected from normal.
        state = normalizeState(state);
        // The low two bits hold the base state; the selected bit is kept through the masks below.
        switch (state & 3) {
        case STATE_CLICKED:
            return (state & ~STATE_CLICKED) | STATE_FOCUSED;
        case STATE_FOCUSED:
            return (state & ~STATE_FOCUSED);
        case STATE_DISABLED:
            return (state & ~STATE_DISABLED);
        }
        if ((state & STATE_SELECTED) != 0)
            return (state & ~STATE_SELECTED);
        return STATE_NORMAL;
    }

    /** True if the control is currently focused. */
    public boolean getFocused() {
        // The selected bit is ignored, so focusedSelected also counts as focused.
        return (state & (~STATE_SELECTED)) == STATE_FOCUSED;
    }

    /**
     * Sets the current focus state of this Control. This is useful for when a
     * Control needs to be programmatically put into the focused state for some
     * reason.
     */
    public void setFocused(boolean newFocused) {
        // Focusing replaces clicked or disabled but keeps selected. Unfocusing clears only a
        // focused state, so it never undoes clicked or disabled.
        if (newFocused)
            setState((state & STATE_SELECTED) | STATE_FOCUSED);
        else if (getFocused())
            setState(state & STATE_SELECTED);
    }

    /** True if the control is currently "clicked". */
    public boolean getClicked() {
        return (state & (~STATE_SELECTED)) == STATE_CLICKED;
    }

    /**
     * Sets the current clicked state of this Control. This is useful for when a
     * Control needs to be programmatically put into the clicked state for some
     * reason.
     */
    public void setClicked(boolean newClicked) {
        if (newClicked)
            setState((state & STATE_SELECTED) | STATE_CLICKED);
        else if (getClicked())
            setState(state & STATE_SELECTED);
    }

    /** True if the control is currently disabled. */
    public boolean getDisabled() {
        return (state & (~STATE_SELECTED)) == STATE_DISABLED;
    }

    /**
     * Sets the current disabled state of this Control. A disabled Control does
     * not respond to touches.
     */
    public void setDisabled(boolean newDisabled) {
        if (newDisabled)
            setState((state & STATE_SELECTED) | STATE_DISABLED);
        else if (getDisabled())
            setState(state & STATE_SELECTED);
    }

    /** True if the control is currently selected. */
    public boolean getSelected() {
        return (state & STATE_SELECTED) != 0;
    }

    /**
     * Sets the current selected state of this Control. This is useful for when a
     * Control needs to be programmatically put into the selected state for some
     * reason.
     */
    public void setSelected(boolean newSelected) {
        // Only the selected bit changes; the base state is kept.
        if (newSelected)
            setState((state | STATE_SELECTED));
        else
            setState(state & ~STATE_SELECTED);
    }

    /**
     * p is in this view's coordinates, and both edges count as inside. The padding widens the
     * bounds: width 100 with left and right padding of 10 accepts x from -10 to 110.
     */
    private boolean isPointWithin(Point p) {
        if (p == null)
            return false;
        float x = p.x, y = p.y;
        float left = 0.0f, top = 0.0f;
        float right = getWidth(), bottom = getHeight();
        Insets touchAreaPadding = getTouchAreaPadding();
        if (touchAreaPadding != null) {
            left -= touchAreaPadding.left;
            top -= touchAreaPadding.top;
            right += touchAreaPadding.right;
            bottom += touchAreaPadding.bottom;
        }
        return x >= left && x <= right && y >= top && y <= bottom;
    }

    @Override
    public boolean touchBegan(Touch touch, TouchEvent event) {
        // A disabled control returns false, so it does not claim the touch.
        if (!getDisabled()) {
            setClicked(true);
            return true;
        }
        return false;
    }

    @Override
    public boolean touchMoved(Touch touch, TouchEvent event) {
        if (!getDisabled()) {
            // Dragging outside the bounds clears clicked, and dragging back sets it again. The
            // touch stays claimed either way.
            setClicked(isPointWithin(touch.getPositionInView(this, tmpPoint)));
            return true;
        }
        return false;
    }

    @Override
    public boolean touchEnded(Touch touch, TouchEvent event) {
        if (!getDisabled()) {
            // Clicked is cleared before click() runs, so stateChanged sees the release before the
            // click handler does.
            setClicked(false);
            if (isPointWithin(touch.getPositionInView(this, tmpPoint))) {
                return click();
            } else {
                // A release outside the bounds is still reported as handled, but click() is not
                // called.
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean touchCanceled(Touch touch, TouchEvent event) {
        // This runs even when the control is disabled. setClicked(false) changes nothing unless
        // the control is clicked.
        setClicked(false);
        return true;
    }

    /**
     * Called when this control has been clicked (i.e., it was pressed and
     * released within the bounds of the control).
     * 
     * @return True if the click was handled, false if it wasn't.
     */
    public boolean click() {
        return false;
    }

    /**
     * Called only when setState gets a value different from the current one.
     */
    protected abstract void stateChanged(int oldState, int newState);

    protected void loadStateDictionary(Dictionary dictionary, int state) {
    }

    /**
     * Values outside 0..7, such as 8 or -1, become normal.
     */
    protected int normalizeState(int state) {
        // Any combination of the STATE_ constants is valid; anything else becomes normal
        if (state >= STATE_NORMAL && state < STATE_COUNT)
            return state;
        return STATE_NORMAL;
    }

    @Override
    protected boolean shouldSaveChildren() {
        return false;
    }
}
