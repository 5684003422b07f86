/*
 * Holds the parameter values for the Blackbeard's Cove water lighting shader and pushes each one
 * into the program through the inherited setAttribute and setUniform calls. resetToDefaults binds
 * the vertex, normal and texture-coordinate streams and the standard matrices. It then builds
 * every light and colour object and routes it through its setter, so those objects exist before
 * any public setter writes into them. The light setters upload a normalized three-component
 * direction, the colour setters a three-component colour, and the scalar setters a one-element
 * array, each into its own numbered uniform slot. updateLightPositions hands the two light
 * positions and their slots to a shared overload together with the alley view.
 */
package com.welronix.pbachallenge.object.programconfig;

import com.welronix.pbachallenge.object.ShaderManager;
import com.welronix.pbachallenge.views.AlleyView;
import com.welronix.ui.gl.Program;
import com.welronix.util.Point3D;
import com.welronix.util.RGBAColor;

public class BlackbeardsCoveLightingConfig extends ProgramConfig implements LightingPositionConfig
{
    /**
     * Attribute slot numbers used with setAttribute; resetToDefaults maps each slot to one
     * standard vertex stream.
     */
    protected static final int ATTRIBUTE_VERTEX_INDEX = 0;
    protected static final int ATTRIBUTE_NORMAL_INDEX = 1;
    protected static final int ATTRIBUTE_TEX_COORD_INDEX = 2;

    /**
     * Uniform slot numbers 0 to 13; slots 0 to 2 are bound to standard matrices, and each of the
     * rest is filled by exactly one setter below.
     */
    protected static final int UNIFORM_MODEL_VIEW_PROJECTION_MATRIX_INDEX = 0;
    protected static final int UNIFORM_MODEL_VIEW_MATRIX_INDEX = 1;
    protected static final int UNIFORM_NORMAL_MATRIX_INDEX = 2;
    protected static final int UNIFORM_KEY_LIGHT_POSITION_INDEX = 3;
    protected static final int UNIFORM_SHININESS_INDEX = 4;
    protected static final int UNIFORM_RIM_LIGHT_POSITION_INDEX = 5;
    protected static final int UNIFORM_DIFFUSE_COLOR_INDEX = 6;
    protected static final int UNIFORM_AMBIENT_COLOR_INDEX = 7;
    protected static final int UNIFORM_SPECULAR_COLOR_INDEX = 8;
    protected static final int UNIFORM_BUMP_TEXTURE_INDEX = 9;
    protected static final int UNIFORM_BUMP_HEIGHT_INDEX = 10;
    protected static final int UNIFORM_BUMP_SCROLL_TIME_INDEX = 11;
    protected static final int UNIFORM_RIM_SHININESS_INDEX = 12;
    protected static final int UNIFORM_RIM_SPECULAR_COLOR_INDEX = 13;
    
    /**
     * These public fields hold the values last given to the setters; assigning a field directly
     * makes no setUniform call, so the program only sees a change when the matching setter runs.
     */
    public Point3D keyLightPosition;
    public Point3D rimLightPosition;
    public RGBAColor diffuseColor;
    public RGBAColor ambientColor;
    public RGBAColor specularColor;
    public float shininess;
    /**
     * Created as a three-element array by resetToDefaults; setRecenter copies into it, so it must
     * exist first.
     */
    private float[] recenter;
    public int bumpMapTexture;
    public float bumpMapHeight;
    public float bumpScrollTime;
    public float rimShininess;
    public RGBAColor rimSpecularColor;

    /**
     * Selects the water-lighting shader type for the superclass.
     */
    public BlackbeardsCoveLightingConfig()
    {
        super(ShaderManager.ShaderProgramType.BLACKBEARDS_COVE_WATER_LIGHTING);
    }

    /**
     * Builds the config around a given program instead of a shader type.
     */
    public BlackbeardsCoveLightingConfig(Program program)
    {
        super(program);
    }

    @Override
    public ShaderManager.ShaderProgramType getType()
    {
        return ShaderManager.ShaderProgramType.BLACKBEARDS_COVE_WATER_LIGHTING;
    }
    
    @Override
    public void resetToDefaults()
    {
        setAttribute(ATTRIBUTE_VERTEX_INDEX, Program.StandardVertexAttribute.VERTEX);
        setAttribute(ATTRIBUTE_NORMAL_INDEX, Program.StandardVertexAttribute.NORMAL);
        setAttribute(ATTRIBUTE_TEX_COORD_INDEX, Program.StandardVertexAttribute.TEXTURE);

        setUniform(UNIFORM_MODEL_VIEW_PROJECTION_MATRIX_INDEX, Program.StandardUniform.PROJECTION_MODEL_VIEW_MATRIX);
        setUniform(UNIFORM_MODEL_VIEW_MATRIX_INDEX, Program.StandardUniform.MODEL_VIEW_MATRIX);
        setUniform(UNIFORM_NORMAL_MATRIX_INDEX, Program.StandardUniform.NORMAL_MATRIX);

        // Each object is created before its setter because the setter writes through the field.
        // With these defaults the key light (1, 1, 1) is uploaded as about (0.577, 0.577, 0.577),
        // and the rim light (-5, -2, -2), whose length is about 5.745, as about (-0.870, -0.348,
        // -0.348).
        keyLightPosition = new Point3D(1, 1, 1);
        setKeyLightPosition(keyLightPosition);
        setShininess(64);
        rimLightPosition = new Point3D(-5, -2, -2);
        setRimLightPosition(rimLightPosition);
        diffuseColor = new RGBAColor(0.65f, 0.65f, 0.65f, 1);
        setDiffuseColor(diffuseColor);
        ambientColor = new RGBAColor(0.35f, 0.35f, 0.35f, 1);
        setAmbientColor(ambientColor);
        specularColor = new RGBAColor(1, 1, 1, 1);
        setSpecularColor(specularColor);
        recenter = new float[] { 0, 0, 0 };
        setRecenter(recenter);
        setBumpMapTexture(1);
        setBumpMapHeight(1);
        setBumpScrollTime(0);
        setRimShininess(128);
        setRimSpecularColor(new RGBAColor(1, 1, 1, 1));
    }

