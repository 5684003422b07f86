/*
 * Base for each shader configuration here. It attaches itself as an inner Program.Config of a
 * shader program, checks that the requested program type matches the subclass's getType, and then
 * fills in defaults through resetToDefaults. It also has helpers that rotate light positions by
 * the view's model-view matrix and normalize them before uploading them as three-float uniforms.
 */
package com.welronix.pbachallenge.object.programconfig;

import com.welronix.pbachallenge.object.ShaderManager;
import com.welronix.pbachallenge.views.AlleyView;
import com.welronix.ui.gl.Program;
import com.welronix.util.Assert;
import com.welronix.util.Point3D;

public abstract class ProgramConfig extends Program.Config {

    protected ProgramConfig(Program program) {
        // A qualified superclass call binds this inner Program.Config to the given program
        // instance.
        program.super();
        resetToDefaults();
    }

    protected ProgramConfig(ShaderManager.ShaderProgramType type) {
        // Fetches the shared program for the type from ShaderManager and binds to it in the same
        // way.
        ShaderManager.getInstance().getProgram(type).super();
        
        // getType is a virtual call made before subclass constructors run, so overrides must
        // return a constant rather than read fields.
        Assert.isTrue(type == getType(), "Invalid type %s for program config %s with type %s", type, getClass(), getType());
        // This runs before subclass field initializers. A subclass field given an initializer
        // would overwrite what its reset set, so the subclasses here leave their fields
        // uninitialized.
        resetToDefaults();
    }

    public abstract ShaderManager.ShaderProgramType getType();
    
    public abstract void resetToDefaults();
    
    /**
     * Example: with an identity model-view the rotation is the identity, and a light at (3,0,4) is
     * uploaded as (0.6,0,0.8).
     */
    void updateLightPositions(AlleyView view, Point3D lightOne, int lightOneIndex, Point3D lightTwo, int lightTwoIndex) {
        float[] mvm = view.getModelView();
        // upper-left 3x3 of the model-view matrix, transposed
        float[] rotMat = new float[]{
                mvm[0], mvm[4], mvm[8],
                mvm[1], mvm[5], mvm[9],
                mvm[2], mvm[6], mvm[10]
        };
        SetRotatedLightPosition(rotMat, lightOne, lightOneIndex);
        SetRotatedLightPosition(rotMat, lightTwo, lightTwoIndex);
    }

    void SetRotatedLightPosition(float[] rotMat, Point3D pos, int uniformNumber) {
        Point3D rotPos = multiply_m33_point3d(rotMat, pos).normalize();
        setUniform(uniformNumber, Program.UniformSize.SIZE_3X1, new float[]{rotPos.x, rotPos.y, rotPos.z});
    }

    /**
     * Treats matrix as row-major, so each output component is the dot product of one three-element
     * row with the vector.
     */
    Point3D multiply_m33_point3d(float[] matrix, Point3D vector) {
        Point3D retval = new Point3D();
        retval.x = matrix[0] * vector.x + matrix[1] * vector.y + matrix[2] * vector.z;
        retval.y = matrix[3] * vector.x + matrix[4] * vector.y + matrix[5] * vector.z;
        retval.z = matrix[6] * vector.x + matrix[7] * vector.y + matrix[8] * vector.z;
        return retval;
    }

}
