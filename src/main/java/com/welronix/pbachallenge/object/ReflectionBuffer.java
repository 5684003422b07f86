/*
 * Renders a mirrored copy of a source view into a half-scale off-screen buffer that starts
 * invisible and fully transparent. A MirrorView reads the source's model-view and projection each
 * frame and reflects the model-view across the plane through the origin with normal +y. It clips
 * against that plane by rewriting the projection's near plane. Its only content is a
 * ReflectionCopier, which draws whatever ReflectedGroup is given through setReflectedGroup.
 */
package com.welronix.pbachallenge.object;

import com.welronix.pbachallenge.MainApplication;
import com.welronix.pbachallenge.scene.GameScene;
import com.welronix.pbachallenge.util.Vector4;
import com.welronix.ui.AbstractRenderableNode;
import com.welronix.ui.Object3D;
import com.welronix.ui.OpenGLState;
import com.welronix.ui.gl.GLUtils;
import com.welronix.ui.objects.Model;
import com.welronix.ui.view.BufferedView;
import com.welronix.ui.view.View3D;
import com.welronix.util.Point3D;

public class ReflectionBuffer extends BufferedView implements GameScene.GameSceneView {
	private View3D view;
	private ReflectionCopier copier;
	
	public ReflectionBuffer(View3D sourceView) {
		setOpaque(true);
		
		setRequiredDepthBits(24); // If we don't do this we won't have a depth buffer, and the depth test won't work.
		
		// Render the buffer at half resolution.
		setScale(0.5f);

		setOpacity(0);
		
		view = new MirrorView(sourceView);
		float bufferSize = MainApplication.getPerformanceTuning().getBufferedReflectionSize();
		// This call must come after view is created, because the override below resizes view.
		setPositionAndSize(50, 50, bufferSize, bufferSize);

		addSubview(view);
		
		copier = new ReflectionCopier();
		
		view.addObject3D(copier);
		
		setVisible(false);
	}
	
	@Override
	public void setPositionAndSize(float x, float y, float width, float height) {
		super.setPositionAndSize(x, y, width, height);
		// Keeps the mirror view's size equal to the buffer's size.
		view.setSize(width, height);
	}
	
	@Override
	public GameScene.GameSceneLayers getGameSceneLayer() {
		return GameScene.GameSceneLayers.ALLEY_FADER;
	}
	
	public ReflectedGroup getReflectedGroup() {
		return copier.getReflectedGroup();
	}
	
	public void setReflectedGroup(ReflectedGroup reflectedGroup) {
		copier.setReflectedGroup(reflectedGroup);
	}
	
	private static class MirrorView extends View3D
	{
		private float clipPlaneOffset;
		private View3D mirroredView;
		private Point3D normal;
		private Point3D reflectionPlanePosition;
		private float[] reflection = new float[16];
		
		public MirrorView(View3D mirroredView)
		{
			this.mirroredView = mirroredView;
			
			normal = new Point3D(0,1,0);
			reflectionPlanePosition = new Point3D(0,0,0);
			
			// Reflection flips triangle winding, so front faces are culled instead of back faces.
			getChildState().setCullingMode(OpenGLState.CullingMode.FRONT);
		}
		
		@Override
		protected void renderChildren()
		{	
			// Setting both flags every frame makes the model-view and projection be rebuilt from
			// the source view, which may have changed since the last frame.
			cameraMoved = true;
			projectionValid = false;
			super.renderChildren();
		}
		
		@Override
		protected void recalculateModelView()
		{
			// With the plane at the origin and clipPlaneOffset 0, eqn is (0,1,0,0), and the matrix
			// is the identity except that matrix[5] = -1, which flips y.
			float distFromOrigin = -normal.dot(reflectionPlanePosition);
			Vector4 eqn = new Vector4(normal.x, normal.y, normal.z, distFromOrigin - clipPlaneOffset);
			calculateReflectionMatrix(reflection, eqn);
			
			GLUtils.multiply4x4_4x4(mirroredView.getModelView(), reflection, model);
			
			cameraMoved = false;
		}
		
