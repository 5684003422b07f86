package com.welronix.system.sensors;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.SystemClock;

import com.welronix.system.ConcreteApplication;
import com.welronix.util.Log;

import java.util.ArrayList;
import java.util.List;

/**
 * A class to allow easy access to the accelerometer. This class is extremely
 * easy to use, as it allows you to access the accelerometer data in just very
 * few steps. To use it, you must ensure that the class is supported, and then
 * get an {@link AccelerometerDataProvider} using one of the two getRawDataProvider or
 * getFilteredDataProvider method. For example:
 * 
 * <pre>
 * if (Accelerometer.isSupported()) {
 * 	AccelerometerDataProvider dataProvider = Accelerometer.getRawDataProvider(0.25f);
 * } else {
 * 	The accelerometer is not supported, fall back another input device is advised here.
 * }
 * </pre>
 * 
 * <p>
 * In the most common case, you will use the
 * {@link #getRawDataProvider(float)} method to access directly the accelerometer
 * data. This method requires a single argument, <code>maxUpdateInterval</code>, which
 * specifies the maximum interval between two successive updates of the
 * accelerometer data (in seconds).
 * <p>
 * Using very small values (e.g. 0.01) will result in good accuracy but also in
 * more resource consumption. Using very big values (e.g. 5.0) will result in
 * low accuracy but low resource use.
 * </p>
 * 
 * <p>
 * Note that several update intervals are actually usable at a given time. If
 * a class requests maxUpdateInterval = 0.5 and another class requests
 * maxUpdateInterval = 0.3, then the accelerometer will be updated up to
 * 1/(0.3) times per second. Once a class stops requesting the values (by
 * calling {@link AccelerometerDataProvider#close()}), the update interval will
 * increase if no other class is requesting more frequent updates. If no class
 * is interested anymore in the data, the accelerometer will be closed.
 * 
 * <p>
 * A second common case is when the raw data from the accelerometer is not
 * accurate enough. For example some operations detection requires fairly
 * accurate data. To get filtered data from the accelerometer, you must use
 * {@link #getFilteredDataProvider(float, Filter)}.
 * </p>
 * 
 *
 */
public class Accelerometer {
	private static boolean supported;
	private static boolean initialized;
	/**
	 * Set once an open takes over 300 ms and never cleared. From then on the root ignores close()
	 * and its interval only decreases.
	 */
	private static boolean keepRootOpen;

	private static void initialize() {
		SensorManager manager = (SensorManager) ConcreteApplication
				.getConcreteApplication().getApplicationContext().getSystemService(Context.SENSOR_SERVICE);
		// The result is cached after the first call.
		supported = manager.getSensorList(Sensor.TYPE_ACCELEROMETER).size() > 0;
		initialized = true;
	}

	/**
	 * Checks whether the accelerometer is supported on the device.
	 * 
	 * @return <code>true</code> if accelerometer data retrieval is supported,
	 *         <code>false</code> otherwise.
	 */
	public static boolean isSupported() {
		if (!initialized)
			initialize();
		return supported;
	}

	/**
	 * This method creates an {@link AccelerometerDataProvider} which will
	 * directly receive the data from the accelerometer. It is mandatory to call
	 * the {@link AccelerometerDataProvider#open()} method before using it.
	 * <p>
	 * <code>maxUpdateInterval</code> indicates the largest (therefore slowest)
	 * update interval of the accelerometer data which is acceptable. Note that
	 * an implementation is allowed to return faster data if it wishes to do so
	 * (for example because of another consumer of the accelerometer data). Both
	 * {@link #getRawDataProvider(float)} and
	 * {@link #getFilteredDataProvider(float, Filter)} have this behavior.
	 * </p>
	 * 
	 * <p>
	 * Note that the values are in g unit.
	 * </p>
	 * 
	 * @param maxUpdateInterval
	 *            The longest interval in second acceptable between updates of
	 *            the accelerometer data.
	 * @return An object implementing <code>AccelerometerDataProvider</code>.
	 * @throws UnsupportedOperationException
	 *             if accelerometer data retrieval is not supported on the
	 *             device.
	 */
	public static AccelerometerDataProvider getRawDataProvider(float maxUpdateInterval)
			throws UnsupportedOperationException {
		// All providers share one root, created with the first caller's interval. Creating it does
		// not check support; the UnsupportedOperationException comes from open().
		if (root == null) {
			root = new RootDataProvider(maxUpdateInterval);
		}

		// A raw provider is a pass-through SlowDataFilter child. The root reads its children's
		// SlowDataFilter intervals to choose the sensor rate.
		return root.getFilteredDataProvider(new SlowDataFilter(maxUpdateInterval));
	}

