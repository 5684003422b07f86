/*
 * Configures the STANDARD_LIGHTING shader and is the base for the pin, bump and spec-map variants.
 * resetToDefaults binds position, normal and texture-coordinate attributes, three standard
 * matrices, two light directions, shininess, three colors and the base texture sampler. Light
 * positions and colors are held in objects allocated on each reset; the setters copy into those
 * objects and upload them, so the getters return the same objects. Subclasses call
 * super.resetToDefaults and then add uniforms from slot 10 upward.
 */
package com.welronix.pbachallenge.object.programconfig;

import com.welronix.pbachallenge.object.ShaderManager;
import com.welronix.ui.gl.Program;
import com.welronix.util.Point3D;
import com.welronix.util.RGBAColor;

public class StandardLightingConfig extends ProgramConfig implements LightingPositionConfig {

    private static final int ATTRIBUTE_VERTEX_INDEX = 0;
    private static final int ATTRIBUTE_NORMAL_INDEX = 1;
    private static final int ATTRIBUTE_TEX_COORD_INDEX = 2;
    
    private static final int UNIFORM_MODEL_VIEW_PROJECTION_MATRIX_INDEX = 0;
    private static final int UNIFORM_MODEL_VIEW_MATRIX_INDEX = 1;
    private static final int UNIFORM_NORMAL_MATRIX_INDEX = 2;
    private static final int UNIFORM_KEY_LIGHT_POSITION_INDEX = 3;
    /**
     * Slot numbers do not follow declaration order: shininess is slot 4 and the rim light is slot
     * 5.
     */
    private static final int UNIFORM_RIM_LIGHT_POSITION_INDEX = 5;
    private static final int UNIFORM_SHININESS_INDEX = 4;
    private static final int UNIFORM_DIFFUSE_COLOR_INDEX = 6;
    private static final int UNIFORM_AMBIENT_COLOR_INDEX = 7;
    private static final int UNIFORM_SPECULAR_COLOR_INDEX = 8;
    private static final int UNIFORM_TEXTURE_INDEX = 9;
    
    private Point3D keyLightPosition;
    private Point3D rimLightPosition;
    private float shininess;
    private RGBAColor diffuseColor;
    private RGBAColor ambientColor;
    private RGBAColor specularColor;
    
    public StandardLightingConfig() {
        super(ShaderManager.ShaderProgramType.STANDARD_LIGHTING);
    }
    
    protected StandardLightingConfig(ShaderManager.ShaderProgramType type) {
        super(type);
    }

    @Override
    public ShaderManager.ShaderProgramType getType() {
        return ShaderManager.ShaderProgramType.STANDARD_LIGHTING;
    }

    @Override
    public void resetToDefaults() {
        setAttribute(ATTRIBUTE_VERTEX_INDEX, Program.StandardVertexAttribute.VERTEX);
        setAttribute(ATTRIBUTE_NORMAL_INDEX, Program.StandardVertexAttribute.NORMAL);
        setAttribute(ATTRIBUTE_TEX_COORD_INDEX, Program.StandardVertexAttribute.TEXTURE);
        
        setUniform(UNIFORM_MODEL_VIEW_PROJECTION_MATRIX_INDEX, Program.StandardUniform.PROJECTION_MODEL_VIEW_MATRIX);
        setUniform(UNIFORM_MODEL_VIEW_MATRIX_INDEX, Program.StandardUniform.MODEL_VIEW_MATRIX);
        setUniform(UNIFORM_NORMAL_MATRIX_INDEX, Program.StandardUniform.NORMAL_MATRIX);
        
        // The object must exist before the setter runs, because the setter copies pos into it with
        // set rather than storing pos.
        keyLightPosition = new Point3D(1, 1, 1);
        // (1,1,1) is uploaded normalized, as about (0.577, 0.577, 0.577).
        setKeyLightPosition(keyLightPosition);
        
        setShininess(64);
        
        // (-5,-2,-2) has length √33, about 5.745, so the uploaded direction is about (-0.870,
        // -0.348, -0.348).
        rimLightPosition = new Point3D(-5, -2, -2);
        setRimLightPosition(rimLightPosition);

        // As with the lights, each color object is allocated before its setter, which copies into
        // it.
        diffuseColor = new RGBAColor(0.65f, 0.65f, 0.65f, 1.0f);
        setDiffuseColor(diffuseColor);
        ambientColor = new RGBAColor(0.35f, 0.35f, 0.35f, 1.0f);
        setAmbientColor(ambientColor);
        specularColor = new RGBAColor(1.0f, 1.0f, 1.0f, 1.0f);
        setSpecularColor(specularColor);
        // The base texture sampler reads unit 0, and subclasses put their extra maps on other
        // units.
        setUniform(UNIFORM_TEXTURE_INDEX, Program.UniformSize.SIZE_1X1, new int[]{0});
    }

    /**
     * Returns the internal object. Changing it directly does not re-upload the uniform, so changes
     * should go through the setter.
     */
    @Override
    public Point3D getKeyLightPosition() {
        return keyLightPosition;
    }

    @Override
    public void setKeyLightPosition(Point3D pos) {
        // pos is copied into the stored point, and the uniform receives the normalized result, so
        // only the direction reaches the shader.
        setUniform(UNIFORM_KEY_LIGHT_POSITION_INDEX, Program.UniformSize.SIZE_3X1, keyLightPosition.set(pos).normalize().toFloatArray());
    }

    @Override
    public Point3D getRimLightPosition() {
        return rimLightPosition;
    }

    @Override
    public void setRimLightPosition(Point3D pos) {
        setUniform(UNIFORM_RIM_LIGHT_POSITION_INDEX, Program.UniformSize.SIZE_3X1, rimLightPosition.set(pos).normalize().toFloatArray());
    }

    public RGBAColor getSpecularColor() {
        return specularColor;
    }

    /**
     * The argument is copied into the stored color, which is then sent through toFloatArray(false)
     * into a 3x1 uniform.
     */
    public void setSpecularColor(RGBAColor spec) {
        specularColor.set(spec);
        setUniform(UNIFORM_SPECULAR_COLOR_INDEX, Program.UniformSize.SIZE_3X1, specularColor.toFloatArray(false));
    }

    public RGBAColor getAmbientColor() {
        return ambientColor;
    }

    public void setAmbientColor(RGBAColor amb) {
        ambientColor.set(amb);
        setUniform(UNIFORM_AMBIENT_COLOR_INDEX, Program.UniformSize.SIZE_3X1, ambientColor.toFloatArray(false));
    }

    public RGBAColor getDiffuseColor() {
        return diffuseColor;
    }

    public void setDiffuseColor(RGBAColor dif) {
        diffuseColor.set(dif);
        setUniform(UNIFORM_DIFFUSE_COLOR_INDEX, Program.UniformSize.SIZE_3X1, diffuseColor.toFloatArray(false));
    }

    public float getShininess() {
        return shininess;
    }

    /**
     * A negative input falls back to the default of 64, while zero is accepted as is.
     */
    public void setShininess(float shin) {
        if (shin < 0)
            shin = 64;
        shininess = shin;
        setUniform(UNIFORM_SHININESS_INDEX, Program.UniformSize.SIZE_1X1, new float[]{shininess});
    }
    
}
