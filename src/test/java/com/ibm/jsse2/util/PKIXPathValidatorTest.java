package com.ibm.jsse2.util;

import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.InputStream;
import java.security.KeyStore;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.time.Instant;
import java.util.Arrays;
import java.util.Date;
import java.util.Set;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * chains.p12 (made with keytool) holds the trusted CA "ca" and the key
 * entries "leaf" (issued by ca), "rogue" (issued by another CA) and
 * "expired" (issued by ca, valid one day in January 2000).
 */
class PKIXPathValidatorTest {

    private static KeyStore store;
    private static PathValidator validator;

    @BeforeAll
    static void load() throws Exception {
        store = KeyStore.getInstance("PKCS12");
        try (InputStream in = PKIXPathValidatorTest.class.getResourceAsStream("chains.p12")) {
            store.load(in, "password".toCharArray());
        }
        validator = PathValidator.getInstance("PKIX", "server",
            Set.of((X509Certificate)store.getCertificate("ca")));
    }

    private static X509Certificate[] chain(String alias) throws Exception {
        return Arrays.stream(store.getCertificateChain(alias)).toArray(X509Certificate[]::new);
    }

    @Test
    void chainFromTrustedCaPasses() throws Exception {
        validator.validate(chain("leaf"));
    }

    @Test
    void chainFromUntrustedIssuerFails() {
        assertThrows(CertificateException.class, () -> validator.validate(chain("rogue")));
        // no trusted certificates (a null trust store): every chain fails
        assertThrows(CertificateException.class,
            () -> PathValidator.getInstance("PKIX", "server", Set.of()).validate(chain("leaf")));
    }

    @Test
    void expiredChainFails() throws Exception {
        assertThrows(CertificateException.class, () -> validator.validate(chain("expired")));
        // the same chain passes inside its validity
        validator.validateChain(chain("expired"), Date.from(Instant.parse("2000-01-02T00:00:00Z")), null);
    }

    @Test
    void noChainFails() {
        assertThrows(CertificateException.class, () -> validator.validate(null));
        assertThrows(CertificateException.class, () -> validator.validate(new X509Certificate[0]));
    }
}
