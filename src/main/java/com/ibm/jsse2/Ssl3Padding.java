package com.ibm.jsse2;

import java.util.Arrays;

/**
 * The pad_1 and pad_2 constants of the SSLv3 MAC and handshake hashes.
 */
final class Ssl3Padding {

    // 48 bytes for MD5
    static final byte[] MD5_PAD1 = fill(0x36, 48);

    static final byte[] MD5_PAD2 = fill(0x5c, 48);

    // 40 bytes for SHA-1
    static final byte[] SHA_PAD1 = fill(0x36, 40);

    static final byte[] SHA_PAD2 = fill(0x5c, 40);

    private Ssl3Padding() {
    }

    private static byte[] fill(int value, int length) {
        byte[] pad = new byte[length];
        Arrays.fill(pad, (byte)value);
        return pad;
    }
}
