/*
 * Tests draining of EngineOutputBuffer. Bytes written and flushed are copied by drainTo into one
 * or several destinations in write order. A destination with no room raises an IOException caused
 * by BufferOverflowException and leaves the queue intact.
 */
package com.ibm.jsse2;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.BufferOverflowException;
import java.nio.ByteBuffer;

import org.junit.jupiter.api.Test;

class EngineOutputBufferTest {

    private static EngineOutputBuffer queued(int n) {
        EngineOutputBuffer out = new EngineOutputBuffer(4);
        for (int i = 0; i < n; i++) {
            out.write(i);
        }
        out.flush();
        return out;
    }

    @Test
    void drainsInPartsAndInOrder() throws IOException {
        EngineOutputBuffer out = queued(10);
        ByteBuffer first = ByteBuffer.allocate(6);
        first.position(2);
        assertEquals(4, out.drainTo(first));
        // position at the start of what was written, limit at its end
        assertEquals(2, first.position());
        assertEquals(6, first.limit());
        // Bytes 0..3 landed at positions 2..5, so index 5 holds the value 3.
        assertEquals(3, first.get(5));
        assertFalse(out.isDrained());

        ByteBuffer[] rest = { ByteBuffer.allocate(4), ByteBuffer.allocate(4) };
        assertEquals(6, out.drainTo(rest));
        assertEquals(4, rest[0].get(0));
        // The remaining bytes 4..9 fill rest[0] with 4..7 and the first two slots of rest[1] with
        // 8 and 9, so rest[1]'s limit becomes 2.
        assertEquals(9, rest[1].get(1));
        assertEquals(2, rest[1].limit());
        assertTrue(out.isDrained());
    }

    @Test
    void noRoomIsAnOverflowAndKeepsTheQueue() throws IOException {
        EngineOutputBuffer out = queued(3);
        IOException e = assertThrows(IOException.class, () -> out.drainTo(ByteBuffer.allocate(0)));
        assertInstanceOf(BufferOverflowException.class, e.getCause());
        ByteBuffer all = ByteBuffer.allocate(8);
        // After the failed call, all three queued bytes are still there and arrive in order.
        assertEquals(3, out.drainTo(all));
        assertEquals(2, all.get(2));
    }
}
