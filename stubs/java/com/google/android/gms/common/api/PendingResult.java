/*
 * Stand-in for com.google.android.gms.common.api.PendingResult: the answer of a Google API call,
 * either waited for with await() or delivered to a ResultCallback on the main thread. The
 * stand-in APIs compute their answers locally (see internal.LocalPendingResult).
 */
package com.google.android.gms.common.api;

public abstract class PendingResult<R extends Result> {

    /**
     * Blocks until the result is ready and returns it.
     */
    public abstract R await();

    /**
     * Delivers the result to the callback on the main thread once it is ready.
     */
    public abstract void setResultCallback(ResultCallback<? super R> callback);
}
