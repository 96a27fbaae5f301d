/*
 * Wraps another OkHttp request body so that its bytes are counted as they are written and reported
 * to a listener. writeTo places a CountingSink between the wrapped body and the real sink, and
 * every chunk that passes through adds to the count and triggers a callback with the total length.
 */
package com.obvotra.components.network;

import okhttp3.MediaType;
import okhttp3.RequestBody;

import okio.Buffer;
import okio.BufferedSink;
import okio.ForwardingSink;
import okio.Okio;
import okio.Sink;

import java.io.IOException;

public class ProgressRequestBody extends RequestBody {
    protected Listener listener;
    protected RequestBody delegate;

    protected CountingSink countingSink;

    public interface Listener {
        void onProgress(long bytesWritten, long totalSize);
    }

    public ProgressRequestBody(RequestBody delegate,
                               Listener listener) {
        this.delegate = delegate;
        this.listener = listener;
    }

    @Override
    public MediaType contentType() {
        return delegate.contentType();
    }

    @Override
    public long contentLength() {
        try {
            return delegate.contentLength();
        } catch (IOException e) {
            e.printStackTrace();
        }
        // If the wrapped body's size lookup throws, -1 (unknown length) is reported instead.
        return -1;
    }

    @Override
    public void writeTo(BufferedSink sink) throws IOException {
        // A new counting sink is made for each call, so the count restarts at 0 each time the body
        // is written.
        countingSink = new CountingSink(sink);
        BufferedSink bufferedSink = Okio.buffer(countingSink);

        delegate.writeTo(bufferedSink);

        // The flush pushes the last buffered bytes through the counting sink; without it they
        // would be neither sent nor counted before writeTo returns.
        bufferedSink.flush();
    }

    // Counts the bytes passing through and reports them to the listener
    protected final class CountingSink extends ForwardingSink {
        private long bytesWritten = 0;

        public CountingSink(Sink delegate) {
            super(delegate);
        }

        @Override
        public void write(Buffer source, long byteCount) throws IOException {
            super.write(source, byteCount);

            bytesWritten += byteCount;
            // The total is fetched again from contentLength() on every chunk, not cached.
            listener.onProgress(bytesWritten, ProgressRequestBody.this.contentLength());
        }
    }
}
