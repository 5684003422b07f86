/*
 * Configures the caustic reflection shader. resetToDefaults sets the next-texture integer to 1 and
 * the combine amount to 0, then binds the vertex and texture-coordinate streams and the standard
 * projection-model-view matrix. Each setter stores its value in a public field and uploads it as a
 * one-element array into its own uniform slot.
 */
package com.welronix.pbachallenge.object.programconfig;

import com.welronix.pbachallenge.object.ShaderManager;
import com.welronix.ui.gl.Program;

/**
 * A shader that overlays a short animation over what's already been drawn in 
 * the current framebuffer. 
 */
public class BlackbeardsCoveWaterReflectionConfig extends ProgramConfig
{
    protected static final int ATTRIBUTE_VERTEX_INDEX = 0;
    protected static final int ATTRIBUTE_TEX_COORD_INDEX = 1;

    protected static final int UNIFORM_MODEL_VIEW_PROJECTION_MATRIX_INDEX = 0;
    protected static final int UNIFORM_NEXTL_TEXTURE_INDEX = 1;    
    protected static final int UNIFORM_TEXTURE_COMBINE_AMOUNT_INDEX = 2;
    
    public int nextTextureIndex;
    public float textureCombineAmount;

    public BlackbeardsCoveWaterReflectionConfig()
    {
        super(ShaderManager.ShaderProgramType.BLACKBEARDS_COVE_CAUSTIC_REFLECTION);
    }

    /**
     * Lets a subclass choose another shader type, although getType here still returns the caustic
     * reflection type unless the subclass overrides it.
     */
    protected BlackbeardsCoveWaterReflectionConfig(ShaderManager.ShaderProgramType type)
    {
        super(type);
    }

    @Override
    public ShaderManager.ShaderProgramType getType()
    {
        return ShaderManager.ShaderProgramType.BLACKBEARDS_COVE_CAUSTIC_REFLECTION;
    }
    
    @Override
    public void resetToDefaults()
    {
        setNextTextureIndex(1);
        setTextureCombineAmount(0);
        setAttribute(ATTRIBUTE_VERTEX_INDEX, Program.StandardVertexAttribute.VERTEX);
        setAttribute(ATTRIBUTE_TEX_COORD_INDEX, Program.StandardVertexAttribute.TEXTURE);

        setUniform(UNIFORM_MODEL_VIEW_PROJECTION_MATRIX_INDEX, Program.StandardUniform.PROJECTION_MODEL_VIEW_MATRIX);
    }
    
    public void setNextTextureIndex(int texture) 
    {
        nextTextureIndex = texture;
        // Sent as an int array into the next-texture slot; the field only mirrors the uploaded
        // value.
        setUniform(UNIFORM_NEXTL_TEXTURE_INDEX, Program.UniformSize.SIZE_1X1, new int[] { this.nextTextureIndex });
    }


    public void setTextureCombineAmount(float amount) 
    {
        textureCombineAmount = amount;
        // Starts at 0 after resetToDefaults.
        setUniform(UNIFORM_TEXTURE_COMBINE_AMOUNT_INDEX, Program.UniformSize.SIZE_1X1, new float[] { textureCombineAmount });
    }
}
