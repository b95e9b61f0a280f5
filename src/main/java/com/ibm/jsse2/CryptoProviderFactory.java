/*
 * Picks a JCA provider for each cipher, signature, digest, key-pair generator and random source
 * that the TLS code asks for, and returns an instance from it. Generic requests are routed by FIPS
 * mode (FipsSupport), by whether a particular provider is registered with Security, and by the
 * useJsseProvider flag, which is computed once from the Java vendor and version properties.
 * Requests tied to a private key are routed by the key's class instead. For ciphers, key-pair
 * generators and random sources, a failure with the preferred provider falls back to FipsSupport's
 * provider, and only a failure there is reported. Three static caches are shared by all callers:
 * provider names per cipher transformation, key-pair generator instances per algorithm, and one
 * SecureRandom.
 */
package com.ibm.jsse2;

import com.ibm.crypto.pkcs11impl.provider.PKCS11DSAPrivateKey;
import com.ibm.crypto.pkcs11impl.provider.PKCS11RSAPrivateKey;

import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.SecureRandom;
import java.security.Security;
import java.security.Signature;
import java.security.interfaces.DSAPrivateKey;
import java.security.interfaces.RSAPrivateKey;
import java.util.HashMap;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Obtains Cipher, Signature, MessageDigest, KeyPairGenerator and SecureRandom
 * instances from the selected providers.
 */
final class CryptoProviderFactory
{
    /**
     * Every trace message in this class is guarded by a non-null debugLog and the static
     * DebugLog.isEnabled check. The message is then written straight to System.out rather than
     * through the log object.
     */
    private final static DebugLog debugLog = DebugLog
            .getInstance(decodeString(""));

    /**
     * Holds the single SecureRandom handed out by createSecureRandom. The two private creators
     * assign it, so after the first successful creation every caller shares this one object.
     */
    private static SecureRandom    secureRandom            = null;

    /**
     * Maps a cipher transformation string to the name of the provider that last produced it, so
     * later requests skip provider selection. It stores names, not Cipher objects, so each caller
     * still gets a fresh Cipher.
     */
    private static HashMap         cipherCache             = new HashMap();

    /**
     * Unlike cipherCache, this maps an algorithm name to the KeyPairGenerator object itself. Every
     * caller asking for the same algorithm therefore receives the same instance and shares its
     * initialization state.
     */
    private static HashMap         keyPairGeneratorCache   = new HashMap();

    static final String            javaVendor              = System
                                                                   .getProperty(decodeString(""));

    static final String            javaVersion             = System
                                                                   .getProperty(decodeString(""));

    /**
     * True only when the version property equals one of three encoded values and the vendor
     * property equals one of two. If either property is missing, the equals call on null throws
     * while the class is being initialized.
     */
    static final boolean           useJsseProvider         = (javaVersion
                                                                   .equals(decodeString(""))
                                                                   || javaVersion
                                                                           .equals(decodeString(""))
                                                                   || javaVersion
                                                                           .equals(decodeString("")))
                                                                   && (javaVendor
                                                                           .equals(decodeString("")) || javaVendor
                                                                           .equals(decodeString("")));

    static final String            firstConstant           = "";

    static final String            secondConstant          = "";

    static final String            thirdConstant           = "";

    static final String            fourthConstant          = "";

    static final String            fifthConstant           = "";

    static final String            sixthConstant           = "";

    static final String            seventhConstant         = "";

    static final String            eighthConstant          = "";

    static final String            ninthConstant           = "";

    static final String            tenthConstant           = "";

    static final String            eleventhConstant        = "";

    static final String            twelfthConstant         = "";

    /* Prevent instantiation of this class */
    private CryptoProviderFactory()
    {
    }

