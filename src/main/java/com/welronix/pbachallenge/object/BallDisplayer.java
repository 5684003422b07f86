/*
 * Drives the visible side of one bowling ball on an AlleyView (its model, textures, trail
 * particles and pin-contact sound) through a BallState machine. Callers move the state with
 * ballAdded, bowlingStarted, ballEnteredGutter, bowlingFinished, ballReset and ballRemoved.
 * Particles should run only while bowling or in the gutter, and the particlesRunning and
 * soundContactListenerAdded flags make repeated start and add calls harmless. The state is saved
 * as its enum ordinal. After a restore, ballAdded keeps the loaded state once, and bowlingResumed
 * rebinds the physics and restarts effects.
 */
package com.welronix.pbachallenge.object;

import com.welronix.pbachallenge.bullet.collision.dispatch.CollisionObject;
import com.welronix.pbachallenge.bullet.collision.narrowphase.Manifold;
import com.welronix.pbachallenge.bullet.linearmath.BoundMotionState;
import com.welronix.pbachallenge.game.BowlingBall;
import com.welronix.pbachallenge.game.Pins;
import com.welronix.pbachallenge.game.Player;
import com.welronix.pbachallenge.physics.Ball;
import com.welronix.pbachallenge.physics.BowlingSimulation;
import com.welronix.pbachallenge.physics.Pin;
import com.welronix.pbachallenge.util.TextureManager;
import com.welronix.pbachallenge.views.AlleyView;
import com.welronix.system.saving.StateSaverException;
import com.welronix.system.saving.propertylist.PLSavable;
import com.welronix.system.saving.propertylist.PLStateLoader;
import com.welronix.system.saving.propertylist.PLStateSaver;
import com.welronix.util.Dictionary;
import com.welronix.util.Point3D;

import java.util.List;

public class BallDisplayer implements PLSavable {
    protected AlleyView alley;

    protected BowlingSimulation simulation;
    protected BowlingBall ball;

    protected BumpMapPhysicsBoundModel model;

    /**
     * Saved states store the ordinal, so reordering or inserting constants changes the meaning of
     * existing saves.
     */
    protected static enum BallState {
        NONE,
        SETUP,
        BOWLING,
        IN_GUTTER,
        AFTER_HIT_PINS,
        AFTER_FINISH
    }

    protected BallState currentBallState;

    /**
     * loaded is set by initWithStateLoader and cleared by the next ballAdded, so a restored state
     * survives that single call.
     */
    private boolean loaded, particlesRunning;

    /**
     * Shared scratch buffer for pin booleans, reused by every contact callback of all instances.
     */
    private static final boolean[] TEMP_PIN_ARRAY = new boolean[10];

    private SoundContactListener soundContactListener;
    private boolean soundContactListenerAdded;
    private UpdateBallParticlesAction[] particles;

    /**
     * Leaves every field unset; initAfterLoading must be called before the displayer is used.
     */
    protected BallDisplayer(PLStateLoader loader) {}

    public BallDisplayer(BowlingBall bowlingBall, BowlingSimulation sim, AlleyView theAlley) {
        initAfterLoading(bowlingBall, sim, theAlley);
    }

    /**
     * A model is created only when the ball names a valid custom one; otherwise model stays null
     * and particle actions are built with a null model, which startParticles replaces with the
     * alley's ball model.
     */
    public void initAfterLoading(BowlingBall bowlingBall, BowlingSimulation sim, AlleyView theAlley) {
        ball = bowlingBall;
        simulation = sim;
        alley = theAlley;
        String modelName = bowlingBall.getValidCustomModel();
        if (modelName != null) {
            model = new BumpMapPhysicsBoundModel(modelName);
            alley.applyBallColors(model, bowlingBall);
        }

        List<Dictionary> particleList = ball.getParticles();
        if (particleList != null) {
            particles = new UpdateBallParticlesAction[particleList.size()];
            int i = 0;
            for (Dictionary particleInfo : particleList) {
                particles[i] = new UpdateBallParticlesAction(model, alley, particleInfo);
                i++;
            }
        }
    }

    public void ballAdded() {
        if (!loaded) {
            currentBallState = BallState.SETUP;
        } else {
            loaded = false;
        }
        // Textures and colours are then applied to whatever model the alley reports after this
        // call, not to the field directly.
        alley.setCustomBallModel(model);
        showBall();
        BumpMapPhysicsBoundModel ballModel = alley.getBallModel();
        ballModel.setTexture(TextureManager.getTexture(ball.getValidTextureName()));
        ballModel.setBumpMapTexture(TextureManager.getTexture(ball.getValidBumpMapName()));
        alley.applyBallColors(ballModel, ball);
    }

    public void ballRemoved() {
        currentBallState = BallState.NONE;
        stopParticles();
    }

    /**
     * The model is bound to physics before the listener and particles start, so that particles
     * follow the simulated ball.
     */
    public void bowlingStarted() {
        currentBallState = BallState.BOWLING;
        bindModelToPhysics();
        addContactSoundListener();
        startParticles();
    }

