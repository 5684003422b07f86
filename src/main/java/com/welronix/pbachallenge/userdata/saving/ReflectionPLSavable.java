/*
 * Writes and restores an object's fields through the property-list saver and loader by reflection,
 * so subclasses need no hand-written save or load code. saveState and initWithStateLoader walk the
 * same chain of classes, from the runtime class up to but excluding ReflectionPLSavable, skip the
 * same fields and test declared types in the same order, so each field is read back under the key
 * it was written with. Most values are keyed by the bare field name; sparse arrays use two derived
 * keys. toData and fromData wrap the whole-object encode and decode, logging failures and
 * returning null instead of throwing.
 */
package com.welronix.pbachallenge.userdata.saving;

import android.util.SparseArray;
import android.util.SparseIntArray;

import com.welronix.system.saving.StateSaverException;
import com.welronix.system.saving.propertylist.PLSavable;
import com.welronix.system.saving.propertylist.PLStateLoader;
import com.welronix.system.saving.propertylist.PLStateSaver;
import com.welronix.util.Dictionary;
import com.welronix.util.Log;

import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * This class will automatically serialize and deserialize fields that have the
 * required type. A field has the required type if it is a PLSavable, a
 * primitive type (long, int, short, byte, char, boolean, float, or double), a
 * primitive wrapper class (Long, Integer, Short, Byte, Character, Boolean,
 * Float, or Double), String, Date, byte[], Enum, an array, a List, a
 * Dictionary, a SparseIntArray or a SparseArray. Fields that are final or
 * static are ignored. You can prevent any other field from being serialized by
 * using the @{@link NonSerialized} tag.
 * 
 */
public class ReflectionPLSavable implements PLSavable {

