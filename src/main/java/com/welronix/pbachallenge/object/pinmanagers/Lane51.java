/*
 * Gives the Lane51 location pins of type Lane51PinModel, with the standard setup plus colours for
 * each pin's materializing effect. createPinModels must supply the pins, because
 * configurePinModels and setupPins cast every pin to Lane51PinModel. setupPins re-runs each pin's
 * materialization for every new rack.
 */
package com.welronix.pbachallenge.object.pinmanagers;

import com.welronix.pbachallenge.game.Location;
import com.welronix.pbachallenge.object.Lane51PinModel;
import com.welronix.pbachallenge.object.PinModel;
import com.welronix.pbachallenge.object.programconfig.Lane51PinConfig;
import com.welronix.pbachallenge.views.AlleyView;
import com.welronix.util.RGBAColor;

import java.util.ArrayList;
import java.util.List;

public class Lane51 extends PinManager {

    public Lane51(AlleyView alley) {
        super(alley);
    }

    @Override
    public List<PinModel> createPinModels(String modelFileName, Location location) {
        // These pins replace the base PinModel. Any other pin type here fails the casts below with
        // ClassCastException.
        ArrayList<PinModel> pins = new ArrayList<PinModel>(10);
        for (int i = 0; i < 10; i++) {
            pins.add(new Lane51PinModel(alley, modelFileName));
        }
        return pins;
    }

    @Override
    public void configurePinModels(List<PinModel> pins, Location location) {
        // The base class first sets the shared standard lighting and gilded setup. This method
        // then only adds the materializing config's colours, using the same location colours.
        super.configurePinModels(pins, location);

        RGBAColor diffuseColor = this.getDiffuseColor(location);
        RGBAColor ambientColor = this.getAmbientColor(location);
        RGBAColor specularColor = this.getSpecularColor(location);

        for (PinModel pin : pins) {
            Lane51PinModel lanePin = (Lane51PinModel) pin;
            Lane51PinConfig config = lanePin.getMaterializingConfig();
            config.setDiffuseColor(diffuseColor);
            config.setAmbientColor(ambientColor);
            config.setSpecularColor(specularColor);
        }
    }

    @Override
    public void setupPins() {
        // Exactly ten pins are assumed, matching the ten models created above.
        for (int i = 0; i < 10; i++) {
            ((Lane51PinModel) alley.getPin(i)).rematerialize();
        }
    }
}
