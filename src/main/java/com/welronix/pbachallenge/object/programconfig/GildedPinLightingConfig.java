/*
 * Configures the gilded pin lighting shader. Like the other lighting configs it uploads normalized
 * key and rim light directions, shininess and diffuse, ambient and specular colours. Every colour,
 * however, is tinted by gildColor before upload, while the stored object keeps the untinted value.
 * It also uploads a recenter vector and, through updateUndoCameraRotationMatrix, a 3x3 matrix
 * taken from a view's model-view. resetToDefaults binds the vertex and normal streams and three
 * standard matrices, then creates each stored object before its setter writes through it.
 */
package com.welronix.pbachallenge.object.programconfig;

import com.welronix.pbachallenge.object.ShaderManager;
import com.welronix.ui.gl.Program;
import com.welronix.ui.view.View3D;
import com.welronix.util.Point3D;
import com.welronix.util.RGBAColor;

public class GildedPinLightingConfig extends ProgramConfig implements LightingPositionConfig
{
    protected static final int ATTRIBUTE_VERTEX_INDEX = 0;
    protected static final int ATTRIBUTE_NORMAL_INDEX = 1;

    protected static final int UNIFORM_MODEL_VIEW_PROJECTION_MATRIX_INDEX = 0;
    protected static final int UNIFORM_MODEL_VIEW_MATRIX_INDEX = 1;
    protected static final int UNIFORM_NORMAL_MATRIX_INDEX = 2;
    protected static final int UNIFORM_KEY_LIGHT_POSITION_INDEX = 3;
    protected static final int UNIFORM_SHININESS_INDEX = 4;
    protected static final int UNIFORM_RIM_LIGHT_POSITION_INDEX = 5;
    protected static final int UNIFORM_DIFFUSE_COLOR_INDEX = 6;
    protected static final int UNIFORM_AMBIENT_COLOR_INDEX = 7;
    protected static final int UNIFORM_SPECULAR_COLOR_INDEX = 8;
    protected static final int UNIFORM_RECENTER_INDEX = 9;
    protected static final int UNIFORM_UNDO_CAMERA_ROTATION_MATRIX_INDEX = 10;
    
    /**
     * Created by resetToDefaults; the setters write through these objects, so they must exist
     * first.
     */
    private Point3D keyLightPosition;
    private Point3D rimLightPosition;
    private RGBAColor diffuseColor;
    private RGBAColor ambientColor;
    private RGBAColor specularColor;
    private float shininess;
    private float[] recenter;

    public GildedPinLightingConfig()
    {
        super(ShaderManager.ShaderProgramType.GILDED_PIN_LIGHTING);
    }

    @Override
    public ShaderManager.ShaderProgramType getType()
    {
        return ShaderManager.ShaderProgramType.GILDED_PIN_LIGHTING;
    }

    @Override
    public void resetToDefaults()
    {
        setAttribute(ATTRIBUTE_VERTEX_INDEX, Program.StandardVertexAttribute.VERTEX);
        setAttribute(ATTRIBUTE_NORMAL_INDEX, Program.StandardVertexAttribute.NORMAL);

        setUniform(UNIFORM_MODEL_VIEW_PROJECTION_MATRIX_INDEX, Program.StandardUniform.PROJECTION_MODEL_VIEW_MATRIX);
        setUniform(UNIFORM_MODEL_VIEW_MATRIX_INDEX, Program.StandardUniform.MODEL_VIEW_MATRIX);
        setUniform(UNIFORM_NORMAL_MATRIX_INDEX, Program.StandardUniform.NORMAL_MATRIX);

        keyLightPosition = new Point3D(1, 1, 1);
        setKeyLightPosition(keyLightPosition);
        shininess = 64;
        setShininess(shininess);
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
    }

    public Point3D getKeyLightPosition()
    {
        return keyLightPosition;
    }

    public void setKeyLightPosition(Point3D keyLightPosition)
    {
        setUniform(UNIFORM_KEY_LIGHT_POSITION_INDEX, Program.UniformSize.SIZE_3X1, this.keyLightPosition.set(keyLightPosition).normalize().toFloatArray());
    }

    public Point3D getRimLightPosition()
    {
        return rimLightPosition;
    }

