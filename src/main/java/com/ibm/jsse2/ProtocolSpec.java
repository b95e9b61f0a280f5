package com.ibm.jsse2;

import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.SecureRandom;

import javax.net.ssl.SSLSessionContext;
import javax.net.ssl.X509KeyManager;
import javax.net.ssl.X509TrustManager;

/**
 * The context the engines share: key and trust managers, the client and
 * server session caches, the ephemeral RSA keys, the random source and the
 * enabled protocols. It is where a caller starts: build one from key
 * stores and create engines from it.
 */
public final class ProtocolSpec {

    // protocols enabled on new engines
    String[] protocols = { ProtocolVersion.SSL30.name, ProtocolVersion.TLS10.name };

    private final X509KeyManager keyManager;

    private final TrustManagerWrapper trustManager;

    private final SessionCache clientSessions = new SessionCache();

    private final SessionCache serverSessions = new SessionCache();

    private final EphemeralKeyManager ephemeralKeys = new EphemeralKeyManager();

    private final SecureRandom random = new SecureRandom();

    /**
     * A context with the keys of keyStore (null for none) and the
     * certificates trusted by trustStore (null for none), checked by PKIX.
     */
    public ProtocolSpec(KeyStore keyStore, char[] password, KeyStore trustStore)
        throws GeneralSecurityException {
        this(new KeyManagerImpl(keyStore, password), new TrustManagerImpl("PKIX", trustStore));
    }

    /**
     * A context with the keys of keyStore (null for none) and the caller's
     * own trust manager, which also decides on anonymous suites.
     */
    public ProtocolSpec(KeyStore keyStore, char[] password, X509TrustManager trustManager)
        throws GeneralSecurityException {
        this(new KeyManagerImpl(keyStore, password), trustManager);
    }

    private ProtocolSpec(X509KeyManager keyManager, X509TrustManager trustManager) {
        this.keyManager = keyManager;
        this.trustManager = new TrustManagerWrapper(trustManager);
    }

    /**
     * Creates an engine; setUseClientMode chooses its side.
     */
    public ProtoSSLEngine createSSLEngine() {
        return new SSLEngineImpl(this);
    }

    /**
     * Creates an engine for the given peer; a client uses host and port to
     * find a session to resume.
     */
    public ProtoSSLEngine createSSLEngine(String host, int port) {
        return new SSLEngineImpl(this, host, port);
    }

    SecureRandom getSecureRandom() {
        return this.random;
    }

    X509TrustManager getX509TrustManager() {
        return this.trustManager;
    }

    X509KeyManager getKeyManager() {
        return this.keyManager;
    }

    EphemeralKeyManager getEphemeralKeyManager() {
        return this.ephemeralKeys;
    }

    SSLSessionContext engineGetClientSessionContext() {
        return this.clientSessions;
    }

    SSLSessionContext engineGetServerSessionContext() {
        return this.serverSessions;
    }
}
