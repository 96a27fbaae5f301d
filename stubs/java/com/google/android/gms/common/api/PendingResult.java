// Stand-in for Google Play services base (com.google.android.gms.common.api, not served here): a result that is
// delivered to its callback on the main thread once it is set.
package com.google.android.gms.common.api;

import android.os.Handler;
import android.os.Looper;

/** A result that may not be ready yet. */
public class PendingResult<R extends Result> {

    private final Handler handler = new Handler(Looper.getMainLooper());
    private R result;
    private ResultCallback<? super R> callback;

    /** A pending result that is already complete. */
    public static <R extends Result> PendingResult<R> completed(R result) {
        PendingResult<R> pending = new PendingResult<>();
        pending.setResult(result);
        return pending;
    }

    /** Completes the result; a callback already set is called on the main thread. */
    public synchronized void setResult(R result) {
        if (this.result != null) {
            return;
        }
        this.result = result;
        deliver();
    }

    /** The callback is called on the main thread when the result is ready (at once, posted, if it already is). */
    public synchronized void setResultCallback(ResultCallback<? super R> callback) {
        this.callback = callback;
        deliver();
    }

    private void deliver() {
        final R r = result;
        final ResultCallback<? super R> cb = callback;
        if (r == null || cb == null) {
            return;
        }
        callback = null;
        handler.post(new Runnable() {
            @Override
            public void run() {
                cb.onResult(r);
            }
        });
    }
}
