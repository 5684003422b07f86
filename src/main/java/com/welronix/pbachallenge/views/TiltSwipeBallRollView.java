/*
 * Turns phone jolts and finger swipes into bowling input, sending ballRolled, ballNotRolled,
 * ballPositioned or wrongInputMethodUsed to the delegate. Whenever the view starts or stops being
 * visible on screen, it opens or closes two filtered accelerometer streams and reads the saved
 * choice of bowl method. update polls the high-pass stream for a peak and rolls the ball a short
 * time after the peak stops growing. The touch methods record finger samples in a ring buffer, and
 * calculateVelocities turns them into a speed that touchEnded judges as a throw. updateCoordinates
 * must run before touches arrive, because ball positioning reads the projected lane corners.
 */
package com.welronix.pbachallenge.views;

import android.opengl.GLES20;
import android.util.DisplayMetrics;

import com.welronix.pbachallenge.MainApplication;
import com.welronix.pbachallenge.physics.Lane;
import com.welronix.pbachallenge.ui.SpinButtons;
import com.welronix.system.Preferences;
import com.welronix.system.sensors.Accelerometer;
import com.welronix.system.sensors.AccelerometerDataProvider;
import com.welronix.system.sensors.HighpassFilter;
import com.welronix.system.sensors.LowpassFilter;
import com.welronix.system.sensors.RotationFilter;
import com.welronix.ui.Window;
import com.welronix.ui.event.Touch;
import com.welronix.ui.event.TouchEvent;
import com.welronix.ui.gl.GLBridge;
import com.welronix.ui.gl.GLUtils;
import com.welronix.util.Point;

/**
 * This BallRollView sends input from tilts and swipes.
 * 
 * Throw 1 basically works like this: - Watches the values from the high-pass filtered accelerometer. When it detects a sudden acceleration, it waits a short delay before generating a ball rolled event. - When the delay has passed, generate it. The power is the peak acceleration detected. The aim is determined by the x component of the low-pass filtered accelerometer data.
 * 
 * Throw 2 looks like this: - Records the recent positions of the finger while it moves. - When the user lifts their finger, uses the recent velocity of their finger to determine power and angle.
 */
public class TiltSwipeBallRollView extends BallRollView {

    private static final boolean DEBUG_DRAW_LANE = false;

    /**
     * Screen points per pixel; with a density of 2 this is 0.5, so a swipe of 1000 px/s counts as
     * 500 points/s.
     */
    private static final float VELOCITY_SCALE_FACTOR;
    static {
        // The velocities recorded here should be measured in points on the screen, not the actual pixels of the display. So compute that here so it can be used later.
        DisplayMetrics metrics = new DisplayMetrics();
        MainApplication.getMainApplication().getWindowManager().getDefaultDisplay().getMetrics(metrics);
        VELOCITY_SCALE_FACTOR = 1 / metrics.density;
    }

    /**
     * Swipe speeds in points per second that map to power 0..1; a speed of 1400 gives (1400 - 600)
     * / 1600 = 0.5.
     */
    private static final float MIN_THROW_VELOCITY = 600;
    private static final float MAX_THROW_VELOCITY = 2200;

    /**
     * Peak high-pass values that map to power 0..1; a peak of 1.5 gives power 0.5, and anything at
     * 2 or above gives 1.
     */
    private static final float MINIMUM_THROW_ACCELERATION = 1;
    private static final float MAXIMUM_THROW_ACCELERATION = 2;

    /**
     * How long, in the units of update's dt, the peak must stop growing before the tilt throw
     * fires.
     */
    private static final float ACCELEROMETER_THROW_DELAY = 0.2f;
    private float timeSinceLimitExceeded;

    /**
     * Largest high-pass value seen for the current jolt; 0 means no jolt is pending.
     */
    private float greatestLimitExceedingValue;

    private AccelerometerDataProvider highpassFilteredData;
    private AccelerometerDataProvider lowpassFilteredData;

    /**
     * Low-pass x values within ±0.1 aim straight; beyond that the aim is rescaled so that 1 still
     * reaches MAX_ANGLE.
     */
    private static final float FLICK_AIM_DEADZONE = 0.1f;
    private static final float ACCELEROMETER_SAMPLE_RATE = 0.03f;

    // These arrays keep track of the most recent positions of the finger, and the time between each position, for use in figuring out the velocity of the finger when the user lifts their finger.
    private float[] xHistory = new float[20], yHistory = new float[20], timeHistory = new float[20];
    /**
     * Set once historyIndex has wrapped, so that every slot of the ring buffer holds a real
     * sample.
     */
    private boolean historyWraps;
    private int historyIndex;

    /**
     * Millisecond timestamp of the previous touch event; 0 means none has been recorded.
     */
    private long lastEventTimestamp;
    private float lastX, lastY;
    private float velocityX, velocityY;

