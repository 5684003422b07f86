/*
 * Configures the fixed lighting shader for cosmic pins, which takes vertex, normal and per-vertex
 * colour streams and has only the two light directions as value uniforms, with no colour or
 * shininess. resetToDefaults binds the streams and the projection-model-view and normal matrices.
 * It then creates the key and rim light points before passing them to their setters, which write
 * through those objects and upload the normalized directions.
 */
package com.welronix.pbachallenge.object.programconfig;

import com.welronix.pbachallenge.object.ShaderManager;
import com.welronix.ui.gl.Program;
import com.welronix.util.Point3D;

public class CosmicPinFixedLightingConfig extends ProgramConfig implements LightingPositionConfig
{
    /**
     * Private slot numbers: three attribute slots and four uniform slots.
     */
    private final static int ATTRIBUTE_VERTEX_INDEX = 0;
    private final static int ATTRIBUTE_NORMAL_INDEX = 1;
    private final static int ATTRIBUTE_COLOR_INDEX = 2;

    private final static int UNIFORM_MODEL_VIEW_PROJECTION_MATRIX_INDEX = 0;
    private final static int UNIFORM_NORMAL_MATRIX_INDEX = 1;
    private final static int UNIFORM_KEY_LIGHT_POSITION_INDEX = 2;
    private final static int UNIFORM_RIM_LIGHT_POSITION_INDEX = 3;
    
    
    /**
     * Both stay null until resetToDefaults runs, and the setters call set on them, so
     * resetToDefaults must come first.
     */
    private Point3D keyLightPosition;
    private Point3D rimLightPosition;
            
    public CosmicPinFixedLightingConfig()
    {
        super(ShaderManager.ShaderProgramType.COSMIC_PIN_FIXED_LIGHTING);
    }

    @Override
    public ShaderManager.ShaderProgramType getType()
    {
        return ShaderManager.ShaderProgramType.COSMIC_PIN_FIXED_LIGHTING;
    }

    @Override
    public void resetToDefaults()
    {
        setAttribute(ATTRIBUTE_VERTEX_INDEX, Program.StandardVertexAttribute.VERTEX);
        setAttribute(ATTRIBUTE_NORMAL_INDEX, Program.StandardVertexAttribute.NORMAL);
        setAttribute(ATTRIBUTE_COLOR_INDEX, Program.StandardVertexAttribute.COLOR);

        setUniform(UNIFORM_MODEL_VIEW_PROJECTION_MATRIX_INDEX, Program.StandardUniform.PROJECTION_MODEL_VIEW_MATRIX);
        setUniform(UNIFORM_NORMAL_MATRIX_INDEX, Program.StandardUniform.NORMAL_MATRIX);

        // The defaults (1, 1, 1) and (-5, -2, -2) are uploaded as unit vectors, about (0.577,
        // 0.577, 0.577) and (-0.870, -0.348, -0.348).
        keyLightPosition = new Point3D(1, 1, 1);
        setKeyLightPosition(keyLightPosition);
        rimLightPosition = new Point3D(-5, -2, -2);
        setRimLightPosition(rimLightPosition);
    }
    
    /* (non-Javadoc)
     * @see com.welronix.pbachallenge.object.programconfig.LightingPositionConfig#getKeyLightPosition()
     */
    public Point3D getKeyLightPosition()
    {
        return keyLightPosition;
    }

    /* (non-Javadoc)
     * @see com.welronix.pbachallenge.object.programconfig.LightingPositionConfig#setKeyLightPosition(com.welronix.util.Point3D)
     */
    public void setKeyLightPosition(Point3D keyLightPosition)
    {
        // The argument passes through set on the existing key-light object, then normalize, then
        // goes into the key-light slot as three floats.
        setUniform(UNIFORM_KEY_LIGHT_POSITION_INDEX, Program.UniformSize.SIZE_3X1, this.keyLightPosition.set(keyLightPosition).normalize().toFloatArray());
    }

    /* (non-Javadoc)
     * @see com.welronix.pbachallenge.object.programconfig.LightingPositionConfig#getRimLightPosition()
     */
    public Point3D getRimLightPosition()
    {
        return rimLightPosition;
    }

    /* (non-Javadoc)
     * @see com.welronix.pbachallenge.object.programconfig.LightingPositionConfig#setRimLightPosition(com.welronix.util.Point3D)
     */
    public void setRimLightPosition(Point3D rimLightPosition) 
    {
        // Same path, into the rim-light slot.
        setUniform(UNIFORM_RIM_LIGHT_POSITION_INDEX, Program.UniformSize.SIZE_3X1, this.rimLightPosition.set(rimLightPosition).normalize().toFloatArray());
    }

}
