package com.ibm.jsse2;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.BufferOverflowException;
import java.nio.ByteBuffer;

/**
 * The queue of protected records waiting to be handed out by wrap.
 * Records are written into it and become ready to drain when the
 * stream is flushed; drainTo copies ready bytes out in order.
 */
final class EngineOutputBuffer extends OutputStream {

    // bytes [start, ready) can be drained, [ready, end) are not flushed yet
    private byte[] buf;

    private int start;

    private int ready;

    private int end;

    /**
     * @param capacity initial size of the queue; it grows as needed
     */
    EngineOutputBuffer(int capacity) {
        buf = new byte[capacity];
    }

    public synchronized void write(int b) {
        ensureRoom(1);
        buf[end++] = (byte)b;
    }

    public synchronized void write(byte[] b, int off, int len) {
        ensureRoom(len);
        System.arraycopy(b, off, buf, end, len);
        end += len;
    }

    /**
     * Makes everything written so far ready to drain.
     */
    public synchronized void flush() {
        ready = end;
    }

    /**
     * True when no ready bytes are waiting.
     */
    synchronized boolean isDrained() {
        return start == ready;
    }

    /**
     * Copies ready bytes into the buffer, as many as fit.
     *
     * @return the number of bytes copied
     * @throws IOException caused by a BufferOverflowException when bytes
     *         are waiting and the buffer has no room at all
     */
    synchronized int drainTo(ByteBuffer destination) throws IOException {
        return drainTo(new ByteBuffer[] { destination });
    }

    /**
     * Copies ready bytes into the buffers in turn, as many as fit. Each
     * buffer is left with its position where writing started and its
     * limit at the end of what was written.
     *
     * @return the number of bytes copied
     * @throws IOException caused by a BufferOverflowException when bytes
     *         are waiting and the buffers have no room at all
     */
    synchronized int drainTo(ByteBuffer[] destinations) throws IOException {
        if (start == ready) {
            return 0;
        }
        int room = 0;
        for (int i = 0; i < destinations.length; i++) {
            room += destinations[i].remaining();
        }
        if (room == 0) {
            throw (IOException)new IOException().initCause(new BufferOverflowException());
        }
        int copied = 0;
        for (int i = 0; i < destinations.length; i++) {
            ByteBuffer destination = destinations[i];
            int mark = destination.position();
            int n = Math.min(destination.remaining(), ready - start);
            destination.put(buf, start, n);
            start += n;
            copied += n;
            destination.limit(destination.position());
            destination.position(mark);
        }
        if (start == end) {
            start = 0;
            ready = 0;
            end = 0;
        }
        return copied;
    }

    // makes room for n more bytes, moving the waiting bytes to the front
    private void ensureRoom(int n) {
        if (buf.length - end >= n) {
            return;
        }
        int used = end - start;
        byte[] target = buf;
        if (buf.length - used < n) {
            target = new byte[Math.max(buf.length * 2, used + n)];
        }
        System.arraycopy(buf, start, target, 0, used);
        buf = target;
        ready -= start;
        end = used;
        start = 0;
    }
}
