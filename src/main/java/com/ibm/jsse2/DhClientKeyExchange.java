package com.ibm.jsse2;

import java.io.IOException;
import java.io.PrintStream;
import java.math.BigInteger;

/**
 * ClientKeyExchange of the Diffie-Hellman key exchanges: the client's
 * public value Yc, or an empty body when the client certificate carries
 * the DH key (fixed DH).
 */
final class DhClientKeyExchange extends HandshakeMessage {

    // Yc as unsigned bytes; null for the empty body
    private byte[] publicValue;

    DhClientKeyExchange() {
        this.publicValue = null;
    }

    DhClientKeyExchange(BigInteger publicValue) {
        this.publicValue = toUnsignedBytes(publicValue);
    }

    DhClientKeyExchange(ByteSource source) throws IOException {
        this.publicValue = source.readVector16();
    }

    BigInteger getPublicValue() {
        return new BigInteger(1, this.publicValue);
    }

    int getType() {
        return TYPE_CLIENT_KEY_EXCHANGE;
    }

    int getBodyLength() {
        if (this.publicValue == null) {
            return 0;
        }
        return 2 + this.publicValue.length;
    }

    void writeBody(ByteSink sink) throws IOException {
        if (this.publicValue != null) {
            sink.writeVector16(this.publicValue);
        }
    }

    void print(PrintStream out) throws IOException {
        if (this.publicValue == null) {
            out.println("ClientKeyExchange (DH, public value in the client certificate)");
        } else {
            out.println("ClientKeyExchange (DH public value, " + this.publicValue.length + " bytes)");
        }
    }
}
