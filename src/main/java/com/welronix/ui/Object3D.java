package com.welronix.ui;

import com.welronix.system.saving.StateSaverException;
import com.welronix.system.saving.propertylist.PLStateLoader;
import com.welronix.system.saving.propertylist.PLStateSaver;
import com.welronix.ui.event.Touch;
import com.welronix.ui.gl.GLUtils;
import com.welronix.ui.gl.Texture2D;
import com.welronix.ui.interfaces.Transformable3D;
import com.welronix.ui.view.View3D;
import com.welronix.util.IterableList;
import com.welronix.util.Point;
import com.welronix.util.Point3D;
import com.welronix.util.Rect;

import java.util.Arrays;
import java.util.List;

/**
 * Represents a drawable object in 3D space. It holds a position, rotation,
 * scale and anchor point relative to its parent.
 */
public class Object3D extends AbstractRenderableNode implements Transformable3D {
	// / PRIVATE VARIABLES ///
	private float x, y, z;
	/**
	 * Rotation is a row-major 3x3 matrix starting as identity: rotationMatrix0..2 is the first
	 * row. recomputeTransformation copies it transposed into t.
	 */
	private float rotationMatrix0 = 1f;
	private float rotationMatrix1;
	private float rotationMatrix2;

	private float rotationMatrix3;
	private float rotationMatrix4 = 1f;
	private float rotationMatrix5;

	private float rotationMatrix6;
	private float rotationMatrix7;
	private float rotationMatrix8 = 1f;

	private float scaleX = 1f;
	private float scaleY = 1f;
	private float scaleZ = 1f;

	private float anchorX, anchorY, anchorZ;

	/**
	 * Every setter clears this; code that reads t calls recomputeTransformation first while it is
	 * false.
	 */
	protected boolean transformationValid = true;

	/**
	 * Bits of ROTATION_BIT, SCALE_BIT and ANCHOR_BIT marking which parts differ from identity, so
	 * the switches can skip work. The switches handle the eight combinations named below.
	 */
	private int transformType;

	protected boolean hitTestRectValid;

	/**
	 * Stays null until computeHitTestRect first runs.
	 */
	private Rect hitTestRect;

	// used to check which version of matrix multiplication we need to do
	private static final int NONE = 0x0;
	private static final int ROTATION_BIT = 1 << 0;
	private static final int SCALE_BIT = 1 << 1;
	private static final int ANCHOR_BIT = 1 << 2;
	/**
	 * Each combined constant is named for the one bit it lacks.
	 */
	private static final int NO_ANCHOR = ROTATION_BIT | SCALE_BIT;
	private static final int NO_SCALE = ROTATION_BIT | ANCHOR_BIT;
	private static final int NO_ROTATION = SCALE_BIT | ANCHOR_BIT;
	private static final int ALL = ROTATION_BIT | SCALE_BIT | ANCHOR_BIT;

	// used by getWorldX/Y/Z to avoid memory allocation
	private static final Point3D tempPoint3D = new Point3D();
	// scratch matrix for multiplying transforms
	protected static final float[] transformationTemp = new float[16];
	// used by getHitPoint to avoid memory allocation
	private static final float[] outputCoordinatesTemp = new float[3];
	// used by getHitPoint to avoid memory allocation
	private static final int[] viewArrayTemp = new int[4];
	// used by getHitPoint to avoid memory allocations
	private static final float[] transTemp = new float[16];
	// used by getHitPoint to avoid memory allocations
	private static final Point pointTemp = new Point(0, 0);

	/**
	 * Creates an object3D with no children and at 0,0,0
	 */
	public Object3D() {
		// New objects take no part in hit testing until interaction is enabled.
		interactionEnabled = false;
	}

	/**
	 * This constructor does not set interactionEnabled.
	 */
	protected Object3D(PLStateLoader stateLoader) {
		super(stateLoader);
	}

	@Override
	public void initWithStateLoader(PLStateLoader stateLoader) throws StateSaverException {
		super.initWithStateLoader(stateLoader);
		Point3D point = stateLoader.getPoint3D("anchorPoint");
		if (point != null) {
			setAnchorPoint(point.x, point.y, point.z);
		}

		// Position is read after the anchor so that a saved position replaces the shift
		// setAnchorPoint applies to it.
		point = stateLoader.getPoint3D("position");
		if (point != null) {
			setPosition(point.x, point.y, point.z);
		}

		point = stateLoader.getPoint3D("scale");
		if (point != null) {
			setScale(point.x, point.y, point.z);
		}

		// A texture key that resolves to null still sets a texture, the invalid one, instead of
		// keeping the current texture.
		if (stateLoader.containsKey("texture")) {
			Texture2D tex = (Texture2D) stateLoader.getSavable("texture");
			if (tex != null) {
				setTexture(tex);
			} else {
				setTexture(Texture2D.getInvalidTexture());
			}
		}

		// Rotation is restored only from exactly nine entries, row-major as saveState writes them;
		// an entry that is not a Number makes toArray throw ArrayStoreException.
		List<?> rotationList = stateLoader.getList("rotData");
		if ((rotationList != null) && (rotationList.size() == 9)) {
			Number[] rotationData = rotationList.toArray(new Number[9]);
			setRotationArbitrary(rotationData[0].floatValue(), rotationData[1].floatValue(), rotationData[2]
					.floatValue(), rotationData[3].floatValue(), rotationData[4].floatValue(), rotationData[5]
					.floatValue(), rotationData[6].floatValue(), rotationData[7].floatValue(), rotationData[8]
					.floatValue());
		} else {
			// Without nine saved entries only the diagonal is set to 1.
			rotationMatrix8 = rotationMatrix4 = rotationMatrix0 = 1f;
		}

		// The saved bits replace the ones the setters above derived.
		transformType = stateLoader.getInt("transformType");
	}

	@Override
	public void saveState(PLStateSaver stateSaver) throws StateSaverException {
		super.saveState(stateSaver);

		// Only values that differ from the defaults are written; on load a missing key keeps the
		// default.
		if ((x != 0f) || (y != 0f) || (z != 0f))
			stateSaver.putPoint3D("position", x, y, z);

		if ((anchorX != 0f) || (anchorY != 0f) || (anchorZ != 0f))
			stateSaver.putPoint3D("anchorPoint", anchorX, anchorY, anchorZ);

		if ((scaleX != 1f) || (scaleY != 1f) || (scaleZ != 1f))
			stateSaver.putPoint3D("scale", scaleX, scaleY, scaleZ);

		Texture2D tex = getTexture();
		if ((tex != null) && (tex.isSavable()))
			stateSaver.putSavable("texture", tex);

		// The rotation is written only while ROTATION_BIT is set; otherwise the identity is
		// implied.
		if ((transformType & ROTATION_BIT) != 0) {
			stateSaver.putEncodedList("rotData", Arrays.asList(rotationMatrix0, rotationMatrix1, rotationMatrix2,
					rotationMatrix3, rotationMatrix4, rotationMatrix5, rotationMatrix6, rotationMatrix7,
					rotationMatrix8));
		}

		if (transformType != 0)
			stateSaver.putInt("transformType", transformType);
	}

	@Override
	protected void loadChildren(List<Node> children) {
		// Every loaded child must be an Object3D; any other node throws ClassCastException here.
		for (Node n : children)
			addObject3D((Object3D) n);
	}

	/**
	 * Adds an Object3D as a child of this object3D.
	 * 
	 * @param obj
	 *            The Object3D to add as a child.
	 */
	public void addObject3D(Object3D obj) {
		this.addAbstractRenderableNode(obj);
	}

	/**
	 * Adds an Object3D as a child of this Object3D at the specified index.
	 * 
	 * @param obj
	 *            The Object3D to insert as a child.
	 * @param index
	 *            The index at which to add the Object3D.
	 */
	public void insertObject3D(Object3D obj, int index) {
		this.insertAbstractRenderableNode(obj, index);
	}