    /**
     * Returns a new Cipher for the transformation s. If s has been seen before, the provider
     * recorded in cipherCache is reused; otherwise the provider is chosen by FIPS mode and
     * provider availability. The helpers record the winning provider in the cache.
     */
    static Cipher createCipher(String s) throws NoSuchAlgorithmException
    {
        Cipher cipher = null;
        // On a cache hit there is no fallback: if the remembered provider now fails, the error is
        // printed and thrown as NoSuchAlgorithmException, and the cache entry stays in place.
        if (cipherCache.containsKey(s))
        {
            try
            {
                cipher = Cipher.getInstance(s, (String) cipherCache.get(s));
                if ((debugLog != null) && (DebugLog.isEnabled(decodeString("")))) System.out.println(decodeString("")
                        + s
                        + decodeString("") + cipher.getProvider().getName());
            }
            catch (Exception e)
            {
                String s2 = decodeString("") + s + decodeString("");
                System.out.println(s2);

                throw new NoSuchAlgorithmException(s2);
            }
        }
        else
        {
            // FIPS mode always goes straight to FipsSupport's provider and never tries the
            // alternative providers below.
            if (FipsSupport.isFipsEnabled())
            {
                cipher = createDefaultCipher(s);
            }
            else if (useJsseProvider)
            {
                // The named provider is tried only if it is registered with Security; otherwise
                // FipsSupport's provider is used. The useJsseProvider branch and the branch below
                // differ only in which encoded provider names they pass.
                if (Security.getProvider(decodeString("")) == null) cipher = createDefaultCipher(s);
                else
                    cipher = createCipherWithProvider(s, decodeString(""));
            }
            else
            {
                if (Security.getProvider(decodeString("")) == null) cipher = createDefaultCipher(s);
                else
                    cipher = createCipherWithProvider(s, decodeString(""));
            }
        }

        return cipher;
    }

    /**
     * Creates the cipher from FipsSupport's provider, which is the last resort for every cipher
     * path. Any failure becomes a NoSuchAlgorithmException, and nothing is cached on failure.
     */
    private static Cipher createDefaultCipher(String s) throws NoSuchAlgorithmException
    {
        Cipher cipher = null;
        try
        {
            cipher = Cipher.getInstance(s, FipsSupport.getProviderName());

            if ((debugLog != null) && (DebugLog.isEnabled(decodeString("")))) System.out.println(decodeString("")
                    + s + decodeString("") + FipsSupport.getProviderName());

            // Caching happens only after getInstance succeeds, so a failed transformation is
            // looked up again on the next call.
            cipherCache.put(s, FipsSupport.getProviderName());
        }
        catch (Exception e)
        {
            String s1 = decodeString("") + s + decodeString("");
            throw new NoSuchAlgorithmException(s1);
        }

        return cipher;
    }

    /**
     * Tries provider s1 for transformation s. For two particular transformations, the cipher must
     * also pass a trial encryption before s1 is cached. Any failure, whether in getInstance or in
     * the trial, falls back to createDefaultCipher, which then caches FipsSupport's provider for s
     * instead.
     */
    private static Cipher createCipherWithProvider(String s, String s1) throws NoSuchAlgorithmException
    {
        Cipher cipher = null;
        try
        {
            cipher = Cipher.getInstance(s, s1);

            if ((debugLog != null) && (DebugLog.isEnabled(decodeString("")))) System.out.println(decodeString("")
                    + s + decodeString("") + s1);

            // Only the two transformations matched here get the trial run; all others are cached
            // as soon as getInstance succeeds.
            if (s.equals(decodeString("")) || s.equals(decodeString("")))
            {
                /* Trial encryption to check that the provider's cipher works before it is cached */
                try
                {
                    // An 8-byte IV (values 0 to 7) for the trial. Its length suits a cipher with
                    // an 8-byte block.
                    byte[] bailOut = {(byte) 0, (byte) 1, (byte) 2, (byte) 3, (byte) 4, (byte) 5, (byte) 6, (byte) 7};
                    byte[] keyValue;
                    IvParameterSpec ivSpec;
                    SecretKeySpec secretKeySpec;
                    SecureRandom secureRandom;

                    // This call fills the shared secureRandom field if it is still empty. As a
                    // result, the first cipher trial can fix the SecureRandom that
                    // createSecureRandom returns to every caller afterwards.
                    secureRandom = CryptoProviderFactory
                            .createSecureRandom(decodeString(""));

                    // The key is 8 bytes for the first transformation and 24 bytes for the second,
                    // each paired with its own encoded key-algorithm name.
                    if (s.equals(decodeString("")))
                    {
                        keyValue = new byte[8];

                        secretKeySpec = new SecretKeySpec(keyValue, decodeString(""));

                    }
                    else
                    {
                        keyValue = new byte[24];

                        secretKeySpec = new SecretKeySpec(keyValue, decodeString(""));
                    }

                    ivSpec = new IvParameterSpec(bailOut);

                    // The IV and random source are passed explicitly, so init can fail here,
                    // inside the guarded block, if the provider rejects them.
                    cipher.init(Cipher.ENCRYPT_MODE, secretKeySpec, ivSpec, secureRandom);

                    // doFinal with no input runs the cipher end to end without producing data to
                    // keep; only whether it throws matters.
                    cipher.doFinal();

                }
                catch (Exception e)
                {
                    if ((debugLog != null) && (DebugLog.isEnabled(decodeString("")))) System.out.println(decodeString("")
                            + s + decodeString("") + s1);

                    // A failed trial means s1 is never cached for s, so later calls for s go to
                    // FipsSupport's provider through the cache.
                    return createDefaultCipher(s);
                }
            }
            // Reached only when getInstance succeeded and, for the two tested transformations, the
            // trial also passed.
            cipherCache.put(s, s1);
        }
        catch (Exception e)
        {
            // Any failure from provider s1, including it lacking the transformation, is absorbed
            // here; only a failure of the fallback reaches the caller.
            return createDefaultCipher(s);
        }
        return cipher;
    }

