/*
 * Connects one shared lane physics simulation to the game controller's state machine.
 * Notifications from the simulation (rake added, pins counted, rake sweep finished) move the
 * controller into RAKE_ADDED and PINS_COUNTED and start the pin reset. In turn, the controller's
 * transitions decide when physics is stepped, when walls exist, which pins are taken out or
 * restored, and when gold pins are rolled. The simulation is static and outlives each component,
 * but only one component may be live at a time, from construction until the controller reaches
 * DISPOSED.
 */
package com.welronix.pbachallenge.game.components;

import com.welronix.pbachallenge.game.CheatCodes;
import com.welronix.pbachallenge.game.Game;
import com.welronix.pbachallenge.game.GameController;
import com.welronix.pbachallenge.game.GameController.GameComponentAdapter;
import com.welronix.pbachallenge.game.GameController.GameControllerState;
import com.welronix.pbachallenge.game.Pins;
import com.welronix.pbachallenge.game.Player;
import com.welronix.pbachallenge.physics.BowlingSimulation;
import com.welronix.util.Assert;
import com.welronix.util.Dictionary;
import com.welronix.util.Log;
import com.welronix.util.Notification;
import com.welronix.util.NotificationCenter;
import com.welronix.util.Random;

public class BowlingSimulationComponent extends GameComponentAdapter {
    public static interface Delegate {
        public boolean shouldUpdateSimulation(BowlingSimulationComponent component, float elapsedTime);
        public boolean shouldSkip(BowlingSimulationComponent component);
    }
    
    private GameController controller;
    
    /**
     * Shared by every instance and kept after disposal; a new component reuses it unless
     * CheatCodes.testingPerformance is set or resetSimulation replaces it.
     */
    public static BowlingSimulation simulation;
    /**
     * Set by the constructor and cleared on DISPOSED, so constructing a second component before
     * the first is disposed trips the assertion.
     */
    private static BowlingSimulationComponent activeComponent;
    
    private boolean physicsActive;
    private boolean physicsFinished;
    /**
     * Set once a skip starts so later skipAnimations calls are ignored, and cleared only on SETUP
     * to BOWLING, so it lasts for one ball; when set, PINS_COUNTED leads straight to
     * ADVANCE_AFTER_BOWLING instead of SWEEP_PINS.
     */
    private boolean skippedPhysics;
    /**
     * Raised when a transition into PINS_COUNTED is canceled, which ends the skip loop; lowered
     * again when PINS_COUNTED is entered from RAKE_ADDED.
     */
    private boolean forceStopSkippingAnimations;
    /**
     * Marks that saved pins were taken out of the simulation; finishRakeSweep restores or resets
     * them and clears this, so that work runs once per ball.
     */
    private boolean pinsTemporarilyRemoved;
    /**
     * True when the component joins a controller already in SWEEP_PINS_INACTIVE, as when a game is
     * loaded; the next SWEEP_PINS is then bypassed.
     */
    private boolean loadedInSweepPins;
    private boolean atLeastOnePinIsGold;
    private Delegate delegate;

    public BowlingSimulationComponent() {
        Assert.isNull(activeComponent, "activeComponent %s is not null", activeComponent);
        activeComponent = this;
        
        if (simulation == null || CheatCodes.testingPerformance) {
            simulation = new BowlingSimulation();
        }
        // Observers are registered with the simulation as sender, so they have to be rebuilt
        // whenever the simulation object is replaced, as resetSimulation does.
        NotificationCenter.getDefaultCenter().addObserver(this, "rakeAdded", "PBBowlingSimulationRakeAdded", simulation);
        NotificationCenter.getDefaultCenter().addObserver(this, "pinsCounted", "PBBowlingSimulationPinsCounted", simulation);
        NotificationCenter.getDefaultCenter().addObserver(this, "rakeFinished", "PBBowlingSimulationRakeSweepFinished", simulation);
    }
    
    public void resetSimulation() {
        simulation = new BowlingSimulation();
        // Drops the registrations tied to the old simulation before registering against the new
        // one.
        NotificationCenter.getDefaultCenter().removeObserver(this);
        NotificationCenter.getDefaultCenter().addObserver(this, "rakeAdded", "PBBowlingSimulationRakeAdded", simulation);
        NotificationCenter.getDefaultCenter().addObserver(this, "pinsCounted", "PBBowlingSimulationPinsCounted", simulation);
        NotificationCenter.getDefaultCenter().addObserver(this, "rakeFinished", "PBBowlingSimulationRakeSweepFinished", simulation);
    }
    
    public void setDelegate(Delegate delegate) {
        this.delegate = delegate;
    }
    
    public Delegate getDelegate() {
        return delegate;
    }
    
    @Override
    public void addedToController(GameController controller) {
        Game game = controller.getGame();
        simulation.getLane().setOilPattern(game.getOilPattern());
        this.controller = controller;
        loadedInSweepPins = controller.getState() == GameControllerState.SWEEP_PINS_INACTIVE;
    }
        
