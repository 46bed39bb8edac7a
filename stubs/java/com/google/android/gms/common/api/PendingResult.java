/*
 * Stand-in for PendingResult of Google Play services, which no served package provides: the
 * result of a call that is handed to its callback on the main thread, after the caller returns.
 */
package com.google.android.gms.common.api;

import android.os.Handler;
import android.os.Looper;

public abstract class PendingResult<R extends Result> {

    /** The result, once it is there. The stand-in APIs know it at once. */
    public abstract R await();

    public void setResultCallback(final ResultCallback<R> callback) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                callback.onResult(await());
            }
        });
    }
}