    /**
     * Returns a Cipher for transformation s that can use privatekey, choosing the provider from
     * the key's algorithm and class. No cache is used. Every exception, including the
     * NoSuchAlgorithmExceptions thrown inside the try, is caught below and replaced by one generic
     * message, so the specific reason is only visible in the debug output.
     */
    static Cipher getCipher(String s, PrivateKey privatekey) throws NoSuchAlgorithmException
    {
        String s1 = privatekey.getAlgorithm();

        try
        {
            Cipher cipher = null;
            String s2 = null;

            // The RSA branch is chosen by the key's algorithm name, compared without regard to
            // case. Every other algorithm falls to the DSA-style branch below.
            if (s1.equalsIgnoreCase(decodeString("")))
            {
                // PKCS#11 keys need the provider that holds the token-backed key. That provider is
                // refused in FIPS mode, so such a key cannot be used while FIPS is on.
                if (privatekey instanceof PKCS11RSAPrivateKey)
                {
                    s2 = decodeString("");
                    if (FipsSupport.isFipsEnabled())
                    {
                        String s3 = decodeString("");
                        throw new NoSuchAlgorithmException(s3);
                    }
                }
                else if (privatekey instanceof RSAPrivateKey)
                {
                    // Without useJsseProvider, any software RSA key goes to FipsSupport's
                    // provider. With it, only one exact key class name is sent to a specific
                    // provider.
                    if (useJsseProvider)
                    {
                        // The comparison is on the exact runtime class name, so a subclass of that
                        // key class takes the else branch.
                        if (privatekey
                                .getClass()
                                .getName()
                                .equals(decodeString("")))
                        {
                            s2 = decodeString("");
                            if (FipsSupport.isFipsEnabled())
                            {
                                String s4 = decodeString("");
                                throw new NoSuchAlgorithmException(s4);
                            }
                        }
                        else
                        {
                            s2 = FipsSupport.getProviderName();
                        }

                    }
                    else
                    {
                        s2 = FipsSupport.getProviderName();
                    }
                }
                else
                {
                    // A key whose algorithm reads as RSA but is neither a PKCS#11 nor an
                    // RSAPrivateKey is rejected, with the key's toString in the message.
                    String s5 = decodeString("") + privatekey;
                    throw new NoSuchAlgorithmException(s5);
                }

                // s2 is always set by this point, because each branch above either assigns it or
                // throws.
                cipher = Cipher.getInstance(s, s2);
            }
            else
            {
                // The checks run in order: PKCS#11 DSA key, then any DSAPrivateKey, then one exact
                // class name. A key matching none of them is rejected.
                if (privatekey instanceof PKCS11DSAPrivateKey)
                {
                    s2 = decodeString("");
                    if (FipsSupport.isFipsEnabled())
                    {
                        String s6 = decodeString("");
                        throw new NoSuchAlgorithmException(s6);
                    }
                }
                else if (privatekey instanceof DSAPrivateKey)
                {
                    s2 = FipsSupport.getProviderName();
                }
                else if (privatekey.getClass().getName()
                        .equals(decodeString("")))
                {
                    s2 = decodeString("");
                    if (FipsSupport.isFipsEnabled())
                    {
                        String s7 = decodeString("");
                        throw new NoSuchAlgorithmException(s7);
                    }
                }
                else
                /* ineligible key */
                {
                    String s8 = decodeString("") + privatekey;
                    throw new NoSuchAlgorithmException(s8);
                }

                cipher = Cipher.getInstance(s, s2);
            }

            // The trace line names the key algorithm and provider, not the transformation.
            if ((debugLog != null) && (DebugLog.isEnabled(decodeString("")))) System.out.println(decodeString("") + s1
                    + decodeString("") + s2);

            return cipher;
        }
        catch (Exception e)
        {
            // The message built here names only the transformation. The underlying exception's own
            // message is printed first, and only when debugging is on.
            String s9 = decodeString("") + s + decodeString("");
            if ((debugLog != null) && (DebugLog.isEnabled(decodeString(""))))
            {
                String s1o = e.getMessage();
                if (s1o != null) System.out.println(s1o);
                System.out.println(s9);
            }

            throw new NoSuchAlgorithmException(s9);
        }
    }

