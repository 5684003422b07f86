/*
 * Callback that takes one argument of type T1 and returns nothing.
 */
package com.welronix.util;

public interface RunnableWith1Parameter<T1> {

    public void run(T1 param1);
}
