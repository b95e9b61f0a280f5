package com.ibm.jsse2;

import java.security.MessageDigest;

/**
 * The running MD5 and SHA-1 hashes of the handshake messages, which
 * Finished and CertificateVerify are computed from.
 */
final class HandshakeHash {

    private final MessageDigest md5;

    private final MessageDigest sha1;

    /**
     * The flag (whether a CertificateVerify may be needed) decides
     * nothing: client authentication can be switched on later, so both
     * digests are always kept.
     */
    HandshakeHash(boolean needCertificateVerify) {
        md5 = CryptoProviderFactory.createMd5Digest();
        sha1 = CryptoProviderFactory.createSha1Digest();
    }

    void update(byte[] buf, int off, int len) {
        md5.update(buf, off, len);
        sha1.update(buf, off, len);
    }

    void reset() {
        md5.reset();
        sha1.reset();
    }

    /**
     * Starts hashing afresh, leaving out what was hashed so far (the
     * HelloRequest a server has just sent).
     */
    void restart() {
        reset();
    }

    /**
     * Returns a copy of the running MD5 hash; the caller finishes it.
     */
    MessageDigest getMd5Digest() {
        return copy(md5);
    }

    /**
     * Returns a copy of the running SHA-1 hash; the caller finishes it.
     */
    MessageDigest getSha1Digest() {
        return copy(sha1);
    }

    private static MessageDigest copy(MessageDigest digest) {
        try {
            return (MessageDigest)digest.clone();
        } catch (CloneNotSupportedException e) {
            throw new RuntimeException(e);
        }
    }
}
