/*
 * Extends standard lighting for the SPACE_PIN_LIGHTING shader with a dissolve amount in uniform
 * slot 10 and a time phase in slot 11, after the parent's slots 0 to 9. Both values are cached so
 * they can be read back.
 */
package com.welronix.pbachallenge.object.programconfig;

import com.welronix.pbachallenge.object.ShaderManager;
import com.welronix.ui.gl.Program;

public class SpacePinLightingConfig extends StandardLightingConfig {
    
    protected static final int UNIFORM_DISSOLVE_AMOUNT_INDEX = 10;
    protected static final int UNIFORM_TIME_INDEX = 11;
    
    private float dissolveAmount;
    private float time;
    
    public SpacePinLightingConfig() {
        super(ShaderManager.ShaderProgramType.SPACE_PIN_LIGHTING);
    }

    @Override
    public ShaderManager.ShaderProgramType getType() {
        return ShaderManager.ShaderProgramType.SPACE_PIN_LIGHTING;
    }

    @Override
    public void resetToDefaults() {
        super.resetToDefaults();
        setDissolveAmount(0.0f);
        setTime(0.0f);
    }
    
    public void setDissolveAmount(float amount) {
        dissolveAmount = amount;
        setUniform(UNIFORM_DISSOLVE_AMOUNT_INDEX, Program.UniformSize.SIZE_1X1, new float[]{amount});
    }
    
    public float getDissolveAmount() {
        return dissolveAmount;
    }
    
    /**
     * Wraps the angle into one turn using Java's remainder, which keeps the sign. For example, 7.0
     * becomes about 0.717, while -1.0 stays -1.0. The wrapped value is what getTime returns.
     */
    public void setTime(float radians) {
        time = (float) (radians % (Math.PI * 2));
        setUniform(UNIFORM_TIME_INDEX, Program.UniformSize.SIZE_1X1, new float[]{time});
    }
    
    public float getTime() {
        return time;
    }

}
