package com.welronix.util;

/**
 * Distances inward from the four edges of a rectangle. As in Rect.inset, the order of the
 * arguments is top, left, bottom, right.
 */
public class Insets {
	public float top, left, bottom, right;

	public Insets() {
	}

	public Insets(float top, float left, float bottom, float right) {
		set(top, left, bottom, right);
	}

	public Insets(Insets insets) {
		set(insets.top, insets.left, insets.bottom, insets.right);
	}

	public Insets set(float top, float left, float bottom, float right) {
		this.top = top;
		this.left = left;
		this.bottom = bottom;
		this.right = right;
		return this;
	}

	@Override public String toString() {
		return String.format("{top: %.2f; left: %.2f; bottom: %.2f; right: %.2f}", top, left, bottom, right);
	}
}
