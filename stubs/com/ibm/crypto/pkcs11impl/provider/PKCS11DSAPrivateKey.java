/*
 * Stand-in for outside code that can't be had: the DSA private key type of
 * a hardware-token (PKCS#11) crypto provider. CryptoProviderFactory only
 * tests keys with instanceof.
 */
package com.ibm.crypto.pkcs11impl.provider;

import java.security.interfaces.DSAPrivateKey;

/**
 * A DSA private key held on a PKCS#11 token.
 */
public interface PKCS11DSAPrivateKey extends DSAPrivateKey {
}