	public Object3D getObject3DAt(int index) {
		return (Object3D) getNodeAtIndex(index);
	}

	public IterableList<Object3D> getObject3Ds() {
		return getChildren();
	}

	/**
	 * Returns the class used when creating children nodes for
	 * {@link #initWithStateLoader(PLStateLoader)}.
	 */
	@Override
	protected Class<? extends Node> getChildClass() {
		return Object3D.class;
	}

	/**
	 * Removes an object3D, if in this objects's children.
	 * 
	 * @param obj
	 *            The object3D to remove.
	 * @return Whether or not the object3D was successfully removed.
	 */
	public boolean removeObject3D(Object3D obj) {
		return this.removeAbstractRenderableNode(obj);
	}

	/**
	 * Removes the object3D at the specified index in this object3D's children.
	 * 
	 * @param index
	 *            The index of the object to remove.
	 */
	public void removeObject3DAtIndex(int index) {
		this.removeAbstractRenderableNodeAtIndex(index);
	}

	/**
	 * Removes all of this object3D's children
	 */
	public void removeAllObject3Ds() {
		this.removeAllAbstractRenderableNodes();
	}

	/**
	 * Places the specified object3D last in the draw order among this object3D's
	 * children.
	 * 
	 * @param obj
	 *            The object3D to place last in draw order.
	 * @return Whether or not the object3D was found and put there.
	 */
	public boolean bringObject3DToFront(Object3D obj) {
		return this.bringAbstractRenderableNodeToFront(obj);
	}

	/**
	 * Places the specified object3D first in the draw order among this object3D's
	 * children.
	 * 
	 * @param obj
	 *            The object3D to place first in draw order.
	 * @return Whether or not the object3D was found and put there.
	 */
	public boolean sendObject3DToBack(Object3D obj) {
		return this.sendAbstractRenderableNodeToBack(obj);
	}

	// / POSITION AND ROTATION METHODS ///

	/**
	 * Gets the scale of this object3D on the x-axis.
	 * 
	 * @return The scale of this object3D on the x-axis.
	 */
	@Override
	public float getScaleX() {
		return scaleX;
	}

	/**
	 * Gets the scale of this object3D on the y-axis.
	 * 
	 * @return The scale of this object3D on the y-axis.
	 */
	@Override
	public float getScaleY() {
		return scaleY;
	}

	/**
	 * Gets the scale of this object3D on the z-axis.
	 * 
	 * @return The scale of this object3D on the z-axis.
	 */
	@Override
	public float getScaleZ() {
		return scaleZ;
	}

	/**
	 * Sets the scale of this object3D on the x-axis.
	 * 
	 * @param scale
	 *            The scale to set on the x-axis.
	 */
	@Override
	public void setScaleX(float scale) {
		setScale(scale, scaleY, scaleZ);
	}

	/**
	 * Sets the scale of this object3D on the y-axis.
	 * 
	 * @param scale
	 *            The scale to set on the y-axis.
	 */
	@Override
	public void setScaleY(float scale) {
		setScale(scaleX, scale, scaleZ);
	}

	/**
	 * Sets the scale of this object3D on the z-axis.
	 * 
	 * @param scale
	 *            The scale to set on the z-axis.
	 */
	@Override
	public void setScaleZ(float scale) {
		setScale(scaleX, scaleY, scale);
	}

	/**
	 * Sets the scale of this object3D to the specified amount on each axis
	 * 
	 * @param scaleX
	 *            The scale of the object on the x-axis.
	 * @param scaleY
	 *            The scale of the object on the y-axis.
	 * @param scaleZ
	 *            The scale of the object on the z-axis.
	 */
	@Override
	public void setScale(float scaleX, float scaleY, float scaleZ) {
		this.scaleX = scaleX;
		this.scaleY = scaleY;
		this.scaleZ = scaleZ;

		// SCALE_BIT is cleared only when all three factors are exactly 1f; a scale that comes back
		// close to 1 through arithmetic still takes the scaling path.
		if ((scaleX == 1.0f) && (scaleY == 1.0f) && (scaleZ == 1.0f))
			transformType &= ~SCALE_BIT;
		else
			transformType |= SCALE_BIT;

		this.transformationValid = false;
	}

	/**
	 * Sets the scale of this object3D to the specified scale of each axis.
	 * 
	 * @param scale
	 *            The scale to set on each axis.
	 */
	@Override
	public void setScale(float scale) {
		setScale(scale, scale, scale);
	}

	/**
	 * Translate the object3D in its parent's coordinate space.
	 * 
	 * @param deltaX
	 *            The amount to translate on the x-axis.
	 * @param deltaY
	 *            The amount to translate on the y-axis.
	 * @param deltaZ
	 *            The amount to translate on the z-axis.
	 */
	public void translateInParent(float deltaX, float deltaY, float deltaZ) {
		x += deltaX;
		y += deltaY;
		z += deltaZ;

		this.transformationValid = false;
	}

	/**
	 * Translate the object3D along its own (rotated and scaled) axes.
	 * 
	 * @param deltaX
	 *            The amount to translate on the x-axis.
	 * @param deltaY
	 *            The amount to translate on the y-axis.
	 * @param deltaZ
	 *            The amount to translate on the z-axis.
	 */
	public void translate(float deltaX, float deltaY, float deltaZ) {
		// t must be current because its columns are this object's axes including scale; with
		// scaleX 2 and no rotation, translate(1, 0, 0) adds 2 to x.
		if (!this.transformationValid)
			this.recomputeTransformation();
		x += t[0] * deltaX + t[4] * deltaY + t[8] * deltaZ;
		y += t[1] * deltaX + t[5] * deltaY + t[9] * deltaZ;
		z += t[2] * deltaX + t[6] * deltaY + t[10] * deltaZ;
		this.transformationValid = false;
	}

	/**
	 * The the x position of the object3D in parent. Aka, not corrected for
	 * rotation, rotoation happens at 0,0
	 * 
	 * @return x position
	 */
	@Override
	public float getX() {
		return x;
	}

	/**
	 * The the y position of the object3D in parent. Aka, not corrected for
	 * rotation, rotoation happens at 0,0
	 * 
	 * @return y position
	 */
	@Override
	public float getY() {
		return y;
	}

	/**
	 * The the z position of the object3D in parent. Aka, not corrected for
	 * rotation, rotoation happens at 0,0
	 * 
	 * @return z position
	 */
	@Override
	public float getZ() {
		return z;
	}

	/**
	 * Gets the position of this object3D. Note this does not get the true world
	 * location of the object3D if it's parent has been rotated
	 * 
	 * @return A new point holding the position of this object3D
	 */
	@Override
	public Point3D getPosition() {
		return getPosition(null);
	}

	@Override
	public Point3D getPosition(Point3D position) {
		if (position == null)
			position = new Point3D();

		position.x = x;
		position.y = y;
		position.z = z;
		return position;
	}

	/**
	 * Sets the x position of this object3D.
	 * 
	 * @param x
	 *            The x position.
	 */
	@Override
	public void setX(float x) {
		this.setPosition(x, y, z);
	}

	/**
	 * Sets the y position of this object3D.
	 * 
	 * @param y
	 *            The y position.
	 */
	@Override
	public void setY(float y) {
		this.setPosition(x, y, z);
	}

	/**
	 * Sets the z position of this object3D.
	 * 
	 * @param z
	 *            The z position.
	 */
	@Override
	public void setZ(float z) {
		this.setPosition(x, y, z);
	}

	/**
	 * Sets the position of this object3D.
	 * 
	 * @param position
	 *            The new position of this object3D.
	 */
	@Override
	public void setPosition(Point3D position) {
		setPosition(position.x, position.y, position.z);
	}

