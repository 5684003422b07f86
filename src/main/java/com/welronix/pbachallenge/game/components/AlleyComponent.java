/*
 * Keeps the alley view in step with the game controller. Before an active state it checks that the
 * venue for the game's location can load, and asks the user to download it if not. It also binds
 * the ten pin models to the physics pins while a game is shown and sets the lane lights for each
 * state. A static field allows only one live instance, from construction until the controller
 * reaches DISPOSED. The controller stored by addedToController is used by the later helpers, so it
 * must arrive before any transition. While the pins are bound, notifications from the simulation
 * update pin swaps and gilding.
 */
package com.welronix.pbachallenge.game.components;

import com.welronix.pbachallenge.game.GameController;
import com.welronix.pbachallenge.game.Location;
import com.welronix.pbachallenge.game.Pins;
import com.welronix.pbachallenge.game.Scores;
import com.welronix.pbachallenge.gamedata.VenuePackageLoader;
import com.welronix.pbachallenge.object.CameraController;
import com.welronix.pbachallenge.object.PinModel;
import com.welronix.pbachallenge.physics.BowlingSimulation;
import com.welronix.pbachallenge.physics.Pin;
import com.welronix.pbachallenge.scene.MenuController;
import com.welronix.pbachallenge.ui.dialogs.VenueDownloadPromptDialog;
import com.welronix.pbachallenge.userdata.SaveGame;
import com.welronix.pbachallenge.views.AlleyView;
import com.welronix.system.Preferences;
import com.welronix.util.Assert;
import com.welronix.util.Log;
import com.welronix.util.Notification;
import com.welronix.util.NotificationCenter;
import com.welronix.util.PropertyListFetcher;

import java.util.Map;

public class AlleyComponent extends GameController.GameComponentAdapter
{
    /**
     * Holds the single live instance; the constructor asserts it is empty and DISPOSED clears it.
     */
    private static AlleyComponent currentAlleyComponent = null;

    private GameController controller;
    /**
     * Whether pins are currently bound to physics; setAlleyDisplayingGame compares against it so
     * observers are added or removed only once per change.
     */
    private boolean displayingGame;
    private final SaveGame saveGame;

    public AlleyComponent(SaveGame saveGame)
    {
        this.saveGame = saveGame;
        Assert.isNull(currentAlleyComponent, "currentAlleyComponent %s is not null", currentAlleyComponent);
        currentAlleyComponent = this;
    }

    @Override
    public void addedToController(GameController controller)
    {
        this.controller = controller;
    }

    @Override
    public boolean shouldTransition(final GameController controller, final GameController.GameControllerState oldState,
            final GameController.GameControllerState newState)
    {
        // Inactive and disposed states need no venue, so only active states are checked.
        if (!newState.isInactive() && newState != GameController.GameControllerState.DISPOSED)
        {
            AlleyView alley = getAlleyView();
            Location gameLocation = controller.getGame().getLocation();
            // Locations are compared by reference, so a different object for the same venue counts
            // as a change.
            if (alley.getAlleyLocation() != gameLocation)
            {
                if (!VenuePackageLoader.getInstance().canLoadLocation(gameLocation))
                {
                    // The first callback drops back to the main menu with a fresh MenuController.
                    // The second retries the same state change once the venue can load.
                    VenueDownloadPromptDialog dlg = new VenueDownloadPromptDialog(saveGame, gameLocation, 0, new Runnable() {
                        @Override
                        public void run()
                        {
                            saveGame.gameScene.getMainMenu().popToRoot();
                            saveGame.gameScene.getMainMenu().setOnScreen(true);
                            saveGame.gameScene.setController(new MenuController(saveGame));
                        }
                    }, new Runnable() {
                        @Override
                        public void run()
                        {
                            controller.setState(newState);
                        }
                    });
                    dlg.display();
                    // The transition is vetoed while the dialog is up; it resumes only through the
                    // retry callback.
                    return false;
                }
            }
        }
        return super.shouldTransition(controller, oldState, newState);
    }

