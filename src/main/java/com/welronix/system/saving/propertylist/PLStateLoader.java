/*
 * Rebuilds an object graph from a property-list archive in which each saved object is a map
 * carrying a "_class" name and an integer "_uid". The static decode methods hand the stream to a
 * RootStateLoader. It parses the stream, indexes every map with a positive uid, and then decodes
 * the root map. Each object is built by a ChildStateLoader that wraps that object's map,
 * instantiates the class reflectively and passes itself to the object, so the object can read its
 * fields through the typed getters here. References resolve through the root's shared uid tables,
 * so each uid is built once however often it is referenced, and an optional Delegate can
 * substitute classes or instances.
 */
package com.welronix.system.saving.propertylist;

import com.welronix.system.saving.StateSaverException;
import com.welronix.ui.Font;
import com.welronix.ui.Image;
import com.welronix.util.AnchorAlignment;
import com.welronix.util.Dictionary;
import com.welronix.util.Insets;
import com.welronix.util.Log;
import com.welronix.util.Null;
import com.welronix.util.Point;
import com.welronix.util.Point3D;
import com.welronix.util.PropertyList;
import com.welronix.util.RGBAColor;
import com.welronix.util.Rect;
import com.welronix.util.Size;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Abstract Dictionary view over one object's saved map. The constructors are private, so the only
 * loaders are the two nested subclasses, and every getter that meets an object reference resolves
 * it through getRootStateLoader.
 */
public abstract class PLStateLoader extends Dictionary {
	/**
	 * Hooks into decoding. RootStateLoader forwards the first three calls only when a delegate is
	 * set and treats a null return as "no substitute". willFinishDecoding and didFinishDecoding
	 * are not called anywhere in this class.
	 */
	public interface Delegate {
		/**
		 * Called when the "_class" name can't be loaded as a PLSavable, or when instantiating the
		 * resolved class failed; returns a substitute class to try, or null.
		 */
		Class<? extends PLSavable> cannotDecodeObject(PLStateLoader stateLoader, String className) throws StateSaverException;
		/**
		 * Called after every constructor attempt has left no object; a non-null return is used as
		 * the decoded instance.
		 */
		PLSavable cannotInstantiateObject(PLStateLoader stateLoader, String className) throws StateSaverException;
		/**
		 * Called after the object is initialised; returning a different non-null object replaces
		 * it under the same uid.
		 */
		PLSavable didDecodeObject(PLStateLoader stateLoader, PLSavable object) throws StateSaverException;
		void willFinishDecoding(PLStateLoader stateLoader) throws StateSaverException;
		void didFinishDecoding(PLStateLoader stateLoader) throws StateSaverException;
		/**
		 * Notified before an object is swapped, either for a Replaceable's replacement or for
		 * didDecodeObject's result.
		 */
		void willReplaceObject(PLStateLoader stateLoader, PLSavable originalObject, PLSavable newObject) throws StateSaverException;
	}
	
	/**
	 * No-op Delegate meant to be subclassed; its null returns keep the default behaviour at each
	 * hook.
	 */
	public static class DelegateAdapter implements Delegate {

		@Override
		public Class<? extends PLSavable> cannotDecodeObject(PLStateLoader stateLoader, String className) throws StateSaverException {
			return null;
		}

		@Override
		public PLSavable cannotInstantiateObject (PLStateLoader stateLoader, String className)
				throws StateSaverException {
			return null;
		}

		@Override
		public PLSavable didDecodeObject(PLStateLoader stateLoader, PLSavable object) throws StateSaverException {
			return null;
		}

		@Override
		public void willFinishDecoding(PLStateLoader stateLoader) throws StateSaverException {
		}

		@Override
		public void didFinishDecoding(PLStateLoader stateLoader) throws StateSaverException {
		}

		@Override
		public void willReplaceObject(PLStateLoader stateLoader, PLSavable originalObject, PLSavable newObject) throws StateSaverException {
		}
	}
	
	/**
	 * Decodes the whole byte array with no delegate.
	 */
	static public <T> T decodeObjectWithData(byte[] data) throws StateSaverException {
		return decodeObjectWithData(data, 0, data.length, null);
	}
	static public <T> T decodeObjectWithData(byte[] bytes, int offset, int length, PLStateLoader.Delegate delegate) throws StateSaverException {
		ByteArrayInputStream in = new ByteArrayInputStream(bytes, offset, length);
		try {
			return decodeObjectFromStream(in, delegate);
		} catch (IOException e) {
			// Only the IOException from parsing is wrapped; a StateSaverException from decoding
			// propagates unchanged.
			throw new StateSaverException(e);
		}
	}
	
