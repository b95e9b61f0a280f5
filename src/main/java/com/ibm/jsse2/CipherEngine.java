package com.ibm.jsse2;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * The record MAC of one direction: the SSLv3 MAC or, from TLS 1.0 on,
 * HMAC, with the sequence number of that direction.
 */
final class CipherEngine {

    // no MAC (before the first ChangeCipherSpec)
    static final CipherEngine NULL_MAC = new CipherEngine();

    // null when there is no MAC
    private final MessageDigest digest;

    private final int macSize;

    // HMAC (TLS) or the SSLv3 MAC
    private final boolean tls;

    private final byte versionMajor;

    private final byte versionMinor;

    // the MAC secret, hashed in front of each pad (SSLv3 only)
    private final byte[] macKey;

    // SSLv3: pad_1 and pad_2; TLS: the key XOR ipad and XOR opad
    private final byte[] innerPad;

    private final byte[] outerPad;

    // sequence number of the next record
    private long sequenceNumber;

    private CipherEngine() {
        digest = null;
        macSize = 0;
        tls = false;
        versionMajor = 0;
        versionMinor = 0;
        macKey = null;
        innerPad = null;
        outerPad = null;
    }

    CipherEngine(CipherSuite.KeyAgreement2 mac, ProtocolVersion version,
            byte[] macKey) throws NoSuchAlgorithmException {
        byte[] pad1;
        byte[] pad2;
        if (mac == CipherSuiteConstants.M_MD5) {
            digest = CryptoProviderFactory.createMd5Digest();
            pad1 = Ssl3Padding.MD5_PAD1;
            pad2 = Ssl3Padding.MD5_PAD2;
        } else if (mac == CipherSuiteConstants.M_SHA) {
            digest = CryptoProviderFactory.createSha1Digest();
            pad1 = Ssl3Padding.SHA_PAD1;
            pad2 = Ssl3Padding.SHA_PAD2;
        } else if (mac == CipherSuiteConstants.M_NULL) {
            digest = null;
            pad1 = null;
            pad2 = null;
        } else {
            throw new NoSuchAlgorithmException(String.valueOf(mac));
        }
        macSize = mac.macSize;
        tls = version.value >= ProtocolVersion.TLS10.value;
        versionMajor = version.major;
        versionMinor = version.minor;
        if (digest == null) {
            this.macKey = null;
            innerPad = null;
            outerPad = null;
        } else if (tls) {
            this.macKey = null;
            innerPad = PrfConstants.hmacPad(digest, macKey, 0x36);
            outerPad = PrfConstants.hmacPad(digest, macKey, 0x5c);
        } else {
            this.macKey = macKey.clone();
            innerPad = pad1;
            outerPad = pad2;
        }
    }

    int getMacSize() {
        return macSize;
    }

    /**
     * Returns the MAC of a record fragment: over seq_num, type, (version
     * for TLS), length and the fragment. Each call uses up one sequence
     * number.
     */
    byte[] computeMac(byte contentType, byte[] buf, int off, int len) {
        if (digest == null) {
            return new byte[0];
        }
        long seq = sequenceNumber++;
        byte[] header = new byte[tls ? 13 : 11];
        for (int i = 0; i < 8; i++) {
            header[i] = (byte)(seq >>> (56 - 8 * i));
        }
        int pos = 8;
        header[pos++] = contentType;
        if (tls) {
            header[pos++] = versionMajor;
            header[pos++] = versionMinor;
        }
        header[pos++] = (byte)(len >> 8);
        header[pos] = (byte)len;

        if (macKey != null) {
            digest.update(macKey);
        }
        digest.update(innerPad);
        digest.update(header);
        digest.update(buf, off, len);
        byte[] inner = digest.digest();
        if (macKey != null) {
            digest.update(macKey);
        }
        digest.update(outerPad);
        digest.update(inner);
        return digest.digest();
    }
}
