// Stand-in for Google Play services common.data (not served here): an object that can give a copy that outlives its buffer.
package com.google.android.gms.common.data;

public interface Freezable<T> {
    T freeze();

    boolean isDataValid();
}
