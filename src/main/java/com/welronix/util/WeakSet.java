/*
 * Keeps a set of weakly held elements by storing HashedReference wrappers in a HashSet, each
 * carrying its referent's hash and comparing by the referent's equals. Most lookups and mutators
 * build a wrapper and synchronize on the set. Each wrapper is registered with one static queue; a
 * daemon thread started by the static initializer takes collected references from it, counts them
 * against the owning set under that set's lock, and purges dead entries from time to time. size
 * and isEmpty read the HashSet directly, so they include entries whose referents are gone but not
 * yet purged.
 */
package com.welronix.util;

import java.lang.ref.Reference;
import java.lang.ref.ReferenceQueue;
import java.lang.ref.WeakReference;
import java.lang.reflect.Array;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

/**
 * A set that keeps weak references to its elements. 
 * Elements may disappear by other threads during the execution of a method.
 * 
 * @param <E> element type
 *
 */
public class WeakSet<E> implements Set<E> {

    /**
     * Wrappers stay here after their referent is collected until a purge or toArray removes them.
     */
    private HashSet<HashedReference<E>> container;
    
    /**
     * Shared by every WeakSet; each reference finds its owning set through its parent field.
     */
    private static final ReferenceQueue weakSetQueue = new ReferenceQueue();
    
    // The number of references that we believe are dead.  This is only approximate. 
    private int dead = 0;
    
    public WeakSet()
    {
        container = new HashSet<HashedReference<E>>();
    }
    
    public synchronized boolean add(E e) {
        return container.add(new HashedReference<E>(e, this));
    }

    public synchronized boolean addAll(Collection<? extends E> c) {
        boolean changed = false;
        for (E e: c)
        {
            changed = container.add(new HashedReference<E>(e, this)) || changed;
        }
        return changed;
    }

    public synchronized void clear() {
        container.clear();
    }

    @SuppressWarnings("unchecked")
    public synchronized boolean contains(Object o) {
        // The probe wrapper matches a stored one by cached hash and referent equality.
        return container.contains(new HashedReference(o, this));
    }

    public boolean containsAll(Collection<?> c) {
        for (Object o: c)
        {
            if (!contains(o))
            {
                return false;
            }
        }
        return true;
    }

    public boolean isEmpty() {
        return container.isEmpty();
    }

    /**
     * Walks the live HashSet without locking, skipping wrappers whose referent is gone; the found
     * element is held strongly until next() returns it.
     */
    public Iterator<E> iterator() {
        return new Iterator<E>()
        {
            private E next;
            Iterator<HashedReference<E>> wrappedIterator = container.iterator();
            
            {
                // Prefetches so hasNext only has to test next.
                findNext();
            }
            
            private void findNext()
            {
                next = null;
                while (wrappedIterator.hasNext() && next == null)
                {
                    next = wrappedIterator.next().get();
                }
            }
            
            public boolean hasNext() {
                return next != null;
            }

            public E next() {
                E result = next;
                findNext();
                return result;
            }

            public void remove() {
                throw new UnsupportedOperationException();
            }};
    }

    @SuppressWarnings("unchecked")
    public synchronized boolean remove(Object o) {
        return container.remove(new HashedReference(o, this));
    }

    public boolean removeAll(Collection<?> c) {
        boolean removed = false;
        for (Iterator<?> i = c.iterator(); i.hasNext(); )
        {
            Object o = i.next();
            // remove runs first, so every element of c is tried even after a success.
            if (remove(o) || removed)
            {
                removed = true;
            }
        }
        return removed;
    }

    public synchronized boolean retainAll(Collection<?> c) {
        // Copies to an array so entries can be removed during the loop. A cleared entry yields
        // null, so it is dropped unless c reports containing null.
        Object[] elements = container.toArray();
        boolean removed = false;
        for (Object object: elements)
        {
            Reference ref = (Reference) object;
            if (!c.contains(ref.get()))
            {
                container.remove(ref);
                removed = true;
            }
        }
        return removed;
    }

