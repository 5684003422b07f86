/*
 * Configures the REFLECTIVE_FLOOR shader with position and texture-coordinate attributes, the
 * projection-model-view matrix, reflection and normal-map samplers, a bump height and a floor
 * opacity. Each setter stores its value in a field and uploads it at once, so the getters return
 * what was last sent.
 */
package com.welronix.pbachallenge.object.programconfig;

import com.welronix.pbachallenge.object.ShaderManager;
import com.welronix.ui.gl.Program;

public class ReflectiveFloorConfig extends ProgramConfig {

    private static final int ATTRIBUTE_VERTEX_INDEX = 0;
    private static final int ATTRIBUTE_TEX_COORD_INDEX = 1;
    private static final int UNIFORM_MODEL_VIEW_PROJECTION_MATRIX_INDEX = 0;
    private static final int UNIFORM_REFLECTION_TEXTURE_INDEX = 1;
    private static final int UNIFORM_NORMAL_MAP_TEXTURE_INDEX = 2;
    private static final int UNIFORM_BUMP_HEIGHT_INDEX = 3;
    private static final int UNIFORM_FLOOR_OPACITY_INDEX = 4;

    private float bumpHeight;
    private float floorOpacity;
    private int normalMapTextureIndex;
    private int reflectionTextureIndex;
    
    public ReflectiveFloorConfig() {
        super(ShaderManager.ShaderProgramType.REFLECTIVE_FLOOR);
    }

    @Override
    public ShaderManager.ShaderProgramType getType() {
        return ShaderManager.ShaderProgramType.REFLECTIVE_FLOOR;
    }

    @Override
    public void resetToDefaults() {
        setAttribute(ATTRIBUTE_VERTEX_INDEX, Program.StandardVertexAttribute.VERTEX);
        setAttribute(ATTRIBUTE_TEX_COORD_INDEX, Program.StandardVertexAttribute.TEXTURE);
        setUniform(UNIFORM_MODEL_VIEW_PROJECTION_MATRIX_INDEX, Program.StandardUniform.PROJECTION_MODEL_VIEW_MATRIX);
        
        // By default the reflection texture is on unit 2 and the normal map on unit 1, with a bump
        // height of 0.1 and an opacity of 0.8.
        setReflectionTextureIndex(2);
        setNormalMapTextureIndex(1);
        setBumpHeight(0.1f);
        setFloorOpacity(0.8f);
    }
    
    /**
     * index names a texture unit and is sent as a one-element int array, not as a float.
     */
    public void setReflectionTextureIndex(int index) {
        reflectionTextureIndex = index;
        setUniform(UNIFORM_REFLECTION_TEXTURE_INDEX, Program.UniformSize.SIZE_1X1, new int[]{index});
    }
    
    public int getReflectionTextureIndex() {
        return reflectionTextureIndex;
    }
    
    public void setNormalMapTextureIndex(int index) {
        normalMapTextureIndex = index;
        setUniform(UNIFORM_NORMAL_MAP_TEXTURE_INDEX, Program.UniformSize.SIZE_1X1, new int[]{index});
    }
    
    public int getNormalMapTextureIndex() {
        return normalMapTextureIndex;
    }
    
    /**
     * There is no range check, so any float, including a negative one, is stored and sent.
     */
    public void setBumpHeight(float height) {
        bumpHeight = height;
        setUniform(UNIFORM_BUMP_HEIGHT_INDEX, Program.UniformSize.SIZE_1X1, new float[]{height});
    }
    
    public float getBumpHeight() {
        return bumpHeight;
    }
    
    /**
     * Opacity is stored and uploaded unclamped.
     */
    public void setFloorOpacity(float opacity) {
        floorOpacity = opacity;
        setUniform(UNIFORM_FLOOR_OPACITY_INDEX, Program.UniformSize.SIZE_1X1, new float[]{opacity});
    }
    
    public float getFloorOpacity() {
        return floorOpacity;
    }
    
}
