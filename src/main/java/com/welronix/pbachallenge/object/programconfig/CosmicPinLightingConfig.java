/*
 * Configures the cosmic pin lighting shader, which takes only vertex and normal streams. Its
 * uniforms are the key and rim light directions plus diffuse and ambient colours, with no specular
 * or shininess uniform. resetToDefaults binds the streams and the standard matrices, then creates
 * each light and colour object before routing it through its setter. Every setter writes through
 * the stored object and then uploads three components into its slot, and the getters return those
 * stored objects.
 */
package com.welronix.pbachallenge.object.programconfig;

import com.welronix.pbachallenge.object.ShaderManager;
import com.welronix.ui.gl.Program;
import com.welronix.util.Point3D;
import com.welronix.util.RGBAColor;

public class CosmicPinLightingConfig extends ProgramConfig implements LightingPositionConfig
{
    private final static int ATTRIBUTE_VERTEX_INDEX = 0;
    private final static int ATTRIBUTE_NORMAL_INDEX = 1;

    /**
     * Slots 0 and 1 take standard matrices; slots 2 to 5 are filled by the setters.
     */
    private final static int UNIFORM_MODEL_VIEW_PROJECTION_MATRIX_INDEX = 0;
    private final static int UNIFORM_NORMAL_MATRIX_INDEX = 1;
    private final static int UNIFORM_KEY_LIGHT_POSITION_INDEX = 2;
    private final static int UNIFORM_RIM_LIGHT_POSITION_INDEX = 3;
    private final static int UNIFORM_DIFFUSE_COLOR_INDEX = 4;
    private final static int UNIFORM_AMBIENT_COLOR_INDEX = 5;
    
    /**
     * All four stay null until resetToDefaults, so calling a setter earlier throws.
     */
    private Point3D keyLightPosition;
    private Point3D rimLightPosition;
    private RGBAColor diffuseColor;
    private RGBAColor ambientColor;
            
    public CosmicPinLightingConfig()
    {
        super(ShaderManager.ShaderProgramType.COSMIC_PIN_LIGHTING);
    }

    @Override
    public ShaderManager.ShaderProgramType getType()
    {
        return ShaderManager.ShaderProgramType.COSMIC_PIN_LIGHTING;
    }

    @Override
    public void resetToDefaults()
    {
        setAttribute(ATTRIBUTE_VERTEX_INDEX, Program.StandardVertexAttribute.VERTEX);
        setAttribute(ATTRIBUTE_NORMAL_INDEX, Program.StandardVertexAttribute.NORMAL);

        setUniform(UNIFORM_MODEL_VIEW_PROJECTION_MATRIX_INDEX, Program.StandardUniform.PROJECTION_MODEL_VIEW_MATRIX);
        setUniform(UNIFORM_NORMAL_MATRIX_INDEX, Program.StandardUniform.NORMAL_MATRIX);

        // The light defaults match the other lighting configs; the diffuse 0.65 and ambient 0.35
        // greys add up to 1.0 per channel.
        keyLightPosition = new Point3D(1, 1, 1);
        setKeyLightPosition(keyLightPosition);
        rimLightPosition = new Point3D(-5, -2, -2);
        setRimLightPosition(rimLightPosition);
        diffuseColor = new RGBAColor(0.65f, 0.65f, 0.65f, 1);
        setDiffuseColor(diffuseColor);
        ambientColor = new RGBAColor(0.35f, 0.35f, 0.35f, 1);
        setAmbientColor(ambientColor);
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
        // The direction is normalized before upload, so only its orientation reaches the shader.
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
        // Same normalize-then-upload path, into the rim-light slot.
        setUniform(UNIFORM_RIM_LIGHT_POSITION_INDEX, Program.UniformSize.SIZE_3X1, this.rimLightPosition.set(rimLightPosition).normalize().toFloatArray());
    }

    public RGBAColor getAmbientColor() 
    {
        return ambientColor;
    }

    public void setAmbientColor(RGBAColor ambientColor) 
    {
        // Writes through the existing ambientColor and sends toFloatArray(false) into a
        // three-component slot.
        setUniform(UNIFORM_AMBIENT_COLOR_INDEX, Program.UniformSize.SIZE_3X1, this.ambientColor.set(ambientColor).toFloatArray(false));
    }

    public RGBAColor getDiffuseColor() 
    {
        return diffuseColor;
    }

    public void setDiffuseColor(RGBAColor diffuseColor) 
    {
        // Same path for the diffuse colour.
        setUniform(UNIFORM_DIFFUSE_COLOR_INDEX, Program.UniformSize.SIZE_3X1, this.diffuseColor.set(diffuseColor).toFloatArray(false));        
    }
}
