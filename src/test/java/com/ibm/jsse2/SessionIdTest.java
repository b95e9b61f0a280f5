/*
 * Checks that SessionId works as a hash key by content. Equal bytes give equal, equally hashed
 * ids, and later changes to the caller's array do not reach the id.
 */
package com.ibm.jsse2;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertSame;

import java.util.Hashtable;

import org.junit.jupiter.api.Test;

class SessionIdTest {

    @Test
    void comparedAndHashedByContent() {
        byte[] id = { 1, 2, 3 };
        Hashtable<SessionId, String> cache = new Hashtable<>();
        cache.put(new SessionId(id), "session");
        id[0] = 9; // the id keeps its own copy
        // A fresh instance finds the entry only if equals and hashCode use the bytes and the
        // stored key kept 1, 2, 3.
        assertSame("session", cache.get(new SessionId(new byte[] { 1, 2, 3 })));
        assertNotEquals(new SessionId(new byte[] { 1, 2, 3 }), new SessionId(new byte[] { 1, 2, 4 }));
        assertFalse(new SessionId(new byte[0]).equals(null));
        // id now holds 9, 2, 3, and length still counts 3 bytes.
        assertEquals(3, new SessionId(id).length());
    }
}