		private static void calculateReflectionMatrix(float[] matrix, Vector4 plane)
		{
		    matrix[0] = ( 1 - 2 * plane.x * plane.x);   matrix[1] = (   -2 * plane.x * plane.y);   matrix[2] = (   -2 * plane.x * plane.z);   matrix[3] = (   -2 * plane.x * plane.w);
		    matrix[4] = (   -2 * plane.y * plane.x);   matrix[5] = ( 1 - 2 * plane.y * plane.y);   matrix[6] = (   -2 * plane.y * plane.z);   matrix[7] = (   -2 * plane.y * plane.w);
		    matrix[8] = (   -2 * plane.z * plane.x);   matrix[9] = (   -2 * plane.z * plane.y);  matrix[10] = ( 1 - 2 * plane.z * plane.z);  matrix[11] = (   -2 * plane.z * plane.w);
		    matrix[12] = 0.0f; matrix[13] = 0.0f; matrix[14] = 0.0f; matrix[15] = 1.0f;
		};
		  
		/**
		 * These scratch values are reused so that recalculateProjection allocates nothing per
		 * frame.
		 */
		Point3D offsetPos = new Point3D();
		Point3D cpos = new Point3D();
		Point3D cnormal = new Point3D();
		Vector4 cameraSpacePlane = new Vector4();
		Vector4 clipQ = new Vector4();
		Vector4 clipCorner = new Vector4();
		
		@Override
		protected void recalculateProjection()
		{
			// offsetPos is the plane point moved along the normal by clipPlaneOffset; the plane is
			// then taken into camera space with w = -cpos·cnormal.
			offsetPos.set(normal);
			offsetPos.scale(clipPlaneOffset);
			offsetPos.add(reflectionPlanePosition);
			
			float[] viewMatrix = getModelView();
			Vector4.multiplyPoint4x4_3(viewMatrix, offsetPos, cpos);
			Vector4.multiplyVector4x4_3(viewMatrix, normal, cnormal);
			cnormal.normalize();
			cameraSpacePlane.set(cnormal.x, cnormal.y, cnormal.z, -cpos.dot(cnormal));
			
			// Replace the near plane of the mirrored projection with the reflection plane (oblique clipping).
			GLUtils.invert4x4(mirroredView.getProjection(), projection);
			// Here projection briefly holds the inverse of the source projection, so clipQ is the
			// frustum corner opposite the plane, mapped back into camera space; sgn gives 0 for a
			// zero component.
			clipCorner.set(sgn(cameraSpacePlane.x), sgn(cameraSpacePlane.y), 1, 1);
			Vector4.multiply4x4_4(projection, clipCorner, clipQ);
			clipCorner.set(cameraSpacePlane);
			// Scaling by 2 / (plane·clipQ) puts that corner on the far plane once the near plane
			// is replaced.
			clipCorner.scale(2 / cameraSpacePlane.dot(clipQ));
			
			// This copy has to follow the inverse's last use, because it overwrites the same
			// array; after it, only indices 2, 6, 10 and 14 are replaced, each set to the scaled
			// plane minus the fourth-row value at indices 3, 7, 11 and 15.
			System.arraycopy(mirroredView.getProjection(), 0, projection, 0, 16);
			projection[2] = clipCorner.x - projection[3];
			projection[6] = clipCorner.y - projection[7];
			projection[10] = clipCorner.z - projection[11];
			projection[14] = clipCorner.w - projection[15];
			
			projectionValid = true;
		} 
		
		private static float sgn(float f)
		{
			if (f > 0)
				return 1;
			if (f < 0)
				return -1;
			return 0;
		}
	}
	
	private static class ReflectionCopier extends Object3D {
		private ReflectedGroup reflectedGroup;
		
		public ReflectionCopier() {
			addObject3D(new Model("ball.cmdl"));
		}
		
		@Override
		protected void renderChildren() {
			// The value -1 sets every bit, which marks all GL state as unknown before the group
			// draws in this view; with no group set, nothing is drawn.
			AbstractRenderableNode.unknownStateBits = -1;
			if (reflectedGroup != null) {
				reflectedGroup.render();
				reflectedGroup.renderedOutOfOrder();
			}
		}
		
		public void setReflectedGroup(ReflectedGroup reflectedGroup) {
			this.reflectedGroup = reflectedGroup;
		}
		
		public ReflectedGroup getReflectedGroup() {
			return reflectedGroup;
		}
	}
}
