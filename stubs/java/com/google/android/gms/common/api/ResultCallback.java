// Stand-in for Google Play services base (com.google.android.gms.common.api, not served here).
package com.google.android.gms.common.api;

/** Receives a PendingResult's result on the main thread. */
public interface ResultCallback<R extends Result> {
    void onResult(R result);
}
