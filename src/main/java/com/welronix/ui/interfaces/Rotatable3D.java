package com.welronix.ui.interfaces;

/**
 * Something with a 3D rotation, held as a 3x3 matrix read and written row by row. The plain rotate
 * methods turn about the object's own axes, the rotateParent methods about its parent's axes. Angles
 * are in radians.
 */
public interface Rotatable3D {
	void rotateX(float angle);

	void rotateY(float angle);

	void rotateZ(float angle);

	void rotateParentX(float angle);

	void rotateParentY(float angle);

	void rotateParentZ(float angle);

	/**
	 * Turn about the axis (x, y, z) of the object's own frame.
	 */
	void rotateRad(float angle, float x, float y, float z);

	/**
	 * Turn about the axis (x, y, z) of the parent's frame.
	 */
	void rotateParentRad(float angle, float x, float y, float z);

	/**
	 * Replace the rotation by a turn of <code>angle</code> about the axis (x, y, z).
	 */
	void setRotateRad(float angle, float x, float y, float z);

	/**
	 * Go back to no rotation.
	 */
	void resetRotation();

	/**
	 * Replace the rotation by the given matrix, row by row.
	 */
	void setRotationArbitrary(float m0, float m1, float m2, float m3, float m4, float m5, float m6, float m7, float m8);

	/**
	 * Replace the rotation by the nine values of <code>matrix</code>, row by row.
	 */
	void setRotationArbitrary(float[] matrix);

	/**
	 * Write the rotation matrix, row by row, into the first nine entries of <code>matrix</code>.
	 */
	void getRotation(float[] matrix);
}