	/**
	 * Gets the world x coordinate of the object3D, this will not include any
	 * anchor point correction, rotation mangles origin, etc...
	 * 
	 * @return the world x coordinate
	 */
	public float getWorldX() {
		// The three world getters share one static scratch point; the value must be read before
		// another call reuses it, and calls from several threads must not overlap.
		return getWorldPosition(tempPoint3D).x;
	}

	/**
	 * Gets the world y coordinate of the object3D, this will not include any
	 * anchor point correction, rotation mangles origin, etc...
	 * 
	 * @return the world y coordinate
	 */
	public float getWorldY() {
		return getWorldPosition(tempPoint3D).y;
	}

	/**
	 * Gets the world z coordinate of the object3D, this will not include any
	 * anchor point correction, rotation mangles origin, etc...
	 * 
	 * @return the world z coordinate
	 */
	public float getWorldZ() {
		return getWorldPosition(tempPoint3D).z;
	}

	/**
	 * Computes the world position of this object3D by applying the transforms of
	 * all Object3D ancestors to its position.
	 * 
	 * @param point
	 *            The point to be set to the world position
	 * @return The given point, holding the world position.
	 */
	public Point3D getWorldPosition(Point3D point) {
		// Starts from the position, which is already in the parent's space, so this object's own
		// transform is not applied. The walk stops at the first ancestor that is not an Object3D.
		point.x = x;
		point.y = y;
		point.z = z;

		Node parent = (this.parent);
		while (parent instanceof Object3D) {
			Object3D parentObj = (Object3D) parent;

			if (!parentObj.transformationValid)
				parentObj.recomputeTransformation();

			// With no rotation and no scale only the translation is added, since an anchor alone
			// changes only t[12..14]. Scale without rotation leaves the 3x3 part diagonal, so only
			// t[0], t[5] and t[10] are used.
			switch (parentObj.transformType) {
			case Object3D.NONE:
			case Object3D.ANCHOR_BIT:
				point.x += (parentObj.t[12]);
				point.y += (parentObj.t[13]);
				point.z += (parentObj.t[14]);
				break;
			case Object3D.ROTATION_BIT:
			case Object3D.NO_ANCHOR:
			case Object3D.NO_SCALE:
			case Object3D.ALL:
				float tempX = (parentObj.t[0] * point.x) + (parentObj.t[4] * point.y)
						+ (parentObj.t[8] * point.z) + parentObj.t[12];
				float tempY = (parentObj.t[1] * point.x) + (parentObj.t[5] * point.y)
						+ (parentObj.t[9] * point.z) + parentObj.t[13];
				float tempZ = (parentObj.t[2] * point.x) + (parentObj.t[6] * point.y)
						+ (parentObj.t[10] * point.z) + parentObj.t[14];
				point.x = tempX;
				point.y = tempY;
				point.z = tempZ;
				break;
			case Object3D.SCALE_BIT:
			case Object3D.NO_ROTATION:
				point.x = (point.x * (parentObj.t[0]) + parentObj.t[12]);
				point.y = (point.y * (parentObj.t[5]) + parentObj.t[13]);
				point.z = (point.z * (parentObj.t[10]) + parentObj.t[14]);
				break;
			}
			parent = (parent.parent);
		}

		return point;
	}

	/**
	 * Sets the position of this object3D.
	 * 
	 * @param x
	 *            The x position.
	 * @param y
	 *            The y position.
	 * @param z
	 *            The z position.
	 */
	@Override
	public void setPosition(float x, float y, float z) {
		this.x = x;
		this.y = y;
		this.z = z;

		this.transformationValid = false;
	}

	/**
	 * Sets the anchor point, which is the point in the object3D that is located at
	 * the object3D's position. The object is moved so that its placement stays
	 * the same.
	 * 
	 * @param anchorX
	 *            The x-component of the anchor point in model coordinates.
	 * @param anchorY
	 *            The y-component of the anchor point in model coordinates.
	 * @param anchorZ
	 *            The z-component of the anchor point in model coordinates.
	 */
	public void setAnchorPoint(float anchorX, float anchorY, float anchorZ) {
		// t must be current here because its 3x3 part turns the anchor change into a position
		// change; only that part is read, not the translation.
		if (!this.transformationValid)
			this.recomputeTransformation();

		float changeX = anchorX - (this.anchorX);
		float changeY = anchorY - (this.anchorY);
		float changeZ = anchorZ - (this.anchorZ);
		// Shifting the position by the anchor change, taken through the current rotation and
		// scale, keeps every model point where it was. With scaleX 2 and no rotation, moving
		// anchorX from 0 to 0.5 adds 1 to x, and t[12] = x - 2 * anchorX stays the same.
		x += t[0] * changeX + t[4] * changeY + t[8] * changeZ;
		y += t[1] * changeX + t[5] * changeY + t[9] * changeZ;
		z += t[2] * changeX + t[6] * changeY + t[10] * changeZ;
		this.anchorX = anchorX;
		this.anchorY = anchorY;
		this.anchorZ = anchorZ;

		if ((anchorX == 0f) && (anchorY == 0f) && (anchorZ == 0f))
			transformType &= ~ANCHOR_BIT;
		else
			transformType |= ANCHOR_BIT;

		this.transformationValid = false;
	}

	/**
	 * Increases rotation about the x-axis by the specified amount.
	 * 
	 * @param amount
	 *            The amount of radians to rotate by on the x-axis.
	 */
	@Override
	public void rotateX(float amount) {
		// Multiplies the rotation on the right by a turn about the x-axis, so the object turns
		// about its own x-axis. Only the second and third columns change; their old values are
		// copied first because each new entry needs both.
		float sin = (float) Math.sin(amount);
		float cos = (float) Math.cos(amount);

		float secondColumn = rotationMatrix1;
		float thirdColumn = rotationMatrix2;

		float secondColSecond = rotationMatrix4;
		float thirdColSecond = rotationMatrix5;

		float secondColThrid = rotationMatrix7;
		float thirdColThird = rotationMatrix8;

		rotationMatrix1 = secondColumn * cos + thirdColumn * sin;
		rotationMatrix2 = thirdColumn * cos - secondColumn * sin;

		rotationMatrix4 = secondColSecond * cos + thirdColSecond * sin;
		rotationMatrix5 = thirdColSecond * cos - secondColSecond * sin;

		rotationMatrix7 = secondColThrid * cos + thirdColThird * sin;
		rotationMatrix8 = thirdColThird * cos - secondColThrid * sin;

		// ROTATION_BIT is set even for a zero angle; only resetRotation clears it.
		transformType |= ROTATION_BIT;
		this.transformationValid = false;
	}

	/**
	 * Increases rotation about the x-axis in the parents reference frame
	 * 
	 * @param amount
	 *            The amount of radians to rotate by on the x-axis.
	 */
	@Override
	public void rotateParentX(float amount) {
		// Multiplies on the left, turning about the parent's x-axis. Only the second and third
		// rows change, computed from copies of their old values.
		float sin = (float) Math.sin(amount);
		float cos = (float) Math.cos(amount);

		float secondRowFirst = rotationMatrix3;
		float secondRowSecond = rotationMatrix4;
		float secondRowThird = rotationMatrix5;

		float thirdRowFirst = rotationMatrix6;
		float thirdRowSecond = rotationMatrix7;
		float thirdRowThird = rotationMatrix8;

		rotationMatrix6 = secondRowFirst * sin + thirdRowFirst * cos;
		rotationMatrix7 = secondRowSecond * sin + thirdRowSecond * cos;
		rotationMatrix8 = secondRowThird * sin + thirdRowThird * cos;

		rotationMatrix3 = secondRowFirst * cos - thirdRowFirst * sin;
		rotationMatrix4 = secondRowSecond * cos - thirdRowSecond * sin;
		rotationMatrix5 = secondRowThird * cos - thirdRowThird * sin;

		transformType |= ROTATION_BIT;
		this.transformationValid = false;
	}

