package com.welronix.system.saving.propertylist;

import com.welronix.system.saving.StateSaverException;
import com.welronix.util.Dictionary;
import com.welronix.util.Log;
import com.welronix.util.Null;
import com.welronix.util.PropertyListWriter;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

/**
 * This is the State Saver used in the Property List serialization system.
 * It wraps a {@link Dictionary} and lets Concrete classes be serialized
 * to it.
 * 
 *@see PLSavable
 *
 */
public abstract class PLStateSaver extends Dictionary {

    /**
     * Writes the state of the supplied PLSavable and any PLSavables it
     * contains, directly or indirectly, to the specified stream.
     * 
     * @param root   the PLSavable to save
     * @param stream the stream to which to write
     * 
     * @throws IOException       if something happens while writing to the stream
     * @throws StateSaverException if something happens while saving the data
     */
    public static void encodeRootObjectToStream(PLSavable root, OutputStream stream) throws IOException, StateSaverException {
        // The constructor does all of the encoding, including conditional saves. write() only
        // serializes the result.
        RootStateSaver saver = new RootStateSaver(root);
        saver.write(stream);
    }
    /**
     * Returns the state of the supplied PLSavable and any PLSavables it
     * contains, directly or indirectly, as a byte array.
     * @param root   the PLSavable to save
     * @return the encoded data.
     * 
     * @throws StateSaverException if something happens while saving the data
     */
    public static byte[] encodedDataWithRootObject(PLSavable root) throws StateSaverException {
        RootStateSaver saver = new RootStateSaver(root);
        return saver.toByteArray();
    }

    /**
     * Every saver keeps its entries in a WriteOnceHashMap. Writing the same key twice throws
     * UnsupportedOperationException, and that includes reserved keys such as _uid or _class.
     */
    private PLStateSaver() {
        super(new WriteOnceHashMap());
    }

    /**
     * Saves the specified List to this PLStateSaver.  To catch
     * exceptions that occur while encoding the list, use
     * putEncodedList() instead of the deprecated putList().
     * 
     * @param key  The key under which to save the list
     * @param list The list to be saved
     * @throws StateSaverException if an error occurs while encoding the list.
     */
    public void putEncodedList(String key, List<?> list) throws StateSaverException {
        // A null list writes nothing, so the key is left out rather than mapped to null.
        if (list != null) {
            super.putList(key, encodeList(list));
        }
    }
    
    /**
     * @deprecated in favor of putEncodedList()
     */
    @Override
    @Deprecated
    public void putList(String key, List<?> list) {
        try {
            putEncodedList(key, list);
        } catch (StateSaverException e) {
            // The checked exception is wrapped because the overridden signature cannot declare it.
            throw new RuntimeException("An error occurred while encoding a List.  To catch this exception, use putEncodedList instead.",e);
        }
    }

    /**
     * Saves the specified Dictionary to this PLStateSaver.  Dictionaries
     * can be nested, and can contain PLSavables.  To catch exceptions that 
     * occur when encoding the dictionary, use putEncodedDictionary instead
     * of the deprecated putDictionary.
     * 
     * @param key The key under which to store the dictionary
     * @param dict The dictionary to be saved
     * 
     * @throws StateSaverException if an error occurs while encoding the dictionary
     */
    public void putEncodedDictionary(String key, Dictionary dict) throws StateSaverException {
        if (dict != null) {
            super.putDictionary(key, encodeMap(dict));
        }
    }
    
    /**
     * @deprecated in favor of putEncodedDictionary()
     */
    @Override
    @Deprecated
    public void putDictionary(String key, Dictionary dict) {
        try {
            putEncodedDictionary(key, dict);
        } catch (StateSaverException e) {
            throw new RuntimeException("An error occurred while encoding a Dictionary.  To catch this exception, use putEncodedDictionary instead.",e);
        }
    }
    /**
     * Saves the specified array to this PLStateSaver.
     * <p>
     * The array can contain primitive types, {@link Null}, maps, lists, arrays, and PLSavables.
     * @param key The key under which to save the array
     * @param array The array to be saved
     * @throws StateSaverException if an error occurs while encoding the array
     */
    public void putArray(String key, Object[] array) throws StateSaverException {
        if (array != null) {
            super.putList(key, encodeObjectArray(array));
        }
    }
    
