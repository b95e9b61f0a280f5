/*
 * Stand-in for outside code that can't be had: the platform's compatibility
 * stream that reads a ByteBuffer. Only what SSLEngineImpl calls.
 */
package com.ibm.compat;

import java.io.InputStream;
import java.nio.ByteBuffer;

/**
 * Reads straight from the caller's buffer, advancing its position.
 * read(byte[], int, int) returns -2, not -1, when the buffer has no bytes
 * left: the record reader takes that as "more input needed".
 */
public class ByteBufferInputStream extends InputStream {

    private final ByteBuffer buffer;

    public ByteBufferInputStream(ByteBuffer buffer) {
        this.buffer = buffer;
    }

    public int read() {
        return buffer.hasRemaining() ? buffer.get() & 0xFF : -1;
    }

    public int read(byte[] b, int off, int len) {
        if (len == 0) {
            return 0;
        }
        if (!buffer.hasRemaining()) {
            return -2;
        }
        int n = Math.min(len, buffer.remaining());
        buffer.get(b, off, n);
        return n;
    }
}
