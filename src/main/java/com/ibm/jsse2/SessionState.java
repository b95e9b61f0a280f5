package com.ibm.jsse2;

/**
 * The protocol versions enabled on an engine.
 */
final class SessionState {

    private static final SessionState SUPPORTED = new SessionState(new String[] {
        ProtocolVersion.SSL20_HELLO.name,
        ProtocolVersion.SSL30.name,
        ProtocolVersion.TLS10.name
    });

    // the enabled versions in ascending order, each once
    private final ProtocolVersion[] versions;

    // highest enabled version: the ClientHello version and the version
    // put into an RSA premaster secret
    final ProtocolVersion maxVersion;

    // format of the hello record: SSL20_HELLO when an SSLv2 hello is
    // enabled, otherwise maxVersion
    final ProtocolVersion recordVersion;

    /**
     * @param names protocol names such as "SSLv2Hello", "SSLv3", "TLSv1"
     * @throws IllegalArgumentException for an unknown name, or when no
     *         version other than SSLv2Hello is named
     */
    SessionState(String[] names) {
        ProtocolVersion[] found = new ProtocolVersion[names.length];
        int count = 0;
        for (int i = 0; i < names.length; i++) {
            ProtocolVersion v = ProtocolVersion.valueOf(names[i]);
            int j = 0;
            while (j < count && found[j].value < v.value) {
                j++;
            }
            if (j < count && found[j] == v) {
                continue;
            }
            System.arraycopy(found, j, found, j + 1, count - j);
            found[j] = v;
            count++;
        }
        versions = new ProtocolVersion[count];
        System.arraycopy(found, 0, versions, 0, count);

        ProtocolVersion max = null;
        boolean v2Hello = false;
        for (int i = 0; i < count; i++) {
            if (versions[i] == ProtocolVersion.SSL20_HELLO) {
                v2Hello = true;
            } else {
                max = versions[i];
            }
        }
        if (max == null) {
            throw new IllegalArgumentException("No protocol version enabled");
        }
        maxVersion = max;
        recordVersion = v2Hello ? ProtocolVersion.SSL20_HELLO : max;
    }

    /**
     * All the versions this engine supports.
     */
    static SessionState getSupported() {
        return SUPPORTED;
    }

    /**
     * The names of the enabled versions, lowest first.
     */
    String[] toNames() {
        String[] names = new String[versions.length];
        for (int i = 0; i < versions.length; i++) {
            names[i] = versions[i].name;
        }
        return names;
    }

    boolean isProtocolEnabled(ProtocolVersion version) {
        for (int i = 0; i < versions.length; i++) {
            if (versions[i] == version) {
                return true;
            }
        }
        return false;
    }
}
