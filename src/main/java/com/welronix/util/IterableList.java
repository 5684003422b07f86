package com.welronix.util;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.ListIterator;
import java.util.NoSuchElementException;
import java.util.function.Predicate;
import java.util.function.UnaryOperator;

/**
 * A list that implements Iterable.  The public safeEnumerate method lets you iterate over the elements in an array.  If you use safeEnumerate
 * instead of iterator, you MUST call finishIteration() when you are done iterating over the list.
 *
 */
public class IterableList<T> extends ArrayList<T>
{
    /**
     * Returns one shared, permanently empty list per class. It is created on first request under
     * the zeroLists lock, so repeated calls give the same instance.
     */
    public static <T> IterableList<T> getZeroList(Class<? extends T> counterpartClass)
    {
        synchronized (zeroLists) {
            ZeroList list = zeroLists.get(counterpartClass);
            if (list == null) {
                list = new ZeroList(counterpartClass);
                zeroLists.put(counterpartClass, list);
            }
            return list;
        }
    }

    private static final HashMap<Class<?>, ZeroList<?>> zeroLists = new HashMap<Class<?>, IterableList.ZeroList<?>>();
    /**
     * Adding or replacing throws. Removals report no change and clear does nothing; remove(int)
     * always throws, since every index is out of range.
     */
    private static final class ZeroList<T> extends IterableList<T>
    {
        public ZeroList(Class<? extends T> zClass)
        {
            super(zClass);
        }

        @Override
        public boolean add( Object object )
        {
            throw new UnsupportedOperationException();
        }

        @Override
        public void add( int location, Object object )
        {
            throw new UnsupportedOperationException();
        }

        @Override
        public T set( int location, Object object )
        {
            throw new UnsupportedOperationException();
        }

        @Override
        public boolean addAll( Collection collection )
        {
            throw new UnsupportedOperationException();
        }

        @Override
        public boolean addAll( int location, Collection collection )
        {
            throw new UnsupportedOperationException();
        }

        @Override
        public T remove( int location )
        {
            throw new IndexOutOfBoundsException( "ZERO_LIST has nothing in it, so " + location + "is out of bounds" );
        }

        @Override
        public void clear()
        {
            // no op
        }

        @Override
        public boolean remove( Object object )
        {
            return false;
        }

        @Override
        public boolean removeAll( Collection collection )
        {
            return false;
        }

        @Override
        public boolean retainAll( Collection collection )
        {
            return false;
        }

    }
    
    private final FastIteratorImplementation currentIterator;
    private final Class<? extends T> myClass;

    /**
     * Holds a snapshot array of the list for enumeration. One instance serves every enumeration,
     * and enumerationCount tracks how many are still in use.
     */
    private class FastIteratorImplementation implements FastIterator<T>
    {
        private T[] arrayCache;
        private boolean invalidated;
        private int enumerationCount;

        @SuppressWarnings("unchecked")
        private FastIteratorImplementation()
        {
            // Array.newInstance with myClass gives a real array of that component type, so get()
            // can return it as T[]. It is sized exactly, so toArray fills it in place.
            arrayCache = (T[]) Array.newInstance(myClass, size());
            toArray(arrayCache);
        }

        public T[] get()
        {
            return arrayCache;
        }
        
        /**
         * Every safeEnumerate must be matched by one call here. If calls are missed, the count
         * stays positive and each recopy allocates a fresh array.
         */
        public void finishIteration()
        {
            enumerationCount--;
        }

        @SuppressWarnings("unchecked")
        private void recopy()
        {
            int size = size();

            // If an enumeration is still outstanding, or the size doesn't match,
            // create a new array...otherwise we will clobber somebody else's
            // junk
            if ( enumerationCount > 0 || arrayCache.length != size )
                arrayCache = (T[]) Array.newInstance(myClass, size );

            toArray(arrayCache);
            invalidated = false;
        }
    }

    public static interface FastIterator<T>
    {
        public T[] get();

        public void finishIteration();
    }

    public static interface IterableListIterator<T> extends Iterator<T>
    {
        public void finishIteration();
    }

    /**
     * Iterates over a snapshot, so the list may change during iteration, including through
     * remove(), without changing which elements are visited.
     */
    private class IteratorImplementation implements IterableListIterator<T>
    {
        FastIterator<T> safeIterator;
        T[] array;
        int increment;
        int nextIndex;
        int indexAdjust;

        T lastObject;

        /**
         * Holds one enumeration from safeEnumerate. It is released by finishIteration, or
         * automatically once next returns the last element. On an empty list next is never
         * reached, so finishIteration must be called explicitly.
         */
        public IteratorImplementation(boolean isReverse)
        {
            safeIterator = safeEnumerate();
            array = safeIterator.get();
            indexAdjust = 0;
            if ( isReverse )
            {
                nextIndex = array.length - 1;
                increment = -1;
            }
            else
            {
                nextIndex = 0;
                increment = 1;
            }
        }

        /**
         * A second call does nothing, so the automatic release in next is never counted twice.
         */
        public void finishIteration()
        {
            if ( safeIterator != null )
            {
                safeIterator.finishIteration();
                safeIterator = null;
            }
        }

        /**
         * The snapshot index of lastObject is nextIndex - increment, and indexAdjust shifts it to
         * the live list. Running forward, after next returns snapshot[2], removing targets 2 and
         * sets indexAdjust to -1, so removing snapshot[3] next targets 3 - 1 = 2. A stale estimate
         * falls back to a search in remove(Object, int).
         */
        public void remove()
        {
            // Look back in the array and find out where our object once was
            // and then remove it
            IterableList.this.remove( lastObject, nextIndex - increment + indexAdjust );

            // When running forward, later elements have shifted down by one
            if ( increment > 0 )
            {
                indexAdjust--;
            }
        }

