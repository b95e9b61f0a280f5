package com.ibm.jsse2;

import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.X509TrustManager;

/**
 * The trust manager the handshakers use. Every check goes to the wrapped
 * trust manager, a null chain included (anonymous suites), so a caller's
 * own trust manager decides; the client handshaker looks at the delegate
 * to refuse anonymous suites under TrustManagerImpl.
 */
final class TrustManagerWrapper implements X509TrustManager {

    final X509TrustManager delegate;

    TrustManagerWrapper(X509TrustManager delegate) {
        this.delegate = delegate;
    }

    public void checkClientTrusted(X509Certificate[] chain, String authType)
        throws CertificateException {
        this.delegate.checkClientTrusted(chain, authType);
    }

    public void checkServerTrusted(X509Certificate[] chain, String authType)
        throws CertificateException {
        this.delegate.checkServerTrusted(chain, authType);
    }

    public X509Certificate[] getAcceptedIssuers() {
        return this.delegate.getAcceptedIssuers();
    }
}
