/*
 * Maps keys to weakly held values: the backing HashMap stores a KeyedWeakReference per key, which
 * carries its key and owning map and is registered with one static queue. A daemon thread started
 * by the static initializer takes each collected reference off that queue and removes its entry,
 * provided the key still maps to that same reference. Most accesses to the backing map synchronize
 * on the map object itself, the lock the cleanup thread also takes. The entry, key and value views
 * and the direct iterator work on copies taken under that lock and skip values already collected.
 */
package com.welronix.util;

import java.lang.ref.ReferenceQueue;
import java.lang.ref.WeakReference;
import java.util.AbstractCollection;
import java.util.ArrayList;
import java.util.AbstractSet;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Set;

/**
 * This is a HashMap that keeps weak references to the values and removes them
 * if they've been collected. Unlike {@link java.util.WeakHashMap}, the references are not to
 * the keys, but to the values, i.e. the values may be removed, even though some external
 * reference to the key remains.
 *
 */
public class WeakValueHashMap<K, V> implements Iterable<V>, Map<K, V>
{
    /**
     * Shared by all instances; references reach their map through the parent field.
     */
    private static ReferenceQueue refQueue = new ReferenceQueue();
    private HashMap<K, KeyedWeakReference<K, V>> container;
    /**
     * Created lazily by entrySet(); the key and value views iterate through it.
     */
    private Set<Entry<K, V>> entrySet = null;
    private Set<K> keySet;
    private Collection<V> values;
    
    /**
     * Create a HashMap that keeps weak references to its values.
     */
    public WeakValueHashMap()
    {
        container = new HashMap<K, KeyedWeakReference<K, V>>();
    }
    
    /**
     * Create a HashMap that keeps weak references to its values. 
     * @param size The initial capacity of the HashMap.
     */
    public WeakValueHashMap(int size)
    {
        container = new HashMap<K, KeyedWeakReference<K, V>>(size);
    }
    
    /**
     * Return an iterator over all the values in the map that have not been collected.
     */
    public Iterator<V> iterator() 
    {
        final Iterator<KeyedWeakReference<K, V>> referenceIterator;
        synchronized (container)
        {
            // Copies the references under the lock so the walk is unaffected by later puts or
            // cleanups.
            referenceIterator = new ArrayList<KeyedWeakReference<K, V>>(container.values()).iterator();
        }
        return new Iterator<V>() {

            private V next;
            
            {
                this.computeNext();
            }
            
            private void computeNext()
            {
                next = null;
                // Skips cleared references; holding next strongly keeps it alive until it is
                // returned.
                while (next == null && referenceIterator.hasNext())
                {
                    WeakReference<V> ref = referenceIterator.next();
                    next = ref.get();
                }
            }
            
            public boolean hasNext() {
               return next != null;
            }

            public V next() {
                if (next != null)
                {
                    V result = next;
                    computeNext();
                    return result;
                }
                else
                {
                    throw new NoSuchElementException("No more elements in iterator");
                }
            }

            public void remove() {
                throw new UnsupportedOperationException("Removing while iterating is unsupported.");
            }
            
        };
    }

    public V get(Object key)
    {
        synchronized (container)
        {
            KeyedWeakReference<K, V> ref = container.get(key);
            if (ref != null)
            {
                V value = ref.get();
                if (value == null)
                {
                    // Drops a collected entry at once; when its reference later reaches the queue,
                    // the cleanup thread finds the key no longer maps to it and leaves the map
                    // alone.
                    container.remove(key);
                }
                return value;
            }
            else
            {
                return null;
            }
        }
    }

    public V put(K key, V value)
    {
    	KeyedWeakReference<K, V> ref;
        synchronized (container)
        {
            // A fresh reference replaces any old one, so cleanup of the old one will not remove
            // this entry.
            ref = container.put(key, new KeyedWeakReference<K, V>(key, value, refQueue, this));
        }
        if (ref != null)
        {
            // Read outside the lock; yields null if the old value was already collected.
            return ref.get();
        }
        else
        {
            return null;
        }
    }

    public V remove(Object key)
    {
    	KeyedWeakReference<K, V> ref;
        synchronized (container)
        {
            ref = container.remove(key);
        }
        if (ref != null)
        {
            return ref.get();
        }
        else
        {
            return null;
        }
    }
    
    public int size()
    {
        // Counts entries whose values were collected but not yet removed, so it can exceed the
        // number of live values.
        return container.size();
    }

	public void clear() {
		synchronized(container) {
			container.clear();
		}
	}

	/**
	 * This method is synchronized within WeakValueHashMap, but it is possible that the
	 * value will be collected between this call and the next call the get.
	 */
	public boolean containsKey(Object key) {
		synchronized(container) {
			KeyedWeakReference<K, V> ref = container.get(key);
			return (ref != null && ref.get() != null);
		}
	}

	/**
	 * See the warning for containsKey.
	 */
	public boolean containsValue(Object value) {
		if (value == null)
			return false;
		
		synchronized(container) {
			for (Entry<K, KeyedWeakReference<K, V>> entry : container.entrySet()) { 
				if (value.equals(entry.getValue().get()))
					return true; 
			}
			return false;
		}
	}

	public Set<Entry<K, V>> entrySet() {
		if (entrySet == null) {
			entrySet = new WeakHashMapSet();
		}
		return entrySet;
	}

	public boolean isEmpty() {
		synchronized (container) {
			return container.isEmpty();
		} 
	}

