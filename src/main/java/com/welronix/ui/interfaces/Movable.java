package com.welronix.ui.interfaces;

import com.welronix.util.Point;

/**
 * Something with a 2D position, as a {@link com.welronix.ui.action.MoveAction} moves it.
 */
public interface Movable {
	float getX();

	float getY();

	void setX(float x);

	void setY(float y);

	void setPosition(float x, float y);

	void setPosition(Point position);

	/**
	 * @return a new point holding the position.
	 */
	Point getPosition();

	/**
	 * Fill <code>result</code> with the position.
	 * @return <code>result</code>
	 */
	Point getPosition(Point result);
}