    /**
     * Converts a list into plain property list values. PLSavables become full records or _uid
     * references through the root. null and Null become null, and nested containers recurse. Any
     * other type throws IllegalArgumentException, not StateSaverException.
     */
    private List<?> encodeList(List<?> list) throws StateSaverException {
        int len = list.size();
        List<Object> objects = new ArrayList<Object>(len);

        RootStateSaver root = getRootStateSaver();
        for (int i = 0; i < len; i++) {
            Object obj = list.get(i);
            if (obj instanceof PLSavable) {
                objects.add(root.encodeObject((PLSavable)obj));
            } else if (obj instanceof Boolean || obj instanceof Number || obj instanceof String || obj instanceof Date || obj instanceof byte[]) {
                objects.add(obj);
            } else if (obj instanceof List) {
                objects.add(encodeList((List)obj));
            } else if(obj instanceof Object[]) {
            	objects.add(encodeObjectArray((Object[])obj));
            } else if (obj instanceof Map) {
                objects.add(encodeMap((Map<?,?>)obj));
            } else if (obj == null || obj instanceof Null) {
                objects.add(null);
            } else {
            	throw new IllegalArgumentException("You cannot save objects that are not primitive type wrappers, Strings, Dates, or PLSavables, but element " + i + " of this vector is a " + obj.getClass() + " = " + obj);
            }
        }

        return objects;
    }
    
    /**
     * Uses the same element rules as encodeList, applied to an array.
     */
    private List<Object> encodeObjectArray(Object[] array) throws StateSaverException {
    	int len = array.length;
    	List<Object> objects = new ArrayList<Object>(len);
    	
    	RootStateSaver root = getRootStateSaver();
    	for(int i = 0; i < len; i++) {
    		Object obj = array[i];
    		if (obj instanceof PLSavable) {
                objects.add(root.encodeObject((PLSavable)obj));
            } else if (obj instanceof Boolean || obj instanceof Number || obj instanceof String || obj instanceof Date || obj instanceof byte[]) {
                objects.add(obj);
            } else if (obj instanceof List) {
                objects.add(encodeList((List<?>)obj));
            } else if(obj instanceof Object[]) {
            	objects.add(encodeObjectArray((Object[])obj));
            } else if (obj instanceof Map) {
                objects.add(encodeMap((Map<?,?>)obj));
            } else if (obj == null || obj instanceof Null) {
                objects.add(null);
            } else {
            	throw new IllegalArgumentException("You cannot save objects that are not primitive type wrappers, Strings, Dates, or PLSavables, but element " + i + " of this array is a " + obj.getClass() + " = " + obj);
            }
    	}
    	
    	return objects;
    }

    private Dictionary encodeMap(Map<?,?> map) throws StateSaverException {
        int len = map.size();
        Dictionary dict = new Dictionary(len);

        RootStateSaver root = getRootStateSaver();
        for (Object objKey : map.keySet()) {
            Object obj = map.get(objKey);

            // Keys are stringified, so a null key becomes "null" and two keys with the same string
            // form end up under the same name.
            String key = String.valueOf(objKey);
            
            if (obj instanceof PLSavable) {
                dict.put(escapeKey(key), root.encodeObject((PLSavable)obj));
            } else if (obj instanceof Boolean || obj instanceof Number || obj instanceof String || obj instanceof Date || obj instanceof byte[]) {
                dict.put(escapeKey(key), obj);
            } else if (obj instanceof List) {
                dict.put(escapeKey(key), encodeList((List<?>)obj));
            } else if (obj instanceof Object[]) {
                dict.put(escapeKey(key), encodeObjectArray((Object[])obj));
            } else if (obj instanceof Map) {
                dict.put(escapeKey(key), encodeMap((Map<?,?>)obj));
            } else if (obj == null || obj instanceof Null) {
                dict.put(escapeKey(key), null);
            } else {
            	throw new IllegalArgumentException("You cannot save objects that are not primitive type wrappers, Strings, Dates, or PLSavables, but the value paired with " + key + " of this dictionary is a " + obj.getClass() + " = " + obj);
            }
        }

        return dict;
    }
    
