/*
 * Models one negotiated session as an SSLSession. Version, suite, id, peer and creation time are
 * fixed by the constructors, while the master secret, certificate chains, access time, validity
 * and owning cache are guarded by the object's monitor. Handshake code fills in the secret and
 * chains through the package-private setters, and isResumable then decides whether a cached
 * session can be reused. The application value map has its own lock, and binding-listener
 * callbacks run outside it. invalidate clears the cache link under the monitor and then asks that
 * cache to drop the session by id.
 */
package com.ibm.jsse2;

import java.security.Principal;
import java.security.SecureRandom;
import java.security.cert.X509Certificate;
import java.util.HashMap;
import java.util.Map;

import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSessionBindingEvent;
import javax.net.ssl.SSLSessionBindingListener;
import javax.net.ssl.SSLSessionContext;

/**
 * A negotiated SSL session: its id, protocol version, cipher suite,
 * master secret and the certificates of both sides.
 */
final class RecordLayer implements SSLSession {

    /**
     * The placeholder session of an engine before any handshake: empty
     * id, no suite, no version, never valid.
     */
    static final RecordLayer INITIAL_SESSION = new RecordLayer();

    private final ProtocolVersion protocolVersion;

    private final CipherSuite suite;

    private final SessionId sessionId;

    private final String peerHost;

    private final int peerPort;

    private final long creationTime;

    private long lastAccessedTime;

    private byte[] masterSecret;

    private X509Certificate[] peerCertificates;

    private X509Certificate[] localCertificates;

    // this side sent a certificate of its own as a client
    private boolean localAuthenticated;

    private boolean invalidated;

    // the cache holding this session, set by SessionCache.putSession
    private SessionCache context;

    private final Map<String, Object> values = new HashMap<String, Object>();

    /**
     * Builds the placeholder with a zero-length id, null version, suite and host, and port -1;
     * setting invalidated makes isValid and isResumable false from the start.
     */
    private RecordLayer() {
        this(null, null, new SessionId(new byte[0]), null, -1);
        invalidated = true;
    }

    /**
     * A client session, with the id the server chose.
     */
    RecordLayer(ProtocolVersion protocolVersion, CipherSuite suite, SessionId sessionId,
            String host, int port) {
        this.protocolVersion = protocolVersion;
        this.suite = suite;
        this.sessionId = sessionId;
        this.peerHost = host;
        this.peerPort = port;
        // Both times start equal, and only setLastAccessedTime moves the access time afterwards.
        this.creationTime = System.currentTimeMillis();
        this.lastAccessedTime = creationTime;
    }

    /**
     * A server session, with a new random 32-byte id.
     */
    RecordLayer(ProtocolVersion protocolVersion, CipherSuite suite, SecureRandom random,
            String peerHost, int port) {
        this(protocolVersion, suite, new SessionId(randomId(random)), peerHost, port);
    }

    private static byte[] randomId(SecureRandom random) {
        // A fresh 32-byte array from the random source gives each server session its own id;
        // SessionId copies it again.
        byte[] id = new byte[32];
        random.nextBytes(id);
        return id;
    }

    SessionId getSessionId() {
        return sessionId;
    }

    CipherSuite getSuite() {
        return suite;
    }

    ProtocolVersion getProtocolVersion() {
        return protocolVersion;
    }

    /**
     * The only compression method this engine knows: null (0).
     */
    byte getCompression() {
        return 0;
    }

    /**
     * @return the master secret, null until it is set
     */
    synchronized byte[] getMasterSecret() {
        return masterSecret;
    }

    synchronized void setMasterSecret(byte[] masterSecret) {
        this.masterSecret = masterSecret;
    }

    synchronized void setPeerCertificates(X509Certificate[] chain) {
        peerCertificates = chain;
    }

    synchronized void setLocalCertificates(X509Certificate[] chain) {
        localCertificates = chain;
    }

    synchronized void setLocalAuthenticated(boolean authenticated) {
        localAuthenticated = authenticated;
    }

    synchronized void setLastAccessedTime(long time) {
        lastAccessedTime = time;
    }

    synchronized void setSessionContext(SessionCache context) {
        this.context = context;
    }

    /**
     * True when a later handshake may resume this session: it is valid,
     * has an id and a master secret.
     */
    synchronized boolean isResumable() {
        // All three conditions must hold: a valid session with a 32-byte id stays unresumable
        // until its master secret is set, and the placeholder fails on both the flag and the empty
        // id.
        return !invalidated && sessionId.length() != 0 && masterSecret != null;
    }