	/**
	 * This method creates an {@link AccelerometerDataProvider} which will
	 * filter the data from the accelerometer using the specified {@link Filter}
	 * . It is mandatory to call the {@link AccelerometerDataProvider#open()} method
	 * before using it.
	 * <p>
	 * <code>maxUpdateInterval</code> indicates the largest (therefore slowest)
	 * update interval of the accelerometer which is acceptable. Note that an
	 * implementation is allowed to return faster data if it wishes to do so
	 * (for example because of another consumer of the accelerometer data). Both
	 * {@link #getRawDataProvider(float)} and
	 * {@link #getFilteredDataProvider(float, Filter)} have this behavior.
	 * </p>
	 * 
	 * @param maxUpdateInterval
	 *            The longest interval in second acceptable between updates of
	 *            the accelerometer data.
	 * @param filter
	 *            The filter which will be used on the accelerometer data
	 * @return An object implementing <code>AccelerometerDataProvider</code>.
	 * @throws UnsupportedOperationException
	 *             if accelerometer data retrieval is not supported on the
	 *             device.
	 */
	public static AccelerometerDataProvider getFilteredDataProvider(float maxUpdateInterval, Filter filter)
			throws UnsupportedOperationException {
		// The chain is root, then a SlowDataFilter provider, then this filter. Values pass down in
		// that order.
		return getRawDataProvider(maxUpdateInterval).getFilteredDataProvider(filter);
	}

	private static class SlowDataFilter extends Filter.Adapter {
		private float x;
		private float y;
		private float z;
		private float maxUpdateInterval;

		public SlowDataFilter(float max) {
			maxUpdateInterval = max;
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

		public void processData(float newX, float newY, float newZ, float dt) {
			x = newX;
			y = newY;
			z = newZ;
		}

		public void reset() {
			x = y = z = 0.0f;
		}
	}

	private static RootDataProvider root;

	private abstract static class AbstractAccelerometerDataProvider implements AccelerometerDataProvider {

		public AbstractAccelerometerDataProvider() {
		}

		public float[] getData() {
			float[] data = new float[3];
			getData(data);
			return data;
		}

		public void getData(float[] data) {
			data[0] = getX();
			data[1] = getY();
			data[2] = getZ();
		}

		protected abstract void processRawData(float newX, float newY, float newZ, float dt);

		protected abstract void openImplicit();

		protected abstract void closeImplicit();

		public AccelerometerDataProvider getFilteredDataProvider(Filter filter) {
			// The new provider is not added to the list yet. It joins only on open, so an unopened
			// provider receives no data.
			FilteredDataProvider data = new FilteredDataProvider(filter, this);

			if (filteredProviders == null) {
				filteredProviders = new ArrayList<AbstractAccelerometerDataProvider>();
			}

			return data;
		}

		protected void processChildren(float newX, float newY, float newZ, float dt) {
			if (filteredProviders != null) {
				// Children are called with the list locked, so adds and removes from other threads
				// wait until dispatch ends.
				synchronized (filteredProviders) {
					int len = filteredProviders.size();
					for (int i = 0; i < len; i++) {
						filteredProviders.get(i).processRawData(newX, newY, newZ, dt);
					}
				}
			}
		}

		public void addFilteredProvider(FilteredDataProvider provider) {
			// filteredProviders is non-null here because a child can only exist after
			// getFilteredDataProvider created the list.
			synchronized (filteredProviders) {
				filteredProviders.add(provider);
			}
		}

		protected List<AbstractAccelerometerDataProvider> filteredProviders;
	}

	private static class FilteredDataProvider extends AbstractAccelerometerDataProvider {

		public FilteredDataProvider(Filter f, AbstractAccelerometerDataProvider p) {
			filter = f;
			parent = p;
		}

		public float getX() {
			return filter.getX();
		}

		public float getY() {
			return filter.getY();
		}

		public float getZ() {
			return filter.getZ();
		}

