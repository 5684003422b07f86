/*
 * Configures the LANE_51_PIN shader on top of the standard lighting setup, adding a noise-texture
 * sampler in uniform slot 9 and a time value in slot 10. Neither value is cached in a field, so
 * the class has no getters for them.
 */
package com.welronix.pbachallenge.object.programconfig;

import com.welronix.pbachallenge.object.ShaderManager;
import com.welronix.ui.gl.Program;

public class Lane51PinConfig extends StandardLightingConfig {

    private static final int UNIFORM_NOISE_TEXTURE_INDEX = 9;
    private static final int UNIFORM_TIME_INDEX = 10;

    public Lane51PinConfig() {
        super(ShaderManager.ShaderProgramType.LANE_51_PIN);
    }

    @Override
    public ShaderManager.ShaderProgramType getType() {
        return ShaderManager.ShaderProgramType.LANE_51_PIN;
    }
    
    @Override
    public void resetToDefaults() {
        super.resetToDefaults();
        setNoiseTextureIndex(1);
        setTime(0);
    }
    
    public void setNoiseTextureIndex(int index) {
        setUniform(UNIFORM_NOISE_TEXTURE_INDEX, Program.UniformSize.SIZE_1X1, new int[]{index});
    }
    
    /**
     * Time is uploaded as given, with no wrapping, unlike the space-pin and vintage configs.
     */
    public void setTime(float time) {
        setUniform(UNIFORM_TIME_INDEX, Program.UniformSize.SIZE_1X1, new float[]{time});
    }

}
