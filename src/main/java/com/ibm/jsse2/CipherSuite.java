package com.ibm.jsse2;

import java.security.NoSuchAlgorithmException;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

/**
 * A wrapper class for the name and numeric code of a SSL cipher suite,
 * and information on which combinations of JSSE objects (key exchange
 * algorithm, bulk encryption cipher, and MAC hash algorithm) implement
 * it.
 *
 * <p>The static part keeps a registry of the known CipherSuites by code,
 * and of the supported ones by name.
 */
final class CipherSuite implements Comparable, CipherSuiteConstants
{
    // in strict mode only suites registered as FIPS approved are supported
    private static final boolean strictCheck = FipsMode.isEnabled();

    static final int MIN_PRIORITY = 1;

    static final int DEFAULT_PRIORITY = 300;

    static final boolean DEFAULT_ENABLED = false;

    // all registered CipherSuites by code
    private static final Map byCode = new HashMap();

    // supported CipherSuites by name
    private static final Map byName = new HashMap();

    static {

        ///////////////////////////////////////////////////////
        //                                                   //
        //               REGISTER EACH SUITE                 //
        //                                                   //
        ///////////////////////////////////////////////////////

        register(decode(""),
            0x0000, MIN_PRIORITY,
            CipherSuiteConstants.K_NULL,
            CipherSuiteConstants.B_NULL, false, false);

        register(decode(""),
            0x0004, 950,
            CipherSuiteConstants.K_RSA,
            CipherSuiteConstants.B_RC4_128, true, false);

        register(decode(""),
            0x0005, 940,
            CipherSuiteConstants.K_RSA,
            CipherSuiteConstants.B_RC4_128, true, false);

        register(decode(""),
            0x002F, 930,
            CipherSuiteConstants.K_RSA,
            CipherSuiteConstants.B_AES_128, true, true);

        register(decode(""),
            0x0035, 920,
            CipherSuiteConstants.K_RSA,
            CipherSuiteConstants.B_AES_256, true, true);

        register(decode(""),
            0x0009, 850,
            CipherSuiteConstants.K_RSA,
            CipherSuiteConstants.B_DES, true, false);

        register(decode(""),
            0xFEFE, 840,
            CipherSuiteConstants.K_RSA,
            CipherSuiteConstants.B_DES, true, false);

        register(decode(""),
            0x000A, 830,
            CipherSuiteConstants.K_RSA,
            CipherSuiteConstants.B_3DES, true, true);

        register(decode(""),
            0xFEFF, 820,
            CipherSuiteConstants.K_RSA,
            CipherSuiteConstants.B_3DES, true, true);

        register(decode(""), 0x0033, 790,
            CipherSuiteConstants.K_DHE_RSA,
            CipherSuiteConstants.B_AES_128, true, true);

        register(decode(""),
            0x0039, 780,
            CipherSuiteConstants.K_DHE_RSA,
            CipherSuiteConstants.B_AES_256, true, true);

        register(decode(""),
            0x0015, 760,
            CipherSuiteConstants.K_DHE_RSA,
            CipherSuiteConstants.B_DES, true, false);

        register(decode(""),
            0x0016, 750,
            CipherSuiteConstants.K_DHE_RSA,
            CipherSuiteConstants.B_3DES, true, true);

        register(decode(""),
            0x0032, 740,
            CipherSuiteConstants.K_DHE_DSS,
            CipherSuiteConstants.B_AES_128, true, true);

        register(decode(""),
            0x0038, 730,
            CipherSuiteConstants.K_DHE_DSS,
            CipherSuiteConstants.B_AES_256, true, true);

        register(decode(""),
            0x0066, 720,
            CipherSuiteConstants.K_DHE_DSS,
            CipherSuiteConstants.B_RC4_128, true, false);

        register(decode(""),
            0x0012, 710,
            CipherSuiteConstants.K_DHE_DSS,
            CipherSuiteConstants.B_DES, true, false);

        register(decode(""),
            0x0013, 700,
            CipherSuiteConstants.K_DHE_DSS,
            CipherSuiteConstants.B_3DES, true, true);

        register(decode(""),
            0x0003, 690,
            CipherSuiteConstants.K_RSA_EXPORT,
            CipherSuiteConstants.B_RC4_40, true, false);

        register(decode(""),
            0x0008, 680,
            CipherSuiteConstants.K_RSA_EXPORT,
            CipherSuiteConstants.B_DES_40, true, false);

        register(decode(""),
            0x0006, 670,
            CipherSuiteConstants.K_RSA_EXPORT,
            CipherSuiteConstants.B_RC2_40, true, false);

        register(decode(""),
            0x0014, 660,
            CipherSuiteConstants.K_DHE_RSA,
            CipherSuiteConstants.B_DES_40, true, false);

        register(decode(""),
            0x0011, 650,
            CipherSuiteConstants.K_DHE_DSS,
            CipherSuiteConstants.B_DES_40, true, false);

        register(decode(""),
            0x0001, 640,
            CipherSuiteConstants.K_RSA,
            CipherSuiteConstants.B_NULL, true, false);

        register(decode(""),
            0x0002, 630,
            CipherSuiteConstants.K_RSA,
            CipherSuiteConstants.B_NULL, true, false);

        register(decode(""),
            0x0034, 620,
            CipherSuiteConstants.K_DH_ANON,
            CipherSuiteConstants.B_AES_128, true, true);

        register(decode(""),
            0x003A, 610,
            CipherSuiteConstants.K_DH_ANON,
            CipherSuiteConstants.B_AES_256, true, true);

        register(decode(""),
            0x0018, 600,
            CipherSuiteConstants.K_DH_ANON,
            CipherSuiteConstants.B_RC4_128, true, false);

        register(decode(""),
            0x001B, 590,
            CipherSuiteConstants.K_DH_ANON,
            CipherSuiteConstants.B_3DES, true, true);

        register(decode(""),
            0x001A, 580,
            CipherSuiteConstants.K_DH_ANON,
            CipherSuiteConstants.B_DES, true, false);

        register(decode(""),
            0x0017, 570,
            CipherSuiteConstants.K_DH_ANON,
            CipherSuiteConstants.B_RC4_40, true, false);

        register(decode(""),
            0x0019, 560,
            CipherSuiteConstants.K_DH_ANON,
            CipherSuiteConstants.B_DES_40, true, false);




        ///////////////////////////////////////////////////////
        //                                                  //
        //              REGISTER UNSUPPORTED SUITES         //
        //                                                  //
        ///////////////////////////////////////////////////////

        // The goal here is to make sure that the supported cipher suites
        // are not accidentally conflicting with cipher suites reservations
        // that are not implemented here
        registerUnsupported(decode(""),
            0x0007);
        registerUnsupported(decode(""),
            0x000B);
        registerUnsupported(decode(""),
            0x000C);
        registerUnsupported(decode(""),
            0x000D);
        registerUnsupported(decode(""),
            0x000E);
        registerUnsupported(decode(""),
            0x000F);
        registerUnsupported(decode(""),
            0x0010);

        registerUnsupported(decode(""),
            0x001C);
        registerUnsupported(decode(""),
            0x001D);

        registerUnsupported(decode(""),
            0x0062);
        registerUnsupported(decode(""),
            0x0063);
        registerUnsupported(decode(""),
            0x0064);
        registerUnsupported(decode(""),
            0x0065);

        registerUnsupported(decode(""),
            0x001E);
        registerUnsupported(decode(""),
            0x001F);
        registerUnsupported(decode(""),
            0x0020);
        registerUnsupported(decode(""),
            0x0021);
        registerUnsupported(decode(""),
            0x0022);
        registerUnsupported(decode(""),
            0x0023);
        registerUnsupported(decode(""),
            0x0024);
        registerUnsupported(decode(""),
            0x0025);
        registerUnsupported(decode(""),
            0x0026);
        registerUnsupported(decode(""),
            0x0027);
        registerUnsupported(decode(""),
            0x0028);
        registerUnsupported(decode(""),
            0x0029);
        registerUnsupported(decode(""),
            0x002A);
        registerUnsupported(decode(""),
            0x002B);

        // register as unsupported to make sure the codes aren't used
        registerUnsupported(decode(""),
            0xFFE0);
        registerUnsupported(decode(""),
            0xFFE1);

    }