    @Override
    public void skipAnimations(final GameController controller) {
        // Skipping applies only while the ball or rake is moving, and only once per ball.
        if (skippedPhysics || (controller.getState() != GameControllerState.BOWLING && controller.getState() != GameControllerState.RAKE_ADDED)) {
            return;
        }
        if (delegate != null) {
            // If we have a delegate, just ask it if we should skip
            if (delegate.shouldSkip(this) == false) {
                return;
            }
        } else if (controller.getState() != GameControllerState.RAKE_ADDED && CheatCodes.autoPlay == false) {
            return;
        }
        actuallySkip();
    }

    private void actuallySkip() {
        skippedPhysics = true;
        // The loop waits until the controller allows state transitions; stepping the simulation
        // posts the notifications whose handlers call setState, and those state changes are what
        // end the loop.
        controller.runWhenStateTransitionPossible(new Runnable() {

            public void run() {
                int frame = BowlingSimulationComponent.this.controller.getFrame();
                int ball = BowlingSimulationComponent.this.controller.getBall();
                Player player = BowlingSimulationComponent.this.controller.getBowlingPlayer();
                
                // Steps the simulation in fixed increments until the state leaves BOWLING and
                // RAKE_ADDED, or the frame, ball or bowling player changes.
                for (float time = 0; 
                        (BowlingSimulationComponent.this.controller.getState() == GameControllerState.BOWLING || BowlingSimulationComponent.this.controller.getState() == GameControllerState.RAKE_ADDED) && 
                            frame == BowlingSimulationComponent.this.controller.getFrame() && 
                            ball == BowlingSimulationComponent.this.controller.getBall() &&
                            player == BowlingSimulationComponent.this.controller.getBowlingPlayer(); 
                        time += 0.10000001f)
                {
                    if (BowlingSimulationComponent.this.forceStopSkippingAnimations) {
                        break;
                    }
                    // Cap of 360 / 15 = 24 simulated seconds, roughly 240 steps; reaching it
                    // raises an assertion failure and ends the loop.
                    if (time > 360 / 15f) {
                        Assert.fail("We should have finished well before now");
                        break;
                    }
                    simulation.update(0.10000001f);                        
                }
            }
        });
    }
    
    @Override
    public void willTransition(GameController controller, GameControllerState fromState, GameControllerState toState) {
        // A new ball clears the per-ball skip and finished flags so that physics runs again.
        if ((fromState == GameControllerState.SETUP && toState == GameControllerState.BOWLING)) {
            skippedPhysics = false;
            physicsFinished = false;
        }
        
        // Physics is stepped in BOWLING, RAKE_ADDED and SWEEP_PINS; each time one of these is
        // entered, walls are added or removed to match the location.
        physicsActive = (toState == GameControllerState.BOWLING || toState == GameControllerState.RAKE_ADDED || toState == GameControllerState.SWEEP_PINS);
        if (physicsActive) {
            if (controller.getGame().getLocation().hasWalls()) {
                simulation.addWalls();
            } else {
                simulation.removeWalls();
            }
        }

        // Makes the controller re-read needsUpdates now that physicsActive may have changed.
        controller.refreshComponentNeedsUpdates(this);
    }

    @Override
    public void didTransition(GameController controller, GameControllerState fromState, GameControllerState toState) {
        // After the count, the pins from getPinsToSave are removed until finishRakeSweep puts them
        // back. A skipped ball goes straight to ADVANCE_AFTER_BOWLING, whose branch below calls
        // finishRakeSweep; otherwise SWEEP_PINS runs the rake, and its finished notification calls
        // it.
        if (fromState == GameControllerState.RAKE_ADDED && toState == GameControllerState.PINS_COUNTED) {
            forceStopSkippingAnimations = false;
            int pinsToRemove = controller.getRules().getPinsToSave();
            for (int pin = 0; pin < 10; pin++) {
                if (Pins.getPin(pinsToRemove, pin)) {
                    simulation.removePin(pin);
                }
            }
            pinsTemporarilyRemoved = true;
            if (skippedPhysics) {
                controller.setState(GameControllerState.ADVANCE_AFTER_BOWLING);
            } else {
                controller.setState(GameControllerState.SWEEP_PINS);
            }
        } else if (toState == GameControllerState.SWEEP_PINS && fromState == GameControllerState.SWEEP_PINS_INACTIVE && loadedInSweepPins) {
            loadedInSweepPins = false;
            controller.setState(GameControllerState.ADVANCE_AFTER_BOWLING);
            pinsTemporarilyRemoved = true;
        } else if (toState == GameControllerState.ADVANCE_AFTER_BOWLING) {
            finishRakeSweep();
        } else if (toState == GameControllerState.DISPOSED) {
            // Resets the rake and all ten pins and clears gold on every pin (0x3FF sets bits 0 to
            // 9), then gives up the active slot and the notifications.
            simulation.removeRake();
            simulation.resetRakeTrigger();
            for (int pin = 0; pin < 10; pin++) {
                simulation.resetPin(pin);
            }
            simulation.setPinsGold(0x3FF, false);
            Assert.isSame(activeComponent, this);
            activeComponent = null;
            NotificationCenter.getDefaultCenter().removeObserver(this);
        }
    }