    // Prepend an underscore to any key which ends in _uid in order to reduce name collisions
    // with the automatically added _uid keys when saving ConcreteObjects.
    private String escapeKey(String key) {
    	// For example, "item_uid" is saved as "_item_uid" and "_uid" as "__uid". Other keys are
    	// left as they are.
    	if(key.endsWith("_uid")) {
    		return "_" + key;
    	} else {
    		return key;
    	}
    }

    /**
     * Saves a PLSavable.  If this PLSavable or any of objects contained
     * within it are saved multiple times, only one instance will
     * be saved.
     * 
     * @param key The key under which to save the PLSavable
     * @param savable The PLSavable to be saved.
     * @throws StateSaverException If an error occurs while encoding
     *  the PLSavable.
     */
    public void putSavable(String key, PLSavable savable) throws StateSaverException {
        if (savable != null) {
            // Writes either the object's full record or, if it was already encoded, a {_uid: id}
            // reference.
            super.putObject(key, getRootStateSaver().encodeObject(savable));
        }
    }

    /**
     * Conditionally save a PLSavable.  This object is saved only if
     * some other unconditional save causes this object to be saved.
     * 
     * @param key The key under which to save the PLSavable
     * @param savable The conditional PLSavable to be saved.
     */
    public void putConditionalSavable(String key, PLSavable savable) {
        // The savable is its own condition. It is written only if something else causes it to be
        // encoded before conditionals are processed.
        getRootStateSaver().registerConditionalSave(key, savable, savable, this);
    }

    /**
     * Conditionally save a PLSavable.  This object is saved only
     * if the specified conditional PLSavable is also saved.
     * 
     * @param key The key under which to save the PLSavable
     * @param savable The conditional PLSavable to be saved
     * @param conditional The PLSavable that must also be saved in order for
     *  the first PLSavable to be saved.
     */
    public void putSavableConditionalOn(String key, PLSavable savable, PLSavable conditional) {
        getRootStateSaver().registerConditionalSave(key, savable, conditional, this);
    }

    abstract RootStateSaver getRootStateSaver();

    /**
     * An internal method that converts the underlying stored data
     * into a byte array.  This assumes that the wrapped Dictionary
     * consists of primitive types only.
     *  
     * @return the encoded data.
     */
    protected byte[] toByteArray() {
        // On IOException this logs and returns null, so encodedDataWithRootObject can also return
        // null.
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        try {
			write(buffer);
		} catch (IOException e) {
			Log.tagE("PLStateSaver", "Got an IOException while writing to a byte array", e);
			return null;
		}
        return buffer.toByteArray(); 
    }
    
    /**
     * Writes the state stored in this PLStateSaver to a stream.  This
     * assumes that the wrapped Dictionary consists of primitive data only.
     * 
     * @param out the stream to which to write
     * @throws IOException is thrown if an exception occurs while writing
     *  to the stream
     */
    void write(OutputStream out) throws IOException {
        // storage must already hold only property list values, since PLSavables were replaced by
        // maps during encoding.
        PropertyListWriter.writeObjectToStream(storage, out);
    }

    /**
     * put rejects a repeated key and remove always throws, so a saver can only add entries.
     */
    private static class WriteOnceHashMap extends HashMap<String,Object> {
        @Override
        public Object put(String key, Object value) {
            if (containsKey(key)) {
                throw new UnsupportedOperationException("Key \"" + key + "\" cannot be written twice to this map.");
            }
            return super.put(key, value);
        }

        @Override
        public Object remove(Object key) {
            throw new UnsupportedOperationException("Elements cannot be removed from this map.");
        }
    }

    private static class ChildStateSaver extends PLStateSaver {
        private RootStateSaver root;

        public ChildStateSaver(PLSavable savable, RootStateSaver root) throws StateSaverException {
            // root must be set before saveState runs, because the object's putSavable and
            // conditional calls reach the root through getRootStateSaver.
            this.root = root;
            savable.saveState(this);
        }

        @Override
        public RootStateSaver getRootStateSaver() {
            return root;
        }
    }

    private static class RootStateSaver extends PLStateSaver {
        /**
         * This is an identity map, so two distinct objects that are equal are still saved as
         * separate records.
         */
        private Map<PLSavable, Integer> savedObjects;
        private List<ConditionalSave> conditionals;
        /**
         * IDs start at 1, so every ID is nonzero and negating it can mark a repeated reference.
         */
        private int objectIDCounter = 1;

