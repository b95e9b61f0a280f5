/*
 * Stand-in for outside code that can't be had: the platform's compatibility
 * stream that reads a sequence of ByteBuffers. Only what SSLEngineImpl calls.
 */
package com.ibm.compat;

import java.io.InputStream;
import java.nio.ByteBuffer;

/**
 * Reads the caller's buffers one after the other as one stream, advancing
 * their positions. read(byte[], int, int) returns -2, not -1, when no
 * buffer has bytes left: the record reader takes that as "more input
 * needed".
 */
public class ByteBufferArrayInputStream extends InputStream {

    private final ByteBuffer[] buffers;
    private int index;

    public ByteBufferArrayInputStream(ByteBuffer[] buffers) {
        this.buffers = buffers;
    }

    /** Returns the first buffer with bytes left, or null. */
    private ByteBuffer current() {
        while (index < buffers.length) {
            if (buffers[index].hasRemaining()) {
                return buffers[index];
            }
            index++;
        }
        return null;
    }

    public int read() {
        ByteBuffer buffer = current();
        return buffer == null ? -1 : buffer.get() & 0xFF;
    }

    public int read(byte[] b, int off, int len) {
        if (len == 0) {
            return 0;
        }
        int total = 0;
        ByteBuffer buffer;
        while (total < len && (buffer = current()) != null) {
            int n = Math.min(len - total, buffer.remaining());
            buffer.get(b, off + total, n);
            total += n;
        }
        return total == 0 ? -2 : total;
    }
}