	@Override
	@SuppressWarnings("unchecked")
	public void saveState(PLStateSaver stateSaver) throws StateSaverException {
		// Any exception raised while saving, including the unsupported-type one below, is wrapped
		// in a StateSaverException naming the runtime class, with the original as its cause.
		try {
			Class c = this.getClass();
			// Subclass fields are visited first, then each superclass in turn; the loop ends
			// before ReflectionPLSavable, so an instance of this class itself saves nothing.
			while (c != ReflectionPLSavable.class) {
				Field[] fields = c.getDeclaredFields();
				for (Field field : fields) {
					// This skip test must stay identical to the one in initWithStateLoader,
					// otherwise saved keys and loaded keys drift apart.
					if (field.getAnnotation(NonSerialized.class) != null
							|| Modifier.isFinal(field.getModifiers())
							|| Modifier.isStatic(field.getModifiers())
							|| field.isSynthetic()) {
						continue;
					}
					// Needed to read private fields of subclasses.
					field.setAccessible(true);
					// Dispatch uses the declared type, not the runtime value, so a field declared
					// as Object throws below even when it holds a supported value such as a
					// String.
					Class type = field.getType();
					// This test comes first, so a type that is both PLSavable and a List or
					// Dictionary is stored as a savable.
					if (PLSavable.class.isAssignableFrom(type)) {
						stateSaver.putSavable(field.getName(),
								(PLSavable) field.get(this));
					} else if (type == Long.class || type == Long.TYPE) {
						stateSaver.putLong(field.getName(),
								(Long) field.get(this));
					} else if (type == Integer.class || type == Integer.TYPE) {
						// Field.get boxes primitive values, so the wrapper cast works for both int
						// and Integer fields.
						stateSaver.putInt(field.getName(), (Integer) field.get(this));
					} else if (type == Short.class || type == Short.TYPE) {
						stateSaver.putShort(field.getName(),
								(Short) field.get(this));
					} else if (type == Byte.class || type == Byte.TYPE) {
						stateSaver.putByte(field.getName(), (Byte) field.get(this));
					} else if (type == Character.class || type == Character.TYPE) {
						// A char is stored as its numeric code through putInt and cast back to
						// char on load.
						stateSaver.putInt(field.getName(), (Character) field.get(this));
					} else if (type == Boolean.class || type == Boolean.TYPE) {
						stateSaver.putBoolean(field.getName(),
								(Boolean) field.get(this));
					} else if (type == Float.class || type == Float.TYPE) {
						stateSaver.putFloat(field.getName(),
								(Float) field.get(this));
					} else if (type == Double.class || type == Double.TYPE) {
						stateSaver.putDouble(field.getName(),
								(Double) field.get(this));
					} else if (type == String.class) {
						stateSaver.putString(field.getName(),
								(String) field.get(this));
					} else if (type == Date.class) {
						stateSaver.putDate(field.getName(),
								(Date) field.get(this));
					} else if (type == byte[].class) {
						stateSaver.putData(field.getName(), (byte[]) field
								.get(this));
					} else if (Enum.class.isAssignableFrom(type)) {
						// Enums are stored by ordinal, e.g. the third constant is saved as 2;
						// reordering or inserting constants changes what old data loads as.
						stateSaver.putInt(field.getName(),
								((Enum) field.get(this)).ordinal());
					} else if (type.isArray()) {
						// putArray takes Object[], so primitive arrays are boxed element by
						// element first, e.g. int[]{4, 7} becomes Object[]{4, 7} holding Integers.
						if (type.getComponentType().isPrimitive()) {
							Object arrayObject = field.get(this);
							int arrayLength = Array.getLength(arrayObject);
							Object[] components = new Object[arrayLength];
							for (int i = 0; i < arrayLength; i++) {
								components[i] = Array.get(arrayObject, i);
							}
							stateSaver.putArray(field.getName(), components);
						} else if (Enum.class.isAssignableFrom(type
								.getComponentType())) {
							// Enum arrays are stored as ordinals; null elements stay null in the
							// copy, and initWithStateLoader leaves any non-Integer entry null.
							Object[] array = (Object[]) field.get(this);
							int length = array.length;
							Object[] copy = new Object[length];
							for (int i = 0; i < length; i++) {
								if (array[i] != null) {
									copy[i] = ((Enum) array[i]).ordinal();
								}
							}
							stateSaver.putArray(field.getName(), copy);
						} else {
							stateSaver.putArray(field.getName(), (Object[]) field.get(this));
						}
					} else if (List.class.isAssignableFrom(type)) {
						stateSaver.putEncodedList(field.getName(),
								(List) field.get(this));
					} else if (Dictionary.class.isAssignableFrom(type)) {
						stateSaver.putEncodedDictionary(field.getName(),
								(Dictionary) field.get(this));
					} else if (type == SparseIntArray.class) {
						// Keys and values are copied in index order, so keys[i] and values[i]
						// always belong to the same entry.
						SparseIntArray sia = (SparseIntArray) field.get(this);
						int size = sia.size();
						Integer[] keys = new Integer[size];
						Integer[] values = new Integer[size];
						for (int i = 0; i < size; i++) {
							keys[i] = sia.keyAt(i);
							values[i] = sia.valueAt(i);
						}
						// The keys and values are stored under separate keys.
						stateSaver.putArray(field.getName() + "(keys)", keys);
						stateSaver
								.putArray(field.getName() + "(values)", values);
					} else if (type == SparseArray.class) {
						SparseArray<?> sa = (SparseArray<?>) field.get(this);
						int size = sa.size();
						Integer[] keys = new Integer[size];
						Object[] values = new Object[size];
						for (int i = 0; i < size; i++) {
							keys[i] = sa.keyAt(i);
							values[i] = sa.valueAt(i);
						}
						// The keys and values are stored under separate keys.
						stateSaver.putArray(field.getName() + "(keys)", keys);
						stateSaver
								.putArray(field.getName() + "(values)", values);
					} else {
						// Thrown for any declared type no branch handles; the surrounding catch
						// rewraps it.
						throw new StateSaverException("Unable to serialize "
								+ field.getName() + " of type " + type
								+ ". Add the @NonSerialized attribute "
								+ "if you do not want it to be serialized.");
					}
				}
				c = c.getSuperclass();
			}
		} catch (Exception e) {
			throw new StateSaverException("Couldn't save "
					+ this.getClass().getName(), e);
		}
	}

	/**
	 * The loader argument is ignored and the body is empty; field values are restored only by
	 * initWithStateLoader.
	 */
	public ReflectionPLSavable(PLStateLoader stateLoader) {
	}

