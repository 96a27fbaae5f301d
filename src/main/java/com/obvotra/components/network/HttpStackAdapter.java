package com.obvotra.components.network;

import okhttp3.OkHttpClient;

/**
 * The name MLApplication uses for OkHttpStack.
 */
public class HttpStackAdapter extends OkHttpStack {

    public HttpStackAdapter(OkHttpClient client) {
        super(client);
    }
}
