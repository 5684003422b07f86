package com.welronix.ui.interfaces;

/**
 * Something with a scale on each of three axes, as a {@link com.welronix.ui.action.Scale3DAction}
 * changes it.
 */
public interface Scalable3D {
	float getScaleX();

	float getScaleY();

	float getScaleZ();

	void setScaleX(float scaleX);

	void setScaleY(float scaleY);

	void setScaleZ(float scaleZ);

	void setScale(float scaleX, float scaleY, float scaleZ);

	/**
	 * Scale all three axes by the same amount.
	 */
	void setScale(float scale);
}
