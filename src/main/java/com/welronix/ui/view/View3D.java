package com.welronix.ui.view;

import com.welronix.system.saving.StateSaverException;
import com.welronix.system.saving.propertylist.PLStateLoader;
import com.welronix.system.saving.propertylist.PLStateSaver;
import com.welronix.ui.Node;
import com.welronix.ui.Object3D;
import com.welronix.ui.OpenGLState;
import com.welronix.ui.View;
import com.welronix.ui.Window;
import com.welronix.ui.gl.GLBridge;
import com.welronix.ui.gl.GLUtils;
import com.welronix.util.IterableList;
import com.welronix.util.Point;
import com.welronix.util.Point3D;
import com.welronix.util.Rect;
import com.welronix.util.Size;

import java.util.List;

import javax.microedition.khronos.opengles.GL10;

/**
 * A node in the scene graph of all objects in a Window that has a 3D scene
 * graph of its own. Everything under a View3D is treated as part of the 3D
 * world, and will be transformed according to the 3D model/view matrix
 * established by the View3D.
 * <p>
 * Only Object3Ds can be added as children; adding a 2D View throws an
 * UnsupportedOperationException.
 */
public class View3D extends View {
	/**
	 * Scratch buffers shared by every View3D instance and overwritten on each call, so their
	 * contents are only good until the next render or hit test.
	 */
	private static final float[] trans = new float[16];
	private static final int[] viewArray = new int[4];
	private static final Rect tempRect = new Rect();
	private static final Point3D tempPoint3D = new Point3D();
	private static final float[] depthOut = new float[1];

	private OpenGLState childState;
	/**
	 * Only entries 0, 5, 10, 11 and 14 are ever written; the rest keep the zero they were
	 * allocated with, which the perspective layout relies on.
	 */
	protected float[] projection = new float[16];
	/**
	 * Entries 3, 7 and 11 are never written and stay zero from allocation, as the view matrix
	 * layout requires.
	 */
	protected float[] model = new float[16];
	protected boolean projectionValid;
	private boolean viewportValid;
	private boolean alwaysResetViewport;

	private float cameraX = 0, cameraY = 0, cameraZ = 0;
	/**
	 * With targetRelative defaulting to true, this target is the vector (0, 0, -1) from the
	 * camera, so the default camera looks down negative Z.
	 */
	private float cameraTargetX = 0, cameraTargetY = 0, cameraTargetZ = -1;
	private float upX = 0, upY = 1, upZ = 0;
	private Object3D cameraTargetObject;

	/**
	 * PI/4 is 0.7853982, the same default initWithStateLoader falls back to.
	 */
	private float fieldOfViewAngle = (float) Math.PI / 4;
	private float nearClippingPlane = 0.15f;
	private float farClippingPlane = 100;

	private boolean targetRelative = true;
	private boolean cameraRelative = false;

	/**
	 * Whether the camera has moved since the camera move was last applied to
	 * the model view matrix
	 */
	protected boolean cameraMoved = true;

	private boolean cameraMovedSinceLastHitTest = true;

	public View3D() {
		initializeView3D();
		setInteractionEnabled(false);
	}

	/**
	 * For subclasses to call when they are created from a state loader.
	 */
	protected View3D(PLStateLoader loader) {
		super(loader);
	}

	private void initializeView3D() {
		childState = new OpenGLState();
		childState.setCullingMode(OpenGLState.CullingMode.BACK);
		childState.setDepthTestEnabled(true);
	}

	@Override
	public void initWithStateLoader(PLStateLoader loader)
			throws StateSaverException {
		super.initWithStateLoader(loader);

		// Runs before the saved childState is read, so a missing key still leaves back-face
		// culling and depth testing on.
		initializeView3D();

		OpenGLState state = (OpenGLState) loader.getSavable("childState");
		if (state != null) {
			childState = state;
		}

		Point3D p = loader.getPoint3D("cameraLocation");
		if (p != null) {
			cameraX = p.x;
			cameraY = p.y;
			cameraZ = p.z;
		}

		p = loader.getPoint3D("cameraTarget");
		if (p != null) {
			cameraTargetX = p.x;
			cameraTargetY = p.y;
			cameraTargetZ = p.z;
		}

		p = loader.getPoint3D("up");
		if (p != null) {
			upX = p.x;
			upY = p.y;
			upZ = p.z;
		}

		fieldOfViewAngle = loader.getFloat("fov", 0.7853982F);
		nearClippingPlane = loader.getFloat("near", 0.15F);
		farClippingPlane = loader.getFloat("far", 100.0F);

		cameraTargetObject = (Object3D) loader.getSavable("cameraTargetObject");
		// A saved target object is kept only if it is still under this view; otherwise the saved
		// target coordinates are used.
		if ((cameraTargetObject != null)
				&& (!cameraTargetObject.isDescendantOf(this))) {
			cameraTargetObject = null;
		}

		// These replace the field defaults, including targetRelative's initial true.
		alwaysResetViewport = loader.getBoolean("alwaysResetViewport");
		targetRelative = loader.getBoolean("targetRelative");
		cameraRelative = loader.getBoolean("cameraRelative");
	}

