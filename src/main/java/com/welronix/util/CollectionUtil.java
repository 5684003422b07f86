package com.welronix.util;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

public class CollectionUtil {
    /**
     * Compares by identity, so an equal but distinct object is not found.
     */
    public static <T> boolean arrayContainsInstance(T[] array, T object) {
        for (T element : array) {
            if (element == object) {
                return true;
            }
        }
        return false;
    }

    public static <T> int indexOfInstance(T[] array, T object) {
        for (int i = 0, end = array.length; i < end; i++) {
            if (array[i] == object) {
                return i;
            }
        }
        return -1;
    }

    public static <T> boolean arrayContainsObjectEqualTo(T[] array, T object) {
        for (T element : array) {
            // Calls equals on each element, so the array must not contain null; object itself may
            // be null.
            if (element.equals(object)) {
                return true;
            }
        }
        return false;
    }

    public static boolean swap(Object[] array, int index1, int index2) {
        // Returns false and leaves the array unchanged for a null array, an index out of range, or
        // equal indices.
        if (array == null || index1 < 0 || index1 >= array.length || index2 < 0 || index2 >= array.length || index1 == index2) {
            return false;
        }

        Object swap = array[index1];
        array[index1] = array[index2];
        array[index2] = swap;

        return true;
    }

    /**
     * Returns the index of the first object in <code>array</code> that is equal
     * to <code>object</code>. Equality is determined by
     * {@link ObjectUtil#isEqual(Object, Object)}.
     *
     * @param array
     *            an array of objects
     * @param object
     *            the objects that array's elements will be compared to
     * @return the index that <code>object</code> is first found at, or -1 if
     *         the object isn't in the array
     */
    public static <T> int indexOfObjectEqualTo(T[] array, T object) {
        for (int i = 0, length = array.length; i < length; i++) {
            if (ObjectUtil.isEqual(array[i], object)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Returns a copy of the array without the object at a certain index. If
     * the array does not have an object at <code>index</code>, an
     * <code>ArrayIndexOutOfBoundsException</code> is raised.
     *
     * @param array
     *            an array of objects
     * @param index
     *            the index to remove an object from
     * @return a new array without the removed object
     */
    public static <T> T[] removeObjectAtIndex(T[] array, int index) {
        // Arrays.copyOf keeps the runtime component type of array, which is what makes the cast to
        // T[] below hold. It also already drops the last element.
        Object[] newArray = Arrays.copyOf(array, array.length - 1);
        if (index != array.length - 1) {
            // Shifts the elements after index left by one. Removing index 1 from [a,b,c,d,e]
            // copies c,d,e into positions 1..3, giving [a,c,d,e].
            System.arraycopy(array, index + 1, newArray, index, newArray.length - index);
        }
        return (T[]) newArray;
    }

    /**
     * An interface to test with the {@link CollectionUtil#objectsPassingTest}
     * and {@link CollectionUtil#indexOfObjectPassingTest} methods.
     *
     * @param <T>
     *            the type of objects to test
     */
    public static interface Predicate<T> {
        /**
         * Test whether an object passes this predicate.
         *
         * @param a
         *            the object to test
         * @param index
         *            the index of the object in the collection being iterated
         * @param stop
         *            a boolean array of length 1 that can be set to
         *            <code>true</code> to stop the iteration. No objects
         *            after this one will be tested.
         * @return whether the object should be included in the result
         */
        boolean test(T a, int index, boolean[] stop);
    }

    public static <T> int indexOfObjectPassingTest(List<T> array, Predicate<T> test) {
        if (array == null) {
            return -1;
        }
        boolean[] stop = new boolean[] { false };
        int index = 0;
        // A passing element is returned even if the test also set stop; stop is only checked after
        // a failing element.
        for (T element : array) {
            if (test.test(element, index, stop)) {
                return index;
            }
            if (stop[0]) {
                break;
            }
            index++;
        }
        return -1;
    }

    /**
     * Get the elements of a collection passing a certain test. Elements are
     * tested until the test sets its stop flag, and all passing elements are
     * included in the result.
     *
     * @param collection
     *            the collection of items to test. If null, <code>null</code>
     *            will be returned.
     * @param test
     *            the test to perform on each element of the collection
     * @return a list of objects passing the test, or <code>null</code> if
     *         <code>collection</code> is null.
     */
    public static <T> List<T> objectsPassingTest(Collection<T> collection, Predicate<T> test) {
        if (collection == null) {
            return null;
        }

        boolean[] stop = new boolean[] { false };
        List<T> results = new ArrayList<T>();
        int index = 0;
        for (T a : collection) {
            // An element that passes and sets stop is still included; nothing after it is tested.
            if (test.test(a, index, stop)) {
                results.add(a);
            }
            if (stop[0]) {
                break;
            }
            index++;
        }
        return results;
    }

    /**
     * Returns a List containing all elements of <code>collection</code> of type
     * <code>T</code>. If <code>collection</code> is a List that only contains
     * objects of class <code>T</code>, <code>collection</code> will be returned.
     *
     * @param <T>
     *            the return type
     * @param collection
     *            the collection to search
     * @param cls
     *            the type of objects desired
     * @return a List of elements in <code>collection</code> that are
     *         instances of <code>cls</code>, or <code>null</code> if
     *         <code>collection</code> is null.
     */
    public static <T> List<T> objectsOfType(Collection<? super T> collection, Class<T> cls) {
        if (collection == null) {
            return null;
        }

        // first, determine if there are any objects that should be filtered
        boolean doFilter = false;
        // isInstance is false for null, so null elements force a filtered copy and are left out of
        // it.
        for (Object a : collection) {
            if (!cls.isInstance(a)) {
                doFilter = true;
                break;
            }
        }

        // if not, just return the collection if it is a List, otherwise fall
        // through and copy its elements to an array list
        if (!doFilter && collection instanceof List) {
            // The caller gets the same list, not a copy, so changes made through the result affect
            // collection. The unchecked cast holds because every element passed isInstance.
            return (List<T>) collection;
        }

        List<T> results = new ArrayList<T>();
        for (Object a : collection) {
            if (cls.isInstance(a)) {
                results.add(cls.cast(a));
            }
        }
        return results;
    }

    public static <T> Iterable<T> iterable(final Iterator<T> iterator) {
        // Every call to iterator() hands out the same iterator, so the result can be looped over
        // only once; a second loop sees no elements.
        return () -> iterator;
    }
}
