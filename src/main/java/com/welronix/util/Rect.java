/*
 * Represents a mutable axis-aligned rectangle by its origin and a float width and height, with the
 * right and bottom edges derived as x + width and y + height. Nearly every operation changes this
 * instance in place and returns it for chaining, so a caller that needs the old value must copy it
 * first with the copy constructor. It covers bounding boxes of point lists, intersection and
 * union, insets, offsets and hit tests.
 */
package com.welronix.util;

public class Rect {
	public float x, y, width, height;
	public Rect() {
		x = y = width = height = 0;
	}
	
	public Rect(Rect r) {
		x = r.x;
		y = r.y;
		width = r.width;
		height = r.height;
	}
	
	public Rect(float x, float y, float width, float height) {
		this.x = x;
		this.y = y;
		this.width = width;
		this.height = height;
	}
	
	public Rect(Point p, Size s) {
		x = p.x;
		y = p.y;
		width = s.width;
		height = s.height;
	}
	
	/**
	 * Builds the bounding box of x, y pairs; an odd count throws and an empty array gives an
	 * all-zero rect. For {1, 5, 3, 2} the result is x 1, y 2, width 2, height 3.
	 */
	public Rect set(float[] coords) {
		if ((coords.length & 1) != 0)
			throw new IllegalArgumentException("Must contain an even number of values (got " + coords.length + ")");
		if (coords.length == 0) {
			set(0, 0, 0, 0);
			return this;
		}
		// Bounding box of the given x, y pairs
		float maxX = coords[0], maxY = coords[1], minX = maxX, minY = maxY;
		// The first pair seeds both min and max, so else-if is enough: no value can be below the
		// min and above the max at once.
		for (int i = 1, j = 2, k = 3, count = coords.length / 2; i < count; i++, j += 2, k += 2) {
			if (coords[j] < minX)
				minX = coords[j];
			else if (coords[j] > maxX)
				maxX = coords[j];
			if (coords[k] < minY)
				minY = coords[k];
			else if (coords[k] > maxY)
				maxY = coords[k];
		}
		return set(minX, minY, maxX - minX, maxY - minY);
	}
	
	/**
	 * Strict comparisons: rects that only share an edge, like (0,0,10,10) and (10,0,5,5), do not
	 * intersect.
	 */
	public boolean doesIntersect(Rect otherRect) {
		return otherRect.rightEdge() > x && otherRect.x < rightEdge() && otherRect.bottomEdge() > y && otherRect.y < bottomEdge();
	}
	
	public boolean doesIntersect(float refX, float refY, float refWidth, float refHeight) {
		return refWidth + refX > x && refX < rightEdge() && refHeight + refY > y && refY < bottomEdge();
	}

	public Rect intersect(Rect otherRect) {
		// rightEdge() is read before x is reassigned, because the left operand is evaluated first.
		// (0,0,10,10) with (5,5,10,10) gives (5,5,5,5). Disjoint rects get a width or height of 0
		// but keep the moved origin.
		width = Math.min(rightEdge(), otherRect.rightEdge()) - (x = Math.max(x, otherRect.x));
		if (width < 0)
			width = 0;
		height = Math.min(bottomEdge(), otherRect.bottomEdge()) - (y = Math.max(y, otherRect.y));
		if (height < 0)
			height = 0;
		return this;
	}
	
	public Rect union(Rect otherRect) {
		// The far right edge is taken while x still holds its old value; x then moves to the
		// smaller origin and width becomes the span. (0,0,10,10) with (5,5,10,10) gives
		// (0,0,15,15).
		width = Math.max(rightEdge(), otherRect.rightEdge());
		if (x > otherRect.x)
			x = otherRect.x;
		width -= (x = Math.min(x, otherRect.x));
		
		// The bottom edge is likewise read before y changes.
		height = Math.max(bottomEdge(), otherRect.bottomEdge());
		if (y > otherRect.y)
			y = otherRect.y;
		height -= y;
		return this;
	}
	