    @Override
    public void willTransition(GameController controller, GameController.GameControllerState oldState, GameController.GameControllerState newState)
    {
        if (!newState.isInactive() && newState != GameController.GameControllerState.DISPOSED)
        {
            AlleyView alley = getAlleyView();
            Location gameLocation = controller.getGame().getLocation();
            // The alley must be loaded before the oil pattern is applied to it.
            waitAlleyLoaded();
            // The last venue is stored only when play starts from an inactive state, not on every
            // change between active states.
            if (oldState.isInactive())
            {
                Preferences.getSharedPreferences().set("gameLastVenue", gameLocation.getIdentifier());
            }
            alley.setOil(controller.getGame().getOilPattern());
        }
    }

    @Override
    public void didTransition(GameController controller, GameController.GameControllerState oldState, GameController.GameControllerState newState)
    {
        if (newState == GameController.GameControllerState.DISPOSED)
        {
            setAlleyDisplayingGame(false);
            getAlleyView().removeAllParticles();
            getAlleyView().setPaused(false);
            Assert.isSame(currentAlleyComponent, this);
            currentAlleyComponent = null;
            return;
        }

        // Pins are bound or unbound only when the state crosses between inactive and active.
        if (oldState.isInactive() != newState.isInactive())
        {
            setAlleyDisplayingGame(!newState.isInactive());
        }

        AlleyView alley = getAlleyView();

        if (newState == GameController.GameControllerState.PINS_COUNTED)
        {
            // knock over any pins that aren't standing
            int standingPins = controller.getSimulation().getSimulation().getStandingPins();
            // Each of the ten pin indices is tested against the simulation's standing-pin value.
            // Every index not set there is shown as knocked over.
            for (int pinNum = 0; pinNum < 10; pinNum++)
            {
                if (!Pins.getPin(standingPins, pinNum))
                {
                    alley.pinKnockedOver(pinNum);
                }
            }
        }

        if (newState == GameController.GameControllerState.ADVANCE_AFTER_BOWLING)
        {
            // Make knocked over pins disappear
            updatePinVisibility();
        }

        if (newState == GameController.GameControllerState.GAME_OVER)
        {
            // GAME_OVER always uses light state 1. Other states use 3 when the current player's
            // scores say no strike is possible in this frame and ball, and 1 otherwise.
            alley.setLightState(1);
        }
        else
        {
            Scores scores = controller.getGame().getScoresForPlayer(controller.getGame().getCurrentPlayer());
            alley.setLightState(!scores.strikePossible(scores.getFrame(), scores.getBalls()) ? 3
                    : 1);

        }
        alley.setPaused(newState.isPaused());
    }

    public AlleyView getAlleyView()
    {
        return saveGame.gameScene.getAlley();
    }

    public void waitAlleyLoaded()
    {
        AlleyView alley = getAlleyView();
        Location gameLocation = controller.getGame().getLocation();
        if (alley.getAlleyLocation() != gameLocation)
        {
            if (!VenuePackageLoader.getInstance().canLoadLocation(gameLocation))
            {
                VenuePackageLoader.getInstance().promptToDownloadIfRequiredThenCall(saveGame, gameLocation, null);
                // When the venue can't load, a download prompt is shown with no callback and the
                // alley falls back to the "the_dive" location.
                gameLocation = Location.getLocation("the_dive");
            }
            controller.saveGame.gameScene.setLocationImmediately(gameLocation);
        }
        alley.waitAlleyLoaded();
    }

    private void setAlleyDisplayingGame(boolean value)
    {
        if (displayingGame != value)
        {
            displayingGame = value;
            // Pins are bound before the light state is read, so the lights match the game that is
            // about to be shown.
            setPinsBoundToPhysics(value);
            AlleyView alley = getAlleyView();
            if (!value)
            {
                CameraController camera = alley.getCameraController();
                // Leaving game display hands the camera back to the menu animation for the current
                // venue.
                camera.setCurrentAnimation(camera.createMenuCameraAnimation(alley.getAlleyLocation()));
                alley.setLightState(1);
            }
            else
            {
                Scores scores = controller.getGame().getScoresForPlayer(controller.getGame().getCurrentPlayer());
                alley.setLightState(!scores.strikePossible(scores.getFrame(), scores.getBalls()) ? 3
                        : 1);
            }
            alley.setGameOnlyItemsVisible(value);
        }
    }