		public void doClose() {
			synchronized (parent.filteredProviders) {
				// Leaving the parent may close it in turn if it has no other children and was not
				// opened explicitly. Closing therefore cascades up toward the root.
				parent.filteredProviders.remove(this);
			}
			parent.closeImplicit();
			open = false;
			// The filter is reset so that a reopened provider starts from zero.
			filter.reset();
		}

		public void close() {
			explicitlyOpened = false;
			// A provider with open children stays open. The last child's close later reaches
			// closeImplicit and closes it.
			if (filteredProviders == null || filteredProviders.size() == 0) {
				doClose();
			}
		}

		public void open() {
			explicitlyOpened = true;
			openImplicit();
		}

		protected void openImplicit() {
			if (!open) {
				// Registering before opening the parent lets the root recompute its interval with
				// this child included, so the sensor starts at the right rate.
				parent.addFilteredProvider(this);
				if (!parent.isOpen()) {
					parent.openImplicit();
				}
				open = true;
			}
		}

		protected void closeImplicit() {
			if (!explicitlyOpened) {
				int size = filteredProviders.size();
				if (size == 0) {
					doClose();
				}
			}
		}

		protected void processRawData(float newX, float newY, float newZ, float dt) {
			filter.processData(newX, newY, newZ, dt);
			// Children receive this filter's output, not the raw values.
			newX = filter.getX();
			newY = filter.getY();
			newZ = filter.getZ();
			processChildren(newX, newY, newZ, dt);
		}

		public boolean isOpen() {
			// A provider counts as open only while the whole chain up to the root is open.
			return open && parent.isOpen();
		}

		private Filter filter;
		private boolean explicitlyOpened;
		private boolean open;
		AbstractAccelerometerDataProvider parent;
	}

	private abstract static class DataProvider extends AbstractAccelerometerDataProvider implements SensorEventListener {
		public DataProvider(float updateInterval) {
			this.updateInterval = updateInterval;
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

		public void open() {
			openImplicit();
			explicitlyOpened = true;
		}

		protected void openImplicit() {
			// If a sensor is already registered, this does nothing. It throws
			// UnsupportedOperationException when there is no accelerometer, leaving sensor null.
			if (sensor == null) {
				Log.tagI("Accelerometer", "Opening accelerometer");
				// The first event after opening updates x, y, z and the timestamp but is not
				// forwarded. Children therefore never get a dt that spans the closed period.
				justOpened = true;
				SensorManager manager = (SensorManager) ConcreteApplication.getConcreteApplication()
						.getApplicationContext().getSystemService(Context.SENSOR_SERVICE);
				List<Sensor> sensors = manager.getSensorList(Sensor.TYPE_ACCELEROMETER);
				if (sensors.size() == 0) {
					throw new UnsupportedOperationException("This device does not have an accelerometer");
				}
				sensor = sensors.get(0);
				// The rate is fixed at registration, so a new interval takes effect only through a
				// close and reopen.
				manager.registerListener(this, sensor, getRate());
			}
		}

		protected void closeImplicit() {
			if (!explicitlyOpened) {
				int size = filteredProviders.size();
				if (size == 0) {
					doClose();
				}
			}
		}

		private int getRate() {
			// Examples: 0.5 s gives UI, 0.05 s gives GAME, 0.01 s gives FASTEST, and
			// Float.MAX_VALUE gives NORMAL.
			if (updateInterval >= 1.0f) {
				return SensorManager.SENSOR_DELAY_NORMAL;
			}
			if (updateInterval >= 0.3f) {
				return SensorManager.SENSOR_DELAY_UI;
			}
			if (updateInterval >= 0.03f) {
				return SensorManager.SENSOR_DELAY_GAME;
			}

			return SensorManager.SENSOR_DELAY_FASTEST;
		}

		public void onSensorChanged(SensorEvent event) {
			long timestamp = event.timestamp;
			float dt = 0;
			long last = lastTimestamp;
			// dt stays 0 on the very first event and whenever timestamps do not increase. Example:
			// events 20,000,000 ns apart give dt = 0.02 s.
			if (last != 0 && last < timestamp) {
				dt = (timestamp - last) * 0.000000001f; // convert nanoseconds
														// to seconds.
			}
			// Dividing by the negative constant converts m/s² to g with the sign flipped, so a
			// reading of 9.80665 becomes -1.
			processRawData(event.values[0] / ACCELERATION_DUE_TO_GRAVITY, event.values[1] / ACCELERATION_DUE_TO_GRAVITY,
					event.values[2] / ACCELERATION_DUE_TO_GRAVITY, dt);
			lastTimestamp = timestamp;
		}

		protected void processRawData(float newX, float newY, float newZ, float dt) {
			x = newX;
			y = newY;
			z = newZ;

			if (!justOpened) {
				processChildren(newX, newY, newZ, dt);
			} else {
				justOpened = false;
			}
		}

		public void onAccuracyChanged(Sensor sensor, int accuracy) {
		}

		public void doClose() {
			if (sensor != null) {
				Log.tagI("Accelerometer", "Closing accelerometer");
				SensorManager manager = (SensorManager) ConcreteApplication.getConcreteApplication()
						.getApplicationContext().getSystemService(Context.SENSOR_SERVICE);
				manager.unregisterListener(this, sensor);
				sensor = null;
				explicitlyOpened = false;
			}
		}

		public void close() {
			doClose();
		}

		public boolean isOpen() {
			return sensor != null;
		}

		float x, y, z;
		long lastTimestamp;
		protected float updateInterval;

		protected static final float ACCELERATION_DUE_TO_GRAVITY = -9.80665f;

		private boolean justOpened;

		private Sensor sensor;
		private boolean explicitlyOpened;
	}

