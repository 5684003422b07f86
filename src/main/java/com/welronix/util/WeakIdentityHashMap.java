package com.welronix.util;

import java.lang.ref.Reference;
import java.lang.ref.ReferenceQueue;
import java.lang.ref.WeakReference;
import java.util.ConcurrentModificationException;
import java.util.Iterator;
import java.util.Map;
import java.util.NoSuchElementException;

/**
 * A hash map with these properties:
 * <ul>
 * <li>keys are held with weak references, which means that they can go away at any time, then you will not be able to find the corresponding
 * value, but you also won't have a memory leak,</li>
 * <li>uses identity rather than the equals method to see if two keys are equal,</li>
 * <li>null keys are not supported; putting a null key throws an IllegalArgumentException.</li>
 * </ul>
 * 
 * @param <K>
 *            the type of keys maintained by this map
 * @param <V>
 *            the type of mapped values
 */
public class WeakIdentityHashMap<K, V> implements Iterable<Map.Entry<K, V>> {
    /**
     * Must be a power of two, because indexForHash masks with length - 1.
     */
    private static final int INITIAL_BUCKET_COUNT = 16;

    private WeakEntry[] buckets;
    private int size;
    private int maxThreshold;
    private int minThreshold;
    private ReferenceQueue<K> cleanupQueue;
    private int modCount;

    /**
     * Construct a WeakIdentityHashMap with an initial bucket count of 16.
     */
    public WeakIdentityHashMap() {
        clear();
        modCount = 0;
    }

    /**
     * With 16 buckets, max is 12 and min is 4. Growing happens above max, and shrinking below min.
     */
    private void calculateThreshold() {
        maxThreshold = buckets.length * 3 / 4;
        minThreshold = buckets.length / 4;
    }

    /**
     * @return the quality of the bucket distribution. A perfect distribution (hash codes are different enough that there are never collisions)
     *         gives a value of 1.0. The worse the distribution is, the lower the value goes.
     */
    protected float hashQuality() {
        // Occupied buckets divided by entries. For example, 8 entries spread over 8 buckets give
        // 1.0, and 8 entries in 2 buckets give 0.25.
        if (size == 0) {
            return 1;
        }

        int hits = 0;
        for (int i = 0; i < buckets.length; i++) {
            if (buckets[i] != null) {
                hits++;
            }
        }
        return (float) hits / size;
    }

    /**
     * @return the fraction of buckets in the hash table that are not empty.
     */
    protected float fillRate() {
        int hits = 0;
        for (int i = 0; i < buckets.length; i++) {
            if (buckets[i] != null) {
                hits++;
            }
        }
        return (float) hits / buckets.length;
    }

    /**
     * @return the number of entries in the biggest hash table bucket.
     */
    protected int maxBucketSize() {
        int maxSize = 0;
        for (WeakEntry e : buckets) {
            int i = 0;
            while (e != null) {
                e = e.next;
                i++;
            }
            if (i > maxSize) {
                maxSize = i;
            }
        }
        return maxSize;
    }

    /**
     * @return the number of entries in the specified bucket.
     */
    protected int sizeOfBucket(int bucketIndex) {
        WeakEntry e = buckets[bucketIndex];
        int i = 0;
        while (e != null) {
            e = e.next;
            i++;
        }

        return i;
    }

    @SuppressWarnings("unchecked")
    private void setCapacity(int capacity) {
        // size is rebuilt from the entries whose key is still alive. Each such entry is relinked
        // at the head of its new bucket.
        WeakEntry[] oldBuckets = buckets;
        size = 0;

        if (!MathUtilities.isPowerOfTwo(capacity)) {
            throw new IllegalArgumentException();
        }

        buckets = new WeakIdentityHashMap.WeakEntry[capacity];

        for (int bucket = 0, bucketCount = oldBuckets.length; bucket < bucketCount; bucket++) {
            WeakEntry e = oldBuckets[bucket];
            while (e != null) {
                Object key = e.get();
                WeakEntry next;

                next = e.next;
                if (key != null) {
                    size++;
                    e.setBucketIndex(indexForHash(key));
                } else {
                    // Dropped entries are marked unlinked, so a later remove() from the cleanup
                    // queue does nothing and does not decrement size again.
                    e.bucketIndex = -1;
                }

                e = next;
            }
        }

        calculateThreshold();
    }

    private void grow() {
        setCapacity(buckets.length * 2);
    }

    private void shrink() {
        // Never shrinks below 16 buckets.
        if (buckets.length >= 32) {
            setCapacity(buckets.length / 2);
        }
    }

