/*
 * Stand-in for outside code that can't be had: the RSA private key type of
 * a hardware-token (PKCS#11) crypto provider. CryptoProviderFactory only
 * tests keys with instanceof.
 */
package com.ibm.crypto.pkcs11impl.provider;

import java.security.interfaces.RSAPrivateKey;

/**
 * An RSA private key held on a PKCS#11 token.
 */
public interface PKCS11RSAPrivateKey extends RSAPrivateKey {
}
