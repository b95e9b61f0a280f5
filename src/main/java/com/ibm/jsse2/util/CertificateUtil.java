/*
 * Collects trust anchors from a key store by walking every alias and keeping only
 * trusted-certificate entries whose certificate is X.509, returned as a set.
 */
package com.ibm.jsse2.util;

import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Set;

/**
 * Certificate helpers for the trust managers.
 */
public final class CertificateUtil {

    private CertificateUtil() {
    }

    /**
     * Returns the X.509 certificates of the store's trusted-certificate
     * entries; key entries are left out.
     */
    public static Set<X509Certificate> getTrustedCertificates(KeyStore keyStore)
            throws KeyStoreException {
        Set<X509Certificate> certs = new HashSet<X509Certificate>();
        for (Enumeration<String> aliases = keyStore.aliases(); aliases.hasMoreElements();) {
            String alias = aliases.nextElement();
            // Key entries are skipped even when they carry a certificate, and the same certificate
            // under several aliases appears once in the set.
            if (keyStore.isCertificateEntry(alias)) {
                Certificate cert = keyStore.getCertificate(alias);
                if (cert instanceof X509Certificate) {
                    certs.add((X509Certificate)cert);
                }
            }
        }
        // An empty store gives an empty set, never null.
        return certs;
    }
}