    /**
      * Constructor for registered cipher suites.
      */
     private CipherSuite(String name, int code, int priority,
                 KeyExchange k, BulkCipher cipher,
                 boolean enabled, boolean fipsApproved)
    {
        this.name = name;
        this.code = code;
        this.priority = priority;
        keyExchange = k;
        bulkCipher = cipher;

        exportable = cipher.exportable;

        if (name.endsWith(decode(""))) {
            macHash = CipherSuiteConstants.M_MD5;
        } else if (name.endsWith(decode(""))) {
            macHash = CipherSuiteConstants.M_SHA;
        } else if (name.endsWith(decode(""))) {
            macHash = CipherSuiteConstants.M_NULL;
        } else {
            throw new IllegalArgumentException(decode("") + name);
        }

        boolean sup = enabled & k.allowed & cipher.allowed;

        if (strictCheck && !fipsApproved) {
            sup = false;
        }

        supported = sup;

    }

    /**
      * Constructor used on listed cipher suite code values of the SSL
      * protocol, and on unlisted cipher suites that are specified
      * by numeric codes in the client Hello message.
      */
    private CipherSuite(String name, int code)
    {
        this.name = name;
        this.code = code;
        this.supported = false;
        this.priority = 0;
        keyExchange = null;
        bulkCipher = null;
        macHash = null;
        this.exportable = false;
    }