	/**
	 * Increases rotation about the y-axis by the specified amount.
	 * 
	 * @param amount
	 *            The amount of radians to rotate by on the y-axis.
	 */
	@Override
	public void rotateY(float amount) {
		// Right multiplication about the y-axis: only the first and third columns change.
		float sin = (float) Math.sin(amount);
		float cos = (float) Math.cos(amount);

		float firstCol = rotationMatrix0;
		float thirdColumn = rotationMatrix2;

		float firstColSecond = rotationMatrix3;
		float thirdColSecond = rotationMatrix5;

		float firstColThird = rotationMatrix6;
		float thirdColThird = rotationMatrix8;

		rotationMatrix0 = firstCol * cos - thirdColumn * sin;
		rotationMatrix2 = firstCol * sin + thirdColumn * cos;

		rotationMatrix3 = firstColSecond * cos - thirdColSecond * sin;
		rotationMatrix5 = firstColSecond * sin + thirdColSecond * cos;

		rotationMatrix6 = firstColThird * cos - thirdColThird * sin;
		rotationMatrix8 = firstColThird * sin + thirdColThird * cos;

		transformType |= ROTATION_BIT;
		this.transformationValid = false;
	}

	/**
	 * Increases rotation about the y-axis in the parents reference frame
	 * 
	 * @param amount
	 *            The amount of radians to rotate by on the y-axis.
	 */
	@Override
	public void rotateParentY(float amount) {
		// Left multiplication about the parent's y-axis: only the first and third rows change.
		float sin = (float) Math.sin(amount);
		float cos = (float) Math.cos(amount);

		float firstRowFirst = rotationMatrix0;
		float firstRowSecond = rotationMatrix1;
		float firstRowThird = rotationMatrix2;

		float thirdRowFirst = rotationMatrix6;
		float thirdRowSecond = rotationMatrix7;
		float thirdRowThird = rotationMatrix8;

		rotationMatrix6 = thirdRowFirst * cos - firstRowFirst * sin;
		rotationMatrix7 = thirdRowSecond * cos - firstRowSecond * sin;
		rotationMatrix8 = thirdRowThird * cos - firstRowThird * sin;

		rotationMatrix0 = firstRowFirst * cos + (sin * thirdRowFirst);
		rotationMatrix1 = firstRowSecond * cos + (sin * thirdRowSecond);
		rotationMatrix2 = firstRowThird * cos + (sin * thirdRowThird);

		transformType |= ROTATION_BIT;
		this.transformationValid = false;
	}

	/**
	 * Increases rotation about the z-axis by the specified amount.
	 * 
	 * @param amount
	 *            The amount of radians to rotate by on the z-axis.
	 */
	@Override
	public void rotateZ(float amount) {
		// Right multiplication about the z-axis: only the first and second columns change.
		float sin = (float) Math.sin(amount);
		float cos = (float) Math.cos(amount);

		float firstCol = rotationMatrix0;
		float secondColumn = rotationMatrix1;

		float firstColSecond = rotationMatrix3;
		float secondColSecond = rotationMatrix4;

		float firstColThird = rotationMatrix6;
		float secondColThrid = rotationMatrix7;

		rotationMatrix0 = firstCol * cos + secondColumn * sin;
		rotationMatrix1 = secondColumn * cos - firstCol * sin;

		rotationMatrix3 = firstColSecond * cos + secondColSecond * sin;
		rotationMatrix4 = secondColSecond * cos - firstColSecond * sin;

		rotationMatrix6 = firstColThird * cos + secondColThrid * sin;
		rotationMatrix7 = secondColThrid * cos - firstColThird * sin;

		transformType |= ROTATION_BIT;
		this.transformationValid = false;
	}

	/**
	 * Increases rotation about the z-axis in the parents reference frame.
	 * 
	 * @param amount
	 *            The amount of radians to rotate by on the z-axis.
	 */
	@Override
	public void rotateParentZ(float amount) {
		// Left multiplication about the parent's z-axis: only the first and second rows change.
		float sin = (float) Math.sin(amount);
		float cos = (float) Math.cos(amount);

		float firstRowFirst = rotationMatrix0;
		float firstRowSecond = rotationMatrix1;
		float firstRowThird = rotationMatrix2;

		float secondRowFirst = rotationMatrix3;
		float secondRowSecond = rotationMatrix4;
		float secondRowThird = rotationMatrix5;

		rotationMatrix3 = secondRowFirst * cos + (sin * firstRowFirst);
		rotationMatrix4 = secondRowSecond * cos + (sin * firstRowSecond);
		rotationMatrix5 = secondRowThird * cos + (sin * firstRowThird);

		rotationMatrix0 = firstRowFirst * cos - (sin * secondRowFirst);
		rotationMatrix1 = firstRowSecond * cos - (sin * secondRowSecond);
		rotationMatrix2 = firstRowThird * cos - (sin * secondRowThird);

		transformType |= ROTATION_BIT;
		this.transformationValid = false;
	}

	/**
	 * Resets rotation on this object3D.
	 */
	@Override
	public void resetRotation() {
		// Clearing ROTATION_BIT lets recomputeTransformation skip the rotation again.
		rotationMatrix8 = 1f;
		rotationMatrix4 = 1f;
		rotationMatrix0 = 1f;
		rotationMatrix7 = rotationMatrix6 = rotationMatrix5 = rotationMatrix3 = rotationMatrix2 = rotationMatrix1 = 0f;
		this.transformType &= ~ROTATION_BIT;
		this.transformationValid = false;
	}

	/**
	 * Recomputes the transformation if it is out of date, then renders this
	 * object3D.
	 */
	@Override
	public void render() {
		// t has to be current before rendering uses it.
		if (!transformationValid)
			this.recomputeTransformation();
		super.render();
	}

