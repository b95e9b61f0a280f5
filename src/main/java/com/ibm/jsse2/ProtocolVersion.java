package com.ibm.jsse2;

/**
 * An SSL/TLS protocol version. Every known version has one canonical
 * instance, so versions are compared with ==.
 */
final class ProtocolVersion {

    // pseudo-version of a ClientHello sent in the SSLv2 record format
    static final ProtocolVersion SSL20_HELLO = new ProtocolVersion(0x0002, "SSLv2Hello");

    static final ProtocolVersion SSL30 = new ProtocolVersion(0x0300, "SSLv3");

    static final ProtocolVersion TLS10 = new ProtocolVersion(0x0301, "TLSv1");

    // lowest and highest version this engine speaks
    static final ProtocolVersion MINIMUM = SSL30;

    static final ProtocolVersion MAXIMUM = TLS10;

    // version of alerts and of the first records
    static final ProtocolVersion DEFAULT = TLS10;

    // format of the hello record unless an SSLv2 hello is enabled
    static final ProtocolVersion DEFAULT_HELLO = TLS10;

    private static final ProtocolVersion[] KNOWN = { SSL20_HELLO, SSL30, TLS10 };

    // (major << 8) | minor, for ordering
    final int value;

    final byte major;

    final byte minor;

    final String name;

    private ProtocolVersion(int value, String name) {
        this.value = value;
        this.major = (byte)(value >>> 8);
        this.minor = (byte)value;
        this.name = name;
    }

    /**
     * Returns the canonical instance of a known version, otherwise a new
     * instance carrying the two bytes.
     */
    static ProtocolVersion valueOf(int major, int minor) {
        int value = ((major & 0xFF) << 8) | (minor & 0xFF);
        for (int i = 0; i < KNOWN.length; i++) {
            if (KNOWN[i].value == value) {
                return KNOWN[i];
            }
        }
        return new ProtocolVersion(value, "Unknown-" + (major & 0xFF) + "." + (minor & 0xFF));
    }

    /**
     * Returns the known version with the given name.
     */
    static ProtocolVersion valueOf(String name) {
        for (int i = 0; i < KNOWN.length; i++) {
            if (KNOWN[i].name.equals(name)) {
                return KNOWN[i];
            }
        }
        throw new IllegalArgumentException("Unsupported protocol: " + name);
    }

    public String toString() {
        return name;
    }
}
