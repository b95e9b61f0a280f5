/*
 * Stand-in for outside code that can't be had: the RSA key-generation
 * parameters of a hardware-token (PKCS#11) crypto provider, which p hands
 * to that provider's KeyPairGenerator. Holds the values; no token logic.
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

    private final int keySize;
    private final String label;
    private final String id;
    private final String subject;
    private final Boolean token;
    private final Boolean privateObject;
    private final Boolean sensitive;
    private final Boolean extractable;
    private final Boolean modifiable;
    private final BigInteger publicExponent;

    /**
     * @param keySize        modulus size in bits
     * @param label          label of the key objects
     * @param id             id of the key objects
     * @param subject        subject of the key objects
     * @param token          kept on the token (false: a session object)
     * @param privateObject  readable only after login
     * @param sensitive      private key value never leaves the token in clear
     * @param extractable    private key may be wrapped out of the token
     * @param modifiable     attributes may be changed
     * @param publicExponent public exponent
     */
    public PKCS11RSAKeyPairParameterSpec(int keySize, String label, String id,
            String subject, Boolean token, Boolean privateObject,
            Boolean sensitive, Boolean extractable, Boolean modifiable,
            BigInteger publicExponent) {
        this.keySize = keySize;
        this.label = label;
        this.id = id;
        this.subject = subject;
        this.token = token;
        this.privateObject = privateObject;
        this.sensitive = sensitive;
        this.extractable = extractable;
        this.modifiable = modifiable;
        this.publicExponent = publicExponent;
    }
}