	/**
	 * Rebuilds the transformation matrix from rotation, scale, anchor and
	 * position.
	 */
	protected void recomputeTransformation() {
		// The 3x3 part is built first. t is read as column-major, so the row-major rotation goes
		// in transposed and each column is multiplied by its own axis scale.
		switch (transformType) {
		case NONE:
		case ANCHOR_BIT:
			t[0] = 1f;
			t[1] = 0f;
			t[2] = 0f;

			t[4] = 0f;
			t[5] = 1f;
			t[6] = 0f;

			t[8] = 0f;
			t[9] = 0f;
			t[10] = 1f;
			break;
		case ROTATION_BIT:
		case NO_SCALE:
			t[0] = rotationMatrix0;
			t[1] = rotationMatrix3;
			t[2] = rotationMatrix6;

			t[4] = rotationMatrix1;
			t[5] = rotationMatrix4;
			t[6] = rotationMatrix7;

			t[8] = rotationMatrix2;
			t[9] = rotationMatrix5;
			t[10] = rotationMatrix8;
			break;
		case SCALE_BIT:
		case NO_ROTATION:
			t[0] = scaleX;
			t[1] = 0f;
			t[2] = 0f;

			t[4] = 0f;
			t[5] = scaleY;
			t[6] = 0f;

			t[8] = 0f;
			t[9] = 0f;
			t[10] = scaleZ;
			break;
		default:
			// rotation combined with scale, with or without anchor
			t[0] = rotationMatrix0 * scaleX;
			t[1] = rotationMatrix3 * scaleX;
			t[2] = rotationMatrix6 * scaleX;

			t[4] = rotationMatrix1 * scaleY;
			t[5] = rotationMatrix4 * scaleY;
			t[6] = rotationMatrix7 * scaleY;

			t[8] = rotationMatrix2 * scaleZ;
			t[9] = rotationMatrix5 * scaleZ;
			t[10] = rotationMatrix8 * scaleZ;
			break;
		}

		// do the relevant translation structural changes based on rotation and
		// anchor
		switch (transformType) {
		// The anchor is taken through scale and rotation and subtracted from the position, so the
		// model point at the anchor maps exactly to (x, y, z).
		case ANCHOR_BIT:
			t[12] = x - (anchorX);
			t[13] = y - (anchorY);
			t[14] = z - (anchorZ);
			break;
		case NONE:
		case ROTATION_BIT:
		case SCALE_BIT:
		case NO_ANCHOR:
			t[12] = x;
			t[13] = y;
			t[14] = z;
			break;
		case NO_SCALE:
			t[12] = x - anchorX * rotationMatrix0 - anchorY * rotationMatrix1 - anchorZ * rotationMatrix2;
			t[13] = y - anchorX * rotationMatrix3 - anchorY * rotationMatrix4 - anchorZ * rotationMatrix5;
			t[14] = z - anchorX * rotationMatrix6 - anchorY * rotationMatrix7 - anchorZ * rotationMatrix8;
			break;
		case NO_ROTATION:
			// With scaleX 2, anchorX 0.5 and x 10, t[12] is 9, and model x 0.5 maps to 2 * 0.5 + 9
			// = 10.
			t[12] = x - scaleX * anchorX;
			t[13] = y - scaleY * anchorY;
			t[14] = z - scaleZ * anchorZ;
			break;
		default:
			t[12] = x - scaleX * anchorX * rotationMatrix0 - scaleY * anchorY * rotationMatrix1 - scaleZ
					* anchorZ * rotationMatrix2;
			t[13] = y - scaleX * anchorX * rotationMatrix3 - scaleY * anchorY * rotationMatrix4 - scaleZ
					* anchorZ * rotationMatrix5;
			t[14] = z - scaleX * anchorX * rotationMatrix6 - scaleY * anchorY * rotationMatrix7 - scaleZ
					* anchorZ * rotationMatrix8;
			break;
		}

		// A new transform makes the cached hit rect stale and has to be applied again.
		this.transformationValid = true;
		this.hitTestRectValid = false;
		this.setTransformNeedsApply(true);
	}

	@Override
	public void setRotateRad(float angle, float x, float y, float z) {
		// Replaces the rotation with a turn of angle radians about the axis (x, y, z), which must
		// be of unit length for a pure rotation. The parameters x, y and z hide the position
		// fields here.
		float cos = (float) Math.cos(angle);
		float sin = (float) Math.sin(angle);
		float temp = 1f - cos;

		rotationMatrix0 = x * x * temp + cos;
		rotationMatrix1 = x * y * temp - z * sin;
		rotationMatrix2 = x * z * temp + y * sin;
		rotationMatrix3 = x * y * temp + z * sin;
		rotationMatrix4 = y * y * temp + cos;
		rotationMatrix5 = y * z * temp - x * sin;
		rotationMatrix6 = x * z * temp - y * sin;
		rotationMatrix7 = y * z * temp + x * sin;
		rotationMatrix8 = z * z * temp + cos;

		transformType |= ROTATION_BIT;
		this.transformationValid = false;
	}

	/**
	 * Builds the same axis-angle matrix as setRotateRad and multiplies the current rotation by it
	 * on the right, turning about the object's own axes. r0..r8 keep the old rotation because the
	 * products are written back in place.
	 */
	@Override
	public void rotateRad(float angle, float x, float y, float z) {
		float cos = (float) Math.cos(angle);
		float sin = (float) Math.sin(angle);
		float temp = 1f - cos;

		float tempR0 = x * x * temp + cos;
		float tempR1 = x * y * temp - z * sin;
		float tempR2 = x * z * temp + y * sin;
		float tempR3 = x * y * temp + z * sin;
		float tempR4 = y * y * temp + cos;
		float tempR5 = y * z * temp - sin * x;
		float tempR6 = x * z * temp - y * sin;
		float tempR7 = y * z * temp + sin * x;
		float tempR8 = z * z * temp + cos;

		float r0 = rotationMatrix0;
		float r1 = rotationMatrix1;
		float r2 = rotationMatrix2;

		float r3 = rotationMatrix3;
		float r4 = rotationMatrix4;
		float r5 = rotationMatrix5;

		float r6 = rotationMatrix6;
		float r7 = rotationMatrix7;
		float r8 = rotationMatrix8;

		rotationMatrix2 = (r0 * tempR2 + r1 * tempR5 + r2 * tempR8);
		rotationMatrix5 = (r3 * tempR2 + r4 * tempR5 + r5 * tempR8);
		rotationMatrix8 = (r6 * tempR2 + r7 * tempR5 + r8 * tempR8);

		rotationMatrix0 = (r0 * tempR0 + r1 * tempR3 + r2 * tempR6);
		rotationMatrix1 = (r0 * tempR1 + r1 * tempR4 + r2 * tempR7);
		rotationMatrix3 = (r3 * tempR0 + r4 * tempR3 + r5 * tempR6);
		rotationMatrix4 = (r3 * tempR1 + r4 * tempR4 + r5 * tempR7);
		rotationMatrix6 = (tempR0 * r6 + tempR3 * r7 + tempR6 * r8);
		rotationMatrix7 = (tempR1 * r6 + tempR4 * r7 + tempR7 * r8);

		transformType |= ROTATION_BIT;
		this.transformationValid = false;
	}

	/**
	 * As rotateRad, but the new matrix is multiplied on the left, turning about the parent's axes.
	 */
	@Override
	public void rotateParentRad(float angle, float x, float y, float z) {
		float cos = (float) Math.cos(angle);
		float sin = (float) Math.sin(angle);
		float temp = 1f - cos;

		float tempR0 = x * x * temp + cos;
		float tempR1 = x * y * temp - z * sin;
		float tempR2 = x * z * temp + y * sin;
		float tempR3 = x * y * temp + z * sin;
		float tempR4 = y * y * temp + cos;
		float tempR5 = y * z * temp - sin * x;
		float tempR6 = x * z * temp - y * sin;
		float tempR7 = y * z * temp + sin * x;
		float tempR8 = z * z * temp + cos;

		float r0 = rotationMatrix0;
		float r1 = rotationMatrix1;
		float r2 = rotationMatrix2;

		float r3 = rotationMatrix3;
		float r4 = rotationMatrix4;
		float r5 = rotationMatrix5;

		float r6 = rotationMatrix6;
		float r7 = rotationMatrix7;
		float r8 = rotationMatrix8;

		rotationMatrix6 = (tempR6 * r0 + tempR7 * r3 + tempR8 * r6);
		rotationMatrix7 = (tempR6 * r1 + tempR7 * r4 + tempR8 * r7);
		rotationMatrix8 = (tempR6 * r2 + tempR7 * r5 + tempR8 * r8);

		rotationMatrix0 = (tempR0 * r0 + tempR1 * r3 + tempR2 * r6);
		rotationMatrix1 = (tempR0 * r1 + tempR1 * r4 + tempR2 * r7);
		rotationMatrix2 = (tempR0 * r2 + tempR1 * r5 + tempR2 * r8);
		rotationMatrix3 = (tempR3 * r0 + tempR4 * r3 + tempR5 * r6);
		rotationMatrix4 = (tempR3 * r1 + tempR4 * r4 + tempR5 * r7);
		rotationMatrix5 = (tempR3 * r2 + tempR4 * r5 + tempR5 * r8);

		transformType |= ROTATION_BIT;
		this.transformationValid = false;
	}

