package com.welronix.util;

/**
 * A width and height with public float fields. The setters return this so calls can be chained.
 */
public class Size {
	public float width, height;

	public Size() {
	}

	public Size(float width, float height) {
		this.width = width;
		this.height = height;
	}

	public Size set(float width, float height) {
		this.width = width;
		this.height = height;
		return this;
	}

	public Size set(Size s) {
		width = s.width;
		height = s.height;
		return this;
	}

	@Override public String toString() {
		return String.format("{w: %.2f; h: %.2f}", width, height);
	}
}
