// Stand-in for Google Play Games services' AnnotatedData: a loaded value.
package com.google.android.gms.games;

public abstract class AnnotatedData<T> {
	public abstract T get();
}
