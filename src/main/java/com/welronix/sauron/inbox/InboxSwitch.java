/*
 * A sliding on/off control built from three image views (background, overlay and thumb) whose
 * images, thumb insets and background offset come, per control state, from a layout style
 * dictionary. One float, percent (0 is off, 1 is on), drives the layout. Dragging sets percent
 * directly from the finger's horizontal travel. Taps and calls to setSelected flip the selected
 * flag and let update() glide percent toward 0 or 1. Each lookup for a state falls back through
 * its super states to the normal state, then to empty defaults.
 */
package com.welronix.sauron.inbox;

import com.welronix.system.layout.Layout;
import com.welronix.ui.Image;
import com.welronix.ui.control.Control;
import com.welronix.ui.event.Touch;
import com.welronix.ui.event.TouchEvent;
import com.welronix.ui.view.ImageView;
import com.welronix.util.Dictionary;
import com.welronix.util.Insets;
import com.welronix.util.NotificationCenter;
import com.welronix.util.Point;

/**
 * A sliding on/off switch control whose images are loaded from a layout style.
 */
class InboxSwitch extends Control
{
    /**
     * Posted to the default notification center, with this switch as the object, when setSelected
     * changes the value or a finished drag lands on the other side.
     */
    public static final String SELECTED_CHANGED_NOTIFICATION = "controlSelectedChanged";
    
    /**
     * Percent change per unit of dt while animating; at 5, a full travel from 0 to 1 takes dt
     * summing to 0.2.
     */
    private static final float ANIMATE_SPEED = 5f;
    
    private ImageView sliderBackground;
    private ImageView overlay;
    private ImageView thumb;
    
    /**
     * Both points are static, so every switch instance shares the recorded touch-down position and
     * the scratch point used while moving.
     */
    private static final Point downPoint = new Point(0,0);
    private static final Point TEMP_POINT = new Point(0,0);
    /**
     * sliding latches once horizontal travel passes width/7 and stays set until the next touch
     * begins. clickRangeExceeded latches once travel on either axis passes width/4. downState is
     * the selection at touch-down.
     */
    private boolean sliding, downState, clickRangeExceeded;
    
    private String style;
    private float percent;
    private boolean animating;
    
    /**
     * One slot per control state index; a slot stays null until loadStateDictionary fills it, and
     * the getters then fall back to the super state.
     */
    private State[] states = new State[STATE_COUNT];
    
    private static final Insets INSETS_INT_ZERO = new Insets();
    private static final Point POINT_INT_ZERO = new Point(0, 0);
    
    private static class State
    {
        Image sliderBackgroundImage;
        Image overlayImage;
        Image thumbImage;
        Insets thumbInsets;
        Point backgroundOffset;
    }
    
    /**
     * Keys missing from the dictionary leave the matching field null, which the getters treat as
     * inheriting from the super state.
     */
    protected void loadStateDictionary(Dictionary d, int state)
    {
        states[state] = new State();
        states[state].sliderBackgroundImage = d.getImage("sliderBackground");
        states[state].overlayImage = d.getImage("overlay");
        states[state].thumbImage = d.getImage("thumb");
        states[state].thumbInsets = d.getInsets("thumbInsets");
        states[state].backgroundOffset = d.getPoint("backgroundOffset");
    }

    public InboxSwitch()
    {
        this("marketing.InboxView.switch");
    }

    public InboxSwitch(String s)
    {
        style = s;
        
        sliderBackground = new ImageView();
        overlay = new ImageView();
        thumb = new ImageView();
        
        addSubview(sliderBackground);
        sliderBackground.setSize(0, 0);
        
        addSubview(overlay);
        addSubview(thumb);
        thumb.setSize(0, 0);
        
        setupNode();
        
        setClippingEnabled(true);
        setExclusiveTouch(true);
    }
    
    private void setupNode()
    {
        // The "states" child of the named style is handed to setupState, and the normal-state
        // overlay image is set before sizeToFit runs.
        Dictionary root = Layout.getDefaultProperties().getChildDictionary(style, false);
        setupState(root.getDictionary("states"));
        overlay.setImage(getOverlayForState(STATE_NORMAL));
        
        sizeToFit();
        // Runs after sizeToFit because the thumb and background positions are computed from the
        // control's current width and height.
        updateControlForState(STATE_NORMAL);
    }
    
    protected void stateChanged(int oldState, int newState)
    {
        updateControlForState(newState);
    }
    