	public Set<K> keySet() {
		if (keySet == null) {
			// The view's iterator reads the entrySet field directly, so it must exist first.
			entrySet(); // Create the EntrySet
			keySet = new AbstractSet<K>() {

				@Override
				public Iterator<K> iterator() {
					return new Iterator<K>() {

						Iterator<Entry<K, V>> baseIterator = entrySet.iterator();
						
						public boolean hasNext() {
							return baseIterator.hasNext();
						}

						public K next() {
							return baseIterator.next().getKey();
						}

						public void remove() {
							// Delegates to the entry iterator, which throws
							// UnsupportedOperationException.
							baseIterator.remove();
						}};
				}

				@Override
				public int size() {
					// Uses the map size, which includes collected entries not yet removed, so it
					// can differ from the number of keys iterated.
					return WeakValueHashMap.this.size();
				}};
		}
		return keySet;
	}

	/**
	 * Each put takes the lock separately, so another thread can observe a partial copy.
	 */
	public void putAll(Map<? extends K, ? extends V> m) {
		for (Entry<? extends K, ? extends V> entry : m.entrySet()) {
			put(entry.getKey(), entry.getValue());
		}
	}

	public Collection<V> values() {
		if (values == null) {
			entrySet(); // Create the EntrySet
			values = new AbstractCollection<V>() {

				@Override
				public Iterator<V> iterator() {
					return new Iterator<V>() {

						Iterator<Entry<K, V>> baseIterator = entrySet.iterator();
						
						public boolean hasNext() {
							return baseIterator.hasNext();
						}

						public V next() {
							return baseIterator.next().getValue();
						}

						public void remove() {
							baseIterator.remove();
						}};
				}

				@Override
				public int size() {
					return WeakValueHashMap.this.size();
				}};
		}
		return values;
	}

	/**
	 * Entry view built on snapshots of the backing map; each entry returned holds its value
	 * strongly.
	 */
	private class WeakHashMapSet extends AbstractSet<Entry<K, V>> {

		@Override
		public Iterator<Entry<K, V>> iterator() {
			return new Iterator<Entry<K, V>>() {
				
				private Entry<K, V> next;
				
				Iterator<Entry<K, KeyedWeakReference<K, V>>> baseIterator;
				{
					// The base iterator walks a copy taken under the container's lock, the same
					// lock the cleanup thread takes before removing an entry.
					synchronized(container) {
						baseIterator = new ArrayList<Entry<K, KeyedWeakReference<K, V>>>(container.entrySet()).iterator();
					}
					computeNext();
				}
				
				public boolean hasNext() {
					return next != null;
				}

				private void computeNext()
				{
					next = null;
					synchronized(container) {
						while (baseIterator.hasNext() && next == null)
						{
							Entry<K, KeyedWeakReference<K, V>> entry = baseIterator.next();
							KeyedWeakReference<K, V> ref = entry.getValue();
							// Get a strong reference as soon as possible.
							V value = ref.get();
							if (value != null) {
								// The wrapper takes the key from the reference and the strong
								// value just read.
								next = new MapEntryWrapper(ref._key, value);
							}
						}
					}
				}
				public Entry<K, V> next() {
					Entry<K, V> n = next;
					if (n != null)
					{
						// Looks ahead before returning so hasNext can answer from next alone.
						computeNext();
						return n;
					} else
					{
						throw new NoSuchElementException();
					}
				}

				public void remove() {
					throw new UnsupportedOperationException();
				}};
		}

		@Override
		public int size() {
			return WeakValueHashMap.this.size();
		}
		
	}
	
	/**
	 * Entry handed out by the iterators; it keeps a strong value, so it stays usable even after
	 * the map's reference is cleared.
	 */
	private class MapEntryWrapper implements Entry<K, V> {

		K key;
		V value;
		
		public MapEntryWrapper(K key, V value) {
			this.key = key;
			this.value = value;
		}
		
		public K getKey() {
			return key;
		}

		public V getValue() {
			return value;
		}

		public V setValue(V value) {
			V oldValue = this.value;
			this.value = value;
			synchronized(container) {
				// Stores a new reference under the lock, replacing whatever the key mapped to at
				// that moment.
				container.put(key, new KeyedWeakReference<K, V>(this.key, value, refQueue, WeakValueHashMap.this));
			}
			return oldValue;
		}
		
	}
	
    private static class KeyedWeakReference<K, V> extends WeakReference<V> {
        WeakValueHashMap<K, V> parent;
        /**
         * Held strongly so the cleanup thread knows which entry to remove after the value is gone.
         */
        K _key;
        
        public KeyedWeakReference(K key, V referent, ReferenceQueue<? super V> q, WeakValueHashMap<K, V> theParent)
        {
            super(referent, q);
            parent = theParent;
            _key = key;
        }

    }
    
    static {
        // One daemon thread serves all maps; refQueue.remove() blocks until a reference is
        // enqueued.
        Thread cleanup = new Thread(new Runnable() {
            public void run() {
                while (true)
                {
                    try
                    {
                        while (true)
                        {
                            @SuppressWarnings("unchecked")
                            KeyedWeakReference<Object, Object> ref = 
                                (KeyedWeakReference<Object, Object>) refQueue.remove();
                            WeakValueHashMap<Object, Object> map = ref.parent;
                            HashMap<Object, KeyedWeakReference<Object, Object>> container = map.container; 
                            Object key = ref._key;
                            // Only remove the entry if it still holds the collected reference
                            synchronized (container)
                            {
                            	if (container.get(key) == ref)
                            		container.remove(key);
                            }
                            
                        }
                    }
                    catch (InterruptedException e)
                    {
                        // Keep waiting for collected references
                    }
                }
            }
        }, "WeakValueHashMap cleanup thread");
        // As a daemon it does not keep the JVM running.
        cleanup.setDaemon(true);
        cleanup.start();
    }

}
