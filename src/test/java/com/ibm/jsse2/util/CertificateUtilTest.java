/*
 * Loads chains.p12 and checks that CertificateUtil.getTrustedCertificates returns only the
 * certificate of its trusted-certificate entry.
 */
package com.ibm.jsse2.util;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.InputStream;
import java.security.KeyStore;
import java.util.Set;

import org.junit.jupiter.api.Test;

class CertificateUtilTest {

    @Test
    void takesOnlyTrustedCertificateEntries() throws Exception {
        // chains.p12: one trusted-certificate entry and three key entries
        KeyStore store = KeyStore.getInstance("PKCS12");
        try (InputStream in = getClass().getResourceAsStream("chains.p12")) {
            store.load(in, "password".toCharArray());
        }
        // Exact set equality means the certificates of the three key entries must all be left out.
        assertEquals(Set.of(store.getCertificate("ca")), CertificateUtil.getTrustedCertificates(store));
    }
}