    private boolean wasOnScreen;
    /**
     * True when the saved bowl method is swipe, making jolts the wrong input; false makes swipes
     * the wrong input.
     */
    private boolean canBowlWithSwipe;

    /**
     * A touch that began over the spin buttons is held here, so it can be passed to them if this
     * view is hidden mid-gesture.
     */
    private TouchEvent capturedDownEvent;
    private Touch capturedDownTouch;

    /**
     * Lane corners in view coordinates with y growing downward; laneEndY is the screen y of the
     * far end.
     */
    private Point frontRight, frontLeft, backRight, backLeft;
    private float laneEndY;

    public TiltSwipeBallRollView(AlleyView alley) {
        super(alley);
        setExclusiveTouch(true);
    }

    public boolean getHasContent() {
        return DEBUG_DRAW_LANE;
    }

    /**
     * Projects the four lane corners with the alley's matrices, and flips y by the viewport height
     * because GL window y grows upward while touch y grows downward.
     */
    public void updateCoordinates() {
        float modelView[] = alley.getModelView();
        float projection[] = alley.getProjection();
        int viewport[] = {0, 0, (int) alley.getWidth(), (int) alley.getHeight()};
        float coordinates[] = new float[3];

        GLUtils.gluProject(Lane.LANE_WIDTH / 2, 0, 0, modelView, projection, viewport, coordinates);
        frontRight = new Point(coordinates[0], viewport[3] - coordinates[1]);

        GLUtils.gluProject(-Lane.LANE_WIDTH / 2, 0, 0, modelView, projection, viewport, coordinates);
        frontLeft = new Point(coordinates[0], viewport[3] - coordinates[1]);

        GLUtils.gluProject(Lane.LANE_WIDTH / 2, 0, -Lane.LANE_LENGTH, modelView, projection, viewport, coordinates);
        backRight = new Point(coordinates[0], viewport[3] - coordinates[1]);

        GLUtils.gluProject(-Lane.LANE_WIDTH / 2, 0, -Lane.LANE_LENGTH, modelView, projection, viewport, coordinates);
        backLeft = new Point(coordinates[0], viewport[3] - coordinates[1]);

        laneEndY = backRight.y;
    }

    public void didMoveFromWindow(Window oldWindow) {
        super.didMoveFromWindow(oldWindow);
        checkOnScreenVisibilityChanged();
    }

    /**
     * If the view hides while a spin-button touch is held, the spin buttons receive the original
     * down touch so they can take over the gesture.
     */
    public void setVisible(boolean visible) {
        super.setVisible(visible);
        checkOnScreenVisibilityChanged();
        if (!visible && capturedDownTouch != null) {
            SpinButtons.forwardTouch(capturedDownTouch, capturedDownEvent);
        }
    }

    /**
     * Acts only when on-screen state actually changes, so the accelerometer is opened and closed
     * in matching pairs, and the preference is reread on each appearance.
     */
    private void checkOnScreenVisibilityChanged() {
        boolean onScreen = isVisibleOnScreen();
        if (onScreen != wasOnScreen) {
            wasOnScreen = onScreen;
            if (wasOnScreen) {
                // Bowl method 0 is swipe
                canBowlWithSwipe = Preferences.getSharedPreferences().getInt("controlsBowlMethod") == 0;
                openAccelerometer();
            } else {
                closeAccelerometer();
            }
        }
    }

    /**
     * Resets the pending peak so an old jolt cannot fire later. Providers are built once and
     * reused; setNeedsUpdates is called only if opening them changed needsUpdates.
     */
    private void openAccelerometer() {
        greatestLimitExceedingValue = 0;
        if (Accelerometer.isSupported()) {
            if (highpassFilteredData == null) {
                highpassFilteredData = Accelerometer.getFilteredDataProvider(ACCELEROMETER_SAMPLE_RATE, new HighpassFilter(5));
                highpassFilteredData = highpassFilteredData.getFilteredDataProvider(new RotationFilter());

                lowpassFilteredData = Accelerometer.getFilteredDataProvider(ACCELEROMETER_SAMPLE_RATE, new LowpassFilter(5));
                lowpassFilteredData = lowpassFilteredData.getFilteredDataProvider(new RotationFilter());
            }
            boolean needsUpdates = needsUpdates();
            highpassFilteredData.open();
            lowpassFilteredData.open();
            boolean newNeedsUpdates = needsUpdates();
            if (needsUpdates != newNeedsUpdates) {
                setNeedsUpdates(newNeedsUpdates);
            }
        }
    }

    private void closeAccelerometer() {
        if (highpassFilteredData != null) {
            boolean needsUpdates = needsUpdates();
            highpassFilteredData.close();
            lowpassFilteredData.close();
            boolean newNeedsUpdates = needsUpdates();
            if (needsUpdates != newNeedsUpdates) {
                setNeedsUpdates(newNeedsUpdates);
            }
        }
    }

