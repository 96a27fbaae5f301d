// Stand-in for Google Play services base (com.google.android.gms.common.api, not served here).
package com.google.android.gms.common.api;

/** The result of an API call. */
public interface Result {
    Status getStatus();
}
