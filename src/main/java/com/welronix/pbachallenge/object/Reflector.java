package com.welronix.pbachallenge.object;

import android.opengl.GLES11;

import com.welronix.pbachallenge.game.CheatCodes;
import com.welronix.ui.Object3D;
import com.welronix.ui.OpenGLState;

/**
 * Renders a mirror surface and, using the stencil buffer, the mirror image of
 * the reflected objects within it.
 */
public class Reflector extends Object3D {
	// If false, then we won't do any reflection.
	private boolean doReflection = true;

	public Reflector(Object3D mirror, Object3D translucentMirror, Object3D reflectedObjects, boolean imageOnly) {
		super();

		this.mirror = mirror;
		this.translucentMirror = translucentMirror;
		this.reflectedObjects = reflectedObjects;
		this.imageOnly = imageOnly;
				
		mirrorMaskState = new OpenGLState();
		mirrorMaskState.setStencilTestEnabled(true);
		mirrorMaskState.setStencilFunc(GLES11.GL_ALWAYS, 1, 0xffffffff);
		mirrorMaskState.setStencilOp(GLES11.GL_REPLACE, GLES11.GL_REPLACE, GLES11.GL_REPLACE);
		mirrorMaskState.setColorMask(false, false, false, false);
		mirrorMaskState.setDepthMask(false);

		// Draws the mirror normally while also marking it in the stencil buffer.
		noReflectionMaskState = new OpenGLState();
		noReflectionMaskState.setStencilTestEnabled(true);
		noReflectionMaskState.setStencilFunc(GLES11.GL_ALWAYS, 1, 0xffffffff);
		noReflectionMaskState.setStencilOp(GLES11.GL_REPLACE, GLES11.GL_REPLACE, GLES11.GL_REPLACE);

		reflectedState = new OpenGLState();
		reflectedState.setStencilTestEnabled(true);
		reflectedState.setStencilFunc(GLES11.GL_EQUAL, 1, 0xffffffff);
		reflectedState.setCullingMode(OpenGLState.CullingMode.FRONT);

		mirrorNormalState = new OpenGLState();
		mirrorNormalState.setDepthFunction(GLES11.GL_ALWAYS);

		addObject3D(mirror);
		addObject3D(translucentMirror);
		addObject3D(reflectedObjects);
	}

	// this is a board we want to be mirrored or masked out
	private Object3D mirror;
	
	// this is a board we want to always be transparent
	private Object3D translucentMirror;
	
	// this is an object we want the mirror to reflect

	private Object3D reflectedObjects;

	// if true, only the mirror image is drawn, not the reflected objects themselves
	private boolean imageOnly;

	private OpenGLState mirrorMaskState;
	private OpenGLState noReflectionMaskState;
	private OpenGLState reflectedState;
	private OpenGLState mirrorNormalState;
	
	/**
	 * Sets whether the reflection is rendered.
	 * @param doReflection
	 */
	public void setDoReflection(boolean doReflection) {
		this.doReflection = doReflection;
	}
	
	@Override
	public void render() {
		// The mirror, masks and reflected objects all render with the current transform.
		if (!transformationValid)
			recomputeTransformation();

		// don't render yet, but define the mask
		// set the stencil test state
		// note that we don't want to write to the color buffer
		// or z buffer, just the stencil buffer
		int unknownStateBits=0;
		// First the mirror is drawn into the stencil buffer only. Then the reflected objects,
		// flipped by Y scale -1, are drawn where that stencil value is 1, with front faces culled
		// because the flip reverses winding.
		if (CheatCodes.reflectionsEnabled&&doReflection) {
			mirrorMaskState.push();
			mirror.render();
			mirrorMaskState.pop();
	
			// render the reflected object
			// note that we can only draw on pixels that were masked
			// in the last step
			reflectedState.push();
	
			// Mirror the reflected object
			reflectedObjects.setScaleY(-1);
			Reflector.unknownStateBits = -1;
			
			reflectedObjects.render();
			// Saved so the final value covers state left unknown by both the mirrored and the
			// normal pass.
			unknownStateBits = Reflector.unknownStateBits;
			reflectedState.pop();
		}

		// In either the reflected or unreflected case, we want to render the mirror in
		// some way. The question only left open is how.
		if (!CheatCodes.reflectionsOnly) {
			if (CheatCodes.reflectionsEnabled&&doReflection) {
				// The translucent board is drawn over the reflection that was just drawn.
				mirrorNormalState.push();
				translucentMirror.render();
				mirrorNormalState.pop();
			}
			else {
				noReflectionMaskState.push();
				mirror.render();
				noReflectionMaskState.pop();
			}
		}

		if (!imageOnly&&!CheatCodes.reflectionsOnly) {
			// The Y flip stays on reflectedObjects until this line runs.
			reflectedObjects.setScaleY(1);
			Reflector.unknownStateBits = -1;
			
			reflectedObjects.render();
			// OR of the bits from both passes.
			Reflector.unknownStateBits = unknownStateBits | Reflector.unknownStateBits;
		}
	}
	
	@Override
	protected boolean needsRender() {
		return true;
	}
}