    /**
     * Keeps update running while the high-pass stream is open, whatever the superclass needs.
     */
    protected boolean needsUpdates() {
        return highpassFilteredData != null && highpassFilteredData.isOpen() || super.needsUpdates();
    }

    /**
     * Each frame takes the larger of |y| and |z| from the high-pass stream. A value above 1 that
     * beats the stored peak records it and restarts the timer. Otherwise a pending peak ages by dt
     * until it is over 0.2, then fires one throw and clears. For example, a peak of 1.8 with a
     * low-pass x of -0.55 gives power 0.8 and aim 0.5 * MAX_ANGLE.
     */
    protected void update(float dt) {
        super.update(dt);
        if (highpassFilteredData != null) {
            float overLimitB = Math.abs(highpassFilteredData.getY());
            float overLimitT = Math.abs(highpassFilteredData.getZ());
            float overLimit = Math.max(overLimitB, overLimitT);
            if (overLimit > MINIMUM_THROW_ACCELERATION && overLimit > greatestLimitExceedingValue) {
                // In swipe mode the peak is never stored, so each rising sample reports the wrong
                // method again and no tilt throw fires.
                if (canBowlWithSwipe) {
                    delegate.wrongInputMethodUsed();
                    return;
                }
                greatestLimitExceedingValue = overLimit;
                timeSinceLimitExceeded = 0;
            } else if (greatestLimitExceedingValue > MINIMUM_THROW_ACCELERATION) {
                timeSinceLimitExceeded += dt;
                if (timeSinceLimitExceeded > ACCELEROMETER_THROW_DELAY) {
                    float power = (greatestLimitExceedingValue - MINIMUM_THROW_ACCELERATION) / (MAXIMUM_THROW_ACCELERATION - MINIMUM_THROW_ACCELERATION);
                    if (power > 1) {
                        power = 1;
                    }
                    // x is negated before aiming, so a low-pass x of -0.55 aims positive.
                    float xAccel = -lowpassFilteredData.getX();
                    float aimDirection;
                    if (xAccel > FLICK_AIM_DEADZONE) {
                        aimDirection = (xAccel - FLICK_AIM_DEADZONE) / (1 - FLICK_AIM_DEADZONE) * MAX_ANGLE;
                    } else if (xAccel < -FLICK_AIM_DEADZONE) {
                        aimDirection = (xAccel + FLICK_AIM_DEADZONE) / (1 - FLICK_AIM_DEADZONE) * MAX_ANGLE;
                    } else {
                        aimDirection = 0;
                    }
                    delegate.ballRolled(power, aimDirection);
                    greatestLimitExceedingValue = 0;
                }
            }
        }
    }

    protected void doRender() {
        GLBridge.gl.prepareToDraw();
        GLBridge.gl.glDrawArrays(GLES20.GL_LINE_LOOP, 0, 4);
    }

    /**
     * A touch starting over the spin buttons is captured and skips swipe tracking. Any other touch
     * clears the capture, empties the history and may place the ball at once.
     */
    public boolean touchBegan(Touch touch, TouchEvent event) {
        if (SpinButtons.pointWouldHitSpinButtons(touch.getPosition())) {
            capturedDownTouch = touch;
            capturedDownEvent = event;
            return true;
        }
        capturedDownTouch = null;
        capturedDownEvent = null;

        Point p = touch.getPosition();
        lastX = p.x;
        lastY = p.y;
        historyIndex = 0;
        historyWraps = false;
        // Only a touch lower on screen than the far end of the lane moves the ball.
        if (lastY > laneEndY) {
            setBallPosition();
        }
        lastEventTimestamp = event.getTimestamp();
        return true;
    }

    /**
     * While hidden, a captured touch is forwarded to the spin buttons; while visible, a captured
     * touch is ignored. Otherwise each move stores position and elapsed seconds in the ring buffer
     * and refreshes the velocity.
     */
    public boolean touchMoved(Touch touch, TouchEvent event) {
        if (!isVisible()) {
            if (capturedDownTouch != null) {
                SpinButtons.forwardTouch(touch, event);
            }
            return true;
        }
        if (capturedDownTouch != null) {
            return true;
        }
        Point p = touch.getPosition();
        lastX = p.x;
        lastY = p.y;
        long timestamp = event.getTimestamp();
        float dt;
        if (lastEventTimestamp != 0) {
            // Timestamps are milliseconds, so the gap is scaled to seconds for the history.
            dt = (float) (timestamp - lastEventTimestamp) * 0.001f;
        } else {
            dt = 0;
        }
        lastEventTimestamp = timestamp;
        xHistory[historyIndex] = lastX;
        yHistory[historyIndex] = lastY;
        timeHistory[historyIndex] = dt;
        historyIndex++;
        if (historyIndex >= xHistory.length) {
            historyIndex = 0;
            historyWraps = true;
        }
        calculateVelocities();
        // A slow or mostly sideways movement is read as sliding the ball across the lane rather
        // than winding up a throw.
        if (velocityY < 100 && velocityY <= Math.abs(velocityX)) {
            if (lastY > laneEndY) {
                setBallPosition();
            }
        }
        return true;
    }

