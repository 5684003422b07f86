/*
 * Adds bump mapping to standard lighting. Per-vertex tangent and bitangent arrays go in attribute
 * slots 3 and 4, after the parent's position, normal and texture coordinates. A bump texture
 * sampler and a bump height go in uniform slots 10 and 11. The protected constructor lets a
 * subclass pass its own program type, which ProgramConfig checks against that subclass's getType.
 */
package com.welronix.pbachallenge.object.programconfig;

import com.welronix.pbachallenge.object.ShaderManager;
import com.welronix.ui.gl.GLArray;
import com.welronix.ui.gl.Program;

public class StandardBumpMapLightingConfig extends StandardLightingConfig {
    
    protected static final int ATTRIBUTE_TANGENT_INDEX = 3;
    protected static final int ATTRIBUTE_BITANGENT_INDEX = 4;
    
    protected static final int UNIFORM_BUMP_TEXTURE_INDEX = 10;
    protected static final int UNIFORM_BUMP_HEIGHT_INDEX = 11;
    
    private GLArray tangent;
    private GLArray bitangent;
    private int bumpMapTexture;
    private float bumpMapHeight;
    
    public StandardBumpMapLightingConfig() {
        super(ShaderManager.ShaderProgramType.STANDARD_BUMP_MAP_LIGHTING);
    }
    
    protected StandardBumpMapLightingConfig(ShaderManager.ShaderProgramType type) {
        super(type);
    }

    @Override
    public ShaderManager.ShaderProgramType getType() {
        return ShaderManager.ShaderProgramType.STANDARD_BUMP_MAP_LIGHTING;
    }

    @Override
    public void resetToDefaults() {
        super.resetToDefaults();
        
        // Tangent and bitangent start as null because there is no standard attribute for them;
        // callers supply the arrays through setTangent and setBitangent.
        setTangent(null);
        setBitangent(null);
        // The parent points the base texture sampler at unit 0, so the bump map defaults to unit
        // 1.
        setBumpMapTexture(1);
        setBumpMapHeight(1.0f);
    }
    
    public int getBumpMapTexture() {
        return bumpMapTexture;
    }
    
    public void setBumpMapTexture(int index) {
        bumpMapTexture = index;
        setUniform(UNIFORM_BUMP_TEXTURE_INDEX, Program.UniformSize.SIZE_1X1, new int[]{index});
    }
    
    public GLArray getTangent() {
        return tangent;
    }
    
    /**
     * The reference is kept as given and passed to setAttribute, and null is passed through as
     * well.
     */
    public void setTangent(GLArray tan) {
        tangent = tan;
        setAttribute(ATTRIBUTE_TANGENT_INDEX, tan);
    }
    
    public GLArray getBitangent() {
        return bitangent;
    }
    
    public void setBitangent(GLArray bitan) {
        bitangent = bitan;
        setAttribute(ATTRIBUTE_BITANGENT_INDEX, bitan);
    }
    
    public float getBumpMapHeight() {
        return bumpMapHeight;
    }
    
    /**
     * The field is stored first and then uploaded, so the uniform and getBumpMapHeight agree.
     */
    public void setBumpMapHeight(float height) {
        bumpMapHeight = height;
        setUniform(UNIFORM_BUMP_HEIGHT_INDEX, Program.UniformSize.SIZE_1X1, new float[]{bumpMapHeight});
    }

}
