/*
 * Stand-in for outside code that can't be had: the RSA key-generation
 * parameters of a hardware-token (PKCS#11) crypto provider, which
 * EphemeralKeyManager hands to that provider's KeyPairGenerator. Only the
 * constructor EphemeralKeyManager calls; no token logic.
 */
package com.ibm.crypto.pkcs11impl.provider;

import java.math.BigInteger;
import java.security.spec.AlgorithmParameterSpec;

/**
 * Parameters of an RSA key pair made on a PKCS#11 token: the key size, the
 * objects' label, id and subject, and the attributes of the private key
 * object (null strings and exponent: the provider's defaults).
 */
public class PKCS11RSAKeyPairParameterSpec implements AlgorithmParameterSpec {

    public PKCS11RSAKeyPairParameterSpec(int keySize, String label, String id,
            String subject, Boolean token, Boolean privateObject,
            Boolean sensitive, Boolean extractable, Boolean modifiable,
            BigInteger publicExponent) {
    }
}
