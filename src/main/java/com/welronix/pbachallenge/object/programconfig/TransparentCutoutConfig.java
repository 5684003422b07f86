/*
 * Configures the transparent-cutout shader program: the constructor and getType both name
 * TRANSPARENT_CUTOUT, and resetToDefaults fills the program's input slots with the vertex
 * position, texture coordinates and the combined projection-model-view matrix.
 */
package com.welronix.pbachallenge.object.programconfig;

import com.welronix.pbachallenge.object.ShaderManager;
import com.welronix.ui.gl.Program;

/**
 * Textured surfaces whose transparent texels are cut out by the shader, so they draw without
 * blending (the tropical palms).
 */
public class TransparentCutoutConfig extends ProgramConfig {

	/**
	 * Slot numbers passed to setAttribute and setUniform; attributes and uniforms are numbered
	 * separately, so both start at zero.
	 */
	private static final int ATTRIBUTE_VERTEX_INDEX = 0;
	private static final int ATTRIBUTE_TEX_COORD_INDEX = 1;
	private static final int UNIFORM_MODEL_VIEW_PROJECTION_MATRIX_INDEX = 0;

	public TransparentCutoutConfig() {
		super(ShaderManager.ShaderProgramType.TRANSPARENT_CUTOUT);
	}

	@Override
	public ShaderManager.ShaderProgramType getType() {
		return ShaderManager.ShaderProgramType.TRANSPARENT_CUTOUT;
	}

	@Override
	public void resetToDefaults() {
		setAttribute(ATTRIBUTE_VERTEX_INDEX, Program.StandardVertexAttribute.VERTEX);
		setAttribute(ATTRIBUTE_TEX_COORD_INDEX, Program.StandardVertexAttribute.TEXTURE);
		setUniform(UNIFORM_MODEL_VIEW_PROJECTION_MATRIX_INDEX, Program.StandardUniform.PROJECTION_MODEL_VIEW_MATRIX);
	}
}