    /**
     * The hash function used to calculate bucket indexes.
     * 
     * @param key
     *            the key to hash
     * @return the hash code calculated for this map
     */
    protected int hash(Object key) {
        // Multiplying by a large odd constant spreads the identity hash across the bits.
        int hash = System.identityHashCode(key);
        hash = 0x9e3779b9 * hash;
        return hash;
    }

    /**
     * Example: with 16 buckets, the index is the scrambled hash & 15.
     */
    private int indexForHash(Object key) {
        return indexForHash(hash(key), buckets.length);
    }

    private WeakEntry findForKey(int bucketIndex, Object key) {
        WeakEntry e = buckets[bucketIndex];

        while (e != null) {
            // Entries whose key has been collected are dropped on the way
            Object k = e.get();
            if (k == key) {
                return e;
            } else if (k == null) {
                // remove() leaves e.next intact, so the walk continues past it.
                e.remove();
            }

            e = e.next;
        }
        return null;
    }

    /**
     * @return the value associated with the given key present in this hash map, null if the specified key has no value.
     * @param key
     *            the key for which the value is requested
     */
    public V get(Object key) {
        if (key == null) {
            return null;
        }

        // clean() bumps modCount, so even get() while iterating makes the iterator throw
        // ConcurrentModificationException.
        clean();
        WeakEntry mapping = findForKey(indexForHash(key), key);
        if (mapping == null) {
            return null;
        } else {
            return mapping.value;
        }
    }

    /**
     * Set the value for the specified key.
     * 
     * @param key
     *            the key of the mapping
     * @param value
     *            the value of the mapping
     * 
     * @return the old value, if present, or null
     */
    public V put(K key, V value) {
        if (key == null) {
            throw new IllegalArgumentException();
        }

        clean();

        int bucket = indexForHash(key);
        Object bucketValue;

        WeakEntry mapping = findForKey(bucket, key);

        if (mapping != null) {
            bucketValue = mapping.value;
            mapping.value = value;
        } else {
            bucketValue = null;
            // The WeakEntry constructor links itself into the bucket and increments size.
            mapping = new WeakEntry(key, value, bucket);
        }

        // Checked after insertion, so with 16 buckets the 13th entry causes growth to 32.
        if (size > maxThreshold) {
            grow();
        }

        return (V) bucketValue;
    }

    /**
     * Remove the value for the specified key.
     * 
     * @param key
     *            the key of the mapping
     * 
     * @return the old value, if present, or null
     */
    public V remove(K key) {
        if (key == null) {
            return null;
        }

        clean();

        int bucket = indexForHash(key);
        Object bucketValue;

        if (buckets[bucket] == null) {
            bucketValue = null;
        } else {
            WeakEntry mapping = findForKey(bucket, key);

            if (mapping != null) {
                mapping.remove();
                // remove() only unlinks the entry, so its value is still readable here.
                bucketValue = mapping.value;
            } else {
                bucketValue = null;
            }
        }

        return (V) bucketValue;
    }

    /**
     * @return the number of elements currently in the map.
     */
    public int size() {
        return size;
    }

    /**
     * Clears the hash map of all entries.
     */
    @SuppressWarnings("unchecked")
    public void clear() {
        // A new queue is created so that references queued for discarded entries are never polled
        // against the new buckets.
        cleanupQueue = new ReferenceQueue<K>();
        buckets = new WeakIdentityHashMap.WeakEntry[INITIAL_BUCKET_COUNT];
        size = 0;
        calculateThreshold();
        modCount++;
    }

    private void clean() {
        while (true) {
            // An entry may already have been unlinked by findForKey or the iterator; remove()
            // returns false for it, and size is unchanged.
            Reference<? extends K> r = cleanupQueue.poll();
            if (r == null) {
                break;
            }
            ((WeakEntry) r).remove();
        }

        if (size < minThreshold) {
            shrink();
        }

        modCount++; // Increment the mutation count at this point, since
        // changes from the cleanup queue are (usually) not otherwise
        // in sync.
    }

    /**
     * @return a string representation of the hash map.
     */
    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("{");

        for (WeakEntry entry : buckets) {
            while (entry != null) {
                // Entries whose key was collected are unlinked as they are met.
                if (entry.toString(sb)) {
                    sb.append(", ");
                } else {
                    entry.remove();
                }
                entry = entry.next;
            }
        }

