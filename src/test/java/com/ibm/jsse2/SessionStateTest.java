/*
 * Builds a SessionState from enabled protocol names and checks what it derives. maxVersion is the
 * highest enabled version, recordVersion is the version written on hello records, and toNames
 * lists the names lowest version first.
 */
package com.ibm.jsse2;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;

import org.junit.jupiter.api.Test;

class SessionStateTest {

    @Test
    void highestEnabledVersionLeads() {
        SessionState s = new SessionState(new String[] { "TLSv1", "SSLv3" });
        assertSame(ProtocolVersion.TLS10, s.maxVersion);
        assertSame(ProtocolVersion.TLS10, s.recordVersion);
        // The input order TLSv1, SSLv3 comes back sorted.
        assertArrayEquals(new String[] { "SSLv3", "TLSv1" }, s.toNames());
    }

    @Test
    void sslv2HelloChangesOnlyTheHelloRecord() {
        SessionState s = new SessionState(new String[] { "SSLv2Hello", "SSLv3" });
        assertSame(ProtocolVersion.SSL30, s.maxVersion);
        // SSLv2Hello changes only the hello record format, while the highest version stays SSLv3.
        assertSame(ProtocolVersion.SSL20_HELLO, s.recordVersion);
        assertFalse(s.isProtocolEnabled(ProtocolVersion.TLS10));
    }

    @Test
    void refusesUnknownOrNoVersion() {
        assertThrows(IllegalArgumentException.class, () -> new SessionState(new String[] { "TLSv1", "SSLv2" }));
        // SSLv2Hello alone leaves no version to negotiate, so it is refused like the unknown name
        // SSLv2.
        assertThrows(IllegalArgumentException.class, () -> new SessionState(new String[] { "SSLv2Hello" }));
    }
}
