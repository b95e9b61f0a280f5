/*
 * Runs one side of a Diffie-Hellman exchange. A prime and base are fixed at construction. A key
 * pair is generated over them, and its public value goes to the peer. The shared secret is then
 * computed from the peer's public value. generateKeyPair must run before computeSharedSecret,
 * because it stores the private key, the parameter spec and the random source that the agreement
 * is initialized with. Key pair generators come from CryptoProviderFactory, while the key factory
 * and key agreement are requested by name from the provider that FipsSupport names. Setup and
 * agreement failures are rethrown as RuntimeException, with the cause's text in the message.
 */
package com.ibm.jsse2;

import java.math.BigInteger;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.SecureRandom;
import java.security.spec.InvalidKeySpecException;

import javax.crypto.KeyAgreement;
import javax.crypto.interfaces.DHPrivateKey;
import javax.crypto.interfaces.DHPublicKey;
import javax.crypto.spec.DHParameterSpec;
import javax.crypto.spec.DHPublicKeySpec;

final class DhKeyAgreement {
    private BigInteger prime;
    private BigInteger base;
    /**
     * Set by generateKeyPair and null until then, so computeSharedSecret depends on that call
     * having run first.
     */
    private PrivateKey privateKey;
    private BigInteger publicValue;
    /**
     * Kept so the agreement in computeSharedSecret uses the same prime, base and private value
     * length that the key pair was generated with.
     */
    private DHParameterSpec paramSpec;
    /**
     * The random source given to generateKeyPair, reused to initialize the key agreement.
     */
    private SecureRandom random;
    /**
     * Each constant is parsed once, as hexadecimal, when the class loads.
     */
    static final BigInteger defaultPrime = new BigInteger(decode(""), 16);
    static final BigInteger defaultBase = new BigInteger(decode(""), 16);
    static final BigInteger prime2 = new BigInteger(decode(""), 16);
    static final BigInteger base2 = new BigInteger(decode(""), 16);
    static final BigInteger prime3 = new BigInteger(decode(""), 16);
    static final BigInteger base3 = new BigInteger(decode(""), 16);
    static final BigInteger altPrime = new BigInteger(decode(""), 16);
    static final BigInteger altBase = new BigInteger(decode(""), 16);
    static final BigInteger prime4 = new BigInteger(decode(""), 16);

    /**
     * True selects altPrime and altBase, false selects defaultPrime and defaultBase; no key pair
     * exists until generateKeyPair runs.
     */
    DhKeyAgreement(boolean bl) {
        if (bl) {
            this.prime = altPrime;
            this.base = altBase;
        } else {
            this.prime = defaultPrime;
            this.base = defaultBase;
        }
    }

    /**
     * Takes the given prime and base as they are, without checking either.
     */
    DhKeyAgreement(BigInteger bigInteger, BigInteger bigInteger2) {
        this.prime = bigInteger;
        this.base = bigInteger2;
    }

    BigInteger getPrime() {
        return this.prime;
    }

    BigInteger getBase() {
        return this.base;
    }

    void generateKeyPair(SecureRandom secureRandom, int privateValueLength) {
        this.random = secureRandom;
        KeyPairGenerator keyGen = null;
        // Any length other than 512 is replaced by the size of the prime.
        if (privateValueLength != 512) {
            // Example: with a 1024-bit prime, a requested length of 160 becomes 1024, while a
            // request of 512 stays 512.
            privateValueLength = this.prime.bitLength();
        }
        this.paramSpec = new DHParameterSpec(this.prime, this.base, privateValueLength);
        try {
            keyGen = CryptoProviderFactory.createKeyPairGenerator(decode(""));
            keyGen.initialize(this.paramSpec, secureRandom);
        }
        catch (Exception ex) {
            // Reached when the generator cannot be created or initialized; privateKey and
            // publicValue keep whatever they held before this call.
            throw new RuntimeException(new StringBuffer(String.valueOf(decode(""))).append(ex).toString());
        }
        KeyPair keyPair = keyGen.generateKeyPair();
        // Only Y is kept as the value to send, while the private key stays in this object for the
        // agreement.
        this.publicValue = ((DHPublicKey)keyPair.getPublic()).getY();
        this.privateKey = (DHPrivateKey)keyPair.getPrivate();
    }

