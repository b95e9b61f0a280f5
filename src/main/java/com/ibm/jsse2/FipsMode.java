package com.ibm.jsse2;

/**
 * Whether only the FIPS-approved cipher suites may be used.
 */
final class FipsMode {

    private FipsMode() {
    }

    static boolean isEnabled() {
        return FipsSupport.isFipsEnabled();
    }
}
