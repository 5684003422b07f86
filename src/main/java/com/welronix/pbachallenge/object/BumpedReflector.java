package com.welronix.pbachallenge.object;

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
		// GL_ALWAYS, GL_REPLACE
		state.setStencilFunc(519, 1, 0xffffffff);
		state.setStencilOp(7681, 7681, 7681);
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
			GLBridge.gl.glActiveTexture(33985); // GL_TEXTURE1
			GLBridge.gl.glBindTexture(3553, normalMap.getTextureID()); // GL_TEXTURE_2D
		}
		Texture2D reflectionTexture = reflection == null ? null : reflection.getTexture();
		if (reflectionTexture != null) {
			GLBridge.gl.glActiveTexture(33986); // GL_TEXTURE2
			GLBridge.gl.glBindTexture(3553, reflectionTexture.getTextureID());
		}
		GLBridge.gl.glActiveTexture(33984); // GL_TEXTURE0
		super.renderChildren();
	}
}