	/**
	 * Entries are row-major, in the order getRotation returns and saveState writes them; they are
	 * stored without any check.
	 */
	@Override
	public void setRotationArbitrary(float r0, float r1, float r2, float r3, float r4, float r5, float r6, float r7,
			float r8) {
		rotationMatrix0 = r0;
		rotationMatrix1 = r1;
		rotationMatrix2 = r2;
		rotationMatrix3 = r3;
		rotationMatrix4 = r4;
		rotationMatrix5 = r5;
		rotationMatrix6 = r6;
		rotationMatrix7 = r7;
		rotationMatrix8 = r8;

		transformType |= ROTATION_BIT;
		this.transformationValid = false;
	}

	@Override
	public void setRotationArbitrary(float[] array) {
		rotationMatrix0 = (array[0]);
		rotationMatrix1 = (array[1]);
		rotationMatrix2 = (array[2]);
		rotationMatrix3 = (array[3]);
		rotationMatrix4 = (array[4]);
		rotationMatrix5 = (array[5]);
		rotationMatrix6 = (array[6]);
		rotationMatrix7 = (array[7]);
		rotationMatrix8 = (array[8]);

		transformType |= ROTATION_BIT;
		this.transformationValid = false;
	}

	/**
	 * Transforms a point (in model coordinates) in to the parent's coordinate space
	 * 
	 * @param point
	 *            the point to transform, will be in parent space on exit
	 */
	public void transform(Point3D point) {
		tranform(point, point);
	}

	/**
	 * Transforms a point (in model coordinates) in to the parent's coordinate space
	 * 
	 * @param point
	 *            the point to transform.
	 * @param dest
	 *            the destination to place the transformed point
	 * @return the transformed point, same as dest
	 */
	public Point3D tranform(Point3D point, Point3D dest) {
		// All three results are computed before any is written, so point and dest may be the same
		// object, as transform passes them.
		if (!transformationValid)
			recomputeTransformation();

		float newX = t[0] * point.x + t[4] * point.y + t[8] * point.z + t[12];
		float newY = t[1] * point.x + t[5] * point.y + t[9] * point.z + t[13];
		float newZ = t[2] * point.x + t[6] * point.y + t[10] * point.z + t[14];

		dest.z = newZ;
		dest.x = newX;
		dest.y = newY;

		return dest;
	}

	@Override
	public void getRotation(float[] matrix) {
		// matrix needs at least nine entries; they are filled row-major.
		matrix[0] = rotationMatrix0;
		matrix[1] = rotationMatrix1;
		matrix[2] = rotationMatrix2;

		matrix[3] = rotationMatrix3;
		matrix[4] = rotationMatrix4;
		matrix[5] = rotationMatrix5;

		matrix[6] = rotationMatrix6;
		matrix[7] = rotationMatrix7;
		matrix[8] = rotationMatrix8;
	}

	/**
	 * Gets the closest View3D among the ancestors of this object3D.
	 * 
	 * @return the closest View3D ancestor, or null if there is none
	 */
	public View3D getView() {
		// Ancestors that are not a View3D are skipped, so the nearest View3D is returned.
		Node testNode = this.parent;
		while (testNode != null) {
			if (testNode instanceof View3D) {
				return (View3D) testNode;
			}

			testNode = testNode.parent;
		}

		return null;
	}

	public Rect getRectWithinView(View3D view) {
		// The view recomputes the hit rects itself; this method then returns the cached rect,
		// which is null until it was computed once.
		boolean computeRect = !areChildrenHitTestRectsValid();
		Node curNode = parent;
		while ((!computeRect) && (curNode instanceof Object3D)) {
			computeRect = !((Object3D) curNode).isHitTestRectValid();
			curNode = curNode.parent;
		}

		// The walk above stops at the first node that is not an Object3D; a camera move counts
		// only when that node is the given view.
		if (curNode == view) {
			if (!(computeRect || view.hasCameraMovedSinceLastHitTest()))
				computeRect = false;
			else
				computeRect = true;

		}

		if (computeRect)
			view.recomputeHitTestRectangles();

		return hitTestRect;
	}

	boolean isHitTestRectValid() {
		return hitTestRectValid;
	}

	/**
	 * Gets the rectangle in view coordinates that the object3D covers. The rect is
	 * recomputed when forced or when a cached rect is not valid; the given model
	 * view projection is restored afterwards.
	 * 
	 * @param viewport
	 *            the array of size at least four representing a viewport
	 * @param forceRecompute
	 *            force recompute of the rect
	 * @param modelViewProjection
	 *            the model view projection to use for this node
	 * @return the rect of where this object was rendered
	 */
	public Rect getRectWithinView(int[] viewport, boolean forceRecompute, float[] modelViewProjection) {
		// forcible rect recompute
		if (forceRecompute || !areChildrenHitTestRectsValid()) {
			// backup the modelViewProjection
			float m0 = modelViewProjection[0];
			float m1 = modelViewProjection[1];
			float m2 = modelViewProjection[2];
			float m3 = modelViewProjection[3];

			float m4 = modelViewProjection[4];
			float m5 = modelViewProjection[5];
			float m6 = modelViewProjection[6];
			float m7 = modelViewProjection[7];

			float m8 = modelViewProjection[8];
			float m9 = modelViewProjection[9];
			float m10 = modelViewProjection[10];
			float m11 = modelViewProjection[11];

			float m12 = modelViewProjection[12];
			float m13 = modelViewProjection[13];
			float m14 = modelViewProjection[14];
			float m15 = modelViewProjection[15];

			// computeHitTestRect overwrites modelViewProjection in place with its product by t, so
			// the caller's matrix is saved above and restored below; siblings need the parent's
			// unchanged matrix.
			computeHitTestRect(modelViewProjection, viewport);

			// restore modelViewProjection
			modelViewProjection[0] = m0;
			modelViewProjection[1] = m1;
			modelViewProjection[2] = m2;
			modelViewProjection[3] = m3;

			modelViewProjection[4] = m4;
			modelViewProjection[5] = m5;
			modelViewProjection[6] = m6;
			modelViewProjection[7] = m7;

			modelViewProjection[8] = m8;
			modelViewProjection[9] = m9;
			modelViewProjection[10] = m10;
			modelViewProjection[11] = m11;

			modelViewProjection[12] = m12;
			modelViewProjection[13] = m13;
			modelViewProjection[14] = m14;
			modelViewProjection[15] = m15;

			// Only this object's flag is set here; each interactive child sets its own through the
			// recursive call in computeHitTestRect.
			hitTestRectValid = true;
		}

		return hitTestRect;
	}

	/**
	 * Checks whether the hit test rects of this object3D and all of its children
	 * are valid. Objects that are not interactive or not visible count as valid.
	 * 
	 * @return <b>true</b> if all hit test rects from this object down are valid.
	 */
	protected boolean areChildrenHitTestRectsValid() {
		boolean childrenValid = true;
		// Hidden or non-interactive objects count as valid and their children are not inspected.
		if (interactionEnabled && isVisible()) {
			childrenValid = hitTestRect != null && hitTestRectValid;
			if (childrenValid) {
				for (Object3D o : getObject3Ds()) {
					if (!o.areChildrenHitTestRectsValid()) {
						childrenValid = false;
						break;
					}
				}
			}
		}
		return childrenValid;
	}

