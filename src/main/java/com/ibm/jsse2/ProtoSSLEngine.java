package com.ibm.jsse2;

import java.nio.ByteBuffer;
import java.nio.ReadOnlyBufferException;

import javax.net.ssl.SSLException;
import javax.net.ssl.SSLSession;

/**
 * An SSL/TLS protocol engine that turns application data into protected
 * records (wrap) and protected records back into application data
 * (unwrap), without doing any I/O itself.
 *
 * Buffer convention: an output buffer is left with its position at the
 * start of what was written and its limit at the end of it; an input
 * buffer's position advances by what was consumed.
 */
public abstract class ProtoSSLEngine {

    protected ProtoSSLEngine() {
    }

    /**
     * Sets whether the engine acts as the client of the handshake.
     */
    public abstract void setUseClientMode(boolean client);

    public abstract boolean getUseClientMode();

    /**
     * True while the initial handshake is in progress.
     */
    public abstract boolean isHandshaking();

    /**
     * The current session; a placeholder before the first handshake.
     */
    public abstract SSLSession getSession();

    public abstract void setNeedClientAuth(boolean need);

    public abstract boolean getNeedClientAuth();

    public abstract void setWantClientAuth(boolean want);

    public abstract boolean getWantClientAuth();

    public abstract String[] getSupportedCipherSuites();

    public abstract void setEnabledCipherSuites(String[] cipherSuites);

    public abstract String[] getEnabledCipherSuites();

    public abstract String[] getSupportedProtocols();

    public abstract void setEnabledProtocols(String[] protocols);

    public abstract String[] getEnabledProtocols();

    /**
     * Starts a new handshake, or a renegotiation once one has completed.
     */
    public abstract void beginHandshake();

    public abstract ProtoSSLEngineResult wrap(ByteBuffer source, ByteBuffer destination)
        throws SSLException, ReadOnlyBufferException;

    public abstract ProtoSSLEngineResult wrap(ByteBuffer[] source, ByteBuffer[] destination)
        throws SSLException, ReadOnlyBufferException;

    public abstract ProtoSSLEngineResult unwrap(ByteBuffer source, ByteBuffer destination)
        throws SSLException, ReadOnlyBufferException;

    public abstract ProtoSSLEngineResult unwrap(ByteBuffer[] source, ByteBuffer[] destination)
        throws SSLException, ReadOnlyBufferException;

    /**
     * Returns a handshake step to be run by the caller, or null.
     */
    public abstract Runnable getDelegatedTask();

    public abstract String getPeerHost();

    public abstract int getPeerPort();

    public abstract boolean isInboundDone();

    public abstract boolean isOutboundDone();

    public abstract void closeOutbound();

    public abstract void closeInbound();

    public abstract void setEnableSessionCreation(boolean enable);

    public abstract boolean getEnableSessionCreation();

    /**
     * Largest protected record the engine produces or accepts.
     */
    public abstract int getPacketBufferSize();

    /**
     * Largest amount of application data one record carries.
     */
    public abstract int getApplicationBufferSize();
}
