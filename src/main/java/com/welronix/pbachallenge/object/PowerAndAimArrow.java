/*
 * Draws an aim arrow from three models that share one texture, and places and rotates it through
 * setPositionPowerAndAngle. The top piece writes stencil value 2 wherever it is drawn. The
 * indicator draws only where that value is found, with depth testing off, so it can appear only
 * inside the top's pixels. Power slides the indicator along z and also sets the top's shader power
 * uniform.
 */
package com.welronix.pbachallenge.object;

import android.opengl.GLES11;

import com.welronix.pbachallenge.object.programconfig.PowerArrowConfig;
import com.welronix.pbachallenge.util.TextureManager;
import com.welronix.ui.Object3D;
import com.welronix.ui.OpenGLState;
import com.welronix.ui.gl.BitmapTextureDataProvider;
import com.welronix.ui.gl.Texture2D;
import com.welronix.ui.objects.Model;

public class PowerAndAimArrow extends Object3D {

    private Model arrowBottom;
    private Model arrowTop;
    private Model arrowIndicator;

    private float minPowerIndicatorZ;
    private float maxPowerIndicatorZ;

    /**
     * These are the shader power values at zero power and at full power; a power of 0.5 gives 0.84
     * + (0.0 - 0.84) * 0.5 = 0.42.
     */
    private final static float texturePower0 = 0.84f;
    private final static float texturePower1 = 0.0f;

    private PowerArrowConfig config;

    public PowerAndAimArrow() {
        super();
        arrowBottom = new Model("arrow_bottom.cmdl");
        arrowTop = new Model("arrow_top.cmdl");
        arrowIndicator = new Model("arrow_indicator.cmdl");

        Texture2D arrowTexture = TextureManager.getTexture("arrow.ctx", BitmapTextureDataProvider.Format.OPAQUE);
        arrowBottom.setTexture(arrowTexture);
        arrowTop.setTexture(arrowTexture);
        arrowIndicator.setTexture(arrowTexture);

        // At power 0 the indicator's lowest z rests on the top's highest z, and at power 1 its
        // highest z rests on the top's lowest z; a power of 0.5 lands halfway between these two
        // offsets.
        minPowerIndicatorZ = arrowTop.getMaxZ() - arrowIndicator.getMinZ();
        maxPowerIndicatorZ = arrowTop.getMinZ() - arrowIndicator.getMaxZ();

        OpenGLState arrowTopState = arrowTop.getOpenGLState();
        arrowTopState.setStencilTestEnabled(true);
        // The function always passes, so every drawn pixel of the top writes 2, while pixels that
        // fail the depth test keep their old stencil value.
        arrowTopState.setStencilFunc(GLES11.GL_ALWAYS, 2, 0xFFFFFFFF);
        arrowTopState.setStencilOp(GLES11.GL_REPLACE, GLES11.GL_KEEP, GLES11.GL_REPLACE);

        OpenGLState indicatorState = arrowIndicator.getOpenGLState();
        indicatorState.setStencilTestEnabled(true);
        indicatorState.setStencilFunc(GLES11.GL_EQUAL, 2,
                0xFFFFFFFF);
        // Depth testing is off so that the top, which the indicator overlaps, cannot hide it where
        // the stencil matches.
        indicatorState.setDepthTestEnabled(false);

        arrowTop.setCustomProgram(ShaderManager.getInstance().getProgram(
                ShaderManager.ShaderProgramType.POWER_ARROW));

        config = (PowerArrowConfig) ShaderManager.getInstance().createConfigForProgram(
                ShaderManager.ShaderProgramType.POWER_ARROW);

        arrowTop.setCustomProgramConfig(config);

        // The indicator's stencil test needs the top's value of 2 to be written before the
        // indicator is drawn.
        addObject3D(arrowBottom);
        addObject3D(arrowTop);
        addObject3D(arrowIndicator);

    }

    public void setPositionPowerAndAngle(float x, float power, float rotation) {
        setX(x);
        // Resetting first makes the rotation absolute instead of adding to the rotation from the
        // previous call.
        resetRotation();
        rotateParentY(rotation);
        arrowIndicator.setZ(minPowerIndicatorZ + (maxPowerIndicatorZ - minPowerIndicatorZ) * power);

        // interpolate the power (based on orientation and magic numbers above)
        // and set it as a uniform parameter to the shaders.
        config.setPowerValue(texturePower0 + (texturePower1 - texturePower0) * power);
    }

}