        public boolean hasNext()
        {
            if ( safeIterator == null || nextIndex < 0 || nextIndex >= array.length )
            {
                return false;
            }

            return true;
        }

        public T next()
        {
            if ( safeIterator == null || nextIndex < 0 || nextIndex >= array.length )
            {
                // docs say throw an exeception in this case
                throw new NoSuchElementException( "You iterated off the end of an array." );
            }

            lastObject = array[nextIndex];
            nextIndex += increment;

            // Releases the enumeration as soon as the last element is handed out, so a loop run to
            // the end need not call finishIteration.
            if ( !hasNext() )
            {
                finishIteration();
            }

            return lastObject;
        }
    }

    public IterableList(Class<? extends T> counterpartClass) {
        super();
        myClass = counterpartClass;
        // The snapshot starts valid; for the collection constructor it already holds the initial
        // elements.
        currentIterator = new FastIteratorImplementation();
    }

    public IterableList(int capacity, Class<? extends T> counterpartClass) {
        super(capacity);
        myClass = counterpartClass;
        currentIterator = new FastIteratorImplementation();
    }

    public IterableList(Collection<T> collection, Class<? extends T> counterpartClass) {
        super(collection);
        myClass = counterpartClass;
        currentIterator = new FastIteratorImplementation();
    }

    /**
     * Get an enumeration of the elements in the IterableList. If this method is called,
     * finishIteration MUST be called when you are done iterating over the list.
     * @return A FastIterator object that iterates over the elements in the list.
     */
    public FastIterator<T> safeEnumerate()
    {
        // The array is recopied only if the list changed since the last snapshot.
        if ( currentIterator.invalidated )
        {
            currentIterator.recopy();
        }

        // Count outstanding enumerations so recopy won't overwrite an array still in use
        currentIterator.enumerationCount++;

        return currentIterator;
    }
    
    public IterableListIterator<T> iterator()
    {
        return new IteratorImplementation( false );
    }
    
    public IterableListIterator<T> reverseIterator()
    {
        return new IteratorImplementation( true );
    }

    @Override
    public ListIterator<T> listIterator()
    {
        // List iterators are refused; iteration goes through the snapshot iterators above.
        throw new UnsupportedOperationException("Use iterator instead of ListIterator");
    }
    
    @Override
    public ListIterator<T> listIterator( int idx )
    {
        throw new UnsupportedOperationException("Use iterator instead of ListIterator");
    }
    
    /**
     * Returns null for an empty list, which cannot be told apart from a null last element.
     */
    public T last() {
        if (isEmpty()) {
            return null;
        }
        return get(size() - 1);
    }

    @Override
    public boolean add( T object )
    {
        // Every mutation marks the snapshot stale; the conditional overrides below do so only when
        // the list actually changed.
        currentIterator.invalidated = true;
        return super.add(object);
    }

    @Override
    public void add( int location, T object )
    {
        currentIterator.invalidated = true;
        super.add(location, object);
    }
    
    @Override
    public void clear()
    {
        currentIterator.invalidated = true;
        super.clear();
    }

    @Override
    public boolean remove( Object object )
    {
        if ( super.remove(object) ) {
            currentIterator.invalidated = true;
            return true;
        }
        return false;
    }

    @Override
    public T remove( int location )
    {
        currentIterator.invalidated = true;
        return super.remove( location );
    }

    /**
     * Tries to remove object from location. If not possible then search for correct location.
     *
     * @param obj Object which we want to remove
     * @param idx Estimated (probably correct) index of object
     * @return true if successfully removed
     */
    public boolean remove( Object obj, int idx )
    {
        // Fast path when idx still holds an equal object. A negative idx makes get throw, and a
        // null element at idx matches a null obj. Otherwise the first equal element
        // anywhere is removed.
        if ( idx < size() )
        {
            if ( get(idx) == null ? obj == null : get(idx).equals(obj) )
            {
                currentIterator.invalidated = true;
                remove( idx );
                return true;
            }
        }

        return remove( obj );
    }
    
    @Override
    public T set( int location, T object )
    {
        currentIterator.invalidated = true;
        return super.set( location, object );
    }
    
    @Override
    public boolean addAll( Collection<? extends T> collection )
    {
        if ( super.addAll(collection) ) {
            currentIterator.invalidated = true;
            return true;
        }
        return false;
    }

    @Override
    public boolean addAll( int location, Collection<? extends T> collection )
    {
        if ( super.addAll(location, collection) ) {
            currentIterator.invalidated = true;
            return true;
        }
        return false;
    }

    @Override
    public boolean removeAll( Collection<?> collection )
    {
        if ( super.removeAll(collection) ) {
            currentIterator.invalidated = true;
            return true;
        }
        return false;
    }

    @Override
    public boolean retainAll( Collection<?> collection )
    {
        if ( super.retainAll(collection) ) {
            currentIterator.invalidated = true;
            return true;
        }
        return false;
    }

    @Override
    public void sort( Comparator<? super T> comparator )
    {
        currentIterator.invalidated = true;
        super.sort( comparator );
    }

    @Override
    public boolean removeIf( Predicate<? super T> filter )
    {
        if ( super.removeIf(filter) ) {
            currentIterator.invalidated = true;
            return true;
        }
        return false;
    }

    @Override
    public void replaceAll( UnaryOperator<T> operator )
    {
        currentIterator.invalidated = true;
        super.replaceAll( operator );
    }
}
