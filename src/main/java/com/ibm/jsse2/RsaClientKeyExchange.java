package com.ibm.jsse2;

import java.io.IOException;
import java.io.PrintStream;
import java.security.GeneralSecurityException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.net.ssl.SSLKeyException;

/**
 * ClientKeyExchange of the RSA key exchanges: the 48-byte premaster secret
 * encrypted with the server's RSA key (PKCS#1 v1.5).
 */
final class RsaClientKeyExchange extends HandshakeMessage {

    private static final String RSA_PKCS1 = "RSA/ECB/PKCS1Padding";

    // the premaster secret: two version bytes and 46 random bytes
    byte[] preMaster;

    // the premaster secret as sent
    private byte[] encrypted;

    // version of the connection: TLS sends the block as a vector16
    private final ProtocolVersion protocolVersion;

    /**
     * Client: makes a premaster secret that starts with the highest
     * enabled version and encrypts it with the server's key.
     */
    RsaClientKeyExchange(ProtocolVersion current, ProtocolVersion maxVersion,
                         SecureRandom random, PublicKey serverKey) throws IOException {
        this.protocolVersion = current;
        this.preMaster = new byte[48];
        random.nextBytes(this.preMaster);
        this.preMaster[0] = maxVersion.major;
        this.preMaster[1] = maxVersion.minor;
        try {
            Cipher cipher = CryptoProviderFactory.createCipher(RSA_PKCS1);
            cipher.init(Cipher.ENCRYPT_MODE, serverKey, random);
            this.encrypted = cipher.doFinal(this.preMaster);
        } catch (GeneralSecurityException e) {
            throw (SSLKeyException)new SSLKeyException("Cannot encrypt the premaster secret").initCause(e);
        }
    }

    /**
     * Server: reads and decrypts the premaster secret. A block that does
     * not decrypt to 48 bytes starting with the client's hello version
     * gives a random premaster secret instead of an error, so the
     * handshake fails later at Finished and tells an attacker nothing.
     */
    RsaClientKeyExchange(ProtocolVersion current, ProtocolVersion clientHelloVersion,
                         SecureRandom random, ByteSource source, int messageLength,
                         PrivateKey privateKey) throws IOException {
        this.protocolVersion = current;
        if (current.value >= ProtocolVersion.TLS10.value) {
            this.encrypted = source.readVector16();
        } else {
            this.encrypted = new byte[messageLength];
            source.read(this.encrypted);
        }
        Cipher cipher;
        try {
            cipher = CryptoProviderFactory.getCipher(RSA_PKCS1, privateKey);
            cipher.init(Cipher.DECRYPT_MODE, privateKey);
        } catch (GeneralSecurityException e) {
            throw (SSLKeyException)new SSLKeyException("Cannot decrypt the premaster secret").initCause(e);
        }
        byte[] decrypted = null;
        try {
            decrypted = cipher.doFinal(this.encrypted);
        } catch (GeneralSecurityException e) {
            // replaced below
        }
        if (decrypted == null || decrypted.length != 48
                || decrypted[0] != clientHelloVersion.major
                || decrypted[1] != clientHelloVersion.minor) {
            decrypted = new byte[48];
            random.nextBytes(decrypted);
            decrypted[0] = clientHelloVersion.major;
            decrypted[1] = clientHelloVersion.minor;
        }
        this.preMaster = decrypted;
    }

    int getType() {
        return TYPE_CLIENT_KEY_EXCHANGE;
    }

    int getBodyLength() {
        if (this.protocolVersion.value >= ProtocolVersion.TLS10.value) {
            return 2 + this.encrypted.length;
        }
        return this.encrypted.length;
    }

    void writeBody(ByteSink sink) throws IOException {
        if (this.protocolVersion.value >= ProtocolVersion.TLS10.value) {
            sink.writeVector16(this.encrypted);
        } else {
            sink.write(this.encrypted);
        }
    }

    void print(PrintStream out) throws IOException {
        out.println("ClientKeyExchange (RSA premaster secret, " + this.protocolVersion
            + ", " + this.encrypted.length + " bytes encrypted)");
    }
}