    @Override
    public void canceledTransition(GameController controller, GameControllerState fromState, GameControllerState toState) {
        // A canceled move into PINS_COUNTED stops a running skip loop; a canceled advance falls
        // back to sweeping the pins.
        if (toState == GameControllerState.PINS_COUNTED) {
            forceStopSkippingAnimations = true;
        } else if (fromState == GameControllerState.PINS_COUNTED && toState == GameControllerState.ADVANCE_AFTER_BOWLING) {
            controller.setState(GameControllerState.SWEEP_PINS);
        }
    }

    @Override
    public boolean needsUpdates(GameController controller) {
        // Turns false once finishRakeSweep has run, even while the state still allows physics, so
        // update stops being called.
        return physicsActive && physicsFinished == false;
    }

    @Override
    public void update(GameController controller, float elapsedRealSeconds) {
        // The delegate can hold the simulation still for a frame by returning false; without a
        // delegate, the simulation always advances by the real elapsed time.
        if (delegate == null || delegate.shouldUpdateSimulation(this, elapsedRealSeconds)) {
            simulation.update(elapsedRealSeconds); 
        }
    }

    /**
     * Called by name through NotificationCenter with the simulation as sender; this handler and
     * pinsCounted turn simulation events into controller states.
     */
    void rakeAdded(Notification notification) {
        controller.setState(GameControllerState.RAKE_ADDED);
    }
    
    void pinsCounted(Notification notification) {
        controller.setState(GameControllerState.PINS_COUNTED);
    }
    
    void rakeFinished(Notification notification) {
        finishRakeSweep();
    }
    
    /**
     * Reached both from the sweep-finished notification and from entry into ADVANCE_AFTER_BOWLING;
     * the pinsTemporarilyRemoved check keeps the pin work from running twice.
     */
    private void finishRakeSweep() {
        Log.i("finishRakeSweep (physicsActive = %s, pinsTemporarilyRemoved = %s, pinsToSave = %d, pinsToReset = %d)", physicsActive, pinsTemporarilyRemoved, controller.getRules().getPinsToSave(), controller.getRules().getPinsToReset());
        if (physicsActive) {
            physicsFinished = true;
            controller.refreshComponentNeedsUpdates(this);
        }
        
        if (pinsTemporarilyRemoved) {
            pinsTemporarilyRemoved = false;
            
            int pinsToSave = controller.getRules().getPinsToSave();
            int pinsToReset = controller.getRules().getPinsToReset();
            // With nothing to save, the pins in the reset mask are reset and gold is rolled again;
            // otherwise each pin in the reset mask is added back, steadied and copied to the alley
            // view, and every other pin is removed.
            if (pinsToSave == 0) {
                for (int pin = 0; pin < 10; pin++) {
                    if (Pins.getPin(pinsToReset, pin)) {
                        simulation.resetPin(pin);
                    }
                }
                rollForGold();
            } else {
                for (int pin = 0; pin < 10; pin++) {
                    if (Pins.getPin(pinsToReset, pin)) {
                        simulation.addPin(pin);
                        simulation.steadyPin(pin);
                        controller.getAlley().updatePinFromPhysics(pin);
                    } else {
                        simulation.removePin(pin);
                    }
                }
            }
        }
    }
    
    /**
     * Each of the ten pins is gilded on its own when its draw is at most the location's chance.
     * Each pin lands in exactly one mask, so the two always sum to 0x3FF; for example, gold pins 0
     * and 3 give goldPinMask 1 + 8 = 9 and nonGoldPinMask 1014.
     */
    public void rollForGold() {
        float goldChance = controller.getGame().getLocation().getPinGildChance();
        atLeastOnePinIsGold = false;
        int goldPinMask = 0;
        int nonGoldPinMask = 0;
        for (int pin = 0; pin < 10; pin++) {
            float random = Random.sharedRandom.nextFloat();
            if (random <= goldChance) {
                goldPinMask += 1 << pin;
                atLeastOnePinIsGold = true;
            } else {
                nonGoldPinMask += 1 << pin;
            }
        }
        BowlingSimulationComponent.simulation.setPinsGold(goldPinMask, true);
        BowlingSimulationComponent.simulation.setPinsGold(nonGoldPinMask, false);
    }
    
    public boolean getAtLeastOnePinIsGold() {
        return atLeastOnePinIsGold;
    }
    
    public BowlingSimulation getSimulation() {
        return simulation;
    }
    
    @Override
    public Dictionary save(GameController controller) {
        // Only the simulation's own data is saved, under the key "simulation"; the component's
        // flags are not part of it.
        return Dictionary.dictionaryWithObjectsAndKeys(simulation.getSaveData(), "simulation");
    }
    
    @Override
    public void load(GameController controller, Dictionary data) {
        // A missing entry leaves the current simulation as it is.
        Dictionary simulationData = data.getDictionary("simulation", false);
        if (simulationData != null) {
            simulation.loadSaveData(simulationData);
        }
    }
}
