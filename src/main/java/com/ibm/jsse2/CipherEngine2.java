package com.ibm.jsse2;

import java.security.GeneralSecurityException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.ShortBufferException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * The bulk cipher of one direction. One Cipher is used with update() for
 * the whole connection, so CBC chains from record to record as SSLv3 and
 * TLS 1.0 require. Block ciphers add and strip the record padding.
 */
final class CipherEngine2 {

    // no encryption (before the first ChangeCipherSpec)
    static final CipherEngine2 NULL_CIPHER = new CipherEngine2(null, 0, false);

    // null for the NULL cipher
    private final Cipher cipher;

    // 0 for stream ciphers
    private final int blockSize;

    // SSLv3 padding rules instead of TLS ones
    private final boolean ssl3;

    private CipherEngine2(Cipher cipher, int blockSize, boolean ssl3) {
        this.cipher = cipher;
        this.blockSize = blockSize;
        this.ssl3 = ssl3;
    }

    /**
     * Creates the cipher of a direction: encrypt is true for the write
     * side. iv is null for stream ciphers. Any failure to set the cipher
     * up is reported as NoSuchAlgorithmException.
     */
    static CipherEngine2 create(ProtocolVersion version,
            CipherSuite.BulkCipher type, byte[] key, byte[] iv,
            boolean encrypt) throws NoSuchAlgorithmException {
        if (type == CipherSuiteConstants.B_NULL) {
            return NULL_CIPHER;
        }
        String name = type.name;
        int slash = name.indexOf('/');
        String algorithm = (slash < 0) ? name : name.substring(0, slash);
        Cipher cipher = CryptoProviderFactory.createCipher(name);
        int mode = encrypt ? Cipher.ENCRYPT_MODE : Cipher.DECRYPT_MODE;
        try {
            SecretKeySpec keySpec = new SecretKeySpec(key, algorithm);
            if (iv == null) {
                cipher.init(mode, keySpec);
            } else {
                cipher.init(mode, keySpec, new IvParameterSpec(iv));
            }
        } catch (InvalidKeyException | InvalidAlgorithmParameterException e) {
            throw unavailable(name, e);
        }
        boolean ssl3 = version.value < ProtocolVersion.TLS10.value;
        return new CipherEngine2(cipher, cipher.getBlockSize(), ssl3);
    }

    private static NoSuchAlgorithmException unavailable(String name,
            GeneralSecurityException cause) {
        NoSuchAlgorithmException e = new NoSuchAlgorithmException(name);
        e.initCause(cause);
        return e;
    }

    /**
     * Pads (block ciphers) and encrypts len bytes at off in place; returns
     * the new length. The buffer has room for the padding.
     */
    int encrypt(byte[] buf, int off, int len) {
        if (cipher == null) {
            return len;
        }
        if (blockSize != 0) {
            int newLen = getEncryptedSize(len);
            // padding and padding_length bytes all hold the padding length
            byte padLen = (byte)(newLen - len - 1);
            for (int i = off + len; i < off + newLen; i++) {
                buf[i] = padLen;
            }
            len = newLen;
        }
        try {
            return cipher.update(buf, off, len, buf, off);
        } catch (ShortBufferException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Decrypts len bytes at off in place, checks and strips the padding
     * (block ciphers) and returns the new length.
     */
    int decrypt(byte[] buf, int off, int len) throws BadPaddingException {
        if (cipher == null) {
            return len;
        }
        if (blockSize != 0 && (len == 0 || len % blockSize != 0)) {
            throw new BadPaddingException("record length " + len
                + " is not a multiple of the block size " + blockSize);
        }
        int n;
        try {
            n = cipher.update(buf, off, len, buf, off);
        } catch (ShortBufferException e) {
            throw new RuntimeException(e);
        }
        if (blockSize == 0) {
            return n;
        }
        int padLen = buf[off + n - 1] & 0xFF;
        int newLen = n - padLen - 1;
        if (newLen < 0) {
            throw new BadPaddingException("padding length " + padLen
                + " exceeds the record length " + n);
        }
        if (ssl3) {
            // SSLv3: the padding is shorter than a block, its bytes are free
            if (padLen >= blockSize) {
                throw new BadPaddingException("padding length " + padLen
                    + " is not less than the block size " + blockSize);
            }
        } else {
            // TLS: every padding byte holds the padding length
            for (int i = off + newLen; i < off + n - 1; i++) {
                if ((buf[i] & 0xFF) != padLen) {
                    throw new BadPaddingException("invalid padding");
                }
            }
        }
        return newLen;
    }

    /**
     * Returns the length of len bytes once padded and encrypted.
     */
    int getEncryptedSize(int len) {
        if (blockSize == 0) {
            return len;
        }
        // at least the padding_length byte, up to the next block boundary
        return (len / blockSize + 1) * blockSize;
    }
}
