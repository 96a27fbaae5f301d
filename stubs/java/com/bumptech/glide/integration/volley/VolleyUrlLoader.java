// Stand-in for Glide's Volley integration (com.github.bumptech.glide:volley-integration, not served here): a real
// ModelLoader for GlideUrl -> InputStream whose fetcher loads the URL through the served Volley's RequestQueue.
package com.bumptech.glide.integration.volley;

import android.content.Context;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;
import com.bumptech.glide.load.Options;
import com.bumptech.glide.load.model.GlideUrl;
import com.bumptech.glide.load.model.ModelLoader;
import com.bumptech.glide.load.model.ModelLoaderFactory;
import com.bumptech.glide.load.model.MultiModelLoaderFactory;

import java.io.InputStream;

/** Loads GlideUrls with Volley. */
public class VolleyUrlLoader implements ModelLoader<GlideUrl, InputStream> {

    private final RequestQueue requestQueue;

    public VolleyUrlLoader(RequestQueue requestQueue) {
        this.requestQueue = requestQueue;
    }

    @Override
    public boolean handles(GlideUrl url) {
        return true;
    }

    @Override
    public LoadData<InputStream> buildLoadData(GlideUrl url, int width, int height, Options options) {
        return new LoadData<>(url, new VolleyStreamFetcher(requestQueue, url));
    }

    /** Makes VolleyUrlLoaders sharing one RequestQueue. */
    public static class Factory implements ModelLoaderFactory<GlideUrl, InputStream> {
        private static volatile RequestQueue internalQueue;

        private final RequestQueue requestQueue;

        /** Uses a RequestQueue of its own, made once per process from the application context. */
        public Factory(Context context) {
            this(getInternalQueue(context));
        }

        public Factory(RequestQueue requestQueue) {
            this.requestQueue = requestQueue;
        }

        private static RequestQueue getInternalQueue(Context context) {
            if (internalQueue == null) {
                synchronized (Factory.class) {
                    if (internalQueue == null) {
                        internalQueue = Volley.newRequestQueue(context.getApplicationContext() != null
                                ? context.getApplicationContext() : context);
                    }
                }
            }
            return internalQueue;
        }

        @Override
        public ModelLoader<GlideUrl, InputStream> build(MultiModelLoaderFactory factory) {
            return new VolleyUrlLoader(requestQueue);
        }

        @Override
        public void teardown() {
            // The queue is shared and stays running.
        }
    }
}
