// Stand-in for Glide's Volley integration (com.github.bumptech.glide:volley-integration, not served here): fetches a
// GlideUrl with a Volley GET request (the URL's headers sent along, Glide's priority mapped onto Volley's) and hands
// the body to Glide as an InputStream; Volley errors are handed on as load failures.
package com.bumptech.glide.integration.volley;

import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpHeaderParser;
import com.bumptech.glide.Priority;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.data.DataFetcher;
import com.bumptech.glide.load.model.GlideUrl;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.Map;

/** The DataFetcher of VolleyUrlLoader. */
public class VolleyStreamFetcher implements DataFetcher<InputStream> {

    private final RequestQueue requestQueue;
    private final GlideUrl url;
    private volatile Request<byte[]> request;

    /**
     * This stub has only the two-argument constructor, so every fetch builds the GlideRequest
     * below; Glide's own fetcher can also take a VolleyRequestFactory that makes the request.
     */
    public VolleyStreamFetcher(RequestQueue requestQueue, GlideUrl url) {
        this.requestQueue = requestQueue;
        this.url = url;
    }

    @Override
    public void loadData(Priority priority, final DataCallback<? super InputStream> callback) {
        request = new GlideRequest(url.toStringUrl(), url.getHeaders(), toVolley(priority), callback);
        requestQueue.add(request);
    }

    private static Request.Priority toVolley(Priority priority) {
        switch (priority) {
            case LOW:
                return Request.Priority.LOW;
            case HIGH:
                return Request.Priority.HIGH;
            case IMMEDIATE:
                return Request.Priority.IMMEDIATE;
            default:
                return Request.Priority.NORMAL;
        }
    }

    @Override
    public void cleanup() {
        // Nothing held: the body was handed on as a byte stream.
    }

    @Override
    public void cancel() {
        Request<byte[]> local = request;
        if (local != null) {
            local.cancel();
        }
    }

    @Override
    public Class<InputStream> getDataClass() {
        return InputStream.class;
    }

    @Override
    public DataSource getDataSource() {
        return DataSource.REMOTE;
    }

    /** A GET request for the raw body. */
    private static class GlideRequest extends Request<byte[]> {
        private final Map<String, String> headers;
        private final Request.Priority priority;
        private final DataCallback<? super InputStream> callback;

        GlideRequest(String url, Map<String, String> headers, Request.Priority priority,
                     final DataCallback<? super InputStream> callback) {
            super(Method.GET, url, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    callback.onLoadFailed(error);
                }
            });
            this.headers = headers;
            this.priority = priority;
            this.callback = callback;
        }

        @Override
        public Map<String, String> getHeaders() {
            return headers;
        }

        @Override
        public Request.Priority getPriority() {
            return priority;
        }

        @Override
        protected Response<byte[]> parseNetworkResponse(NetworkResponse response) {
            return Response.success(response.data, HttpHeaderParser.parseCacheHeaders(response));
        }

        @Override
        protected void deliverResponse(byte[] response) {
            callback.onDataReady(new ByteArrayInputStream(response));
        }
    }
}