    /**
     * Creates a Signature for algorithm s from FipsSupport's provider only. There is no cache, no
     * provider choice and no fallback.
     */
    static Signature createSignature(String s) throws NoSuchAlgorithmException
    {
        Signature signature = null;
        try
        {
            signature = Signature.getInstance(s, FipsSupport.getProviderName());

            if ((debugLog != null) && (DebugLog.isEnabled(decodeString("")))) System.out.println(decodeString("") + s
                    + decodeString("") + FipsSupport.getProviderName());
        }
        catch (Exception e)
        {
            String s1 = decodeString("") + s
                    + decodeString("") + FipsSupport.getProviderName();
            throw new NoSuchAlgorithmException(s1);
        }

        return signature;
    }

    /**
     * Mirrors getCipher's key-to-provider rules for Signature. The non-RSA checks form one flat
     * else-if chain here, but the order is the same: PKCS#11 DSA key, any DSAPrivateKey, then one
     * exact class name.
     */
    static Signature getSignature(PrivateKey privatekey, String s) throws NoSuchAlgorithmException
    {
        String s1 = privatekey.getAlgorithm();
        Signature signature = null;

        try
        {
            String s2 = null;
            // As in getCipher, the key's algorithm name, compared without regard to case, decides
            // whether the RSA checks apply.
            if (s1.equalsIgnoreCase(decodeString("")))
            {
                if (privatekey instanceof PKCS11RSAPrivateKey)
                {
                    s2 = decodeString("");
                    if (FipsSupport.isFipsEnabled())
                    {
                        String s3 = decodeString("");
                        throw new NoSuchAlgorithmException(s3);
                    }
                }
                else if (privatekey instanceof RSAPrivateKey)
                {
                    if (useJsseProvider)
                    {
                        if (privatekey
                                .getClass()
                                .getName()
                                .equals(decodeString("")))
                        {
                            s2 = decodeString("");
                            if (FipsSupport.isFipsEnabled())
                            {
                                String s4 = decodeString("");
                                throw new NoSuchAlgorithmException(s4);
                            }
                        }
                        else
                        {
                            s2 = FipsSupport.getProviderName();
                        }
                    }
                    else
                    {
                        s2 = FipsSupport.getProviderName();
                    }
                }
                else
                {
                    String s5 = decodeString("") + privatekey;
                    throw new NoSuchAlgorithmException(s5);
                }
            }
            else if (privatekey instanceof PKCS11DSAPrivateKey)
            {
                s2 = decodeString("");
                if (FipsSupport.isFipsEnabled())
                {
                    String s6 = decodeString("");
                    throw new NoSuchAlgorithmException(s6);
                }
            }
            else if (privatekey instanceof DSAPrivateKey)
            {
                s2 = FipsSupport.getProviderName();
            }
            else if (privatekey.getClass().getName()
                    .equals(decodeString("")))
            {
                s2 = decodeString("");
                if (FipsSupport.isFipsEnabled())
                {
                    String s7 = decodeString("");
                    throw new NoSuchAlgorithmException(s7);
                }
            }
            else
            {
                String s8 = decodeString("") + privatekey;
                throw new NoSuchAlgorithmException(s8);
            }

            // Created uncached, so each call makes a new Signature from the chosen provider.
            signature = Signature.getInstance(s, s2);
            if ((debugLog != null) && (DebugLog.isEnabled(decodeString("")))) System.out.println(decodeString("") + s
                    + decodeString("") + s2);
        }
        catch (Exception e)
        {
            // Every failure, including the rejections thrown above, is rewrapped here. The message
            // always names FipsSupport's provider, even when another provider was tried.
            String s9 = decodeString("") + s
                    + decodeString("") + FipsSupport.getProviderName();
            if ((debugLog != null) && (DebugLog.isEnabled(decodeString(""))))
            {
                String s1o = e.getMessage();
                if (s1o != null) System.out.println(s1o);
                System.out.println(s9);
            }

            throw new NoSuchAlgorithmException(s9);
        }
        return signature;
    }

