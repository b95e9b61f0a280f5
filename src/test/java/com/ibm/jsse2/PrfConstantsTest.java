/*
 * Checks PrfConstants.computePrf against fixed 40-byte outputs. The helper prf dirties both
 * digests, passes the master secret label and two seeds, and returns the result. Each test then
 * compares that result for one secret length.
 */
package com.ibm.jsse2;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;

import java.security.MessageDigest;
import java.util.HexFormat;

import org.junit.jupiter.api.Test;

/**
 * Expected bytes from OpenSSL 3.0: openssl kdf -keylen 40
 * -kdfopt digest:MD5-SHA1 -kdfopt hexsecret:SECRET
 * -kdfopt hexseed:6d617374657220736563726574 -kdfopt hexseed:a0a1a2a3
 * -kdfopt hexseed:b0b1b2b3 TLS1-PRF
 */
class PrfConstantsTest {

    private static final HexFormat HEX = HexFormat.of();

    private static byte[] prf(String secret) throws Exception {
        MessageDigest md5 = MessageDigest.getInstance("MD5");
        MessageDigest sha1 = MessageDigest.getInstance("SHA-1");
        // digests handed in may hold state from earlier use
        md5.update((byte)1);
        sha1.update((byte)2);
        byte[] out = new byte[40];
        PrfConstants.computePrf(md5, sha1, HEX.parseHex(secret), PrfConstants.MASTER_SECRET_LABEL,
            HEX.parseHex("a0a1a2a3"), HEX.parseHex("b0b1b2b3"), out);
        return out;
    }

    @Test
    void evenLengthSecret() throws Exception {
        // A 26-byte secret splits into two 13-byte halves that share no byte.
        assertArrayEquals(HEX.parseHex("c04bf381955d835607faf1684c58bc6ac7644d3585fcda0857174eb82eb04632"
                + "00221d7b24c86d22"),
            prf("000102030405060708090a0b0c0d0e0f10111213141516171819"));
    }

    @Test
    void oddLengthSecretSharesTheMiddleByte() throws Exception {
        // A 27-byte secret gives two 14-byte halves, so the middle byte goes into both the MD5 and
        // the SHA-1 part.
        assertArrayEquals(HEX.parseHex("7820b9a11b4aeecd3e5fc03bc0d85cbf27470c00796529eadb763d95f28e96eb"
                + "55f30a49c196514d"),
            prf("000102030405060708090a0b0c0d0e0f101112131415161718191a"));
    }
}
