package com.welronix.util;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * A Map that combines multiple Maps together to a single Map. The combined map is not modifiable.
 * 
 * Each Map added to the MergedMap must have the same types for its keys and values
 * 
 * When looking up a key, a value that is not a Map is returned from the first source that contains it,
 * unless a Map value was found for that key in an earlier source. Map values found for the same key in
 * several sources are themselves combined into a MergedMap.
 *
 * Since the type for values is not known, the user is responsible for casting the values appropriately.
 *
 * @param <K> the key type, common for all maps
 * @param <V> the value type, common for all maps
 */
public class MergedMap <K,V> implements Map<K, V> {
	/**
	 * Earlier sources take priority in get. The varargs constructor keeps the given array, not a
	 * copy.
	 */
	private Map<K, V>[] sources;
	public MergedMap(Map<K,V>... sources) {
		this.sources = sources;
	}
	public MergedMap(Collection<Map<K,V>> sources) {
	    this.sources = sources.toArray(new Map[sources.size()]);
	}
	@Override
	public void clear() {
		// Drops the list of sources. The source maps themselves are left unchanged.
		sources = new Map[0];
	}
	@Override
	public boolean containsKey(Object key) {
		for (Map<K,V> source : sources) {
			if (source.containsKey(key)) {
				return true;
			}
		}
		return false;
	}
	@Override
	public boolean containsValue(Object value) {
		for (Map<K,V> source : sources) {
			if (source.containsValue(value)) {
				return true;
			}
		}
		return false;
	}
	@Override
	public Set<Entry<K, V>> entrySet() {
		// Entries are gathered from every source without merging, so a key present in several
		// sources can appear more than once.
		Set<Entry<K, V>> entries = new HashSet<Entry<K,V>>();
		for (Map<K,V> source : sources) {
			entries.addAll(source.entrySet());
		}
		return Collections.unmodifiableSet(entries);
	}
	@Override
	public V get(Object key) {
		// The first non-Map value wins unless a Map was already found for the key. After that,
		// later non-Map values are ignored. A key present with a null value returns null at once.
		List<Map> subMaps = null;
		for (Map<K,V> source : sources) {
			if (source.containsKey(key)) {
				V result = source.get(key);
				if (result instanceof Map) {
					if (subMaps == null) {
						subMaps = new ArrayList<Map>();
					}
					subMaps.add((Map)result);
				}
				else if (subMaps == null) {
					return result;
				}
			}
		}
		if (subMaps == null) {
			return null;
		}
		else if (subMaps.size() == 1) {
			// A single Map is returned as is. Several are wrapped in a new MergedMap on every
			// call.
			return (V)subMaps.get(0);
		}
		else {
			Map<Object,Object>[] submaps = new Map[subMaps.size()];
			subMaps.toArray(submaps);
			return (V)new MergedMap(submaps);
		}
	}
	@Override
	public boolean isEmpty() {
		for (Map<K,V> source : sources) {
			if (!source.isEmpty()) {
				return false;
			}
		}
		return true;
	}
	@Override
	public Set<K> keySet() {
		Set<K> keys = new HashSet<K>();
		for (Map<K,V> source : sources) {
			keys.addAll(source.keySet());
		}
		return Collections.unmodifiableSet(keys);
	}
	@Override
	public V put(K key, V value) {
		throw new UnsupportedOperationException("Cannot put items into a merged map.");
	}
	@Override
	public void putAll(Map<? extends K, ? extends V> map) {
		throw new UnsupportedOperationException("Cannot put items into a merged map.");
	}
	@Override
	public V remove(Object key) {
		throw new UnsupportedOperationException("Cannot put items into a merged map.");
	}
	@Override
	public int size() {
		// Counts distinct keys and rebuilds the key set on every call.
		return keySet().size();
	}
	@Override
	public Collection<V> values() {
		// Goes through get, so there is one value per key and nested Maps come back merged, unlike
		// entrySet.
		Collection<V> values = new ArrayList<V>();
		for (K key : keySet()) {
			values.add(get(key));
		}
		return Collections.unmodifiableCollection(values);
	}

    
}
