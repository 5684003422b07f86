package com.welronix.system.sensors;

/**
 * Accelerometer data, raw or filtered, in g. Obtain one from {@link Accelerometer} and open it
 * before reading; close it when done, so the sensor can slow down or stop.
 */
public interface AccelerometerDataProvider {
	float getX();

	float getY();

	float getZ();

	/**
	 * Returns the current x, y and z in a new array.
	 */
	float[] getData();

	/**
	 * Copies the current x, y and z into the first three entries of data.
	 */
	void getData(float[] data);

	/**
	 * Starts delivering data, opening the sensor if needed.
	 *
	 * @throws UnsupportedOperationException if the device has no accelerometer.
	 */
	void open();

	void close();

	/**
	 * Whether this provider and every provider it reads from are open.
	 */
	boolean isOpen();

	/**
	 * Returns a provider that passes this provider's data through filter. It must be opened on its
	 * own; opening it opens this one as well.
	 */
	AccelerometerDataProvider getFilteredDataProvider(Filter filter);
}