	static public <T> T decodeObjectFromStream(InputStream stream) throws IOException, StateSaverException {
		return decodeObjectFromStream(stream, null);
	}
	
	/**
	 * Each call builds a fresh RootStateLoader, so uid tables are never shared between decodes,
	 * and the whole graph is decoded before the constructor returns.
	 */
	static public <T> T decodeObjectFromStream(InputStream stream, PLStateLoader.Delegate delegate) throws IOException, StateSaverException {
		RootStateLoader rootStateLoader = new RootStateLoader(stream, delegate);
		return rootStateLoader.getRootObject();
	}
	
	/**
	 * Used by RootStateLoader, whose own storage stays empty; the archive's root map is read
	 * through a ChildStateLoader instead.
	 */
	private PLStateLoader() {
		super();
	}
	
	/**
	 * Used by ChildStateLoader, so the getters read that object's own saved map.
	 */
	private PLStateLoader(Map<String, Object> storage) {
		super(storage);
	}
	
	/**
	 * Hides the four bookkeeping keys the decoder reads, so a savable iterating its keys sees only
	 * its own fields; get and containsKey still see them.
	 */
	@Override
	public Set<String> keySet() {
		// Copies the keys first, so removing the reserved ones leaves the backing map intact.
		Set<String> keys = new HashSet<String>(storage.keySet());
		keys.remove("_uid");
		keys.remove("_ver");
		keys.remove("_class");
		keys.remove("_parent");
		return keys;
	}
	
	/**
	 * Each getRequired method calls this first, so an absent key fails with its name in the
	 * message.
	 */
	private void checkRequiredKey(String key) throws StateSaverException {
		if (!containsKey(key)) {
			throw new StateSaverException("Required key (" + key + ") not present.");
		}
	}
	
	/**
	 * Turns a null conversion result into an exception naming the key.
	 */
	private <T> T checkNull(T object, String key) throws StateSaverException {
		if (object == null) {
			throw new StateSaverException("Object could not be loaded from key: " + key);
		}
		return object;
	}
	
	/**
	 * Lenient form: returns null when the key is absent or its value isn't a map, and also
	 * swallows any StateSaverException raised while decoding the referenced object.
	 */
	public <T extends PLSavable> T getSavable(String key) {
		T object = null;
		try {
			object = (T) getSavable(key, false);
		} catch (StateSaverException e) {
		}
		
		return object;
	}
	
	public <T extends PLSavable> T getRequiredSavable(String key) throws StateSaverException {
		checkRequiredKey(key);
		// Passing required=true makes a non-map value fail with its type in the message instead of
		// returning null.
		return checkNull((T) getSavable(key, true), key);
	}
	
	/**
	 * A map value is treated as an object reference and resolved by uid through loadObject, so a
	 * map without an integer "_uid" fails there.
	 */
	private <T extends PLSavable> T getSavable(String key, boolean required) throws StateSaverException {
		T object = null;
		Object rawObject = get(key);
		if (rawObject instanceof Map) {
			Map<String, Object> map = (Map<String, Object>) rawObject;
			object = (T) loadObject(map);
		} else if (required) {
			throw new StateSaverException(key + " isn't a savable. (It's a " + rawObject.getClass() + ", " + rawObject + ")");
		}

		return object;
	}
	
	/**
	 * Each primitive getter below only adds the presence check; converting the stored value is
	 * left to the inherited Dictionary getter.
	 */
	public byte getRequiredByte(String key) throws StateSaverException {
		checkRequiredKey(key);
		return getByte(key);
	}
	
	public short getRequiredShort(String key) throws StateSaverException {
		checkRequiredKey(key);
		return getShort(key);
	}
	
	public int getRequiredInt(String key) throws StateSaverException {
		checkRequiredKey(key);
		return getInt(key);
	}
	
	public long getRequiredLong(String key) throws StateSaverException {
		checkRequiredKey(key);
		return getLong(key);
	}
	
	public float getRequiredFloat(String key) throws StateSaverException {
		checkRequiredKey(key);
		return getFloat(key);
	}
	