        // A length above 1 means at least one entry was appended along with its trailing ", ".
        if (sb.length() > 1) {
            sb.delete(sb.length() - 2, sb.length()); // Remove the last ", "
        }
        sb.append("}");
        return sb.toString();
    }

    @Override
    public Iterator<Map.Entry<K, V>> iterator() {
        return new Iterator<Map.Entry<K, V>>() {
            int bucketIndex = 0;
            WeakEntry next;
            WeakEntry removable;
            int expectedModCount = modCount;
            // Holds the next key strongly between hasNext() and next(), so it cannot be collected
            // in between.
            K nextKey;

            @Override
            public boolean hasNext() {
                return findNext();
            }

            @Override
            public Map.Entry<K, V> next() {
                if (!findNext()) {
                    throw new NoSuchElementException();
                }

                // StrongEntry keeps the key reachable for as long as the caller holds the entry.
                StrongEntry nextEntry = new StrongEntry(next);
                removable = next;
                next = next.next;
                nextKey = null; // So that findNext will search again for the
                // next key
                return nextEntry;
            }

            private boolean findNext() {
                if (modCount != expectedModCount) {
                    throw new ConcurrentModificationException();
                }
                if (nextKey != null) {
                    return true;
                }

                while (next == null && bucketIndex < buckets.length) {
                    next = buckets[bucketIndex++];
                }
                if (next == null) {
                    return false;
                }

                // Find one with a non-null key
                while (next != null && (nextKey = next.get()) == null) {
                    // This unlink does not change modCount, so iteration stays valid.
                    next.remove();
                    next = next.next;
                }
                if (nextKey == null) {
                    // The entry we had on deck was garbage collected
                    // Try again
                    return findNext();
                } else {
                    return true;
                }
            }

            @Override
            public void remove() {
                if (removable == null) {
                    throw new IllegalStateException();
                }
                // Both counts move together, so this iterator stays valid and any other iterator
                // throws.
                if (removable.remove()) {
                    modCount++;
                    expectedModCount++;
                }
                removable = null;
            }
        };
    }

    /**
     * Requires bucketsLength to be a power of two. The low bits of the hash select the bucket.
     */
    protected int indexForHash(int hash, int bucketsLength) {
        return hash & (bucketsLength - 1);
    }

    /**
     * A WeakEntry extends WeakReference so that its key is held with a weak reference. This means that the key can be garbage collected, at
     * which point the entry is added to the cleanup queue, after which we can lazily remove the entry from the map.
     */
    private class WeakEntry extends WeakReference<K> implements Map.Entry<K, V> {
        V value;
        int bucketIndex;
        WeakEntry next, prev;

        public WeakEntry(K key, V value, int bucketIndex) {
            super(key, cleanupQueue);
            size++;
            this.value = value;
            setBucketIndex(bucketIndex);
        }

        /**
         * Prepends this entry to the bucket's chain. The caller must already have unlinked it from
         * any previous chain.
         */
        public void setBucketIndex(int bucketIndex) {
            this.bucketIndex = bucketIndex;

            if (buckets[this.bucketIndex] != null) {
                buckets[this.bucketIndex].prev = this;
            }
            next = buckets[this.bucketIndex];
            buckets[this.bucketIndex] = this;
            prev = null;
        }

        @Override
        public String toString() {
            Object k = get();
            if (k == null) {
                return "(gone)";
            } else {
                return k + "=" + value;
            }
        }

        /**
         * @param sb
         *            the buffer to which the key/value pair is appended.
         * 
         * @return true if the key for this entry was present and was appended, false if the key is gone.
         */
        public boolean toString(StringBuilder sb) {
            Object k = get();
            if (k == null) {
                return false;
            } else {
                sb.append(k);
                sb.append("=");
                sb.append(value);
                return true;
            }
        }

        /**
         * @return true if this entry was present and was removed.
         */
        public boolean remove() {
            // A negative bucketIndex means the entry is already unlinked, so a repeated remove is
            // a no-op.
            if (bucketIndex < 0) {
                return false;
            }
            size--;

            if (next != null) {
                next.prev = prev;
            }
            if (prev != null) {
                prev.next = next;
            } else {
                buckets[bucketIndex] = next;
            }

            bucketIndex = -1;
            return true;
        }

        @Override
        public K getKey() {
            return get();
        }

        @Override
        public V getValue() {
            return value;
        }

        @Override
        public V setValue(V newValue) {
            V oldValue = this.value;
            this.value = newValue;
            return oldValue;
        }
    }

    /**
     * Entry handed out by the iterator. It keeps a strong key copy while reading and writing the
     * value through the live weak entry.
     */
    private class StrongEntry implements Map.Entry<K, V> {
        private K strongKey;
        private WeakEntry entry;

        public StrongEntry(WeakEntry e) {
            strongKey = e.getKey();
            entry = e;
        }

        @Override
        public K getKey() {
            return strongKey;
        }

        @Override
        public V getValue() {
            return entry.getValue();
        }

        @Override
        public V setValue(V value) {
            return entry.setValue(value);
        }
    }
}
