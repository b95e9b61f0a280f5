/*
 * Builds or reads the 32-byte hello random. A fresh one writes the current time in seconds,
 * big-endian, over the first four of 32 random bytes. print shows that time and the other 28
 * bytes.
 */
package com.ibm.jsse2;

import java.io.IOException;
import java.io.PrintStream;
import java.security.SecureRandom;

/**
 * The 32-byte random of a ClientHello or ServerHello: gmt_unix_time
 * (4 bytes) followed by 28 random bytes.
 */
final class HandshakeRandom {

    final byte[] randomBytes;

    HandshakeRandom(SecureRandom generator) {
        randomBytes = new byte[32];
        generator.nextBytes(randomBytes);
        // Example: 1,000,000,000 seconds is 0x3B9ACA00, stored as bytes 0x3B, 0x9A, 0xCA and 0x00.
        int gmtUnixTime = (int)(System.currentTimeMillis() / 1000);
        randomBytes[0] = (byte)(gmtUnixTime >>> 24);
        randomBytes[1] = (byte)(gmtUnixTime >>> 16);
        randomBytes[2] = (byte)(gmtUnixTime >>> 8);
        randomBytes[3] = (byte)gmtUnixTime;
    }

    HandshakeRandom(ByteSource source) throws IOException {
        randomBytes = new byte[32];
        source.read(randomBytes);
    }

    void writeTo(ByteSink sink) throws IOException {
        sink.write(randomBytes);
    }

    /**
     * Prints the time and the random bytes on one line.
     */
    void print(PrintStream out) {
        // Masking the first byte with 0xFFL makes the shift a long one, so a set top bit gives a
        // positive time rather than a negative one.
        long gmtUnixTime = ((randomBytes[0] & 0xFFL) << 24)
            | ((randomBytes[1] & 0xFF) << 16)
            | ((randomBytes[2] & 0xFF) << 8)
            | (randomBytes[3] & 0xFF);
        StringBuffer s = new StringBuffer();
        s.append("GMT: ").append(gmtUnixTime).append(" bytes = {");
        for (int i = 4; i < randomBytes.length; i++) {
            if (i != 4) {
                s.append(',');
            }
            s.append(' ').append(randomBytes[i] & 0xFF);
        }
        out.println(s.append(" }").toString());
    }
}
