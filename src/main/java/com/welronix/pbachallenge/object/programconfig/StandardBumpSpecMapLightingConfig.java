/*
 * Adds a specular-map sampler in uniform slot 12 to the bump-mapped lighting setup for the
 * STANDARD_BUMP_SPEC_MAP_LIGHTING program, caching the unit so it can be read back.
 */
package com.welronix.pbachallenge.object.programconfig;

import com.welronix.pbachallenge.object.ShaderManager;
import com.welronix.ui.gl.Program;

public class StandardBumpSpecMapLightingConfig extends StandardBumpMapLightingConfig {
    
    protected static final int UNIFORM_SPEC_TEXTURE_INDEX = 12;
    
    private int specMapTexture;
    
    public StandardBumpSpecMapLightingConfig() {
        super(ShaderManager.ShaderProgramType.STANDARD_BUMP_SPEC_MAP_LIGHTING);
    }

    @Override
    public ShaderManager.ShaderProgramType getType() {
        return ShaderManager.ShaderProgramType.STANDARD_BUMP_SPEC_MAP_LIGHTING;
    }

    @Override
    public void resetToDefaults() {
        super.resetToDefaults();
        
        // Defaults to unit 2 because the base texture sits on unit 0 and the bump map on unit 1.
        setSpecMapTexture(2);
    }
    
    public int getSpecMapTexture() {
        return specMapTexture;
    }
    
    public void setSpecMapTexture(int index) {
        specMapTexture = index;
        setUniform(UNIFORM_SPEC_TEXTURE_INDEX, Program.UniformSize.SIZE_1X1, new int[]{index});
    }

}
