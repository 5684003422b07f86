package com.welronix.system.sensors;

/**
 * Transforms accelerometer samples. A provider made with
 * {@link AccelerometerDataProvider#getFilteredDataProvider(Filter)} passes every sample of its
 * parent through the filter and reports the filter's output.
 */
public interface Filter {
	/**
	 * Takes one sample, in g, and the seconds since the previous one (0 for the first).
	 */
	void processData(float newX, float newY, float newZ, float dt);

	float getX();

	float getY();

	float getZ();

	/**
	 * Copies the current output into the first three entries of data.
	 */
	void getData(float[] data);

	/**
	 * Forgets all samples, as when the provider closes.
	 */
	void reset();

	/**
	 * Base for filters, implementing getData through getX, getY and getZ.
	 */
	abstract class Adapter implements Filter {
		public void getData(float[] data) {
			data[0] = getX();
			data[1] = getY();
			data[2] = getZ();
		}
	}
}
