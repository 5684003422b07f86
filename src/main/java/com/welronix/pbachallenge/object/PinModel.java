package com.welronix.pbachallenge.object;

import com.welronix.pbachallenge.object.programconfig.GildedPinLightingConfig;
import com.welronix.pbachallenge.object.programconfig.ProgramConfig;
import com.welronix.pbachallenge.physics.Pin;
import com.welronix.pbachallenge.util.Units;
import com.welronix.ui.gl.CubeMap;
import com.welronix.ui.gl.Program;
import com.welronix.ui.gl.Texture2D;
import com.welronix.ui.view.View3D;

/**
 * Pin that switches between a gilded and a normal program/config/texture set. Both sets are kept,
 * so toggling needs no reload.
 */
public class PinModel extends PhysicsBoundModel {
    // if true, the pin should use the gilded program and textures.
    private boolean gilded;

    // the cube map texture used for the gilded pin. May be set even when
    // gilded is false.
    private CubeMap gildedTexture;

    // the program/config used for the gilded pin. May be set even when gilded
    // is false
    private Program gildedProgram;
    private GildedPinLightingConfig gildedConfig;

    // the texture used for non-gilded pins. May be set even when gilded is
    // true.
    private Texture2D normalTexture;

    // the program/config used for non-gilded pins. May be set even when gilded
    // is true
    private Program normalProgram;
    private ProgramConfig normalConfig;

    private View3D displayingView;

    private final static float RECENTER_DISTANCE = 1.0f;
    /**
     * Scales the pin's offset from BASE_CENTER in render. For example, a pin 2 units along z from
     * BASE_CENTER gives a recenter z of 0.7.
     */
    private final static float INVERSE_RECENTER_DISTANCE = 0.35f;

    // reference point that the gilded pin's recenter offset is measured from.
    private final static float[] BASE_CENTER = new float[] {
        0.0F,
        Pin.PIN_HEIGHT * 0.5F,
        Units.feetToM((float) (-60.0f - (0.5f * (1.5f * Math.sqrt(3.0)))))
    };

    public PinModel() {}

    public PinModel(View3D view, String cmdFileName) {
        super(cmdFileName);
        displayingView = view;
    }

    /**
     * Sets whether this pin should render using the gilded pin's program,
     * lighting configuration and texture.
     */
    public void setGilded(boolean gilded) {
        // Nothing is reapplied when the value is unchanged. Each setter below applies its
        // resources right away if they match the current mode, so setters and setGilded may be
        // called in any order.
        if (this.gilded != gilded) {
            this.gilded = gilded;
            if (gilded) {
                setCustomProgram(gildedProgram);
                setCustomProgramConfig(gildedConfig);
                setTexture(gildedTexture);
            } else {
                setCustomProgram(normalProgram);
                setCustomProgramConfig(normalConfig);
                setTexture(normalTexture);
            }
        }
    }

    public void setGildedProgram(Program gildedProgram, GildedPinLightingConfig gildedConfig) {
        this.gildedProgram = gildedProgram;
        this.gildedConfig = gildedConfig;
        if (gilded) {
            setCustomProgram(gildedProgram);
            setCustomProgramConfig(gildedConfig);
        }
    }

    public void setGildedTexture(CubeMap gildedTexture) {
        this.gildedTexture = gildedTexture;
        if (gilded) {
            setTexture(gildedTexture);
        }
    }

    public void setNormalProgram(Program normalProgram, ProgramConfig normalConfig) {
        this.normalProgram = normalProgram;
        this.normalConfig = normalConfig;
        if (!gilded) {
            setCustomProgram(normalProgram);
            setCustomProgramConfig(normalConfig);
        }
    }

    public void setNormalTexture(Texture2D normalTexture) {
        this.normalTexture = normalTexture;
        if (!gilded) {
            setTexture(normalTexture);
        }
    }

    /**
     * Resets the program to default (either the gilded program or the normal
     * program, depending on the setting).
     */
    public void resetProgram() {
        if (gilded) {
            setCustomProgram(gildedProgram);
            setCustomProgramConfig(gildedConfig);
        } else {
            setCustomProgram(normalProgram);
            setCustomProgramConfig(normalConfig);
        }
    }

    @Override
    public void render() {
        if (gilded) {
            // While gilded, the custom config must be a GildedPinLightingConfig, or this cast
            // throws.
            final GildedPinLightingConfig config = (GildedPinLightingConfig) getCustomProgramConfig();
            // Offset of the pin's translation from BASE_CENTER, scaled by 0.35 per axis. A pin at
            // BASE_CENTER gives (0, 0, 0).
            final float recenter[] = new float[] {
                (t[12] - BASE_CENTER[0]) * INVERSE_RECENTER_DISTANCE,
                (t[13] - BASE_CENTER[1]) * INVERSE_RECENTER_DISTANCE,
                (t[14] - BASE_CENTER[2]) * INVERSE_RECENTER_DISTANCE
            };

            // displayingView is null for pins built with the no-argument constructor.
            config.updateUndoCameraRotationMatrix(displayingView);
            config.setRecenter(recenter);
        }
        super.render();
    }
}
