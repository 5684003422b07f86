/*
 * Wraps a Dictionary so it can be the root object of a saved-state archive, and converts
 * dictionaries to and from bytes. toData wraps the dictionary and encodes it. fromData decodes the
 * archive and unwraps the dictionary. If the archive decode throws, it parses the same bytes as a
 * plain property list instead. The loader constructor leaves the field unset, so
 * initWithStateLoader must run after it to fill it.
 */
package com.welronix.pbachallenge.gameservices;

import com.welronix.system.saving.StateSaverException;
import com.welronix.system.saving.propertylist.PLSavable;
import com.welronix.system.saving.propertylist.PLStateLoader;
import com.welronix.system.saving.propertylist.PLStateSaver;
import com.welronix.util.Dictionary;
import com.welronix.util.Log;
import com.welronix.util.PropertyList;

import java.io.IOException;

public class DictionaryWrapper implements PLSavable {
	private Dictionary dictionary;
	
	public DictionaryWrapper (Dictionary dict) {
		this.dictionary = dict;
	}

	public DictionaryWrapper (PLStateLoader loader) {
		// We don't need to do anything here; it's overwritten by initWithStateLoader.
	}

	public void saveState (PLStateSaver saver) throws StateSaverException {
		// The key "dictionary" must match the one read back in initWithStateLoader.
		saver.putEncodedDictionary("dictionary", dictionary);
	}

	public void initWithStateLoader (PLStateLoader loader)	throws StateSaverException {
		dictionary = loader.getSavedDictionary("dictionary");		
	}
	
	public static Dictionary fromData (byte[] data) {
		if (data == null) {
			return null;
		}
		// Uses the whole array, with no delegate and no primitive wrapping, so a root that is not
		// a wrapper gives null.
		return fromData(data, data.length, null, false);
	}
	
	public static Dictionary fromData (byte[] data, int length, PLStateLoader.Delegate delegate, boolean wrapPrimitives) {
		// An empty array returns null before any decode is tried.
		if (data == null || data.length == 0) {
			return null;
		}
		try {
			Object rootObject = PLStateLoader.decodeObjectWithData(data, 0, length, delegate);
			if (rootObject instanceof DictionaryWrapper) {
				return ((DictionaryWrapper)rootObject).dictionary;
			}
			else {
				// With wrapPrimitives set, a non-wrapper root such as a string comes back as a
				// one-entry dictionary under the key "root".
				if (wrapPrimitives && rootObject != null) {
					return Dictionary.dictionaryWithObjectsAndKeys(rootObject, "root");
				}
				return null;
			}
		} catch (StateSaverException e) {
			Log.w("Couldn't load as saved state archive, trying as property list. (" + e + ")");
			// If the property list parse fails, its error is printed and the method falls through
			// to return null.
			try {
				PropertyList list = new PropertyList(data, length, false);
				Object rootObject = list.getRootObject();
				if (rootObject instanceof Dictionary) {
					return (Dictionary) rootObject;
				}
			} catch (IOException e2) {
				e2.printStackTrace();
			}
		}
		return null;
	}
	
	public static byte[] toData (Dictionary dict) throws StateSaverException {
		return PLStateSaver.encodedDataWithRootObject(new DictionaryWrapper(dict));
	}

}
