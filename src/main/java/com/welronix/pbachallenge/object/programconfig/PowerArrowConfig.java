/*
 * Configures the POWER_ARROW shader by binding vertex position and texture coordinates, the
 * combined projection-model-view matrix and a single float power uniform, and keeps the last power
 * value so it can be read back.
 */
package com.welronix.pbachallenge.object.programconfig;

import com.welronix.pbachallenge.object.ShaderManager;
import com.welronix.ui.gl.Program;

public class PowerArrowConfig extends ProgramConfig {

    private static final int ATTRIBUTE_VERTEX_INDEX = 0;
    private static final int ATTRIBUTE_TEXTURE_INDEX = 1;
    private static final int UNIFORM_MODEL_VIEW_PROJECTION_MATRIX_INDEX = 0;
    private static final int UNIFORM_POWER_VALUE_INDEX = 1;
    
    private float[] powerValue;
    
    public PowerArrowConfig() {
        super(ShaderManager.ShaderProgramType.POWER_ARROW);
    }

    @Override
    public ShaderManager.ShaderProgramType getType() {
        return ShaderManager.ShaderProgramType.POWER_ARROW;
    }

    @Override
    public void resetToDefaults() {
        setAttribute(ATTRIBUTE_VERTEX_INDEX, Program.StandardVertexAttribute.VERTEX);
        setAttribute(ATTRIBUTE_TEXTURE_INDEX, Program.StandardVertexAttribute.TEXTURE);
        setUniform(UNIFORM_MODEL_VIEW_PROJECTION_MATRIX_INDEX, Program.StandardUniform.PROJECTION_MODEL_VIEW_MATRIX);
        // A fresh one-element array holds the value. setPowerValue writes into it and passes that
        // same array to setUniform, so the array must exist before any setter call; the
        // constructor ensures this by running this reset.
        powerValue = new float[]{0};
        setPowerValue(powerValue[0]);
    }
    
    public void setPowerValue(float value) {
        powerValue[0] = value;
        setUniform(UNIFORM_POWER_VALUE_INDEX, Program.UniformSize.SIZE_1X1, powerValue);
    }
    
    /**
     * Returns the cached element, not anything read back from the shader.
     */
    public float getPowerValue() {
        return powerValue[0];
    }

}