	public double getRequiredDouble(String key) throws StateSaverException {
		checkRequiredKey(key);
		return getDouble(key);
	}
	
	public boolean getRequiredBoolean(String key) throws StateSaverException {
		checkRequiredKey(key);
		return getBoolean(key);
	}
	
	public Date getRequiredDate(String key) throws StateSaverException {
		checkRequiredKey(key);
		return checkNull(getDate(key), key);
	}
	
	public String getRequiredString(String key) throws StateSaverException {
		checkRequiredKey(key);
		return getString(key);
	}
	
	public byte[] getRequiredData(String key) throws StateSaverException {
		checkRequiredKey(key);
		return checkNull(getData(key), key);
	}
	
	public AnchorAlignment getRequiredAlignment(String key) throws StateSaverException {
		checkRequiredKey(key);
		return checkNull(getAlignment(key), key);
	}
	
	public RGBAColor getRequiredColor(String key) throws StateSaverException {
		checkRequiredKey(key);
		return checkNull(getColor(key), key);
	}
	
	public Insets getRequiredInsets(String key) throws StateSaverException{
		checkRequiredKey(key);
		return checkNull(getInsets(key), key);
	}
	
	public Font getRequiredFont(String key) throws StateSaverException{
		checkRequiredKey(key);
		return checkNull(getFont(key), key);
	}
	
	public Image getRequiredImage(String key) throws StateSaverException{
		checkRequiredKey(key);
		return checkNull(getImage(key), key);
	}
	
	public Point getRequiredPoint(String key) throws StateSaverException{
		checkRequiredKey(key);
		return checkNull(getPoint(key), key);
	}
	
	public Point3D getRequiredPoint3D(String key) throws StateSaverException{
		checkRequiredKey(key);
		return checkNull(getPoint3D(key), key);
	}
	
	public Rect getRequiredRect(String key) throws StateSaverException{
		checkRequiredKey(key);
		return checkNull(getRect(key), key);
	}
	
	public Size getRequiredSize(String key) throws StateSaverException{
		checkRequiredKey(key);
		return checkNull(getSize(key), key);
	}
	
	/**
	 * A missing list and an empty list both give null rather than an empty array; otherwise the
	 * elements are decoded by cleanUpArray.
	 */
	public Object[] getSavedArray(String key) throws StateSaverException {
		Object rawValue = super.getList(key);
		// toArray returns a new array, so cleanUpArray's in-place writes don't reach the stored
		// list.
		Object[] array = rawValue == null ? null : ((List<?>) rawValue).toArray();
		if (array != null && array.length != 0) {
			return cleanUpArray(array);
		}
		return null;
	}
	
	/**
	 * Because getSavedArray maps an empty list to null, a present but empty list also fails here.
	 */
	public Object[] getRequiredArray(String key) throws StateSaverException {
		checkRequiredKey(key);
		Object[] value = getSavedArray(key);
		if (value == null) {
			throw new StateSaverException("Array could not be loaded");
		}
		return value;
	}
	
	/**
	 * Dictionary's getList can't throw the checked exception, so decoding errors are rethrown
	 * unchecked.
	 */
	@Override
	public <T> List<T> getList(String key) {
		try {
			return getSavedList(key);
		} catch (StateSaverException e) {
			throw new RuntimeException("An error occurred while trying to decode an array.  To catch this error, use getSavedList instead.", e);
		}
	}
	
	/**
	 * Returns a new list with references resolved, plain maps turned into Dictionary objects and
	 * Null.NULL turned into null; returns null for a missing or empty list.
	 */
	public <T> List<T> getSavedList(String key) throws StateSaverException {
		Object value = super.getList(key);
		if (value == null || ((List<?>)value).size() == 0) {
			return null;
		}
		return cleanUpList((List<?>) value);
	}
	
	/**
	 * As with arrays, an empty list counts as not loaded.
	 */
	public <T> List<T> getRequiredList(String key) throws StateSaverException {
		checkRequiredKey(key);
		List<T> list = getSavedList(key);
		if (list == null) {
			throw new StateSaverException("List could not be loaded");
		}
		return list;
	}
	
	/**
	 * Same unchecked wrapping as getList.
	 */
	@Override
	public Dictionary getDictionary(String key) {
		try {
			return getSavedDictionary(key);
		} catch (StateSaverException e) {
			throw new RuntimeException("An error occurred while trying to decode a dictionary.  To catch this error, use getSavedDictionary instead.", e);
		}
	}
	