    /**
     * Forwards the cancel to the spin buttons only if the view is hidden and a touch is held, then
     * always drops the capture.
     */
    public boolean touchCanceled(Touch touch, TouchEvent event) {
        if (!isVisible()) {
            if (capturedDownTouch != null) {
                SpinButtons.forwardTouch(touch, event);
            }
        }
        capturedDownEvent = null;
        capturedDownTouch = null;
        return true;
    }

    private void setBallPosition() {
        // Fraction of the way across the projected front edge, clamped to 0..1 and centred; a
        // finger at the front edge's midpoint gives 0.5 and a ball offset of 0.
        float laneX = (lastX - frontLeft.x) / (frontRight.x - frontLeft.x);
        if (laneX < 0) {
            laneX = 0;
        } else if (laneX > 1) {
            laneX = 1;
        }
        delegate.ballPositioned(Lane.LANE_WIDTH * (laneX - 0.5f));
    }

    /**
     * A captured spin-button touch ends without any throw check. Otherwise the lift position is
     * recorded as a final move before the swipe is judged.
     */
    public boolean touchEnded(Touch touch, TouchEvent event) {
        if (!isVisible()) {
            if (capturedDownTouch != null) {
                SpinButtons.forwardTouch(touch, event);
                capturedDownEvent = null;
                capturedDownTouch = null;
                return true;
            }
        } else if (capturedDownTouch != null) {
            capturedDownEvent = null;
            capturedDownTouch = null;
            return true;
        }

        touchMoved(touch, event);
        calculatePowerAndAngle();
        return true;
    }

    /**
     * Walks back from the newest sample until 0.15 seconds have built up, or until y has changed
     * and then holds still. In the second case index steps forward again to the last sample that
     * moved. Without a wrap, the walk stops before slot 0.
     */
    private void calculateVelocities() {
        int end = 0;
        if (historyWraps) {
            end = historyIndex;
        }
        
        int start = historyIndex - 1;
        if (start < 0) {
            start = xHistory.length - 1;
        }
        
        // Walk back through the history until enough time has passed or the vertical position stops changing
        float y = yHistory[start];
        int index = start;
        int lastChange = -1;
        float timePassed = 0;
        while (index != end) {
            if (yHistory[index] != y) {
                lastChange = index;
                y = yHistory[index];
            } else if (lastChange != -1) {
                index++;
                index %= xHistory.length;
                break;
            }
            timePassed += timeHistory[index];
            if (timePassed >= 0.15f) {
                break;
            }
            if (index > 0) {
                index--;
            } else {
                index = xHistory.length - 1;
            }
        }
        // Deltas are older minus newer, so an upward swipe, toward the far end, gives a positive
        // velocityY.
        float dx = xHistory[index] - xHistory[start];
        float dy = yHistory[index] - yHistory[start];

        // Spans under 0.0166 seconds give zero velocity rather than dividing by a tiny time.
        // Otherwise, 60 px over 0.05 s at density 2 gives 600 points/s.
        if (timePassed < 0.0166f) {
            velocityX = velocityY = 0;
        } else {
            velocityX = dx * VELOCITY_SCALE_FACTOR / timePassed;
            velocityY = VELOCITY_SCALE_FACTOR * dy / timePassed;
        }
    }

    /**
     * A throw needs a speed over 600 that is mostly upward. For example, velocities of 300 and
     * 1200 give speed about 1237, power about 0.40 and angle 0.25 * MAX_ANGLE. The angle is the
     * ratio of horizontal to upward velocity, clamped to ±1.
     */
    private void calculatePowerAndAngle() {
        calculateVelocities();
        float speed = (float) Math.sqrt(velocityY * velocityY + velocityX * velocityX);
        if (speed > MIN_THROW_VELOCITY && velocityY > Math.abs(velocityX)) {
            if (!canBowlWithSwipe) {
                delegate.wrongInputMethodUsed();
                return;
            }
            float power = (speed - MIN_THROW_VELOCITY) / (MAX_THROW_VELOCITY - MIN_THROW_VELOCITY);
            if (power > 1) {
                power = 1;
            }
            float angle = velocityX / velocityY;
            if (angle > 1) {
                angle = 1;
            } else if (angle < -1) {
                angle = -1;
            }
            angle *= MAX_ANGLE;
            delegate.ballRolled(power, angle);
        } else {
            delegate.ballNotRolled();
        }
    }
}