	@Override
	@SuppressWarnings("unchecked")
	public void initWithStateLoader(PLStateLoader stateLoader)
			throws StateSaverException {
		try {
			Field[] fields;
			Class c = this.getClass();
			while (c != ReflectionPLSavable.class) {
				fields = c.getDeclaredFields();
				for (Field field : fields) {
					if (field.getAnnotation(NonSerialized.class) != null
							|| Modifier.isFinal(field.getModifiers())
							|| Modifier.isStatic(field.getModifiers())
							|| field.isSynthetic()) {
						continue;
					}
					// OptionalField chooses the plain getter; without it the Required variant of
					// each getter is used.
					boolean allowsNull = field
							.getAnnotation(OptionalField.class) != null;
					field.setAccessible(true);
					Class type = field.getType();
					String name = field.getName();

					if (PLSavable.class.isAssignableFrom(type)) {
						field.set(this, allowsNull ? stateLoader
								.getSavable(name) : stateLoader
								.getRequiredSavable(name));
					} else if (type == Long.class || type == Long.TYPE) {
						field.set(this, allowsNull ? stateLoader
								.getLong(name) : stateLoader
								.getRequiredLong(name));
					} else if (type == Integer.class || type == Integer.TYPE) {
						field.set(this, allowsNull ? stateLoader.getInt(name)
								: stateLoader.getRequiredInt(name));
					} else if (type == Short.class || type == Short.TYPE) {
						field.set(this, allowsNull ? stateLoader
								.getShort(name) : stateLoader
								.getRequiredShort(name));
					} else if (type == Byte.class || type == Byte.TYPE) {
						field.set(this, allowsNull ? stateLoader
								.getByte(name) : stateLoader
								.getRequiredByte(name));
					} else if (type == Character.class || type == Character.TYPE) {
						// Reverses the int encoding of char used when saving.
						field.set(this, (char) (allowsNull ? stateLoader
								.getInt(name) : stateLoader
								.getRequiredInt(name)));
					} else if (type == Boolean.class || type == Boolean.TYPE) {
						field.set(this, allowsNull ? stateLoader
								.getBoolean(name) : stateLoader
								.getRequiredBoolean(name));
					} else if (type == Float.class || type == Float.TYPE) {
						field.set(this, allowsNull ? stateLoader
								.getFloat(name) : stateLoader
								.getRequiredFloat(name));
					} else if (type == Double.class || type == Double.TYPE) {
						field.set(this, allowsNull ? stateLoader
								.getDouble(name) : stateLoader
								.getRequiredDouble(name));
					} else if (type == String.class) {
						field.set(this, allowsNull ? stateLoader.getString(name)
								: stateLoader.getRequiredString(name));
					} else if (type == Date.class) {
						field.set(this, allowsNull ? stateLoader.getDate(name)
								: stateLoader.getRequiredDate(name));
					} else if (type == byte[].class) {
						field.set(this, allowsNull ? stateLoader.getData(name)
								: stateLoader.getRequiredData(name));
					} else if (Enum.class.isAssignableFrom(type)) {
						Class<? extends Enum> enumClass = field
								.getType().asSubclass(Enum.class);
						// values() returns the constants in declaration order, so indexing it by
						// the saved ordinal gives back the same constant, e.g. 2 gives the third
						// one.
						Enum[] values = (Enum[]) enumClass.getMethod("values")
								.invoke(enumClass);
						int ordinal = allowsNull ? stateLoader.getInt(name)
								: stateLoader.getRequiredInt(name);
						field.set(this, values[ordinal]);
					} else if (type.isArray()) {
						// Arrays, lists and dictionaries check for a missing required key here
						// themselves, because the saved-list and saved-dictionary getters have no
						// Required variant.
						if (!allowsNull && !stateLoader.containsKey(name)) {
							throw new StateSaverException(
									"Missing required field " + name);
						}
						List<?> array = stateLoader.getSavedList(name);
						if (array == null) {
							// A missing or null optional array becomes an empty array of the
							// component type rather than null.
							field.set(this, Array.newInstance(type.getComponentType(), 0));
						} else {
							Class arrayComponentType = type
									.getComponentType();
							if (arrayComponentType.isPrimitive()) {
								int componentCount = array.size();
								Object arrayObject = Array.newInstance(arrayComponentType, componentCount);
								for (int i = 0; i < componentCount; i++) {
									// Array.set unboxes each saved element into the primitive
									// slot.
									Array.set(arrayObject, i, array.get(i));
								}
								field.set(this, arrayObject);
							} else if (Enum.class.isAssignableFrom(arrayComponentType)) {
								int componentCount = array.size();
								Class<? extends Enum> enumClass = (Class<? extends Enum>) arrayComponentType.asSubclass(Enum.class);
								Enum[] values = (Enum[]) enumClass.getMethod("values").invoke(enumClass);
								Enum[] savedArray = (Enum[]) Array.newInstance(enumClass, componentCount);
								for (int i = 0; i < componentCount; i++) {
									if (array.get(i) instanceof Integer) {
										savedArray[i] = values[(Integer)array.get(i)];
									}
								}
								field.set(this, savedArray);
							} else {
								// toArray fills a new array of the declared component type, so the
								// field receives, say, a String[] rather than an Object[].
								field.set(
										this,
										array.toArray((Object[]) Array
												.newInstance(
														arrayComponentType,
														array.size())));
							}
						}
					} else if (List.class.isAssignableFrom(type)) {
						if (!allowsNull && !stateLoader.containsKey(name)) {
							throw new StateSaverException(
									"Missing required field " + name);
						}
						List<?> savedList = stateLoader.getSavedList(name);
						// The loaded list is kept only when it fits the declared field type.
						// Otherwise its elements are copied into a new instance of that type. This
						// requires an interface, which gets an ArrayList, or a concrete type with an
						// accessible no-argument constructor.
						if (savedList == null
								|| !type.isAssignableFrom(savedList.getClass())) {
							// For example, a field declared as LinkedList that loads an ArrayList
							// gets a new LinkedList holding the same elements.
							List list = type.isInterface() ? new ArrayList() : (List) type.newInstance();
							if (savedList != null) {
								list.addAll(savedList);
							}
							savedList = list;
						}
						field.set(this, savedList);
					} else if (Dictionary.class.isAssignableFrom(type)) {
						if (!allowsNull && !stateLoader.containsKey(name)) {
							throw new StateSaverException(
									"Missing required field " + name);
						}
						Dictionary savedDict = stateLoader
								.getSavedDictionary(name);
						if (savedDict == null) {
							// A missing optional dictionary is set to an empty Dictionary, so the
							// field is never left null by this branch.
							savedDict = new Dictionary();
						}
						field.set(this, savedDict);
					} else if (type == SparseIntArray.class) {
						// A fresh map is always built; if neither key array was saved, both counts
						// are 0 and the field gets an empty map.
						SparseIntArray sia = new SparseIntArray();
						Object[] keyArray = stateLoader.getSavedArray(name
								+ "(keys)");
						Object[] valueArray = stateLoader.getSavedArray(name
								+ "(values)");
						int numberOfKeys = keyArray == null ? 0
								: keyArray.length;
						int numberOfValues = valueArray == null ? 0
								: valueArray.length;
						// Keys and values are paired by index, so differing lengths mean the two
						// saved arrays do not belong together and loading stops.
						if (numberOfKeys != numberOfValues) {
							throw new StateSaverException(
									"Keys and values have different dimensions for "
											+ name);
						}
						for (int i = 0; i < numberOfKeys; i++) {
							sia.put((Integer) keyArray[i],
									(Integer) valueArray[i]);
						}
						field.set(this, sia);
					} else if (type == SparseArray.class) {
						SparseArray sa = new SparseArray();
						Object[] keyArray = stateLoader.getSavedArray(name
								+ "(keys)");
						Object[] valueArray = stateLoader.getSavedArray(name
								+ "(values)");
						int numberOfKeys = keyArray == null ? 0
								: keyArray.length;
						int numberOfValues = valueArray == null ? 0
								: valueArray.length;
						if (numberOfKeys != numberOfValues) {
							throw new StateSaverException(
									"Keys and values have different dimensions for "
											+ name);
						}
						// Each value is put as loaded, with no conversion of its type.
						for (int i = 0; i < numberOfKeys; i++) {
							sa.put((Integer) keyArray[i], valueArray[i]);
						}
						field.set(this, sa);
					} else {
						throw new StateSaverException("Unable to deserialize "
								+ name + " of type " + type);
					}
				}
				// Same upward walk as in saveState, which keeps the field order and keys matching.
				c = c.getSuperclass();
			}
		} catch (Exception e) {
			// Every failure, including the missing-field and dimension errors above, reaches the
			// caller wrapped with the runtime class name.
			throw new StateSaverException("Couldn't load "
					+ this.getClass().getName(), e);
		}
	}

	public byte[] toData() {
		try {
			// Encodes this object as the root of a property list, which runs saveState on it.
			return PLStateSaver.encodedDataWithRootObject(this);
		} catch (StateSaverException e) {
			// The error is logged and null returned, so callers must check the result for null.
			Log.e("Error serializing " + this.getClass().getName(), e);
			return null;
		}
	}

	/**
	 * The type parameter is unchecked: a decoded object of another class is not detected here and
	 * fails with a ClassCastException where the result is assigned.
	 */
	public static <T extends ReflectionPLSavable> T fromData(byte[] data) {
		T result = null;
		try {
			result = (T) PLStateLoader.decodeObjectWithData(data);
		} catch (StateSaverException e) {
			// Decoding errors are logged and turned into a null result instead of propagating.
			Log.e("Error loading", e);
			return null;
		}
		return result;
	}
}