    public int size() {
        return container.size();
    }

    public Object[] toArray() {
    	Object result[];
    	int size;
    	int newSize;
    	synchronized (this) {
    		// The size and the fill run under the same lock, so only dead entries dropped by
    		// toArray(T[]) can shrink the count.
    		size = container.size();
    		result = new Object[size];
    		// Dead references are dropped from the container while filling the array
    		toArray(result);
    		newSize = container.size();
    	}
    	
    	if (newSize < size)
    	{
    		Object array[] = new Object[newSize];
    		System.arraycopy(result, 0, array, 0, newSize);
    		return array;
    	}
    	else
    	{
    		return result;
    	}
    }

    /**
     * A new array of the same component type is allocated when the caller's array is too small. Dead
     * entries are removed as they are met, which lets toArray() detect and trim the shortfall.
     */
    public <T extends Object> T[] toArray(T[] a) {
        synchronized(this) {
            Object elements[] = container.toArray();
            if (a.length < elements.length)
            {
                a = (T[]) Array.newInstance(a.getClass().getComponentType(), elements.length);
            }
            int n = 0;
            Reference<T> ref;
            T obj;
            for (Object element: elements)
            {
            	ref = (Reference<T>)element;
            	obj = ref.get();
            	if (obj != null)
            	{
                    a[n++] = obj;
            	}
            	else
            	{
            		container.remove(ref);
            	}
            }
            // A full pass has removed each dead entry it met, so the cleaner's count starts over.
            dead = 0;
            return a;
        }
    }

    /**
     * Called by the cleaner thread while it holds this set's lock; walks a copy because it removes
     * from the HashSet.
     */
    private void cleanDeadEntries()
    {
    	Object[] elements = container.toArray();
    	Reference<E> ref;
    	for (Object element: elements)
    	{
    		ref = (Reference<E>)element;
    		if (ref.get() == null)
    		{
    			container.remove(ref);
    		}
    	}
    	dead = 0;
    }
    
    private static class HashedReference<E> extends WeakReference<E> {

        int hash;
        private WeakSet<E> parent;
        
        public HashedReference(E referent, WeakSet<E> theParent)
        {
            super(referent, weakSetQueue);
            parent = theParent;
            // The hash is cached because the referent is unavailable once collected, and the entry
            // must still be found in its bucket to be removed.
            hash = referent.hashCode();
        }
        
        @Override
        public int hashCode() {
            return hash;
        }
        
        @Override
        public boolean equals(Object object) {
            if (object instanceof HashedReference<?>)
            {
                E element = get();
                Object otherElement = ((HashedReference<?>)object).get();
                if (element != null)
                {
                    return element.equals(otherElement);
                }
                else
                {
                    // With both referents gone null == null matches, so a cleared wrapper still
                    // equals itself and HashSet.remove can find it.
                    return element == otherElement;
                }
            }
            return false;
        }
    }
    
    static {
        // One daemon thread serves all instances; remove() on the queue blocks until the collector
        // enqueues a reference.
        Thread cleaner = new Thread(new Runnable() {
            public void run() {
                while (true)
                {
                    try
                    {
                        while (true)
                        {
                            @SuppressWarnings("unchecked")
                            HashedReference<Object> ref = (HashedReference<Object>) weakSetQueue.remove();
                            WeakSet<Object> set = ref.parent;
                            synchronized (set)
                            {
                            	set.dead++;
                            	// Purge once the notices exceed the entries still live, so a set of 4
                            	// entries is swept on the 3rd notice. The counter is reset by
                            	// every sweep and by toArray.
                            	if (set.dead > set.container.size() - set.dead)
                            	{
                            		set.cleanDeadEntries();
                            	}
                            }
                        }
                    }
                    catch (InterruptedException e)
                    {
                        // Keep waiting for collected references
                    }
                }
            }
        }, "WeakSet cleanup thread");
        // As a daemon it does not keep the JVM running.
        cleaner.setDaemon(true);
        cleaner.start();
    }
    
}
