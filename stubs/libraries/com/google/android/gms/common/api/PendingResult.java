// Stand-in for Google Play services common.api (not served here): a result already known, delivered to a callback on the main looper or returned by await.
package com.google.android.gms.common.api;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.TimeUnit;

public final class PendingResult<R extends Result> {

    private final R result;

    public PendingResult(R result) {
        this.result = result;
    }

    /** Posts callback.onResult on the main looper, as the library delivers its callbacks on the UI thread. */
    public void setResultCallback(final ResultCallback<? super R> callback) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                callback.onResult(result);
            }
        });
    }

    /** The answer is computed up front, so this returns at once. */
    public R await(long time, TimeUnit unit) {
        return result;
    }
}