    /**
      * Returns true if this CipherSuite is supported and its bulk cipher
      * is available.
      */
     boolean isUsable() {
        return supported && bulkCipher.isAvailable();
    }

    /**
      * Returns true if this CipherSuite can be used on the given
      * protocol version.
      */
     boolean isAllowedFor(ProtocolVersion minVersion) {
        if (minVersion.value >= ProtocolVersion.TLS10.value) {
            return true;
        }
        if ((bulkCipher == CipherSuiteConstants.B_AES_128)
                || (bulkCipher == CipherSuiteConstants.B_AES_256)) {
            return false;
        } else {
            return true;
        }
    }

    /**
      * Compares two CipherSuites based on their priority (not on their
      * name).
      */
     public int compareTo(Object o) {
        return ((CipherSuite)o).priority - priority;
    }

    /**
      * Returns the normal name of the cipher suite.
      */
     public String toString() {
        return name;
    }

    /**
      * Maps a name to a supported CipherSuite object, replacing a
      * three-character prefix first.
      */
     static CipherSuite forName(String name) {
        if (name == null)
            throw new IllegalArgumentException(decode(""));
        if (name.startsWith(decode("")))
            name = decode("") + name.substring(3);
        CipherSuite s = (CipherSuite)byName.get(name);
        if (s != null && s.supported)
            return s;
        String detail = "";
        if (FipsMode.isEnabled())
            detail = decode("");
        throw new IllegalArgumentException(decode("") + name + detail);
    }

    /**
      * Map a cipher suite code to a CipherSuite object. Used to map the
      * code of an incoming CipherSuite list in an SSLv3 CLIENT-HELLO message
      * to elements of the Java supported CipherSuite list.
      *
      * If the requested cipher suite is not registered, it is still
      * created with a name built from its code, but it cannot be used.
      */
     static CipherSuite forCode(int byte1, int byte2) {
        byte1 &= 0xFF;
        byte2 &= 0xFF;
        int id = (byte1 << 8) | byte2;
        CipherSuite s = (CipherSuite)byCode.get(new Integer(id));
        if (s == null) {
            String hexMajor = Integer.toString(byte1, 16);
            String hexMinor = Integer.toString(byte2, 16);
            s = new CipherSuite(decode("") + hexMajor + decode("") + hexMinor,
                id);
        }
        return s;
    }

    /**
      * Returns the supported CipherSuites registered by name.
      */
     static Collection allSuites() {
        return byName.values();
    }

    // CipherSuite name
    final String name;

    // numeric code of the cipher suite
    final int code;

    // Indicates whether the CipherSuite is allowed to be used
    final boolean supported;

    // priority (higher number means more likely to be selected)
    final int priority;

    // storage for the key exchange standard
    final KeyExchange keyExchange;

    // cipher same thing for bulk ciphers
    final BulkCipher bulkCipher;

    // cipher same thing for MAC algors
    final KeyAgreement2 macHash;

    // exportable (based on bulkCipher)
    final boolean exportable;

