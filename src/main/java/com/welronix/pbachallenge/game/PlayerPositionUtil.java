/*
 * Holds lane-edge and handedness limits for a player's lateral position and clamps positions to
 * them; Player.setPosition calls it.
 */
package com.welronix.pbachallenge.game;

import com.welronix.pbachallenge.physics.Ball;
import com.welronix.pbachallenge.physics.Lane;
import com.welronix.pbachallenge.physics.Pin;
import com.welronix.pbachallenge.util.Units;

public class PlayerPositionUtil
{
    /**
     * Lane edges at minus and plus half the lane width.
     */
    static final float LEFTMOST = -Lane.LANE_WIDTH * 0.5f;
    static final float RIGHTMOST = -LEFTMOST;

    /**
     * Limits 14 inches either side of centre that apply only to one-handed players.
     */
    static final float RIGHTHANDED_LEFTMOST = Units.inchToM(-14);
    static final float LEFTHANDED_RIGHTMOST = -RIGHTHANDED_LEFTMOST;
    /**
     * Head pin z plus the ball radius plus 32% of pin height; reading Pins here runs Pins' static
     * initializer first.
     */
    static final float CRITICAL_UPDATE_BALL_Z = Pins.getPinCenter(0).z + Ball.BALL_RADIUS + Pin.PIN_HEIGHT * 0.32f;

    /**
     * Handedness checks run before the lane-edge checks. A player who is only right-handed
     * (isLeftHanded false) asking for a point left of -14 inches gets -14 inches; an ambidextrous
     * player is held only by the lane edges.
     */
    static float clampPosition(float newPosition, boolean isLeftHanded, boolean isRightHanded)
    {
        if (!isRightHanded && newPosition > LEFTHANDED_RIGHTMOST)
        {
            return LEFTHANDED_RIGHTMOST;
        }
        if (!isLeftHanded && newPosition < RIGHTHANDED_LEFTMOST)
        {
            return RIGHTHANDED_LEFTMOST;
        }
        if (newPosition < LEFTMOST)
        {
            return LEFTMOST;
        }
        if (newPosition > RIGHTMOST)
        {
            return RIGHTMOST;
        }
        return newPosition;
    }
}
