// Stand-in for Google Play services common.data (not served here): copies a buffer's entries out (frozen) and releases the buffer.
package com.google.android.gms.common.data;

import java.util.ArrayList;

public final class DataBufferUtils {

    private DataBufferUtils() {
    }

    public static <T, E extends Freezable<T>> ArrayList<T> freezeAndClose(DataBuffer<E> buffer) {
        ArrayList<T> list = new ArrayList<T>(buffer.getCount());
        try {
            for (E entry : buffer) {
                list.add(entry.freeze());
            }
        } finally {
            buffer.release();
        }
        return list;
    }
}
