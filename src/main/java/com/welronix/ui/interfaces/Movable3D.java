package com.welronix.ui.interfaces;

import com.welronix.util.Point3D;

/**
 * Something with a 3D position, as a {@link com.welronix.ui.action.Move3DAction} moves it.
 */
public interface Movable3D {
	float getX();

	float getY();

	float getZ();

	void setX(float x);

	void setY(float y);

	void setZ(float z);

	void setPosition(float x, float y, float z);

	void setPosition(Point3D position);

	/**
	 * @return a new point holding the position.
	 */
	Point3D getPosition();

	/**
	 * Fill <code>result</code> with the position.
	 * @return <code>result</code>
	 */
	Point3D getPosition(Point3D result);
}