        public RootStateSaver(PLSavable root) throws StateSaverException {
            // Both collections must exist before the root object is encoded, since its saveState
            // may register conditionals and nested savables.
            savedObjects = new IdentityHashMap<PLSavable, Integer>();
            conditionals = new ArrayList<ConditionalSave>();
            // The root object's record becomes this saver's storage, replacing the map made by the
            // superclass constructor.
            storage = encodeObject(root);
            // Conditionals run only after the unconditional graph is complete, so each condition
            // sees every object reached by normal saves.
            saveConditionals();
            // _ver lands in the root object's own record after its saveState, so the root object
            // must not write that key itself.
            putInt("_ver", 0);
        }
        
        /**
         * Returns the object's full record the first time it is seen, and a {_uid: id} map on
         * every later call.
         */
        public Map<String,Object> encodeObject(PLSavable object) throws StateSaverException {
            Integer objectID = savedObjects.get(object);

            if (null == objectID) {
                // The ID is recorded before saveState runs. An object that reaches itself through
                // its fields therefore gets a reference instead of recursing forever.
                objectID = objectIDCounter++;
                savedObjects.put(object, objectID);

                PLStateSaver saver = new ChildStateSaver(object, getRootStateSaver());
                // These are written after saveState, so a savable that sets _uid or _class itself
                // makes these puts throw.
                saver.putInt("_uid", objectID);
                Class<?> objectClass = object.getClass();
                saver.putString("_class", objectClass.getName());

                try {
                	if(saver.containsKey("_parent")) {
                		throw new StateSaverException("Cannot set the reserved value _parent in a PLSavable: " + objectClass);
                	}
                	
                    // If this object is an inner class (i.e. "class Foo { class Bar {} }") then save a reference
                    // to the owner object.
                	if(objectClass.isMemberClass() && !Modifier.isStatic(objectClass.getModifiers())) {
	                	Field[] fields = objectClass.getDeclaredFields();
	                	for(Field f : fields) {
	                		if(f.getName().startsWith("this$")) {
	                			f.setAccessible(true);
	                			saver.putSavable("_parent", (PLSavable)f.get(object));
	                			break;
	                		}
	                	}
	                	
	                	// A null owner is skipped by putSavable, so it also ends up here.
	                	if(!saver.containsKey("_parent")) {
	                		throw new StateSaverException("Could not find the owner of inner class: " + objectClass);
	                	}
                	}
                } catch(Exception e) {
                	throw new StateSaverException(e);
                }

                return saver.getStorage();
            } else {
            	int id = objectID;
            	// Example: an object first saved with _uid 3 comes back as {_uid: -3} on its
            	// second and later references. Its full record keeps 3.
            	if(id > 0) {
		            // We've already seen this object; negate its ID to mark it
		            // as referenced more than once.
		            objectID = -id;
		            savedObjects.put(object, objectID);
            	}
                return Collections.singletonMap("_uid", objectID);
            }
        }

        private void saveConditionals() throws StateSaverException {
            // size() is re-read on each pass, so conditionals registered while saving a
            // conditional are handled too. An entry already checked is not revisited if a later
            // one saves its condition object.
            for (int i = 0; i < conditionals.size(); i++) {
                ConditionalSave conditional = conditionals.get(i);
                conditional.saveIfNecessary(this);
            }
        }

        private void registerConditionalSave(String key, PLSavable value, PLSavable conditional, PLStateSaver container) {
            conditionals.add(new ConditionalSave(key, value, conditional, container));
        }

        @Override
        public RootStateSaver getRootStateSaver() {
            return this;
        }

        private static class ConditionalSave {
            String key;
            PLSavable value;
            PLSavable conditional;
            PLStateSaver container;

            private ConditionalSave(String key, PLSavable value, PLSavable conditional, PLStateSaver container) {
                this.key = key;
                this.value = value;
                this.conditional = conditional;
                this.container = container;
            }
            
            private void saveIfNecessary(RootStateSaver root) throws StateSaverException {
                // containsKey is true once the object has been encoded at all, whether as a record
                // or as a reference.
                if (root.savedObjects.containsKey(conditional)) {
                    container.putSavable(key, value);
                }
            }
        }
    }
}
