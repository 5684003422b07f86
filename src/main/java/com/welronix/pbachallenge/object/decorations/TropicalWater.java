/*
 * Caustic-reflection water surface that loads the tropical water model. It overrides the program
 * setup to use the TROPICAL_WATER shader and stores that program's config in the inherited
 * myConfig field.
 */
package com.welronix.pbachallenge.object.decorations;

import com.welronix.pbachallenge.object.ShaderManager;
import com.welronix.pbachallenge.object.programconfig.BlackbeardsCoveWaterReflectionConfig;
import com.welronix.system.saving.propertylist.PLStateLoader;

public class TropicalWater extends CausticReflection {
	
	public TropicalWater(){
		super("package://tropical_v2.tar.gz:tropical_water.cmdl");
	}

	public TropicalWater(PLStateLoader stateLoader) {
		super(stateLoader);
	}
	
	@Override
	protected void setupProgram() {
		setCustomProgram(ShaderManager.getInstance().getProgram(ShaderManager.ShaderProgramType.TROPICAL_WATER));
		// The cast requires the factory to return a BlackbeardsCoveWaterReflectionConfig for this
		// program type; any other type throws a ClassCastException.
		myConfig = (BlackbeardsCoveWaterReflectionConfig) ShaderManager.getInstance().createConfigForProgram(ShaderManager.ShaderProgramType.TROPICAL_WATER);
		this.setCustomProgramConfig(myConfig);
	}

	// Specifies whether the water needs blending or not when the shader is used
	@Override
	public boolean needsBlending() {
		return false;
	}
}