	/**
	 * Only a non-empty map yields a result; a value that isn't a map, or an empty map, gives null.
	 */
	public Dictionary getSavedDictionary(String key) throws StateSaverException {
		Object value = get(key);
		if (value instanceof Map) {
			Map<String, Object> map = (Map<String, Object>) value;
			if (map.size() != 0) {
				return cleanUpDictionary(map);
			}
		}
		return null;
	}
	
	public Dictionary getRequiredDictionary(String key) throws StateSaverException {
		checkRequiredKey(key);
		Dictionary dict = getSavedDictionary(key);
		if (dict == null) {
			throw new StateSaverException("Dictionary could not be loaded");
		}
		return dict;
	}
	
	/**
	 * Decodes each element by the same rules as cleanUpDictionary and keeps the order; nested
	 * lists stay lists.
	 */
	private List cleanUpList(List<?> list) throws StateSaverException {
		List<Object> cleanupList = new ArrayList<Object>(list.size());
		for (Object object : list) {
			//I don't know why this would have happened or happen, but I'm guarding against
			//malformed files from being loaded erroneously
			if (object instanceof Dictionary) {
				object = ((Dictionary) object).getStorage();
			}
			if (object instanceof Map) {
				Map<String, Object> map = (Map<String, Object>) object;
				// A map holding "_uid" is an object reference, built on first use through the
				// root's uid tables; any other map becomes a recursively cleaned Dictionary.
				if (isObject(map)) {
					object = loadObject(map);
					cleanupList.add(object);
				} else {
					cleanupList.add(cleanUpDictionary(map));
				}
			} else if (object instanceof List) {
				cleanupList.add(cleanUpList((List<?>) object));
			} else if (object == Null.NULL) {
				cleanupList.add(null);
			} else {
				cleanupList.add(object);
			}
		}
		return cleanupList;
		
	}
	
	/**
	 * Unlike cleanUpList, this overwrites the given array, and nested lists come back as Object[]
	 * rather than List.
	 */
	private Object[] cleanUpArray(Object[] array) throws StateSaverException {
		for (int i = 0; i < array.length; i++) {
			Object object = array[i];
			//I don't know why this would have happened or happen, but I'm guarding against
			//malformed files from being loaded erroneously
			if (object instanceof Dictionary) {
				object = ((Dictionary) object).getStorage();
			}
			if (object instanceof Map) {
				Map<String, Object> map = (Map<String, Object>) object;
				if (isObject(map)) {
					object = loadObject(map);
					array[i] = object;
				} else {
					array[i] = cleanUpDictionary(map);
				}
			} else if (object instanceof List) {
				array[i] = cleanUpArray(((List<?>) object).toArray());
			} else if (object == Null.NULL) {
				array[i] = null;
			} else {
				array[i] = object;
			}
		}
		
		return array;
	}
	
	/**
	 * Builds a new Dictionary with unescaped keys. Each value is resolved as an object reference,
	 * cleaned as a nested dictionary or list, turned from Null.NULL into null, or otherwise kept
	 * unchanged.
	 */
	private Dictionary cleanUpDictionary(Map<String, Object> dict) throws StateSaverException {
		Dictionary cleanupDict = new Dictionary(dict.size());
		for (String key : dict.keySet()) {
			Object object = dict.get(key);
			// The value was already read with the raw key; only the stored key is unescaped.
			key = unescapeKey(key);
			//I don't know why this would have happened or happen, but I'm guarding against
			//malformed files from being loaded erroneously
			if (object instanceof Dictionary) {
				object = ((Dictionary) object).getStorage();
			}
			if (object instanceof Map) {
				Map<String, Object> map = (Map<String, Object>) object;
				if (isObject(map)) {
					object = loadObject(map);
					cleanupDict.put(key, object);
				} else {
					cleanupDict.put(key, cleanUpDictionary(map));
				}
			} else if (object instanceof List) {
				cleanupDict.put(key, cleanUpList((List<?>) object));
			} else if (object == Null.NULL) {
				cleanupDict.put(key, null);
			} else {
				cleanupDict.put(key, object);
			}
		}
		
		return cleanupDict;
		
	}
	
	/**
	 * Drops the first character of any key ending in "_uid": "x_uid" becomes "_uid" and "my_uid"
	 * becomes "y_uid", while other keys pass through.
	 */
	private String unescapeKey(String key) {
		if (key.endsWith("_uid")) {
			return key.substring(1);
		}
		
		return key;
	}
	