	private static class RootDataProvider extends DataProvider {
		public RootDataProvider(float updateInterval) {
			super(updateInterval);
		}

		private void resetInterval() {
			// With no SlowDataFilter children, the interval becomes Float.MAX_VALUE, which is the
			// slowest rate.
			float maxUpdateInterval = Float.MAX_VALUE;
			synchronized (filteredProviders) {
				int len = filteredProviders.size();
				for (int i = 0; i < len; i++) {
					FilteredDataProvider provider = (FilteredDataProvider) filteredProviders.get(i);
					if (provider.filter instanceof SlowDataFilter) {
						SlowDataFilter filter = (SlowDataFilter) provider.filter;
						maxUpdateInterval = Math.min(filter.maxUpdateInterval, maxUpdateInterval);
					}
				}
			}
			// Example: children at 0.5 and 0.3 give 0.3. After the 0.3 child closes, the interval
			// rises to 0.5, unless keepRootOpen allows only decreases. A changed interval is
			// applied by closing and reopening.
			if (maxUpdateInterval != updateInterval && (!keepRootOpen || maxUpdateInterval < updateInterval)) {
				updateInterval = maxUpdateInterval;
				if (isOpen()) {
					close();
					openImplicit();
				}
			}
		}

		public AccelerometerDataProvider getFilteredDataProvider(Filter filter) {
			// Only a SlowDataFilter may be passed to the root; anything else throws
			// ClassCastException.
			SlowDataFilter slowFilter = (SlowDataFilter) filter;
			float interval = Math.min(slowFilter.maxUpdateInterval, updateInterval);

			// Creating a provider can only make the rate faster. Slowing down waits for
			// resetInterval.
			if (interval < updateInterval) {
				updateInterval = interval;
				if (isOpen()) {
					close();
					openImplicit();
				}
			}
			return super.getFilteredDataProvider(filter);
		}

		protected void closeImplicit() {
			super.closeImplicit();

			// Once the sensor has closed, the interval resets to Float.MAX_VALUE so the next
			// caller's interval wins in the min.
			if (isOpen()) {
				resetInterval();
			} else {
				updateInterval = Float.MAX_VALUE;
			}
		}

		public void close() {
			if (!keepRootOpen) {
				super.close();
			}
		}

		public void addFilteredProvider(FilteredDataProvider provider) {
			synchronized (filteredProviders) {
				filteredProviders.add(provider);
			}

			// The interval is recomputed on every add, so the new child's interval counts before
			// the parent opens.
			resetInterval();
		}

		protected void openImplicit() {
			long start = SystemClock.elapsedRealtime();
			super.openImplicit();
			long duration = SystemClock.elapsedRealtime() - start;
			// Example: an open taking 450 ms sets keepRootOpen for the rest of the process.
			if (duration > 300) {
				// If opening is this slow, keep the accelerometer open from now on
				// instead of reopening it on every interval change.
				Log.tagW("Accelerometer", "Openning the accelerometer took absurdly long (" + duration + " ms)." + " Activating hack to never close it!");
				keepRootOpen = true;
			}
		}

	}
}
