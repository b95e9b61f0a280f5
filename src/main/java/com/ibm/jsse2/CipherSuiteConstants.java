package com.ibm.jsse2;

/**
 * The key exchange, bulk cipher and MAC types that cipher suites are
 * registered with. Callers compare them with ==.
 */
interface CipherSuiteConstants {

    // key exchanges; name is the authType given to the trust manager,
    // the flag tells whether suites with this key exchange are allowed
    CipherSuite.KeyExchange K_NULL = new CipherSuite.KeyExchange("NULL", false);

    CipherSuite.KeyExchange K_RSA = new CipherSuite.KeyExchange("RSA", true);

    CipherSuite.KeyExchange K_RSA_EXPORT = new CipherSuite.KeyExchange("RSA_EXPORT", true);

    CipherSuite.KeyExchange K_DHE_RSA = new CipherSuite.KeyExchange("DHE_RSA", true);

    CipherSuite.KeyExchange K_DHE_DSS = new CipherSuite.KeyExchange("DHE_DSS", true);

    CipherSuite.KeyExchange K_DH_ANON = new CipherSuite.KeyExchange("DH_anon", true);

    // fixed DH: no suite is registered with these
    CipherSuite.KeyExchange K_DH_RSA = new CipherSuite.KeyExchange("DH_RSA", false);

    CipherSuite.KeyExchange K_DH_DSS = new CipherSuite.KeyExchange("DH_DSS", false);

    // bulk ciphers: (JCA transformation, key bytes, IV bytes, allowed)
    CipherSuite.BulkCipher B_NULL = new CipherSuite.BulkCipher("NULL", 0, 0, true);

    CipherSuite.BulkCipher B_RC4_128 = new CipherSuite.BulkCipher("RC4", 16, 0, true);

    CipherSuite.BulkCipher B_DES = new CipherSuite.BulkCipher("DES/CBC/NoPadding", 8, 8, true);

    CipherSuite.BulkCipher B_3DES = new CipherSuite.BulkCipher("DESede/CBC/NoPadding", 24, 8, true);

    CipherSuite.BulkCipher B_AES_128 = new CipherSuite.BulkCipher("AES/CBC/NoPadding", 16, 16, true);

    CipherSuite.BulkCipher B_AES_256 = new CipherSuite.BulkCipher("AES/CBC/NoPadding", 32, 16, true);

    // export ciphers: (JCA transformation, key bytes, expanded key bytes,
    // IV bytes, allowed)
    CipherSuite.BulkCipher B_RC4_40 = new CipherSuite.BulkCipher("RC4", 5, 16, 0, true);

    CipherSuite.BulkCipher B_RC2_40 = new CipherSuite.BulkCipher("RC2/CBC/NoPadding", 5, 16, 8, true);

    CipherSuite.BulkCipher B_DES_40 = new CipherSuite.BulkCipher("DES/CBC/NoPadding", 5, 8, 8, true);

    // record MACs: (digest, MAC length)
    CipherSuite.KeyAgreement2 M_MD5 = new CipherSuite.KeyAgreement2("MD5", 16);

    CipherSuite.KeyAgreement2 M_SHA = new CipherSuite.KeyAgreement2("SHA", 20);

    CipherSuite.KeyAgreement2 M_NULL = new CipherSuite.KeyAgreement2("NULL", 0);

    // version of the records before a version is negotiated
    ProtocolVersion DEFAULT_VERSION = ProtocolVersion.DEFAULT;
}
