// Stand-in for Google Play services base (com.google.android.gms.common.api, not served here): names an API added
// to a GoogleApiClient.
package com.google.android.gms.common.api;

/** An API that a GoogleApiClient can be built with. */
public final class Api<O extends Api.ApiOptions> {

    /** Options an API is built with. */
    public interface ApiOptions {
        /** For APIs that take none. */
        final class NoOptions implements ApiOptions {
            private NoOptions() {
            }
        }
    }

    private final String name;

    public Api(String name) {
        this.name = name;
    }

    @Override
    public String toString() {
        return name;
    }
}