    public void setRimLightPosition(Point3D rimLightPosition) 
    {
        setUniform(UNIFORM_RIM_LIGHT_POSITION_INDEX, Program.UniformSize.SIZE_3X1, this.rimLightPosition.set(rimLightPosition).normalize().toFloatArray());
    }

    public RGBAColor getSpecularColor() 
    {
        return specularColor;
    }

    /**
     * Shared by all instances and overwritten on every gildColor call, so its result must be used,
     * here by toFloatArray, before the next call.
     */
    private static final RGBAColor tmpColor = new RGBAColor();
    private static RGBAColor gildColor(RGBAColor color) {
        // Scales green by 0.91 and blue by 0.43 on the shared copy, leaving red, alpha and the
        // argument untouched. The default white specular (1, 1, 1) becomes (1, 0.91, 0.43), and
        // the diffuse grey 0.65 becomes about (0.65, 0.592, 0.280).
        tmpColor.set(color);
        tmpColor.g *= 0.91f;
        tmpColor.b *= 0.43f;
        return tmpColor;
    }
    
    public void setSpecularColor(RGBAColor specularColor) 
    {
        // The stored specularColor keeps the untinted value, so getSpecularColor returns what the
        // caller set, not what the shader received.
        setUniform(UNIFORM_SPECULAR_COLOR_INDEX, Program.UniformSize.SIZE_3X1, gildColor(this.specularColor.set(specularColor)).toFloatArray(false));
    }

    public RGBAColor getAmbientColor() 
    {
        return ambientColor;
    }

    public void setAmbientColor(RGBAColor ambientColor) 
    {
        // The default ambient grey 0.35 is uploaded as about (0.35, 0.319, 0.151).
        setUniform(UNIFORM_AMBIENT_COLOR_INDEX, Program.UniformSize.SIZE_3X1, gildColor(this.ambientColor.set(ambientColor)).toFloatArray(false));
    }

    public RGBAColor getDiffuseColor() 
    {
        return diffuseColor;
    }

    public void setDiffuseColor(RGBAColor diffuseColor) 
    {
        setUniform(UNIFORM_DIFFUSE_COLOR_INDEX, Program.UniformSize.SIZE_3X1, gildColor(this.diffuseColor.set(diffuseColor)).toFloatArray(false));        
    }
    
    public float getShininess()
    {
        return shininess;
    }
    
    public void setShininess(float shininess)
    {
        this.shininess = shininess;
        setUniform(UNIFORM_SHININESS_INDEX, Program.UniformSize.SIZE_1X1, new float[] { shininess });
    }
    
    public void setRecenter(float[] recenter)
    {
        // Copies indices 0 to 2 into the existing array, then uploads that array itself as the 3x1
        // recenter uniform; the argument needs at least three elements.
        this.recenter[0] = recenter[0];
        this.recenter[1] = recenter[1];
        this.recenter[2] = recenter[2];
        setUniform(UNIFORM_RECENTER_INDEX, Program.UniformSize.SIZE_3X1, this.recenter);
    }
    
    public float[] getRecenter()
    {
        return recenter;
    }

    /**
     * One static buffer shared by every instance and refilled on each call.
     */
    private static final float[] UNDO_CAMERA_ROTATION_MATRIX = new float[9];
    public void updateUndoCameraRotationMatrix(View3D view)
    {
        // Only indices 0 to 2, 4 to 6 and 8 to 10 of the model-view are read, so it needs at least
        // 11 elements and its translation part is ignored.
        float[] modelView = view.getModelView();
        float[] data = UNDO_CAMERA_ROTATION_MATRIX;
        
        // Fills the 3x3 with the transpose of the model-view's upper-left 3x3 block: elements 0, 4
        // and 8 of the 4x4 become elements 0, 1 and 2. For a rotation with no scaling the
        // transpose equals the inverse, so this is the inverse of the camera's rotation.
        data[0] = modelView[0];
        data[1] = modelView[4];
        data[2] = modelView[8];
        data[3] = modelView[1];
        data[4] = modelView[5];
        data[5] = modelView[9];
        data[6] = modelView[2];
        data[7] = modelView[6];
        data[8] = modelView[10];
        
        setUniform(UNIFORM_UNDO_CAMERA_ROTATION_MATRIX_INDEX, Program.UniformSize.SIZE_3X3, data);
    }
}
