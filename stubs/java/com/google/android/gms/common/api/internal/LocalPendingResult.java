/*
 * Helper of the Play services stand-ins (no counterpart in the real library): a PendingResult
 * whose result is computed here on the device, once, either in the thread that calls await() or
 * on the main thread just before a ResultCallback gets it.
 */
package com.google.android.gms.common.api.internal;

import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.ResultCallback;

import java.util.concurrent.Callable;

public final class LocalPendingResult<R extends Result> extends PendingResult<R> {

    private final Callable<R> computation;
    private final R failure;
    private R result;

    /**
     * failure is the result given when the computation throws.
     */
    public LocalPendingResult(Callable<R> computation, R failure) {
        this.computation = computation;
        this.failure = failure;
    }

    @Override
    public synchronized R await() {
        if (result == null) {
            try {
                result = computation.call();
            } catch (Exception e) {
                result = failure;
            }
        }
        return result;
    }

    @Override
    public void setResultCallback(final ResultCallback<? super R> callback) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                callback.onResult(await());
            }
        });
    }
}