	@Override
	public void saveState(PLStateSaver saver) throws StateSaverException {
		super.saveState(saver);

		saver.putSavable("childState", childState);

		saver.putPoint3D("cameraLocation", cameraX, cameraY, cameraZ);
		saver.putPoint3D("cameraTarget", cameraTargetX, cameraTargetY,
				cameraTargetZ);
		saver.putPoint3D("up", upX, upY, upZ);

		saver.putFloat("fov", fieldOfViewAngle);
		saver.putFloat("near", nearClippingPlane);
		saver.putFloat("far", farClippingPlane);

		saver.putSavable("cameraTargetObject", cameraTargetObject);

		saver.putBoolean("alwaysResetViewport", alwaysResetViewport);

		saver.putBoolean("targetRelative", targetRelative);
		saver.putBoolean("cameraRelative", cameraRelative);
	}

	@Override
	protected void loadChildren(List<Node> children) {
		for (Node node : children) {
			addObject3D((Object3D) node);
		}
	}

	public boolean addObject3D(Object3D o) {
		return addAbstractRenderableNode(o);
	}

	public boolean insertObject3D(Object3D o, int index) {
		return insertAbstractRenderableNode(o, index);
	}

	public boolean removeObject3D(Object3D o) {
		return removeAbstractRenderableNode(o);
	}

	public IterableList<Object3D> getObject3Ds() {
		return getChildren();
	}

	public boolean bringObject3DToFront(Object3D o) {
		return bringAbstractRenderableNodeToFront(o);
	}

	public boolean sendObject3DToBack(Object3D o) {
		return sendAbstractRenderableNodeToBack(o);
	}

	public void removeAllObject3Ds() {
		removeAllAbstractRenderableNodes();
	}

	/**
	 * A View3D never holds View children, so there is never a subview to remove.
	 */
	@Override
	public boolean removeSubview(View view) {
		return false;
	}

	@Override
	public boolean removeSubviewAtIndex(int index) {
		return false;
	}

	@Override
	protected Class<? extends Node> getChildClass() {
		return Object3D.class;
	}

	@Override
	public IterableList<View> getSubviews() {
		return IterableList.getZeroList(View.class);
	}

	/**
	 * Has no effect on a View3D.
	 */
	@Override
	public void sizeToFit() {
		// sizeToFit has no effect on View3Ds.
	}

	@Override
	public boolean addSubview(View view) {
		throw new UnsupportedOperationException(
				"Views cannot be added as children of a View3D.");

	}

	@Override
	public boolean insertSubview(View view, int i) {
		throw new UnsupportedOperationException(
				"Views cannot be added as children of a View3D.");
	}

	public void setCameraLocation(float x, float y, float z) {
		cameraX = x;
		cameraY = y;
		cameraZ = z;

		cameraMoved = true;
	}

	public void setCameraLocation(Point3D location) {
		if (location == null)
			setCameraLocation(0, 0, 0);
		else
			setCameraLocation(location.x, location.y, location.z);
	}

	public Point3D getCameraLocation() {
		return new Point3D(cameraX, cameraY, cameraZ);
	}

	public Point3D getCameraLocation(Point3D ptOut) {
		return ptOut.set(cameraX, cameraY, cameraZ);
	}

	public float getCameraLocationX() {
		return cameraX;
	}

	public void setCameraLocationX(float cameraX) {
		this.cameraX = cameraX;
		cameraMoved = true;
	}

	public float getCameraLocationY() {
		return cameraY;
	}

	public void setCameraLocationY(float cameraY) {
		this.cameraY = cameraY;
		cameraMoved = true;
	}

