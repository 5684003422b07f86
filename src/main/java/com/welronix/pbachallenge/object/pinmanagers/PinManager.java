/*
 * Holds the default pin setup and the hooks that themed alleys override. A PinManager creates ten
 * pin models, then configurePinModels gives them one shared standard lighting config and a gilded
 * look. The gilded look reflects a cube map rendered from the location's alley models. The four
 * event hooks do nothing here; subclasses use them to react when pins are knocked over, reset,
 * swapped or set up for a new rack.
 */
package com.welronix.pbachallenge.object.pinmanagers;

import com.welronix.pbachallenge.game.Location;
import com.welronix.pbachallenge.object.PinModel;
import com.welronix.pbachallenge.object.ShaderManager;
import com.welronix.pbachallenge.object.programconfig.GildedPinLightingConfig;
import com.welronix.pbachallenge.object.programconfig.StandardLightingConfig;
import com.welronix.pbachallenge.physics.Pin;
import com.welronix.pbachallenge.util.TextureManager;
import com.welronix.pbachallenge.util.Units;
import com.welronix.pbachallenge.views.AlleyView;
import com.welronix.ui.Object3D;
import com.welronix.ui.gl.CubeMap;
import com.welronix.ui.gl.Program;
import com.welronix.ui.gl.Texture2D;
import com.welronix.ui.objects.Model;
import com.welronix.util.Dictionary;
import com.welronix.util.RGBAColor;

import java.util.ArrayList;
import java.util.List;

public class PinManager {
    /**
     * The alley this manager works on. Subclasses use it to reach pins and to schedule actions.
     */
    public final AlleyView alley;

    public PinManager(AlleyView alley) {
        this.alley = alley;
    }

    public List<PinModel> createPinModels(String modelFileName, Location location) {
        ArrayList<PinModel> pins = new ArrayList<PinModel>(10);
        for (int i = 0; i < 10; i++) {
            pins.add(new PinModel(alley, modelFileName));
        }
        return pins;
    }

    /**
     * Each colour comes from the location info, with a default when the key is absent. Diffuse
     * defaults to grey 0.65, ambient to 0.35, and specular to white.
     */
    protected RGBAColor getDiffuseColor(Location location) {
        return location.getInfo().getColor("pinDiffuseColor", 0.65f, 0.65f, 0.65f, 1.0f);
    }

    protected RGBAColor getAmbientColor(Location location) {
        return location.getInfo().getColor("pinAmbientColor", 0.35f, 0.35f, 0.35f, 1.0f);
    }

    protected RGBAColor getSpecularColor(Location location) {
        return location.getInfo().getColor("pinSpecularColor", 1.0f, 1.0f, 1.0f, 1.0f);
    }

    public void configurePinModels(List<PinModel> pins, Location location) {
        // One config object is shared by all ten pins, so changing it changes every pin at once.
        StandardLightingConfig standardPinConfig = (StandardLightingConfig) ShaderManager.getInstance()
                .createConfigForProgram(ShaderManager.ShaderProgramType.STANDARD_LIGHTING);
        // A shininess of 128 gives a tight specular highlight.
        standardPinConfig.setShininess(128.0f);
        standardPinConfig.setDiffuseColor(this.getDiffuseColor(location));
        standardPinConfig.setAmbientColor(this.getAmbientColor(location));
        standardPinConfig.setSpecularColor(this.getSpecularColor(location));
        Program gildedPinProgram = createGildedPinProgram();
        GildedPinLightingConfig gildedPinConfig = createGildedPinLightingConfig();
        // Renders a new cube map on every call, so each configurePinModels builds its own.
        CubeMap gildedTexture = createGildedPinTexture(location);

        Program program = ShaderManager.getInstance().getProgram(ShaderManager.ShaderProgramType.STANDARD_LIGHTING);
        Texture2D texture = location.getAlleyTexture();
        // Reads indexes 0 to 9, so the list must hold at least ten pins, as createPinModels
        // provides.
        for (int i = 0; i < 10; i++) {
            PinModel pin = pins.get(i);
            pin.setGildedProgram(gildedPinProgram, gildedPinConfig);
            pin.setGildedTexture(gildedTexture);

            pin.setNormalProgram(program, standardPinConfig);
            pin.setNormalTexture(texture);
        }
    }

    protected Program createGildedPinProgram() {
        return ShaderManager.getInstance().getProgram(ShaderManager.ShaderProgramType.GILDED_PIN_LIGHTING);
    }

    protected GildedPinLightingConfig createGildedPinLightingConfig() {
        return (GildedPinLightingConfig) ShaderManager.getInstance().createConfigForProgram(
                ShaderManager.ShaderProgramType.GILDED_PIN_LIGHTING);
    }

    protected CubeMap createGildedPinTexture(Location location) {
        // The main model is always built from "mainModel" and "texture". Floor, lanes and gutters
        // are added only when their keys are present.
        Dictionary info = location.getInfo();
        Object3D objectToRender = new Object3D();
        Model model = new Model(info.getString("mainModel"));
        Texture2D mainTexture = TextureManager.getTexture(info.getString("texture"));
        model.setTexture(mainTexture);
        objectToRender.addObject3D(model);
        String lanes = info.getString("lanes");
        String floor = info.getString("floor");
        String gutters = info.getString("gutters");
        Texture2D laneTexture = location.getLaneTexture();
        // Floor and lanes share the lane texture, while gutters reuse the main alley texture.
        if (floor != null) {
            Model subModel = new Model(floor);
            subModel.setTexture(laneTexture);
            objectToRender.addObject3D(subModel);
        }
        if (lanes != null) {
            Model lanesModel = new Model(lanes);
            lanesModel.setTexture(laneTexture);
            objectToRender.addObject3D(lanesModel);
        }
        if (gutters != null) {
            Model guttersModel = new Model(gutters);
            guttersModel.setTexture(mainTexture);
            objectToRender.addObject3D(guttersModel);
        }
        // sqrt(3) × 0.75 ≈ 1.30 ft, so the distance is about 61.30 ft, roughly 18.68 m after
        // conversion.
        final float distanceToPinCenter = Units.feetToM((float) Math.sqrt(3.0) * 0.75f + 60.0f);
        // Moving the scene down by half a pin height and forward by that distance puts the capture
        // point at the pin rack's mid-height.
        objectToRender.setPosition(0, Pin.PIN_HEIGHT * -0.5f, distanceToPinCenter);
        // Captures the assembled scene into a cube map of size 128.
        return CubeMap.createFromObject(objectToRender, 128);
    }

    /**
     * The four hooks below are empty by default; a subclass overrides only the events it cares
     * about.
     */
    public void pinKnockedOver(int pinIndex) {
        // No-op by default
    }

    public void swapPin(int index1, int index2) {
        // No-op by default
    }

    public void setupPins() {
        // No-op by default
    }

    public void resetPin(int pinIndex) {
        // No-op by default
    }

}