    /**
     * Always uses FipsSupport's provider, whatever the FIPS mode or useJsseProvider setting.
     * Failures come back from getMessageDigest as RuntimeException.
     */
    static MessageDigest createMd5Digest()
    {
        String s = decodeString("");

        MessageDigest messagedigest = getMessageDigest(s, FipsSupport
                .getProviderName());
        return messagedigest;
    }

    /**
     * Uses a particular provider only when useJsseProvider is set and that provider is registered;
     * otherwise it uses FipsSupport's provider. Nothing is cached, so each call returns a new
     * digest.
     */
    static MessageDigest createSha1Digest()
    {
        MessageDigest messagedigest = null;
        if (useJsseProvider)
        {
            if (Security.getProvider(decodeString("")) == null) messagedigest = getMessageDigest(
                    decodeString(""), FipsSupport.getProviderName());
            else
            /* Using FIPS is incompatible with this call */
            {
                // In FIPS mode this path throws instead of falling back to FipsSupport's provider.
                // With useJsseProvider set and that provider present, SHA-1 is unavailable while
                // FIPS is on.
                if (FipsSupport.isFipsEnabled())
                {
                    String s1 = decodeString("");
                    throw new RuntimeException(s1);
                }
                messagedigest = getMessageDigest(decodeString(""), decodeString(""));
            }
        }
        else
        {
            messagedigest = getMessageDigest(decodeString(""), FipsSupport.getProviderName());
        }
        return messagedigest;
    }

    /**
     * Returns digest s from provider s1 and turns both checked exceptions into RuntimeException
     * with the cause attached. This lets the digest factories above declare no checked exceptions.
     */
    private static MessageDigest getMessageDigest(String s, String s1)
    {
        MessageDigest messagedigest = null;
        try
        {
            messagedigest = MessageDigest.getInstance(s, s1);

            if ((debugLog != null) && (DebugLog.isEnabled(decodeString("")))) System.out.println(decodeString("") + s + decodeString("") + s1);

        }
        catch (NoSuchAlgorithmException nosuchandex)
        {
            // The message for a missing algorithm names both the algorithm and the provider. The
            // thrown exception names only the algorithm.
            String s2 = decodeString("") + s + decodeString("") + s1;
            if ((debugLog != null) && (DebugLog.isEnabled(decodeString("")))) System.out.println(s2);
            throw new RuntimeException(decodeString("") + s
                    + decodeString(""), nosuchandex);
        }
        catch (NoSuchProviderException nospandex)
        {
            // A missing provider is reported by provider name alone.
            String s3 = decodeString("") + s1;
            if ((debugLog != null) && (DebugLog.isEnabled(decodeString("")))) System.out.println(s3);
            throw new RuntimeException(decodeString("") + s1, nospandex);
        }
        return messagedigest;
    }

