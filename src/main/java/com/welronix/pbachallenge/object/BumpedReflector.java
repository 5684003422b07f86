package com.welronix.pbachallenge.object;

import android.opengl.GLES11;

import com.welronix.ui.Object3D;
import com.welronix.ui.OpenGLState;
import com.welronix.ui.gl.GLBridge;
import com.welronix.ui.gl.Texture2D;

/**
 * The lanes and floor of a buffered (bump-mapped) reflection. The models added to it draw with the
 * REFLECTIVE_FLOOR program, which reads the normal map from texture unit 1 and the reflection
 * from unit 2 (see ReflectiveFloorConfig). Like the Reflector's floor, it marks its surfaces with
 * 1 in the stencil buffer, where the ground-plane particles are drawn.
 */
public class BumpedReflector extends Object3D {
	private Texture2D normalMap;
	private ReflectionBuffer reflection;

	public BumpedReflector() {
		OpenGLState state = getOpenGLState();
		state.setStencilTestEnabled(true);
		state.setStencilFunc(GLES11.GL_ALWAYS, 1, 0xffffffff);
		state.setStencilOp(GLES11.GL_REPLACE, GLES11.GL_REPLACE, GLES11.GL_REPLACE);
	}

	/**
	 * Sets the lane normal map; null while the alley is unloaded.
	 */
	public void setNormalMap(Texture2D normalMap) {
		this.normalMap = normalMap;
	}

	/**
	 * Sets the buffer that renders the mirrored scene; null while the alley is unloaded.
	 */
	public void setReflection(ReflectionBuffer reflection) {
		this.reflection = reflection;
	}

	@Override
	protected void renderChildren() {
		// Units 1 and 2 are bound directly, then unit 0 is made active again for the models' own
		// textures.
		if (normalMap != null) {
			GLBridge.gl.glActiveTexture(GLES11.GL_TEXTURE1);
			GLBridge.gl.glBindTexture(GLES11.GL_TEXTURE_2D, normalMap.getTextureID());
		}
		Texture2D reflectionTexture = reflection == null ? null : reflection.getTexture();
		if (reflectionTexture != null) {
			GLBridge.gl.glActiveTexture(GLES11.GL_TEXTURE2);
			GLBridge.gl.glBindTexture(GLES11.GL_TEXTURE_2D, reflectionTexture.getTextureID());
		}
		GLBridge.gl.glActiveTexture(GLES11.GL_TEXTURE0);
		super.renderChildren();
	}
}
