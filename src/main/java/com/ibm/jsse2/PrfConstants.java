package com.ibm.jsse2;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Arrays;

/**
 * The TLS 1.0 pseudo-random function (RFC 2246, section 5) and its labels.
 */
final class PrfConstants {

    static final byte[] MASTER_SECRET_LABEL = label("master secret");

    static final byte[] KEY_EXPANSION_LABEL = label("key expansion");

    static final byte[] CLIENT_WRITE_KEY_LABEL = label("client write key");

    static final byte[] SERVER_WRITE_KEY_LABEL = label("server write key");

    static final byte[] IV_BLOCK_LABEL = label("IV block");

    static final byte[] CLIENT_FINISHED_LABEL = label("client finished");

    static final byte[] SERVER_FINISHED_LABEL = label("server finished");

    // input block size of MD5 and SHA-1, used by HMAC
    private static final int HMAC_BLOCK = 64;

    private PrfConstants() {
    }

    private static byte[] label(String s) {
        return s.getBytes(StandardCharsets.US_ASCII);
    }

    /**
     * Fills out with PRF(secret, label, seed1 + seed2) =
     * P_MD5(S1, label + seed) XOR P_SHA-1(S2, label + seed), where S1 and
     * S2 are the two halves of secret (sharing the middle byte when its
     * length is odd). A null secret is empty. Both digests are reset first
     * and left reset.
     */
    static void computePrf(MessageDigest md5, MessageDigest sha1,
            byte[] secret, byte[] label, byte[] seed1, byte[] seed2,
            byte[] out) {
        if (secret == null) {
            secret = new byte[0];
        }
        int half = (secret.length + 1) / 2;
        byte[] s1 = Arrays.copyOfRange(secret, 0, half);
        byte[] s2 = Arrays.copyOfRange(secret, secret.length - half, secret.length);

        byte[] labelSeed = new byte[label.length + seed1.length + seed2.length];
        System.arraycopy(label, 0, labelSeed, 0, label.length);
        System.arraycopy(seed1, 0, labelSeed, label.length, seed1.length);
        System.arraycopy(seed2, 0, labelSeed, label.length + seed1.length, seed2.length);

        md5.reset();
        sha1.reset();
        Arrays.fill(out, (byte)0);
        xorHash(md5, s1, labelSeed, out);
        xorHash(sha1, s2, labelSeed, out);
    }

    /**
     * XORs P_hash(secret, seed) into out:
     * HMAC(secret, A(1) + seed) + HMAC(secret, A(2) + seed) + ...,
     * A(0) = seed, A(i) = HMAC(secret, A(i-1)).
     */
    private static void xorHash(MessageDigest md, byte[] secret, byte[] seed,
            byte[] out) {
        byte[] innerPad = hmacPad(md, secret, 0x36);
        byte[] outerPad = hmacPad(md, secret, 0x5c);
        byte[] a = seed;
        int pos = 0;
        while (pos < out.length) {
            a = hmac(md, innerPad, outerPad, a, null);
            byte[] chunk = hmac(md, innerPad, outerPad, a, seed);
            int n = Math.min(chunk.length, out.length - pos);
            for (int i = 0; i < n; i++) {
                out[pos + i] ^= chunk[i];
            }
            pos += n;
        }
    }

    private static byte[] hmac(MessageDigest md, byte[] innerPad,
            byte[] outerPad, byte[] data1, byte[] data2) {
        md.update(innerPad);
        md.update(data1);
        if (data2 != null) {
            md.update(data2);
        }
        byte[] inner = md.digest();
        md.update(outerPad);
        md.update(inner);
        return md.digest();
    }

    /**
     * Returns the HMAC key block (RFC 2104) for md: the key, hashed first
     * when longer than a block, zero-filled to a block and XORed with pad
     * (0x36 inner, 0x5c outer). Leaves md reset.
     */
    static byte[] hmacPad(MessageDigest md, byte[] key, int pad) {
        if (key.length > HMAC_BLOCK) {
            md.reset();
            key = md.digest(key);
        }
        byte[] block = new byte[HMAC_BLOCK];
        for (int i = 0; i < HMAC_BLOCK; i++) {
            byte k = (i < key.length) ? key[i] : 0;
            block[i] = (byte)(k ^ pad);
        }
        return block;
    }
}
