/*
 * Stand-in for the host framework, not the real one: a stream that ends after a number of bytes.
 */
package org.apache.tika.io;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads at most {@code max} bytes of the stream it wraps, which stays open past them.
 */
public class BoundedInputStream extends FilterInputStream {

    private long remaining;

    public BoundedInputStream(long max, InputStream in) {
        super(in);
        this.remaining = max;
    }

    @Override
    public int read() throws IOException {
        if (remaining <= 0) {
            return -1;
        }
        int b = super.read();
        if (b >= 0) {
            remaining--;
        }
        return b;
    }

    @Override
    public int read(byte[] b, int off, int len) throws IOException {
        if (remaining <= 0) {
            return -1;
        }
        int n = super.read(b, off, (int) Math.min(len, remaining));
        if (n > 0) {
            remaining -= n;
        }
        return n;
    }
}
