/*
 * Configures the VINTAGE shader with position and texture-coordinate attributes, the
 * projection-model-view and texture matrices, a transition percentage and a looping time value.
 * Time is cached and wrapped so that addTime can advance it in steps, while the transition value
 * is sent without being stored.
 */
package com.welronix.pbachallenge.object.programconfig;

import com.welronix.pbachallenge.object.ShaderManager;
import com.welronix.ui.gl.Program;

public class VintageConfig extends ProgramConfig {
    
    private static final int ATTRIBUTE_VERTEX_INDEX = 0;
    private static final int ATTRIBUTE_TEX_COORD_INDEX = 1;
    private static final int UNIFORM_MODEL_VIEW_PROJECTION_MATRIX_INDEX = 0;
    private static final int UNIFORM_TEXTURE_MATRIX = 1;
    private static final int UNIFORM_TRANSITION_INDEX = 2;
    private static final int UNIFORM_TIME_INDEX = 3;
    
    private float time;

    public VintageConfig() {
        super(ShaderManager.ShaderProgramType.VINTAGE);
    }

    @Override
    public ShaderManager.ShaderProgramType getType() {
        return ShaderManager.ShaderProgramType.VINTAGE;
    }

    @Override
    public void resetToDefaults() {
        setAttribute(ATTRIBUTE_VERTEX_INDEX, Program.StandardVertexAttribute.VERTEX);
        setAttribute(ATTRIBUTE_TEX_COORD_INDEX, Program.StandardVertexAttribute.TEXTURE);
        setUniform(UNIFORM_MODEL_VIEW_PROJECTION_MATRIX_INDEX, Program.StandardUniform.PROJECTION_MODEL_VIEW_MATRIX);
        setUniform(UNIFORM_TEXTURE_MATRIX, Program.StandardUniform.TEXTURE_MATRIX);
        
        setTransitionPercent(0);
        
        setTime(0);
    }
    
    /**
     * Wraps the value into a 20-unit cycle using Java's remainder, so 23.5 becomes 3.5, while a
     * negative input stays negative.
     */
    public void setTime(float time) {
        this.time = time % 20f;
        setUniform(UNIFORM_TIME_INDEX, Program.UniformSize.SIZE_1X1, new float[]{this.time});
    }
    
    /**
     * Adds to the cached, already wrapped time. For example, 19.5 plus 1.0 gives 20.5, which is
     * stored as 0.5.
     */
    public void addTime(float time) {
        this.setTime(this.time + time);
    }
    
    /**
     * The percentage is uploaded unchanged and is not cached.
     */
    public void setTransitionPercent(float transitionPercent) {
        setUniform(UNIFORM_TRANSITION_INDEX, Program.UniformSize.SIZE_1X1, new float[]{transitionPercent});
    }
    
}
