package com.welronix.pbachallenge.object.programconfig;

import com.welronix.pbachallenge.object.ShaderManager;

/**
 * The tropical water cycles its frames like the Blackbeard's Cove caustics, with the same
 * uniforms, through its own program.
 */
public class TropicalWaterConfig extends BlackbeardsCoveWaterReflectionConfig {

	public TropicalWaterConfig() {
		super(ShaderManager.ShaderProgramType.TROPICAL_WATER);
	}

	@Override
	public ShaderManager.ShaderProgramType getType() {
		return ShaderManager.ShaderProgramType.TROPICAL_WATER;
	}
}
