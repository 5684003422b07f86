/*
 * Static helpers for filtering, searching and rearranging collections and arrays. The three
 * predicate methods walk elements in iteration order, passing each element to a caller-supplied
 * Predicate along with a running index and a one-element stop flag that the predicate can set to
 * end the walk early. The array helpers find elements by equality or identity, swap elements, or
 * remove one by index. The two type helpers narrow a mixed collection to one class and return the
 * input list itself when every element already qualifies.
 */
package com.welronix.util;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

public class CollectionUtilities {

    /**
     * Removes failing elements in place, so the collection's iterator must support remove. The
     * index counts every visited position, including removed ones.
     */
    public static<T> void retainObjectsPassingTest(Collection<T> collection, Predicate<T> predicate) {
        if (collection == null) {
            return;
        }
        boolean[] stop = new boolean[] {false};
        int index = 0;
        for (Iterator<T> it = collection.iterator(); it.hasNext(); ) {
            T object = it.next();
            // The current element is kept or removed before the stop flag is read, so setting stop
            // still applies the result for that element and leaves all later elements untouched.
            if (!predicate.test(object, index, stop)) {
                it.remove();
            }
            if (stop[0]) {
                break;
            }
            index++;
        }
    }

    /**
     * A null collection gives null, and an empty one gives a new empty list. Matches are copied
     * into a new list in iteration order.
     */
    public static<T> List<T> objectsPassingTest(Collection<T> collection, Predicate<T> predicate) {
        if (collection == null) {
            return null;
        }
        boolean[] stop = new boolean[] {false};
        int index = 0;
        List<T> list = new ArrayList<T>();
        for (T object : collection) {
            if (predicate.test(object, index, stop)) {
                list.add(object);
            }
            if (stop[0]) {
                break;
            }
            index++;
        }
        return list;
    }

    public static<T> int indexOfObjectPassingTest(List<T> collection, Predicate<T> predicate) {
        if (collection == null) {
            return -1;
        }
        boolean[] stop = new boolean[] {false};
        int index = 0;
        for (T object : collection) {
            // The match test runs before the stop check, so a matching element wins even if the
            // predicate also set stop on it.
            if (predicate.test(object, index, stop)) {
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
     * Test applied to each element; setting stop[0] to true ends the iteration
     * after the current element.
     */
    public interface Predicate<T> {
        boolean test(T o, int index, boolean[] stop);
    }

    public static <T> boolean arrayContainsObjectEqualTo(T[] array, T object) {
        for (T element : array) {
            // Calls equals on each array element, so the array must hold no nulls.
            if (element.equals(object)) {
                return true;
            }
        }
        return false;
    }

    public static <T> boolean arrayContainsInstance(T[] array, T object) {
        for (T element : array) {
            if (object == element) {
                return true;
            }
        }
        return false;
    }

    /**
     * Leaves the array unchanged and returns false for a null array, an out-of-range index or
     * equal indices.
     */
    public static boolean swap(Object[] objects, int oneIndex, int otherIndex) {
        if ((objects != null) && (oneIndex >= 0) && (oneIndex < objects.length) && (otherIndex >= 0)
                && (otherIndex < objects.length) && (oneIndex != otherIndex)) {
            Object temp = objects[oneIndex];
            objects[oneIndex] = objects[otherIndex];
            objects[otherIndex] = temp;
            return true;
        }
        return false;
    }

    public static <T> int indexOfObjectEqualTo(T[] array, T object) {
        int length = array.length;
        for (int i = 0; i < length; i++) {
            if (ObjectUtil.isEqual(array[i], object)) {
                return i;
            }
        }
        return -1;
    }

    public static <T> int indexOfInstance(T[] array, T object) {
        int length = array.length;
        for (int i = 0; i < length; i++) {
            if (array[i] == object) {
                return i;
            }
        }
        return -1;
    }

    /**
     * The array must be non-empty and the index must be in range. copyOf keeps the first length-1
     * slots, and arraycopy then shifts the tail left by one. For [a,b,c,d] and index 1, the copy
     * is [a,b,c] and then [c,d] is moved to slot 1, giving [a,c,d]. Removing the last index needs
     * no shift.
     */
    public static <T> T[] removeObjectAtIndex(T[] objects, int index) {
        T[] newArray = Arrays.copyOf(objects, objects.length - 1);
        if (index != objects.length - 1) {
            System.arraycopy(objects, index + 1, newArray, index, newArray.length - index);
        }
        return newArray;
    }

    public static <T> T anyObjectInSet(Set<T> objects) {
        return anyObjectInSet(objects, null);
    }

    public static <T> T anyObjectInSet(Set<T> objects, T defaultValue) {
        if (objects == null || objects.size() == 0) {
            return defaultValue;
        }
        // The set's iteration order decides which element is returned.
        return objects.iterator().next();
    }

    public static <T> List<T> objectsOfType(Collection<? super T> collection, Class<T> type) {
        if (collection == null) {
            return null;
        }
        boolean consistent = true;
        for (Object o : collection) {
            if (!type.isInstance(o)) {
                consistent = false;
                break;
            }
        }
        // Returns the caller's own list through an unchecked cast, so later changes through either
        // reference affect both. Null elements fail isInstance, so they force a copy and are
        // dropped from it.
        if (consistent && collection instanceof List) {
            return (List<T>) collection;
        }
        List<T> results = new ArrayList<T>();
        for (Object o : collection) {
            if (type.isInstance(o)) {
                results.add(type.cast(o));
            }
        }
        return results;
    }

    public static <T> List<T> resetObjectsNotOfType(Collection<? super T> collection, Class<T> type) {
        if (collection == null) {
            return null;
        }
        boolean consistent = true;
        for (Object o : collection) {
            // Unlike objectsOfType, null elements do not force a copy here.
            if ((o != null) && !type.isInstance(o)) {
                consistent = false;
                break;
            }
        }
        if (consistent && collection instanceof List) {
            return (List<T>) collection;
        }
        List<T> results = new ArrayList<T>();
        for (Object o : collection) {
            if (type.isInstance(o)) {
                results.add(type.cast(o));
            } else {
                // Nulls keep the positions aligned. For [1, "x", 2] with Integer, the result is
                // [1, null, 2].
                results.add(null);
            }
        }
        return results;
    }
}
