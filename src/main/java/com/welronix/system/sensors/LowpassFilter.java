/*
 * Moves each axis output toward incoming samples with a low-pass step.
 */
package com.welronix.system.sensors;

public class LowpassFilter extends Filter.Adapter {
	public LowpassFilter(float maxUpdateInterval) {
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
	}

	public void processData(float newX, float newY, float newZ, float dt) {
		// With RC 2 and dt 0.5, alpha is 0.2, so each output moves a fifth of the way toward the
		// new value; dt 0 leaves it unchanged.
		float alpha = dt / (RC + dt);

		x = x + alpha * (newX - x);
		y = y + alpha * (newY - y);
		z = z + alpha * (newZ - z);
	}

	private float x, y, z;
	private float RC;
}