    /**
     * Returns the cached generator for s if there is one. Otherwise it picks a provider by the
     * same rules as createCipher, and the helpers store the new instance in keyPairGeneratorCache.
     */
    static KeyPairGenerator createKeyPairGenerator(String s) throws NoSuchAlgorithmException
    {
        KeyPairGenerator keypairgenerator = null;

        /* If this algorithm has been requested before, get it from the keyPairGeneratorCache */
        if (keyPairGeneratorCache.containsKey(s))
        {
            // This is the same object earlier callers received, so whatever they initialized it
            // with carries over.
            keypairgenerator = (KeyPairGenerator) keyPairGeneratorCache.get(s);
            if ((debugLog != null) && (DebugLog.isEnabled(decodeString("")))) System.out.println(decodeString("") + s
                    + decodeString("") + keypairgenerator.getProvider().getName());
        }
        else
        {
            // Same routing as createCipher: FIPS mode uses FipsSupport's provider directly, and
            // otherwise the named provider is tried only if it is registered with Security.
            if (FipsSupport.isFipsEnabled())
            {
                keypairgenerator = createDefaultKeyPairGenerator(s);
            }
            else if (useJsseProvider)
            {
                if (Security.getProvider(decodeString("")) == null) keypairgenerator = createDefaultKeyPairGenerator(s);
                else
                    keypairgenerator = createKeyPairGeneratorWithProvider(s, decodeString(""));
            }
            else
            {
                if (Security.getProvider(decodeString("")) == null) keypairgenerator = createDefaultKeyPairGenerator(s);
                else
                    keypairgenerator = createKeyPairGeneratorWithProvider(s, decodeString(""));
            }
        }

        return keypairgenerator;
    }

    private static KeyPairGenerator createDefaultKeyPairGenerator(String s) throws NoSuchAlgorithmException
    {
        KeyPairGenerator keypairgenerator = null;
        try
        {
            keypairgenerator = KeyPairGenerator.getInstance(s, FipsSupport.getProviderName());
            if ((debugLog != null) && (DebugLog.isEnabled(decodeString("")))) System.out.println(decodeString("") + s + decodeString("") + FipsSupport.getProviderName());

            // The generator is cached only after it is created successfully; a failure leaves the
            // cache unchanged.
            keyPairGeneratorCache.put(s, keypairgenerator);
        }
        catch (Exception e)
        {
            String s1 = decodeString("") + s
                    + decodeString("") + FipsSupport.getProviderName();
            throw new NoSuchAlgorithmException(s1);
        }

        return keypairgenerator;
    }

    /**
     * Tries provider s1 for key-pair algorithm s. Unlike createCipherWithProvider, there is no
     * trial run: getInstance succeeding is enough to cache the instance.
     */
    private static KeyPairGenerator createKeyPairGeneratorWithProvider(String s, String s1) throws NoSuchAlgorithmException
    {
        KeyPairGenerator keypairgenerator = null;
        try
        {
            keypairgenerator = KeyPairGenerator.getInstance(s, s1);
            if ((debugLog != null) && (DebugLog.isEnabled(decodeString("")))) System.out.println(decodeString("") + s + decodeString("") + s1);

            keyPairGeneratorCache.put(s, keypairgenerator);
        }
        catch (Exception e)
        {
            // If provider s1 fails, FipsSupport's provider is tried next, and only its failure
            // reaches the caller.
            keypairgenerator = createDefaultKeyPairGenerator(s);
        }
        return keypairgenerator;
    }