	/**
	 * Computes the hit test rectangle of this object3D and its interactive
	 * children. The given matrix is left multiplied by this object's transform.
	 */
	protected void computeHitTestRect(float[] modelViewProjection, int[] viewport) {
		if (hitTestRect == null)
			hitTestRect = new Rect();

		// multiply this transform by the matrix
		float[] basicTransform = t;
		// transformationTemp is a static scratch shared by all objects; the product is copied out
		// before the children run, because their calls reuse it.
		float[] result = transformationTemp;
		GLUtils.multiply4x4_4x4(modelViewProjection, basicTransform, result);
		System.arraycopy(result, 0, modelViewProjection, 0, result.length);

		boolean firstPoint = true;
		if (hasVolume()) {
			// Projects the eight corners of the bounding box and grows the rect to hold them.
			for (int j = 0; j < 2; j++) {
				float x = (j == 0 ? getMinX() : getMaxX());
				for (int k = 0; k < 2; k++) {
					float y = (k == 0 ? getMinY() : getMaxY());
					for (int l = 0; l < 2; l++) {
						float z = (l == 0 ? getMinZ() : getMaxZ());

						// get the screen space coordinates from the
						// model view projection
						float xTemp = modelViewProjection[0] * x + modelViewProjection[4] * y
								+ modelViewProjection[8] * z + modelViewProjection[12];
						float yTemp = modelViewProjection[1] * x + modelViewProjection[5] * y
								+ modelViewProjection[9] * z + modelViewProjection[13];
						float wTemp = modelViewProjection[3] * x + modelViewProjection[7] * y
								+ modelViewProjection[11] * z + modelViewProjection[15];

						// normalizes by the homogenious coordinate
						// we have to check for range here, otherwise an
						// invalid rect will be established
						if (wTemp != 0f) {
							float recipWTemp = 1f / wTemp;
							// Maps normalized x from -1..1 onto the viewport; adding 0.5 before
							// the int cast rounds non-negative values to the nearest pixel. With
							// viewport x 0 and width 320, normalized 0 gives 160 and 1 gives 320.
							// y is negated, so normalized y 1 lands on viewport[1] and the rect's
							// y grows downward.
							float tempX = viewport[0] + viewport[2] * (0.5f * (1f + (xTemp * recipWTemp))) + 0.5f;
							tempX = (int) tempX;
							float tempY = viewport[1] + viewport[3] * (0.5f * (1f + (-yTemp * recipWTemp))) + 0.5f;
							tempY = (int) tempY;

							// corrects the rect
							if (firstPoint) {
								hitTestRect.x = tempX;
								hitTestRect.y = tempY;
								hitTestRect.width = 0f;
								hitTestRect.height = 0f;
								firstPoint = false;
							} else {
								// x and y hold the smallest corner seen, and width and height
								// reach the largest. Starting from (10, 20), a corner at (5, 30)
								// gives x 5, width 5, y 20, height 10.
								if (tempX < hitTestRect.x) {
									hitTestRect.width += hitTestRect.x - tempX;
									hitTestRect.x = tempX;
								} else if (tempX > hitTestRect.x + hitTestRect.width) {
									hitTestRect.width = tempX - hitTestRect.x;
								}

								if (tempY < hitTestRect.y) {
									hitTestRect.height += hitTestRect.y - tempY;
									hitTestRect.y = tempY;
								} else if (tempY > hitTestRect.y + hitTestRect.height) {
									hitTestRect.height = tempY - hitTestRect.y;
								}
							}
						}
					}
				}
			}
		}

		for (Object3D o : getObject3Ds()) {
			if (o.isInteractionEnabled()) {
				// Children get the matrix already multiplied by this transform and always
				// recompute; their rects are merged even when this object has no volume.
				Rect r = o.getRectWithinView(viewport, true, modelViewProjection);
				if (firstPoint) {
					hitTestRect.set(r);
					firstPoint = false;
				} else {
					hitTestRect.union(r);
				}
			}
		}

	}

	/**
	 * Performs a hit test that will return the object3D that is closest within the
	 * view.
	 * 
	 * @param view
	 *            the view we are hit testing within
	 * @param modelViewProjection
	 *            the model view projection matrix that should transform along with
	 *            the object3D (transform is premultiplied)
	 * @param viewport
	 *            the viewport of the view
	 * @param point
	 *            the position of the hit test in view coordinates
	 * @param currentDistance
	 *            a pointer reference to the depth that is the smallest among the
	 *            objects we are performing the hit test
	 * @return the closest object3D that was hit, or <b>null</b> if there was none
	 */
	public Object3D hitTestWithDepth(View3D view, float[] modelViewProjection, int[] viewport, Point point,
			float[] currentDistance) {
		Object3D result = null;

		// multiply the modelViewProjection by our transform
		float m0 = modelViewProjection[0];
		float m1 = modelViewProjection[1];
		float m2 = modelViewProjection[2];
		float m3 = modelViewProjection[3];

		float m4 = modelViewProjection[4];
		float m5 = modelViewProjection[5];
		float m6 = modelViewProjection[6];
		float m7 = modelViewProjection[7];

		float m8 = modelViewProjection[8];
		float m9 = modelViewProjection[9];
		float m10 = modelViewProjection[10];
		float m11 = modelViewProjection[11];

		float m12 = modelViewProjection[12];
		float m13 = modelViewProjection[13];
		float m14 = modelViewProjection[14];
		float m15 = modelViewProjection[15];

		float[] basicTransform = t;
		float[] mult = transformationTemp;
		GLUtils.multiply4x4_4x4(modelViewProjection, basicTransform, mult);
		System.arraycopy(mult, 0, modelViewProjection, 0, mult.length);

		// we should only have a volume if we have geometry to consider
		// for picking
		if (hasVolume()) {
			// currentDistance is a one-element in/out array holding the smallest depth found so
			// far across the whole traversal; a hit only counts when it is strictly closer.
			float distance = getHitPoint(modelViewProjection, viewport, point, null);
			if (distance < currentDistance[0]) {
				currentDistance[0] = distance;
				result = this;
			}
		}

		for (Object o : getNodes()) {
			// Non-Object3D nodes and children that are hidden or not interactive are skipped
			// together with their subtrees.
			if (o instanceof Object3D) {
				Object3D obj = (Object3D) o;
				if (obj.isInteractionEnabled()) {
					Object3D potentialResult = obj.hitTestWithDepth(view, modelViewProjection, viewport, point,
							currentDistance);
					// A child returns non-null only when it lowered currentDistance, so a later
					// non-null result is always closer than the one it replaces.
					if (potentialResult != null)
						result = potentialResult;
				}
			}
		}

		// put the old modelViewProjection back in place
		modelViewProjection[0] = (m0);
		modelViewProjection[1] = (m1);
		modelViewProjection[2] = (m2);
		modelViewProjection[3] = (m3);

		modelViewProjection[4] = (m4);
		modelViewProjection[5] = (m5);
		modelViewProjection[6] = (m6);
		modelViewProjection[7] = (m7);

		modelViewProjection[8] = (m8);
		modelViewProjection[9] = (m9);
		modelViewProjection[10] = (m10);
		modelViewProjection[11] = (m11);

		modelViewProjection[12] = (m12);
		modelViewProjection[13] = (m13);
		modelViewProjection[14] = (m14);
		modelViewProjection[15] = (m15);

		return result;
	}

