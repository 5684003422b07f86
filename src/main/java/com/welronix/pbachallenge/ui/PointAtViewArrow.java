/*
 * Draws a bouncing arrow image in the key window that follows a fractional point on a target view
 * and removes itself once the target is no longer visible on screen. The static factory builds the
 * arrow and attaches it, the constructor sets up the endless bounce, and update repositions the
 * arrow on every frame.
 */
package com.welronix.pbachallenge.ui;

import com.welronix.ui.Director;
import com.welronix.ui.View;
import com.welronix.ui.action.DistortTimeAction;
import com.welronix.ui.action.MoveAction;
import com.welronix.ui.action.SequenceAction;
import com.welronix.ui.view.ImageView;
import com.welronix.util.Assert;
import com.welronix.util.Point;

public class PointAtViewArrow extends View
{
	private final View target;
	private final Point relativePoint;

	/**
	 * Creates an arrow that points at the specified view. The point (as a fraction of the target view's frame) is the position to point to, and the rotation
	 * is the rotation to apply to the arrow, in radians.
	 */
	public static PointAtViewArrow pointAt(View target, Point relativePoint, float rotation)
	{
		PointAtViewArrow arrow = new PointAtViewArrow(target, relativePoint, rotation);
		Director.getKeyWindow().addSubview(arrow);
		return arrow;
	}
	
	private PointAtViewArrow(View target, Point relativePoint, float rotation)
	{
		Assert.notNull(target, "Target is null!");
		this.target = target;
		this.relativePoint = relativePoint;
		
		ImageView image = new ImageView("arrowUp.ctx");
		// Anchored at its horizontal center on the y = 0 edge, so the arrow rotates about that
		// point and its position marks where it points.
		image.setAnchorPoint(0.5f, 0.0f);
		image.setPosition(0,  0);
		image.setRotation(rotation);
		// The bounce moves along the arrow's rotated axis by one image length: at rotation 0 the
		// offset is (0, height).
		float xOffset = (float)Math.sin(rotation) * image.getWidth();
		float yOffset = (float)Math.cos(rotation) * image.getHeight();
		Point bounceTarget = new Point(xOffset, yOffset);
		DistortTimeAction bounceOut = (new MoveAction(image, 0.25f, bounceTarget)).easeOut();
		DistortTimeAction bounceBack = (new MoveAction(image, 0.25f, image.getPosition())).easeIn();

		// Each cycle takes 0.5 s, 0.25 s out with ease-out and 0.25 s back with ease-in, and
		// repeats for as long as the arrow exists.
		addAction(new SequenceAction(bounceOut, bounceBack).repeatForever());
		
		addSubview(image);
	}
	
	@Override
	protected boolean needsUpdates ()
	{
		return true;
	}

	@Override
	protected void update (float deltaTime)
	{
		if(!target.isVisibleOnScreen()){
			removeFromParent();
			return;
		}
		// A relative point of (0.5, 1) on a 200 by 100 target gives (100, 100) in the target's
		// coordinates, which is then converted into this view's superview coordinates.
		Point position = new Point(relativePoint.x * target.getWidth(), relativePoint.y * target.getHeight());
		View.convertPoint(position, target, this.getSuperview(), position);
		this.setPosition(position);

		super.update(deltaTime);
	}


}
