/*
 * Applies a high-pass step to each axis, keeping the previous raw sample so that only changes
 * between samples come through.
 */
package com.welronix.system.sensors;

public class HighpassFilter extends Filter.Adapter {
	public HighpassFilter(float maxUpdateInterval) {
		RC = 1.0f / maxUpdateInterval;
	}

	public float getX() {
		return x;
	}

	public float getY() {
		return y;
	}

	public float getZ() {
		return z;
	}

	public void reset() {
		x = y = z = 0.0f;
		reset = true;
	}

	public void processData(float newX, float newY, float newZ, float dt) {
		// The first sample after construction or reset only records its raw values, leaving
		// outputs at zero until a later sample gives a difference.
		if (reset) {
			reset = false;
		} else {
			// With maxUpdateInterval 0.5, RC is 2, so dt 0.5 gives alpha 0.8.
			float alpha = RC / (RC + dt);
			x = alpha * (x + newX - this.lastX);
			y = alpha * (y + newY - this.lastY);
			z = alpha * (z + newZ - this.lastZ);
		}

		this.lastX = newX;
		this.lastY = newY;
		this.lastZ = newZ;
	}

	private float x, y, z;
	private float lastX, lastY, lastZ;
	private boolean reset = true;
	private float RC;
}
