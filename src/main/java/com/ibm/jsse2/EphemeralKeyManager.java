/*
 * Hands out key pairs of 1024 bits, or 512 bits when a short key is asked for. Each size has its
 * own cache slot, whose entry reuses one generated pair until it has been taken a set number of
 * times or has aged past its lifetime. After that, a new pair is generated under the entry's lock
 * and stored back in the slot. When the generator's provider matches a particular name, generation
 * goes through PKCS#11 parameter specs, with a second spec tried if the first is rejected.
 */
package com.ibm.jsse2;

import com.ibm.crypto.pkcs11impl.provider.PKCS11RSAKeyPairParameterSpec;

import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.SecureRandom;

final class EphemeralKeyManager {
    private static final int index512 = 0;
    private static final int index1024 = 1;

    /**
     * Wraps one generated pair with a use count and an expiry; once found invalid it drops the
     * pair, so it cannot become valid again.
     */
    private static class CachedKeyPair {
        /**
         * Example: a fresh pair is returned by 200 takes, each raising uses from 0 up to 200; the
         * 201st take finds uses equal to 200, clears the pair and returns null, which makes
         * getKeyPair generate a new one.
         */
        private static final int MAX_USES = 200;
        /**
         * 3,600,000 ms is one hour, counted from when the entry was built, which is when its pair
         * was generated, not from its first use.
         */
        private static final long LIFETIME_MS = 3600000L;
        private KeyPair keyPair;
        private int uses;
        private long expiresAt;

        private CachedKeyPair(KeyPair keyPair) {
            this.keyPair = keyPair;
            this.expiresAt = System.currentTimeMillis() + LIFETIME_MS;
        }

        private boolean isValid() {
            return this.keyPair != null && this.uses < MAX_USES && System.currentTimeMillis() < this.expiresAt;
        }

        private KeyPair take() {
            if (!isValid()) {
                this.keyPair = null;
                return null;
            }
            this.uses++;
            return this.keyPair;
        }

        static KeyPair takeFrom(CachedKeyPair cached) {
            return cached.take();
        }
    }

    KeyPair getKeyPair(boolean shortKey, SecureRandom random) {
        int keySize;
        int index;
        // A short key selects the 512-bit slot at index 0, otherwise the 1024-bit slot at index 1;
        // each slot is checked and refilled on its own.
        if (!shortKey) {
            keySize = 1024;
            index = index1024;
        } else {
            keySize = 512;
            index = index512;
        }
        CachedKeyPair cached = this.cache[index];
        KeyPair pair;
        // Taking from the entry and replacing it both happen while holding the lock of the entry
        // read from the slot.
        synchronized (cached) {
            pair = CachedKeyPair.takeFrom(cached);
            if (pair == null) {
                try {
                    KeyPairGenerator generator = CryptoProviderFactory.createKeyPairGenerator(decode(""));
                    // When the generator's provider has a particular name, initialization goes
                    // through PKCS#11 key-pair parameter specs; otherwise only the key size is
                    // given.
                    if (generator.getProvider().getName().equals(decode(""))) {
                        PKCS11RSAKeyPairParameterSpec spec = new PKCS11RSAKeyPairParameterSpec(keySize, null, null, null, Boolean.FALSE, Boolean.FALSE, Boolean.TRUE, Boolean.TRUE, Boolean.TRUE, null);
                        try {
                            generator.initialize(spec, random);
                            cached = new CachedKeyPair(generator.genKeyPair());
                        } catch (Exception ex) {
                            // If the first spec is rejected, a second one with three named values
                            // and one flag changed is tried; a failure here reaches the outer
                            // catch.
                            generator.initialize(new PKCS11RSAKeyPairParameterSpec(keySize, decode(""), decode(""), decode(""), Boolean.FALSE, Boolean.TRUE, Boolean.TRUE, Boolean.TRUE, Boolean.TRUE, null), random);
                            cached = new CachedKeyPair(generator.genKeyPair());
                        }
                    } else {
                        try {
                            generator.initialize(keySize, random);
                            cached = new CachedKeyPair(generator.genKeyPair());
                        } catch (Exception ex) {
                        }
                    }
                    // The new entry's first take counts one use, and storing the entry in the slot
                    // lets later callers of the same size reuse the pair.
                    pair = CachedKeyPair.takeFrom(cached);
                    this.cache[index] = cached;
                } catch (Exception ex) {
                    // Generator failures are rethrown unchecked, with the cause's text appended to
                    // the message.
                    throw new RuntimeException(new StringBuffer().append(decode("")).append(ex).toString());
                }
            }
        }
        return pair;
    }

    // Reverses the XOR obfuscation applied to string constants.
    private static String decode(String s) {
        // Each character is XORed with a key chosen by its position modulo 5, here 59, 13, 81, 5
        // and 63 in turn.
        char[] chars = s.toCharArray();
        int length = chars.length;
        int index = 0;
        int pending;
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
                        key = 59;
                        break;
                    case 1:
                        key = 13;
                        break;
                    case 2:
                        key = 81;
                        break;
                    case 3:
                        key = 5;
                        break;
                    default:
                        key = 63;
                        break;
                }
                buffer[pos] = (char)(ch ^ key);
                index++;
                if (length != 0) {
                    pending = 1;
                    break;
                }
                buffer = chars;
                pos = length;
            }
        }
    }

    /**
     * Both slots start with entries that hold no pair, so the first request for each size
     * generates one.
     */
    private final CachedKeyPair[] cache = {new CachedKeyPair(null), new CachedKeyPair(null)};
}
