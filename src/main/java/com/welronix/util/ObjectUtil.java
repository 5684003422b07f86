/*
 * Null-aware helpers for equality, null checks, picking the first non-null value, short class
 * names and ordering by nullness.
 */
package com.welronix.util;

public class ObjectUtil
{
    /**
     * Parses as (a == null) == (b == null), so values of different nullness fail before equals,
     * and equals is only called on a non-null a; isEqual(null, null) is true.
     */
    public static boolean isEqual(Object a, Object b)
    {
        return a == null == (b == null) && (a == null || a.equals(b));
    }

    public static boolean hasNull(Object... objects)
    {
        for (Object o : objects)
        {
            if (o == null)
            {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns null when every argument is null or when none is passed.
     */
    public static <T> T firstNonNull(T... objects)
    {
        for (T o : objects)
        {
            if (o != null)
            {
                return o;
            }
        }
        return null;
    }

    public static String getShortClassName(Object o) {
        if (o != null) {
            return getShortClassName(o.getClass());
        } else {
            return "NULL";
        }
    }

    /**
     * Keeps only the text after the last dot of Class.getName, so a nested class keeps its
     * Outer$Inner form.
     */
    public static String getShortClassName(Class<? extends Object> clazz) {
        String name = clazz.getName();
        int dot = name.lastIndexOf(".");
        if (dot >= 0) {
            name = name.substring(dot + 1);
        }
        return name;
    }

    /**
     * Compare two values by nullness only, ordering non-null values first.
     * @param a first value
     * @param b second value
     * @return -1 if only a is non-null, 1 if only b is non-null, 0 otherwise
     */
    public static int compareForNull(Object a, Object b) {
        if (a == null || b == null) {
            if (a == null && b == null) {
                return 0;
            } else {
                if (a != null) {
                    return -1;
                } else {
                    return 1;
                }
            }
        }
        return 0;
    }
}
