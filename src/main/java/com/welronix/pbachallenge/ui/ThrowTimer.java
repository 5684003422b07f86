/*
 * Shows the time left for a throw as a text countdown at the top centre of the screen, below the
 * top bar. It reads the remaining time from a ThrowTimerSource and refreshes itself once a second
 * while it is in a window: entering a window starts the refresh chain and leaving cancels it
 * through the saved receipt. Near the end it switches from the main sequence to the flashing one.
 */
package com.welronix.pbachallenge.ui;

import com.welronix.pbachallenge.scene.GameScene;
import com.welronix.pbachallenge.util.AnimationUtils;
import com.welronix.pbachallenge.util.StringUtils;
import com.welronix.ui.Director;
import com.welronix.ui.View;
import com.welronix.ui.Window;
import com.welronix.ui.animation.Animation;
import com.welronix.ui.animation.AnimationSequence;
import com.welronix.ui.animation.AnimationView;

public class ThrowTimer extends View implements GameScene.GameSceneView
{
    ThrowTimerSource source;
    Animation animation;
    AnimationView animationView;
    AnimationSequence main, flashing;
    /**
     * Receipt of the next scheduled refresh; null when none is pending, so cancelUpdates can stop
     * the chain.
     */
    Object runReceipt;

    public ThrowTimer(ThrowTimerSource source)
    {
        super();
        this.source = source;
        this.animation = Animation.load("throwTimer.animation", true);
        this.animationView = new AnimationView();
        this.main = animation.getSequence("main");
        this.flashing = animation.getSequence("flashing");
        this.animationView.setSequence(main);
        addSubview(animationView);
        sizeToFit();
        
        setAnchorPoint(0.5f, 0);
        // The anchor (0.5, 0) centres the timer horizontally with its top edge at the top bar's
        // short height.
        setPosition(Director.screenSize.width / 2, TopBar.getSharedTopBar().getShortHeight());
    }

    public GameScene.GameSceneLayers getGameSceneLayer()
    {
        return GameScene.GameSceneLayers.HUD;
    }

    @Override
    public void willMoveToWindow(Window window)
    {
        if (window == null)
            cancelUpdates();
        else
            updateTimer();

        super.willMoveToWindow(window);
    }

    private void cancelUpdates()
    {
        Director.cancelRunOnMainThread(runReceipt);
        runReceipt = null;
    }

    private void updateTimer()
    {
        float timeLeft = source.getTimeRemaining();
        // A negative remaining time is shown as zero, and the refresh chain stops.
        timeLeft = Math.max(timeLeft, 0);
        // Flashing starts one second before the warning time: with a warning time of 10, 11
        // seconds left already flashes, while 11.5 shows the main sequence.
        if (timeLeft <= source.getWarningTime() + 1)
            animationView.setSequence(flashing);
        else
            animationView.setSequence(main);
        AnimationUtils.setPropertyInAllSequences(animation, "timer", AnimationSequence.Property.TEXT, StringUtils.formatTime(timeLeft, true));
        if (timeLeft > 0)
            runReceipt = Director.runOnMainThread("updateTimer", this::updateTimer, 1.0f);
        else
            runReceipt = null;
    }
}
