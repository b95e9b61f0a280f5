package com.ibm.jsse2;

import java.security.Provider;
import java.security.Security;

/**
 * The FIPS setting and the JCA provider the crypto objects are taken from.
 */
final class FipsSupport {

    // "true" turns FIPS mode on; off by default
    private static final boolean fipsEnabled =
        "true".equalsIgnoreCase(System.getProperty("com.ibm.jsse2.fips"));

    private static final String providerName =
        System.getProperty("com.ibm.jsse2.provider", "SunJCE");

    private FipsSupport() {
    }

    static boolean isFipsEnabled() {
        return fipsEnabled;
    }

    /**
     * Returns the name of the provider for getInstance(algorithm, provider).
     */
    static String getProviderName() {
        return providerName;
    }

    /**
     * Returns the installed provider of that name, or null.
     */
    static Provider getProvider() {
        return Security.getProvider(providerName);
    }
}
