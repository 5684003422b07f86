package com.welronix.pbachallenge.ui;

import com.welronix.pbachallenge.scene.GameScene;
import com.welronix.pbachallenge.util.AnimationUtils;
import com.welronix.pbachallenge.util.Units;
import com.welronix.ui.Director;
import com.welronix.ui.View;
import com.welronix.ui.animation.AnimatedViewInfo;
import com.welronix.ui.animation.Animation;
import com.welronix.ui.animation.AnimationSequence;
import com.welronix.ui.animation.AnimationSequence.Property;
import com.welronix.ui.animation.AnimationView;
import com.welronix.ui.view.AtlasSprite;
import com.welronix.ui.view.AtlasSpriteGroup;

public class HookIndicator extends View implements GameScene.GameSceneView
{
    private static final String MAIN_SEQUENCE_NAME = "hookDisplay_arrow";
    private static final float MIN_ARROW_SCALE = 0.35f;
    private static final float MAX_ARROW_SCALE = 1.0f;
    private static final float ARROW_SCALE_TIME = 0.1f;
    /**
     * Scale change per unit of update time: 0.65 / 0.1 = 6.5. A full grow or shrink therefore
     * takes ARROW_SCALE_TIME.
     */
    private static final float ARROW_SCALE_SPEED = (MAX_ARROW_SCALE - MIN_ARROW_SCALE) / ARROW_SCALE_TIME;
    private static final int LEFT = 0;
    private static final int RIGHT = 1;
    private static final int MAX_ARROW_COUNT = 15;
    
    private boolean displayInMPH;
    private float maxSpeed;
    /**
     * Indexed as [side][i], where i grows outward from the centre.
     */
    private AtlasSprite arrows[][] = {new AtlasSprite[MAX_ARROW_COUNT], new AtlasSprite[MAX_ARROW_COUNT]};
    private float currentScale[][] = {new float[MAX_ARROW_COUNT], new float[MAX_ARROW_COUNT]};
    private float targetScale[][] = {new float[MAX_ARROW_COUNT], new float[MAX_ARROW_COUNT]};
    private boolean arrowsAnimating[] = { false, false };
    private boolean inputActive[] = new boolean[2];
    private boolean active = true;
    private int arrowCount = MAX_ARROW_COUNT;
    
    private AnimationView animationView;
    private Animation animation;
    private AtlasSpriteGroup group;
    
    public HookIndicator()
    {
        displayInMPH = true;
        
        animation = Animation.load("hookDisplay.animation", true);
        
        AnimatedViewInfo arrowL0Info = animation.getView("arrowL0");
        AnimatedViewInfo arrowR0Info = animation.getView("arrowR0");
        
        AnimationSequence sequence = animation.getSequence(MAIN_SEQUENCE_NAME);
        float arrowY = sequence.getFloatProperty(arrowL0Info, Property.POSITION_Y, 0);
        float arrowInitialLeftX = sequence.getFloatProperty(arrowL0Info, Property.POSITION_X, 0);
        float arrowInitialRightX = sequence.getFloatProperty(arrowR0Info, Property.POSITION_X, 0);
        // The spacing is taken from the template arrows before they are removed below. Any read of
        // them must happen before those removals.
        float arrowSpacing = AnimationUtils.getFloatProperty(animation, MAIN_SEQUENCE_NAME, "arrowR1", Property.POSITION_X) - 
            AnimationUtils.getFloatProperty(animation, MAIN_SEQUENCE_NAME, "arrowR0", Property.POSITION_X);
        
        AnimationUtils.setProperty(animation, sequence, "mphTitle", Property.TEXT, displayInMPH ? "MPH" : "KPH");
        animation.removeView(arrowL0Info);
        animation.removeView(arrowR0Info);
        animation.removeView(animation.getView("arrowR1"));
        animation.removeView(animation.getView("arrowL1"));
        
        animationView = new AnimationView();
        animationView.setSequence(sequence);
        addSubview(animationView);
        sizeToFit();
        setPosition((int)((Director.screenSize.width - getWidth()) * 0.5f), Director.screenSize.height - getHeight());
        
        group = new AtlasSpriteGroup("arrows.atlas");
        
        /*
         * arrows[0] fill from left to right.
         * arrows[1] fill from right to left.
         */
        for(int i = 0; i < MAX_ARROW_COUNT; i++)
        {
            arrows[LEFT][i] = new AtlasSprite("hookDisplay_arrow.png", group);
            arrows[LEFT][i].setAnchorPoint(.5f, .5f);
            // Left arrows step leftward and right arrows step rightward from their first template
            // position.
            arrows[LEFT][i].setPosition(arrowInitialLeftX - i * arrowSpacing, arrowY);
            
            arrows[RIGHT][i] = new AtlasSprite("hookDisplay_arrow.png", group);
            arrows[RIGHT][i].setAnchorPoint(.5f, .5f);
            arrows[RIGHT][i].setPosition(arrowInitialRightX + i * arrowSpacing, arrowY);
        }
        
        group.setSize(getSize());
        addSubview(group);
        
        inputActive[RIGHT] = inputActive[LEFT] = true; // Just to ensure all arrow views have the same guts.
        // Because both sides start active, this call registers a change on each side. Every arrow
        // gets the base image and a minimum target. A speed of -1 leaves the speed readout alone.
        setDisplayedProperties(0, -1);
        clearMaxSpeed();
        setInteractionEnabled(false);
    }
    