	/**
	 * Only the presence of "_uid" is tested; its type is checked later in loadObject.
	 */
	private boolean isObject(Map<String, Object> map) {
		return map.containsKey("_uid");
	}
	
	<T extends PLSavable> T loadObject(Map<String, Object> map) throws StateSaverException {
		// A negative uid is accepted here; loadObjectForID uses its absolute value, so -5 and 5
		// name the same object.
		Object uid = map.get("_uid");
		if (!(uid instanceof Integer)) {
			throw new StateSaverException("Invalid archive: missing or malformed object uid");
		}
		return getRootStateLoader().loadObjectForID((Integer) uid);
	}
	
	/**
	 * The uid tables and the delegate live on the root; a ChildStateLoader returns its root, and
	 * the root returns itself.
	 */
	abstract RootStateLoader getRootStateLoader();
	
	/**
	 * Loader for one saved object: its constructor does all the decoding, and getObject returns
	 * the final instance after any replacement.
	 */
	private static class ChildStateLoader extends PLStateLoader {
		private RootStateLoader root;
		private PLSavable decodedObject;
		
		@SuppressWarnings("unchecked")
		public ChildStateLoader(Map<String, Object> storage, RootStateLoader root)
				throws StateSaverException {
			super(storage);
			this.root = root;
			Object rawClass = storage.get("_class");
			Object rawUID = storage.get("_uid");
			// Both keys are required, and the uid must also be positive, because non-positive uids
			// mark references.
			if (!(rawClass instanceof String) || !(rawUID instanceof Integer)) {
				throw new StateSaverException("Malformed data: class = " + rawClass + "; uid = " + rawUID);
			}
			String className = (String) rawClass;
			Class<? extends PLSavable> clazz;
			Exception loadException = null, fallbackException = null;
			int uid = ((Integer) rawUID).intValue();
			if (uid <= 0) {
				throw new StateSaverException("Illegal uid: " + uid);
			}

			try {
				// Passing initialize=false loads the class without running its static initialiser;
				// asSubclass makes a class that isn't a PLSavable fail into the same catch as a
				// missing class.
				clazz = Class.forName(className, false, PLStateLoader.class.getClassLoader()).asSubclass(PLSavable.class);
			} catch (Exception e) {
				// The delegate may supply a substitute class
				clazz = root.cannotDecodeObject(this, className);
				// The original failure is kept for the final error message.
				loadException = e;
			}
						
			PLSavable object = null;
			Constructor<? extends PLSavable> constructor;
			try {
				// A non-static member class needs its enclosing instance, which is decoded from
				// "_parent". The constructor lookup uses the member class's enclosing class.
				if (clazz.isMemberClass() && !Modifier.isStatic(clazz.getModifiers())) {
					// Uses the lenient getter, so a missing or non-map "_parent" yields null here;
					// loadObjectForID decodes the parent before this object.
					PLSavable parent = getSavable("_parent");
					Object[] arguments;
					try {
						constructor = clazz.getDeclaredConstructor(new Class[]{clazz.getEnclosingClass(), PLStateLoader.class});
						arguments = new Object[]{parent, this};
					} catch (NoSuchMethodException e) {
						// Falls back to a constructor taking only the enclosing instance; the
						// object then receives its state only from initWithStateLoader.
						Log.tagW("PLStateLoader", "Couldn't find a constructor for %s that takes a PLStateLoader.  Looking for a default constructor (which may not be what you want)", clazz);
						constructor = clazz.getDeclaredConstructor(new Class[]{clazz.getEnclosingClass()});
						arguments = new Object[]{parent};
					}
					// setAccessible lets private and package-private constructors be used.
					constructor.setAccessible(true);
					object = constructor.newInstance(arguments);
				} else {
					try {
						// The preferred constructor takes this loader, so the object can read its
						// fields while it is built.
						constructor = clazz.getDeclaredConstructor(PLStateLoader.class);
						constructor.setAccessible(true);
						object = constructor.newInstance(this);
					} catch (NoSuchMethodException e) {
						Log.tagW("PLStateLoader", "Couldn't find a constructor for %s that takes a PLStateLoader.  Looking for a default constructor (which may not be what you want)", clazz);

						constructor = clazz.getDeclaredConstructor();
						constructor.setAccessible(true);
						object = constructor.newInstance();
					}
				}
			} catch (Exception e) {
				// Any failure, including the exception caused by a null class from the first
				// delegate call, asks the delegate again and overwrites the first exception. That
				// substitute is then tried only through the public constructor below.
				loadException = e;
				clazz = root.cannotDecodeObject(this, className);
			}
			
			// Reached only when the reflective path produced no object; getConstructor finds only
			// a public constructor taking a PLStateLoader.
			if (object == null & clazz != null) {
				try {
					constructor = clazz.getConstructor(PLStateLoader.class);
					constructor.setAccessible(true);
					object = constructor.newInstance(this);
				} catch (Exception e) {
					fallbackException = e;
				}
			}
			
			if (object == null) {
				// Last chance: the delegate may hand over a ready instance.
				object = root.cannotInstantiateObject(this, className);
			}
			
			// The message reports the load or construction failure and, when a substitute class
			// existed, why that class failed too.
			if (object == null) {
				if (clazz == null) {
					throw new StateSaverException("Unable to instantiate class of name: " + className + " (" + loadException + ") and no substitute class provided.");
				} else {
					throw new StateSaverException("Unable to instantiate class of name: " + className + " (" + loadException + "). Substitute class, " + clazz + " could additionally not be instantiated due to " + fallbackException);
				}
			}
			// Registered before initWithStateLoader runs, so a reference back to this uid during
			// initialisation (a cycle) gets this same instance instead of decoding it again.
			root.setLoadedObjectForID(object, uid);
			boolean replacedObject = false;
			// A Replaceable can swap itself for another object; the replacement takes over the
			// uid, and initWithStateLoader is skipped for it.
			if (object instanceof PLSavable.Replaceable) {
				PLSavable.Replaceable replaceable = (PLSavable.Replaceable) object;
				PLSavable replacement = replaceable.replacementObject(this);
				if (replacement != null && object != replacement) {
					// The delegate is notified here directly, because root.didDecodeObject only
					// notifies for its own substitutions.
					if (root.delegate != null) {
						root.delegate.willReplaceObject(this, object, replacement);
					}
					object = replacement;
					replacedObject = true;
					root.setLoadedObjectForID(replacement, uid);
				}
			}
			
			if (!replacedObject) {
				object.initWithStateLoader(this);
			}
			
			// A different result is registered under the same uid. For uid 7, the table maps 7
			// first to the constructed instance, then to any Replaceable replacement, then to the
			// delegate's result.
			PLSavable replacement = root.didDecodeObject(this, object);
			if (object != replacement) {
				root.setLoadedObjectForID(replacement, uid);
			}
			
			decodedObject = replacement;
		}
		