	public float getCameraLocationZ() {
		return cameraZ;
	}

	public void setCameraLocationZ(float cameraZ) {
		this.cameraZ = cameraZ;
		cameraMoved = true;
	}

	public float getCameraTargetX() {
		return cameraTargetX;
	}

	public void setCameraTargetX(float targetX) {
		this.cameraTargetX = targetX;
		cameraMoved = true;
		// Setting a single coordinate drops the target object, which would otherwise overwrite the
		// coordinates on the next render.
		cameraTargetObject = null;
	}

	public float getCameraTargetY() {
		return cameraTargetY;
	}

	public void setCameraTargetY(float targetY) {
		this.cameraTargetY = targetY;
		cameraMoved = true;
		cameraTargetObject = null;
	}

	public float getCameraTargetZ() {
		return cameraTargetZ;
	}

	public void setCameraTargetZ(float targetZ) {
		this.cameraTargetZ = targetZ;
		cameraMoved = true;
		cameraTargetObject = null;
	}

	/**
	 * Sets the position of the camera's target. If targetRelative is true,
	 * then the target location arguments will be treated as a vector relative
	 * to the camera's location. Otherwise, they will be treated as an absolute
	 * position. Clears any camera target object.
	 */
	public void setCameraTarget(float targetX, float targetY, float targetZ,
			boolean targetRelative) {
		this.cameraTargetX = targetX;
		this.cameraTargetY = targetY;
		this.cameraTargetZ = targetZ;
		this.targetRelative = targetRelative;

		cameraTargetObject = null;
		cameraMoved = true;
	}

	/**
	 * Sets the position of the camera's target, keeping the current
	 * targetRelative setting. A null target resets the target to its default.
	 */
	public void setCameraTarget(Point3D target) {
		if (target == null) {
			// The default depends on the mode: (0, 0, -1) is a direction when relative, while (0,
			// 0, 0) is the origin when absolute.
			if (targetRelative)
				setCameraTarget(0, 0, -1, true);
			else
				setCameraTarget(0, 0, 0, false);
		} else
			setCameraTarget(target.x, target.y, target.z, targetRelative);
	}

	public Point3D getCameraTarget() {
		return new Point3D(cameraTargetX, cameraTargetY, cameraTargetZ);
	}

	public Point3D getCameraTarget(Point3D ptOut) {
		return ptOut.set(cameraTargetX, cameraTargetY, cameraTargetZ);
	}

	public void setCameraTargetObject(Object3D target) {
		cameraTargetObject = target;
		// Tracking needs absolute mode, because renderChildren copies the object's world position
		// into the target coordinates.
		cameraRelative = targetRelative = false;
		cameraMoved = true;
	}

	public Object3D getCameraTargetObject() {
		return cameraTargetObject;
	}

	/**
	 * Y is the polar axis. Example: radius 10, theta 0, phi PI/2 gives (10, 0, 0). With
	 * cameraRelative set, this is an offset from the target, so the camera orbits it.
	 */
	public void setCameraLocationSpherical(float radius, float theta, float phi) {
		float cosTheta = (float) Math.cos(theta);
		float sinTheta = (float) Math.sin(theta);
		float cosPhi = (float) Math.cos(phi);
		float sinPhi = (float) Math.sin(phi);

		cameraX = radius * cosTheta * sinPhi;
		cameraZ = radius * sinTheta * sinPhi;
		cameraY = radius * cosPhi;

		cameraRelative = true;
		targetRelative = false;
		cameraMoved = true;
	}

	public boolean isTargetRelative() {
		return targetRelative;
	}

	/**
	 * targetRelative and cameraRelative are never both true. Turning one on clears the other, but
	 * turning one off leaves the other alone.
	 */
	public void setTargetRelative(boolean targetRelative) {
		if (this.targetRelative == targetRelative)
			return;
		this.targetRelative = targetRelative;
		if (targetRelative)
			cameraRelative = false;
		cameraMoved = true;
	}

	public boolean isCameraRelative() {
		return cameraRelative;
	}

	public void setCameraRelative(boolean cameraRelative) {
		if (this.cameraRelative == cameraRelative)
			return;
		this.cameraRelative = cameraRelative;
		if (cameraRelative)
			targetRelative = false;
		cameraMoved = true;
	}