    public boolean touchBegan(Touch touch, TouchEvent event)
    {
        // Later moves measure their travel from this point and this selection, and the drag flags
        // from any earlier touch are cleared.
        touch.getPositionInView(this, downPoint);
        downState = getSelected();
        clickRangeExceeded = false;
        sliding = false;
        super.touchBegan(touch, event);
        return true;
    }
    
    public boolean touchMoved(Touch touch, TouchEvent event)
    {
        Point p = TEMP_POINT;
        touch.getPositionInView(this, p);
        
        int xChange = (int)(p.x - downPoint.x);
        int yChange = (int)(p.y - downPoint.y);
        final int width = (int) getWidth();
        // The thresholds scale with the control: for a width of 70, sliding starts past 10 pixels
        // horizontally, and a tap stops counting as a click past 17 pixels on either axis.
        final int startSlideThreshold = width/7;
        final int clickThreshold = width / 4;
        
        if (Math.abs(xChange) > clickThreshold || Math.abs(yChange) > clickThreshold) {
            clickRangeExceeded = true;
        }
        if (Math.abs(xChange) > startSlideThreshold)
        {
            sliding = true;
        }
        
        if (sliding)
        {
            Insets insets = getThumbInsetsForState(getState());
            // Slide is the thumb's travel range across the overlay between the insets; for
            // example, overlay 100, insets 4 and 4, and thumb 30 give 62.
            int slide = (int)(overlay.getWidth()-insets.left-insets.right-thumb.getWidth());
            if(downState)
            {
                // Starting from on, percent is still 1 when travel reaches -startSlideThreshold,
                // so the thumb does not jump: with threshold 10 and slide 40, xChange -30 gives
                // -20/40 + 1 = 0.5. Values outside 0..1 are clamped in setPercent.
                setPercent((float) (xChange + startSlideThreshold) / slide + 1);
            }
            else
            {
                // Starting from off, xChange 30 with threshold 10 and slide 40 gives 20/40 = 0.5.
                setPercent((float) (xChange - startSlideThreshold) / slide);
            }
        }
        return true;
    }

    public boolean touchEnded(Touch touch, TouchEvent event)
    {
        super.touchEnded(touch, event);
        // A touch that stayed inside the click range counts as a tap and toggles with animation,
        // even if a short slide has already moved the thumb, since width/7 is below width/4.
        if (!clickRangeExceeded)
        {
            setSelected(!getSelected(), true);
        }
        else if (sliding)
        {
            // After a drag, the thumb settles on the nearer side, with percent 0.5 or more meaning
            // on. super.setSelected is called directly, so the override cannot post a second
            // notification. A drag that left the click range without ever sliding changes nothing.
            setAnimating(true);
            boolean newSelected = percent >= .5f;
            if(newSelected != getSelected())
            {
                super.setSelected(newSelected);
                NotificationCenter.getDefaultCenter().postNotification(SELECTED_CHANGED_NOTIFICATION, this);
            }
        }
        return true;
    }

    public boolean touchCanceled(Touch touch, TouchEvent event)
    {
        // The thumb returns to where it was at touch-down and any animation stops; the selected
        // flag is left as it was, since a drag changes it only in touchEnded.
        if(downState)
        {
            setPercent(1);
        }
        else
        {
            setPercent(0);
        }
        setAnimating(false);
        super.touchCanceled(touch, event);
        return true;
    }

    protected boolean needsUpdates()
    {
        // While animating, this stays true so update() keeps being called even when the base
        // control needs no updates.
        return super.needsUpdates() || animating;
    }
    
    protected void update(float dt)
    {
        super.update(dt);
        if (animating)
        {
            // percent moves toward the side matching the selection; setPercent clamps, so percent
            // lands exactly on 1 or 0 and the equality tests end the animation.
            if (getSelected())
            {
                setPercent(percent+dt*ANIMATE_SPEED);
                if (percent == 1) setAnimating(false);
            }
            else
            {
                setPercent(percent-dt*ANIMATE_SPEED);
                if (percent == 0) setAnimating(false);
            }
        }
    }
    
    /**
     * Clamps into 0..1 (1.3 becomes 1), then repositions the thumb and background for the current
     * state.
     */
    private void setPercent(float p)
    {
        if (p < 0)
        {
            p = 0;
        }
        else if (p > 1)
        {
            p = 1;
        }
        percent = p;
        updateSubviewPositionsForState(getState());
    }
    
    public void setSelected(boolean b)
    {
        setSelected(b, true);
    }
    
