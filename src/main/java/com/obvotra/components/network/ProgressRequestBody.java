package com.obvotra.components.network;

import b.ab;
import b.v;

import c.c_2;
import c.d;
import c.g;
import c.l;
import c.r;

import java.io.IOException;

/**
 * Wraps another body and reports how many bytes have been written so far against the wrapped
 * body's total, as the bytes are written.
 */
public class ProgressRequestBody extends ab {
    protected Listener listener;
    protected ab delegate;

    protected CountingSink countingSink;

    public interface Listener {
        void onProgress(long bytesWritten, long totalSize);
    }

    public ProgressRequestBody(ab delegate,
                               Listener listener) {
        this.delegate = delegate;
        this.listener = listener;
    }

    @Override
    public v a() {
        return delegate.a();
    }

    @Override
    public long b() {
        try {
            return delegate.b();
        } catch (IOException e) {
            e.printStackTrace();
        }
        // If the wrapped body's size lookup throws, 0 is reported instead, and listeners then
        // divide by that 0.
        return 0;
    }

    @Override
    public void a(d sink) throws IOException {
        // A new counting sink is made on each write, so the byte count starts again at zero every
        // time the body is written.
        countingSink = new CountingSink(sink);
        d bufferedSink = l.a(countingSink);

        delegate.a(bufferedSink);

        // Flushing pushes any still-buffered bytes through the counting sink, so the last progress
        // report happens before this returns.
        bufferedSink.flush();
    }

    // Counts the bytes passing through and reports them to the listener
    protected final class CountingSink extends g {
        private long bytesWritten = 0;

        public CountingSink(r delegate) {
            super(delegate);
        }

        @Override
        public void a_(c_2 source, long byteCount) throws IOException {
            super.a_(source, byteCount);

            bytesWritten += byteCount;
            // The total is fetched again from b() on every chunk, not cached.
            listener.onProgress(bytesWritten, ProgressRequestBody.this.b());
        }
    }
}