	public void setUp(float x, float y, float z) {
		upX = x;
		upY = y;
		upZ = z;

		// The vector must be nonzero; a zero vector makes this factor infinite and the components
		// NaN.
		float lengthInv = oneOverMagnitude(upX, upY, upZ);
		upX *= lengthInv;
		upY *= lengthInv;
		upZ *= lengthInv;

		cameraMoved = true;
	}

	public Point3D getUp() {
		return new Point3D(upX, upY, upZ);
	}

	public Point3D getUp(Point3D ptOut) {
		return ptOut.set(upX, upY, upZ);
	}

	public OpenGLState getChildState() {
		return childState;
	}

	@Override
	protected void renderChildren() {
		if (!viewportValid || alwaysResetViewport) {
			doResetViewport();
		}
		// While tracking an object, the view matrix is rebuilt every frame.
		if (cameraTargetObject != null) {
			cameraTargetObject.getWorldPosition(tempPoint3D);
			cameraTargetX = tempPoint3D.x;
			cameraTargetY = tempPoint3D.y;
			cameraTargetZ = tempPoint3D.z;
			cameraMoved = true;
		}

        /*
         * Save previous matrices and set the new ones
         */
		GLBridge.gl.glMatrixMode(GL10.GL_PROJECTION);
		// Each push here is matched by a pop below, so the parent's matrices are restored after
		// the children render.
		GLBridge.gl.glPushMatrix();
		if (!projectionValid) {
			recalculateProjection();
		}
		GLBridge.gl.glLoadMatrixf(projection);

		GLBridge.gl.glMatrixMode(GL10.GL_MODELVIEW);
		GLBridge.gl.glPushMatrix();
		if (cameraMoved) {
			recalculateModelView();
		}
		GLBridge.gl.glLoadMatrixf(model);

		childState.push();
		super.renderChildren();
		childState.pop();

        /*
         * Return to the previous matrices
         */
		GLBridge.gl.glMatrixMode(GL10.GL_PROJECTION);
		GLBridge.gl.glPopMatrix();
		GLBridge.gl.glMatrixMode(GL10.GL_MODELVIEW);
		GLBridge.gl.glPopMatrix();
	}

	protected void recalculateModelView() {
		// targetRelative takes precedence. Then cameraRelative places the eye at target plus
		// camera offset. Otherwise both points are absolute.
		if (targetRelative)
			lookAt(cameraX, cameraY, cameraZ, cameraX + cameraTargetX, cameraY
					+ cameraTargetY, cameraZ + cameraTargetZ);
		else if (cameraRelative)
			lookAt(cameraX + cameraTargetX, cameraY + cameraTargetY, cameraZ
					+ cameraTargetZ, cameraTargetX, cameraTargetY,
					cameraTargetZ);
		else
			// Default is to use the absolute location
			lookAt(cameraX, cameraY, cameraZ, cameraTargetX, cameraTargetY,
					cameraTargetZ);
		cameraMoved = false;
		// This makes the next recomputeHitTestRectangles refresh each child's cached rectangle.
		cameraMovedSinceLastHitTest = true;
	}

	protected void recalculateProjection() {
		Size viewSize = getSize();

		// A zero height gives an infinite or NaN aspect ratio.
		float aspectRatio = viewSize.width / viewSize.height;
		// Example: fov PI/4 gives tan(PI/8) = 0.414, so yScale = 2.414; at aspect 2, xScale =
		// 1.207.
		float yScale = (float) (1.0 / Math.tan(fieldOfViewAngle * 0.5F));
		float xScale = yScale / aspectRatio; /*
											 * The xscale slope is inversely
											 * proportional to aspectRatio
											 */
		float planeDifference = nearClippingPlane - farClippingPlane;
		float planeSum = nearClippingPlane + farClippingPlane;
		float planeProduct = (2 * farClippingPlane) * nearClippingPlane;

		projection[0] = xScale;
		projection[5] = yScale;
		// Column-major perspective terms. Example: near 0.15, far 100 gives a difference of
		// -99.85, entry 10 = -1.003, and entry 14 = 30 / -99.85 = -0.300. Entry 11 = -1 makes w
		// equal to the negated eye-space z.
		projection[10] = planeSum / planeDifference;
		projection[11] = -1;
		projection[14] = planeProduct / planeDifference;

		projectionValid = true;
		cameraMovedSinceLastHitTest = true;
	}