    BigInteger getPublicValue() {
        return this.publicValue;
    }

    /**
     * Takes the peer's public value Y and returns the raw shared secret bytes produced by the key
     * agreement.
     */
    byte[] computeSharedSecret(BigInteger bigInteger) {
        DHPublicKey publicKey = null;
        // The peer's value is combined with this side's own prime and base, so both sides must
        // work in the same group.
        DHPublicKeySpec dHPublicKeySpec = new DHPublicKeySpec(bigInteger, this.prime, this.base);
        try {
            KeyFactory keyFactory = KeyFactory.getInstance(decode(""), FipsSupport.getProviderName());
            publicKey = (DHPublicKey)keyFactory.generatePublic(dHPublicKeySpec);
            KeyAgreement keyAgreement = KeyAgreement.getInstance(decode(""), FipsSupport.getProviderName());
            keyAgreement.init(this.privateKey, this.paramSpec, this.random);
            // A single phase marked as the last one completes a two-party agreement, after which
            // generateSecret yields the secret.
            keyAgreement.doPhase(publicKey, true);
            return keyAgreement.generateSecret();
        }
        catch (NoSuchAlgorithmException ex) {
            throw new RuntimeException(new StringBuffer(String.valueOf(decode(""))).append(ex).toString());
        }
        catch (NoSuchProviderException ex) {
            // The provider name is put in the message, so the missing provider can be seen in the
            // failure.
            throw new RuntimeException(new StringBuffer(String.valueOf(decode(""))).append(FipsSupport.getProviderName()).append(" " + ex).toString());
        }
        catch (InvalidKeyException ex) {
            throw new RuntimeException(new StringBuffer(String.valueOf(decode(""))).append(ex).toString());
        }
        catch (InvalidAlgorithmParameterException ex) {
            // The parameter spec is put in the message, so the rejected prime, base and length can
            // be seen.
            throw new RuntimeException(new StringBuffer(String.valueOf(decode(""))).append(this.paramSpec).append(" " + ex).toString());
        }
        catch (InvalidKeySpecException ex) {
            throw new RuntimeException(new StringBuffer(String.valueOf(decode(""))).append(ex).toString());
        }
        catch (IllegalStateException ex) {
            throw new RuntimeException(new StringBuffer(String.valueOf(decode(""))).append(ex).toString());
        }
    }

    // Reverses the XOR obfuscation applied to string constants.
    private static String decode(String s) {
        // Each character is XORed with one of five keys, chosen by its position modulo 5 (position
        // 0 uses 60, position 6 uses 22), so applying it twice returns the input.
        char[] chars = s.toCharArray();
        int length = chars.length;
        int index = 0;
        int pending;
        // For two or more characters the outer loop checks the index against the length before
        // each character, while a single character is processed at once before that check.
        if (length <= 1) {
            pending = 0;
        } else {
            pending = 1;
        }
        while (true) {
            if (pending != 0) {
                if (index >= length) {
                    return new String(chars);
                }
                pending = 0;
                continue;
            }
            char[] buffer = chars;
            int pos = index;
            while (true) {
                char ch = buffer[pos];
                int key;
                switch (index % 5) {
                    case 0:
                        key = 60;
                        break;
                    case 1:
                        key = 22;
                        break;
                    case 2:
                        key = 95;
                        break;
                    case 3:
                        key = 113;
                        break;
                    default:
                        key = 75;
                        break;
                }
                buffer[pos] = (char)(ch ^ key);
                index++;
                // For non-empty input this goes back to the outer loop after every character, and
                // the outer loop returns once the index reaches the length.
                if (length != 0) {
                    pending = 1;
                    break;
                }
                buffer = chars;
                pos = length;
            }
        }
    }
}
