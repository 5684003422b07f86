/*
 * Endless action that bobs a 3D ball up and down on a sine wave above the setup position given by
 * a BallDisplayer. One cycle takes 3 seconds, with an amplitude of 0.005 around BALL_RADIUS plus
 * 0.04. reset lets one instance be reused for another ball and restarts the wave.
 */
package com.welronix.pbachallenge.ui;

import com.welronix.pbachallenge.object.balldisplay.BallDisplayer;
import com.welronix.pbachallenge.physics.Ball;
import com.welronix.ui.Object3D;
import com.welronix.ui.action.Action;

public class BallBounceAction extends Action {
    private static final float BOUNCE_DURATION = 3.0f;
    private static final float BOUNCE_MAGNITUDE = 0.005f;
    private static final float MEAN_Y = 0.04f;

    private Object3D ball;
    private BallDisplayer displayer;
    private float phase;

    public BallBounceAction(Object3D ball, BallDisplayer displayer) {
        this.ball = ball;
        this.displayer = displayer;
    }

    public void reset(Object3D ball, BallDisplayer displayer) {
        this.ball = ball;
        this.displayer = displayer;
        phase = 0.0f;
    }

    @Override
    public void update(float dt) {
        // Phase advances 2π every 3 seconds, so dt 0.75 adds π/2. Subtracting whole turns keeps
        // the float small and precise.
        phase += dt*2.0f*(float)Math.PI/BOUNCE_DURATION;
        if (phase > 2.0f*(float)Math.PI) {
            int multiplier = (int)(phase/(2.0f*(float)Math.PI));
            phase -= multiplier*2.0f*(float)Math.PI;
        }
        // The x position is re-read every frame, so the ball follows changes to the setup
        // position; z stays 0.
        ball.setPosition(displayer.getSetupPosition(), (float)(Ball.BALL_RADIUS + MEAN_Y + BOUNCE_MAGNITUDE*Math.sin(phase)), 0);
    }

    @Override
    public float getDuration() {
        // update never calls setDone, and this duration with zero elapsed keeps the action running
        // until removed.
        return Float.MAX_VALUE;
    }

    @Override
    public float getElapsed() {
        return 0.0f;
    }
}