    private void setPinsBoundToPhysics(boolean boundToPhysics)
    {
        AlleyView alley = getAlleyView();
        if (boundToPhysics)
        {
            BowlingSimulation physics = controller.getSimulation().getSimulation();
            // The observers listen only to this simulation. They name pinsSwapped and pinsGilded
            // by string, so renaming those methods would break delivery.
            NotificationCenter.getDefaultCenter().addObserver(this, "pinsSwapped", "PBBowlingSimulationPinsSwapped", physics);
            NotificationCenter.getDefaultCenter().addObserver(this, "pinsGilded", "PBBowlingSimulationPinsGilded", physics);
            for (int pinNum = 0; pinNum < 10; pinNum++)
            {
                PinModel pinModel = alley.getPin(pinNum);
                Pin p = physics.getBowlingPin(pinNum);
                pinModel.setGilded(p.isGilded());
                // A pin is shown if it is standing or was added. Its model takes the physics pose,
                // and the physics pin then takes its motion state from the model.
                pinModel.setVisible(physics.isPinStanding(pinNum) || physics.isPinAdded(pinNum));
                pinModel.updateFromPhysics(p);
                p.setMotionState(pinModel.getMotionState(true));
            }
        }
        else
        {
            // Removal passes a null sender, so it doesn't depend on which simulation was observed.
            NotificationCenter.getDefaultCenter().removeObserver(this, "PBBowlingSimulationPinsSwapped", null);
            NotificationCenter.getDefaultCenter().removeObserver(this, "PBBowlingSimulationPinsGilded", null);
            for (int pinNum = 0; pinNum < 10; pinNum++)
            {
                PinModel pinModel = alley.getPin(pinNum);
                pinModel.resetRotation();
                // Unbound pins go back to their rack positions, upright, visible and not gilded.
                pinModel.setPosition(Pins.getPinCenter(pinNum));
                pinModel.setVisible(true);
                pinModel.setGilded(false);
            }
        }
    }

    private void updatePinVisibility()
    {
        AlleyView alley = getAlleyView();
        // Only pins in the rules' pins-to-reset value stay visible, so pins that are to be cleared
        // disappear.
        int pinsReset = controller.getRules().getPinsToReset();
        for (int pinNum = 0; pinNum < 10; pinNum++)
        {
            PinModel pinModel = alley.getPin(pinNum);
            pinModel.setVisible(Pins.getPin(pinsReset, pinNum));
        }
    }

    /**
     * Call this when the pin's motion state has been changed and wants updating.
     */
    public void updatePinFromPhysics(int pinNum)
    {
        AlleyView alley = getAlleyView();
        PinModel pinModel = alley.getPin(pinNum);
        // The pin model copies the current state of the physics pin with the same index.
        Pin p = controller.getSimulation().getSimulation().getBowlingPin(pinNum);
        pinModel.updateFromPhysics(p);
    }

    void pinsGilded(Notification note)
    {
        Log.d("Pin gilded");
        AlleyView alley = getAlleyView();
        BowlingSimulation simulation = controller.getSimulation().getSimulation();
        for (int i = 0; i < 10; i++)
        {
            // Every one of the ten models is refreshed, whichever pins the notification was about.
            alley.getPin(i).setGilded(simulation.getBowlingPin(i).isGilded());
        }
    }

    void pinsSwapped(Notification note)
    {
        AlleyView alley = getAlleyView();
        Map<String, ?> userInfo = note.getUserInfo();
        // A missing or unconvertible pin number becomes -1, and no swap happens unless both
        // numbers are present.
        int p1 = PropertyListFetcher.convertToInt(userInfo.get("pin1"), -1);
        int p2 = PropertyListFetcher.convertToInt(userInfo.get("pin2"), -1);
        if (p1 != -1 && p2 != -1)
        {
            alley.swapPins(p1, p2);
        }
    }

}
