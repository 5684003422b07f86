/*
 * Adds a specular-map sampler in uniform slot 10 to standard lighting for the
 * STANDARD_SPEC_MAP_LIGHTING program, caching the unit so it can be read back.
 */
package com.welronix.pbachallenge.object.programconfig;

import com.welronix.pbachallenge.object.ShaderManager;
import com.welronix.ui.gl.Program;

public class StandardSpecMapLightingConfig extends StandardLightingConfig {
    
    protected static final int UNIFORM_SPEC_TEXTURE_INDEX = 10;
    
    private int specMapTexture;
    
    public StandardSpecMapLightingConfig() {
        super(ShaderManager.ShaderProgramType.STANDARD_SPEC_MAP_LIGHTING);
    }

    @Override
    public ShaderManager.ShaderProgramType getType() {
        return ShaderManager.ShaderProgramType.STANDARD_SPEC_MAP_LIGHTING;
    }

    @Override
    public void resetToDefaults() {
        super.resetToDefaults();
        
        // Defaults to unit 1, next to the base texture on unit 0. With no bump map in this
        // variant, both the slot and the unit differ from the bump-spec config.
        setSpecMapTexture(1);
    }
    
    public int getSpecMapTexture() {
        return specMapTexture;
    }
    
    public void setSpecMapTexture(int index) {
        specMapTexture = index;
        setUniform(UNIFORM_SPEC_TEXTURE_INDEX, Program.UniformSize.SIZE_1X1, new int[]{index});
    }

}