    public GameScene.GameSceneLayers getGameSceneLayer()
    {
        return GameScene.GameSceneLayers.SPEED_HOOK_INDICATOR;
    }
    
    public void configureArrows(float skill)
    {
        // The arrow count is skill * 1.5, rounded up. For example, skill 4 gives 6 arrows and
        // skill 10 gives 15. Skill must keep the result within 0 to MAX_ARROW_COUNT.
        int newArrowCount = (int)Math.ceil(skill * MAX_ARROW_COUNT * 0.1f);
        
        // Only one of the two loops runs: one adds sprites when the count grows, the other removes
        // them when it shrinks.
        if(newArrowCount != arrowCount)
        {
            for(int i = arrowCount; i < newArrowCount; i++)
            {
                group.addSprite(arrows[LEFT][i]);
                group.addSprite(arrows[RIGHT][i]);
            }
            
            for(int i = newArrowCount; i < arrowCount; i++)
            {
                group.removeSprite(arrows[LEFT][i]);
                group.removeSprite(arrows[RIGHT][i]);
            }
            
            arrowCount = newArrowCount;
        }
        
        for(int i = 0; i < arrowCount; i++)
        {
            currentScale[LEFT][i] = targetScale[LEFT][i] = MIN_ARROW_SCALE;
            currentScale[RIGHT][i] = targetScale[RIGHT][i] = MIN_ARROW_SCALE;
            arrows[LEFT][i].setScale(-MIN_ARROW_SCALE, MIN_ARROW_SCALE);
            arrows[RIGHT][i].setScale(MIN_ARROW_SCALE, MIN_ARROW_SCALE);
            
            boolean needsUpdates = needsUpdates();
            arrowsAnimating[RIGHT] = arrowsAnimating[LEFT] = false;
            boolean newNeedsUpdates = needsUpdates();
            if(needsUpdates != newNeedsUpdates) setNeedsUpdates(newNeedsUpdates);
        }
    }
    
    public void clearMaxSpeed()
    {
        maxSpeed = 0;
        AnimationUtils.setProperty(animation, MAIN_SEQUENCE_NAME, "mphNumber", Property.TEXT, "0.0");
    }
    
    public void setActive(boolean active)
    {
        this.active = active;
        if(!active)
        {
            // Drops both sides to the base image and the minimum scale. While inactive,
            // setDisplayedProperties ignores both hook and speed.
            setInputActive(LEFT, false, 0);
            setInputActive(RIGHT, false, 0);
        }
    }
    
    public void setDisplayedProperties(float hook, float speed)
    {
        if(active)
        {
            // A negative hook lights the left side, with a positive intensity.
            setInputActive(LEFT, hook < 0, -hook);
            setInputActive(RIGHT, hook > 0, hook);
            
            if(speed >= 0)
            {
                // Rounds to one decimal, for example 7.46 becomes 7.5. The value is kept in m/s,
                // so the readout only changes when a higher rounded speed arrives, until
                // clearMaxSpeed runs.
                speed = (float)Math.round(speed * 10) * 0.1f;
                if(speed > maxSpeed)
                {
                    maxSpeed = speed;
                    if(displayInMPH) setSpeedDisplay(Units.metersPerSecondToMPH(speed));
                    else setSpeedDisplay(Units.metersPerSecondToKPH(speed));
                }
            }
        }
    }
    