    private static void register( // for the pre-defined CipherSuites
        String name, int id, int prio, KeyExchange kex,
        BulkCipher cipher, boolean enabled, boolean fipsApproved) {
        CipherSuite s = new CipherSuite(name, id, prio, kex, cipher, enabled, fipsApproved);
        if (byCode.put(new Integer(id), s) != null)
            throw new RuntimeException(decode("")
                + id + decode("") + name);
        if (s.supported && (byName.put(name, s) != null)) {
            throw new RuntimeException(decode("") + id + decode("")
                + name);
        }
    }

    private static void registerUnsupported(String name, int id) {
        CipherSuite s = new CipherSuite(name, id);
        if (byCode.put(new Integer(id), s) != null)
            throw new RuntimeException(decode("")
                + id + decode("") + name);
    }

    // Reverses the XOR masking of the string literals
    private static String decode(String s) {
        char[] chars = s.toCharArray();
        int length = chars.length;
        int index = 0;
        do {
            int mask;
            switch (index % 5) {
                case 0:
                    mask = 17;
                    break;
                case 1:
                    mask = 98;
                    break;
                case 2:
                    mask = 37;
                    break;
                case 3:
                    mask = 49;
                    break;
                default:
                    mask = 100;
                    break;
            }
            chars[index] = (char) (chars[index] ^ mask);
            index++;
        } while (index < length);
        return new String(chars);
    }


    /*
     * Key exchange algorithm of a cipher suite.
     */
    static final class KeyExchange
    {
        KeyExchange(String name, boolean allowed)
        {
            this.name = name;
            this.allowed = allowed;
        }

        public String toString()
        {
            return name;
        }

        final String name;
        final boolean allowed;
    }

    /*
     * MAC algorithm of a cipher suite, with its size.
     */
    static final class KeyAgreement2
    {
        KeyAgreement2(String typeName, int macSize)
        {
            this.name = typeName;
            this.macSize = macSize;
        }

        CipherEngine createEngine(
            ProtocolVersion pv, byte []rawMacKey
        ) throws NoSuchAlgorithmException
        {
            return new CipherEngine(this, pv, rawMacKey);
        }

        public String toString()
        {
            return name;
        }

        final String name;
        final int macSize;
    }

    static final class BulkCipher
    {

        BulkCipher(String name, int keyBytes, int ivBytes,
                    boolean allowed)
        {
            this.name = name;

            keySize = keyBytes;
            ivSize = ivBytes;
            this.allowed = allowed;

            expandedKeySize = keyBytes;

            exportable = false;
        }


        BulkCipher(String name, int keyBytes, int expandedKeyBytes,
                    int ivBytes, boolean allowed)
        {
            this.name = name;

            this.keySize = keyBytes;
            this.ivSize = ivBytes;
            this.allowed = allowed;

            expandedKeySize = expandedKeyBytes;

            exportable = true;
        }

        CipherEngine2 createCipher(
            ProtocolVersion version, byte []key, byte []iv,
            boolean encrypt)
        throws NoSuchAlgorithmException
        {
            return CipherEngine2.create(
                version, this, key, iv, encrypt);
        }


        /** Returns true if this cipher type is available in the current
          * runtime environment.
          */
        boolean isAvailable() {
            if (!allowed) {
                return false;
            }
            if (this == CipherSuiteConstants.B_AES_256) {
                return checkAvailable(this);
            }
            return true;
        }

        // No initialization needed
        static synchronized void initialize() {
        }

        // Tries to create a cipher once and caches whether that worked
        private static synchronized boolean checkAvailable(BulkCipher type) {
            Boolean value = (Boolean)cache.get(type);
            if (value == null) {
                try {
                    byte [] keyData = new byte[type.expandedKeySize];
                    byte [] ivData = new byte[type.ivSize];
                    ProtocolVersion version =
                        ProtocolVersion.DEFAULT;
                    type.createCipher(version, keyData, ivData, true);
                    value = Boolean.TRUE;
                } catch (NoSuchAlgorithmException e) {
                    value = Boolean.FALSE;
                }
                cache.put(type, value);
            }
            return value.booleanValue();
        }


        // Name is only used for informative messages/debugging.
        final String name;

        final int keySize;

        final int expandedKeySize;

        final int ivSize;

        // Indicates whether this cipher is allowed to be used
        final boolean allowed;

        // true for the export ciphers (built with an expanded key size)
        final boolean exportable;


        // Cache to save result of checking availability
        private static final Map cache = new HashMap(8);
    }

}
