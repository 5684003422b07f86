package com.welronix.ui.interfaces;

/**
 * Something placed in 2D that can also be scaled and rotated about its anchor point, like a View or
 * an AtlasSprite.
 */
public interface Transformable extends Movable {
	/**
	 * Set the anchor point as a fraction of the size; (0, 0) is the upper left corner.
	 */
	void setAnchorPoint(float x, float y);

	float getScaleX();

	float getScaleY();

	void setScaleX(float scaleX);

	void setScaleY(float scaleY);

	/**
	 * Scale both axes by the same amount.
	 */
	void setScale(float scale);

	void setScale(float scaleX, float scaleY);

	/**
	 * @return the rotation in radians.
	 */
	float getRotation();

	/**
	 * @param rotation the rotation in radians.
	 */
	void setRotation(float rotation);
}
