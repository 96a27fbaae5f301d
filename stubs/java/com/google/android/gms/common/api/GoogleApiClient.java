// Stand-in for Google Play services base (com.google.android.gms.common.api, not served here): a client for the
// in-app stand-in APIs. Connecting always succeeds (nothing outside the app is reached).
package com.google.android.gms.common.api;

import android.content.Context;
import android.support.v4.app.FragmentActivity;

import com.google.android.gms.common.ConnectionResult;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** The entry point to the Play services APIs added with the Builder. */
public class GoogleApiClient {

    /** Told when connecting failed (never here). */
    public interface OnConnectionFailedListener {
        void onConnectionFailed(ConnectionResult result);
    }

    private final List<Api<?>> apis;
    private boolean connected;

    GoogleApiClient(List<Api<?>> apis) {
        this.apis = Collections.unmodifiableList(apis);
    }

    public boolean hasApi(Api<?> api) {
        return apis.contains(api);
    }

    public void connect() {
        connected = true;
    }

    public void disconnect() {
        connected = false;
    }

    public boolean isConnected() {
        return connected;
    }

    /** Builds a client. */
    public static final class Builder {
        private final List<Api<?>> apis = new ArrayList<>();
        private boolean autoManage;

        public Builder(Context context) {
            if (context == null) {
                throw new NullPointerException("Null context is not permitted.");
            }
        }

        public Builder addApi(Api<?> api) {
            if (api == null) {
                throw new NullPointerException("Api must not be null");
            }
            apis.add(api);
            return this;
        }

        /** The client connects as soon as it is built, as an auto-managed client does in a started activity. */
        public Builder enableAutoManage(FragmentActivity activity, OnConnectionFailedListener listener) {
            if (activity == null) {
                throw new NullPointerException("Null activity is not permitted.");
            }
            autoManage = true;
            return this;
        }

        public GoogleApiClient build() {
            if (apis.isEmpty()) {
                throw new IllegalStateException("must call addApi() to add at least one API");
            }
            GoogleApiClient client = new GoogleApiClient(new ArrayList<>(apis));
            if (autoManage) {
                client.connect();
            }
            return client;
        }
    }
}