    /**
     * Returns the shared SecureRandom, creating it on first use. Once it exists, the argument s is
     * used only in the trace message, so a later call asking for a different algorithm still gets
     * the first instance.
     */
    static SecureRandom createSecureRandom(String s) throws NoSuchAlgorithmException
    {
        SecureRandom securerandom = null;

        /*
         * If this instance of JVM has already been used to get a SecureRandom
         * instance, use the cached instance. Don't keep requesting it.
         */
        if (secureRandom != null)
        {
            // The trace shows the requested name s beside the provider of the cached instance,
            // which may have been created for a different name.
            if ((debugLog != null) && (DebugLog.isEnabled(decodeString("")))) System.out.println(decodeString("") + s

                    + decodeString("") + secureRandom.getProvider().getName());

            securerandom = secureRandom;
        }
        else
        {
            // The provider routing matches createCipher and createKeyPairGenerator.
            if (FipsSupport.isFipsEnabled())
            {
                securerandom = createDefaultSecureRandom(s);
            }
            else if (useJsseProvider)
            {
                if (Security.getProvider(decodeString("")) == null) securerandom = createDefaultSecureRandom(s);
                else
                    securerandom = createSecureRandomWithProvider(s, decodeString(""));
            }
            else
            {
                if (Security.getProvider(decodeString("")) == null) securerandom = createDefaultSecureRandom(s);
                else
                    securerandom = createSecureRandomWithProvider(s, decodeString(""));
            }
        }

        return securerandom;
    }

    /**
     * Assigns the static secureRandom field directly, then returns it. If provider s1 fails, the
     * field is left as it was and the default creator takes over.
     */
    private static SecureRandom createSecureRandomWithProvider(String s, String s1) throws NoSuchAlgorithmException
    {
        SecureRandom securerandom = null;

        try
        {
            // Writing the shared field here, rather than only the local variable, is what makes
            // later createSecureRandom calls return this instance.
            secureRandom = SecureRandom.getInstance(s, s1);
            if ((debugLog != null) && (DebugLog.isEnabled(decodeString("")))) System.out.println(decodeString("") + s + decodeString("") + s1);

            securerandom = secureRandom;
        }
        catch (Exception e)
        {
            // Falling back to FipsSupport's provider. That path also writes the shared field when
            // it succeeds.
            securerandom = createDefaultSecureRandom(s);
        }

        return securerandom;
    }

    /**
     * Creates the SecureRandom from FipsSupport's provider and stores it in the shared field. It
     * is the last resort for every random-source path.
     */
    private static SecureRandom createDefaultSecureRandom(String s) throws NoSuchAlgorithmException
    {
        SecureRandom securerandom = null;
        try
        {
            // The field is written only when getInstance succeeds. On failure it keeps its earlier
            // value, which the entry check in createSecureRandom makes null here.
            secureRandom = SecureRandom.getInstance(s, FipsSupport.getProviderName());
            if ((debugLog != null) && (DebugLog.isEnabled(decodeString("")))) System.out.println(decodeString("") + s + decodeString("") + FipsSupport.getProviderName());

            securerandom = secureRandom;
        }
        catch (Exception e)
        {
            String s1 = decodeString("") + s + decodeString("") + FipsSupport.getProviderName();

            if ((debugLog != null) && (DebugLog.isEnabled(decodeString("")))) System.out.println(s1);

            // Unlike the other paths, this failure message is printed under debug before it is
            // thrown.
            throw new NoSuchAlgorithmException(s1);
        }
        return securerandom;
    }

    /* Decodes an obfuscated string by XOR with a repeating five-value key */
    private static String decodeString(String s) {
        // The loop rewrites the array copy in place, and a new String is built from it at the end.
        char ac[] = s.toCharArray();
        int maxIndex = ac.length;
        int i = 0;
        // A do-while loop: the body runs once before i is compared with the length.
        do {
            // The XOR value cycles every five characters according to i % 5. Because XOR is its
            // own inverse, applying the same sequence again restores the input.
            ac[i] = (char) ((int) ac[i] ^ (switch (i % 5) {
                case 0 -> 89;
                case 1 -> 52;
                case 2 -> 64;
                case 3 -> 7;
                default -> 63;
            }));
            i++;
        } while (i < maxIndex);
        return new String(ac);
    }
}
