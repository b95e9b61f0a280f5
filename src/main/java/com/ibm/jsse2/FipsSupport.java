package com.ibm.jsse2;

import java.security.Provider;
import java.security.Security;

import org.bouncycastle.jce.provider.BouncyCastleProvider;

/**
 * The FIPS setting and the JCA provider the crypto objects are taken from.
 */
final class FipsSupport {

    // "true" turns FIPS mode on; off by default
    private static final boolean fipsEnabled =
        "true".equalsIgnoreCase(System.getProperty("com.ibm.jsse2.fips"));

    // Bouncy Castle serves every algorithm the engine asks one provider for
    private static final Provider provider = install();

    private FipsSupport() {
    }

    private static Provider install() {
        Provider installed = Security.getProvider(BouncyCastleProvider.PROVIDER_NAME);
        if (installed != null)
            return installed;
        Provider bc = new BouncyCastleProvider();
        Security.addProvider(bc);
        return bc;
    }

    static boolean isFipsEnabled() {
        return fipsEnabled;
    }

    /**
     * Returns the name of the provider for getInstance(algorithm, provider).
     */
    static String getProviderName() {
        return provider.getName();
    }

    /**
     * Returns the installed provider.
     */
    static Provider getProvider() {
        return provider;
    }
}