	@Override
	protected boolean getTransformNeedsApply() {
		return super.getTransformNeedsApply() && getHasContent();
	}

	public void resetViewport() {
		viewportValid = false;
	}

	private void doResetViewport() {
		Rect rect = tempRect;
		rect = getRect(rect);
		rect = convertRect(rect, getSuperview(), currentFramebufferView, rect);
		// viewportValid stays false, so the next render tries again.
		if (rect == null)
			return; // can't find the currentFramebufferView!
		// GL viewport origins are bottom-left. Example: framebuffer height 480, rect y 100, height
		// 200 gives y = 180.
		rect.y = currentFramebufferView.getHeight() - rect.y - rect.height;

		childState.setViewport((int) rect.x, (int) rect.y, (int) rect.width,
				(int) rect.height, true);
		viewportValid = true;
	}

	@Override
	public void didMoveFromWindow(Window oldWindow) {
		super.didMoveFromWindow(oldWindow);
		if (getWindow() != null)
			resetViewport();
	}

	public boolean hasCameraMovedSinceLastHitTest() {
		return cameraMovedSinceLastHitTest;
	}

	public boolean getAlwaysResetViewport() {
		return alwaysResetViewport;
	}

	public void setAlwaysResetViewport(boolean alwaysResetViewport) {
		this.alwaysResetViewport = alwaysResetViewport;
	}

	public boolean getCameraMoved() {
		return cameraMoved;
	}

	@Override
	public Node hitTest(float x, float y) {
		// Children are tested only when the 2D test lands on this view itself, not on something in
		// front of it.
		if (super.hitTest(x, y) == this) {
			Point point = new Point(x, y);
			point = convertPoint(point, getSuperview(), this, point);
			if (point == null) {
				return null;
			}
			return hitTestChildren(point);
		}
		return null;
	}

	private Object3D hitTestChildren(Point point) {
		Object3D hitObj = null;

		recomputeHitTestRectangles();
		// Every child receives the same depth slot, which starts at positive infinity for each
		// test. A later non-null hit replaces an earlier one.
		depthOut[0] = Float.POSITIVE_INFINITY;

		IterableList<Object3D> childList = getObject3Ds();

		int size = childList.size();
		for (int i = 0; i < size; i++) {
			Object3D child = childList.get(i);
			if (!child.isInteractionEnabled())
				continue;
			// Uses the rectangle cached by recomputeHitTestRectangles above without recomputing
			// it.
			if (child.getRectWithinView(viewArray, false, trans).contains(point)) {
				// flip to bottom-up coordinates for the hit test, then back
				point.y = getHeight() - point.y - 1;
				Object3D hit = child
						.hitTestWithDepth(this, trans, viewArray, point,
								depthOut);
				point.y = getHeight() - point.y - 1;
				if (hit != null)
					hitObj = hit;
			}
		}
		return hitObj;
	}

	public void recomputeHitTestRectangles() {
		Rect bbox = getBoundingBox();
		viewArray[0] = 0;
		viewArray[1] = 0;
		// The hit-test viewport starts at the origin and is sized to this view's bounding box, not
		// the screen.
		viewArray[2] = (int) bbox.width;
		viewArray[3] = (int) bbox.height;

		IterableList<Object3D> childList = getObject3Ds();
		int size = childList.size();

		// The getters rebuild either matrix if it is stale, so trans always reflects the current
		// camera.
		GLUtils.multiplyProjModelView(getProjection(), getModelView(), trans);

		for (int i = 0; i < size; i++) {
			Object3D child = childList.get(i);
			if (!child.isInteractionEnabled()) {
				continue;
			}
			child.getRectWithinView(viewArray, cameraMovedSinceLastHitTest,
					trans);
		}
		// Cleared only after every enabled child has refreshed its rectangle.
		cameraMovedSinceLastHitTest = false;
	}

	public float[] getProjection() {

		if (!projectionValid)
			recalculateProjection();
		return projection;

	}

	public float[] getModelView() {
		if (cameraMoved)
			recalculateModelView();
		return model;
	}

	@Override
	public void setPositionAndSize(float x, float y, float width, float height) {
		super.setPositionAndSize(x, y, width, height);
		viewportValid = false;
		// A size change alters the aspect ratio as well as the viewport.
		projectionValid = false;
	}

	/**
	 * Gets the angle of the camera's field of view in radians.
	 */
	public float getFieldOfViewAngle() {
		return fieldOfViewAngle;
	}