		/**
		 * Never null, because root.didDecodeObject falls back to its non-null argument.
		 */
		public PLSavable getObject() {
			return decodedObject;
		}
		
		@Override
		public RootStateLoader getRootStateLoader() {
			return root;
		}
	}
	
	/**
	 * Owns the state shared by all loaders of one decode: the uid-to-map index, the
	 * uid-to-instance table and the delegate.
	 */
	private static class RootStateLoader extends PLStateLoader {
		/**
		 * The decoded root map, after any replacements.
		 */
		private Object rootObject;
		/**
		 * Instances built so far, keyed by positive uid; entries are added mid-construction so
		 * that cycles resolve.
		 */
		private Map<Integer, PLSavable> loadedObjects = new HashMap<Integer, PLSavable>();
		/**
		 * Every map with a positive uid anywhere in the archive, filled before any object is
		 * built.
		 */
		private Map<Integer, Map<String, Object>> objectTables = new HashMap<Integer, Map<String, Object>>();
		private Delegate delegate;
		private boolean constructingSavable;
		
		public RootStateLoader(InputStream in, Delegate delegate) throws StateSaverException, IOException {
			this.delegate = delegate;
			PropertyList property = new PropertyList(in, false, true);
			Object rawData = property.getRootObject();
			// The top level must be a map, and it is decoded as the root object.
			if (!(rawData instanceof Map)) {
				throw new StateSaverException("Invalid root object: "+ rawData);
			}
			Map<String, Object> data = (Map<String, Object>) rawData;
			
			//We need to load all the object locations before actually constructing the object because 
			//objects may be referenced from anywhere within the map
			loadObjectLocations(data);
			// Decodes the root through the same uid lookup as any reference, so the root map needs
			// an integer "_uid".
			rootObject = loadObject(data);
		}
		