	/**
	 * Casts a ray through the point and intersects it with the six faces of the bounding box in
	 * model space, since modelViewProjection already includes this object's transform. Returns the
	 * smallest depth from findDistance, or positive infinity on a miss.
	 */
	protected float getHitPoint(float[] modelViewProjection, int[] viewport, Point point, Point3D outputCoordinates) {
		float d = Float.POSITIVE_INFINITY;
		float hitX = 0;
		float hitY = 0;
		float hitZ = 0;
		try {

			GLUtils.Unprojector unprojector = new GLUtils.Unprojector(modelViewProjection, viewport);
			float[] output = outputCoordinatesTemp;

			// get the world point that touched
			unprojector.unproject(point.x, point.y, 0, output);
			float x = output[0];
			float y = output[1];
			float z = output[2];

			// take the direction from that point to the far plane
			unprojector.unproject(point.x, point.y, 1, output);
			float xDir = output[0] - x;
			float yDir = output[1] - y;
			float zDir = output[2] - z;

			// check intersection with each face
			float maxX = getMaxX();
			float minX = getMinX();
			float maxY = getMaxY();
			float minY = getMinY();
			float maxZ = getMaxZ();
			float minZ = getMinZ();

			// for each face, get the ray intersection with the face and test
			for (int i = 0; i < 6; i++) {
				// This local t is the ray parameter and hides the transform field t inside the
				// loop.
				float t = 0;
				float xTemp, yTemp, zTemp;

				switch (i) {
				case 0: {
					// test maxX
					t = (maxX - x) / xDir;
					yTemp = yDir * t + y;
					zTemp = zDir * t + z;
					xTemp = maxX;
				}
					break;
				case 1: {
					// test minX
					t = (minX - x) / xDir;
					yTemp = yDir * t + y;
					zTemp = zDir * t + z;
					xTemp = minX;
				}
					break;
				case 2: {
					// test maxY
					t = (maxY - y) / yDir;
					xTemp = xDir * t + x;
					zTemp = zDir * t + z;
					yTemp = maxY;
				}
					break;
				case 3: {
					// test minY
					t = (minY - y) / yDir;
					xTemp = xDir * t + x;
					zTemp = zDir * t + z;
					yTemp = minY;
				}
					break;
				case 4: {
					// test maxZ
					t = (maxZ - z) / zDir;
					yTemp = yDir * t + y;
					xTemp = xDir * t + x;
					zTemp = maxZ;
				}
					break;
				default: {
					// test minZ
					t = (minZ - z) / zDir;
					yTemp = yDir * t + y;
					xTemp = xDir * t + x;
					zTemp = minZ;
				}
					break;
				}

				// The face's own coordinate equals its bound, so only the other two axes can fail
				// these tests.
				if (xTemp < minX || xTemp > maxX)
					continue;

				if (yTemp < minY || yTemp > maxY)
					continue;

				if (zTemp < minZ || zTemp > maxZ)
					continue;

				float tempD = findDistance(modelViewProjection, xTemp, yTemp, zTemp);
				if (tempD < d) {
					hitX = xTemp;
					hitY = yTemp;
					hitZ = zTemp;
					d = tempD;
				}
			}
		} catch (IllegalArgumentException e) {
			// An IllegalArgumentException anywhere in the unprojection or face tests counts as a
			// miss.
			d = Float.POSITIVE_INFINITY;
		}

		// outputCoordinates is written only on a hit, and then holds model coordinates.
		if ((d < Float.POSITIVE_INFINITY) && (outputCoordinates != null)) {
			outputCoordinates.set(hitX, hitY, hitZ);
		}

		return d;
	}

	/**
	 * Performs a hit test of a touch against this object3D, and fills the hit
	 * position.
	 * 
	 * @param touch
	 *            the touch to input
	 * @param hitPosition
	 *            receives the hit point in model coordinates, may be null
	 * @return the depth of the hit, or {@value Float#POSITIVE_INFINITY} if there
	 *         was none
	 */
	protected float getHitPoint(Touch touch, Point3D hitPosition) {
		// Accumulates this object's transform and those of its Object3D ancestors, from this
		// object outward, then the view's model view and projection, leaving the full matrix in
		// transTemp.
		System.arraycopy(t, 0, transTemp, 0, 16);
		Node node;
		for (node = parent; node instanceof Object3D; node = node.parent) {
			Object3D parentObj = (Object3D) node;

			float result[] = transformationTemp;
			GLUtils.mutltipyModelViewModelView(parentObj.t, transTemp, result);
			System.arraycopy(result, 0, transTemp, 0, result.length);
		}
		// The first ancestor that is not an Object3D must be a View3D.
		if (!(node instanceof View3D))
			throw new IllegalStateException("No view 3d in object3d ancestory");

		// setup the stuff needed for hit test
		View3D view = (View3D) node;
		float[] modelViewProjection = view.getModelView();
		float result[] = transformationTemp;
		GLUtils.mutltipyModelViewModelView(modelViewProjection, transTemp, result);
		GLUtils.multiplyProjModelView(view.getProjection(), result, transTemp);

		int viewport[] = viewArrayTemp;
		viewport[0] = (int) view.getX();
		viewport[1] = (int) view.getY();
		viewport[2] = (int) view.getWidth();
		viewport[3] = (int) view.getHeight();

		// pointTemp is shared scratch. The flip below maps the touch onto bottom-up rows: with
		// height 480, touch y 0 becomes row 479.
		Point touchPoint = touch.getPositionInView(view, pointTemp);
		// flip y into GL's bottom-up coordinates
		touchPoint.y = viewport[3] - touchPoint.y - 1;

		return getHitPoint(transTemp, viewport, touchPoint, hitPosition);
	}

	/**
	 * Finds the depth of a point, normalized by w and mapped to the range
	 * between the near and the far plane.
	 * 
	 * @param modelViewProjection
	 *            the model view projection to use
	 * @param x
	 *            the x point
	 * @param y
	 *            the y point
	 * @param z
	 *            the z point
	 * @return the depth of the point or {@value Float#POSITIVE_INFINITY} if it
	 *         should be culled
	 */
	private float findDistance(float[] modelViewProjection, float x, float y, float z) {
		/**
		 * Remember that: The clip space in this case, z is from -1 to 1, with -1 being
		 * at the near plane and 1 being at the far plane. So I get the clip
		 * coordinates for the point in question below and then divide them by their
		 * w component and then convert from the (-1;1) range to the (0;1) range
		 * (this is done with z*.5+.5).
		 */
		float wComp = (modelViewProjection[3] * x + modelViewProjection[7] * y + modelViewProjection[11] * z + modelViewProjection[15]);
		float zComp = modelViewProjection[2] * x + modelViewProjection[6] * y + modelViewProjection[10] * z
				+ modelViewProjection[14];

		// A w of 0 has no projected depth and counts as no hit.
		if (wComp == 0f)
			return Float.POSITIVE_INFINITY;

		// z/w of -1 gives 0 at the near plane, 0 gives 0.5, and 1 gives 1 at the far plane.
		float normalizedDistance = .5f * ((zComp / wComp) + 1f);

		// Points in front of the near plane are culled; points past the far plane are not.
		if (normalizedDistance < 0f)
			return Float.POSITIVE_INFINITY;

		return normalizedDistance;
	}

	@Override
	public boolean isInteractionEnabled() {
		// Hidden objects are never interactive, which keeps them and their subtrees out of hit
		// tests and hit rects.
		return isVisible() && super.isInteractionEnabled();
	}

	/**
	 * Gets the extents of the object3D, the simplest box bounding the object3D.
	 * 
	 * The default implementation is a cube centered at 0 with sides of size 1.
	 * 
	 * @return the extents of the object3D as minX, maxX, minY, maxY, minZ, maxZ
	 */
	public float[] getExtents() {
		return getExtents(new float[6]);
	}

	/**
	 * Gets the extents of the specific object, allows reuse of an existing float[]
	 * 
	 * @param putInto
	 *            the array to place the values
	 * @return the values in the array
	 */
	public float[] getExtents(float[] putInto) {
		// putInto needs at least six entries.
		putInto[0] = getMinX();
		putInto[1] = getMaxX();
		putInto[2] = getMinY();
		putInto[3] = getMaxY();
		putInto[4] = getMinZ();
		putInto[5] = getMaxZ();
		return putInto;
	}

	/**
	 * Subclasses override the six bounds; hit testing and hit rects use them as the bounding box
	 * in model coordinates.
	 */
	public float getMaxX() {
		return 0.5f;
	}

	public float getMaxY() {
		return 0.5f;
	}

	public float getMaxZ() {
		return 0.5f;
	}

	public float getMinX() {
		return -0.5f;
	}

	public float getMinY() {
		return -0.5f;
	}

	public float getMinZ() {
		return -0.5f;
	}

	/**
	 * Returning false drops this object's own box from hit rects and picking; its children are
	 * still considered.
	 */
	protected boolean hasVolume() {
		return true;
	}
}