    public byte[] getId() {
        return sessionId.getBytes();
    }

    public synchronized SSLSessionContext getSessionContext() {
        return context;
    }

    public long getCreationTime() {
        return creationTime;
    }

    public synchronized long getLastAccessedTime() {
        return lastAccessedTime;
    }

    /**
     * Makes the session unusable for resumption and removes it from the
     * cache that holds it.
     */
    public void invalidate() {
        SessionCache cache;
        // The flag and the link change together under the monitor, but removeSession runs after
        // the lock is released, so this session's lock is not held while the cache works. Clearing
        // context first makes a second invalidate skip the cache call.
        synchronized (this) {
            invalidated = true;
            cache = context;
            context = null;
        }
        if (cache != null) {
            cache.removeSession(sessionId);
        }
    }

    public synchronized boolean isValid() {
        return !invalidated;
    }

    public void putValue(String name, Object value) {
        if (name == null || value == null) {
            throw new IllegalArgumentException();
        }
        Object old;
        // Only the map update is locked, and the callbacks below run after the map lock is
        // released. Putting the same listener twice under one name gives it valueUnbound and then
        // valueBound.
        synchronized (values) {
            old = values.put(name, value);
        }
        if (old instanceof SSLSessionBindingListener) {
            ((SSLSessionBindingListener)old).valueUnbound(new SSLSessionBindingEvent(this, name));
        }
        if (value instanceof SSLSessionBindingListener) {
            ((SSLSessionBindingListener)value).valueBound(new SSLSessionBindingEvent(this, name));
        }
    }

    public Object getValue(String name) {
        if (name == null) {
            throw new IllegalArgumentException();
        }
        synchronized (values) {
            return values.get(name);
        }
    }

    public void removeValue(String name) {
        if (name == null) {
            throw new IllegalArgumentException();
        }
        Object old;
        synchronized (values) {
            old = values.remove(name);
        }
        if (old instanceof SSLSessionBindingListener) {
            ((SSLSessionBindingListener)old).valueUnbound(new SSLSessionBindingEvent(this, name));
        }
    }

    public String[] getValueNames() {
        synchronized (values) {
            // The keys are copied under the lock, so the returned array is a snapshot that later
            // puts and removes do not change.
            return values.keySet().toArray(new String[values.size()]);
        }
    }

    /**
     * @throws SSLPeerUnverifiedException when the peer sent no certificate
     */
    public synchronized X509Certificate[] getPeerCertificates() throws SSLPeerUnverifiedException {
        // An empty chain counts as no certificate, the same as null.
        if (peerCertificates == null || peerCertificates.length == 0) {
            throw new SSLPeerUnverifiedException("peer not authenticated");
        }
        // Returns a copy of the array, so a caller cannot replace entries in the stored chain.
        return peerCertificates.clone();
    }

    public synchronized X509Certificate[] getLocalCertificates() {
        return localCertificates == null ? null : localCertificates.clone();
    }

    public Principal getPeerPrincipal() throws SSLPeerUnverifiedException {
        // Index 0 is the leaf, so this returns that certificate's subject; with no chain, the
        // exception from getPeerCertificates passes through.
        return getPeerCertificates()[0].getSubjectX500Principal();
    }

    public synchronized Principal getLocalPrincipal() {
        if (localCertificates == null || localCertificates.length == 0) {
            return null;
        }
        return localCertificates[0].getSubjectX500Principal();
    }

    public String getCipherSuite() {
        // String.valueOf turns the null suite of the placeholder session into the text null
        // instead of throwing.
        return String.valueOf(suite);
    }

    public String getProtocol() {
        return String.valueOf(protocolVersion);
    }

    public String getPeerHost() {
        return peerHost;
    }

    public int getPeerPort() {
        return peerPort;
    }

    public int getPacketBufferSize() {
        // These fixed sizes do not depend on the negotiated suite; the packet buffer is 2048 bytes
        // larger than the application buffer.
        return 18432;
    }

    public int getApplicationBufferSize() {
        return 16384;
    }

    public synchronized String toString() {
        return "[Session " + sessionId + ", " + getCipherSuite() + ", " + getProtocol()
            + ", peer " + peerHost + ":" + peerPort
            + (localAuthenticated ? ", client authenticated" : "")
            + (invalidated ? ", invalid" : "") + "]";
    }
}