		public <T> T getRootObject() {
			return (T) rootObject;
		}
		
		/**
		 * Returns the instance for a uid, building it on first request from the map indexed by
		 * loadObjectLocations.
		 */
		private <T extends PLSavable> T loadObjectForID(int id) throws StateSaverException {
			PLSavable object;
			if (id < 0) {
				id = -id;
			}
			
			object = loadedObjects.get(id);
			if (object == null) {
				Map<String, Object> map = objectTables.get(id);
				Object rawParent = map.get("_parent");
				
				// The parent is decoded first because decoding it may itself decode this uid; in
				// that case the lookup after it returns that instance.
				if (rawParent != null) {
					if (rawParent instanceof Map) {
						Map<String, Object> objectMap = (Map<String, Object>) rawParent;
						loadObject(objectMap);
					} else {
						// A "_parent" that isn't a map is rejected as malformed.
						throw new StateSaverException("Invalid object (" + id + "): _parent = " + rawParent);
					}
					object = loadedObjects.get(id);
				}
				if (object == null) {
					// ChildStateLoader has already registered the final instance for this uid, so
					// this put stores the same value again.
					object = new ChildStateLoader(map, this).getObject();
					loadedObjects.put(id, object);
				}
			}
			
			return (T) object;
		}
		
		/**
		 * Walks the whole parsed tree and indexes every map with a positive integer uid, and still
		 * descends into a registered map's values so nested objects are found.
		 */
		private void loadObjectLocations(Map<String, Object> map) throws StateSaverException {
			Object uid = map.get("_uid");
			
			if (uid != null) {
				if (uid instanceof Integer) {
					int objUID = (Integer) uid;
					if (objUID <= 0) {
						//Special case! A non-positive uid refers to an object stored elsewhere, so we are done
						return;
					}
					// A later map with the same uid replaces an earlier one in the index.
					objectTables.put(objUID, map);
				} else {
					// A uid that isn't an integer aborts the decode before any object is built.
					throw new StateSaverException("Illegal _uid: " + uid);
				}
			}
			
			for (Object value : map.values()) {
				if (value instanceof Map) {
					loadObjectLocations((Map<String, Object>) value);
				} else if (value instanceof List) {
					loadObjectLocations((List<Object>) value);
				}
			}
		}
		
		/**
		 * Lists are only containers; their map and list elements are scanned the same way.
		 */
		private void loadObjectLocations(List<Object> list) throws StateSaverException {
			for (Object value : list) {
				if (value instanceof Map) {
					loadObjectLocations((Map<String, Object>) value);
				} else if (value instanceof List) {
					loadObjectLocations((List<Object>) value);
				}
			}
		}
		
		/**
		 * Overwrites any earlier entry; ChildStateLoader calls this up to three times for one uid
		 * as the instance is replaced.
		 */
		public void setLoadedObjectForID(PLSavable object, int uid) {
			loadedObjects.put(uid, object);
		}
		
		/**
		 * Each hook forwards to the delegate when one is set, and otherwise returns null, meaning
		 * no substitute.
		 */
		public Class<? extends PLSavable> cannotDecodeObject(PLStateLoader stateLoader, String className) throws StateSaverException {
			if (delegate != null) {
				return delegate.cannotDecodeObject(stateLoader, className);
			} else {
				return null;
			}
		}
		
		public PLSavable cannotInstantiateObject (PLStateLoader stateLoader,
				String className) throws StateSaverException {
			if (delegate != null) {
				return delegate.cannotInstantiateObject(stateLoader, className);
			} else {
				return null;
			}
		}

		/**
		 * A null or identical result keeps the original; a different one triggers
		 * willReplaceObject before it is returned.
		 */
		public PLSavable didDecodeObject(PLStateLoader stateLoader, PLSavable object) throws StateSaverException {
			if (delegate != null) {
				PLSavable newObject = delegate.didDecodeObject(stateLoader, object);
				if (newObject != null && newObject != object) {
					delegate.willReplaceObject(stateLoader, object, newObject);
					return newObject;
				}
			}
			
			return object;
		}
		
		/**
		 * The root is its own root, which ends the getRootStateLoader chain.
		 */
		@Override
		public RootStateLoader getRootStateLoader() {
			return this;
		}
	}
}