    /**
     * An unchanged value does nothing, so repeated calls post no notification. With animate false
     * the thumb jumps to its end; otherwise update() moves it there.
     */
    public void setSelected(boolean b, boolean animate)
    {
        if (b != getSelected())
        {
            super.setSelected(b);
            if (animate)
            {
                setAnimating(true);
            }
            else
            {
                if (b)
                {
                    setPercent(1);
                }
                else
                {
                    setPercent(0);
                }
            }
            NotificationCenter.getDefaultCenter().postNotification(SELECTED_CHANGED_NOTIFICATION, this);
        }
    }
    
    /**
     * needsUpdates() also depends on the base control, so setNeedsUpdates is called only when the
     * combined answer flips; !oldNU is then the new value.
     */
    private void setAnimating(boolean b)
    {
        if (animating != b)
        {
            boolean oldNU = needsUpdates();
            animating = b;
            if (oldNU != needsUpdates())
            {
                setNeedsUpdates(!oldNU);
            }
        }
    }
    
    private void updateControlForState(int state)
    {
        sliderBackground.setImage(getSliderBackgroundForState(state));
        overlay.setImage(getOverlayForState(state));
        thumb.setImage(getThumbForState(state));
        updateSubviewPositionsForState(state);
    }
    
    private void updateSubviewPositionsForState(int state)
    {
        int thumbWidth = (int)thumb.getWidth();
        int thumbHeight = (int)thumb.getHeight();
        
        Insets insets = getThumbInsetsForState(state);
        int mutableXSize = (int)(getWidth()-insets.left-insets.right);
        int mutableYSize = (int)(getHeight()-insets.top-insets.bottom);
        
        // The thumb travels across the width left after the insets: width 100, insets 4 and 4,
        // thumb 30 and percent 0.5 give (92 - 30) * 0.5 + 4 = 35. Vertically it is centred between
        // the top and bottom insets.
        int thumbX = (int)((mutableXSize-thumbWidth)*percent + insets.left);
        int thumbY = (int)((mutableYSize-thumbHeight)*.5f + insets.top);
        thumb.setPosition(thumbX, thumbY);
        
        Point offset = getBackgroundOffsetForState(state);
        int bgWidth = (int)sliderBackground.getWidth();
        int bgHeight = (int)sliderBackground.getHeight();
        // The background is centred on the thumb and shifted by the state's offset, so it moves
        // with the thumb; the clipping enabled in the constructor covers the part outside the
        // control.
        sliderBackground.setPosition(thumbX+(int)((thumbWidth-bgWidth)*.5f)+offset.x,
                thumbY+(int)((thumbHeight-bgHeight)*.5f)+offset.y);
    }
    
    /**
     * The five lookups here share one pattern: use the normalized state's value if it is set,
     * otherwise recurse through getSuperState until the normal state, where this one returns null.
     */
    private Image getSliderBackgroundForState(int state)
    {
        State stateDictionary = states[normalizeState(state)];
        if(stateDictionary != null && stateDictionary.sliderBackgroundImage != null)
        {
            return stateDictionary.sliderBackgroundImage;
        }
        else if(state != STATE_NORMAL)
        {
            return getSliderBackgroundForState(getSuperState(state));
        }
        return null;
    }
    
    private Image getOverlayForState(int state)
    {
        State stateDictionary = states[normalizeState(state)];
        if(stateDictionary != null && stateDictionary.overlayImage != null)
        {
            return stateDictionary.overlayImage;
        }
        else if(state != STATE_NORMAL)
        {
            return getOverlayForState(getSuperState(state));
        }
        return null;
    }
    
    private Image getThumbForState(int state)
    {
        State stateDictionary = states[normalizeState(state)];
        if(stateDictionary != null && stateDictionary.thumbImage != null)
        {
            return stateDictionary.thumbImage;
        }
        else if(state != STATE_NORMAL)
        {
            return getThumbForState(getSuperState(state));
        }
        return null;
    }
    
    private Insets getThumbInsetsForState(int state)
    {
        State stateDictionary = states[normalizeState(state)];
        if(stateDictionary != null && stateDictionary.thumbInsets != null)
        {
            return stateDictionary.thumbInsets;
        }
        else if(state != STATE_NORMAL)
        {
            return getThumbInsetsForState(getSuperState(state));
        }
        // Zero insets are returned, and the offset lookup returns a zero point, when no state in
        // the chain defines a value, so these two never return null.
        return INSETS_INT_ZERO;
    }

    private Point getBackgroundOffsetForState(int state)
    {
        State stateDictionary = states[normalizeState(state)];
        if(stateDictionary != null && stateDictionary.backgroundOffset != null)
        {
            return stateDictionary.backgroundOffset;
        }
        else if(state != STATE_NORMAL)
        {
            return getBackgroundOffsetForState(getSuperState(state));
        }
        return POINT_INT_ZERO;
    }
}