    public void bowlingResumed() {
        bindModelToPhysics();
        // After a restore, the sound and particles come back only for a roll that was still in
        // progress.
        if (currentBallState == BallState.BOWLING) {
            addContactSoundListener();
            startParticles();
        }
    }

    protected void addContactSoundListener() {
        if (!soundContactListenerAdded) {
            soundContactListenerAdded = true;
            // The listener is created once and re-added; the flag guards against registering it
            // twice.
            if (soundContactListener == null) {
                soundContactListener = new SoundContactListener();
            }
            ball.getPhysicsBall().addContactListener(soundContactListener);
        }
    }

    private void bindModelToPhysics() {
        Ball physics = ball.getPhysicsBall();
        PhysicsBoundModel ballModel = alley.getBallModel();
        // The model is first snapped to the physics ball's pose, then handed to physics as its
        // motion state, so the simulation moves the model from then on.
        ballModel.updateFromPhysics(physics);
        BoundMotionState state = ballModel.getMotionState(true);
        physics.setMotionState(state);
    }

    public void ballEnteredGutter() {
        currentBallState = BallState.IN_GUTTER;
    }

    public boolean isBallInGutter() {
        return currentBallState == BallState.IN_GUTTER;
    }

    public void bowlingFinished() {
        currentBallState = BallState.AFTER_FINISH;
        stopParticles();
    }

    public void ballReset() {
        currentBallState = BallState.SETUP;
        stopParticles();
    }

    public AlleyView getAlley() {
        return alley;
    }

    public BowlingSimulation getSimulation() {
        return simulation;
    }

    public void getBallLocation(Point3D ballLocation) {
        alley.getBallModel().getWorldPosition(ballLocation);
    }

    public void positionBall(float x) {
        alley.getBallModel().setPosition(x, Player.BALL_RELEASE_HEIGHT, 0);
    }

    public void hideBall() {
        alley.getBallModel().setVisible(false);
        stopParticles();
    }

    public void showBall() {
        alley.getBallModel().setVisible(true);
        // Re-showing the ball mid-roll restarts the trail; other states keep it off.
        if (currentBallState == BallState.BOWLING || currentBallState == BallState.IN_GUTTER) {
            startParticles();
        }
    }

    private void startParticles() {
        if (!particlesRunning) {
            // The flag is set even when there are no particles, so stopParticles still pairs with
            // this call.
            particlesRunning = true;
            if (particles != null) {
                PhysicsBoundModel currentModel = model;
                if (model == null) currentModel = alley.getBallModel();
                for (UpdateBallParticlesAction action : particles) {
                    action.setModel(currentModel);
                    action.restart();
                }
            }
        }
    }

    protected void stopParticles() {
        if (particlesRunning) {
            particlesRunning = false;
            if (particles != null) {
                for (UpdateBallParticlesAction action : particles) {
                    action.remove();
                }
            }
        }
    }

    @Override
    public void saveState(PLStateSaver saver) throws StateSaverException {
        saver.put("currentBallState", Integer.valueOf(currentBallState.ordinal()));
    }

    @Override
    public void initWithStateLoader(PLStateLoader loader) throws StateSaverException {
        // Rebuilds the enum from the saved ordinal written by saveState.
        currentBallState = BallState.values()[loader.getInt("currentBallState")];
        loaded = true;
    }

    /**
     * A one-shot listener: on the first ball-pin contact it removes itself, clears the added flag
     * and marks the state AFTER_HIT_PINS, so only the first hit makes a sound.
     */
    private class SoundContactListener implements Ball.BallPinContactListener {
        @Override
        public void contacted(BowlingSimulation simulation, Manifold[] manifolds) {
            soundContactListenerAdded = false;
            currentBallState = BallState.AFTER_HIT_PINS;
            ball.getPhysicsBall().removeContactListener(this);
            // Only the first manifold is examined; the pin is taken as body0 if that is a Pin, and
            // otherwise as body1.
            Manifold manifold = manifolds[0];
            CollisionObject body0 = manifold.body0();
            Pin pin;
            if (body0 instanceof Pin) {
                pin = (Pin)body0;
            } else {
                pin = (Pin)manifold.body1();
            }
            int index = pin.getPinIndex();
            int pinsInt = simulation.getStandingPins();
            int connected = Pins.standingPinsConnectedToPin(Pins.intToBools(pinsInt, TEMP_PIN_ARRAY), index);
            // Play a larger collision sound if many pins are hit
            int startPin;
            // The start pin is the first index of the hit pin's row (0, 1 to 2, 3 to 5, 6 to 9).
            // For example, a hit on pin 4 counts the connected standing pins among indices 3 to 9.
            if (index >= 6)
                startPin = 6;
            else if (index >= 3)
                startPin = 3;
            else if (index >= 1)
                startPin = 1;
            else startPin = 0;
            int sum = 0;
            for (int i = startPin; i < 10; i++) {
                if (Pins.getPin(connected, i)) sum++;
            }
            ball.getSounds().playSoundForHittingPins(sum);
        }
    }
}
