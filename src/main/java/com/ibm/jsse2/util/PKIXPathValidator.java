package com.ibm.jsse2.util;

import java.security.GeneralSecurityException;
import java.security.InvalidAlgorithmParameterException;
import java.security.cert.CertPath;
import java.security.cert.CertPathValidator;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.PKIXParameters;
import java.security.cert.TrustAnchor;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;

/**
 * Validates chains with the PKIX algorithm, the trusted certificates being
 * the trust anchors.
 */
public class PKIXPathValidator extends PathValidator {

    private final Set<X509Certificate> trustedCerts;
    private final PKIXParameters parameters;

    PKIXPathValidator(Set<X509Certificate> trustedCerts) {
        this.trustedCerts = new HashSet<X509Certificate>(trustedCerts);
        Set<TrustAnchor> anchors = new HashSet<TrustAnchor>();
        for (X509Certificate cert : this.trustedCerts) {
            anchors.add(new TrustAnchor(cert, null));
        }
        try {
            parameters = new PKIXParameters(anchors);
        } catch (InvalidAlgorithmParameterException e) {
            // PKIX needs at least one anchor
            throw new IllegalArgumentException("No trusted certificates", e);
        }
        parameters.setRevocationEnabled(false);
    }

    /**
     * Returns the parameters every validation uses; changes to them apply
     * to the following validations.
     */
    public PKIXParameters getParameters() {
        return parameters;
    }

    /**
     * Validates the chain; the authentication type plays no part in PKIX
     * path validation.
     */
    public void validateChain(X509Certificate[] chain, Date date, String authType)
            throws CertificateException {
        if (chain == null || chain.length == 0) {
            throw new CertificateException("Empty certificate chain");
        }
        // The anchors are not part of the path: drop those the peer sent
        int length = chain.length;
        while (length > 1 && trustedCerts.contains(chain[length - 1])) {
            length--;
        }
        PKIXParameters params = parameters;
        if (date != null) {
            params = (PKIXParameters)parameters.clone();
            params.setDate(date);
        }
        try {
            CertPath path = CertificateFactory.getInstance("X.509")
                .generateCertPath(Arrays.asList(chain).subList(0, length));
            CertPathValidator.getInstance("PKIX").validate(path, params);
        } catch (CertificateException e) {
            throw e;
        } catch (GeneralSecurityException e) {
            throw new CertificateException("Certificate chain not valid: " + e.getMessage(), e);
        }
    }
}