    public Point3D getKeyLightPosition()
    {
        return keyLightPosition;
    }

    public void setKeyLightPosition(Point3D keyLightPosition)
    {
        // Passes the argument to set on the existing keyLightPosition object, so calling this
        // before resetToDefaults throws; the uniform receives the normalized result as three
        // floats.
        setUniform(UNIFORM_KEY_LIGHT_POSITION_INDEX, Program.UniformSize.SIZE_3X1, this.keyLightPosition.set(keyLightPosition).normalize().toFloatArray());
    }

    public Point3D getRimLightPosition()
    {
        return rimLightPosition;
    }

    public void setRimLightPosition(Point3D rimLightPosition) 
    {
        // Same path as the key light, but into the rim slot: set on the existing rimLightPosition,
        // then normalize, then a 3x1 upload.
        setUniform(UNIFORM_RIM_LIGHT_POSITION_INDEX, Program.UniformSize.SIZE_3X1, this.rimLightPosition.set(rimLightPosition).normalize().toFloatArray());
    }
    
    public void updateLightPositions(AlleyView alley)
    {
        // Delegates to the overload that takes each light position paired with its uniform slot,
        // passing both lights of this shader along with the given AlleyView.
        updateLightPositions(alley, keyLightPosition, UNIFORM_KEY_LIGHT_POSITION_INDEX, rimLightPosition, UNIFORM_RIM_LIGHT_POSITION_INDEX);
    }

    public RGBAColor getSpecularColor() 
    {
        return specularColor;
    }

    public void setSpecularColor(RGBAColor specularColor) 
    {
        // Writes through the existing specularColor object and uploads toFloatArray(false) into a
        // three-component slot.
        setUniform(UNIFORM_SPECULAR_COLOR_INDEX, Program.UniformSize.SIZE_3X1, this.specularColor.set(specularColor).toFloatArray(false));
    }

    public RGBAColor getAmbientColor() 
    {
        return ambientColor;
    }

    public void setAmbientColor(RGBAColor ambientColor) 
    {
        // Same path into the ambient slot; the default is a 0.35 grey.
        setUniform(UNIFORM_AMBIENT_COLOR_INDEX, Program.UniformSize.SIZE_3X1, this.ambientColor.set(ambientColor).toFloatArray(false));
    }

    public RGBAColor getDiffuseColor() 
    {
        return diffuseColor;
    }

    public void setDiffuseColor(RGBAColor diffuseColor) 
    {
        setUniform(UNIFORM_DIFFUSE_COLOR_INDEX, Program.UniformSize.SIZE_3X1, this.diffuseColor.set(diffuseColor).toFloatArray(false));        
    }
    
    public float getShininess()
    {
        return shininess;
    }
    
    public void setShininess(float shininess)
    {
        // The value is stored and wrapped in a new one-element array for the 1x1 slot; the default
        // is 64.
        this.shininess = shininess;
        setUniform(UNIFORM_SHININESS_INDEX, Program.UniformSize.SIZE_1X1, new float[] { shininess });
    }
    
    public void setRecenter(float[] recenter)
    {
        // Copies only indices 0 to 2, so the argument needs at least three elements; this method
        // keeps the values here and makes no setUniform call.
        this.recenter[0] = recenter[0];
        this.recenter[1] = recenter[1];
        this.recenter[2] = recenter[2];
    }
    
    public float[] getRecenter()
    {
        return recenter;
    }

    public void setBumpMapTexture(int texture) {
        this.bumpMapTexture = texture;
        // Sent as an int array rather than a float array into the bump texture slot; the default
        // is 1.
        setUniform(UNIFORM_BUMP_TEXTURE_INDEX, Program.UniformSize.SIZE_1X1, new int[] { this.bumpMapTexture });
    }

    
    public void setBumpMapHeight(float height) {
        this.bumpMapHeight = height;
        setUniform(UNIFORM_BUMP_HEIGHT_INDEX, Program.UniformSize.SIZE_1X1, new float[] { this.bumpMapHeight });
    }

    
    public void setBumpScrollTime(float time) {
        this.bumpScrollTime = time;
        setUniform(UNIFORM_BUMP_SCROLL_TIME_INDEX, Program.UniformSize.SIZE_1X1, new float[] { this.bumpScrollTime });
    }

    public void setRimSpecularColor(RGBAColor rimSpecularColor) {
        // Keeps the caller's object itself rather than copying into an existing one. Later changes
        // to that object show in the field but reach the program only when this setter is called
        // again.
        this.rimSpecularColor = rimSpecularColor;
        setUniform(UNIFORM_RIM_SPECULAR_COLOR_INDEX, Program.UniformSize.SIZE_3X1, this.rimSpecularColor.toFloatArray(false));
    }

    
    public void setRimShininess(float shininess) {
        this.rimShininess = shininess;
        setUniform(UNIFORM_RIM_SHININESS_INDEX, Program.UniformSize.SIZE_1X1, new float[] { this.rimShininess });
    }

}
