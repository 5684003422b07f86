/*
 * Configures the Lane 51 beam shader with vertex and texture-coordinate streams, the standard
 * projection-model-view matrix and a single time value. resetToDefaults binds these and starts
 * time at 0, and setTime uploads each new time as a one-element float array.
 */
package com.welronix.pbachallenge.object.programconfig;

import com.welronix.pbachallenge.object.ShaderManager;
import com.welronix.ui.gl.Program;

public class Lane51BeamConfig extends ProgramConfig
{
    private static final int ATTRIBUTE_VERTEX_INDEX = 0;
    private static final int ATTRIBUTE_TEX_COORD_INDEX = 1;

    private static final int UNIFORM_MODEL_VIEW_PROJECTION_MATRIX_INDEX = 0;
    private static final int UNIFORM_TIME_INDEX=1;
    
    
    public Lane51BeamConfig()
    {
        super(ShaderManager.ShaderProgramType.LANE_51_BEAM);
    }

    @Override
    public ShaderManager.ShaderProgramType getType()
    {
        return ShaderManager.ShaderProgramType.LANE_51_BEAM;
    }

    @Override
    public void resetToDefaults()
    {
        setAttribute(ATTRIBUTE_VERTEX_INDEX, Program.StandardVertexAttribute.VERTEX);
        setAttribute(ATTRIBUTE_TEX_COORD_INDEX, Program.StandardVertexAttribute.TEXTURE);

        setUniform(UNIFORM_MODEL_VIEW_PROJECTION_MATRIX_INDEX, Program.StandardUniform.PROJECTION_MODEL_VIEW_MATRIX);
        setTime(0f);
    }
    
    public void setTime(float time)
    {
        // The time is not kept in a field, so the last value cannot be read back here; each call
        // allocates a new array.
        setUniform(UNIFORM_TIME_INDEX, Program.UniformSize.SIZE_1X1, new float[]{time});
    }
}
