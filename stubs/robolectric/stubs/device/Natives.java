// Stand-in for the device's native libraries (csjpeg, csleft, csglbridge10/20, pbastoresign) under
// Robolectric: the handle table the other shadows in this folder share, and the small system natives
// (Store.fsync, the store-data signature check). Natives no shadow covers keep Robolectric's default:
// they do nothing and return 0, false or null.
package stubs.device;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Native handles: every object a stand-in hands to Java as a {@code long} lives here under a
 * distinct non-zero number until the code destroys it.
 */
public final class Natives {
	private static final AtomicLong NEXT = new AtomicLong(0x1000);
	private static final Map<Long, Object> OBJECTS = new ConcurrentHashMap<Long, Object>();

	private Natives() {
	}

	/** A fresh handle with nothing behind it. */
	static long next() { return NEXT.getAndIncrement(); }

	/** Stores an object and returns its new handle. */
	static long put(Object object) {
		long handle = next();
		OBJECTS.put(handle, object);
		return handle;
	}

	/** The object behind a handle, or null for 0 or a destroyed handle. */
	@SuppressWarnings("unchecked")
	static <T> T get(long handle) { return (T) OBJECTS.get(handle); }

	static void free(long handle) { OBJECTS.remove(handle); }

	/** Sets a public float field of a project object (Point, Size, Rect, Point3D). */
	static void setField(Object target, String field, float value) {
		try {
			target.getClass().getField(field).setFloat(target, value);
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		}
	}

	/** Calls a (possibly private) method of a project object, as native code calls back into Java. */
	static Object call(Object target, String name, Class<?>[] types, Object... args) {
		for (Class<?> c = target.getClass(); c != null; c = c.getSuperclass()) {
			try {
				Method method = c.getDeclaredMethod(name, types);
				method.setAccessible(true);
				return method.invoke(target, args);
			} catch (NoSuchMethodException e) {
				// look in the superclass
			} catch (InvocationTargetException e) {
				throw rethrow(e.getCause());
			} catch (IllegalAccessException e) {
				throw new IllegalStateException(e);
			}
		}
		throw new IllegalStateException("no method " + name + " in " + target.getClass());
	}

	/** Makes a project object through a (possibly private) constructor. */
	static Object make(String className, Class<?>[] types, Object... args) {
		try {
			Constructor<?> constructor = Class.forName(className).getDeclaredConstructor(types);
			constructor.setAccessible(true);
			return constructor.newInstance(args);
		} catch (InvocationTargetException e) {
			throw rethrow(e.getCause());
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		}
	}

	private static RuntimeException rethrow(Throwable cause) {
		if (cause instanceof Error) {
			throw (Error) cause;
		}
		return cause instanceof RuntimeException ? (RuntimeException) cause : new RuntimeException(cause);
	}

	/** Store: flushing a file to the device always succeeds. */
	@Implements(className = "com.welronix.system.saving.Store")
	public static class StoreShadow {
		@Implementation
		protected static boolean fsync(String filename) { return true; }
	}

	/**
	 * StoreData: the signature of signed store data is not checked by this stand-in, so every
	 * container is reported as failing (error code 1, no data). The check stays in force.
	 */
	@Implements(className = "com.welronix.pbachallenge.game.StoreData")
	public static class StoreDataShadow {
		@Implementation
		protected static byte[] nativeParseSignedStore(byte[] fileData, int[] errorOut) {
			errorOut[0] = 1;
			return null;
		}
	}
}