    protected boolean needsUpdates()
    {
        return arrowsAnimating[LEFT] || arrowsAnimating[RIGHT] || super.needsUpdates();
    }
    
    @Override
    protected void update(float t)
    {
        super.update(t);
        
        for(int i = 0; i < 2; i++)
        {
            if(arrowsAnimating[i])
            {
                boolean animating = false;
                // The left arrows are mirrored by a negative x scale.
                float xScale = i == LEFT ? -1 : 1;
                float[] currentScale = this.currentScale[i];
                float[] targetScale = this.targetScale[i];
                
                for(int j = 0; j < arrowCount; j++)
                {
                    if(currentScale[j] < targetScale[j])
                    {
                        currentScale[j] += ARROW_SCALE_SPEED * t;
                        // Clamped so the scale never overshoots its target. The side stops
                        // requesting updates once every arrow has reached its target.
                        if(currentScale[j] > targetScale[j]) currentScale[j] = targetScale[j];
                        else animating = true;
                    }
                    else if(currentScale[j] > targetScale[j])
                    {
                        currentScale[j] -= ARROW_SCALE_SPEED * t;
                        if(currentScale[j] < targetScale[j]) currentScale[j] = targetScale[j];
                        else animating = true;
                    }
                    
                    arrows[i][j].setScale(xScale * this.currentScale[i][j], this.currentScale[i][j]);
                }
                
                if(!animating) setArrowsAnimating(i, false);
            }
        }
    }
    
    private void setSpeedDisplay(float speed)
    {
        AnimationUtils.setProperty(animation, MAIN_SEQUENCE_NAME, "mphNumber", Property.TEXT, String.format("%.1f", speed));
    }
    
    private void setInputActive(int side, boolean active, float intensity)
    {
        // The image is swapped only on a state change. Targets are recomputed on every active
        // call, so they follow changes in intensity.
        if(inputActive[side] != active)
        {
            inputActive[side] = active;
            String arrowImageName = active ? "hookDisplay_arrow_glow.png" : "hookDisplay_arrow.png";
            for(int i = 0; i < arrowCount; i++)
            {
                arrows[side][i].setImageName(arrowImageName);
            }
            
            if(!active)
            {
                for(int j = 0; j < arrowCount; j++)
                {
                    targetScale[side][j] = MIN_ARROW_SCALE;
                }
                
                setArrowsAnimating(side, true);
            }
        }
        
        if(active)
        {
            for(int i = 0; i < arrowCount; i++)
            {
                // Spreads arrow indices over 0 to 15. For example, with 6 arrows, i = 1 gives 3
                // and i = 5 gives 15.
                float x = (arrowCount > 1) ? (float)(i * MAX_ARROW_COUNT) / (arrowCount - 1) : 0;
                
                /*
                 * y = a / (1 + e^((x / b) - c)) + d.
                 * 
                 * a = Amplitude.
                 * c = How fast the curve gets to the saturation point.
                 * b = How far we travel on x axis before we get to saturation.
                 * d = Translation of y axis.
                 */
                float amplitude = MAX_ARROW_SCALE - MIN_ARROW_SCALE;
                float translationY = MIN_ARROW_SCALE;
                float translationX = 10.0f * intensity - 3.0f;
                float distanceScale = 5 * intensity;
                
                float baseEpsilon = 1.0f;
                float e = baseEpsilon / distanceScale;
                // Intensity must be above 0, since it is the divisor for e. At intensity 1, e =
                // 0.2 and shift = 7: x = 0 gives about 1.0 and x = 15 about 0.99. At 0.5, e = 0.4
                // and shift = 2: x = 0 gives about 0.92 and x = 15 about 0.36.
                float y = amplitude / ((float)Math.exp(e * x - translationX) + 1.0f) + translationY;
                targetScale[side][i] = y;
            }
            
            setArrowsAnimating(side, true);
        }
    }
    
    private void setArrowsAnimating(int side, boolean animate)
    {
        // setNeedsUpdates is called only when the combined flag actually flips.
        boolean needsUpdates = needsUpdates();
        arrowsAnimating[side] = animate;
        boolean newNeedsUpdates = needsUpdates();
        if(needsUpdates != newNeedsUpdates) setNeedsUpdates(newNeedsUpdates);
    }
    
    public boolean isActive()
    {
        return active;
    }
}
