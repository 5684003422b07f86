package com.welronix.util;

/**
 * A 2D position or offset with public float coordinates. The setters return this so calls can be
 * chained.
 */
public class Point {
	public float x, y;

	public Point() {
	}

	public Point(float x, float y) {
		this.x = x;
		this.y = y;
	}

	public Point(Point p) {
		x = p.x;
		y = p.y;
	}

	public Point set(float x, float y) {
		this.x = x;
		this.y = y;
		return this;
	}

	public Point set(Point p) {
		x = p.x;
		y = p.y;
		return this;
	}

	public Point offset(Point p) {
		x += p.x;
		y += p.y;
		return this;
	}

	public Point subtract(Point p) {
		x -= p.x;
		y -= p.y;
		return this;
	}

	@Override public String toString() {
		return String.format("{x: %.2f; y: %.2f}", x, y);
	}
}
