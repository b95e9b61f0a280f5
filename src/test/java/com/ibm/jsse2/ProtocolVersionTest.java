/*
 * Checks how ProtocolVersion.valueOf turns major and minor numbers, or a name, into a version.
 * Known pairs give the shared constants, which are ordered by value. An unknown pair gives a new
 * version that keeps its bytes.
 */
package com.ibm.jsse2;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class ProtocolVersionTest {

    @Test
    void knownVersionsAreCanonicalAndOrdered() {
        // record headers hand in signed bytes
        assertSame(ProtocolVersion.TLS10, ProtocolVersion.valueOf((byte)3, (byte)1));
        // The int overload must give the same constant as the byte overload above.
        assertSame(ProtocolVersion.SSL30, ProtocolVersion.valueOf(3, 0));
        assertSame(ProtocolVersion.SSL20_HELLO, ProtocolVersion.valueOf(0, 2));
        assertTrue(ProtocolVersion.SSL30.value < ProtocolVersion.TLS10.value);
        assertEquals(3, ProtocolVersion.TLS10.major);
        assertEquals(1, ProtocolVersion.TLS10.minor);
    }

    @Test
    void unknownVersionKeepsItsBytes() {
        ProtocolVersion v = ProtocolVersion.valueOf(3, 0xF3);
        // value packs the major number into the high byte: 3 * 256 + 0xF3 = 0x03F3.
        assertEquals(0x03F3, v.value);
        // An unknown newer version therefore compares above MAXIMUM and is not clamped down to it.
        assertTrue(v.value > ProtocolVersion.MAXIMUM.value);
    }

    @Test
    void namesMapToVersions() {
        assertSame(ProtocolVersion.TLS10, ProtocolVersion.valueOf("TLSv1"));
        // An unknown name throws instead of making a new version.
        assertThrows(IllegalArgumentException.class, () -> ProtocolVersion.valueOf("TLSv9"));
    }
}
