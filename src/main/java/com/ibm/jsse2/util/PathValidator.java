package com.ibm.jsse2.util;

import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Date;
import java.util.Set;

/**
 * Checks a peer's certificate chain against a set of trusted certificates.
 */
public abstract class PathValidator {

    /**
     * Returns a validator of the given variant for the trusted certificates.
     * The type is the caller's name for what the chains are checked for;
     * PKIX validation does not depend on it.
     *
     * With no trusted certificates, every chain fails.
     *
     * @throws IllegalArgumentException for an unknown variant
     */
    public static PathValidator getInstance(String variant, String type,
            Set<X509Certificate> trustedCerts) {
        if ("PKIX".equals(variant)) {
            if (trustedCerts.isEmpty()) {
                return new PathValidator() {
                    public void validateChain(X509Certificate[] chain, Date date,
                            String authType) throws CertificateException {
                        throw new CertificateException("No trusted certificates");
                    }
                };
            }
            return new PKIXPathValidator(trustedCerts);
        }
        throw new IllegalArgumentException("Unknown path validator variant: " + variant);
    }

    /**
     * Validates the chain (leaf first) at the current time.
     */
    public void validate(X509Certificate[] chain) throws CertificateException {
        validateChain(chain, null, null);
    }

    /**
     * Validates the chain (leaf first) at the given time (null: now) for
     * the given key exchange.
     */
    public abstract void validateChain(X509Certificate[] chain, Date date,
            String authType) throws CertificateException;
}