	/**
	 * Sets the angle of the camera's field of view in radians. This should be
	 * between zero and PI, but is not enforced.
	 */
	public void setFieldOfViewAngle(float fieldOfViewAngle) {
		this.fieldOfViewAngle = fieldOfViewAngle;
		projectionValid = false;
	}

	/**
	 * Gets the distance from the camera to the plane where objects start to
	 * clip.
	 */
	public float getNearClippingPlane() {
		return nearClippingPlane;
	}

	/**
	 * Sets the distance from the camera to the plane where objects start to
	 * clip. This should be positive.
	 */
	public void setNearClippingPlane(float nearClippingPlane) {
		this.nearClippingPlane = nearClippingPlane;
		projectionValid = false;
	}

	/**
	 * Gets the distance to the plane where objects stop getting clipped
	 */
	public float getFarClippingPlane() {
		return farClippingPlane;
	}

	/**
	 * Sets the distance to the plane where objects stop getting clipped
	 */
	public void setFarClippingPlane(float farClippingPlane) {
		this.farClippingPlane = farClippingPlane;
		projectionValid = false;
	}

	/**
	 * This method creates a view matrix derived from the eye point, a reference
	 * point indicating the center of the scene, and the up vector. The matrix
	 * is written directly into the model array instead of loading identity and
	 * then multiplying (as gluLookAt does).
	 *
	 * @param eyeX
	 *            The x coordinate of the eye point
	 * @param eyeY
	 *            The y coordinate of the eye point
	 * @param eyeZ
	 *            The z coordinate of the eye point
	 * @param centerX
	 *            The x coordinate of the reference point (looks towards it)
	 * @param centerY
	 *            The y coordinate of the reference point
	 * @param centerZ
	 *            The z coordinate of the reference point
	 */
	private void lookAt(float eyeX, float eyeY, float eyeZ, float centerX,
			float centerY, float centerZ) {
		/* Initial calculation of the camera vectors */
		float directionX = centerX - eyeX;
		float directionY = centerY - eyeY;
		float directionZ = centerZ - eyeZ;
		float oneOverDirectionLength = oneOverMagnitude(directionX, directionY,
				directionZ);
		directionX *= oneOverDirectionLength;
		directionY *= oneOverDirectionLength;
		directionZ *= oneOverDirectionLength;

		/* Strafe vector: direction cross up */
		float strafeX = directionY * upZ - directionZ * upY;
		float strafeY = directionZ * upX - directionX * upZ;
		float strafeZ = directionX * upY - directionY * upX;
		float oneOverStrafeLength = oneOverMagnitude(strafeX, strafeY, strafeZ);
		strafeX *= oneOverStrafeLength;
		strafeY *= oneOverStrafeLength;
		strafeZ *= oneOverStrafeLength;

		/* Recalculated up vector: strafe cross direction */
		float upX2 = strafeY * directionZ - strafeZ * directionY;
		float upY2 = strafeZ * directionX - strafeX * directionZ;
		float upZ2 = strafeX * directionY - strafeY * directionX;
		float oneOverUpLength = oneOverMagnitude(upX2, upY2, upZ2);
		upX2 *= oneOverUpLength;
		upY2 *= oneOverUpLength;
		upZ2 *= oneOverUpLength;

		model[0] = strafeX;
		model[1] = upX2;
		// The direction is negated because the OpenGL eye looks down negative Z.
		model[2] = -directionX;
		model[4] = strafeY;
		model[5] = upY2;
		model[6] = -directionY;
		model[8] = strafeZ;
		model[9] = upZ2;
		model[10] = -directionZ;
		model[12] = -(strafeX * eyeX + strafeY * eyeY + strafeZ * eyeZ);
		model[13] = -(upX2 * eyeX + upY2 * eyeY + upZ2 * eyeZ);
		// Positive because row three already holds the negated direction. Example: eye (0, 0, 5),
		// direction (0, 0, -1) gives -5, so the origin lands 5 units in front of the eye.
		model[14] = (directionX * eyeX + directionY * eyeY + directionZ * eyeZ);
		model[15] = 1;
	}

	/**
	 * @return 1/sqrt(x*x+y*y+z*z)
	 */
	float oneOverMagnitude(float x, float y, float z) {
		return (float) (1 / Math.sqrt(x * x + y * y + z * z));
	}
}
