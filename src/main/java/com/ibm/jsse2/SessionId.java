/*
 * Wraps session-id bytes as a value usable as a map key: the constructor and getBytes copy the
 * array, so outside changes cannot alter a stored id, and equals and hashCode both work on the
 * content.
 */
package com.ibm.jsse2;

import java.util.Arrays;

/**
 * The identifier of an SSL session, compared by content.
 */
final class SessionId {

    private final byte[] sessionId;

    SessionId(byte[] sessionId) {
        this.sessionId = sessionId.clone();
    }

    int length() {
        return sessionId.length;
    }

    byte[] getBytes() {
        return sessionId.clone();
    }

    public boolean equals(Object obj) {
        return (obj instanceof SessionId)
            && Arrays.equals(sessionId, ((SessionId)obj).sessionId);
    }

    public int hashCode() {
        return Arrays.hashCode(sessionId);
    }

    public String toString() {
        StringBuffer s = new StringBuffer("{");
        for (int i = 0; i < sessionId.length; i++) {
            if (i != 0) {
                s.append(", ");
            }
            // Masking to 0..255 prints each byte unsigned.
            s.append(sessionId[i] & 0xFF);
        }
        return s.append('}').toString();
    }
}
