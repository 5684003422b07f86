package com.welronix.pbachallenge.ui;

import com.welronix.ui.animation.AnimatedViewInfo;
import com.welronix.ui.animation.Animation;
import com.welronix.ui.animation.AnimationSequence;
import com.welronix.ui.animation.AnimationView;
import com.welronix.util.Dictionary;

import java.util.List;

/**
 * Builds the dot board from a template animation. Game dots are renamed gameBoardSpot<lane>, and
 * the spare dots between them are renamed betweenGames<lane>-<n>.
 */
public class GameBoard extends AnimationView
{
    public static final String BetweenGamesDotPrefix = "betweenGames";
    public static final String GameStepDotPrefix = "gameBoardSpot";
    private Animation boardAnimation;
    
    public GameBoard(String animationName, int lanesInSeries, boolean reverseZ)
    {
        setClippingEnabled(true);
        boardAnimation = Animation.load(animationName + ".animation", true);
        // Counts consecutive views from Dot1. With Dot0 to Dot9 present the loop stops at maxDots
        // = 10, which is the total because numbering starts at Dot0. This must run before
        // setDotStyle renames the dots.
        int maxDots = 1;
        while(boardAnimation.getView("Dot" + maxDots) != null) maxDots++;
        
        int spareDots = maxDots - lanesInSeries;
        // Compute the number of spare dots to show between each lane.
        float dotsAfterLane = 0;
        // Spare dots are spread over the gaps between lanes. For example, 10 dots and 3 lanes give
        // 7 spare, or 3.5 per gap. With a single lane there is no gap and the rate stays 0.
        if(lanesInSeries > 1) dotsAfterLane = (float)spareDots / (lanesInSeries - 1.0f);
        float currentDotsAfterLane = 0;
        AnimationSequence boardSequence = boardAnimation.getSequence("board");
        int p = 0;
        for(int i = 0; i < lanesInSeries; i++)
        {
            AnimatedViewInfo dot = setDotStyle(p++, "gamestyle", boardSequence, GameStepDotPrefix + i);
            
            // When a dot is missing it is skipped, but p has already advanced past it.
            if(dot == null) continue;
            
            // Set the game dots to stay above the non-game dots.
            if(reverseZ) boardSequence.moveView(((List<AnimatedViewInfo>) boardSequence.getViews()).indexOf(dot), boardSequence.getViews().size() - 1);
            
            if(i == lanesInSeries - 1) break;
            
            currentDotsAfterLane += dotsAfterLane;
            int spareDotsToDraw = Math.round(currentDotsAfterLane);
            for(int j = 0; j < spareDotsToDraw; j++)
            {
                setDotStyle(p++, "dotstyle", boardSequence, BetweenGamesDotPrefix + i + "-" + j);
            }
            // The rounding remainder is carried so the gaps add up to spareDots. For example, 3.5
            // rounds to 4 and carries -0.5, so the next gap gets round(3.0) = 3.
            currentDotsAfterLane = currentDotsAfterLane - spareDotsToDraw;
        }
    }
    
    public void displayBoard()
    {
        setSequence(boardAnimation.getSequence("board"));
    }
    
    public void overrideGameDotStyle(String dotStyle, int gameNumber)
    {
        AnimationSequence boardSequence = boardAnimation.getSequence("board");
        // Looks the dot up by the identifier set in the constructor, so gameNumber is the 0-based
        // lane index.
        AnimatedViewInfo dotInfo = boardAnimation.getView(GameStepDotPrefix + gameNumber);
        Dictionary dotConfig = boardSequence.getStaticConfig(dotInfo);
        dotConfig.putString("style", dotStyle);
        
        boardSequence.setStaticConfig(dotConfig, dotInfo);
    }
    
    // returns null if there is no dot #dotNumber.
    private AnimatedViewInfo setDotStyle(int dotNumber, String key, AnimationSequence boardSequence, String identifier)
    {
        AnimatedViewInfo dotInfo = boardAnimation.getView("Dot" + dotNumber);
        if(dotInfo == null) return null;
        
        Dictionary dotConfig = boardSequence.getStaticConfig(dotInfo);
        // The dot's static config is replaced by an instance of the style named under key in the
        // old config. Other entries are dropped.
        Dictionary dotStyle = new Dictionary();
        dotStyle.putString("type", "instance");
        dotStyle.putString("style", dotConfig.getString(key));
        boardSequence.setStaticConfig(dotStyle, dotInfo);
        boardAnimation.changeViewIdentifier(dotInfo, identifier);
        return dotInfo;
    }
    
    public AnimatedViewInfo getGameDot(int gameNumber)
    {
        // Searches the view's current sequence, so this relies on displayBoard having set the
        // board sequence.
        return getSequence().getView(GameStepDotPrefix + gameNumber);
    }
    
    public AnimatedViewInfo getDotAfterGame(int lane, int dot)
    {
        return getSequence().getView(BetweenGamesDotPrefix + lane + "-" + dot);
    }

    public void applyAnimationOverrides(List<Dictionary> overrides)
    {
        AnimationDelegate.configureAnimation(boardAnimation, overrides);
    }
}