	/**
	 * Exact float comparison; a null argument gives false.
	 */
	public boolean equals(Rect otherRect) {
		return otherRect != null && x == otherRect.x && y == otherRect.y && width == otherRect.width && height == otherRect.height;
	}
	
	@Override public boolean equals(Object o) {
		return o instanceof Rect && equals((Rect)o);
	}
	
	@Override public int hashCode() {
		return Float.floatToIntBits(x) ^ Float.floatToIntBits(y) ^ Float.floatToIntBits(width) ^ Float.floatToIntBits(height);
	}
	
	@Override public String toString() {
		return String.format("{x: %.2f; y: %.2f; w: %.2f; h: %.2f}", x, y, width, height);
	}
	
	public Point getPosition() {
		return new Point(x, y);
	}
	
	public Rect setPosition(Point position) {
		x = position.x;
		y = position.y;
		return this;
	}
	
	public Rect setPosition(float newX, float newY) {
		x = newX;
		y = newY;
		return this;
	}
	
	public Size getSize() {
		return new Size(width, height);
	}
	
	public Rect setSize(Size size) {
		width = size.width;
		height = size.height;
		return this;
	}
	
	public Rect setSize(float newWidth, float newHeight) {
		width = newWidth;
		height = newHeight;
		return this;
	}
	
	public Rect set(float x, float y, float width, float height) {
		this.x = x;
		this.y = y;
		this.width = width;
		this.height = height;
		return this;
	}
	
	public Rect set(Rect otherRect) {
		x = otherRect.x;
		y = otherRect.y;
		width = otherRect.width;
		height = otherRect.height;
		return this;
	}
	
	public Rect offset(float tx, float ty) {
		x += tx;
		y += ty;
		return this;
	}
	
	public Rect offset(Point p) {
		x += p.x;
		y += p.y;
		return this;
	}
	
	public Rect addSize(float deltaWidth, float deltaHeight) {
		width += deltaWidth;
		height += deltaHeight;
		return this;
	}
	
	public Rect addSize(Size size) {
		return addSize(size.width, size.height);
	}
	
	/**
	 * Scales the size only; the origin stays where it is.
	 */
	public Rect scale(float scaleFactorX, float scaleFactorY) {
		width *= scaleFactorX;
		height *= scaleFactorY;
		return this;
	}
	
	public Rect inset(Insets insets) {
		x += insets.left;
		// Insets can make width or height negative; nothing clamps them.
		width -= insets.left + insets.right;
		y += insets.top;
		height -= insets.top + insets.bottom;
		return this;
	}
	
	/**
	 * Arguments go in the order top, left, bottom, right.
	 */
	public Rect inset(float top, float left, float bottom, float right) {
		x += left;
		width -= left + right;
		y += top;
		height -= top + bottom;
		return this;
	}
	
	/**
	 * Makes the rectangle larger by the given insets.
	 */
	public Rect outset(Insets insets) {
		x -= insets.left;
		width += insets.left + insets.right;
		y -= insets.top;
		height += insets.top + insets.bottom;
		return this;
	}
	
	/**
	 * Edges are inclusive, unlike doesIntersect: (0,0,10,10) contains the point (10,10).
	 */
	public boolean contains(float checkX, float checkY) {
		return checkX >= x && checkX <= rightEdge() && checkY >= y && checkY <= bottomEdge();
	}
	
	/**
	 * Tests the two opposite corners, which covers the whole rect when its size is not negative.
	 */
	public boolean contains(float refX, float refY, float refWidth, float refHeight) {
		return contains(refX, refY) && contains(refX + refWidth, refY + refHeight);
	}
	
	public boolean contains(Point p) {
		return contains(p.x, p.y);
	}
	
	public boolean contains(Rect r) {
		return contains(r.x, r.y, r.width, r.height);
	}
	
	public float rightEdge() {
		return x + width;
	}
	
	public float bottomEdge() {
		return y + height;
	}
}
